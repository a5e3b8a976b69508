package dorrarix.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import dorrarix.lib.R;
import dorrarix.util.Util;

/**
 * Dialog fragment for the user to enter text. Includes steps to define the
 * layout, title, button text, and cancel behavior.
 */
public class InputDialogFragment extends BaseDialogFragment {

	public interface OnOKClickListener{
		public void OnClick(DialogFragment dialog, String userInput);
	}
	
	protected String mTitle, mHintText, mPositiveText;
	protected EditText mUserInput;
	protected OnOKClickListener mOkClickListener;
	protected boolean mUseTextWatcher = false;
	
	/**
	 * This alerts dialog uses default values for the title, hint text, and text
	 * for the positive button
	 * 
	 * @param listener
	 */
	public InputDialogFragment(OnOKClickListener listener) {
		// Null fields are filled with search defaults in onCreateDialog, because no Context is
		// available at construction time.
		mOkClickListener = listener;
		mTitle = null;
		mHintText = null;
		mPositiveText = null;
	}

	/**
	 * Initialize with customized title, hint text, and text for the positive
	 * button
	 * 
	 * @param title
	 * @param hintText
	 * @param positiveText
	 * @param listener
	 */
	public InputDialogFragment(String title, String hintText, String positiveText, OnOKClickListener listener) {
		this(listener);
		mTitle = title;
		mHintText = hintText;
		mPositiveText = positiveText;
	}
	
	/**
	 * 
	 * @param title
	 * @param hintText
	 * @param positiveText
	 * @param listener
	 * @param bUseTextWatcher whether or not to detect non-alpha numeric keyboard input
	 */
	public InputDialogFragment(String title, String hintText, String positiveText, OnOKClickListener listener, boolean bUseTextWatcher) {
		this(title, hintText, positiveText, listener);
		
		mUseTextWatcher = bUseTextWatcher;
	}

	/**
	 * Used by the framework to re-create the dialog: the texts come back from the saved state, the
	 * listener does not, so OK then only closes the dialog.
	 */
	public InputDialogFragment() {
		this(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("texts", new String[] { mTitle, mHintText, mPositiveText });
	}

	/**
	 * Call only after mUserInput has been inflated. A warning is shown when the last character is
	 * neither a letter nor a digit and is not the first '#', so "#tag" passes but "a#" warns.
	 */
	private void checkForBadCharacters() {
		if (mUseTextWatcher) {
			mUserInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String input = s.toString();

					if (input.length() > 0
							&& !Character.isLetterOrDigit(input
									.charAt(input.length() - 1))
							&& ((input.charAt(input.length() - 1) == '#'
									&& input.lastIndexOf('#') != 0)
							|| input.charAt(input.length() - 1) != '#')) {
						Util.makeToast(getActivity(), R.string.invalid_characters, Toast.LENGTH_SHORT);
					}
					// input is always equal to s.toString(), so this branch never runs.
					if (!s.toString().equals(input)) {
						mUserInput.setText(input);
						mUserInput.setSelection(input.length());
					}
				}
			});
		}
	}

	/**
	 * Uses getString, so this method needs the fragment to be attached to an activity.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String[] texts = savedInstanceState.getStringArray("texts");
			mTitle = texts[0];
			mHintText = texts[1];
			mPositiveText = texts[2];
		}
		// check if default params needed
		if (null == mPositiveText) {
			mPositiveText = getString(R.string.search);
		}
		if (null == mTitle) {
			mTitle = getString(R.string.search);
		}
		if (null == mHintText) {
			mHintText = getString(R.string.enter_search_term);
		}

		// inflate content for the dialog
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.fragment_dialog_input, null);
		mUserInput = (EditText) view.findViewById(R.id.userInput);
		mUserInput.setHint(mHintText);
		checkForBadCharacters();

		// create and return the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mTitle)
				.setView(view)
				.setPositiveButton(mPositiveText, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
						String input = mUserInput.getText().toString();
						// An AlertDialog button closes the dialog even when the input is empty, so
						// the toast and keyboard show after the dialog has gone.
						if (TextUtils.isEmpty(input)) {
							Toast.makeText(getActivity(),
								getString(R.string.error_msg_empty_search_term),
								Toast.LENGTH_SHORT)
								.show();
							//show virtual keyboard
							Util.showVirtualKeyboard(getActivity(), mUserInput);
						}else{							
							//Hide virtual keyboard
							Util.hideVirtualKeyboard(getActivity(), mUserInput);
							// The trimmed text is passed on; whitespace-only input still counts as
							// non-empty and reaches the listener as an empty string.
							if (mOkClickListener != null) {
								mOkClickListener.OnClick(InputDialogFragment.this, input.trim());
							}
						}
					}
				})
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	    //Hide virtual keyboard
		        	   Util.hideVirtualKeyboard(getActivity(), mUserInput);
		        	   InputDialogFragment.this.dismiss();

		           }
		       });

		return createCancellableDialog(builder);
	}

}
