/*
 * Checks the two device-local photo sources under Robolectric. The folder test writes real image
 * files into a temporary directory and lists it through the folder source's callback, waiting on a
 * flag. It then builds a stream from the folder's JSON and checks the path of each loaded photo.
 * The gallery tests register a media store provider under the "media" authority before creating
 * the gallery source. They collect every album list the gallery callback completes with, so a test
 * can check both the albums and how many times, and with what, the callback ran.
 */
package dorrarix.dayframe.model.photostreams;

import dorrarix.dayframe.MediaStoreStandIn;
import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import android.content.ContentProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorrarix.dayframe.CannedNetwork;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.folder.FolderPhotostream;
import dorrarix.dayframe.model.photostreams.gallery.GalleryPhotostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.folder.callback.OnEntryListListener;
import dorrarix.photos.folder.model.Entry;
import dorrarix.photos.model.Photo;

/**
 * The device's own photos: a folder is browsed and its images loaded as a stream; the gallery's
 * albums come from the media store and one album loads its photos.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSourcesTest {
	/**
	 * A fresh directory for each test, removed afterwards, so images written by one test never
	 * appear in another test's folder listing.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Cast to PhotoApp because the photostream factory and PhotoAPIManager calls below take the
	 * app in that type.
	 */
	private final PhotoApp app = (PhotoApp) RuntimeEnvironment.getApplication();

	private static void image(File dir, String name) throws Exception {
		// The format passed to ImageIO is the text after the first dot of the name, so "c.png" is
		// written as PNG and "a.jpg" as JPEG; the image is a blank 4x3 RGB picture, which is
		// enough for it to count as an image file.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), name.substring(name.indexOf('.') + 1), new File(dir, name));
	}

	@Test
	public void folderBrowsesAndLoadsItsImages() throws Exception {
		NewProcess.reset();
		// The tree built here is Pictures holding a.jpg, b.png, notes.txt and the folder Trip, and
		// Trip holding c.png.
		File dir = tmp.newFolder("Pictures");
		File sub = new File(dir, "Trip");
		sub.mkdir();
		image(sub, "c.png");
		image(dir, "a.jpg");
		image(dir, "b.png");
		new File(dir, "notes.txt").createNewFile();

		// Synchronized because the listener may be called on another thread than the test, which
		// reads the list once await returns.
		final List<String> listed = Collections.synchronizedList(new ArrayList<String>());
		// A one-element array so the anonymous listener can set the flag that await polls.
		final boolean[] done = new boolean[1];
		FolderPhotostream.getFolderPhotos(app).getFolders(new Entry(dir), new OnEntryListListener() {
			@Override
			public void onSuccess(List<Entry> entries) {
				for (Entry e : entries) {
					// A folder is written as its name, "/" and its file count, so Trip with only
					// c.png becomes "Trip/1"; a file keeps its bare name.
					listed.add(e.getFileName() + (e.isDir() ? "/" + e.getNoOfFiles() : ""));
				}
				done[0] = true;
			}

			@Override
			public void onFailure(int code, String message) {
				// A failure also ends the wait, so a failed listing shows up as a wrong list in
				// the assertion below rather than as a hang in await.
				done[0] = true;
			}
		});
		CannedNetwork.await(() -> done[0]);
		// Sorted because the order of the listing is not part of what is checked.
		Collections.sort(listed);
		// notes.txt is absent, so the listing is expected to hold only images and folders.
		assertEquals("[Trip/1, a.jpg, b.png]", listed.toString());

		// The stream is built from the JSON description of the folder through the factory, the
		// same path any saved folder stream takes.
		Photostream stream = PhotostreamFactory.createPhotostream(app, FolderPhotostream.getJson(dir.getAbsolutePath()));
		assertFalse(CannedNetwork.load(app, stream).failed);
		List<String> urls = new ArrayList<String>();
		for (Photo p : stream.getPhotoList()) {
			assertEquals(PhotoSource.Folder, p.source);
			urls.add(p.images.get(0).url);
		}
		Collections.sort(urls);
		// Only the two top-level images are expected, so c.png inside Trip is not loaded into this
		// folder's stream.
		assertEquals(Arrays.asList(dir + "/a.jpg", dir + "/b.png"), urls);
	}

	/** Each album list that the gallery source completes with, in a new process over this media store. */
	List<List<Photostream>> galleryAlbumLists(Class<? extends ContentProvider> mediaStore) throws Exception {
		NewProcess.reset();
		// Registered after the reset and before the gallery source is created, so the source's
		// media queries reach the given provider class.
		Robolectric.setupContentProvider(mediaStore, "media");
		final List<List<Photostream>> completed = new ArrayList<List<Photostream>>();
		new GalleryPhotostream(RuntimeEnvironment.getApplication(), PhotoAPIManager.getInstance(app).getGallery())
				.getAlbumList(app, streams -> completed.add(streams));
		// The list is returned as soon as getAlbumList returns, and the tests index into it
		// directly.
		return completed;
	}

	@Test
	public void galleryListsAlbumsAndLoadsOne() throws Exception {
		// get(0) is the first album list the callback completed with.
		List<Photostream> albums = galleryAlbumLists(MediaStoreStandIn.class).get(0);
		assertEquals(2, albums.size());
		assertEquals("Camera", albums.get(0).getNameResource(RuntimeEnvironment.getApplication()));
		assertEquals("Screenshots", albums.get(1).getNameResource(RuntimeEnvironment.getApplication()));

		Photostream camera = albums.get(0);
		// Loading the Camera album is expected to succeed and give two photos, whose paths are
		// checked in order below.
		assertFalse(CannedNetwork.load(app, camera).failed);
		assertEquals(2, camera.listSize());
		Photo first = camera.getPhotoList().get(0);
		assertEquals(PhotoSource.Gallery, first.source);
		assertEquals("1", first.id);
		assertEquals("/sdcard/DCIM/Camera/1.jpg", first.images.get(0).url);
		assertEquals("/sdcard/DCIM/Camera/3.jpg", camera.getPhotoList().get(1).images.get(0).url);
	}

	/** The media store with one more image whose bucket has no name, as for a file in the storage root. */
	public static class MediaStoreWithUnnamedBucket extends MediaStoreStandIn {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Relies on the parent's query returning a MatrixCursor so that a row can be added to
			// it.
			MatrixCursor cursor = (MatrixCursor) super.query(uri, projection, selection, args, order);
			// Only the unfiltered query on the images table gets the extra row; queries with a
			// selection come back as the parent returns them.
			if (selection == null && uri.getPath().endsWith("/images/media")) {
				List<String> columns = Arrays.asList(projection);
				// Only _id and _data are filled in; every other projected column, the bucket name
				// included, stays null.
				Object[] row = new Object[projection.length];
				row[columns.indexOf("_id")] = 9;
				row[columns.indexOf("_data")] = "/sdcard/9.jpg";
				cursor.addRow(row);
			}
			return cursor;
		}
	}

	@Test
	public void galleryRowWithoutABucketDoesNotHideTheOtherAlbums() throws Exception {
		// Still exactly the two albums: the row with a null bucket adds no album and does not stop
		// the others from being listed.
		assertEquals(2, galleryAlbumLists(MediaStoreWithUnnamedBucket.class).get(0).size());
	}

	/** The media store once the user has taken the storage permission back. */
	public static class MediaStoreWithoutPermission extends MediaStoreStandIn {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query throws, the way a media store does once the permission to read it is
			// gone.
			throw new SecurityException("Permission Denial: reading the media store");
		}
	}

	@Test
	public void galleryAlbumQueryThatFailsCompletesWithNoList() throws Exception {
		// the caller hears back, but is not told that every album is gone (it would drop them all
		// from the playlists)
		assertEquals(Collections.singletonList(null), galleryAlbumLists(MediaStoreWithoutPermission.class));
	}
}
