/*
 * Reports and toggles Wi-Fi through WifiManager. getWifiState maps the system state to 1 for on,
 * -1 for off, 0 for changing or unknown, and -2 when there is no manager. getState caches that
 * value in the static mState until a fresh read, and toggle requests the opposite of the current
 * enabled state.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.net.wifi.WifiManager;

import dorrarix.switches.R;
import dorrarix.util.L;

public class Wifi extends SwitchModel {
	
	// Class constants
	public static final String ID = "wifi";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_WIFI";
	public static final String STATE_CHANGED = "dorrarix.switches.WIFI_STATE_CHANGED";
	public static Integer mState = null;
	
	@Override
	public int getState(Context ctx, boolean checkFresh) {
		if(checkFresh || mState == null){
			mState = getWifiState(ctx);
		}
		// Returns the cached value unboxed, which may be 0 or -2 as well as 1 or -1.
		return mState;
	}
	
	@Override
	public boolean toggle(Context content) {
		// Stays true when there is no manager.
		boolean state = true;
		WifiManager wiFiManager = (WifiManager)content.getSystemService(Context.WIFI_SERVICE);
		if(wiFiManager != null){
			state = wiFiManager.isWifiEnabled();
			wiFiManager.setWifiEnabled(!state);
			// Re-reads the state after the request and returns that value.
			state = wiFiManager.isWifiEnabled();
		}
		return state;
	}
	
	@Override
	public String getSwitchValueText(Context ctx, int state){
		if(state == 1){
			return ctx.getString(R.string.wifi)+" "+ctx.getString(R.string.on);
		} else {
			return ctx.getString(R.string.wifi)+" "+ctx.getString(R.string.off);
		}
	}
	
	@Override
	public String getId(){
		return ID;
	}
	
	@Override
	public String getToggleIntent(){
		return TOGGLE;
	}
	
	@Override
	public String getStateIntent(){
		return STATE_CHANGED;
	}
	
	
	protected static int getWifiState(Context ctx) {
		WifiManager wiFiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		if (wiFiManager != null) {
			int state = wiFiManager.getWifiState();
			L.d("wifi state = "+state);
			if (state == WifiManager.WIFI_STATE_ENABLED) {
				return 1;
			} else if(state == WifiManager.WIFI_STATE_DISABLED){
				return -1;
			} else if( state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_UNKNOWN){
				return 0;
			}
		}
		// Reached when the manager is missing or reports a state outside the five checked.
		return -2;
	}
	
}
