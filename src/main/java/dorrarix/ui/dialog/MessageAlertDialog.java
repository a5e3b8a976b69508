/*
 * Shows a message dialog whose title, body text and two button labels all come from string
 * resource ids given at construction. getBuilder() adds these to the base builder. Positive,
 * negative and cancel events go to an optional listener set with setListener.
 */
package dorrarix.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import dorrarix.lib.R;
import dorrarix.ui.dialog.listeners.OnDialogClickListener;

public class MessageAlertDialog extends BaseAlertDialog {
	protected int mDescriptionRes;
	protected int mTitleRes;
	protected int mPosBtnRes;
	protected int mNegBtnRes;
	
	protected OnDialogClickListener mListener;
	
	/**
	 * The negative label id comes before the positive one in both constructors.
	 */
	public MessageAlertDialog(Context context, int titleRes, int descriptionRes, int negBtnRes, int posBtnRes){
		super(context);
		mTitleRes = titleRes;
		mDescriptionRes = descriptionRes;
		mPosBtnRes = posBtnRes;
		mNegBtnRes = negBtnRes;
		
	}

	protected MessageAlertDialog(Context context, int theme, int titleRes,int descriptionRes, int negBtnRes, int posBtnRes) {
		super(context, theme);
		mTitleRes = titleRes;
		mDescriptionRes = descriptionRes;
		mPosBtnRes = posBtnRes;
		mNegBtnRes = negBtnRes;
	}
	
	@Override
	protected Builder getBuilder() {
		AlertDialog.Builder builder = super.getBuilder();
		
		builder.setTitle(getContext().getString(mTitleRes));

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view  = inflater.inflate(R.layout.dialog_message, null);

		TextView text = (TextView) view.findViewById(R.id.text);
		// The int overload of setText resolves mDescriptionRes as a string resource.
		text.setText(mDescriptionRes);

		builder.setView(view);

		builder.setPositiveButton(getContext().getString(mPosBtnRes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The listener is read at click time, not when the builder is made, so setListener
				// may be called any time before the click. With no listener the button only closes
				// the dialog.
				if(mListener != null){
					mListener.onPostiveClick(dialog, which);
				}
			}
		});
		// Cancel covers back and outside touches; the negative button reports through
		// onNegativeClick instead.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	           public void onCancel(DialogInterface dialog) {
	               if(mListener != null){
	               	mListener.onCancel(dialog);
	               }
	           }
		});
		
		builder.setNegativeButton(getContext().getString(mNegBtnRes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(mListener != null){
					mListener.onNegativeClick(dialog, which);
				}
			}
		});
		return builder;
	}
	
	
	public void setListener(OnDialogClickListener listener){
		mListener = listener;
	}
}
