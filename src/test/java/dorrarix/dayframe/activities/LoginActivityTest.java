/*
 * Drives the sign-in activity under Robolectric against a canned network. For a known source, the
 * activity shows that source's web login fragment; a redirect carrying a token then finishes it
 * with RESULT_OK and stores the account. An unknown source code makes it finish at once with
 * RESULT_CANCELED. Each test builds the activity from an intent whose "Source" extra holds a
 * source code. The second test also rebuilds it from a saved Bundle, to check that a restored
 * login still completes.
 */
package dorrarix.dayframe.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorrarix.dayframe.CannedNetwork;
import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.photos.AccountManager;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.instagram.InstagramLoginFragment;
import dorrarix.photos.model.Account;

/**
 * The sign-in screen opened for a source code: it shows that source's web login, and the redirect
 * with the token signs the user in, saves the account and closes with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void signsInTheSourceItIsGiven() throws Exception {
		CannedNetwork net = CannedNetwork.install();
		// The profile request made after sign-in is answered from this canned body, which is why
		// the saved user id is checked as u9 below.
		net.answer("/users/self?access_token=tok1",
				"{\"data\":{\"id\":\"u9\",\"username\":\"zoe\",\"full_name\":\"Zoe Q\",\"profile_picture\":\"http://ig/z.jpg\"}}");
		PhotoApp app = (PhotoApp) RuntimeEnvironment.getApplication();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		intent.putExtra("Source", PhotoSource.Instagram.getCode());
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		InstagramLoginFragment login = (InstagramLoginFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_layout);
		final WebView web = (WebView) login.getView().findViewById(R.id.webView);
		// The web view client is set asynchronously, so the test waits for it before reading the
		// loaded address or simulating a page start.
		CannedNetwork.await(() -> shadowOf(web).getWebViewClient() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://api.instagram.com/oauth/authorize/"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A page start at the redirect address with access_token=tok1 in its fragment completes
		// the sign-in. The canned profile is then fetched and the activity finishes on the UI
		// thread, hence the wait.
		client.onPageStarted(web, "YOUR_INSTAGRAM_REDIRECT_URI#access_token=tok1", null);
		CannedNetwork.await(() -> activity.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Success is checked in three places: the API manager's Instagram client, the token of the
		// single stored account, and the user id taken from the canned profile.
		assertTrue(PhotoAPIManager.getInstance(app).getInstagram().isAuthenticated());
		List<Account> saved = AccountManager.getInstance(app).getAccounts(PhotoSource.Instagram);
		assertEquals(1, saved.size());
		assertEquals("tok1", saved.get(0).accessToken);
		assertEquals("u9", saved.get(0).getUser().getGUID());
	}

	@Test
	public void aLoginRestoredAfterItsProcessStoppedStartsAgain() throws Exception {
		CannedNetwork net = CannedNetwork.install();
		net.answer("/users/self?access_token=tok2", "{\"data\":{\"id\":\"u8\",\"username\":\"yan\"}}");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		intent.putExtra("Source", PhotoSource.Instagram.getCode());
		Bundle saved = new Bundle();
		// Saving the first activity's state gives the Bundle kept after the process stops. The
		// second build gets only that Bundle, with no kept non-configuration instance, so a new
		// login fragment replaces the restored one.
		Robolectric.buildActivity(LoginActivity.class, intent).setup().saveInstanceState(saved);

		// the system builds the activity again from its saved state alone
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup(saved).get();
		InstagramLoginFragment login = (InstagramLoginFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_layout);
		final WebView web = (WebView) login.getView().findViewById(R.id.webView);
		CannedNetwork.await(() -> shadowOf(web).getWebViewClient() != null);
		shadowOf(web).getWebViewClient().onPageStarted(web, "YOUR_INSTAGRAM_REDIRECT_URI#access_token=tok2", null);
		CannedNetwork.await(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void unknownSourceClosesWithoutSignIn() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		// A code that matches no source makes onCreate finish before any login screen is added,
		// leaving the RESULT_CANCELED that was set at its start.
		intent.putExtra("Source", "nosuchsource");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
