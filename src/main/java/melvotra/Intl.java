package melvotra;

/**
 * The texts shown to the user. English is the source language, and the only one this library ships.
 */
public class Intl
{
    public static String intl(String text)
    {
        return text;
    }
} //- class
