/*
 * Auto-brightness switch: the state comes from SCREEN_BRIGHTNESS_MODE and is cached in the static
 * mIsOn as 1 or -1. toggle hands the change to AutoBrightHiddenActivity and reports success
 * immediately. While auto mode is off, the label shows the manual brightness as a percentage.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import dorrarix.switches.R;
import dorrarix.switches.activities.AutoBrightHiddenActivity;

public class AutoBirghtness extends SwitchModel {
	
    public static final String ID = "autobrightness";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_AUTO_BRIGHTNESS";
	public static final String STATE_CHANGED = "dorrarix.switches.AUTOBRIGHTNESS_STATE_CHANGED";
	
	protected static Boolean mIsOn = null;
	
	@Override
    public int getState(Context ctx, boolean refresh) {
		// Reread only on refresh or first use, so the cached value can lag behind the real
		// setting.
		if (refresh || mIsOn == null) {
			mIsOn = isAutoBrigthnessOn(ctx);
		}
		return mIsOn ? 1 : -1;
	}
	
	@Override
    public boolean toggle(Context ctx) {
		Intent intent = new Intent(ctx, AutoBrightHiddenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);		
		return true;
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
		String text = "";
		if (state == 1) {
			text = ctx.getString(R.string.autobrightness);
		} else {
			int brightness;
	        try {
	            brightness = Settings.System.getInt(
	                            ctx.getContentResolver(), 
	                            Settings.System.SCREEN_BRIGHTNESS);
	            // Scales the 0–255 setting to a percentage: 128 * 100 / 255.0 is about 50.2, which
	            // rounds to 50.
	            brightness = Math.round(brightness * 100 / 255.0f);
	            text = brightness + "%";
	        } catch (Exception e) {
				e.printStackTrace();
			}
	   }
	   return text;
	}
	
	 public static boolean isAutoBrigthnessOn(Context ctx) {
		// Default -1 applies when the setting is absent; it never equals the automatic mode, so an
		// absent setting reads as off.
		return Settings.System.getInt(
                 ctx.getContentResolver(), 
                 Settings.System.SCREEN_BRIGHTNESS_MODE, -1) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}
}
