package dorrarix.dayframe.notifications;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.activities.DayFrameMenuActivity;

/**
 * The "are you enjoying" popup of the menu screen: shown on the third open once the slideshow has
 * played ten times, never again once answered, and never while the user has it turned off.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckingInPopupTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void onboarded() throws Exception {
		// Each test starts from a reset process, with onboarding already done.
		NewProcess.reset();
		DayFramePrefsUtil.setShowOnBoardingPref(app, false);
	}

	/** Opens the menu screen and returns the checking-in popup it shows, or null. */
	private AlertDialog open() {
		// Cleared first so the latest dialog can only come from this open.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(DayFrameMenuActivity.class).setup();
		// Runs the posted work that shows the dialog.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void popupOnTheThirdOpenAfterTenPlaysThenNeverAgainOnceAnswered() {
		// The play count is stored as a string.
		DayFramePrefsUtil.setSlideshowPlayCount(app, "10");
		assertNull(open());
		assertNull(open());
		AlertDialog popup = open();
		assertNotNull(popup);

		// Cleared so the next started activity is the one the positive button opens.
		shadowOf(app).clearNextStartedActivities();
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(app).getNextStartedActivity();
		// The store page of this app's own package.
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
		// After an answer, no later open brings the popup back.
		for (int i = 0; i < 4; i++) {
			assertNull(open());
		}
	}

	@Test
	public void noPopupBeforeTenPlaysNorWhileTurnedOff() {
		DayFramePrefsUtil.setSlideshowPlayCount(app, "9");
		for (int i = 0; i < 3; i++) {
			assertNull(open());
		}
		// The notifier's enabled flag also stops the popup, even once ten plays are reached.
		new DayframeCheckingInNotifier(app).getPrefs(app).setNotificationsEnabled(false);
		DayFramePrefsUtil.setSlideshowPlayCount(app, "10");
		for (int i = 0; i < 4; i++) {
			assertNull(open());
		}
		// turned on again: the opens counted below ten plays bring it up on the next open
		new DayframeCheckingInNotifier(app).getPrefs(app).setNotificationsEnabled(true);
		assertNotNull(open());
	}
}
