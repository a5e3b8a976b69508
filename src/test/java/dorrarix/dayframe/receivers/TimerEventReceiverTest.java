/*
 * Checks what happens when TimerService's alarms, and boot and screen broadcasts, reach
 * TimerEventReceiver. Each test sets the clock through localNow, stores timers, then starts the
 * service so it schedules its alarms. Firing an alarm runs the main looper so the receiver's work
 * completes. Results are read from Robolectric's shadows: started activities and services, sent
 * broadcasts, system settings and the keyguard. The helpers imported from TimerServiceTest are
 * shared with that test.
 */
package dorrarix.dayframe.receivers;

import static dorrarix.dayframe.services.TimerServiceTest.addTimer;
import static dorrarix.dayframe.services.TimerServiceTest.alarm;
import static dorrarix.dayframe.services.TimerServiceTest.alarms;
import static dorrarix.dayframe.services.TimerServiceTest.assertAlarm;
import static dorrarix.dayframe.services.TimerServiceTest.localNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.SlideshowUnlockerActivity;
import dorrarix.dayframe.helper.DayframeDeviceAdministrator;
import dorrarix.dayframe.managers.TimerManager;
import dorrarix.dayframe.model.datastores.TimerDataStore;
import dorrarix.dayframe.model.timers.BasicTimer;
import dorrarix.dayframe.model.timers.ScreensaverTimer;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerSetting;
import dorrarix.dayframe.model.timers.TimerState;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.TimerService;
import dorrarix.dayframe.services.TimerServiceTest;
import dorrarix.photos.PhotoApp;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The alarms TimerService sets reach TimerEventReceiver (declared in the manifest), which does
 * the timer's action; boot and screen events reach it too.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerEventReceiverTest {
	/**
	 * The alarm action for screensaver timers, matching the timer_ prefix plus the type name used
	 * for the other alarms.
	 */
	static final String SCREENSAVER = "dorrarix.dayframe.timer_SCREENSAVER";

	/**
	 * The default time zone, saved when the test object is created and restored after each test,
	 * so a zone change made during a test does not reach the next one.
	 */
	private final TimeZone mZone = TimeZone.getDefault();
	private Application mCtx;
	private PhotoApp mApp;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		mApp = (PhotoApp) mCtx;
		TimerServiceTest.freshProcess();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	private void fire(String action) {
		// Finds the scheduled alarm for this action; a missing alarm fails with the action as the
		// message.
		ShadowAlarmManager.ScheduledAlarm a = alarm(mCtx, action);
		assertNotNull(action, a);
		alarms(mCtx).fireAlarm(a);
		// The receiver's work may be posted to the main looper, so the looper is run before the
		// test looks at any result.
		ShadowLooper.idleMainLooper();
	}

	private void startService() {
		// Creates the service and delivers one start command with flags 0 and start id 1, which is
		// what makes it schedule its alarms.
		Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
	}

	private boolean stopSlideshowSent(boolean screenOff) {
		for (Intent i : shadowOf(mCtx).getBroadcastIntents()) {
			if ("dorrarix.dayframe.STOP_SLIDESHOW".equals(i.getAction())
					&& i.getBooleanExtra("TURN_SCREEN_OFF", !screenOff) == screenOff) {
				return true;
			}
		}
		return false;
	}

	/** The device sleeps on a USB charger; the user allows slideshows off wifi. */
	private void sleepingOnCharger() {
		DayFramePrefsUtil.setUseOnlyWifiPref(mCtx, false);
		// Sticky, so code that reads the last battery broadcast finds the device at 80 of 100 and
		// plugged into USB.
		mCtx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		// The screen is off, as when the device sleeps.
		shadowOf((PowerManager) mCtx.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
	}

	private ScreensaverTimer defaultScreensaverOn() {
		// Takes the first stored timer to be the default screensaver, turns it on and writes the
		// change back to the data store.
		ScreensaverTimer ss = (ScreensaverTimer) TimerManager.getInstance(mApp).getTimers().get(0);
		ss.setOn(true);
		TimerManager.getInstance(mApp).updateDataStore();
		return ss;
	}

	@Test
	public void brightnessAlarmSetsTheScreenBrightness() {
		localNow(10, 0);
		ContentResolver cr = mCtx.getContentResolver();
		// Automatic mode is set first, so the check below shows that the alarm switched it to
		// manual.
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		BasicTimer timer = addTimer(mApp, TimerType.BRIGHTNESS, "18:30", Timer.DEFAULT_DAILY);
		// "50" is a percentage of the 0 to 255 range: 255 * 50 / 100 = 127.5, and 127 is the value
		// expected below.
		timer.setSetting(new TimerSetting("50%", "50"));
		startService();

		fire(TimerServiceTest.BRIGHTNESS);
		assertEquals(127, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
				Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
	}

	@Test
	public void appAlarmOpensTheChosenApp() {
		localNow(10, 0);
		String name = mCtx.getString(R.string.app_name);
		// The timer is written as JSON straight into the store: id 5, every day from 0 to 6, on at
		// 18:30, with this app's own package as the app to open.
		new TimerDataStore(mApp).putTimers("[{\"id\":5,"
				+ "\"timer_type\":\"LAUNCH_AN_APP\",\"days\":\"0,1,2,3,4,5,6\",\"on\":true,\"when\":\"18:30\","
				+ "\"setting\":{\"option_name\":\"" + name + "\",\"option_value\":\"" + mCtx.getPackageName() + "\"}}]");
		shadowOf((PowerManager) mCtx.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
		startService();

		fire("dorrarix.dayframe.timer_LAUNCH_AN_APP");
		Intent started = shadowOf(mCtx).getNextStartedActivity();
		assertEquals(mCtx.getPackageManager().getLaunchIntentForPackage(mCtx.getPackageName()).getComponent(),
				started.getComponent());
		// The started intent is expected to carry LAUNCHED_BY_TIMER, which marks it as opened by a
		// timer.
		assertTrue(started.getBooleanExtra("LAUNCHED_BY_TIMER", false));
	}

	@Test
	public void stopDeviceAlarmStopsTheSlideshowAndLocksWithDeviceAdmin() throws Exception {
		localNow(10, 0);
		ScreensaverTimer running = defaultScreensaverOn();
		running.setState(TimerState.ACTIVE); // its slideshow is showing
		addTimer(mApp, TimerType.STOP_DEVICE, "12:00", Timer.DEFAULT_DAILY);
		shadowOf((PowerManager) mCtx.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
		KeyguardManager keyguard = (KeyguardManager) mCtx.getSystemService(Context.KEYGUARD_SERVICE);
		startService();

		// without device admin rights the slideshow stops but the screen cannot be locked
		fire(TimerServiceTest.STOP);
		// The stop broadcast is expected with TURN_SCREEN_OFF false.
		assertTrue(stopSlideshowSent(false));
		assertFalse(keyguard.isKeyguardLocked());

		// the admin component is the manifest's device admin receiver
		ComponentName admin = new ComponentName(mCtx, DayframeDeviceAdministrator.class);
		// Checks that the manifest protects the admin receiver with BIND_DEVICE_ADMIN before the
		// shadow makes it an active admin.
		assertEquals(Manifest.permission.BIND_DEVICE_ADMIN,
				mCtx.getPackageManager().getReceiverInfo(admin, 0).permission);
		shadowOf((DevicePolicyManager) mCtx.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		// With the admin active, the same alarm fired again is expected to lock the keyguard.
		fire(TimerServiceTest.STOP);
		assertTrue(keyguard.isKeyguardLocked());
	}

	@Test
	public void screensaverAlarmsStartTheSlideshowAndEndItBlank() {
		// 21:00 is before the 22:00 start, so starting the service does not itself start the
		// slideshow.
		localNow(21, 0);
		ScreensaverTimer ss = defaultScreensaverOn(); // 22:00 - 7:00
		sleepingOnCharger();
		startService();

		Calendar now = localNow(22, 0);
		fire(SCREENSAVER);
		Intent started = shadowOf(mCtx).getNextStartedActivity();
		assertEquals(SlideshowUnlockerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(ss.getID(), started.getLongExtra("TIMER_ID", -1));
		// After the start, the next screensaver alarm is expected at the 7:00 end, with the
		// arguments 1, 7, 0 against now.
		assertAlarm(mCtx, SCREENSAVER, ss.getID(), now, 1, 7, 0);

		localNow(7, 0);
		fire(SCREENSAVER);
		// The end of the window stops the slideshow with TURN_SCREEN_OFF true, so the screen is
		// left blank.
		assertTrue(stopSlideshowSent(true));
	}

	@Test
	public void overnightScreensaverKeepsItsEndAlarmAfterMidnight() {
		ScreensaverTimer ss = defaultScreensaverOn(); // 22:00 - 7:00
		// the service starts again at 3:00 (restarted by the system, or after another timer)
		Calendar now = localNow(3, 0);
		startService();
		// At 3:00 the window opened the night before is still running, so the end alarm is
		// expected at 7:00 with 0 rather than 1.
		assertAlarm(mCtx, SCREENSAVER, ss.getID(), now, 0, 7, 0);
	}

	@Test
	public void screenOffInTheWindowStartsTheSlideshow() {
		localNow(23, 0);
		defaultScreensaverOn();
		sleepingOnCharger();
		startService();

		mCtx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		// Nothing is started right after the screen goes off; the slideshow only starts once the
		// NOTIFY_DELAY has run on the looper.
		assertNull(shadowOf(mCtx).getNextStartedActivity());
		ShadowLooper.idleMainLooper(TimerEventReceiver.NOTIFY_DELAY, TimeUnit.MILLISECONDS);
		Intent started = shadowOf(mCtx).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(SlideshowUnlockerActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void screenOffOnAnUnselectedDayLeavesTheOvernightScreensaverOff() {
		Calendar now = localNow(23, 0);
		ScreensaverTimer ss = defaultScreensaverOn(); // 22:00 - 7:00
		// only yesterday is selected, so tonight's window does not open
		ss.setDays(String.valueOf((now.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		TimerManager.getInstance(mApp).updateDataStore();
		sleepingOnCharger();
		startService();

		mCtx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper(TimerEventReceiver.NOTIFY_DELAY, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(mCtx).getNextStartedActivity());
	}

	@Test
	public void bootStartsTheServiceOnlyWithTimersOn() throws Exception {
		mCtx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// With no timer on, boot is expected to start no service.
		assertNull(shadowOf(mCtx).getNextStartedService());

		addTimer(mApp, TimerType.BRIGHTNESS, "7:00", Timer.DEFAULT_DAILY);
		// A fresh process, so the boot below reads the store that now holds the new timer.
		TimerServiceTest.freshProcess();
		mCtx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Intent service = null;
		// The start is polled for up to 50 times at 20 ms, about one second, because it may happen
		// off the main looper.
		for (int i = 0; i < 50 && service == null; i++) {
			Thread.sleep(20);
			service = shadowOf(mCtx).getNextStartedService();
		}
		assertEquals(TimerService.class.getName(), service.getComponent().getClassName());
	}
}
