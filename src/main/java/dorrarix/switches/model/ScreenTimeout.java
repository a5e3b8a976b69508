/*
 * Cycles the system screen-off timeout through a list of millisecond values taken from
 * ScreenTimoutPreferencess and shows the current value as a label. toggle reads
 * Settings.System.SCREEN_OFF_TIMEOUT and picks the next list entry, or a nearby entry when the
 * current value is not in the list. It writes that value back, remembers it in a static field, and
 * then broadcasts its own change and ScreenTimeoutMax's, because the max switch depends on the
 * same setting. getState always reports -1, so the display relies on getSwitchValueText instead of
 * an on/off state.
 */
package dorrarix.switches.model;

import android.content.Context;

import dorrarix.switches.R;
import dorrarix.switches.activities.preferences.ScreenTimoutPreferencess;
import dorrarix.util.L;
import dorrarix.util.Util;

public class ScreenTimeout extends SwitchModel {
	public static final String ID = "screen_timeout";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_SCREEN_TIMEOUT";
	public static final String STATE_CHANGED = "dorrarix.switches.SCREEN_TIMEOUT_STATE_CHANGED";
	
	public static Integer mScreenTimeout = null;
	/**
	 * Last timeout written by toggle, 0 until the first toggle; it is static, so all instances
	 * share it. It is used only to avoid picking the same value again when the current setting is
	 * not in the list.
	 */
	public static int mScreenTimeoutValue;

	@Override
	public int getState(Context c, boolean invalidate) {
		return -1;
	}
	
	@Override
	public boolean toggle(Context c) {
		try {
			int current_value = android.provider.Settings.System.getInt(c
					.getContentResolver(),
					android.provider.Settings.System.SCREEN_OFF_TIMEOUT);

			int[] arrayList = ScreenTimoutPreferencess.getValuesFromPref(c);

			// trying to get current screen timeout and setting next one
			for (int i = 0; i < arrayList.length; i++) {
				// A match moves to the next entry, wrapping from the last entry to the first. For
				// example, with [15000, 30000, 60000], a current value of 60000 becomes 15000.
				if (current_value == arrayList[i]) {
					if (i == arrayList.length - 1)
						current_value = arrayList[0];
					else
						current_value = arrayList[i + 1];
					break;
				}
			}

			// timeout hasn't changed, so the current one isn't in the pref list;
			// now setting the next available one.
			if (current_value == android.provider.Settings.System.getInt(
					c.getContentResolver(),
					android.provider.Settings.System.SCREEN_OFF_TIMEOUT))
			{
				// If no entry matched, current_value still equals the stored setting, which the
				// check above detects. Below the first entry or above the last, the first entry is
				// chosen, or the second one if the first was the value last written. These
				// branches read arrayList[1], so the list needs at least two entries.
				if (current_value < arrayList[0])
				{
					if ((arrayList[0] != mScreenTimeoutValue)) {
						current_value = arrayList[0];
					} else {
						current_value = arrayList[1];
					}
				}
				else if (current_value > arrayList[arrayList.length - 1])
				{
					if (arrayList[0] != mScreenTimeoutValue) {
						current_value = arrayList[0];
					} else {
						current_value = arrayList[1];
					}
				}
				else
				{
					// Otherwise takes the first entry larger than the current value, or the one
					// after it if that entry was the value last written. For example, [15000,
					// 30000, 60000] and 20000 give 30000. The loop stops before the last index.
					for (int i = 0; i < arrayList.length - 1; i++)
					{						
						if(current_value < arrayList[i])
						{
							if (arrayList[i] != mScreenTimeoutValue) {							
								current_value = arrayList[i];
								break;
							} else {
								if (i == arrayList.length - 1) {
									current_value = arrayList[0];
									break;
								} else {
									current_value = arrayList[i + 1];
									break;
								}
							}
						}
					}
				}
			}
						
			// Stored before the write so that the next toggle from a value outside the list can
			// skip it.
			mScreenTimeoutValue = current_value;	

			android.provider.Settings.System.putInt(c
					.getContentResolver(),
					android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
					current_value);	

		} catch (android.provider.Settings.SettingNotFoundException e) {
			// A missing setting skips the write, but both broadcasts below still go out and true
			// is returned.
			L.e("Error while ScreenOffTimeOut: " + e.getMessage());
		}
    	
    	Util.announceIntent(c, STATE_CHANGED);
		// The max switch reads the same setting, so it is told to refresh too.
		Util.announceIntent(c, ScreenTimeoutMax.STATE_CHANGED);

		return true;
	
	}
	
    @Override
    public String getSwitchValueText(Context c, int alphaOffOff) {
	  	
    	 return new StringBuilder(String.valueOf(c.getString(R.string.display)))
				.append("\n").append(screenOffTimeOutString(c)).toString();

    }

    @Override
	public String getId() {
		return ID;
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}
	
	public static String screenOffTimeOutString(Context c)
	{
		int currentValue = screenOffTimeOut(c);
		
		// Values below one minute show whole seconds; larger values show whole minutes with the
		// remainder dropped. For example, 30000 gives "30 Sec" and 90000 gives "1 Min".
		return (currentValue < 60000) ? (currentValue / 1000) + " Sec" : (currentValue / 60000) + " Min" ;				
		
	}
	
	public static int screenOffTimeOut(Context c)
	{
		int currentValue = 0;
		
		try {
			currentValue = android.provider.Settings.System.getInt(
					c.getContentResolver(),
					android.provider.Settings.System.SCREEN_OFF_TIMEOUT);		
				}
				catch (android.provider.Settings.SettingNotFoundException e) {
					L.e("Error while ScreenOffTimeOutMax: " + e.getMessage());
					// When the setting does not exist, falls back to the second entry of the
					// preference list instead of the initial 0.
					currentValue = ScreenTimoutPreferencess.getValuesFromPref(c)[1];
				}
		
		return currentValue;
	}
	
}
