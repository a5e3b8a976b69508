/*
 * Stores and reads the app's settings in Android SharedPreferences through typed get, put and
 * clear helpers, with one named getter and one saver per setting built on top of them. Each typed
 * read looks in the PREFS_NAME file first and, only when the key is absent there, falls back to
 * the PREFS_NAME_OLD file with the same default. Every put and clear touches only PREFS_NAME, so
 * once a key is saved the new value shadows any value left in the old file. GMT offsets are cached
 * per location under keys built from rounded coordinates. The isDevReportsEnable flag read here is
 * what ExceptionLogger.init uses to decide whether exception reporting is disabled.
 */
package dorrarix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import dorrarix.lib.R;

import java.util.Locale;

public class PrefsUtil {
    /**
     * Only the typed getters read this file, as a fallback; nothing here writes to it or clears
     * it.
     */
    public static final String PREFS_NAME_OLD = "dorrarix-preferences";
    public static final String PREFS_NAME = "hdweather";

    /**
     * Fallback for nightBrightnessPref when neither file holds it. These defaults are public and
     * not final, so assigning one at run time changes what every later read of an unset key
     * returns.
     */
    public static int BRIGHTNESS_NIGHT_DEFAULT = 15;

    /**
     * Hotspot enable flags default to true; the hotspot choices below default to "system", and the
     * isHotspot...DefaultVal checks compare the stored value against those same strings.
     */
    public static Boolean HOTSPOT_ENABLE_WEATHER_DEFAULT = true;
    public static Boolean HOTSPOT_ENABLE_FORECAST_DEFAULT = true;
    public static Boolean HOTSPOT_ENABLE_CLOCK_DEFAULT = true;
    public static Boolean HOTSPOT_ENABLE_DATE_DEFAULT = true;
    public static String HOTSPOT_CLOCK_DEFAULT = "system";
    public static String HOTSPOT_DATE_DEFAULT = "system";
    public static String HOTSPOT_WEATHER_DEFAULT = "system";
    public static String HOTSPOT_FORECAST_DEFAULT = "system";
    /**
     * Each of these is passed as the fallback by its matching getter further down.
     */
    public static Boolean sendCrashReportDefault = true;
    public static Boolean updatePopupDefault = true;
    public static Boolean updatesNotificationDefault = true;
    public static Boolean updatesReminderDefault = true;

