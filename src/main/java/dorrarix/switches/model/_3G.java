package dorrarix.switches.model;

import android.content.Context;
import android.telephony.TelephonyManager;

import dorrarix.switches.R;
import dorrarix.switches.SwitchManager;
import dorrarix.switches.SwitchManager.NetworkType;
import dorrarix.util.L;

/**
 * 3G switch. State is on while the phone's mobile network is 3G or faster. Apps cannot change the
 * preferred network mode, so toggling opens the phone's mobile network settings.
 */
public class _3G extends SwitchModel {

	public static final String ID = "3g";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_3G";
	public static final String STATE_CHANGED = "dorrarix.switches.3G_STATE_CHANGED";

	/**
	 * Label shown with on/off; the name is the same in every language.
	 */
	public static final String LABEL = "3G";

	/**
	 * Cached state shared by every instance; null forces a fresh read.
	 */
	public static Integer mState = null;

	@Override
	public int getState(Context ctx, boolean refresh) {
		// The cache is static, so one read serves every instance until the next refresh. Passing
		// refresh as true always reads the phone again.
		if (refresh || mState == null) {
			NetworkType type = getNetworkType(ctx);
			// 4G counts as on too, and a null (unknown) type counts as off, so the state is only
			// ever 1 or -1.
			mState = (type == NetworkType._3G || type == NetworkType._4G) ? 1 : -1;
		}
		return mState;
	}

	/**
	 * The generation of the current mobile network, or null when it is unknown or can't be read.
	 */
	protected static NetworkType getNetworkType(Context ctx) {
		NetworkType result = null;
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			int networkType = tm.getNetworkType();
			L.d("network type = " + networkType);
			switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				result = NetworkType._2G;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				result = NetworkType._3G;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
			case TelephonyManager.NETWORK_TYPE_NR:
				// NetworkType has no later generation than 4G
				result = NetworkType._4G;
				break;
			// Codes not listed, including NETWORK_TYPE_UNKNOWN, leave the result null.
			default:
				break;
			}
		} catch (Exception e) {
			// Newer releases refuse the network type without the phone state permission
			L.d(e.getMessage());
		}
		return result;
	}

	@Override
	public boolean toggle(Context ctx) {
		try {
			// A failure to open the settings is only logged; false is returned either way.
			SwitchManager.openPhoneSettingScreen(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The network changes later, if at all; AppStatusChangeListener announces it.
		return false;
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		// Any state other than 1, including -1, shows off.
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
