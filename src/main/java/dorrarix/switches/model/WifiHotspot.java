/*
 * Reports and toggles the Wi-Fi hotspot. The state comes from the hidden getWifiApState method,
 * reached by reflection, and maps to 1 for on, 0 for changing, and -1 for off, failed or
 * unreadable; getState caches it in the static mState. Before Ice Cream Sandwich, toggling calls
 * the hidden setWifiApEnabled with the stored AP configuration, turning plain Wi-Fi off before the
 * hotspot starts and back on after it stops. Later releases open the tethering settings screen
 * instead.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import dorrarix.switches.R;
import dorrarix.switches.SwitchesFactory;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.lang.reflect.Method;

public class WifiHotspot extends SwitchModel {
	
	// Class constants
	public static final String ID = "wifi_hotspot";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_WIFI_HOTSPOT";
	public static final String STATE_CHANGED = "dorrarix.switches.WIFI_HOTSPOT_STATE_CHANGED";
	/**
	 * Raw AP state codes, compared only after the offset below has been removed.
	 */
	public static final int WIFI_AP_STATE_DISABLING = 0;
	public static final int WIFI_AP_STATE_DISABLED = 1;
	public static final int WIFI_AP_STATE_ENABLED = 3;
	public static final int WIFI_AP_STATE_ENABLING = 2;
	public static final int WIFI_AP_STATE_FAILED = 4;
	protected static Integer mState = null;
	
	@Override
	public int getState(Context ctx, boolean checkFresh) {
		if(mState == null || checkFresh){
			mState = getWifiHotspotState(ctx);
		}
		return mState;
	}
	
	@Override
	public boolean toggle(Context content) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			WifiManager wiFiManager = (WifiManager) content.getSystemService(Context.WIFI_SERVICE);
			try {
				WifiConfiguration wificonf = (WifiConfiguration) wiFiManager.getClass().getDeclaredMethod("getWifiApConfiguration")
						.invoke(wiFiManager);
				Method ourmethod = wiFiManager.getClass().getDeclaredMethod("setWifiApEnabled", new Class[] {WifiConfiguration.class, boolean.class});
				// Reads live state rather than mState.
				if (getWifiHotspotState(content)==1) {
			          ourmethod.invoke(wiFiManager, wificonf, false);
			          // Wi-Fi is restored only if it was on when this class last enabled the
			          // hotspot.
			          if (wasWifiON) {
			            SwitchesFactory.getSwitch(Wifi.ID).toggle(content);
			          }
				} else {
					// Wi-Fi is turned off before setWifiApEnabled(true), and the flag records this
					// so that disabling can turn it back on.
					if (SwitchesFactory.getSwitch(Wifi.ID).getState(content, true) == 1){
						wasWifiON = true;
						SwitchesFactory.getSwitch(Wifi.ID).toggle(content);
					} else {
						wasWifiON = false;
					}
					ourmethod.invoke(wiFiManager, wificonf, true);
				}
			} catch (Exception e) {
				L.d("Exception in toogleWifiHotspot : " + e.getMessage());
			}
			// Broadcast even when the reflective calls threw.
			Util.announceIntent(content, STATE_CHANGED);
			L.d("Exception in toogleWifiHotspot Exit ");
		} else {
			openTetheringSettingScreen(content);
		}
		
		return true;
	}
	
	@Override
	public String getSwitchValueText(Context ctx, int state){
		if(state == 1){
			return ctx.getString(R.string.wifi_hotspot)+" "+ctx.getString(R.string.on);
		} else {
			return ctx.getString(R.string.wifi_hotspot)+" "+ctx.getString(R.string.off);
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
	
	/**
	 * Static, so the remembered Wi-Fi state is shared by all instances and reset to false when the
	 * process restarts.
	 */
	static boolean wasWifiON = false;
	
	public int getWifiHotspotState(Context ctx) {
		int returnValue = -1;
		WifiManager wiFiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = wiFiManager.getClass().getDeclaredMethod("getWifiApState");
			method.setAccessible(true);
			int actualState = (Integer) method.invoke(wiFiManager, (Object[]) null);
			// some devices report the AP state offset by 10
			if(actualState > 10){
			actualState = actualState - 10;
			}
			if (actualState == WIFI_AP_STATE_FAILED || actualState == WIFI_AP_STATE_DISABLED) {
				returnValue = -1;
			} else if (actualState == WIFI_AP_STATE_DISABLING || actualState == WIFI_AP_STATE_ENABLING) {
				returnValue = 0;
			} else if (actualState == WIFI_AP_STATE_ENABLED) {
				returnValue = 1;
			}
		} catch (Exception e) {
			L.d("Exception in WifiHotSpot State Reading: " + e.getMessage());
		}
		// Any exception or unmatched code returns -1.
		return returnValue;
	}
	
	 protected void openTetheringSettingScreen(Context ctx){
		 Intent tIntent = new Intent("android.intent.action.MAIN");
		 tIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 tIntent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
		 ctx.startActivity(tIntent);
	 }
}
