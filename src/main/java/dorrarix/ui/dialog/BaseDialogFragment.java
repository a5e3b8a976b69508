/*
 * Gives DialogFragment subclasses a helper that turns an AlertDialog.Builder into a dialog that
 * back or an outside touch can close. Its show overloads start a transaction and hand the fragment
 * to DialogFragment.show under the fixed tag "dialog".
 */
package dorrarix.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Base class for all dialogs implemented as DialogFragment.
 */
public class BaseDialogFragment extends DialogFragment {
	
	protected Dialog createCancellableDialog(AlertDialog.Builder builder) {
		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public void show(FragmentManager manager) {
		FragmentTransaction ft = manager.beginTransaction();
		show(ft);
	}

	public void show(FragmentTransaction transaction) {
		final String dialogTag = "dialog";
		show(transaction, dialogTag);
	}	

}
