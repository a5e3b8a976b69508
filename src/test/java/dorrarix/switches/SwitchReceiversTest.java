/*
 * Checks switches end to end under Robolectric. A switch's toggle intent is broadcast, the
 * receiver registered in the manifest changes the shadowed system setting or starts an activity,
 * and system change broadcasts are turned into the switches' state intents. Tests read results
 * back from the shadowed services, settings and started activities. Each broadcast is followed by
 * idling the main looper so receivers have run before any assertion.
 */
package dorrarix.switches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.ArrayList;
import java.util.List;

import dorrarix.dayframe.helper.DayframeDeviceAdministrator;
import dorrarix.switches.activities.BrightnessHiddenActivity;
import dorrarix.switches.activities.ScreenLockHiddenActivity;
import dorrarix.switches.model.SwitchModel;
import dorrarix.switches.model.Timeout;
import dorrarix.util.PrefsUtil;

/**
 * A tap on a switch broadcasts its toggle intent; SwitchUserActionReceiver (from the manifest)
 * changes the setting, and SwitchSystemUpdateReceiver turns the system's change broadcast into the
 * switch's state intent.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Broadcasts without a package, then idles so the receiver has handled it.
	 */
	private void tap(String toggleAction) {
		app.sendBroadcast(new Intent(toggleAction));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void tappingSwitchesChangesWifiBluetoothRingerAndBrightness() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The starting Wi-Fi state is recorded, so the check is that it flips, whichever way it
		// started.
		boolean wifiOn = wifi.isWifiEnabled();
		tap(SwitchesFactory.getSwitch("wifi").getToggleIntent());
		assertEquals(!wifiOn, wifi.isWifiEnabled());

		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is forced off first, so the toggle must turn it on.
		shadowOf(bt).setState(BluetoothAdapter.STATE_OFF);
		tap(SwitchesFactory.getSwitch("bluetooth").getToggleIntent());
		assertTrue(bt.isEnabled());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// From normal, one tap moves the ringer to vibrate.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		tap(SwitchesFactory.getSwitch("ringer").getToggleIntent());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		// manual brightness at 128: the next step of the default list (100, 80, 50, ...) is 50%
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		// The toggle does not write the brightness itself: it starts BrightnessHiddenActivity, and
		// creating that activity applies the value. The stored 127 is half of 255, rounded down.
		tap(SwitchesFactory.getSwitch("brightness").getToggleIntent());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(BrightnessHiddenActivity.class.getName(), started.getComponent().getClassName());
		Robolectric.buildActivity(BrightnessHiddenActivity.class, started).create();
		assertEquals(127, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
	}

	@Test
	public void nightModeKeepsItsReadStateAndTheLibraryRefreshScansStorage() {
		((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setNightMode(UiModeManager.MODE_NIGHT_YES);
		SwitchModel night = SwitchesFactory.getSwitch("night_mode");
		// Night mode reads as 1 with either value of the boolean argument.
		assertEquals(1, night.getState(app, true));
		assertEquals(1, night.getState(app, false));

		tap(SwitchesFactory.getSwitch("refresh_library").getToggleIntent());
		// The library refresh asks the media scanner to scan the external storage root.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(Environment.getExternalStorageDirectory().getPath()));
	}

	@Test
	public void screenLockAsksToMakeTheAppsAdministratorActive() {
		// Launching the screen-lock activity must request that DayframeDeviceAdministrator be made
		// a device administrator.
		Robolectric.buildActivity(ScreenLockHiddenActivity.class).setup();
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		assertEquals(new ComponentName(app, DayframeDeviceAdministrator.class),
				ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
	}

	@Test
	public void everySwitchToggleIsDeclaredForTheReceiverAndHandled() {
		// the weather switches open the app the user chose for weather
		PrefsUtil.putString(app, "hotspotWeatherPref", app.getPackageName());
		List<String> actions = new ArrayList<String>();
		actions.add(Timeout.TIMEOUT_SWITCH_OFF); // the alarm that ends a timeout
		// Collects the toggle action of each switch the manager lists, plus the timeout alarm
		// action added above.
		for (SwitchModel model : SwitchManager.getSwitches(app)) {
			if (!"blank".equals(model.getId())) { // an empty slot: nothing to toggle
				actions.add(model.getToggleIntent());
			}
		}
		List<String> missing = new ArrayList<String>();
		for (String action : actions) {
			// setPackage limits resolution to this app's receivers. An action counts as declared
			// if any receiver that resolves it is SwitchUserActionReceiver. Missing actions are
			// collected rather than asserted one at a time, so the failure message lists every
			// one.
			Intent tap = new Intent(action).setPackage(app.getPackageName());
			boolean declared = false;
			for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(tap, 0)) {
				declared |= SwitchUserActionReceiver.class.getName().equals(ri.activityInfo.name);
			}
			if (!declared) {
				missing.add(action);
			}
			// the receiver's branch must name a switch the factory knows, or the tap throws
			new SwitchUserActionReceiver().onReceive(app, tap);
		}
		assertTrue("not declared: " + missing, missing.isEmpty());
	}

	@Test
	public void systemChangeRefreshesSwitchStateUnlessPassiveClockWithScreenOff() {
		final List<String> heard = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		// Listens only for the state intents of these seven switches.
		for (String id : new String[] { "wifi", "wireless_settings", "bluetooth", "ringer", "silent", "vibrate", "ring_vibrate_silent" }) {
			filter.addAction(SwitchesFactory.getSwitch(id).getStateIntent());
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off, one change broadcast yields both the wifi and wireless_settings state
		// intents, and the wifi switch reads -1.
		wifi.setWifiEnabled(false);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(heard.contains(SwitchesFactory.getSwitch("wifi").getStateIntent()));
		assertTrue(heard.contains(SwitchesFactory.getSwitch("wireless_settings").getStateIntent()));
		assertEquals(-1, SwitchesFactory.getSwitch("wifi").getState(app, true));

		heard.clear();
		app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		// A ringer change produces four state broadcasts.
		assertEquals(4, heard.size());

		heard.clear();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		// A Bluetooth change produces one.
		assertEquals(1, heard.size());

		// a passive clock with the screen off skips every refresh
		heard.clear();
		// The passive-clock preference together with a non-interactive screen suppresses the
		// refresh.
		PrefsUtil.putBoolean(app, "passiveClockPref", true);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		assertFalse(heard.contains(SwitchesFactory.getSwitch("wifi").getStateIntent()));
	}
}
