/*
 * Translates system broadcasts about radios, location, audio, tethering, NFC and locale into the
 * app's own state-change announcements, one branch per action. Before any branch it returns when
 * passive clock is enabled and the screen is off, so those events produce no announcement. A
 * locale change announces nothing and only clears SwitchManager's sort flag.
 */
package dorrarix.switches;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;

import dorrarix.util.L;
import dorrarix.util.PrefsUtil;
import dorrarix.util.Util;

public class SwitchSystemUpdateReceiver  extends BroadcastReceiver {
	
	public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	public static final String ACTION_TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED";
	public static final int ANDROID_4_SDK_INT = 14;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		L.d("SwitchSystemUpdateReceiver action: " + action);
		
		//If Passive clock option is enabled and screen is off, we do not need to update any switch
		if(PrefsUtil.isPassiveClock(context) && !Util.isScreenOn(context)) {
			L.i("Skipping switch update because screen is off");
			return;
		}
		
		if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
			Util.announceIntent(context, "dorrarix.switches.AIRPLANE_MODE_STATE_CHANGED");
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			Util.announceIntent(context, "dorrarix.switches.WIFI_STATE_CHANGED");
			Util.announceIntent(context, "dorrarix.switches.WIFI_SETTING_STATE_CHANGED");
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			Util.announceIntent(context, "dorrarix.switches.BLUETOOTH_STATE_CHANGED");
		} else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
			Util.announceIntent(context, "dorrarix.switches.GPS_STATE_CHANGED");
		} else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
			// Delegates so that one ringer mode change fans out to the four ringer-related
			// actions, while a vibrate setting change below announces only the vibrate action.
			SwitchManager.announceRingerSilentVibrateChangeIntent(context);
		} else if (AudioManager.VIBRATE_SETTING_CHANGED_ACTION.equals(action)) {
			Util.announceIntent(context, "dorrarix.switches.VIBRATE_STATE_CHANGED");
		} else if (WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
			Util.announceIntent(context, "dorrarix.switches.WIFI_HOTSPOT_STATE_CHANGED");
		} else if (ACTION_TETHER_STATE_CHANGED.equals(action)) {
			Util.announceIntent(context, "dorrarix.switches.USB_TETHERING_STATE_CHANGED");
		} else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
			SwitchManager.mIsSwitchesSorted= false;   
		} else if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
			// The NFC action string is taken from the nfc switch itself via getStateIntent, so it
			// follows whatever that switch defines.
			Util.announceIntent(context, SwitchesFactory.getSwitch("nfc").getStateIntent());
		}
	}
}
