package melvotra.gui.format;

import java.text.Format;

/**
 * A format of values of type T, with aliases: texts that stand for a value.
 */
public interface IValueFormat<T>
{
    Format get();

    void alias(T val, String... aliases);

    void removeAlias(String text);

    T getAliasedValue(String text);
}
