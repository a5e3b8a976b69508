package dorrarix.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.lib.R;
import dorrarix.util.Util;

@Deprecated
/**
 * Deprecated; use InputDialogFragment instead.
 */
public class InputDialog extends Dialog {
	
	/**
	 * Read only in onCreate, so it has to be set through the constructor before the dialog is
	 * shown.
	 */
	protected boolean mUseTextWatcher = false;
	protected String mTitle, mHintText, mPositiveText;
    protected String mInputTitleText;
    protected TextView mInputText;
	protected Button mPositive, mCancel;
	protected EditText mUserInput;
	protected OnOKClickListener mOkClickListener;
	
	public interface OnOKClickListener{
		public void OnClick(Dialog dialog, String userInput);
	}
	
	
	/**
	 * This alerts dialog uses default values for the title, hint text, and text for the positive button 
	 * @param context
	 * @param listener
	 */
	public InputDialog(Context context, OnOKClickListener listener) {
		super(context);
		
		mOkClickListener = listener;
		mTitle = context.getString(R.string.search);
		mHintText = context.getString(R.string.enter_search_term);
		mPositiveText = context.getString(R.string.search);
	}
	
	/**
	 * @param context
	 * @param listener
	 * @param title
	 * @param hintText
	 * @param positiveText
	 */
	public InputDialog(Context context, String title, String hintText, String positiveText, OnOKClickListener listener) {
		this(context, listener);
		
		mTitle = title;
		mHintText = hintText;
		mPositiveText = positiveText;
	}
	
	/**
	 * 
	 * @param context
	 * @param listener
	 * @param title
	 * @param hintText
	 * @param positiveText
	 * @param bUseTextWatcher whether or not to detect non-alpha numeric keyboard input
	 */
	public InputDialog(Context context, String title, String hintText, String positiveText, OnOKClickListener listener, boolean bUseTextWatcher) {
		this(context, title, hintText, positiveText, listener);
		
		mUseTextWatcher = bUseTextWatcher;
	}
	
	/**
	 * Must run after setContentView, because every findViewById here needs the dialog_input
	 * layout.
	 */
	private void init(final Context ctx) {
		mPositive = (Button)findViewById(R.id.ok);
		mPositive.setText(mPositiveText);
		
		mCancel = (Button)findViewById(R.id.cancel);
		mUserInput = (EditText)findViewById(R.id.userInput);
		mUserInput.setHint(mHintText);
		
		setTitle(mTitle);
		
		//show virtual keyboard
		Util.showVirtualKeyboard(getContext(), mUserInput);
		
		mPositive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String input = mUserInput.getText().toString();

				// Empty input keeps the dialog open and brings back the keyboard; only non-empty
				// input reaches the listener, and only after trimming.
				if (TextUtils.isEmpty(input)) {
					Toast.makeText(getContext(), getContext().getString(R.string.error_msg_empty_search_term), Toast.LENGTH_SHORT).show();
					//show virtual keyboard
					Util.showVirtualKeyboard(getContext(), mUserInput);
					
				}else{
					//Hide virtual keyboard
					Util.hideVirtualKeyboard(getContext(), mUserInput);
					
					// The dialog is not dismissed here; closing it is left to the listener.
					mOkClickListener.OnClick(InputDialog.this, input.trim());
				}
				
			}
		});
		
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Hide virtual keyboard
				Util.hideVirtualKeyboard(getContext(), mUserInput);

				InputDialog.this.dismiss();
			}
		});
		
		if (mUseTextWatcher) {		
			mUserInput.addTextChangedListener(new TextWatcher() {
		        @Override
		           public void afterTextChanged(Editable s) {}

		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		        	String input = s.toString();
		        	
		        	// Warns when the last typed character is neither a letter nor a digit. A '#'
		        	// is accepted only when it is the first '#' in the text, so "#tag" passes,
		        	// while "a#" and "##" each warn. The text is never changed.
		        	if (input.length() > 0 && 
		        		!Character.isLetterOrDigit(input.charAt(input.length() - 1)) &&
		        		((input.charAt(input.length() - 1) == '#' && input.lastIndexOf('#') != 0)
		        		|| input.charAt(input.length() - 1) != '#')) {
		        		Util.makeToast(ctx, R.string.invalid_characters, Toast.LENGTH_SHORT);
		        	}
		            // input is always built from s, so this check is never true and the text is
		            // never rewritten.
		            if (!s.toString().equals(input)) {
			            mUserInput.setText(input);
			            mUserInput.setSelection(input.length());
		            }
		        }
		    });
		}
		
		// mInputText is never assigned in this class, so the text is shown only when a subclass
		// sets it first.
		if (mInputText != null && !TextUtils.isEmpty(mInputTitleText)) {
			mInputText.setText(mInputTitleText);
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  
        setContentView(R.layout.dialog_input);

		// The width of the dialog is 80% of the screen width
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For example, a 1080 px wide screen gives an 864 px wide dialog.
		int dialogWidth = (int) (metrics.widthPixels * 0.80);
		getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

		//Make virtual keyboard pop up when the dialog pop up
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		init(getContext());
		
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }
	
	/**
	 * Takes effect only when called before the dialog is first shown, because init reads the value
	 * once, in onCreate.
	 */
	public Dialog setInputTitleText(int textid){
        this.mInputTitleText = getContext().getString(textid);
        return this;
	}

	
	public Dialog setInputTitleText(String text){
        mInputTitleText = text;
        return this;
	}
}
