/*
 * Shows a prime upsell message with a decline button and a purchase button, and logs each choice
 * under the id given at construction. The constructor asks the IAP helper to check prime status
 * and then installs the listener below, whose positive button starts the upgrade.
 */
package dorrarix.dayframe.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import dorrarix.dayframe.R;
import dorrarix.dayframe.helper.DayframeIAPHelper;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.ui.dialog.MessageAlertDialog;
import dorrarix.ui.dialog.listeners.OnDialogClickListener;
import dorrarix.util.ExceptionLogger;

public class PrimeAlertDialog extends MessageAlertDialog {

    protected String mId;
    protected DayframeIAPHelper mIAPHelper;


    public PrimeAlertDialog(Context context, String id, DayframeIAPHelper iahelper) {

        super(context, R.string.prime_alert_title, R.string.prime_alert_summary, R.string.promo_no, R.string.purchase);


        mId = id;
        mIAPHelper = iahelper;
        mIAPHelper.checkPrimeIAP(true);


        // mPrimeDialogListener is a field initializer. Java runs it after super() returns and
        // before this line, so the listener passed here is already built.
        setListener(mPrimeDialogListener);
    }

    OnDialogClickListener mPrimeDialogListener = new OnDialogClickListener() {

        /**
         * Called when the dialog is canceled
         * @param dialog
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            DayframeAnalyticsUtil.logPrimeDialogClick(mId, "cancel");
        }

        /**
         * Called when the negative button is clicked
         * @param dialog
         * @param which
         */
        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            // Cancelling and the negative button both log as "cancel", and only this path calls
            // dismiss explicitly.
            DayframeAnalyticsUtil.logPrimeDialogClick(mId, "cancel");
            dismiss();
        }

        /**
         * Called when the positive button is clicked
         * @param dialog
         * @param which
         */
        @Override
        public void onPostiveClick(DialogInterface dialog, int which) {
            DayframeAnalyticsUtil.logPrimeDialogClick(mId, "positive");
            // Any exception from the upgrade call is logged and swallowed, so the button click
            // does not throw.
            try {
                mIAPHelper.upgradeToPrime();
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }
    };
}
