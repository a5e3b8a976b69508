/*
 * Reports and flips the phone's mobile data setting as a switch. getState caches the reading in
 * the static mState, which all instances share, and rereads it only when forced or still unset.
 * The reading comes from the telephony data state, with a reflective read of the connectivity
 * service's enabled flag when the radio reports disconnected. toggle reads the live state rather
 * than the cache, flips it through a reflective setter on the connectivity service, and then
 * announces STATE_CHANGED so listeners can read the state again.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import dorrarix.switches.R;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.lang.reflect.Method;

public class MobileData extends SwitchModel {
	public static final String ID = "mobile_data";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_MOBILE_DATA";
	public static final String STATE_CHANGED = "dorrarix.switches.MOBILE_DATA_STATE_CHANGED";

	/**
	 * Cached result of isMobileDataON, shared by every instance because it is static; null means
	 * it has not been read yet.
	 */
	protected static Integer mState = null;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getState(Context ctx, boolean force) {
		if(force || mState == null) {
			mState = isMobileDataON(ctx);
		}
		return mState;
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		if(state == 1) {
			return ctx.getString(R.string.data)+" "+ctx.getString(R.string.on);
		} else {
			return ctx.getString(R.string.data)+" "+ctx.getString(R.string.off);
		}
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	public String getStateIntent() {
		return STATE_CHANGED;
	}

	@Override
	public boolean toggle(Context ctx) {
		boolean isSuccess=true;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// Any live state other than 1 turns data on, so a connecting (0) or unknown (-2)
			// reading also requests enable=true.
			boolean enable = isMobileDataON(ctx)  == 1 ? false : true; 
			Class<?> connectivityManagerClass =  null;

			// getDeclaredMethod only finds methods declared on the exact class it is called on,
			// not inherited ones, so the lookup uses cm's concrete runtime class.
			connectivityManagerClass = Class.forName(cm.getClass().getName());
			Method setMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(cm, enable);
			// Reached only when the reflective call did not throw; any failure skips this
			// announcement and makes toggle return false.
			Util.announceIntent(ctx, STATE_CHANGED, 1000);
		} catch(Exception e) {
			isSuccess=false;
			e.printStackTrace();
		}				
		return isSuccess;
	}

	/**
	 * Used to check whether the user has mobile data (3G, 4G, etc.) on
	 * @return 1 when connected or suspended, 0 while connecting,
	 * -1 when disconnected, -2 otherwise
	 */
	@SuppressWarnings("deprecation")
	protected int isMobileDataON(Context ctx) {
		int mobileDataState=-2; // -1 -> disconnected
		// 0 -> connecting, 
		// 1 -> connected or suspended, 
		// -2 -> default
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

		int dataConnectionState = tm.getDataState();
		if(dataConnectionState == TelephonyManager.DATA_CONNECTED || dataConnectionState == TelephonyManager.DATA_SUSPENDED) {
			mobileDataState=1;
		} else if(dataConnectionState == TelephonyManager.DATA_CONNECTING) {
			mobileDataState=0;
		} else if(dataConnectionState == TelephonyManager.DATA_DISCONNECTED) {
			mobileDataState=-1;
		}

		// when disconnected, fall back to the hidden mobile data setting
		if(mobileDataState== -1) {
			// Example: the radio reports DATA_DISCONNECTED but the setting reads enabled, so the
			// result becomes 1; if the reflective read fails it yields false and -1 stands.
			if(getMobileDataStatusUsingReflection(ctx)) {
				mobileDataState=1;
			}
		}
		return mobileDataState;
	}

	private boolean getMobileDataStatusUsingReflection(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connectivityEnabled = false;

		try {
			Class<?> connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());

			Method method = connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");

			method.setAccessible(true);
			connectivityEnabled = (Boolean) method.invoke(connectivityManager);

			L.d("Reflection - Mobile data enabled: " + connectivityEnabled);

		} catch (Exception e) {

			L.d(e.getMessage());			
		}
		return connectivityEnabled;
	}

}
