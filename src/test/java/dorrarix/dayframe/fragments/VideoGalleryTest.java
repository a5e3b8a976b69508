package dorrarix.dayframe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.NewProcess;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.activities.VideoLocalPlayerActivity;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.gallery.GalleryVideos;
import dorrarix.photos.PhotoApp;

/**
 * The device's videos: the video gallery stream lists them from the media store, the menu's
 * gallery shows them, and tapping one plays it in the local player, which closes when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest {

	private final PhotoApp app = (PhotoApp) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		NewProcess.reset();
		Robolectric.setupContentProvider(MediaStoreVideos.class, "media");
		DayFramePrefsUtil.setShowOnBoardingPref(RuntimeEnvironment.getApplication(), false);
	}

	@Test
	public void tappingAVideoInTheGalleryPlaysItUntilItEnds() throws Exception {
		DayFrameMenuActivity menu = Robolectric.buildActivity(DayFrameMenuActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		// the video gallery as the gallery source list opens it
		Photostream videos = PhotostreamFactory.createPhotostream(app, GalleryVideos.getJson());
		PlaylistManager.getInstance(app).setStream(videos);
		menu.setGalleryFragment(menu.createGalleryFragment(videos, false), false);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		assertEquals(2, videos.listSize());
		assertEquals("/sdcard/DCIM/Camera/new.mp4", videos.getPhotoList().get(0).videoUri);
		// a video the media store has no thumbnail for is listed all the same
		assertEquals("/sdcard/DCIM/Camera/old.mp4", videos.getPhotoList().get(1).videoUri);

		View tile = findTile(menu.findViewById(R.id.staggeredGrid));
		assertNotNull(tile);
		tile.performClick();

		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(VideoLocalPlayerActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<VideoLocalPlayerActivity> player = Robolectric.buildActivity(VideoLocalPlayerActivity.class, started).setup();
		ViewGroup content = player.get().findViewById(android.R.id.content);
		ShadowVideoView video = shadowOf((VideoView) content.getChildAt(0));
		assertEquals("/sdcard/DCIM/Camera/new.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.get().isFinishing());
	}

	/** The first tile the gallery's grid shows (the view holding the tile's image). */
	private static View findTile(View v) {
		if (v.getId() == R.id.image) {
			return (View) v.getParent();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findTile(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Test stand-in for the media store's video table (newest first) and its thumbnail table,
	 * which has a thumbnail for video 7 only.
	 */
	public static class MediaStoreVideos extends ContentProvider {
		static final List<String> COLUMNS = Arrays.asList("_id", "_data", "title", "date_added");
		static final Object[][] ROWS = { { 7, "/sdcard/DCIM/Camera/new.mp4", "new", "200" },
				{ 5, "/sdcard/DCIM/Camera/old.mp4", "old", "100" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getPath().endsWith("/video/thumbnails")) {
				if ("7".equals(args[0])) {
					cursor.addRow(new Object[] { "/sdcard/thumbs/7.jpg", "90", "160" });
				}
			} else if (uri.getPath().endsWith("/video/media")) {
				for (Object[] row : ROWS) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						int c = COLUMNS.indexOf(projection[i]);
						values[i] = c < 0 ? null : row[c];
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
