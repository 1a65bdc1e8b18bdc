/*
 * Wraps each key in a Ref whose equality is identity and whose hash is System.identityHashCode,
 * and stores the pairs in a LinkedHashMap, which gives the insertion order. Lookups wrap their
 * argument in a fresh Ref to probe with. The entry view unwraps keys while iterating and passes
 * setValue and remove through to the backing map.
 */
package melvotra.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that compares its keys by identity (==) and iterates in insertion order.
 */
public class LinkedIdentityHashMap<K,V> extends AbstractMap<K,V>
{
    /**
     * Two keys that are equal but distinct give distinct Refs, so both are kept.
     */
    private final LinkedHashMap<Ref<K>,V> d_map = new LinkedHashMap<>();

    @Override
    public V get(Object key)
    {
        return d_map.get(new Ref<>(key));
    }

    @Override
    public boolean containsKey(Object key)
    {
        return d_map.containsKey(new Ref<>(key));
    }

    @Override
    public V put(K key, V value)
    {
        // Putting an identical key again keeps its place in the order and returns the old value,
        // as LinkedHashMap does.
        return d_map.put(new Ref<>(key), value);
    }

    @Override
    public V remove(Object key)
    {
        return d_map.remove(new Ref<>(key));
    }

    @Override
    public Set<Map.Entry<K,V>> entrySet()
    {
        return new AbstractSet<Map.Entry<K,V>>()
        {
            @Override
            public Iterator<Map.Entry<K,V>> iterator()
            {
                Iterator<Map.Entry<Ref<K>,V>> it = d_map.entrySet().iterator();
                return new Iterator<Map.Entry<K,V>>()
                {
                    @Override
                    public boolean hasNext() { return it.hasNext(); }

                    @Override
                    public Map.Entry<K,V> next()
                    {
                        Map.Entry<Ref<K>,V> entry = it.next();
                        // The entry copies the value at iteration time; setValue updates both the
                        // copy and the backing entry and returns the backing entry's old value.
                        return new AbstractMap.SimpleEntry<K,V>(entry.getKey().obj, entry.getValue())
                        {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public V setValue(V value)
                            {
                                super.setValue(value);
                                return entry.setValue(value);
                            }
                        };
                    }

                    // Removes the current entry from the backing map, which AbstractMap's removal
                    // methods rely on.
                    @Override
                    public void remove() { it.remove(); }
                };
            }

            @Override
            public int size()
            {
                return d_map.size();
            }
        };
    } //- entrySet()

    //-----------------
    //- inner types

    private static final class Ref<K>
    {
        final K obj;

        Ref(K obj) { this.obj = obj; }

        @Override
        public boolean equals(Object o) { return o instanceof Ref && ((Ref<?>) o).obj == obj; }

        @Override
        public int hashCode() { return System.identityHashCode(obj); }
    } //- class
} //- class
