package elrino.devicemanager;

import android.content.SharedPreferences;

/**
 * Lazily created singleton over SharedPreferences. setPrefs must run before any getter or setter,
 * because prefs is used unchecked.
 */
public class Settings {

    private SharedPreferences prefs;

    private static Settings settings;

    private Settings() {

    }

    public static Settings getInstance() {
        if(settings == null) {
            settings = new Settings();
        }
        return settings;
    }

    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * commit() writes synchronously, and its success flag is returned to the caller. The other
     * setters behave the same way.
     */
    public boolean setString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public int getNumber(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public boolean setNumber(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * A key stored with the long setter must be read with this overload. SharedPreferences throws
     * ClassCastException on an int read of a long value.
     */
    public long getNumber(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public boolean setNumber(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public boolean setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

}
