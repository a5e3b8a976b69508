/*
 * Switches the system screen-off timeout between a configured maximum from
 * PrefsUtil.getMaxScreenTimeOut and the value that maximum replaced. The switch counts as on only
 * while SCREEN_OFF_TIMEOUT equals that maximum. When turning on, toggle saves the replaced value
 * in the shared preferences file named by PREF_NAME_SWITCHES_SUPPORT_DATA, and when turning off it
 * reads that value back. It then broadcasts its own change and ScreenTimeout's, since both
 * switches track the same setting.
 */
package dorrarix.switches.model;

import android.content.Context;

import dorrarix.switches.R;
import dorrarix.switches.activities.preferences.ScreenTimoutPreferencess;
import dorrarix.util.L;
import dorrarix.util.PrefsUtil;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

public class ScreenTimeoutMax extends SwitchModel {
	public static final String PREF_NAME_SWITCHES_SUPPORT_DATA = "switches-support-data-pref";
	
	public static final String PREF_KEY_SCREEN_OFF_TIMEOUT_VALUE = "screen_off_timeout";

	public static final String ID = "screen_timeout_max";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_SCREEN_TIMEOUT_MAX";
	public static final String STATE_CHANGED = "dorrarix.switches.SCREEN_TIMEOUT_MAX_STATE_CHANGED";

	protected static Boolean screenTimeoutMaxOn = null;

	@Override
	public int getState(Context c, boolean invalidate) {
		// Any exception while reading the setting or the maximum is printed and reported as off
		// (-1).
		try {
			int currentTimeoutValue = android.provider.Settings.System
					.getInt(c.getContentResolver(),
							android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
			int maxtimeoutvalue = PrefsUtil.getMaxScreenTimeOut(c);
			if (currentTimeoutValue == maxtimeoutvalue) {
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return -1;
	}

	@Override
	public boolean toggle(Context c) {
		int defaultValue = 0;
		SharedPrefDataStore prefsUtil = new SharedPrefDataStore(c,
				PREF_NAME_SWITCHES_SUPPORT_DATA);
		try {
			int currentTimeoutValue = android.provider.Settings.System
					.getInt(c.getContentResolver(),
							android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
			int maxtimeoutvalue = PrefsUtil.getMaxScreenTimeOut(c);
			// Turning on writes the maximum, then stores the old value under
			// PREF_KEY_SCREEN_OFF_TIMEOUT_VALUE.
			if (currentTimeoutValue != maxtimeoutvalue) {
				android.provider.Settings.System.putInt(c.getContentResolver(),
						android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
						maxtimeoutvalue);
				// remember the previous timeout so it can be restored
				prefsUtil.putInt(PREF_KEY_SCREEN_OFF_TIMEOUT_VALUE,
						currentTimeoutValue);
			} else {
				// Turning off restores the stored value; if none was ever stored, the first entry
				// of the preference list is used.
				defaultValue = prefsUtil.getInt(
						PREF_KEY_SCREEN_OFF_TIMEOUT_VALUE,
						ScreenTimoutPreferencess.getValuesFromPref(c)[0]);
				android.provider.Settings.System.putInt(c.getContentResolver(),
						android.provider.Settings.System.SCREEN_OFF_TIMEOUT,
						defaultValue);
			}
		} catch (android.provider.Settings.SettingNotFoundException e) {
			// A missing setting changes nothing, but both broadcasts below still go out.
			L.e("Error while ScreenOffTimeOutMax: " + e.getMessage());
		}

		Util.announceIntent(c, STATE_CHANGED);
		Util.announceIntent(c, ScreenTimeout.STATE_CHANGED);

		return true;
	}

	@Override
	public String getSwitchValueText(Context c, int alphaOffOff) {
		// A state of 1 (at the maximum) shows ScreenTimeout's current timeout text; any other
		// state shows the "max" string under the display label.
		if (alphaOffOff==1)
	  		 return new StringBuilder(String.valueOf(c.getString(R.string.display)))
					.append("\n").append(ScreenTimeout.screenOffTimeOutString(c)).toString();
		
	  	 else
	  		 return new StringBuilder(String.valueOf(c.getString(R.string.display)))
					.append("\n").append(c.getString(R.string.max)).toString();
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

	
}
