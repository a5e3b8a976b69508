/*
 * Provides typed read and write helpers over one private SharedPreferences file named by
 * PREFS_NAME. Every put opens an editor, writes a single key and commits it. The last timeout
 * duration is stored as separate hour and minute keys, with a thirty-minute fallback when nothing
 * useful has been saved.
 */
package dorrarix.switches;

import android.content.Context;
import android.content.SharedPreferences;

public class SwitchesPrefUtil {

	public static final String PREFS_NAME = "dorrarix-switches";
	/**
	 * Used only when both the saved hour and the saved minute read as 0.
	 */
	private static int DEFAULT_TIMEOUT_MINUTES = 30;
	
	
	/**
	 * commit writes to storage before returning, so the value is persisted when this call ends.
	 * The Boolean is unboxed by putBoolean, so passing null throws.
	 */
	public static void putBoolean(Context ctx, String preference, Boolean value) {

		SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putBoolean(preference,value);
		editor.commit();
	}

	
	public static Boolean getBoolean(Context ctx, String preference, boolean defaultVal) {

		SharedPreferences sp =  ctx.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return sp.getBoolean(preference, defaultVal);
	}
	
	public static void putInt(Context context, String preference, int value) {

		SharedPreferences customSharedPreference = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putInt(preference,value);
		editor.commit();
	}

	
	public static int  getInt(Context ctx, String preference, int defaultValue) {

		SharedPreferences pref =  ctx.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return pref.getInt(preference, defaultValue);
	}
	
	public static void putLong(Context context, String preference, long value) {

		SharedPreferences customSharedPreference = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putLong(preference,value);
		editor.commit();
	}

	
	public static long getLong(Context ctx, String preference, long defaultValue) {

		SharedPreferences pref =  ctx.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return pref.getLong(preference, defaultValue);
	}
	
	public static void putString(Context context, String preference, String value) {

		SharedPreferences customSharedPreference = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putString(preference,value);
		editor.commit();
	}

	
	/**
	 * Returns defaultValue when the key has never been written.
	 */
	public static String getString(Context ctx, String preference, String defaultValue) {

		SharedPreferences pref =  ctx.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return pref.getString(preference, defaultValue);
	}
	
	public static int getLastTimeoutHour(Context context) {
		return getInt(context, "lastTimeoutHour", 0);
	}
	
	/**
	 * With nothing saved, hour 0 and minute 0 give 30. A saved value of 1 hour and 0 minutes keeps
	 * minute 0. An explicitly saved 0 hours and 0 minutes also reads back as 30, so a zero
	 * duration cannot be stored.
	 */
	public static int getLastTimeoutMinute(Context context) {
		int lastSavedMinute = getInt(context, "lastTimeoutMinute", 0);
		
		if(lastSavedMinute == 0 && getLastTimeoutHour(context) == 0)
			lastSavedMinute = DEFAULT_TIMEOUT_MINUTES;
		
		return lastSavedMinute;
	}
		
	/**
	 * Hours and minutes are committed separately, so a reader can briefly see a new hour together
	 * with the old minute.
	 */
	public static void saveTimeout(Context context, int hours, int minutes) {
		putInt(context, "lastTimeoutHour", hours);
		putInt(context, "lastTimeoutMinute", minutes);		
	}
}
