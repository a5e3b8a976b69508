/*
 * Reports and enters Android's desk-dock UI mode as a switch. The state is cached in a static
 * field shared by all instances and is read again from UiModeManager only on refresh or first use.
 * Toggling launches the desk-dock home activity rather than changing the mode directly, and it
 * leaves the cache as it was.
 */
package dorrarix.switches.model;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import dorrarix.switches.R;

public class DeskMode extends SwitchModel {

	public final static String STATE_CHANGED = "dorrarix.switches.DESK_MODE_STATE_CHANGED";
	public final static String ID = "desk_mode";

	public final static String TOGGLE = "dorrarix.switches.TOGGLE_DESK_MODE";

	protected static Boolean mState = null;

	@Override
	public int getState(Context ctx, boolean refresh) {
		UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
		if (refresh || mState == null) {
			if (Configuration.UI_MODE_TYPE_DESK == uiModeManager.getCurrentModeType()) {
				mState = true;
			} else {
				mState = false;
			}
		}
		// 1 means the current UI mode type is desk; any other mode gives -1.
		return (!mState.booleanValue()) ? -1 : 1;
	}

	@Override
	public boolean toggle(Context ctx) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_DESK_DOCK);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
		return true;
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		// Only state 1 gives the "on" text; every other value, -1 included, shows "off".
		return (state == 1 ? new StringBuilder(ctx.getString(R.string.desk_mode)).append(" ").append(ctx.getString(R.string.on)).toString() : new StringBuilder(ctx.getString(R.string.desk_mode)).append(" ").append(
				ctx.getString(R.string.off)).toString());
	}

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
