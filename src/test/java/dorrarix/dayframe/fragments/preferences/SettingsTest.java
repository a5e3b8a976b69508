/*
 * Checks that settings changed through the menu's settings screens and through the preference
 * activity end up in the values the slideshow reads. Each test runs under Robolectric after a
 * process reset. The open helper clicks a row and runs the looper. pick also checks the dialog's
 * preselected item before clicking another one. text reads a row's title. The last test checks
 * that a result coming back from the login screen leaves the number of preferences unchanged.
 */
package dorrarix.dayframe.fragments.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.NewProcess;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.fragments.GalleryFragment;
import dorrarix.dayframe.activities.PrefsActivity;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.folder.FolderPhotostream;
import dorrarix.photos.PhotoApp;
import dorrarix.util.PrefsUtil;

/**
 * Settings: what the user picks on a settings screen is stored where the slideshow reads it
 * (DayFramePrefsUtil for the photo duration, PrefsUtil for the clock format).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by the test that builds the menu; the helpers read views from it.
	 */
	private DayFrameMenuActivity menu;

	@Before
	public void newProcess() throws Exception {
		NewProcess.reset();
	}

	private void open(int row) {
		menu.findViewById(row).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Picks the item of the single-choice dialog that the row opens; returns the dialog. */
	private AlertDialog pick(int row, int expectedChecked, int item) {
		open(row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The preselected position reflects the stored value before the change, for example 3 for
		// the duration and 0 for the clock format.
		assertEquals(expectedChecked, dialog.getListView().getCheckedItemPosition());
		// Clicking an item in the single-choice list stores it and closes the dialog, which
		// callers check through isShowing.
		dialog.getListView().performItemClick(null, item, item);
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	private String text(int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsScreenStoresWhatTheSlideshowReads() throws Exception {
		PlaylistManager playlists = PlaylistManager.getInstance((PhotoApp) app);
		playlists.addStream(playlists.getPhotostreamsPlaylist(),
				PhotostreamFactory.createPhotostream((PhotoApp) app, FolderPhotostream.getJson(app.getCacheDir().getPath())));
		DayFramePrefsUtil.setShowOnBoardingPref(app, false);
		ActivityController<DayFrameMenuActivity> controller = Robolectric.buildActivity(DayFrameMenuActivity.class).setup();
		menu = controller.get();
		ShadowLooper.idleMainLooper();
		open(R.id.settings);
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof PrefsFragment);

		open(R.id.playbackScreen);
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof PlaybackPrefs);
		assertEquals("30 seconds", text(R.id.imageDurationTitle));
		// Moving from item 3 to item 4 changes the stored duration from 30 to 60 seconds, and the
		// title then reads 1 minute.
		assertFalse(pick(R.id.imageDuration, 3, 4).isShowing());
		assertEquals(60, DayFramePrefsUtil.getSlideshowImageDurationPref(app));
		assertEquals("1 minute", text(R.id.imageDurationTitle));

		// the cast duration is Prime's: a free user is offered Prime and the value stays
		open(R.id.chromecastImageDuration);
		assertEquals(menu.getString(R.string.prime_alert_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(DayFramePrefsUtil.DEFAULT_CHROMECAST_IMAGE_DURATION, DayFramePrefsUtil.getChromecastImageDurationPref(app));

		// Back leaves the playback page so that the display page can be opened next.
		menu.onBackPressed();
		ShadowLooper.idleMainLooper();
		open(R.id.displayScreen);
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof SlideshowHUDPrefs);
		// Moving from item 0 to item 1 switches the clock to the 24 value, which the title shows
		// as 24-hour.
		pick(R.id.timeFormat, 0, 1);
		assertEquals("24", PrefsUtil.getClockDisplayType(app));
		assertEquals("24-hour", text(R.id.timeFormatTitle));

		// re-created with the settings pages on its back stack, the menu opens its gallery
		menu = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof GalleryFragment);
	}

	@Test
	public void preferenceScreenStoresWhatTheSlideshowReads() {
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		ListPreference duration = (ListPreference) prefs.findPreference("imageDurationPref");
		assertEquals("30", duration.getValue());
		// The change listener is called directly, as a user pick would call it, and it returns
		// true to accept the value 120.
		assertTrue(duration.getOnPreferenceChangeListener().onPreferenceChange(duration, "120"));
		assertEquals(120, DayFramePrefsUtil.getSlideshowImageDurationPref(app));

		ListPreference clock = (ListPreference) prefs.findPreference("timeFormat");
		assertTrue(clock.getOnPreferenceChangeListener().onPreferenceChange(clock, "24"));
		assertEquals("24", PrefsUtil.getClockDisplayType(app));
		assertEquals("24-hour", clock.getTitle().toString());
	}

	@Test
	public void aLoginResultDoesNotDuplicateTheSettings() {
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		// The count of top-level preferences is taken before the login round trip, for comparison
		// afterwards.
		int count = prefs.getPreferenceScreen().getPreferenceCount();
		// the Instagram account row opens the login screen, which signs in and returns
		Preference instagram = prefs.findPreference("instagramAccountPref");
		instagram.getOnPreferenceClickListener().onPreferenceClick(instagram);
		Intent login = shadowOf(prefs).getNextStartedActivity();
		// The login activity's intent is answered with RESULT_OK, as a successful sign-in would
		// be.
		shadowOf(prefs).receiveResult(login, Activity.RESULT_OK, new Intent());
		assertEquals(count, prefs.getPreferenceScreen().getPreferenceCount());
	}
}
