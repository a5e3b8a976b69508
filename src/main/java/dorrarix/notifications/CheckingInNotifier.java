package dorrarix.notifications;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import dorrarix.lib.R;
import dorrarix.util.DataStore;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

/**
 * Asks the user, after the app has been opened a few times, whether they enjoy it: "yes" opens
 * the app's store page to rate it, "no" asks for feedback, "not right now" asks again later.
 * Once answered it is not shown again.
 */
public class CheckingInNotifier {
	/**
	 * Triggers event/action on various points of the notifier's lifecycle
	 */
	public interface CheckingInNotiferListener {
		public void popupShown();

		public void popupNotShown();

		/**
		 * @param buttonId "yes", "no" or "later"
		 * @param buttonText the button's label
		 */
		public void buttonClicked(String buttonId, String buttonText);

		/**
		 * The user does not enjoy the app and may send feedback.
		 */
		public void sendFeedbackClicked();
	}

	/**
	 * App opens counted before the popup shows: more for a new user, who has had less time with
	 * the app.
	 */
	public static final int OPENS_BEFORE_POPUP = 3;
	public static final int OPENS_BEFORE_POPUP_NEW_USER = 6;

	protected static final String ACTIVITY_OPEN_COUNT_KEY = "activityOpenCount";
	protected static final String ANSWERED_KEY = "answered";

	protected CheckingInNotiferListener mListener;
	protected DataStore mDataStore;
	protected Notifier.NotificationPrefs mPrefs;
	protected String mPrefName;

	/**
	 * The data store and the preferences both open the store named prefName, so their keys must
	 * stay distinct.
	 */
	public CheckingInNotifier(Context ctx, CheckingInNotiferListener listener, String prefName) {
		mListener = listener;
		mPrefName = prefName;
		mDataStore = new SharedPrefDataStore(ctx, prefName);
		mPrefs = getPrefs(ctx);
	}

	public Notifier.NotificationPrefs getPrefs(Context ctx) {
		return new Notifier.NotificationPrefs(ctx, mPrefName);
	}

	/**
	 * Counts this app open and shows the popup once enough opens are counted.
	 */
	public void attemptToShowPopup(Context ctx, String appName, boolean isNewUser) {
		// Opens are counted only while shouldShow holds, so the count freezes once the popup is
		// answered or notifications are off.
		if (shouldShow()) {
			int count = getAcitivtyOpenCount() + 1;
			saveAcitivtyOpenCount(count);

			// The threshold is picked on each call. For example, a user who is not new sees the
			// popup on the 3rd counted open, a new user on the 6th. Dismissing the dialog without
			// a button leaves the count at or above the threshold, so the next open shows it
			// again.
			if (count >= (isNewUser ? OPENS_BEFORE_POPUP_NEW_USER : OPENS_BEFORE_POPUP)) {
				showPopup(ctx, appName);
				return;
			}
		}

		if (mListener != null) {
			mListener.popupNotShown();
		}
	}

	/**
	 * True while notifications are on and the popup has not been answered.
	 */
	protected boolean shouldShow() {
		return mPrefs.isNotificationsEnabled() && !mDataStore.getBoolean(ANSWERED_KEY, false);
	}

	protected int getAcitivtyOpenCount() {
		return mDataStore.getInt(ACTIVITY_OPEN_COUNT_KEY, 0);
	}

	protected void saveAcitivtyOpenCount(int count) {
		mDataStore.putInt(ACTIVITY_OPEN_COUNT_KEY, count);
	}

	protected void showPopup(final Context ctx, String appName) {
		final String yes = ctx.getString(R.string.yes);
		final String no = ctx.getString(R.string.no);
		final String later = ctx.getString(R.string.not_right_now);

		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setTitle(appName);
		alert.setMessage(ctx.getString(R.string.checking_in_question, appName));

		alert.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Marked answered before the store page opens, so it stays answered even when no
				// app can open the link.
				mDataStore.putBoolean(ANSWERED_KEY, true);
				if (mListener != null) {
					mListener.buttonClicked("yes", yes);
				}
				openStorePage(ctx);
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDataStore.putBoolean(ANSWERED_KEY, true);
				if (mListener != null) {
					mListener.buttonClicked("no", no);
					mListener.sendFeedbackClicked();
				}
				dialog.dismiss();
			}
		});

		// Asks again after as many opens as the first time.
		alert.setNeutralButton(later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ANSWERED_KEY stays false, so counting resumes from zero on the next open.
				saveAcitivtyOpenCount(0);
				if (mListener != null) {
					mListener.buttonClicked("later", later);
				}
				dialog.dismiss();
			}
		});

		alert.create().show();

		// Fires as soon as the dialog is up, before any button is pressed.
		if (mListener != null) {
			mListener.popupShown();
		}
	}

	protected void openStorePage(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.getGooglePlayLink(ctx.getPackageName())));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// A missing store app is only logged; the listener has already heard "yes".
			L.e("no app for %s", intent.getData().toString());
		}
	}
}
