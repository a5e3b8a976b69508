/*
 * Lets the user choose which screen-timeout values, in milliseconds, are offered, with one
 * checkbox per SCREEN_TIMEOUT_STEPS entry and their states kept in mChecked at matching indexes.
 * mChecked starts from the stored list, or from DEFAULT_VALUES before the first save. onPause
 * writes the checked values as a comma-joined string under "screen-timout-steps" together with a
 * "saved" flag. getValuesFromPref parses that string back into ints in stored order, for callers
 * that only have a Context.
 */
package dorrarix.switches.activities.preferences;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import dorrarix.switches.R;
import dorrarix.util.SharedPrefDataStore;

public class ScreenTimoutPreferencess extends PreferenceActivity {
	
	/**
	 * Milliseconds; a value shows as checked only if it equals an entry of SCREEN_TIMEOUT_STEPS.
	 */
	public static final int[] DEFAULT_VALUES = {30000, 60000, 300000, 600000, 1800000};
	public static final int[] SCREEN_TIMEOUT_STEPS = {15000, 30000, 60000, 120000, 300000, 600000, 900000, 1200000, 1800000, 3600000};
	public static final String SEPARATOR = ",";
	
	protected SharedPrefDataStore mPrefUtil;
	protected boolean[] mChecked;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preference_screen_timout);
		mPrefUtil = new SharedPrefDataStore(getApplicationContext(), "screen-timeout-pref");
		

		PreferenceCategory screenTimeoutPref = (PreferenceCategory) findPreference("screenTimeoutValues");
		mChecked = getCheckedArray();        
        for (int i = 0; i < SCREEN_TIMEOUT_STEPS.length; i++) {
			final int index = i;
			CheckBoxPreference cb = new CheckBoxPreference(ScreenTimoutPreferencess.this);
			cb.setTitle(getTitle(SCREEN_TIMEOUT_STEPS[index]));
			cb.setChecked(mChecked[index]);
			cb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
                public boolean onPreferenceClick(Preference preference) {
					CheckBoxPreference cbPref = (CheckBoxPreference) preference;
					mChecked[index] = cbPref.isChecked();
	                return true;
                }
			});
			screenTimeoutPref.addPreference(cb);
		}
    }

	/**
	 * Integer division truncates: 15000 gives "15 Sec", 120000 is 120 seconds and gives "2 Min",
	 * and 90000 would also give "1 Min".
	 */
	protected String getTitle(int value) {
	    String title;
	    if (value < 1000) {
	    	title = value + " ms";
	    } else {
	    	int seconds = value / 1000;
	    	if (seconds < 60) {
	    		title = seconds + " Sec";
	    	} else {
	    		title = (seconds / 60) + " Min";
	    	}
	    }
	    return title;
    }
	
	@Override
	public void onPause() {
		super.onPause();

		String serialize = getSerializeChecked();
		// The key spelling must match the one read in getValuesFromPref, or saved choices are
		// never read back.
		mPrefUtil.putString("screen-timout-steps", serialize);
		mPrefUtil.putBoolean("saved", true);
	}
	
	public String getSerializeChecked() {
		String list = "";
		for (int i = 0; i < SCREEN_TIMEOUT_STEPS.length; i++) {
			if (mChecked[i]) {
				list += SCREEN_TIMEOUT_STEPS[i] + SEPARATOR;
			}
		}
		// nothing checked leaves an empty list
		if (list.length() > 0) {
			list = list.substring(0, list.length() - 1);
		}
		return list;
	}
	
	private boolean[] getCheckedArray() {
		
		boolean[] checked = new boolean[SCREEN_TIMEOUT_STEPS.length];
		
		if (mPrefUtil.contains("saved")) {
			int[] data = getValuesFromPref(ScreenTimoutPreferencess.this);
			for (int i = 0; i < SCREEN_TIMEOUT_STEPS.length; i++) {
				checked[i] = isContain(data, SCREEN_TIMEOUT_STEPS[i]);				
			}			
		} else {
			for (int i = 0; i < SCREEN_TIMEOUT_STEPS.length; i++) {
				checked[i] = isContain(DEFAULT_VALUES, SCREEN_TIMEOUT_STEPS[i]);				
			}
		}
		return checked;
	}
	
	public static int[] getValuesFromPref(Context ctx) {
		SharedPrefDataStore prefUtil = new SharedPrefDataStore(ctx, "screen-timeout-pref");
		// A missing key and a saved empty selection both yield "", so both fall back to
		// DEFAULT_VALUES.
		String serialize = prefUtil.getString("screen-timout-steps", "");
		int[] values;
		if (serialize.length() > 0) {
			String[] data = serialize.split(SEPARATOR);
			values = new int[data.length];
			for (int i = 0; i < data.length; i++) {
				// A part that fails to parse is logged and its slot keeps the int default 0, which
				// matches no step.
				try {
					values[i] = Integer.parseInt(data[i]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			values = DEFAULT_VALUES;
		}
		return values;
	}
	
	/**
	 * Compares with ==, so the stored order of the values does not matter.
	 */
	private boolean isContain(int[] values, int value) {
		boolean found = false;
		for (int val: values) {
			if (val == value) {
				found = true;
				break;
			}
		}
		return found;
	}
	
}
