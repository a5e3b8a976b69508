package dorrarix.dayframe.fragments.timers;

import static dorrarix.dayframe.services.TimerServiceTest.addTimer;
import static dorrarix.dayframe.services.TimerServiceTest.assertAlarm;
import static dorrarix.dayframe.services.TimerServiceTest.day;
import static dorrarix.dayframe.services.TimerServiceTest.localNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.Spinner;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.fragments.TimersFragment;
import dorrarix.dayframe.managers.TimerManager;
import dorrarix.dayframe.model.datastores.TimerDataStore;
import dorrarix.dayframe.model.timers.BasicTimer;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.TimerService;
import dorrarix.dayframe.services.TimerServiceTest;
import dorrarix.photos.PhotoApp;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The brightness timer screen, opened from the timer list: what the user changes there is saved
 * and moves the timer's alarm, and another type in its spinner opens that type's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrightnessTimerFragmentTest {
	/**
	 * The default time zone is JVM-wide, so it is restored after each test.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		TimerServiceTest.freshProcess();
		// Robolectric's own spinner calls the listener from inside setSelection, which a device
		// never does (it tells of a selection after layout, and only of a change)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void daysChangedOnTheTimerScreenAreSavedAndMoveTheAlarm() {
		Context ctx = RuntimeEnvironment.getApplication();
		PhotoApp app = (PhotoApp) ctx;
		// At 10:00 today, an 18:30 timer for today is still ahead.
		Calendar now = localNow(10, 0);
		TimerManager tm = TimerManager.getInstance(app);
		// Cleared so that the new timer is the only one and becomes the list's first row.
		tm.getTimers().clear();
		BasicTimer timer = addTimer(app, TimerType.BRIGHTNESS, "18:30", day(now, 0));
		// Starting the service sets the timer's alarm before the screen changes it.
		Robolectric.buildService(TimerService.class).create().startCommand(0, 1);

		DayFrameMenuActivity activity = openFirstTimer(ctx);
		BrightnessTimerFragment screen = (BrightnessTimerFragment) shown(activity);
		// showing the timer selects its type in the spinner, which keeps the same timer
		assertSame(timer, tm.getTimers().get(0));
		// The day strings parse to indexes into mDaysSwitches.
		int today = Integer.parseInt(day(now, 0));
		int tomorrow = Integer.parseInt(day(now, 1));
		assertTrue(screen.mDaysSwitches[today].isChecked());

		// the last checked day cannot be unchecked
		screen.mDaysSwitches[today].performClick();
		assertTrue(screen.mDaysSwitches[today].isChecked());

		// Tomorrow is ticked first, so today is no longer the last checked day and can be
		// unticked.
		screen.mDaysSwitches[tomorrow].performClick();
		screen.mDaysSwitches[today].performClick();
		assertEquals(day(now, 1), timer.getDays());
		// The store holds the days as JSON, for example "days":"<tomorrow>".
		assertTrue(new TimerDataStore(app).getTimers().contains("\"days\":\"" + tomorrow + "\""));
		// The alarm moves one day ahead, to tomorrow at 18:30.
		assertAlarm(ctx, TimerServiceTest.BRIGHTNESS, timer.getID(), now, 1, 18, 30);
	}

	@Test
	public void changingTheTypeShowsTheNewTypesScreen() {
		Context ctx = RuntimeEnvironment.getApplication();
		TimerManager tm = TimerManager.getInstance((PhotoApp) ctx);
		tm.getTimers().clear();
		addTimer((PhotoApp) ctx, TimerType.BRIGHTNESS, "18:30", day(localNow(10, 0), 0));
		DayFrameMenuActivity activity = openFirstTimer(ctx);

		((Spinner) activity.findViewById(R.id.settingSelection)).setSelection(TimerType.getBasicTimer().indexOf(TimerType.LAUNCH_AN_APP));
		ShadowLooper.idleMainLooper();
		assertEquals(TimerType.LAUNCH_AN_APP, tm.getTimers().get(0).getTimerType());
		assertTrue(shown(activity) instanceof AppTimerFragment);

		// the old type's screen left the back stack: Back returns to the timer list
		FragmentManager fm = activity.getSupportFragmentManager();
		// The top entry is the new type's screen, and the one below it must be the timer list.
		assertEquals(TimersFragment.class.getCanonicalName(), fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName());
	}

	/** Opens the timers screen from the menu activity, then the first timer's screen. */
	private static DayFrameMenuActivity openFirstTimer(Context ctx) {
		DayFramePrefsUtil.setShowOnBoardingPref(ctx, false);
		DayFrameMenuActivity activity = Robolectric.buildActivity(DayFrameMenuActivity.class).setup().get();
		activity.setFragmentWithClearInclusive(new TimersFragment());
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) activity.findViewById(R.id.timerList);
		// getChildAt(0) only works once the idled looper has laid out the list.
		list.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Fragment shown(DayFrameMenuActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
	}
}
