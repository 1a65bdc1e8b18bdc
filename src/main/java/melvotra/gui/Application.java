package melvotra.gui;

import java.util.prefs.Preferences;

/**
 * The application: its preferences, kept across runs in the user's preferences.
 */
public class Application
{
    private static final Application APP = new Application();

    private final Preferences d_prefs = Preferences.userNodeForPackage(Application.class);

    public static Application getApp()
    {
        return APP;
    }

    /** The preference, or null when it was never set. */
    public String getPreference(String key)
    {
        return d_prefs.get(key, null);
    }

    public void setPreference(String key, String value)
    {
        d_prefs.put(key, value);
    }
} //- class
