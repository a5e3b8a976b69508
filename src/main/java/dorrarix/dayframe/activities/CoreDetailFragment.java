/*
 * Gives detail fragments two ready-made dialogs: a yes/no confirmation and a single-choice list
 * with a cancel button. The overloads that take resource ids resolve them with getString, and the
 * items-only overload passes a null title. Each dialog is built on the host activity and handed to
 * showAlertDialog, so the base class tracks it as the current dialog and dismisses it when the
 * configuration changes.
 */
package dorrarix.dayframe.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import dorrarix.dayframe.R;
import dorrarix.util.L;

public class CoreDetailFragment extends CoreFragment {
	protected boolean mShowAsDetailFragment;
	public static final String TAG = CoreDetailFragment.class.getSimpleName();
	
	/**
	 * Android re-creates fragments through this no-argument constructor, so mShowAsDetailFragment
	 * is false after re-creation unless something sets it again.
	 */
	public CoreDetailFragment() {
	}

	public CoreDetailFragment(boolean asDetailFragment) {
		super(asDetailFragment);
		mShowAsDetailFragment = asDetailFragment;
	}
	
	@Override
	protected void applyConfigurationChanges(boolean newIsInLandscapeMode) {
		L.d("landscapeMode: %s", newIsInLandscapeMode);
		if (!mShowAsDetailFragment && newIsInLandscapeMode && !mIsPaused) {
		}
		
	}
	
	
	public void showDialog(String text, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(text);
		builder.setPositiveButton(getString(R.string.yes), listener);
		// The empty "no" handler relies on AlertDialog closing itself when a button is pressed.
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		showAlertDialog(builder);
	}
	
	public void showDialog(int resId, CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
		showDialog(getString(resId), items, checkedItem, listener);
	}
	
	public void showDialog(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
		showDialog(null, items, checkedItem, listener);
	}
	
	public void showDialog(int messageId, DialogInterface.OnClickListener listener) {
		showDialog(getString(messageId), listener);
	}
	
	/**
	 * Presents a single choice alert dialog
	 */
	public void showDialog(String title, CharSequence[] items, 
			int checkedItem, DialogInterface.OnClickListener onSelectListener) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		
		alert.setTitle(title);
		// Picking an item calls onSelectListener with the item's index; the dialog stays open
		// until that listener or cancel dismisses it.
		alert.setSingleChoiceItems(items, checkedItem, onSelectListener);
		
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		showAlertDialog(alert);
	}
	
	
}
