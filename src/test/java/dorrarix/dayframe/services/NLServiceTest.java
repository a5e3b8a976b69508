/*
 * Checks that the slideshow's status bar follows the NLService notification listener and the
 * status bar preference. The listener is created and bound as a Robolectric service, and
 * notifications are added to its shadow's active list. Posted and removed events are then
 * delivered by hand and the main looper is run. Whether the bar shows is read from the slideshow
 * window's FLAG_FULLSCREEN.
 */
package dorrarix.dayframe.services;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationListenerService;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.activities.SlideshowActivity;

/**
 * Smart notifications: with notification access granted and the status bar set to "auto", the
 * slideshow hides the status bar and shows it while a clearable notification is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {

	@Before
	public void newProcess() throws Exception {
		// Runs before each test, so preferences and listener state set by one test do not reach
		// the next.
		NewProcess.reset();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private boolean statusBarShown(SlideshowActivity a) {
		// The bar counts as shown whenever FLAG_FULLSCREEN is clear on the window.
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
	}

	private SlideshowActivity slideshow(String statusBarPref) {
		DayFramePrefsUtil.setShowStatusBarPref(app, statusBarPref);
		// The preference is written before the activity is built, so the slideshow reads it when
		// it is set up.
		return Robolectric.buildActivity(SlideshowActivity.class, new Intent(app, SlideshowActivity.class)).setup().get();
	}

	private Notification notification(boolean ongoing) {
		// Built on channel "c"; only the ongoing flag differs, and an ongoing notification does
		// not count as clearable.
		return new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).setOngoing(ongoing).build();
	}

	@Test
	public void postedNotificationShowsTheStatusBarOverTheSlideshow() {
		// Binding the created service is what makes the listener count as connected; unbinding it
		// later takes that away.
		ServiceController<NLService> listener = Robolectric.buildService(NLService.class).create().bind();
		ShadowNotificationListenerService active = shadowOf(listener.get());
		SlideshowActivity show = slideshow("auto");
		assertFalse(statusBarShown(show));

		String mail = active.addActiveNotification("com.example.mail", 1, notification(false));
		// The argument is null: the listener is expected to read the shadow's active notifications
		// rather than the posted one.
		listener.get().onNotificationPosted(null);
		ShadowLooper.idleMainLooper();
		assertTrue(statusBarShown(show));

		// once only an ongoing notification is left, the status bar goes away again
		active.addActiveNotification("com.example.music", 2, notification(true));
		// The mail notification is removed, so only the ongoing music notification is left when
		// the removal event arrives.
		listener.get().cancelNotification(mail);
		listener.get().onNotificationRemoved(null);
		ShadowLooper.idleMainLooper();
		assertFalse(statusBarShown(show));
		listener.unbind();
	}

	@Test
	public void statusBarFollowsThePreferenceAndTheNotificationAccess() {
		ServiceController<NLService> listener = Robolectric.buildService(NLService.class).create().bind();
		shadowOf(listener.get()).addActiveNotification("com.example.mail", 1, notification(false));

		// "hide" keeps it hidden whatever is posted
		SlideshowActivity hidden = slideshow("hide");
		listener.get().onNotificationPosted(null);
		ShadowLooper.idleMainLooper();
		assertFalse(statusBarShown(hidden));

		// "auto" without notification access can't tell, so it shows the status bar
		listener.unbind();
		// After unbind the listener no longer counts as connected, so "auto" has no notification
		// access to go by.
		assertFalse(NLService.isConnected(app));
		assertTrue(statusBarShown(slideshow("auto")));
	}
}
