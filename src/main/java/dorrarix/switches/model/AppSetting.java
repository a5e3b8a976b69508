/*
 * Switch with no state of its own: getState always reports -1, and toggle opens the system
 * application-management screen and returns false because nothing was switched.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;

import dorrarix.switches.R;

public class AppSetting extends SwitchModel {
	
    public static final String ID = "apps_settings";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_APP_SETTING";
	public static final String STATE_CHANGED = "dorrarix.switches.APP_SETTING_STATE_CHANGED";
	
	@Override
    public int getState(Context ctx, boolean refresh) {
		return -1;
	}
	
	@Override
    public boolean toggle(Context ctx) {
		openAppSetting(ctx);
		return false;
	}
	
	protected static void openAppSetting(Context ctx) {
		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		// Starting an activity from a context that is not an Activity throws without
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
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
	
	@Override
	public String getSwitchValueText(Context ctx, int state) {
		return ctx.getString(R.string.apps_settings);
	}
}
