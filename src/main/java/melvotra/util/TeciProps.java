/*
 * Holds values by the key of each TypedProp, so props with equal keys share one value; a stored
 * null reads back as the default.
 */
package melvotra.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The stored form of an object: values by the keys of their {@link TypedProp}s.
 */
public class TeciProps
{
    private final Map<Object,Object> d_values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(TypedProp<T> prop)
    {
        Object val = d_values.get(prop.key);
        return val != null ? (T) val : prop.defVal;
    }

    public int getInt(TypedProp<Integer> prop)
    {
        // Unboxes the result, so a prop with a null default and no value throws
        // NullPointerException.
        return get(prop);
    }

    public <T> void set(TypedProp<T> prop, T val)
    {
        d_values.put(prop.key, val);
    }

    public <T> void setIfNotDefault(TypedProp<T> prop, T val)
    {
        if (!Objects.equals(val, prop.defVal)) {
            set(prop, val);
        }
    }
} //- class
