/*
 * Callback invoked when an item of a dialog list is clicked.
 */
package dorrarix.ui.dialog.listeners;

import android.content.DialogInterface;

public interface OnListItemClickListener {
	void onClick(DialogInterface dialog, int which);
}
