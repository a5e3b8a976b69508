/*
 * Checks that AccountManager keeps accounts per photo source and per user, and that sign-in and
 * sign-out through the photostreams follow what it stores. NewProcess.reset() is used as a process
 * restart, after which authentication must come only from the saved accounts. The dropbox.root
 * system property points Dropbox at a temporary folder for each test. Both setUp and tearDown
 * reset, so no test inherits or leaves behind in-memory state.
 */
package dorrarix.photos;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.instagram.InstagramPhotostream;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.dropbox.model.DropboxAccount;
import dorrarix.photos.dropbox.model.DropboxUser;
import dorrarix.photos.instagram.model.InstagramAccount;
import dorrarix.photos.instagram.model.InstagramUser;
import dorrarix.photos.model.Account;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
	@Rule
	public TemporaryFolder dropboxRoot = new TemporaryFolder();
	PhotoApp app;

	@Before
	public void setUp() throws Exception {
		NewProcess.reset();
		// Set before any Dropbox stream is created, so that anything reading the property sees
		// this test's folder; tearDown clears it.
		System.setProperty("dropbox.root", dropboxRoot.getRoot().getPath());
		app = (PhotoApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("dropbox.root");
		NewProcess.reset();
	}

	@Test
	public void signInIsKeptAcrossRestartAndSignOutDropsIt() throws Exception {
		// A real activity is needed to host the login fragment.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Photostream dropbox = PhotostreamFactory.createPhotostream(app, PhotoSource.Dropbox);
		assertFalse(dropbox.isAuthenticated());

		final CountDownLatch signedIn = new CountDownLatch(1);
		// Success counts the latch down; failure does nothing, so a failed sign-in shows up as the
		// await below timing out.
		LoginFragment login = dropbox.getLoginFragment(activity, new AuthorizeListener() {
			@Override
			public void onSuccess(boolean isAuthorized) {
				signedIn.countDown();
			}

			@Override
			public void onFailure(int statusCode, String errorMsg, Exception e) {
			}
		});
		// the login page hands back the tokens it got
		Bundle tokens = new Bundle();
		tokens.putString("ACCESS_TOKEN", "token");
		tokens.putString("ACCESS_SECRET", "secret");
		// Reflection reaches the fragment's private mListener, so the tokens can be delivered
		// without a login page, under the ACCESS_TOKEN and ACCESS_SECRET keys.
		Field listener = LoginFragment.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((LoginFragment.LoginListener) listener.get(login)).onComplete(tokens);
		// The success callback may not come on the test thread, hence the latch; await returns
		// false after 20 seconds without success.
		assertTrue(signedIn.await(20, TimeUnit.SECONDS));

		List<Account> accounts = AccountManager.getInstance(app).getAccounts(PhotoSource.Dropbox);
		assertEquals(1, accounts.size());
		assertEquals("token", accounts.get(0).accessToken);
		assertEquals("secret", accounts.get(0).tokenSecret);
		assertTrue(dropbox.isAuthenticated());

		// a new process signs in with the saved account
		NewProcess.reset();
		// After the reset no in-memory sign-in is left, so this stream can be authenticated only
		// from the saved account.
		Photostream again = PhotostreamFactory.createPhotostream(app, PhotoSource.Dropbox);
		assertTrue(again.isAuthenticated());

		again.logout();
		assertFalse(again.isAuthenticated());
		// Logging out removes the stored account too, which is why the restart below comes back
		// signed out.
		assertTrue(AccountManager.getInstance(app).getAccounts(PhotoSource.Dropbox).isEmpty());
		NewProcess.reset();
		assertFalse(PhotostreamFactory.createPhotostream(app, PhotoSource.Dropbox).isAuthenticated());
	}

	@Test
	public void signingOutAndInAgainInOneProcessFollowsTheSavedAccount() throws Exception {
		InstagramAccount account = new InstagramAccount();
		InstagramUser user = new InstagramUser();
		user.id = "7";
		account.user = user;
		account.accessToken = "token";
		AccountManager.getInstance(app).save(account);
		assertTrue(InstagramPhotostream.isAuthenticated(app));

		InstagramPhotostream.logOut(app);
		assertFalse(InstagramPhotostream.isAuthenticated(app));

		// a sign-in saves the account it got
		AccountManager.getInstance(app).save(account);
		// Saving the same account again after logOut restores authentication within one process,
		// so isAuthenticated follows the store and not an earlier sign-out.
		assertTrue(InstagramPhotostream.isAuthenticated(app));
	}

	/**
	 * Builds a Dropbox account for a user id and token; a null token is enough for removal, which
	 * the last test shows is matched by user.
	 */
	static DropboxAccount account(long uid, String token) {
		DropboxAccount a = new DropboxAccount();
		DropboxUser u = new DropboxUser();
		u.uid = uid;
		a.user = u;
		a.accessToken = token;
		return a;
	}

	@Test
	public void accountsAreKeptPerSourceAndUser() throws Exception {
		AccountManager am = AccountManager.getInstance(app);
		// the first sync marks the store as synced among the account entries
		ShadowLooper.idleMainLooper();
		assertTrue(am.mDataStore.hasSyncedOnce());
		am.save(account(1, "a"));
		am.save(account(2, "b"));
		// A second save for user 1 replaces that user's token, so two accounts remain, not three.
		am.save(account(1, "a2"));

		List<Account> accounts = am.getAccounts(PhotoSource.Dropbox);
		assertEquals(2, accounts.size());
		for (Account a : accounts) {
			assertEquals(((DropboxUser) a.getUser()).uid == 1 ? "a2" : "b", a.accessToken);
		}
		assertTrue(am.getAccounts(PhotoSource.Flickr).isEmpty());

		// Only the user id is given here, and the account with the stored token "a2" is still
		// removed.
		am.remove(account(1, null));
		accounts = am.getAccounts(PhotoSource.Dropbox);
		assertEquals(1, accounts.size());
		assertEquals(2, ((DropboxUser) accounts.get(0).getUser()).uid);
	}
}
