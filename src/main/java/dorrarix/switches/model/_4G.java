package dorrarix.switches.model;

import android.content.Context;

import dorrarix.switches.R;
import dorrarix.switches.SwitchManager;
import dorrarix.switches.SwitchManager.NetworkType;

/**
 * 4G switch. State is on while the phone's mobile network is 4G (LTE) or faster. Apps cannot
 * change the preferred network mode, so toggling opens the phone's mobile network settings.
 */
public class _4G extends SwitchModel {

	public static final String ID = "4g";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_4G";
	public static final String STATE_CHANGED = "dorrarix.switches.4G_STATE_CHANGED";

	/**
	 * Label shown with on/off; the name is the same in every language.
	 */
	public static final String LABEL = "4G";

	/**
	 * Cached state shared by every instance; null forces a fresh read.
	 */
	public static Integer mState = null;

	@Override
	public int getState(Context ctx, boolean refresh) {
		if (refresh || mState == null) {
			// This uses the same reading as _3G, but only 4G counts as on. The cache is separate
			// from _3G.mState, so refreshing one leaves the other as it was.
			mState = _3G.getNetworkType(ctx) == NetworkType._4G ? 1 : -1;
		}
		return mState;
	}

	@Override
	public boolean toggle(Context ctx) {
		try {
			SwitchManager.openPhoneSettingScreen(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The network changes later, if at all; AppStatusChangeListener announces it.
		return false;
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		// Any state other than 1 shows off.
		return state == 1 ? LABEL + " " + ctx.getString(R.string.on) : LABEL + " " + ctx.getString(R.string.off);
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
