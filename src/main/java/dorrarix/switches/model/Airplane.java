/*
 * Airplane-mode switch: reads the mode from system settings, caches it in the static mModeOn, and
 * reports 1 for on and -1 for off. Below API 17, toggle writes the setting directly and broadcasts
 * the change. From API 17 on, it only opens the system airplane-mode screen.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import dorrarix.switches.R;

public class Airplane extends SwitchModel {
	
    public static final String ID = "airplane_mode";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_AIRPLANE_MODE";
	public static final String STATE_CHANGED = "dorrarix.switches.AIRPLANE_MODE_STATE_CHANGED";
	
	/**
	 * Shared by all instances; it goes stale until getState is called with refresh or while it is
	 * still null.
	 */
	public static Boolean mModeOn = null;
	
	@Override
    public int getState(Context ctx, boolean refresh) {
		if (refresh || mModeOn == null) {
			mModeOn = isAirplaneModeOn(ctx);
		}
		return mModeOn ? 1 : -1;
	}
	
	@Override
    public boolean toggle(Context ctx) {
		boolean result = false;
		try {
			// Below API 17 the flag lives in Settings.System and is written here; newer releases
			// keep it in Settings.Global, which isAirplaneModeOn reads.
			if (Build.VERSION.SDK_INT < 17) {
				String setting = Settings.System.AIRPLANE_MODE_ON;
				boolean isEnabled = Settings.System.getInt(ctx.getContentResolver(), setting, 0) == 1;
				Settings.System.putInt(ctx.getContentResolver(), setting, isEnabled ? 0 : 1);
	    		// Post an intent to reload
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	    		// Listeners receive the new state, the inverse of the value just read.
	    		intent.putExtra("state", !isEnabled);
	    		ctx.sendBroadcast(intent);
	    		result = !isEnabled;
			} else {
				/* open setting panel */
				Intent airplaneIntent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				airplaneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The context may not be an Activity, hence FLAG_ACTIVITY_NEW_TASK; result stays
				// false because the mode has not changed yet.
				ctx.startActivity(airplaneIntent);
			}
		} catch (Exception e) {
			// Any failure, such as a refused settings write, is logged, and toggle returns false.
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean isAirplaneModeOn(Context ctx) {
		boolean on = true;		
		if (Build.VERSION.SDK_INT < 17) {
			String setting = Settings.System.AIRPLANE_MODE_ON;
			on =  Settings.System.getInt(ctx.getContentResolver(), setting, 0) == 1;			
		} else {
			String setting = Settings.Global.AIRPLANE_MODE_ON;
			on =  Settings.Global.getInt(ctx.getContentResolver(), setting, 0) == 1;
		}
		return on;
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
		return state == 1
				? ctx.getString(R.string.airplane_mode) + " " + ctx.getString(R.string.on)
						: ctx.getString(R.string.airplane_mode) + " " + ctx.getString(R.string.off);
	}
}
