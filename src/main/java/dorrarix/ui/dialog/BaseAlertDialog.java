/*
 * A cancelable alert-dialog base. Its show() builds a separate AlertDialog from getBuilder() and
 * shows that one rather than this instance. Subclasses set their content by overriding
 * getBuilder() and extending the builder returned by super.
 */
package dorrarix.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

public class BaseAlertDialog extends AlertDialog {
	protected BaseAlertDialog(Context context) {
		super(context);
		this.setCancelable(true);
	}
	
	protected BaseAlertDialog(Context context, int theme) {
		super(context, theme);
		this.setCancelable(true);
	}

	protected Builder getBuilder() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		// Make it cancelable
		builder.setCancelable(true);

		return builder;
	}

	@Override
	public void show() {
		// The created dialog is a new instance, so settings made on this object do not carry over
		// to it.
		AlertDialog dialog = getBuilder().create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

}
