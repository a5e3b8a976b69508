/*
 * An alert that shows a random message from MESSAGES and offers an upgrade after a cast
 * disconnect. show() lets it appear only when more than a day has passed since the previous call.
 * The click listener starts the upgrade or closes the dialog, and each choice is logged to
 * analytics.
 */
package dorrarix.dayframe.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import dorrarix.dayframe.R;
import dorrarix.dayframe.helper.DayframeIAPHelper;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.ui.dialog.RandomMessageAlertDialog;
import dorrarix.ui.dialog.listeners.OnDialogClickListener;
import dorrarix.util.ExceptionLogger;

/**
 * Shown when the Chromecast disconnects; offers an upgrade,
 * at most once a day.
 */
public class CastDisconnectAlertDialog extends RandomMessageAlertDialog {

	public static final int[] MESSAGES =
			new int[] {
					R.string.reminder_summary,
					R.string.reminder_summary_2,
					R.string.reminder_summary_3,
			};

	/**
	 * Static, so the one-day limit spans every instance in the process; the starting value of 0
	 * lets the first call show.
	 */
	protected static long mLastShow = 0;
	protected Activity mActivity;
	public static final String TAG = CastDisconnectAlertDialog.class.getSimpleName();
	/**
	 * 24 * 60 = 1440 minutes, the same one-day span that show() checks in milliseconds.
	 */
	public static final int MIN_TIME_BETWEEN_MESSAGES = 24 * 60; //minutes

	protected DayframeIAPHelper mIAPHelper;

	public CastDisconnectAlertDialog(Context context, DayframeIAPHelper iapHelper) {
		super(context,
				R.string.chromecast_disconnected_title,
				MESSAGES,
				R.string.close,
				R.string.upgrade_now);
		mIAPHelper = iapHelper;
		setListener(mDisconnectDialogListener);
	}

	@Override
	public void show() {
		// 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int.
		final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
		if (System.currentTimeMillis() - mLastShow > ONE_DAY_IN_MILLIS) {
			super.show();
		}
		// Updated even when showing was skipped, so calls that keep coming less than a day apart
		// keep the dialog hidden.
		mLastShow = System.currentTimeMillis();
	}

	OnDialogClickListener mDisconnectDialogListener = new OnDialogClickListener() {

		public void onPostiveClick(DialogInterface dialog, int which) {
			try {
				// An upgrade failure is logged and swallowed, so the analytics event below is
				// still recorded.
				mIAPHelper.upgradeToPrime();
			} catch (Exception e) {
				ExceptionLogger.log(e);
			}
			DayframeAnalyticsUtil.logCastDisconnectDialogClick("prime");
		}

		public void onNegativeClick(DialogInterface dialog, int which) {
			CastDisconnectAlertDialog.this.dismiss();
			DayframeAnalyticsUtil.logCastDisconnectDialogClick("cancel");
		}

		public void onCancel(DialogInterface dialog) {
			DayframeAnalyticsUtil.logCastDisconnectDialogClick("cancel");
		}
	};
}
