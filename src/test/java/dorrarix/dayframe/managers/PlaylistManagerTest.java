package dorrarix.dayframe.managers;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.gallery.GalleryAlbumPhotos;
import dorrarix.photos.PhotoApp;

/**
 * Playlists and their photostreams as the source fragments and playlist dialogs change them,
 * and as they come back after the app restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	PhotoApp app;

	@Before
	public void setUp() throws Exception {
		// Reset before and after each test, so a manager singleton never carries playlists between
		// tests.
		NewProcess.reset();
		app = (PhotoApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		NewProcess.reset();
	}

	/** A gallery album stream, built as the gallery fragment builds it. */
	Photostream album(String name) throws Exception {
		return PhotostreamFactory.createPhotostream(app, GalleryAlbumPhotos.getJson(name));
	}

	/**
	 * The app's process ends and starts again: the splash's SyncManager rebuilds the manager,
	 * which restores the playlists from the stored data once its store has synced.
	 */
	PlaylistManager restart(PlaylistManager pm) throws Exception {
		// Dropping the singleton makes the next getInstance build a new manager, as a new process
		// would.
		pm.removeInstance();
		NewProcess.reset();
		SyncManager.getInstance(app);
		// Lets the store sync run and the playlists be restored before the manager is read.
		ShadowLooper.idleMainLooper();
		PlaylistManager again = PlaylistManager.getInstance(app);
		// The same instance would mean nothing was read back from storage.
		assertNotSame(pm, again);
		return again;
	}

	static List<String> keys(List<?> items) {
		List<String> ret = new ArrayList<String>();
		for (Object o : items) {
			// Items must be playlists or photostreams; anything else fails the cast.
			ret.add(o instanceof Playlist ? ((Playlist) o).getKey() : ((Photostream) o).getKey());
		}
		return ret;
	}

	@Test
	public void playlistWithStreamsIsRestoredAfterRestart() throws Exception {
		PlaylistManager pm = PlaylistManager.getInstance(app);
		Photostream camera = album("Camera"), trips = album("Trips"), pets = album("Pets");
		// the source fragment's check boxes
		pm.activateAndLoadStream(camera, 0);
		pm.activateAndLoadStream(trips, 0);
		pm.activateAndLoadStream(pets, 0);
		// Pets moves from the favorites' streams to their inactive streams (asserted after the
		// restart).
		pm.deactivateStream(pets);
		// the new-playlist dialog and the add-to-playlist dialog
		Playlist holiday = new Playlist("Holiday", true, false);
		pm.add(holiday);
		pm.addStream(holiday, camera, 0);
		pm.addStream(holiday, pets, 0);
		pm.selectPlaylist(holiday);
		// This applies to the selected playlist, so the playlist is selected first.
		pm.setSelectedPlaylistPlaySingle(true);
		List<String> order = keys(pm.getPlaylists());

		pm = restart(pm);

		assertEquals(order, keys(pm.getPlaylists()));
		Playlist favorites = pm.getPhotostreamsPlaylist();
		// Each stream was added at index 0, so the last one added comes first: camera, then trips,
		// reads back trips, camera.
		assertEquals(keys(Arrays.asList(trips, camera)), keys(favorites.getStreams()));
		assertTrue(favorites.getInactiveStreams().contains(pets));
		assertFalse(favorites.getInactiveStreams().contains(camera));
		Playlist restored = pm.getPlaylist(holiday.getKey());
		assertEquals("Holiday", restored.getName());
		assertTrue(restored.isShuffled());
		assertTrue(restored.isPlaySingle());
		assertFalse(restored.isZoomToFillScreen());
		// Camera then pets, each at index 0, reads back pets, camera.
		assertEquals(keys(Arrays.asList(pets, camera)), keys(restored.getStreams()));
		assertEquals("Pets", restored.getStreams().get(0).getNameResource(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void playlistsAreRestoredWhenTheFirstSyncFails() throws Exception {
		PlaylistManager pm = PlaylistManager.getInstance(app);
		Playlist holiday = new Playlist("Holiday");
		pm.add(holiday);
		pm.removeInstance();
		NewProcess.reset();

		// the splash's SyncManager starts the manager again, and the store's first sync fails
		// (the stand-in store cannot fail, so its listener is told as the store would tell it)
		SyncManager.getInstance(app);
		pm = PlaylistManager.getInstance(app);
		// A failed first sync must still restore the playlists from what was stored.
		pm.mDataStoreSyncListener.onFailure(0, "offline");
		assertEquals("Holiday", pm.getPlaylist(holiday.getKey()).getName());
	}

	@Test
	public void streamAddedToAndRemovedFromPlaylistStaysSoAfterRestart() throws Exception {
		PlaylistManager pm = PlaylistManager.getInstance(app);
		Photostream camera = album("Camera"), trips = album("Trips"), pets = album("Pets");
		pm.activateAndLoadStream(camera, 0);
		pm.activateAndLoadStream(trips, 0);
		Playlist holiday = new Playlist("Holiday", false, true);
		pm.add(holiday);
		// "add to playlist" on a stream that is not a favorite registers it as inactive first
		pm.addInactiveStream(pets);
		pm.addStream(holiday, pets, 0);
		pm.addStream(holiday, camera, 0);
		// the dialog's check box is cleared again
		pm.removeStream(holiday, camera);

		pm = restart(pm);
		holiday = pm.getPlaylist(holiday.getKey());
		assertEquals(keys(Arrays.asList(pets)), keys(holiday.getStreams()));
		// Camera stays a favorite after it is taken out of Holiday.
		assertEquals(keys(Arrays.asList(trips, camera)), keys(pm.getPhotostreamsPlaylist().getStreams()));
		assertTrue(pm.getPhotostreamsPlaylist().getInactiveStreams().contains(pets));

		// the stream is deleted from the source list while the Holiday playlist is selected
		pm.selectPlaylist(holiday);
		// Both calls are needed: the first empties the playlists, the second the favorites'
		// inactive list; together they take pets out of getAllStreams.
		pm.removeStreamFromAllPlaylist(pets);
		pm.removeInactiveStream(pets);
		assertTrue(holiday.getStreams().isEmpty());
		assertFalse(pm.getPhotostreamsPlaylist().getInactiveStreams().contains(pets));
		assertFalse(pm.getAllStreams().contains(pets));

		pm = restart(pm);
		assertTrue(pm.getPlaylist(holiday.getKey()).getStreams().isEmpty());
		assertFalse(pm.getPhotostreamsPlaylist().getInactiveStreams().contains(pets));
		assertFalse(pm.getAllStreams().contains(pets));
	}

	@Test
	public void reorderedStreamsAndDeletedPlaylistsAreStoredInOrder() throws Exception {
		PlaylistManager pm = PlaylistManager.getInstance(app);
		Photostream a = album("A"), b = album("B"), c = album("C");
		// keys given, as keys made in the same millisecond can collide
		Playlist one = new Playlist("one", "One"), two = new Playlist("two", "Two"), three = new Playlist("three", "Three");
		pm.add(one);
		pm.add(two);
		pm.add(three);
		// The streams keep the given order: a, b, c.
		pm.addStreams(one, Arrays.asList(a, b, c), 0);
		pm.addStreams(two, Arrays.asList(c), 0);
		// dragged in the playlist's stream list: C to the top, then A to the end
		pm.moveStream(one, 2, 0);
		pm.moveStream(one, 1, 2);
		pm.remove(two);
		List<String> order = keys(pm.getPlaylists());

		pm = restart(pm);
		assertEquals(order, keys(pm.getPlaylists()));
		assertEquals(null, pm.getPlaylist(two.getKey()));
		assertEquals(keys(Arrays.asList(c, b, a)), keys(pm.getPlaylist(one.getKey()).getStreams()));
		// The first entry is not compared; the rest keep the stored order with Two gone.
		assertEquals(Arrays.asList("One", "Three"), names(pm.getPlaylistsWithoutPhotostreams()).subList(1, 3));
	}

	static List<String> names(List<Playlist> playlists) {
		List<String> ret = new ArrayList<String>();
		for (Playlist p : playlists) {
			ret.add(p.getName());
		}
		return ret;
	}
}
