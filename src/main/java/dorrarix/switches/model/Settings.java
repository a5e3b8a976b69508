/*
 * A stateless switch whose toggle opens the main system settings screen and whose label is the
 * localized settings string; getState always returns -1.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;

import dorrarix.switches.R;

public class Settings extends SwitchModel {
	public static final String ID = "settings";
	
	public static final String STATE_CHANGED = "dorrarix.switches.SETTING_STATE_CHANGED";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_SETTING";
	
	@Override
	public int getState(Context context, boolean actual) {
		return -1;
	}

	@Override
	public boolean toggle(Context context) {
		openSetting(context);
		return true;
	}

	@Override
	public String getSwitchValueText(Context context, int state) {
		return context.getString(R.string.settings);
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
	
	public static void openSetting(Context context) {
		Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		// Required when the context is not an activity, since starting an activity from such a
		// context needs a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
