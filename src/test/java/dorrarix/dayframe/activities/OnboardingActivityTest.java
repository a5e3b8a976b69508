/*
 * Walks the first-run activity page by page under Robolectric, clicking its buttons and the topic
 * tiles in its grid. It then reads the Photostreams playlist that confirming fills. The tap helper
 * finds a tile by topic id and clicks a view built for it. The two keys helpers turn either
 * playlist streams or a topic's stream JSON into stream keys, so expected and actual streams are
 * compared as ordered key lists. A fresh canned network is installed before every test.
 */
package dorrarix.dayframe.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.CannedNetwork;
import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.fragments.GalleryFragment;
import dorrarix.dayframe.global.DefaultStreamsManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;

/**
 * The first run's walk through: get started, skip the services, pick topics, confirm, "all set",
 * and the menu opens on the chosen topics' streams in the Photostreams playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

	/**
	 * Cast to PhotoApp because the playlist manager and the stream factory take that type.
	 */
	private final PhotoApp app = (PhotoApp) RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		CannedNetwork.install();
	}

	@Test
	public void pickedTopicsFillThePhotostreamsPlaylistAndTheMenuOpens() {
		OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
		onboarding.findViewById(R.id.start).performClick();
		onboarding.findViewById(R.id.skip).performClick();
		// Start moves to the services page and skip moves on to the topics page, which puts the
		// pager at index 2.
		assertEquals(2, onboarding.mSwiper.getCurrentPage());

		// two topics of two streams each: all their streams are taken, in the order picked
		GridView grid = (GridView) onboarding.findViewById(R.id.topicsGrid);
		// tap returns the topic, so its stream keys can be recorded in tap order before
		// confirming.
		List<String> expected = new ArrayList<>(keys(tap(grid, "deep_space")));
		expected.addAll(keys(tap(grid, "digital_art")));
		assertEquals(4, expected.size());
		assertTrue(onboarding.findViewById(R.id.confirm).isEnabled());
		onboarding.findViewById(R.id.confirm).performClick();
		assertEquals(3, onboarding.mSwiper.getCurrentPage());

		onboarding.findViewById(R.id.open_gallery).performClick();
		assertTrue(onboarding.isFinishing());
		assertFalse(DayFramePrefsUtil.getShowOnBoardingPref(RuntimeEnvironment.getApplication()));
		Intent menuIntent = shadowOf(onboarding).getNextStartedActivity();
		assertEquals(DayFrameMenuActivity.class.getName(), menuIntent.getComponent().getClassName());

		assertEquals(expected, keys(PlaylistManager.getInstance(app).getPhotostreamsPlaylist().getStreams()));

		// The menu is built from the exact intent onboarding started. Once the main looper runs,
		// its gallery shows the first picked stream.
		DayFrameMenuActivity menu = Robolectric.buildActivity(DayFrameMenuActivity.class, menuIntent).setup().get();
		ShadowLooper.idleMainLooper();
		assertFalse(menu.isFinishing());
		GalleryFragment gallery = (GalleryFragment) menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
		assertEquals(expected.get(0), gallery.getStream().getKey());
	}

	@Test
	public void aLoginRestoredAfterItsProcessStoppedIsDropped() {
		ActivityController<OnboardingActivity> first = Robolectric.buildActivity(OnboardingActivity.class).setup();
		// authorizeUser adds a login fragment to fragment_layout once the looper runs, so the
		// saved Bundle below holds it.
		first.get().authorizeUser(PhotoSource.Twitter);
		ShadowLooper.idleMainLooper();
		assertNotNull(first.get().getSupportFragmentManager().findFragmentById(R.id.fragment_layout));
		Bundle saved = new Bundle();
		first.saveInstanceState(saved);

		// Rebuilt from that Bundle alone, as after the process was stopped, the activity drops the
		// restored login fragment instead of showing it.
		OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup(saved).get();
		assertNull(onboarding.getSupportFragmentManager().findFragmentById(R.id.fragment_layout));
	}

	/** Taps the topic's tile in the grid; returns the topic. */
	private static DefaultStreamsManager.Category tap(GridView grid, String id) {
		// Walks the adapter rather than the grid's child views, so a tile is found even if it was
		// never laid out. An unknown id fails the test with that id as the message.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			DefaultStreamsManager.Category topic = (DefaultStreamsManager.Category) grid.getAdapter().getItem(i);
			if (topic.id.equals(id)) {
				// A fresh view for the position is built and clicked; the topic is toggled by that
				// view's click handler.
				grid.getAdapter().getView(i, null, grid).performClick();
				return topic;
			}
		}
		throw new AssertionError(id);
	}

	private List<String> keys(List<Photostream> streams) {
		List<String> keys = new ArrayList<>();
		for (Photostream s : streams) {
			keys.add(s.getKey());
		}
		return keys;
	}

	/**
	 * Each stream JSON is turned into a stream only to read its key, which gives the keys in the
	 * order the topic lists them.
	 */
	private List<String> keys(DefaultStreamsManager.Category topic) {
		List<String> keys = new ArrayList<>();
		for (DefaultStreamsManager.StreamJSONWrapper s : topic.streamsJson) {
			keys.add(PhotostreamFactory.createPhotostream(app, s.streamJson).getKey());
		}
		return keys;
	}

	@Test
	public void topicRules() {
		OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
		onboarding.findViewById(R.id.start).performClick();
		onboarding.findViewById(R.id.skip).performClick();
		GridView grid = (GridView) onboarding.findViewById(R.id.topicsGrid);

		// a big topic gives three streams, its priority stream first; a fourth topic is refused;
		// an untapped topic takes its streams back
		DefaultStreamsManager.Category gifs = tap(grid, "animated_gifs");
		// The taps go gifs, space, digital art, then cars as a refused fourth pick, then space
		// again to unpick it; only gifs and digital art stay picked.
		tap(grid, "deep_space");
		DefaultStreamsManager.Category digital = tap(grid, "digital_art");
		tap(grid, "cars");
		tap(grid, "deep_space");
		onboarding.findViewById(R.id.confirm).performClick();

		List<String> added = keys(PlaylistManager.getInstance(app).getPhotostreamsPlaylist().getStreams());
		List<String> gifKeys = keys(gifs);
		// Of the gif topic's streams, the first one added is its first listed; positions 1 and 2
		// hold two different other gif streams.
		assertEquals(gifKeys.get(0), added.get(0));
		assertTrue(gifKeys.containsAll(added.subList(1, 3)));
		assertFalse(added.subList(1, 3).contains(gifKeys.get(0)));
		assertFalse(added.get(1).equals(added.get(2)));
		// digital art's streams follow, but for one that a random gif pick already added
		List<String> digitalKeys = keys(digital);
		// Digital art adds its streams in its own order, minus any that the first three positions
		// already hold.
		digitalKeys.removeAll(added.subList(0, 3));
		assertEquals(digitalKeys, added.subList(3, added.size()));
	}

	@Test
	public void noTopicsGivesTheDefaultStreams() {
		OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
		onboarding.findViewById(R.id.start).performClick();
		onboarding.findViewById(R.id.skip).performClick();
		GridView grid = (GridView) onboarding.findViewById(R.id.topicsGrid);
		tap(grid, "deep_space");
		// Tapping the same topic twice unpicks it. With nothing picked, confirm is disabled.
		tap(grid, "deep_space");
		assertFalse(onboarding.findViewById(R.id.confirm).isEnabled());

		// Skipping topics still reaches the last page, with the playlist filled from the
		// activity's default streams, compared by key.
		onboarding.findViewById(R.id.skip_category).performClick();
		assertEquals(3, onboarding.mSwiper.getCurrentPage());
		assertEquals(keys(onboarding.createDefaultPlaylistStreams()),
				keys(PlaylistManager.getInstance(app).getPhotostreamsPlaylist().getStreams()));
	}
}
