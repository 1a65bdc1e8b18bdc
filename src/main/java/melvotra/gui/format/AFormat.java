package melvotra.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Convenient abstract implementation of {@link IValueFormat}
 * Implements {@link #format(Object, StringBuffer, FieldPosition)} such that it does the following:
 *      defer to aliases for aliased values
 *      then calls {@link #toString(T)} on the value
 * Implements {@link #parseObject(String, ParsePosition)} such that it does the following:
 *      truncate whitespace
 *      defer to aliases for aliased text
 *      else call {@link #parse(String)}
 * 
 *
 * @param <T>
 */
public abstract class AFormat<T> extends Format implements IValueFormat<T>, Cloneable
{
    /**
     * Fixed serial ID, so changing the fields or the class layout does not by itself change the
     * serialized form's identity.
     */
    private static final long serialVersionUID = -1448652491674463637L;
    
    /**
     * Returns this format itself.
     * @return
     */
    @Override
    public Format get() {return this;}
    
    /**
     * LinkedHashMap keeps insertion order, which format() relies on to choose between several
     * aliases for one value.
     */
    private Map<String,T> d_aliases = newAliasMap();
    private static<T> Map<String,T> newAliasMap()
    {
        Map<String,T> aliases = new LinkedHashMap<>();
        // Every fresh map starts with "" mapped to null, so blank input parses to null and null
        // formats as an empty string.
        aliases.put("", null); // add empty string by default
        return aliases;
    }
    /**
     * Clones this {@link AFormat}.
     */
    @Override
    public AFormat<T> clone()
    {
        // super.clone() is shallow; without the copy below, a clone and its source would share and
        // mutate one alias map.
        AFormat<T> clone = (AFormat<T>)super.clone();
        clone.d_aliases = new LinkedHashMap<>(d_aliases);
        return clone;
    }
    

    
    /**
     * Gets an unmodifiable view of the aliases for this format
     * @return
     */
    public Map<String,T> getAliases() {return Collections.unmodifiableMap(d_aliases);}

    /**
     * Performs a replacing copy of the passed-in aliases; subsequent changes made to the
     * passed-in Map will not be reflected in this format.
     * @param aliases
     */
    public void setAliases(Map<String, T> aliases)
    {
        // Starts from the default map, so "" -> null stays present unless the passed-in map gives
        // "" its own value.
        d_aliases = newAliasMap();
        d_aliases.putAll(aliases);
    }
    
    /**
     * If val is null, any given aliases can be used in lieu of a number to denote a null
     * internal value.
     * If val is not null, any given aliases can be used to denote the given value.
     * If conflicting aliases/vals are given, last vals replace first ones.
     * @param val
     * @param aliases
     */
    @Override
    public void alias(T val, String... aliases)
    {
        // Re-putting an existing alias replaces its value but keeps its original position in
        // iteration order.
        for(String alias: aliases) d_aliases.put(alias, val);
    }
    
    /**
     * Removes an alias from this format's map
     * @param text
     */
    @Override
    public void removeAlias(String text)
    {
        // keep empty string mapping but clear it out
        if(text.isEmpty()) d_aliases.put(text, null);
        else d_aliases.remove(text);
    }
    
    /**
     * Retrieve the internal value denoted by the given alias
     * 
     * @param text
     * @return null if no such alias exists OR the alias's value is null
     */
    @Override
    public T getAliasedValue(String text) {return d_aliases.get(text);}
    
    /**
     * Clears out current aliases and replaces it with our default aliases
     */
    public void clearAliases() {d_aliases = newAliasMap();}
    
    /**
     * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
    {
        // Checks for any aliases matching value, preferring a non-empty one
        String text = null;
        // Walks aliases in insertion order; the first non-empty alias that matches wins, and "" is
        // kept only if no non-empty one matches.
        for(Map.Entry<String,T> entry: d_aliases.entrySet())
        {
            // Objects.equals lets a null obj match the default "" -> null entry, so null never
            // reaches toString() unless "" has been remapped.
            if(!Objects.equals(obj,entry.getValue())) continue;
            text = entry.getKey();
            
            // If we find a non-empty alias, break out
            //  (empty strings aren't friendly if user tries typing in a normal value in the UI!)
            // If no non-empty alias provided, default to outputting an empty string
            if(!Objects.equals(text, "")) break;
        }
        // Reached only when no alias matches; the cast is unchecked, so a value of the wrong type
        // fails inside toString(), not here.
        if(text == null) text = toString((T)obj);

        // object text
        toAppendTo.append(text);

        // As no further position info produced by this method itself, fill in pos start/ending index accordingly
        pos.setBeginIndex(0);
        // Indices are relative to this call's text, not offsets into toAppendTo.
        pos.setEndIndex(text.length());
        return toAppendTo;
    }

    
    
    /**
     * Parses the given string to an object, according to the following logic:
     *  trim whitespace
     *  if string == "" or contains only whitespace:
     *      return the null object
     *  if string is an alias:
     *      return its associated value
     *  else:
     *      (achieve this by calling {@link #parse(String)})
     * 
     * @param source
     * @throws ParseException 
     */
    @Override
    public Object parseObject(String source) throws ParseException
    {
        // Trimming turns whitespace-only input into "", which then resolves through the default
        // null alias; a null source throws here.
        source = source.trim();
        
        // check aliases (but do NOT mutate as this wouldn't be thread-safe!)
        if(d_aliases.containsKey(source)) return d_aliases.get(source);
        
        // Otherwise leave it to subclasses to implement the actual parsing work
        return parse(source);
    }
    
    /**
     * Parses the trimmed remainder of the source starting at the given position, checking aliases
     * first and otherwise deferring to {@link #parse(String)}.
     * 
     * @param source
     * @param pos
     * @return
     */
    @Override
    public Object parseObject(String source, ParsePosition pos) {
        try
        {
            // Everything from the current index to the end is taken as one value; the rest of the
            // source is not tokenised.
            final String text = source.substring(pos.getIndex()).trim();
            T result = d_aliases.containsKey(text) ? d_aliases.get(text) : parse(text);
            // The index advances only on success, so a failed parse leaves it where it was.
            pos.setIndex(source.length()); // consume
            return result;
        }
        catch (ParseException e) {
            // report the failure at index 0 of the source string
            pos.setErrorIndex(0);
            // The error index is always 0, whatever offset actually failed. A null result is also
            // what a null alias yields, so callers must check the error index to tell the two
            // apart.
            return null;
        }
    }
    
    /**
     * Implement this to indicate how to turn this format into a string. 
     * This *MUST* be implemented so that {@link #parse(String)} will always return an equivalent object.
     * If no such preservation for an object is possible, it may be the case that this format will be limited to parsing-only or serialization-only!
     * @param obj
     * @return
     */
    protected abstract String toString(T obj);
    
    /**
     * Implement this to indicate how to turn a string into this format (unless the give string cannot be parsed).
     * @param text
     * @return
     * @throws ParseException
     */
    protected abstract T parse(String text) throws ParseException;




}
