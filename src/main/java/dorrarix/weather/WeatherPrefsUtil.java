/*
 * Static helpers that read and write the weather feature's user settings in Android
 * SharedPreferences, reopened from DorrarixAppImpl.getAppContext() on every call, so that context
 * must be ready before any method runs. The class keeps no state of its own. Each setting pairs a
 * getter, which supplies a default when neither file holds the key, with a saver that commits at
 * once. Some defaults are worked out at read time from the default locale's country or a tablet
 * check, so until a value is saved they can change with the device setup.
 */
package dorrarix.weather;

import android.content.Context;
import android.content.SharedPreferences;

import dorrarix.DorrarixAppImpl;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.PrefsUtil;
import dorrarix.util.Util;
import dorrarix.weather.constant.WeatherSource;

import java.util.Locale;

/**
 * Weather settings live in the "hdweather" preferences file; getters fall back to
 * "dorrarix-weather" for keys not yet written there, and every put writes only to the current file.
 */
public class WeatherPrefsUtil {
    public static final String PREFS_NAME = "hdweather";
    /**
     * Only the getters open this file; clear() empties only PREFS_NAME, so after a clear any key
     * still held here is read again in place of the getter's default.
     */
    public static final String PREFS_NAME_OLD = "dorrarix-weather";
    /**
     * Boxed, but unboxed when passed to getBoolean, so the alert setting is on until the user
     * saves otherwise.
     */
    public static final Boolean WEATHER_ALERT_DEFAULT = true;

    public static boolean getWeatherEnableGPS(){
        // GPS use is on when the key is absent from both files.
        return getBoolean("weatherEnableGPSPref", true);
    }

    public static void saveWeatherEnableGPS(boolean enableGPS) {
        putBoolean("weatherEnableGPSPref", enableGPS);
    }


    public static void saveWeatherAlert(boolean prefWeatherAlert) {
        putBoolean("weatherAlertPref", prefWeatherAlert );
    }

    public static boolean getWeatherAlert(){
        return getBoolean("weatherAlertPref", WEATHER_ALERT_DEFAULT);
    }

    public static String getWindspeedUnit() {
        // Default is "ms" unless the default locale's country is "us" in any case, which gives
        // "mph"; e.g. en_US with nothing saved returns "mph" and en_GB returns "ms".
        String windspeedUnit = "ms";
        try {
            boolean isUS = Locale.getDefault().getCountry().equalsIgnoreCase("us");
            if (isUS) windspeedUnit = "mph";
        } catch (Exception e) {
            // If the locale lookup throws, the error is logged and "ms" stays the default.
            ExceptionLogger.log(e);
        }
        // A saved value always wins over the locale-based default.
        return getString("windspeedUnitPref", windspeedUnit);
    }

    public static void saveWindspeedUnit(String unit) {
        putString("windspeedUnitPref", unit);
    }

    public static boolean useFahrenheit() {
        // True only when the temperature unit setting is exactly "f"; null or any other text means
        // Celsius.
        return "f".equals(PrefsUtil.getTempUnit(DorrarixAppImpl.getAppContext()));
    }

    public static int getIntForTempUnit() {
        // Maps Fahrenheit to 0 and every other unit to 1.
        return useFahrenheit() ? 0 : 1;
    }

    public static int getWeatherRefreshInterval(){
        return getInt("weatherRefreshIntervalPref", 60);
    }

    public static void saveWeatherRefreshInterval(int prefWeatherRefreshInterval) {
        putInt("weatherRefreshIntervalPref", prefWeatherRefreshInterval );
    }

