package dorrarix.photos.dropbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import dorrarix.photos.base.PhotoAPI;

/**
 * Dropbox web sign-in. The login runs in a DropboxDialog; the result is a Bundle holding
 * "ACCESS_TOKEN" and "ACCESS_SECRET".
 */
public class Dropbox {

	protected String mAppKey;
	protected String mAppSecret;
	protected String mCallback;

	/**
	 * The listener of the last authorize call, for a result that comes back through
	 * authorizeCallback instead of the dialog.
	 */
	protected DropboxDialog.DialogListener mPendingListener;

	public Dropbox(String appKey, String appSecret, String callback) {
		mAppKey = appKey;
		mAppSecret = appSecret;
		mCallback = callback;
	}

	/**
	 * Opens the login dialog over the activity; it reports to the listener when done.
	 */
	public void authorize(Activity activity, DropboxDialog.DialogListener listener) {
		// Stored before the dialog starts so authorizeCallback can finish this sign-in. A later
		// authorize replaces it.
		mPendingListener = listener;
		// The dialog starts and shows itself from its constructor, so no reference is kept.
		new DropboxDialog(activity, listener, mAppKey, mAppSecret, mCallback);
	}

	/**
	 * Same as authorize(Activity, listener): the dialog is shown over the activity that holds the
	 * fragment.
	 */
	public void authorize(Activity activity, Fragment fragment, DropboxDialog.DialogListener listener) {
		authorize(activity, listener);
	}

	/**
	 * Finishes a pending sign-in from an Intent whose extras carry the token pair: onComplete with
	 * the extras when "ACCESS_TOKEN" is there, onFailure otherwise. Without a pending sign-in the
	 * intent is ignored.
	 */
	public void authorizeCallback(Intent intent) {
		// Cleared before use, so a listener hears at most one result from here, and a repeated
		// intent is ignored.
		DropboxDialog.DialogListener listener = mPendingListener;
		mPendingListener = null;
		if (listener == null) {
			return;
		}
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null && extras.getString("ACCESS_TOKEN") != null) {
			listener.onComplete(extras);
		} else {
			listener.onFailure(PhotoAPI.CODE_AUTH_ERROR, PhotoAPI.MSG_AUTH_ERROR);
		}
	}
}
