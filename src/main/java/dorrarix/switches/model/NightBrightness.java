/*
 * Exposes a night brightness mode as a switch whose on state means a brightness value is held in
 * BrightnessDataStore. getState caches that check in the static mState and reads the store again
 * only when forced or still unset. toggle launches NightBrightnessHiddenActivity in a new task and
 * reports success without waiting for the activity.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;

import dorrarix.switches.BrightnessDataStore;
import dorrarix.switches.R;
import dorrarix.switches.activities.NightBrightnessHiddenActivity;

public class NightBrightness extends SwitchModel {
	public static final String ID = "brightness_night";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_NIGHT_BRIGHTNESS";
	public static final String STATE_CHANGED = "dorrarix.switches.NIGHT_BRIGHTNESS_STATE_CHANGED";

	/**
	 * Public and static, so code outside the class can set or clear the cache; null makes the next
	 * getState read the store.
	 */
	public static Boolean mState = null;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getState(Context ctx, boolean force) {
		if(mState == null || force) {
			BrightnessDataStore brightnessDataStore = new BrightnessDataStore(ctx);
			mState = brightnessDataStore.isBrightnessStored();
		}
		return mState ? 1 : -1;
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		if(state == 1) {
			return ctx.getString(R.string.night)+" "+ctx.getString(R.string.on);
		} else {
			return ctx.getString(R.string.night)+" "+ctx.getString(R.string.off);
		}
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
	public boolean toggle(Context ctx) {
		Intent hiddenActivityIntent = new Intent(ctx, NightBrightnessHiddenActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an activity.
		hiddenActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(hiddenActivityIntent);
		return true;
	}
}
