/*
 * Callback contract for dialog events: cancellation and the positive and negative button clicks.
 */
package dorrarix.ui.dialog.listeners;

import android.content.DialogInterface;

public interface OnDialogClickListener {
    void onCancel(DialogInterface dialog);
    void onPostiveClick(DialogInterface dialog, int which);
    void onNegativeClick(DialogInterface dialog, int which);
}