    /**
     * Empties only the PREFS_NAME file, so keys still held in PREFS_NAME_OLD become visible again
     * through the getters' fallback. commit writes synchronously and its result is ignored.
     */
    public static void clear(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    public static boolean getBatteryNotificationEnabled(Context context) {
        return getBoolean(context, "batteryNotificationEnabled", false);
    }

    public static boolean getBatteryNotificationExpandable(Context context) {
        return getBoolean(context, "batteryNotificationExpandable", true);
    }

    /**
     * The default comes from the priority_low string resource and is looked up on every call.
     */
    public static String getBatteryNotificationPriority(Context context) {
        return getString(context, "batteryNotificationPriority",
                context.getResources().getString(R.string.priority_low));
    }

    /**
     * The file is chosen with contains rather than by comparing with defVal, so a false stored in
     * the new file wins over a true in the old one; only a missing key falls through. A key in
     * neither file yields defVal.
     */
    public static Boolean getBoolean(Context context, String prefKey, boolean defVal) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(prefKey)) {
            return settings.getBoolean(prefKey, defVal);
        } else {
            settings = context.getSharedPreferences(
                    PREFS_NAME_OLD, Context.MODE_PRIVATE);
            return settings.getBoolean(prefKey, defVal);
        }
    }

    /**
     * An unset preference follows the device's 12/24 setting on each call until a value is saved.
     */
    public static String getClockDisplayType(Context context) {
        return getString(context, "clockDisplayTypePref", getDefaultClockDisplayType(context));
    }

    public static String getDateDisplayType(Context context) {
        return getString(context, "dateDisplayTypePref", "EEEE, MMMM d");
    }

    /**
     * Always returns either "12" or "24".
     */
    public static String getDefaultClockDisplayType(Context context) {
        String type = "12";

        try {
            // Settings.System.getString returns null when the setting was never set; an exception
            // is reported and leaves type at "12".
            type = Settings.System.getString(
                    context.getContentResolver(),
                    Settings.System.TIME_12_24);
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }

        // Normalises null and any other value to "12", so isClockType12Hour and other callers only
        // ever see the two values.
        if (!"12".equals(type) && !"24".equals(type)) {
            type = "12";
        }

        return type;
    }

    /**
     * Returns "" when no offset is cached for these coordinates in either file.
     */
    public static String getGmtOffset(Context context, String latStr, String lngStr) {
        String key = getKey(latStr, lngStr);
        return getString(context, key, "");
    }

    /**
     * Shares the location key with getGmtOffset but adds a "time_" prefix; 0 means no timestamp
     * was saved.
     */
    public static long getGmtOffsetUpdatedDate(Context context, String latStr, String lngStr) {
        String key = getKey(latStr, lngStr);
        return getLong(context, "time_" + key, 0);
    }

    public static String getHotspotClock(Context context) {
        return getString(context, "hotspotClockPref", HOTSPOT_CLOCK_DEFAULT);
    }

    public static String getHotspotDate(Context context) {
        return getString(context, "hotspotDatePref", HOTSPOT_DATE_DEFAULT);
    }

    public static boolean getHotspotEnableClock(Context context) {
        return getBoolean(context, "hotspotEnableClockPref", HOTSPOT_ENABLE_CLOCK_DEFAULT);
    }

    public static boolean getHotspotEnableDate(Context context) {
        return getBoolean(context, "hotspotEnableDatePref", HOTSPOT_ENABLE_DATE_DEFAULT);
    }

    public static boolean getHotspotEnableForecast(Context context) {
        return getBoolean(context, "hotspotEnableForecastPref", HOTSPOT_ENABLE_FORECAST_DEFAULT);
    }

    public static boolean getHotspotEnableWeather(Context context) {
        return getBoolean(context, "hotspotEnableWeatherPref", HOTSPOT_ENABLE_WEATHER_DEFAULT);
    }

    public static String getHotspotForecast(Context context) {
        return getString(context, "hotspotForecastPref", HOTSPOT_FORECAST_DEFAULT);
    }

    public static String getHotspotWeather(Context context) {
        return getString(context, "hotspotWeatherPref", HOTSPOT_WEATHER_DEFAULT);
    }

    public static int getInt(Context context, String prefKey, int defVal) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(prefKey)) {
            return settings.getInt(prefKey, defVal);
        } else {
            settings = context.getSharedPreferences(
                    PREFS_NAME_OLD, Context.MODE_PRIVATE);
            return settings.getInt(prefKey, defVal);
        }
    }

    /**
     * Builds the per-location cache key. For lat "40.7128" and lng "-74.006" it gives
     * "40.713_-74.006", so coordinates that agree to three decimals share one entry. If either
     * string fails to parse, e.g. "abc", the exception is reported and the raw strings are joined
     * instead, giving "abc_-74.006".
     */
    private static String getKey(String latStr, String lngStr) {
        String key = "";
        try {
            double lat = Double.parseDouble(latStr);
            double lng = Double.parseDouble(lngStr);
            key = getProperNo(lat) + "_" + getProperNo(lng);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            key = latStr + "_" + lngStr;
        }
        return key;
    }

    /**
     * Same contains-based fallback as getBoolean.
     */
    public static long getLong(Context context, String prefKey, long defVal) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(prefKey)) {
            return settings.getLong(prefKey, defVal);
        } else {
            settings = context.getSharedPreferences(
                    PREFS_NAME_OLD, Context.MODE_PRIVATE);
            return settings.getLong(prefKey, defVal);
        }
    }

    public static int getMaxScreenTimeOut(Context context) {
        // Default is 600 * 1000 = 600000.
        return getInt(context, "maxScreenTimeOutPref", 600 * 1000);
    }

    public static int getNightBrightness(Context context) {
        return getInt(context, "nightBrightnessPref", BRIGHTNESS_NIGHT_DEFAULT);
    }

    /**
     * %.3f uses the default locale, which may write a decimal comma such as "40,713"; replacing
     * commas gives "40.713" so the same coordinates produce the same key under any locale.
     */
    private static String getProperNo(double no) {
        return String.format("%.3f", no).replaceAll(",", ".");
    }

    public static boolean getSendCrashReports(Context context) {
        return getBoolean(context, "sendCrashReportPref", sendCrashReportDefault);
    }

    public static boolean getShowUpdatePopup(Context context) {
        return getBoolean(context, "updatePopupPref", updatePopupDefault);
    }

    public static String getString(Context context, String prefKey, String defVal) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(prefKey)) {
            return settings.getString(prefKey, defVal);
        } else {
            settings = context.getSharedPreferences(
                    PREFS_NAME_OLD, Context.MODE_PRIVATE);
            return settings.getString(prefKey, defVal);
        }
    }

    /**
     * Default depends on the device locale: country "US" in any case gives "f", every other
     * country, including an empty one, gives "c". A value saved in either file overrides it.
     */
    public static String getTempUnit(Context context) {
        String defUnit = "f";

        try {
            if (!Locale.getDefault().getCountry().equalsIgnoreCase("us")) {
                defUnit = "c";
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }

        return getString(context, "tempUnitPref", defUnit);
    }

    public static boolean getUpdatesNotification(Context context) {
        return getBoolean(context, "updatesNotificationPref", updatesNotificationDefault);
    }

    public static boolean getUpdatesReminder(Context context) {
        return getBoolean(context, "updatesReminderPref", updatesReminderDefault);
    }

    /**
     * True only when the saved or derived type is exactly "12".
     */
    public static boolean isClockType12Hour(Context context) {
        return "12".equals(PrefsUtil.getClockDisplayType(context));
    }

    /**
     * Defaults to true. ExceptionLogger.init treats false as disabled, and then never starts
     * Crashlytics.
     */
    public static boolean isDevReportsEnable(Context context) {
        return getBoolean(context, "isDevReportsEnable", true);
    }

    /**
     * An unset key returns the default constant, so it counts as default just like an explicitly
     * saved "system".
     */
    public static boolean isHotspotClockDefaultVal(Context context) {
        return HOTSPOT_CLOCK_DEFAULT.equals(getHotspotClock(context));
    }

    public static boolean isHotspotDateDefaultVal(Context context) {
        return HOTSPOT_DATE_DEFAULT.equals(getHotspotDate(context));
    }

    public static boolean isHotspotForecastDefaultVal(Context context) {
        return HOTSPOT_FORECAST_DEFAULT.equals(getHotspotForecast(context));
    }

    public static boolean isHotspotWeatherDefaultVal(Context context) {
        // Reads the preference twice, once for the debug line and once for the comparison.
        L.d("HotspotWeather: %s", getHotspotWeather(context));
        return HOTSPOT_WEATHER_DEFAULT.equals(getHotspotWeather(context));
    }

    public static boolean isNoGPS(Context context) {
        return getBoolean(context, "noGPSPref", false);
    }

    public static boolean isPassiveClock(Context context) {
        return getBoolean(context, "passiveClockPref", false);
    }

    public static boolean isPassiveWeather(Context context) {
        return getBoolean(context, "passiveWeatherPref", false);
    }

    /**
     * Writes only to PREFS_NAME; commit writes synchronously and its success flag is discarded.
     * The same holds for the other put methods.
     */
    public static void putBoolean(Context context, String prefKey, Boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(prefKey, value);
        editor.commit();
    }

    public static void putInt(Context context, String prefKey, int value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(prefKey, value);
        editor.commit();
    }

    public static void putLong(Context context, String prefKey, long value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(prefKey, value);
        editor.commit();
    }

    /**
     * Logs key and value through L.d first; that line is printed only when L.maxLogLevel admits
     * the default level.
     */
    public static void putString(Context context, String prefKey, String value) {
        L.d("Saving pref - preference: %s, value: %s", prefKey, value);
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefKey, value);
        editor.commit();
    }

    public static void saveBatteryNotificationEnabled(Context context, boolean value) {
        putBoolean(context, "batteryNotificationEnabled", value);
    }

    public static void saveBatteryNotificationExpandable(Context context, boolean value) {
        putBoolean(context, "batteryNotificationExpandable", value);
    }

    public static void saveClockDisplayType(Context context, String value) {
        putString(context, "clockDisplayTypePref", value);
    }

    public static void saveDateDisplayType(Context context, String value) {
        putString(context, "dateDisplayTypePref", value);
    }

    /**
     * Uses the same getKey as getGmtOffset, so equal coordinate strings save and read one entry.
     */
    public static void saveGmtOffset(Context context, String value, String latStr, String lngStr) {
        String key = getKey(latStr, lngStr);
        putString(context, key, value);
    }

    /**
     * The "time_" prefix must match the one in getGmtOffsetUpdatedDate or the timestamp will never
     * be found.
     */
    public static void saveGmtOffsetUpdatedDate(Context context, long value, String latStr, String lngStr) {
        String key = getKey(latStr, lngStr);
        putLong(context, "time_" + key, value);
    }

    public static void saveHotspotClock(Context context, String value) {
        putString(context, "hotspotClockPref", value);
    }

    public static void saveHotspotDate(Context context, String value) {
        putString(context, "hotspotDatePref", value);
    }

    public static void saveHotspotEnableClock(Context context, boolean value) {
        putBoolean(context, "hotspotEnableClockPref", value);
    }

    public static void saveHotspotEnableDate(Context context, boolean value) {
        putBoolean(context, "hotspotEnableDatePref", value);
    }

    public static void saveHotspotEnableForecast(Context context, boolean value) {
        putBoolean(context, "hotspotEnableForecastPref", value);
    }

    public static void saveHotspotEnableWeather(Context context, boolean value) {
        putBoolean(context, "hotspotEnableWeatherPref", value);
    }

    public static void saveMaxScreenTimeOut(Context context, int value) {
        putInt(context, "maxScreenTimeOutPref", value);
    }

    public static void saveNightBrightness(Context context, int value) {
        putInt(context, "nightBrightnessPref", value);
    }

    public static void saveNoGPS(Context context, boolean value) {
        putBoolean(context, "noGPSPref", value);
    }

    public static void savePassiveClock(Context context, boolean value) {
        putBoolean(context, "passiveClockPref", value);
    }

    public static void savePassiveWeather(Context context, boolean value) {
        putBoolean(context, "passiveWeatherPref", value);
    }

    public static void saveSendCrashReports(Context context, boolean value) {
        putBoolean(context, "sendCrashReportPref", value);
    }

    public static void saveShowUpdatePopup(Context context, boolean value) {
        putBoolean(context, "updatePopupPref", value);
    }

    public static void saveTempUnit(Context context, String value) {
        putString(context, "tempUnitPref", value);
    }

    public static void saveUpdatesNotification(Context context, boolean value) {
        putBoolean(context, "updatesNotificationPref", value);
    }

    public static void saveUpdatesReminder(Context context, boolean value) {
        putBoolean(context, "updatesReminderPref", value);
    }

    public static void setBatteryNoficationPriority(Context context, String value) {
        putString(context, "batteryNotificationPriority", value);
    }

    /**
     * ExceptionLogger copies this flag only when its init runs, so a change takes effect there on
     * the next init.
     */
    public static void setDevReportsEnable(Context context, boolean value) {
        putBoolean(context, "isDevReportsEnable", value);
    }
}
