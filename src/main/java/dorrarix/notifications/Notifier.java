package dorrarix.notifications;

import android.content.Context;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Base of the notifiers that fetch a JSON document from a server. Keeps the notifier's state in a
 * data store and the user's choice of notifications in a preferences store.
 */
public class Notifier {
	/**
	 * Told the outcome of checkForUpdate, on the thread that fetched the document.
	 */
	public interface NotifierListener {
		public void onSuccess(Context ctx, JSONObject json);

		public void onError();
	}

	/**
	 * Whether the user wants this notifier's notifications, kept in a shared-preferences file.
	 */
	public static class NotificationPrefs {
		public static final String NOTIFICATIONS_ENABLED_KEY = "notificationsEnabled";

		protected SharedPrefDataStore mStore;

		public NotificationPrefs(Context ctx, String prefName) {
			mStore = new SharedPrefDataStore(ctx, prefName);
		}

		/**
		 * On until the user turns it off.
		 */
		public boolean isNotificationsEnabled() {
			return mStore.getBoolean(NOTIFICATIONS_ENABLED_KEY, true);
		}

		public void setNotificationsEnabled(boolean enabled) {
			mStore.putBoolean(NOTIFICATIONS_ENABLED_KEY, enabled);
		}
	}

	protected String mDataStoreName;
	protected String mPrefName;
	protected String mUrl;
	protected NotificationPrefs mPrefs;

	/**
	 * @param dataStoreName name of the store of the notifier's state
	 * @param prefName name of the store of the user's notification preference
	 * @param url where checkForUpdate fetches the JSON document
	 */
	public Notifier(Context ctx, String dataStoreName, String prefName, String url) {
		mDataStoreName = dataStoreName;
		mPrefName = prefName;
		mUrl = url;
		// getPrefs is overridable and runs inside this constructor, so an override sees subclass
		// fields before they are initialised.
		mPrefs = getPrefs(ctx);
	}

	public NotificationPrefs getPrefs(Context ctx) {
		return new NotificationPrefs(ctx, mPrefName);
	}

	public SharedPrefDataStore getDataStore(Context ctx) {
		return new SharedPrefDataStore(ctx, mDataStoreName);
	}

	/**
	 * Fetches the JSON document at the notifier's url on a new thread; the listener hears
	 * onSuccess with it, or onError when it can't be fetched or parsed.
	 */
	public void checkForUpdate(final Context ctx, final NotifierListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				try {
					// Every failure ends in onError, whether it is a network error, a non-200
					// status or a body that is not a JSON object (such as an array).
					json = new JSONObject(fetch(mUrl));
				} catch (Exception e) {
					L.e("could not fetch %s: %s", mUrl, e.getMessage());
					ExceptionLogger.log(e);
				}

				if (json == null) {
					// Exactly one of onError or onSuccess is called per check, on this background
					// thread.
					listener.onError();
				} else {
					listener.onSuccess(ctx, json);
				}
			}
		}).start();
	}

	protected String fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Only 200 counts as success; other 2xx codes are thrown as errors too.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			is.close();
			// The body is decoded as UTF-8 whatever the response's Content-Type says.
			return out.toString("UTF-8");
		} finally {
			// Runs on both the success and the throw path.
			conn.disconnect();
		}
	}
}
