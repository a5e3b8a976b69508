/*
 * Reads Wi-Fi signal strength, enabled state and network name through system helpers. It
 * broadcasts a state-changed intent only when the signal differs from a value cached across all
 * instances.
 */
package dorrarix.switches;

import android.content.Context;
import android.net.wifi.WifiManager;

import dorrarix.util.ErrorReporter;
import dorrarix.util.Util;

public class WifiSignalManager {

	/**
	 * Static, so every instance compares against the same last value. It starts at -1, so the
	 * first reading other than -1 triggers an announcement.
	 */
	public static int mWifiSignalStrength = -1;
	
	public void announceWifiSignalChanged(Context ctx) {
		int newSignal = getWifiSignalStrength(ctx);
		
		if (newSignal != mWifiSignalStrength) {
			mWifiSignalStrength = newSignal;
			Util.announceIntent(ctx, "dorrarix.switches.WIFI_SETTING_STATE_CHANGED");			
		}
	}
	
	/**
	 * Any failure is reported silently and returns -1. Because -1 matches the initial cache value,
	 * a failure on the first reading triggers no announcement.
	 */
	public int getWifiSignalStrength(Context ctx) {
		int signalStrength = -1;
		
        try {
        	signalStrength = Util.getWifiSignalStrength(ctx);
        } catch (Exception e) {
        	ErrorReporter.handleSilentException(ctx, e);
        }
        
        return signalStrength;
	}

	public boolean isWifiEnabled(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		return wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED;	
	}
	
	
	public String getWifiConnectionName(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getSSID();
	}
		
}
