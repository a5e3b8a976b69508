/*
 * Reads and flips the UI mode manager's night mode as a switch. getState caches in the static
 * mState whether night mode is explicitly on, and toggle forces a fresh read before requesting the
 * opposite mode. toggle reports success whatever the manager does.
 */
package dorrarix.switches.model;

import android.app.UiModeManager;
import android.content.Context;

import dorrarix.switches.R;

public class NightMode extends SwitchModel {
	public static final String ID = "night_mode";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_NIGHT_MODE";
	public static final String STATE_CHANGED = "dorrarix.switches.NIGHT_MODE_STATE_CHANGED";

	public static Boolean mState = null;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getState(Context ctx, boolean force) {
		int state = 1;
		UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
		if(force || mState == null) {
			// Any mode other than yes or no reads as off.
			mState = false;
			int curentNightMode =  uiModeManager.getNightMode();
			if(UiModeManager.MODE_NIGHT_NO ==  curentNightMode){
				mState = false;
			} else if(UiModeManager.MODE_NIGHT_YES == curentNightMode){
				mState = true;
			}
		}
		// Returns 1 only for MODE_NIGHT_YES; MODE_NIGHT_NO, auto or any other mode gives -1.
		return mState ? state : -1;
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		if(state == 1) {
			return ctx.getString(R.string.night_mode)+" "+ctx.getString(R.string.on);
		} else {
			return ctx.getString(R.string.night_mode)+" "+ctx.getString(R.string.off);
		}
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@SuppressWarnings({ "deprecation" })
	@Override
	public boolean toggle(Context ctx) {
		UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
		// Forcing the read stops a stale cache from choosing the wrong direction; an off or auto
		// reading switches to MODE_NIGHT_YES.
		if(getState(ctx, true) == 1) {
			uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_NO);
		} else {
			uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_YES);
		}

		return true;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}

}
