package dorrarix.dayframe.services;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import dorrarix.dayframe.managers.TimerManager;
import dorrarix.dayframe.model.timers.BasicTimer;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerFactory;
import dorrarix.dayframe.model.timers.TimerSetting;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.photos.PhotoApp;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Timers the user makes get their next alarm from TimerService through AlarmManager, and are kept
 * in the "timers" store across restarts. The app reads the wall clock, so each test picks the
 * local time by choosing the default time zone.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {
	/**
	 * Alarms are found by intent action, so these strings must match the actions TimerService puts
	 * on its alarm intents.
	 */
	public static final String BRIGHTNESS = "dorrarix.dayframe.timer_BRIGHTNESS";
	public static final String STOP = "dorrarix.dayframe.timer_STOP_DEVICE";

	/**
	 * Read when the test object is built, before any test changes the zone; tearDown puts it back.
	 */
	private final TimeZone mZone = TimeZone.getDefault();
	private Context mCtx;
	private PhotoApp mApp;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		mApp = (PhotoApp) mCtx;
		freshProcess();
	}

	/** A fresh process: no timer manager yet, no service running. */
	public static void freshProcess() throws Exception {
		NewProcess.reset();
		// The service's running flag is static, so it is cleared along with the rest.
		TimerService.mIsRunning = false;
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	/** Sets the default time zone so that the local time now reads hour:minute; returns now. */
	public static Calendar localNow(int hour, int minute) {
		long now = System.currentTimeMillis();
		// now mod one day is the UTC time of day. At 14:20 UTC that is 51,600,000; 10:00 is
		// 36,000,000, so the offset is -15,600,000 (UTC-4:20). The result always lies within one
		// day either way, so it fits an int.
		long offset = (hour * 60L + minute) * 60000L - Math.floorMod(now, 86400000L);
		// A SimpleTimeZone built from a raw offset has no daylight saving, so the local time can't
		// shift during the test.
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "T2"));
		// Must come after setDefault, because Calendar.getInstance takes the default zone.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		return c;
	}

	public static ShadowAlarmManager alarms(Context ctx) {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarm for the action, or null. */
	public static ShadowAlarmManager.ScheduledAlarm alarm(Context ctx, String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms(ctx).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	/** Checks that the action's alarm carries the timer id and falls days after now at h:m. */
	public static void assertAlarm(Context ctx, String action, long id, Calendar now, int days, int h, int m) {
		ShadowAlarmManager.ScheduledAlarm a = alarm(ctx, action);
		assertNotNull(action, a);
		Intent intent = shadowOf(a.operation).getSavedIntent();
		// -1 is returned when the alarm intent has no TIMER_ID, so a missing id fails here.
		assertEquals(id, intent.getLongExtra("TIMER_ID", -1));
		Calendar want = (Calendar) now.clone();
		want.add(Calendar.DATE, days);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(a.getTriggerAtMs());
		// Only the day of year and the hour and minute are compared; seconds are not.
		assertEquals(want.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		// The numbers aren't zero-padded, so h and m are written as in "9:15" and "18:30".
		assertEquals(h + ":" + m, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
	}

	/** A timer as the timer screens make it: created, added, saved. */
	public static BasicTimer addTimer(PhotoApp app, TimerType type, String when, String days) {
		BasicTimer timer = (BasicTimer) TimerFactory.createTimer(app, type);
		timer.setWhen(when);
		timer.setDays(days);
		TimerManager tm = TimerManager.getInstance(app);
		tm.addTimer(timer);
		// Saving right away matches what the timer screens do; a restart reads this store.
		tm.updateDataStore();
		return timer;
	}

	void clearAlarms() {
		((AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE)).cancelAll();
	}

	public static String day(Calendar now, int plus) {
		// DAY_OF_WEEK runs 1 (Sunday) to 7, so day strings use 0 to 6. For example, Saturday (7)
		// plus 1 gives (6 + 1) % 7 = 0, that is Sunday.
		return String.valueOf((now.get(Calendar.DAY_OF_WEEK) - 1 + plus) % 7);
	}

	@Test
	public void newTimerGetsItsAlarmAndAnEditedTimeMovesIt() {
		Calendar now = localNow(10, 0);
		BasicTimer timer = addTimer(mApp, TimerType.BRIGHTNESS, "18:30", Timer.DEFAULT_DAILY);

		Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
		// At 10:00, 18:30 is still ahead, so the alarm falls today.
		assertAlarm(mCtx, BRIGHTNESS, timer.getID(), now, 0, 18, 30);

		// the time picker saves the new time and updates the running service
		timer.setWhen("9:15");
		TimerManager.getInstance(mApp).updateDataStore();
		TimerService.updateService(mCtx);
		// 9:15 has already passed at 10:00, so the alarm moves to tomorrow. It replaces the 18:30
		// alarm rather than being added next to it.
		assertAlarm(mCtx, BRIGHTNESS, timer.getID(), now, 1, 9, 15);
		assertEquals(1, alarms(mCtx).getScheduledAlarms().size());
	}

	@Test
	public void nextAlarmIsTheEarliestAheadWithinAWeek() {
		Calendar now = localNow(10, 0);
		Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
		List<Timer> timers = TimerManager.getInstance(mApp).getTimers();

		// earlier today is passed over; the later of today's two is not taken
		timers.clear();
		clearAlarms();
		addTimer(mApp, TimerType.BRIGHTNESS, "8:00", Timer.DEFAULT_DAILY);
		BasicTimer stop = addTimer(mApp, TimerType.STOP_DEVICE, "23:59", day(now, 0));
		TimerService.updateService(mCtx);
		// The daily 8:00 has passed and next falls tomorrow; today's 23:59 comes first.
		assertAlarm(mCtx, STOP, stop.getID(), now, 0, 23, 59);
		assertNull(alarm(mCtx, BRIGHTNESS));

		// days without a timer are skipped
		timers.clear();
		clearAlarms();
		BasicTimer later = addTimer(mApp, TimerType.BRIGHTNESS, "8:00", day(now, 2));
		TimerService.updateService(mCtx);
		assertAlarm(mCtx, BRIGHTNESS, later.getID(), now, 2, 8, 0);

		// timers at the same time are all set
		timers.clear();
		clearAlarms();
		BasicTimer b = addTimer(mApp, TimerType.BRIGHTNESS, "7:45", Timer.DEFAULT_DAILY);
		BasicTimer s = addTimer(mApp, TimerType.STOP_DEVICE, "7:45", Timer.DEFAULT_DAILY);
		TimerService.updateService(mCtx);
		assertAlarm(mCtx, BRIGHTNESS, b.getID(), now, 1, 7, 45);
		assertAlarm(mCtx, STOP, s.getID(), now, 1, 7, 45);

		// a timer for today only, already passed, comes back next week
		timers.clear();
		clearAlarms();
		BasicTimer weekly = addTimer(mApp, TimerType.BRIGHTNESS, "9:30", day(now, 0));
		TimerService.updateService(mCtx);
		// Its only weekday is today and 9:30 has passed, so the next one is 7 days on.
		assertAlarm(mCtx, BRIGHTNESS, weekly.getID(), now, 7, 9, 30);

		// a timer switched off gets no alarm
		weekly.setOn(false);
		addTimer(mApp, TimerType.STOP_DEVICE, "11:00", day(now, 1));
		clearAlarms();
		TimerService.updateService(mCtx);
		assertNull(alarm(mCtx, BRIGHTNESS));
		// The switched-off timer is skipped even though it was the one with an alarm before.
		assertNotNull(alarm(mCtx, STOP));
	}

	@Test
	public void timersAreKeptAcrossARestart() throws Exception {
		// Days are a comma-separated list of day numbers, 0 to 6.
		BasicTimer timer = addTimer(mApp, TimerType.BRIGHTNESS, "6:45", "1,3");
		timer.setSetting(new TimerSetting("40%", "40"));
		BasicTimer off = addTimer(mApp, TimerType.STOP_DEVICE, "23:10", Timer.DEFAULT_DAILY);
		off.setOn(false);
		TimerManager.getInstance(mApp).updateDataStore();
		// The string form of the whole list is the snapshot, so every field of every timer must
		// survive the reload.
		String saved = TimerManager.getInstance(mApp).getTimers().toString();

		freshProcess(); // the process starts again
		TimerManager tm = TimerManager.getInstance(mApp);
		assertEquals(saved, tm.getTimers().toString());
		// The switched-off timer is kept but isn't active.
		assertEquals(1, tm.getActiveTimers().size());
		BasicTimer next = addTimer(mApp, TimerType.BRIGHTNESS, "7:00", Timer.DEFAULT_DAILY);
		// Ids keep counting after the highest saved one, so reloaded ids aren't handed out again.
		assertEquals(off.getID() + 1, next.getID());
	}
}
