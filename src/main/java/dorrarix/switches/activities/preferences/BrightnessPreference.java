/*
 * Lets the user choose which brightness steps are offered by showing one checkbox per
 * BRIGHTNESS_STEPS entry and keeping their states in mChecked, indexed like that array. onCreate
 * fills mChecked from the stored list, or from DEFAULT_VALUES before the first save, and each
 * click listener updates its own slot. onPause joins the checked steps with commas under
 * "brightness-steps" and sets the "saved" flag. getValuesFromPref reads that list back for callers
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

public class BrightnessPreference extends PreferenceActivity {
	
	/**
	 * Used until something has been saved; an entry is shown checked only if it also appears in
	 * BRIGHTNESS_STEPS.
	 */
	public static final String[] DEFAULT_VALUES = {"Auto", "10", "20", "50", "80", "100"};
	public static final String[] BRIGHTNESS_STEPS = {"Auto", "1", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100"};
	public static final String AUTO = "Auto";
	public static final String SEPARATOR = ",";
	
	protected SharedPrefDataStore mDataStore;
	
	protected boolean[] mChecked;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preference_brightness);
		
		mDataStore = new SharedPrefDataStore(getApplicationContext(), "brightness-pref");
		
		PreferenceCategory brightnessPref = (PreferenceCategory) findPreference("brightnessValues");
		mChecked = getCheckedArray();
        		
		for (int i = 0; i < BRIGHTNESS_STEPS.length; i++) {
			
			// Copied into a final local so the anonymous listener captures this iteration's index.
			final int index = i;
			CheckBoxPreference cb = new CheckBoxPreference(BrightnessPreference.this);
			cb.setTitle(BRIGHTNESS_STEPS[index] + "");
			cb.setChecked(mChecked[index]);
			cb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
				@Override
                public boolean onPreferenceClick(Preference preference) {
					CheckBoxPreference cbPref = (CheckBoxPreference) preference;
					mChecked[index] = cbPref.isChecked();
	                return true;
                }
			});
			brightnessPref.addPreference(cb);
		}
		
    }
	
	@Override
	public void onPause() {
		super.onPause();

		// Runs on every pause, so leaving the screen is enough to persist the choices; "saved"
		// lets getCheckedArray tell a stored list apart from first use.
		String serialize = getSerializeChecked();
		mDataStore.putString("brightness-steps", serialize);
		mDataStore.putBoolean("saved", true);
	}
	
	/**
	 * Appends a comma after each step and then cuts the last one off, e.g. {"Auto","10"} becomes
	 * "Auto,10".
	 */
	public static String getSerialize(String[] steps) {
		String list = "";
		for (int i = 0; i < steps.length; i++) {
			list += steps[i] + SEPARATOR;
		}
		list = list.substring(0, list.length() - 1);
		return list;
	}
	
	public String getSerializeChecked() {
		String list = "";
		for (int i = 0; i < BRIGHTNESS_STEPS.length; i++) {
			if (mChecked[i]) {
				list += BRIGHTNESS_STEPS[i] + SEPARATOR;
			}
		}
		// nothing checked leaves an empty list
		if (list.length() > 0) {
			list = list.substring(0, list.length() - 1);
		}
		return list;
	}
	
	private boolean[] getCheckedArray() {
		
		boolean[] checked = new boolean[BRIGHTNESS_STEPS.length];
		
		// After a save with nothing checked, the stored string is empty and getValuesFromPref
		// returns DEFAULT_VALUES, so the defaults show as checked again.
		if (mDataStore.contains("saved")) {
			String[] data = getValuesFromPref(BrightnessPreference.this);
			for (int i = 0; i < BRIGHTNESS_STEPS.length; i++) {
				checked[i] = isContain(data, BRIGHTNESS_STEPS[i]);				
			}			
		} else {
			for (int i = 0; i < BRIGHTNESS_STEPS.length; i++) {
				checked[i] = isContain(DEFAULT_VALUES, BRIGHTNESS_STEPS[i]);				
			}
		}
		return checked;
	}
	
	public static String[] getValuesFromPref(Context ctx) {
		SharedPrefDataStore prefUtil = new SharedPrefDataStore(ctx, "brightness-pref");
		// With no stored key, the fallback is DEFAULT_VALUES joined, "Auto,10,20,50,80,100".
		String serialize = prefUtil.getString("brightness-steps", getSerialize(DEFAULT_VALUES));
		String[] values;
		if (serialize.length() > 0) {
			String[] data = serialize.split(SEPARATOR);
			values = new String[data.length];
			
			int n = 0;
			// Walks backwards, so the result is reversed: "Auto,10,20" yields {"20","10","Auto"}.
			for (int i = data.length - 1; i >= 0; i--) {
				if (data[i].equals("0")) {
					data[i] = "1";  // minimum 1
				}
				values[n++] = data[i];
			}
		} else {
			values = DEFAULT_VALUES;
		}
		return values;
	}
	
	/**
	 * Linear search with equals; order is irrelevant, so the reversed list still matches.
	 */
	private boolean isContain(String[] values, String value) {
		boolean found = false;
		for (String val: values) {
			if (val.equals(value)) {
				found = true;
				break;
			}
		}
		return found;
	}
}
