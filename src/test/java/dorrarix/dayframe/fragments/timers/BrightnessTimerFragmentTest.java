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
import android.widget.ListView;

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
 * and moves the timer's alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class BrightnessTimerFragmentTest {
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
		Calendar now = localNow(10, 0);
		TimerManager tm = TimerManager.getInstance(app);
		tm.getTimers().clear();
		BasicTimer timer = addTimer(app, TimerType.BRIGHTNESS, "18:30", day(now, 0));
		Robolectric.buildService(TimerService.class).create().startCommand(0, 1);

		DayFramePrefsUtil.setShowOnBoardingPref(ctx, false);
		DayFrameMenuActivity activity = Robolectric.buildActivity(DayFrameMenuActivity.class).setup().get();
		activity.setFragmentWithClearInclusive(new TimersFragment());
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) activity.findViewById(R.id.timerList);
		list.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();

		BrightnessTimerFragment screen = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof BrightnessTimerFragment) {
				screen = (BrightnessTimerFragment) f;
			}
		}
		// showing the timer selects its type in the spinner, which keeps the same timer
		assertSame(timer, tm.getTimers().get(0));
		int today = Integer.parseInt(day(now, 0));
		int tomorrow = Integer.parseInt(day(now, 1));
		assertTrue(screen.mDaysSwitches[today].isChecked());

		// the last checked day cannot be unchecked
		screen.mDaysSwitches[today].performClick();
		assertTrue(screen.mDaysSwitches[today].isChecked());

		screen.mDaysSwitches[tomorrow].performClick();
		screen.mDaysSwitches[today].performClick();
		assertEquals(day(now, 1), timer.getDays());
		assertTrue(new TimerDataStore(app).getTimers().contains("\"days\":\"" + tomorrow + "\""));
		assertAlarm(ctx, TimerServiceTest.BRIGHTNESS, timer.getID(), now, 1, 18, 30);
	}
}
