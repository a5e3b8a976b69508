/*
 * Checks the menu activity's left and right drawers under Robolectric. Each check clicks an entry,
 * then reads which fragment fills main_frame_layout or which intent was started. openMenu resets
 * process state and puts two empty folder streams into the Photostreams playlist. It also turns
 * onboarding off before building the menu, and keeps the second stream for the right-drawer test.
 * The click helper runs the main looper after each click, because fragment changes are posted.
 * nextUri pops the next started intent and checks that it is a view action.
 */
package dorrarix.dayframe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.NewProcess;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.activities.SlideshowActivity;
import dorrarix.dayframe.fragments.photosources.GallerySourceFragment;
import dorrarix.dayframe.fragments.preferences.PrefsFragment;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.managers.SyncManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.folder.FolderPhotostream;
import dorrarix.photos.PhotoApp;

/**
 * The menu's drawers: each left entry opens its screen over the gallery, Back returns to the
 * gallery, the links leave the app for their pages; the right drawer opens a stream's gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawersTest {

	private ActivityController<DayFrameMenuActivity> controller;
	private DayFrameMenuActivity menu;
	/**
	 * The last stream added in openMenu, for the trips folder, at index 1 of the playlist.
	 */
	private Photostream second;

	@Before
	public void openMenu() throws Exception {
		NewProcess.reset();
		PhotoApp app = (PhotoApp) RuntimeEnvironment.getApplication();
		PlaylistManager playlists = PlaylistManager.getInstance(app);
		for (String name : new String[] { "frame", "trips" }) {
			File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
			// The folders only need to exist; they are left empty.
			folder.mkdirs();
			second = PhotostreamFactory.createPhotostream(app, FolderPhotostream.getJson(folder.getPath()));
			playlists.addStream(playlists.getPhotostreamsPlaylist(), second);
		}
		// Cleared before the menu is built, matching the state after a finished onboarding.
		DayFramePrefsUtil.setShowOnBoardingPref(RuntimeEnvironment.getApplication(), false);
		controller = Robolectric.buildActivity(DayFrameMenuActivity.class).setup();
		menu = controller.get();
		ShadowLooper.idleMainLooper();
	}

	private Fragment click(int entry) {
		menu.findViewById(entry).performClick();
		ShadowLooper.idleMainLooper();
		// Returns whatever fragment now fills the main frame, so callers can check its type.
		return menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
	}

	private String nextUri() {
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		// The data string is the page's address, compared exactly or by prefix by the callers.
		return next.getDataString();
	}

	@Test
	public void eachEntryOpensItsScreen() {
		assertTrue(click(R.id.library) instanceof PhotoSourceFragment);
		assertTrue(click(R.id.playlists) instanceof PlaylistFragment);
		assertTrue(click(R.id.timers) instanceof TimersFragment);
		assertTrue(click(R.id.discover) instanceof DiscoverFragment);
		assertTrue(click(R.id.settings) instanceof PrefsFragment);
		assertTrue(click(R.id.guide) instanceof UserGuideFragment);
		assertTrue(click(R.id.feedback) instanceof SupportFragment);
		// a free user sees the Prime row: it opens the guide to what Prime adds
		assertTrue(click(R.id.primeGuide) instanceof PrimeGuideFragment);
		// each screen replaces the one before it above the gallery
		assertEquals(2, menu.getSupportFragmentManager().getBackStackEntryCount());
		// Choosing the gallery entry brings the gallery fragment back into the main frame.
		assertTrue(click(R.id.gallery) instanceof GalleryFragment);

		assertTrue(click(R.id.discover) instanceof DiscoverFragment);
		// From a screen opened over the gallery, the first Back returns to the gallery; the second
		// Back finishes the menu.
		menu.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof GalleryFragment);
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void slideshowAndLinksLeaveTheMenu() {
		click(R.id.slideshow);
		Intent slideshow = shadowOf(menu).getNextStartedActivity();
		assertEquals(SlideshowActivity.class.getName(), slideshow.getComponent().getClassName());
		// The slideshow is marked as started by the user and is told which stream is selected.
		assertTrue(slideshow.getBooleanExtra("LAUNCHED_BY_USER", false));
		assertNotNull(slideshow.getStringExtra("selectedPhotostreamKey"));

		click(R.id.onlineGuide);
		// Each link entry starts a view intent rather than showing a fragment. nextUri pops that
		// intent from the started queue, so each check sees only the intent of its own entry.
		assertEquals("http://vendor.example/dayframe/guide/", nextUri());
		click(R.id.news);
		assertEquals("http://vendor.example/blog/", nextUri());
		click(R.id.store);
		assertTrue(nextUri().startsWith("https://play.google.com/store/apps/developer"));
		click(R.id.hdwidgets);
		assertEquals("market://details?id=dorrarix.hdwidgets", nextUri());
		click(R.id.cloudskipper);
		assertEquals("market://details?id=dorrarix.cloudskipper", nextUri());

		// the feedback screen writes to support and opens the FAQ
		click(R.id.feedback);
		click(R.id.support);
		Intent mail = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(menu.getString(R.string.app_name)));
		click(R.id.faq);
		assertEquals("http://vendor.example/dayframe/faq/", nextUri());

		// the library's row (the device gallery until the user picks sources) opens that source
		ListView library = (ListView) menu.findViewById(R.id.myLibraryList);
		// With no sources picked, the library list holds a single row.
		assertEquals(1, library.getAdapter().getCount());
		library.getAdapter().getView(0, null, library).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof GallerySourceFragment);
		assertFalse(menu.isFinishing());
	}

	@Test
	public void rightDrawerOpensAStreamsGallery() {
		ListView streams = (ListView) menu.findViewById(R.id.list);
		// The right drawer lists the two folder streams in the order they were added, so the trips
		// stream is item 1.
		assertEquals(2, streams.getAdapter().getCount());
		assertEquals(second, streams.getAdapter().getItem(1));
		streams.performItemClick(streams.getAdapter().getView(1, null, streams), 1, 0);
		ShadowLooper.idleMainLooper();
		GalleryFragment gallery = (GalleryFragment) menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
		assertEquals(second, gallery.getStream());
		// Opening a stream also records its position as the playlist's selected index.
		assertEquals(1, PlaylistManager.getInstance((PhotoApp) RuntimeEnvironment.getApplication())
				.getPhotostreamsPlaylist().getSelectedStreamIndex());

		// once the menu is destroyed, its drawer no longer follows the synced playlists
		controller.pause().stop().destroy();
		PlaylistManager playlists = PlaylistManager.getInstance((PhotoApp) RuntimeEnvironment.getApplication());
		playlists.removeStream(playlists.getPhotostreamsPlaylist(), second);
		// A sync-complete broadcast with the UPDATED state follows the removal. The looper runs to
		// deliver it before the adapter count is read, and that count still shows both streams.
		LocalBroadcastManager.getInstance(menu).sendBroadcast(
				new Intent("dorrarix.dayframe.SYNC_COMPLETE").putExtra("state", SyncManager.SyncState.UPDATED));
		ShadowLooper.idleMainLooper();
		assertEquals(2, streams.getAdapter().getCount());
	}
}
