package dorrarix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility class for saving and reading simple preferences
 */
public class NewPrefsUtil {
    /**
     * The Prefence name that we use to read and write preference values
     */
    protected static String mPrefName;

    /**
     * Clears all the shared preferences for this preference name.
     */
    protected static void clear(Context context) {
        // Every access uses the name set through setPrefName, so that must be called before any
        // get or put.
        SharedPreferences settings = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        // commit writes to disk synchronously, so calls to these helpers block until the write
        // ends.
        editor.commit();
    }

    /**
     * returns the preference boolean value for the key. If no value exist, it returns the default value passed in.
     */
    protected static Boolean getBoolean(Context context, String prefKey, boolean defVal) {
        // When the key is absent, defVal is returned. This variant has no fallback to another
        // preference file.
        final SharedPreferences settings = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        return settings.getBoolean(prefKey, defVal);
    }

    /**
     * returns the preference int value for the key. If no value exist, it returns the default value passed in.
     */
    protected static int getInt(Context context, String prefKey, int defVal) {
        final SharedPreferences settings = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        return settings.getInt(prefKey, defVal);
    }

    /**
     * returns the preference long value for the key. If no value exist, it returns the default value passed in.
     */
    protected static long getLong(Context context, String prefKey, long defVal) {
        final SharedPreferences settings = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        return settings.getLong(prefKey, defVal);
    }

    /**
     * Returns the Preference name that we use to read and write prefernces
     */
    public static String getPrefName() {
        // This stays null until setPrefName is called.
        return mPrefName;
    }

    /**
     * returns the preference string value for the key. If no value exist, it returns the default value passed in.
     */
    protected static String getString(Context context, String prefKey, String defVal) {
        final SharedPreferences settings = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        return settings.getString(prefKey, defVal);
    }

    /**
     * Saves the specified value to the specified setting key name.
     */
    protected static void putBoolean(Context context, String prefKey, Boolean value) {
        SharedPreferences settings = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(prefKey, value);
        editor.commit();
    }

    /**
     * Saves the specified value to the specified setting key name.
     */
    protected static void putInt(Context context, String prefKey, int value) {
        SharedPreferences settings = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(prefKey, value);
        editor.commit();
    }

    /**
     * Saves the specified value to the specified setting key name.
     */
    protected static void putLong(Context context, String prefKey, long value) {
        SharedPreferences settings = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(prefKey, value);
        editor.commit();
    }

    /**
     * Saves the specified value to the specified setting key name.
     */
    protected static void putString(Context context, String prefKey, String value) {
        // The key and value are written to logcat on each save, which happens only when L is
        // enabled at the default level.
        L.d("Saving pref - preference: %s, value: %s", prefKey, value);
        SharedPreferences settings = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefKey, value);
        editor.commit();
    }

    public static void setPrefName(String prefName) {
        mPrefName = prefName;
    }
}
