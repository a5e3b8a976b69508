/*
 * Exercises DropboxPhotos sign-in, account saving and restoring, folder listing and folder
 * photostreams, with DropboxAPI's root property pointing at a temporary folder laid out in setUp.
 * signIn hands a token bundle to processLoginBundle and waits for the listener's result. The other
 * tests then work with the signed-in instance. NewProcess.reset clears in-memory state, so an
 * instance created after it must rebuild sign-in from what AccountManager saved.
 */
package dorrarix.photos.dropbox;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorrarix.dayframe.CannedNetwork;
import dorrarix.dayframe.CannedNetwork.Feed;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.dropbox.DropboxPhotostream;
import dorrarix.photos.AccountManager;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.dropbox.callback.OnEntryListListener;
import dorrarix.photos.folder.model.Entry;
import dorrarix.photos.model.Account;
import dorrarix.photos.model.Photo;

/**
 * Dropbox through the app's DropboxPhotos, over the Dropbox stand-in's local folder: the tokens
 * of a finished web login sign the user in and survive a restart; folders are browsed and a
 * folder stream loads its photos.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxPhotosTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PhotoApp app;

	@Before
	public void setUp() throws Exception {
		// The reset at the start of each test makes the unauthenticated check in signIn hold.
		NewProcess.reset();
		app = (PhotoApp) RuntimeEnvironment.getApplication();
		File root = tmp.getRoot();
		// Cleared in tearDown so later tests do not read this folder.
		System.setProperty(DropboxAPI.ROOT_PROPERTY, root.getAbsolutePath());
		// Layout: Trips holds a.jpg, b.png, readme.txt and a subfolder Old with c.jpg, and x.jpg
		// sits at the root. All files are empty.
		new File(root, "Trips/Old").mkdirs();
		for (String name : new String[] { "Trips/a.jpg", "Trips/b.png", "Trips/readme.txt", "Trips/Old/c.jpg", "x.jpg" }) {
			new File(root, name).createNewFile();
		}
	}

	@After
	public void tearDown() {
		System.clearProperty(DropboxAPI.ROOT_PROPERTY);
	}

	private DropboxPhotos signIn() {
		DropboxPhotos dropbox = DropboxPhotostream.getDropboxPhotos(app);
		assertFalse(dropbox.isAuthenticated());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle tokens = new Bundle();
		tokens.putString("ACCESS_TOKEN", "tok");
		tokens.putString("ACCESS_SECRET", "sec");
		// A one-element array so the anonymous listener can write the result. It stays null until
		// a callback runs, which is the condition await polls for.
		final Boolean[] result = new Boolean[1];
		dropbox.processLoginBundle(activity, tokens, new AuthorizeListener() {
			@Override
			public void onSuccess(boolean isAuthorized) {
				result[0] = true;
			}

			@Override
			public void onFailure(int statusCode, String errorMsg, Exception e) {
				result[0] = false;
			}
		});
		CannedNetwork.await(() -> result[0] != null);
		assertTrue(result[0]);
		return dropbox;
	}

	@Test
	public void signInIsSavedAndRestored() throws Exception {
		assertTrue(signIn().isAuthenticated());
		// Exactly one Dropbox account is saved, holding the access token from the bundle and a
		// user.
		List<Account> saved = AccountManager.getInstance(app).getAccounts(PhotoSource.Dropbox);
		assertEquals(1, saved.size());
		assertEquals("tok", saved.get(0).accessToken);
		assertNotNull(saved.get(0).getUser());

		// After the reset, getDropboxPhotos must restore sign-in from the saved account, with the
		// same user GUID.
		NewProcess.reset();
		DropboxPhotos restored = DropboxPhotostream.getDropboxPhotos(app);
		assertTrue(restored.isAuthenticated());
		assertEquals(saved.get(0).getUser().getGUID(), restored.getUser().getGUID());

		// Logout clears both the authentication and the saved Dropbox accounts.
		restored.logout();
		assertFalse(restored.isAuthenticated());
		assertEquals(0, AccountManager.getInstance(app).getAccounts(PhotoSource.Dropbox).size());
	}

	@Test
	public void browsesFoldersAndLoadsAFolderStream() throws Exception {
		DropboxPhotos dropbox = signIn();
		final List<DropboxAPI.Entry> listed = new ArrayList<DropboxAPI.Entry>();
		// Set by either callback, so a failed listing also ends the wait and then fails the size
		// check.
		final boolean[] done = new boolean[1];
		dropbox.getFolders("/", new OnEntryListListener() {
			@Override
			public void onSuccess(List<DropboxAPI.Entry> entries) {
				listed.addAll(entries);
				done[0] = true;
			}

			@Override
			public void onFailure(int code, String message, Exception e) {
				done[0] = true;
			}
		});
		CannedNetwork.await(() -> done[0]);
		// The root lists two entries, the Trips folder first and x.jpg second. Trips counts 2 of
		// its three files, which leaves out readme.txt, and 1 folder, Old.
		assertEquals(2, listed.size());
		Entry trips = new Entry(listed.get(0));
		assertEquals("/Trips", trips.getPath());
		assertTrue(trips.isDir());
		assertEquals(2, trips.getNoOfFiles());
		assertEquals(1, trips.getNoOfFolder());
		assertEquals("/x.jpg", listed.get(1).path);

		Photostream stream = PhotostreamFactory.createPhotostream(app, DropboxPhotostream.getJson("/Trips"));
		Feed feed = CannedNetwork.load(app, stream);
		assertFalse(feed.failed);
		// The /Trips stream holds two photos, a.jpg and b.png, so neither readme.txt nor Old/c.jpg
		// is included.
		assertEquals(2, stream.listSize());
		Photo a = stream.getPhotoList().get(0);
		assertEquals(PhotoSource.Dropbox, a.source);
		// The photo's image URL is the xl thumbnail of its path, and its user id is the signed-in
		// user's GUID.
		assertEquals("https://api-content.dropbox.com/1/thumbnails/dropbox/Trips/a.jpg?size=xl", a.images.get(0).url);
		assertEquals(dropbox.getUser().getGUID(), a.user.id);

		// a folder that is gone is reported as a failed load
		Feed gone = CannedNetwork.load(app, PhotostreamFactory.createPhotostream(app, DropboxPhotostream.getJson("/Gone")));
		assertTrue(gone.failed);
	}

	@Test
	public void streamWithoutFolderPathHasAKey() throws Exception {
		// Needs no sign-in: a stream built with a null folder path still gets a key and differs
		// from the /Trips stream.
		Photostream root = PhotostreamFactory.createPhotostream(app, DropboxPhotostream.getJson(null));
		Photostream trips = PhotostreamFactory.createPhotostream(app, DropboxPhotostream.getJson("/Trips"));
		assertNotNull(root.getKey());
		assertFalse(root.equals(trips));
	}
}
