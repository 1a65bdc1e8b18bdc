/*
 * Tests AFormat through an integer subclass: formatting, and parsing that trims spaces and turns
 * blank text into null. It also covers aliases in both directions, including one standing for
 * null, what happens once an alias is removed, and parsing from a ParsePosition.
 */
package melvotra.gui.format;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.text.ParsePosition;

import org.junit.jupiter.api.Test;

class AFormatTest
{
    /**
     * Turns a NumberFormatException into a ParseException at offset 0, so bad text surfaces as a
     * parse failure.
     */
    static class IntFormat extends AFormat<Integer>
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected String toString(Integer obj) { return obj.toString(); }

        @Override
        protected Integer parse(String text) throws ParseException
        {
            try {
                return Integer.valueOf(text);
            } catch (NumberFormatException e) {
                throw new ParseException(text, 0);
            }
        }
    }

    @Test
    void formatsParsesAndAliases() throws ParseException
    {
        IntFormat fmt = new IntFormat();
        assertEquals("5", fmt.format(5));
        assertEquals(7, fmt.parseObject("  7 "));
        // Blank text parses to null rather than failing.
        assertNull(fmt.parseObject("   "));

        fmt.alias(10, "ten");
        // An alias can stand for null, both when formatting and when parsing.
        fmt.alias(null, "none");
        assertEquals("ten", fmt.format(10));
        assertEquals(10, fmt.parseObject("ten"));
        assertEquals("none", fmt.format(null));
        assertNull(fmt.parseObject("none"));
        assertEquals(10, fmt.getAliasedValue("ten"));

        fmt.removeAlias("ten");
        assertEquals("10", fmt.format(10));
        // Once the alias is removed, ten is parsed as an integer and fails.
        assertThrows(ParseException.class, () -> fmt.parseObject("ten"));

        ParsePosition pos = new ParsePosition(0);
        // A failed parse returns null and sets the error index to the start.
        assertNull(fmt.parseObject("x1", pos));
        assertEquals(0, pos.getErrorIndex());
        pos = new ParsePosition(2);
        // Parsing starts at index 2 and leaves the index at the end, 4.
        assertEquals(12, fmt.parseObject("a 12", pos));
        assertEquals(4, pos.getIndex());
        fmt.alias(3, "three");
        pos = new ParsePosition(0);
        // Aliases also match from a ParsePosition; the index moves past the five letters.
        assertEquals(3, fmt.parseObject("three", pos));
        assertEquals(5, pos.getIndex());
    }
}
