/*
 * Shows a single-line text prompt whose title, hint and OK label default to search wording unless
 * passed in. OK rejects empty input with a toast and keeps the keyboard up. Otherwise it hides the
 * keyboard and hands the dialog and the trimmed text to the callback; OK itself does not dismiss.
 * An optional text watcher warns when the last typed character is not a letter or digit.
 */
package dorrarix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.lib.R;
import dorrarix.util.Util;

public class InputDialog extends Dialog {
	
	public interface OnOKClickListener {
		void OnClick(Dialog dialog, String userInput);
	}
	public static final String TAG = "InputDialog";
	protected Button mPositive;
	protected Button mCancel;
	protected TextView mInputText;
	protected EditText mUserInput;	
	protected String mTitle;
	protected String mHintText;
	protected String mPositiveText;
	protected OnOKClickListener mOkClickListener;
	protected boolean mUseTextWatcher = false;
	protected String mInputTitleText;

	public InputDialog(Context context, OnOKClickListener okClickListener) {
		super(context);
		this.mOkClickListener = okClickListener;
		// Defaults are read here; the longer constructors overwrite them after chaining.
		mTitle = context.getString(R.string.search);
		mHintText = context.getString(R.string.enter_search_term);
		mPositiveText = context.getString(R.string.search);
	}

	public InputDialog(Context context, String title, String hintText, String okText,
			OnOKClickListener okClickListener) {
		this(context, okClickListener);
		mTitle = title;
		mHintText = hintText;
		mPositiveText = okText;
	}
	
	public InputDialog(Context context, String title, String hintText, String okText,
			OnOKClickListener okClickListener, boolean useTextWatchListener) {
		this(context, title, hintText, okText, okClickListener);
		mUseTextWatcher = useTextWatchListener;
	}	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_input);
		// Asks the window to keep the soft keyboard visible while the dialog is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		init(getContext());
		setCanceledOnTouchOutside(true);
        setCancelable(true);
	}
	
	/**
	 * Only stores the text, which init reads during creation, so it has to be set before the
	 * dialog is first shown.
	 */
	public Dialog setInputTitleText(String inputTitle) {
		mInputTitleText = inputTitle;
		return this;
	}
	
	public Dialog setInputTitleText(int inputTitleId) {
		mInputTitleText = getContext().getString(inputTitleId);
		return this;
	}
	
	private void init(Context ctx) {
		// Initialize view components
    	mPositive = (Button) findViewById(R.id.ok);
    	mPositive.setText(mPositiveText);
    	mCancel = (Button) findViewById(R.id.cancel);
    	mUserInput = (EditText) findViewById(R.id.userInput);
    	mUserInput.setHint(mHintText);
    	setTitle(mTitle);
    	
    	Util.showVirtualKeyboard(getContext(), mUserInput);

    	// Set positive button listener
		mPositive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String input = mUserInput.getText().toString();
				// isEmpty catches only length 0, so input of "   " passes and reaches the callback
				// as an empty string after trimming.
				if (TextUtils.isEmpty(input)) {
					Toast.makeText(getContext(), getContext().getString(R.string.error_msg_empty_search_term), Toast.LENGTH_SHORT).show();
					Util.showVirtualKeyboard(getContext(), mUserInput);
				} else {
					// Hide virtual keyboard
					Util.hideVirtualKeyboard(getContext(), mUserInput);
					mOkClickListener.OnClick(InputDialog.this, input.trim());
				}
			}
		});
		
		// Set negative button listener
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.hideVirtualKeyboard(getContext(), mUserInput);
				dismiss();
			}
		});
			
		// Set text change listener
		if (mUseTextWatcher) {
			
			mUserInput.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					String result = s.toString();


					// Checks only the last character: "#" alone passes because its only '#' is at
					// index 0, but "a#" warns because the last '#' is at index 1, and "ab!" warns
					// too. Character.isLetterOrDigit also accepts accented letters.
					if(result.length() > 0 && !Character.isLetterOrDigit(result.charAt(result.length() -1))) {
						if (!(result.charAt(result.length() -1) == '#' && result.lastIndexOf('#') == 0)) {
							// The text is only warned about, not altered.
							Util.makeToast(ctx, R.string.invalid_characters, Toast.LENGTH_SHORT);
						}
					}

					if (!s.toString().equals(result)) {
						mUserInput.setText(result);
						mUserInput.setSelection(result.length());
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		
		// the input title view is never bound, so skip it when absent
		if(!TextUtils.isEmpty(mInputTitleText) && mInputText != null) {
			mInputText.setText(mInputTitleText);
		}
		

	}
}
