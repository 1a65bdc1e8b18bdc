package melvotra.util;

/**
 * A set of typed properties; a property the set does not hold has its default value.
 */
public interface IPropertySet
{
    <T> T get(Prop<T> prop);

    /**
     * A property: its key and its default value. Properties compare by identity.
     */
    public static class Prop<T>
    {
        public final Object key;
        public final T defVal;

        public Prop(Object key, T defVal)
        {
            this.key = key;
            this.defVal = defVal;
        }
    } //- class
} //- interface
