package dorrarix.dayframe.fragments;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.model.datastores.CoachmarksDataStore;

/**
 * Coachmarks: each screen's hint shows the first time the screen opens, is recorded at once, and
 * stays away after that until the coachmarks are restored.
 */
@RunWith(RobolectricTestRunner.class)
public class CoachmarksTest {

	@Before
	public void newProcess() throws Exception {
		// Fresh singletons, so the coachmark store is read as a new process would read it.
		NewProcess.reset();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private DayFrameMenuActivity menu() {
		// With onboarding done, the menu stays up instead of handing over to onboarding.
		DayFramePrefsUtil.setShowOnBoardingPref(app, false);
		DayFrameMenuActivity menu = Robolectric.buildActivity(DayFrameMenuActivity.class).setup().get();
		// Runs what the activity posted, such as showing the first fragment.
		ShadowLooper.idleMainLooper();
		return menu;
	}

	/** Opens the timers screen from the left drawer and returns its coachmark's visibility. */
	private int openTimers(DayFrameMenuActivity menu) {
		menu.findViewById(R.id.timers).performClick();
		ShadowLooper.idleMainLooper();
		return menu.findViewById(R.id.coachmark_timer).getVisibility();
	}

	@Test
	public void timersCoachmarkShowsOnceThenIsRemembered() {
		DayFrameMenuActivity menu = menu();
		assertEquals(View.VISIBLE, openTimers(menu));
		// Recorded as soon as it shows, before OK is tapped.
		assertTrue(new CoachmarksDataStore(app).wasTimersShown());
		menu.findViewById(R.id.coachmark_timer).findViewById(R.id.ok).performClick();
		assertEquals(View.GONE, menu.findViewById(R.id.coachmark_timer).getVisibility());

		// Stays hidden both in the same menu and in a newly built one.
		assertEquals(View.GONE, openTimers(menu));
		assertEquals(View.GONE, openTimers(menu()));

		// restoring the coachmarks (developer settings) brings it back
		new CoachmarksDataStore(app).clear();
		assertEquals(View.VISIBLE, openTimers(menu()));
	}

	@Test
	public void sideMenuCoachmarkShowsOnTheFirstGalleryOnly() {
		// The first menu shows the side menu coachmark. The second one, built in the same test,
		// does not.
		assertEquals(View.VISIBLE, menu().findViewById(R.id.side_menu_coachmark).getVisibility());
		assertEquals(View.GONE, menu().findViewById(R.id.side_menu_coachmark).getVisibility());
	}
}
