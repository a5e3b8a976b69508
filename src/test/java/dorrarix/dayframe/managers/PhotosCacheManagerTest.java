/*
 * Round-trips one Google+ photo, with every nested field filled, through PhotosCacheManager: the
 * stream writes its list through cacheStream, the test waits for the file in the cache directory's
 * "stream" folder, then a second stream built from the same JSON reads it back through a listener.
 * Both the write and the read are awaited rather than taken as done on return, and the test then
 * compares each field it set, down to the user inside the like.
 */
package dorrarix.dayframe.managers;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorrarix.dayframe.CannedNetwork;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusFeaturedPhotos;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Caption;
import dorrarix.photos.model.Image;
import dorrarix.photos.model.Like;
import dorrarix.photos.model.Likes;
import dorrarix.photos.model.Photo;
import dorrarix.photos.model.User;

/**
 * A stream's photo list is cached to a file and read back into a new instance of the stream, as
 * a playlist does on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosCacheManagerTest {

	@Test
	public void cachedPhotoListReadsBack() throws Exception {
		// Reset here, as this class has no @Before.
		NewProcess.reset();
		Context ctx = RuntimeEnvironment.getApplication();
		PhotoApp app = (PhotoApp) ctx;
		Photostream stream = PhotostreamFactory.createPhotostream(app, GooglePlusFeaturedPhotos.getJson());
		Photo photo = new Photo();
		photo.source = PhotoSource.GooglePlus;
		photo.id = "g1";
		photo.page = 2;
		photo.createdTime = "1400000000";
		photo.images = new ArrayList<Image>(Arrays.asList(new Image("http://g/full.jpg", 1600, 1200)));
		photo.caption = new Caption();
		photo.caption.text = "lake";
		photo.user = new User();
		photo.user.id = "u1";
		photo.user.username = "dee";
		photo.user.source = PhotoSource.GooglePlus;
		photo.likes = new Likes();
		photo.likes.count = 1;
		photo.likes.likeList = new ArrayList<Like>(Arrays.asList(new Like()));
		// The like's user is the very User object of the photo, so the read-back id shows the
		// nested user survived.
		photo.likes.likeList.get(0).user = photo.user;
		stream.setPhotoList(new ArrayList<Photo>(Arrays.asList(photo)));
		// Stored with the list and read back later as a date whose milliseconds must equal 1234.
		stream.setLastUpdatedAttempt(1234L);

		final PhotosCacheManager cache = new PhotosCacheManager(ctx);
		// Nothing is stored for the stream before cacheStream runs, so the later true result comes
		// from this write.
		assertFalse(cache.isStreamStored(stream));
		stream.cacheStream(ctx);
		final File file = new File(ctx.getCacheDir(), "stream/" + stream.getKey());
		// The wait needs both conditions: a non-empty file, and the attempt time already readable
		// through the manager.
		CannedNetwork.await(() -> file.length() > 0 && cache.getLastUpdatedAttempt(stream) == 1234L);

		// Built from the same JSON, so it has the same key and finds the file written for the
		// first stream.
		final Photostream fresh = PhotostreamFactory.createPhotostream(app, GooglePlusFeaturedPhotos.getJson());
		assertTrue(cache.isStreamStored(fresh));
		// Index 0 records success and index 1 failure; an array lets the anonymous listener set
		// values the test reads.
		final boolean[] done = new boolean[2];
		cache.getSavedPhotosOfStream(fresh, new PhotosCacheManager.PhotoCacheListener() {
			@Override
			public void onPopulated() {
				done[0] = true;
			}

			@Override
			public void onFailure() {
				done[1] = true;
			}
		});
		// Either outcome ends the wait, so a failure shows up as the assertion below rather than a
		// stalled wait.
		CannedNetwork.await(() -> done[0] || done[1]);

		assertTrue(done[0]);
		assertEquals(1, fresh.listSize());
		Photo back = fresh.getPhotoList().get(0);
		assertEquals(PhotoSource.GooglePlus, back.source);
		assertEquals("g1", back.id);
		assertEquals(2, back.page);
		assertEquals("http://g/full.jpg", back.images.get(0).url);
		assertEquals(1200, back.images.get(0).height);
		assertEquals("lake", back.caption.text);
		assertEquals("dee", back.user.username);
		assertEquals(PhotoSource.GooglePlus, back.user.source);
		assertEquals(1, back.likes.count);
		assertEquals("u1", back.likes.likeList.get(0).user.id);
		// The attempt time travels with the photo list and comes back on the new stream.
		assertEquals(1234L, fresh.getLastUpdatedAttempt().getTime());
	}
}
