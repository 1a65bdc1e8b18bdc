package melvotra.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in insertion order.
 */
public class ListMap<K,V> extends LinkedHashMap<K,V>
{
    /**
     * LinkedHashMap is Serializable; a fixed id keeps saved maps readable after recompiling.
     */
    private static final long serialVersionUID = 1L;
}
