/*
 * Stores property/value pairs in insertion order, keyed by Prop identity because Prop does not
 * override equals. Both equals and hashCode go through the default fallback, so a property set to
 * its default matches a set that leaves it out.
 */
package melvotra.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An immutable {@link IPropertySet} built from property/value pairs. Two sets are equal when every property has
 * the same value in both, defaults included.
 */
public class PropertySet implements IPropertySet
{
    protected final Map<Prop<?>,Object> d_values = new LinkedHashMap<>();

    public PropertySet(Object... propValuePairs)
    {
        this(Arrays.asList(propValuePairs));
    }

    public PropertySet(List<Object> propValuePairs)
    {
        // Pairs are read two at a time: an odd-length list throws on the last get, a non-Prop key
        // throws on the cast, and a repeated property keeps its later value.
        for (int i = 0; i < propValuePairs.size(); i += 2) {
            d_values.put((Prop<?>) propValuePairs.get(i), propValuePairs.get(i + 1));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Prop<T> prop)
    {
        // Tests containsKey rather than null, so a property explicitly set to null yields null,
        // not its default.
        return d_values.containsKey(prop) ? (T) d_values.get(prop) : prop.defVal;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        PropertySet other = (PropertySet) obj;
        // The union of both key sets covers properties held by one side only, whose value is then
        // compared with the other's default.
        Set<Prop<?>> props = new HashSet<>(d_values.keySet());
        props.addAll(other.d_values.keySet());
        for (Prop<?> prop : props) {
            if (!Objects.equals(get(prop), other.get(prop))) {
                return false;
            }
        }
        return true;
    } //- equals()

    @Override
    public int hashCode()
    {
        int hash = 0;
        for (Map.Entry<Prop<?>,Object> entry : d_values.entrySet()) {
            // Entries equal to their default are skipped so the hash agrees with equals; summing
            // makes it independent of order.
            if (!Objects.equals(entry.getValue(), entry.getKey().defVal)) {
                hash += entry.getKey().hashCode() ^ Objects.hashCode(entry.getValue());
            }
        }
        return hash;
    } //- hashCode()
} //- class