    public static String getWeatherSourceCode() {
        String weatherSource = WeatherSource.AccuWeather.getCode();
        try {
            // AccuWeather stays the default only for a US locale on a device that is not a tablet;
            // e.g. a US phone gets AccuWeather, while a US tablet or a German phone gets
            // WUnderground. If the check throws, AccuWeather is kept.
            if(!Locale.getDefault().getCountry().equalsIgnoreCase("us") || (Util.isTablet(DorrarixAppImpl.getAppContext()))){
                weatherSource = WeatherSource.WUnderground.getCode();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        return getString("weatherSourcePref", weatherSource);
    }

    public static String getWeatherSourceCode(Context ctx) {
        // The context argument is ignored; the app context is used instead.
        return getWeatherSourceCode();
    }

    public static WeatherSource getSelectedWeatherSource() {
        // Turns the saved or default code into the enum through
        // WeatherSource.getWeatherSourceFromCode.
        return WeatherSource.getWeatherSourceFromCode(getWeatherSourceCode());
    }

    public static void saveWeatherSource(String weatherSource){
        putString("weatherSourcePref", weatherSource);
    }

    public static String getWeatherNotificationPriority(){
        return getString("weatherNotificationPriority", 
        		DorrarixAppImpl.getAppContext().getResources().getString(R.string.priority_low));
    }

    public static void saveWeatherNoficationPriority(String priority) {
        putString("weatherNotificationPriority" , priority);
    }

    public static void saveWeatherLocation(String location) {
        putString("weatherLocationPref", location);
    }

    public static String getWeatherLocation() {
        // Returns null when no location has been saved in either file.
        return getString("weatherLocationPref", null);
    }

    public static final String DEFAULT_WEATHER_ICON_ID = "climacon_color";

    public static String getDefaultWeatherIconPackUniqueId() {
        // For a package "a.b" the default id is "a.b:climacon_color".
        return DorrarixAppImpl.getAppContext().getPackageName() + ":" + DEFAULT_WEATHER_ICON_ID;
    }

    public static String getWeatherIconPack() {
        return getString("WeatherIconPack", getDefaultWeatherIconPackUniqueId());
    }

    public static void saveWeatherIconPack(String weatherIconPack) {
        putString("WeatherIconPack", weatherIconPack);
    }

    public static Integer getWeatherValveVersionCode() {
        return getInt("weatherValveVersionCode", 0);
    }

    public static Long getWeatherValveLastCheckedTimeStamp() {
        String lastCheckedTimeString = getString("weatherValveLastCheckedTime", "");
        // The time is stored as decimal text of milliseconds; the empty default, returned when the
        // key is absent, gives 0, and any other text is parsed with Long.valueOf.
        return lastCheckedTimeString != "" ? Long.valueOf(lastCheckedTimeString) : 0;
    }

    public static void saveWeatherValveVersionCode(Integer versionCode) {
        // Saving a version code also stamps the check time with the current wall-clock time, as a
        // second, separate commit.
        putInt("weatherValveVersionCode", versionCode);
        saveWeatherValveCheckTimeStamp(System.currentTimeMillis());
    }

    public static void saveWeatherValveCheckTimeStamp(Long lastCheckedTime) {
        // lastCheckedTime must not be null, since toString() is called on it.
        putString("weatherValveLastCheckedTime", lastCheckedTime.toString());
    }

    public static void saveWeatherNotificationEnabled(boolean isEnabled) {
        putBoolean("weatherNotificationEnabled", isEnabled);
    }

    public static boolean isWeatherNotificationEnabled() {
        // Weather notifications are off until enabled.
        return getBoolean("weatherNotificationEnabled", false);
    }

    public static boolean isPlayLocationProviderEnabled() {
      return getBoolean("playLocationProviderEnabled", true);
    }

    public static void savePlayLocationProviderEnabled(boolean isEnabled) {
      putBoolean("playLocationProviderEnabled", isEnabled);
    }

    public static boolean shouldStartLocationLibrary() {
      boolean shouldStart = true;
      // GPS use must be on, checked first, and PrefsUtil.isNoGPS must be false; PrefsUtil is only
      // asked when the GPS setting is on.
      if (!getWeatherEnableGPS()) {
          shouldStart = false;
      } else if (PrefsUtil.isNoGPS(DorrarixAppImpl.getAppContext())) {
          shouldStart = false;
      }
      return shouldStart;
    }

    public static void clear() {
        final Context context = DorrarixAppImpl.getAppContext();
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = prefs.edit();
        // Removes every key from the current file only; commit writes it synchronously.
        editor.clear();
        editor.commit();
    }

    // Reads fall back to the old preferences file when the key is not in the current one
    public static String getString(final String prefKey, final String prefDefault) {
        final Context context = DorrarixAppImpl.getAppContext();
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The key's presence decides which file is read, so a value saved in the current file wins
        // even when it equals the default.
        if (prefs.contains(prefKey)) {
        	return prefs.getString(prefKey, prefDefault);
        }
        else {
        	SharedPreferences oldPrefs = context.getSharedPreferences(PREFS_NAME_OLD, Context.MODE_PRIVATE);
        	return oldPrefs.getString(prefKey, prefDefault);
        }
    }

    /**
     * Same two-file lookup as getString, for int values.
     */
    public static int getInt(final String prefKey, final int prefDefault) {
        final Context context = DorrarixAppImpl.getAppContext();
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.contains(prefKey)) {
        	return prefs.getInt(prefKey, prefDefault);
        }
        else {
        	SharedPreferences oldPrefs = context.getSharedPreferences(PREFS_NAME_OLD, Context.MODE_PRIVATE);
        	return oldPrefs.getInt(prefKey, prefDefault);
        }
    }

    /**
     * Same two-file lookup, for long values.
     */
    public static long getLong(final String prefKey, final long prefDefault) {
        final Context context = DorrarixAppImpl.getAppContext();
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.contains(prefKey)) {
        	return prefs.getLong(prefKey, prefDefault);
        }
        else {
        	SharedPreferences oldPrefs = context.getSharedPreferences(PREFS_NAME_OLD, Context.MODE_PRIVATE);
        	return oldPrefs.getLong(prefKey, prefDefault);
        }
    }

    /**
     * Same two-file lookup; the result is returned boxed.
     */
    public static Boolean getBoolean(final String prefKey, final boolean prefDefault) {
        final Context context = DorrarixAppImpl.getAppContext();
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.contains(prefKey)) {
        	return prefs.getBoolean(prefKey, prefDefault);
        }
        else {
        	SharedPreferences oldPrefs = context.getSharedPreferences(PREFS_NAME_OLD, Context.MODE_PRIVATE);
        	return oldPrefs.getBoolean(prefKey, prefDefault);
        }
    }
    public static void putString(final String prefKey, final String prefValue) {
        final Context context = DorrarixAppImpl.getAppContext();

        // Writes key and value to the debug log; the other put methods do not log.
        L.d("Saving pref - preference: %s, value: %s", prefKey, prefValue);
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKey, prefValue);
        // commit() writes to storage before returning, so the caller blocks until the value is
        // saved.
        editor.commit();
    }

    public static void putInt(final String prefKey, final int prefValue) {
        final Context context = DorrarixAppImpl.getAppContext();
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefKey, prefValue);
        editor.commit();
    }

    public static void putLong(final String prefKey, final long prefValue) {
        final Context context = DorrarixAppImpl.getAppContext();
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(prefKey, prefValue);
        editor.commit();
    }

    public static void putBoolean(final String prefKey, final Boolean prefValue) {
        final Context context = DorrarixAppImpl.getAppContext();
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // prefValue is unboxed here, so a null argument throws NullPointerException.
        editor.putBoolean(prefKey, prefValue);
        editor.commit();
    }
}
