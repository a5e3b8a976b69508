package dorrarix.dayframe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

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
import dorrarix.dayframe.MediaStoreStandIn;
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
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		DayFramePrefsUtil.setShowOnBoardingPref(RuntimeEnvironment.getApplication(), false);
	}

	@Test
	public void tappingAVideoInTheGalleryPlaysItUntilItEnds() throws Exception {
		DayFrameMenuActivity menu = Robolectric.buildActivity(DayFrameMenuActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		// the video gallery as the gallery source list opens it
		Photostream videos = PhotostreamFactory.createPhotostream(app, GalleryVideos.getJson());
		PlaylistManager.getInstance(app).setStream(videos);
		// The gallery fragment is created for the video stream and set on the menu, the way the
		// gallery source list opens it.
		menu.setGalleryFragment(menu.createGalleryFragment(videos, false), false);
		// Idles two seconds of looper time so the stream can read the media store and the grid can
		// fill.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		assertEquals(2, videos.listSize());
		assertEquals("/sdcard/DCIM/Camera/new.mp4", videos.getPhotoList().get(0).videoUri);
		// a video the media store has no thumbnail for is listed all the same
		assertEquals("/sdcard/DCIM/Camera/old.mp4", videos.getPhotoList().get(1).videoUri);

		// Searches the grid depth-first for the first tile.
		View tile = findTile(menu.findViewById(R.id.staggeredGrid));
		assertNotNull(tile);
		tile.performClick();

		// The tap's startActivity is recorded by the shadow, so the player is built here from that
		// intent.
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(VideoLocalPlayerActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<VideoLocalPlayerActivity> player = Robolectric.buildActivity(VideoLocalPlayerActivity.class, started).setup();
		ViewGroup content = player.get().findViewById(android.R.id.content);
		// The player's content view has a VideoView as its first child.
		ShadowVideoView video = shadowOf((VideoView) content.getChildAt(0));
		assertEquals("/sdcard/DCIM/Camera/new.mp4", video.getVideoURIString());
		// START shows that start() was called on the video view.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// Calling the completion listener directly stands for the video reaching its end; the
		// listener is given null for the media player.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.get().isFinishing());
	}

	/** The first tile the gallery's grid shows (the view holding the tile's image). */
	private static View findTile(View v) {
		// A view with the image id lies inside a tile, so its parent is returned as the tile.
		if (v.getId() == R.id.image) {
			return (View) v.getParent();
		}
		if (v instanceof ViewGroup) {
			// Children are searched in index order and the first hit stops the search, so the
			// earliest tile in the tree wins.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findTile(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		// null when the subtree holds no image view.
		return null;
	}
}
