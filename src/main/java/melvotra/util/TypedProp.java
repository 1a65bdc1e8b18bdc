package melvotra.util;

/**
 * A property of the stored form ({@link TeciProps}), keyed by its name.
 */
public class TypedProp<T> extends IPropertySet.Prop<T>
{
    public TypedProp(String key, T defVal)
    {
        super(key, defVal);
    }

    /** A property with no default value. */
    public TypedProp(String key, Class<T> type)
    {
        super(key, null);
    }
} //- class
