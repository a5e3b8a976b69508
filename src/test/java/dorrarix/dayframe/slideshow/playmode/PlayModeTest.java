package dorrarix.dayframe.slideshow.playmode;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.gallery.GalleryAlbumPhotos;
import dorrarix.dayframe.slideshow.SlideshowPhotoHandler;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.model.Photo;

/**
 * The order in which the slideshow plays photos, for each mode the slideshow picks from a
 * playlist's shuffle and play-single settings. Streams x (not loaded yet), a (3 photos), b (4)
 * and c (2); the slideshow starts on photo b1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayModeTest {
	PhotoApp app;

	@Before
	public void setUp() throws Exception {
		NewProcess.reset();
		app = (PhotoApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		NewProcess.reset();
	}

	Photostream album(String name, int photos) throws Exception {
		// A stream built with no photo list stands for one that hasn't loaded, like x.
		Photostream s = PhotostreamFactory.createPhotostream(app, GalleryAlbumPhotos.getJson(name));
		if (photos > 0) {
			List<Photo> list = new ArrayList<Photo>();
			for (int i = 0; i < photos; i++) {
				Photo p = new Photo();
				p.id = name + i;
				list.add(p);
			}
			s.setPhotoList(list);
		}
		return s;
	}

	static String id(Photo p) {
		// Tolerates null so an empty result can be compared as null.
		return p == null ? null : p.id;
	}

	/**
	 * Swipes forward as the slideshow does: the page prefetched as next is the one that plays
	 * after the swipe. One swipe back at the end returns to the photo before.
	 */
	List<String> play(PlayModeState mode, int swipes) throws Exception {
		List<Photostream> streams = Arrays.asList(album("x", 0), album("a", 3), album("b", 4), album("c", 2));
		// Starts at stream 2, b, photo 1, that is b1, as the class comment says.
		SlideshowPhotoHandler h = new SlideshowPhotoHandler(app, streams, 2, 1, mode, null, null);
		List<String> shown = new ArrayList<String>();
		shown.add(id(h.getCurrentPhoto()));
		for (int i = 0; i < swipes; i++) {
			// The page prefetched as next must be the photo shown after the swipe, or the view
			// would show a stale page.
			String prefetched = id(h.getNextPhoto(1));
			h.increasePhotoIndex();
			assertEquals(mode + " after " + shown, prefetched, id(h.getCurrentPhoto()));
			shown.add(prefetched);
		}
		h.decreasePhotoIndex();
		// swipes must be at least 1, or get(-1) throws.
		assertEquals(mode + " back from " + shown, shown.get(swipes - 1), id(h.getCurrentPhoto()));
		return shown;
	}

	/** Each photo once in a round of n, then the round starts over. */
	static void assertRound(String photos, List<String> shown) {
		List<String> all = Arrays.asList(photos.split(" "));
		int n = all.size();
		// The first n shown, as a set, equal the n photos. With n entries that means each appears
		// once.
		assertEquals(shown.toString(), new TreeSet<String>(all), new TreeSet<String>(shown.subList(0, n)));
		// play returns swipes + 1 entries, so a round needs exactly n swipes.
		assertEquals(shown.toString(), n + 1, shown.size());
		// The next round starts over with the photo the first one started on.
		assertEquals(shown.toString(), shown.get(0), shown.get(n));
	}

	@Test
	public void eachModePlaysEveryPhotoOnceARound() throws Exception {
		// Streams play in order, x is skipped while empty, and after c the order wraps to a; nine
		// swipes come back to b1.
		assertEquals(Arrays.asList("b1 b2 b3 c0 c1 a0 a1 a2 b0 b1".split(" ")), play(PlayModeState.Sequential, 9));
		// Play-single stays in b and wraps from b3 to b0.
		assertEquals(Arrays.asList("b1 b2 b3 b0 b1".split(" ")), play(PlayModeState.SequentialOne, 4));
		// shuffled orders are random: a few rounds each
		for (int i = 0; i < 8; i++) {
			assertRound("a0 a1 a2 b0 b1 b2 b3 c0 c1", play(PlayModeState.ShuffleAll, 9));
			List<String> one = play(PlayModeState.ShuffleOne, 4);
			// Shuffling one stream keeps the start photo first.
			assertEquals("b1", one.get(0));
			assertRound("b0 b1 b2 b3", one);
		}
	}

	@Test
	public void aStreamThatLoadsLaterIsPlayed() throws Exception {
		Photostream x = album("x", 0), a = album("a", 0);
		SlideshowPhotoHandler h = new SlideshowPhotoHandler(app, Arrays.asList(x, a), 1, 0, PlayModeState.Sequential, null, null);
		// no stream has loaded yet
		assertEquals(null, id(h.getCurrentPhoto()));
		a.setPhotoList(album("a", 2).getPhotoList());
		// The photo list is set after the handler was built, and the handler still picks it up.
		assertEquals("a0", id(h.getCurrentPhoto()));
	}
}
