/*
 * Connects the photo app to Dropbox through the Dropbox Android SDK. It keeps one DropboxAPI
 * session built from the app key and secret, loads saved account tokens into it, runs the login
 * flow and lists folders and image files. Login goes from authorizeUser to the Dropbox dialog and
 * then to processLoginBundle, which stores the tokens in the account and the session before
 * processUserDetail fetches the user on mExecutor and saves it. Each listener-based method wraps
 * its blocking counterpart in a Runnable on mExecutor and reports either the result or the
 * DropboxException to the listener.
 */
package dorrarix.photos.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.dropbox.callback.OnEntryListListener;
import dorrarix.photos.dropbox.callback.PhotoListener;
import dorrarix.photos.dropbox.callback.UserListener;
import dorrarix.photos.dropbox.model.DropboxAccount;
import dorrarix.photos.dropbox.model.DropboxPhoto;
import dorrarix.photos.dropbox.model.DropboxUser;
import dorrarix.photos.model.Account;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DropboxPhotos extends PhotoAPI {

	/**
	 * Shared by every call here; its session holds the app key pair and, once set, the access
	 * token pair that signs requests.
	 */
	protected DropboxAPI<AndroidAuthSession> mDBApi;

	protected String mAppKey;

	protected String mAppSecret;

	protected String mCallBack;

	@Deprecated
	protected Session.AccessType mAccessType;

	public static final String CONTENT_WEB_HOST = "https://api-content.dropbox.com/1/";
	public static final String DEFAULT_WEB_HOST = "www.dropbox.com";

	/**
	 * Upper bound on the number of entries requested in each metadata listing call.
	 */
	public static final int DEFAULT_FILE_LIMIT = 25000;

	protected Dropbox mDropbox;

	public DropboxPhotos(PhotoApp app, DropboxAccount account, String key, String secret, String callback) {
		super(app, account);
		mAppKey = key;
		mAppSecret = secret;
		mCallBack = callback;
		mAccessType = null;
		mDropbox = new Dropbox(mAppKey, mAppSecret, mCallBack);
		AppKeyPair ap = new AppKeyPair(mAppKey, mAppSecret);
		AndroidAuthSession session = new AndroidAuthSession(ap);
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);

		// Tokens are loaded into the session only when both halves are stored, so a half-filled
		// account leaves the session unlinked.
		if (mAccount.accessToken != null && mAccount.tokenSecret != null) {
			setAuthTokens(account);
		}
	}

	@Deprecated
	public DropboxPhotos(PhotoApp app, DropboxAccount account, String key, String secret, String callback, Session.AccessType accessType) {
		this(app, account, key, secret, callback);
		mAccessType = accessType;
	}

	/**
	 * Builds an OAuth 1.0 PLAINTEXT Authorization value whose signature is the encoded app secret,
	 * then an ampersand, then the encoded token secret when a token exists; with no token the
	 * header has no oauth_token and the signature ends in the ampersand.
	 */
	private static String buildOAuthHeader(AppKeyPair appKeys, AccessTokenPair token) {
		StringBuilder auth = new StringBuilder();
		auth.append("OAuth oauth_version=\"1.0\"");
		auth.append(", oauth_signature_method=\"PLAINTEXT\"");
		auth.append(", oauth_consumer_key=\"").append(encode(appKeys.key)).append("\"");
		String signature = encode(appKeys.secret) + "&";
		if (token != null) {
			auth.append(", oauth_token=\"").append(encode(token.key)).append("\"");
			signature += encode(token.secret);
		}
		auth.append(", oauth_signature=\"").append(signature).append("\"");
		return auth.toString();
	}

	/**
	 * Only these five MIME types count as images, compared ignoring case; an entry with no MIME
	 * type, such as a folder, is never an image.
	 */
	public static boolean isImageFile(DropboxAPI.Entry file) {
		return (file.mimeType != null &&
				(file.mimeType.equalsIgnoreCase("image/jpeg")
						|| file.mimeType.equalsIgnoreCase("image/png")
						|| file.mimeType.equalsIgnoreCase("image/gif")
						|| file.mimeType.equalsIgnoreCase("image/bmp")
						|| file.mimeType.equalsIgnoreCase("image/webp")
				));
	}

	public void authorizeCallback(Intent intent) {
		mDropbox.authorizeCallback(intent);

	}

	public void authorizeUser(final Context ctx, final Fragment f, final AuthorizeListener listener) {

		// A caller that is already authenticated gets onSuccess(true) at once with no dialog,
		// while a fresh login ends with onSuccess(false) from processUserDetail.
		if (isAuthenticated()) {
			listener.onSuccess(true);
		} else {
			// Removes every WebView cookie before the dialog opens, so the login page starts
			// without earlier web session cookies.
			clearCookies(ctx);
			mDropbox.authorize((Activity) ctx, f, new DropboxDialog.DialogListener() {
				@Override
				public void onFailure(int code, String errorMsg) {
					listener.onFailure(code, errorMsg, null);
				}

				@Override
				public void onComplete(Bundle bundle) {
					processLoginBundle(ctx, bundle, listener);
				}
			});
		}
	}

	public void authorizeUser(final Context ctx, final AuthorizeListener listener) {
		if (isAuthenticated()) {
			listener.onSuccess(true);
		} else {
			clearCookies(ctx);
			mDropbox.authorize((Activity) ctx, new DropboxDialog.DialogListener() {

				@Override
				public void onComplete(Bundle bundle) {
					processLoginBundle(ctx, bundle, listener);

				}

				@Override
				public void onFailure(int code, String message) {
					listener.onFailure(code, message, null);
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	protected void clearCookies(Context context) {
		// The sync manager instance is created before the cookie manager is used, as older Android
		// versions require.
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
	}

	public LoginFragment createLoginFragment(Context context, AuthorizeListener listener) {
		return new DropboxLoginFragment(this.mAppKey, this.mAppSecret, this.mCallBack, createLoginListener(context, listener));
	}

	public Map<String, String> getAuthHeaders() {
		Map<String, String> ret = new HashMap<String, String>();

		// Uses the session's current key and token pairs, so before tokens are set the header
		// carries only the consumer key.
		String oauthHeader = buildOAuthHeader(mDBApi.getSession().getAppKeyPair(), mDBApi.getSession().getAccessTokenPair());
		// Logs only whether the header is non-empty, keeping its secrets out of the log.
		L.d("oauthHeader built: %s", !oauthHeader.isEmpty());
		ret.put("Authorization", oauthHeader);

		return ret;

	}

	public DropboxUser getDropboxUser() throws DropboxException {

		DropboxAPI.Account account = mDBApi.accountInfo();
		return new DropboxUser(account);

	}

	public void getDropboxUser(final UserListener listener) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					DropboxUser user = getDropboxUser();
					if (listener != null) {
						listener.onSuccess(user);
					}
				} catch (DropboxException e) {
					ExceptionLogger.log(e);
					if (listener != null) {
						listener.onFailure(0, "Could not get user: " + e.getMessage());
					}
				}
			}
		};

		mExecutor.execute(r);
	}

	/**
	 * A null folder yields null rather than an empty list.
	 */
	public List<DropboxAPI.Entry> getFolders(DropboxAPI.Entry folder) throws DropboxException {
		if (folder != null) {
			return getFolders(folder.path);
		}
		return null;
	}

	/**
	 * Returns null for a null or empty path; otherwise it makes one metadata call for the folder
	 * plus one more for each live subfolder, so a folder with three subfolders costs four calls.
	 */
	public List<DropboxAPI.Entry> getFolders(String path) throws DropboxException {
		if (TextUtils.isEmpty(path)) {
			return null;
		}

		List<DropboxAPI.Entry> entries = new ArrayList<DropboxAPI.Entry>();
		DropboxAPI.Entry metadata = mDBApi.metadata(path, DEFAULT_FILE_LIMIT, null, true, null);
		if (metadata.contents != null) {
			for (DropboxAPI.Entry entry : metadata.contents) {
				if (!entry.isDeleted) {
					// Subfolders are returned with their contents filled from a second listing,
					// one level deep; deleted entries and non-image files are dropped.
					if (entry.isDir) {
						// get the contents of the folder

						DropboxAPI.Entry metaEntry = mDBApi.metadata(entry.path, DEFAULT_FILE_LIMIT, null, true, null);

						entry.contents = metaEntry.contents;
						entries.add(entry);
					} else if (isImageFile(entry)) {
						entries.add(entry);
					}
				}
			}
		}

		return entries;
	}

	public void getFolders(DropboxAPI.Entry folder, OnEntryListListener listener) {
		if (folder != null) {
			getFolders(folder.path, listener);
		} else if (listener != null) {
			// A NullPointerException built this way has a null message, so the listener receives a
			// null message and a null throwable.
			listener.onFailure(0, new NullPointerException().getMessage(), null);

		}
	}

	public void getFolders(final String path, final OnEntryListListener listener) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					List<DropboxAPI.Entry> entryList = getFolders(path);
					if (listener != null) {
						listener.onSuccess(entryList);
					}
				} catch (DropboxException e) {
					ExceptionLogger.log(e);
					ExceptionLogger.log("Dropbox unable to load files");
					if (listener != null) {
						listener.onFailure(0, e.getMessage(), e);
					}
				}
			}
		};

		mExecutor.execute(r);
	}

	/**
	 * The request is signed with the session's tokens before it runs; the caller must close the
	 * returned stream, which reads the response body directly.
	 */
	public InputStream getHttpResponse(String absUrl) throws Exception {
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(absUrl);
		mDBApi.getSession().sign(request);
		HttpResponse response = client.execute(request);
		return response.getEntity().getContent();
	}

	/**
	 * Lists only the direct image entries of the path, without recursing, and wraps each in a
	 * DropboxPhoto tied to the current user; a null or empty path gives null.
	 */
	public List<DropboxPhoto> getPhotoList(String path) throws DropboxException {
		if (TextUtils.isEmpty(path)) {
			return null;
		}

		List<DropboxPhoto> entries = new ArrayList<DropboxPhoto>();
		DropboxAPI.Entry metadata = mDBApi.metadata(path, DEFAULT_FILE_LIMIT, null, true, null);
		if (metadata.contents != null) {
			for (DropboxAPI.Entry entry : metadata.contents) {
				if (isImageFile(entry)) {
					entries.add(new DropboxPhoto(entry, getUser()));
				}
			}
		}
		return entries;
	}

	public void getPhotoList(final String path, final PhotoListener listener) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					List<DropboxPhoto> entries = getPhotoList(path);
					if (listener != null) {
						listener.onSuccess(entries);
					}
				} catch (DropboxException e) {
					ExceptionLogger.log(e);
					if (listener != null) {
						listener.onFailure(0, e.getMessage(), e);
					}
				}
			}
		};
		mExecutor.execute(r);
	}

	public AndroidAuthSession getSession() {
		return mDBApi.getSession();
	}

	@Override
	public DropboxUser getUser() {
		return (DropboxUser) super.getUser();
	}

	@Override
	public boolean isAuthenticated() {
		// All three must hold: the base class state, a stored token secret and a linked session.
		return (super.isAuthenticated() && getTokenSecret() != null && mDBApi.getSession().isLinked());
	}

	@Override
	public void logout() {
		super.logout();
		// The base logout runs first, then the session's token pair is dropped so later calls are
		// unsigned.
		mDBApi.getSession().unlink();
	}

	@Override
	protected void processLoginBundle(Context context, Bundle args, AuthorizeListener listener) {
		Dialog dialog = getProgressDialog(context);
		dialog.show();
		// The dialog bundle carries the tokens under these two keys, and either may be null if
		// missing.
		String accessToken = args.getString("ACCESS_TOKEN");
		String tokenSecret = args.getString("ACCESS_SECRET");
		L.d("Dropbox accessToken received: %s", accessToken != null);
		L.d("Dropbox tokenSecret received: %s", tokenSecret != null);
		// Both the account and the session must hold the tokens before processUserDetail runs,
		// since its accountInfo call is signed with the session tokens.
		setAccount(accessToken, tokenSecret);
		setAuthTokens(getAccount());

		processUserDetail(listener, dialog);
	}

	public void processUserDetail(final AuthorizeListener listener, final Dialog dialog) {
		Runnable r = new Runnable() {

			@Override
			public void run() {

				try {
					DropboxUser user = getDropboxUser();
					// If no user comes back the account is not saved, yet the listener still gets
					// onSuccess(false).
					if (user != null) {
						saveAccount(getAccessToken(), getTokenSecret(), user);
					}
				} catch (DropboxException e) {
					// A failed user lookup is logged, the dialog is dismissed and the listener
					// reports the failure.
					ExceptionLogger.log(e);
					dismissDialog(dialog);
					listener.onFailure(0, "Could not get user: " + e.getMessage(), null);
					return;
				}

				dismissDialog(dialog);
				listener.onSuccess(false);
			}
		};

		mExecutor.execute(r);
	}

	/**
	 * Overwrites any token pair already in the session; null tokens in the account are passed
	 * through as they are.
	 */
	public void setAuthTokens(Account account) {
		AccessTokenPair ap = new AccessTokenPair(account.accessToken, account.tokenSecret);
		mDBApi.getSession().setAccessTokenPair(ap);
	}

}
