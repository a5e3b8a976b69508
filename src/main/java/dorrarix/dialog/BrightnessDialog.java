/*
 * Shows a brightness picker with a seek bar snapped to steps of 5, a percent label and Set/Cancel
 * buttons. The chosen value lives in mNewBrightness. It starts from the constructor value and the
 * seek-bar listener updates it on every change. It reaches the listener only when Set is tapped.
 */
package dorrarix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import dorrarix.lib.R;

public class BrightnessDialog extends Dialog {
	
    public interface BrightnessListener {
		public void onSet(int brightness);
		public void onCancel();
	}
	
	protected Button mSet;
	protected Button mCancel;
	protected TextView mCurrProgress;
	protected SeekBar mSeekBar;
	/**
	 * Becomes a multiple of 5 once the bar moves; before that it holds the constructor value
	 * unchanged.
	 */
	protected int mNewBrightness;
	BrightnessListener mListener;
	
	protected SeekBar.OnSeekBarChangeListener localListener = new SeekBar.OnSeekBarChangeListener() {		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {		
			mNewBrightness = ((int)(seekBar.getProgress() / 5.0f)) * 5;
			mCurrProgress.setText("" + mNewBrightness + "%");
		}		
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}		
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Rounds down to a multiple of 5: progress 47 gives 47 / 5.0 = 9.4, truncated to 9,
			// times 5 = 45.
			mNewBrightness = ((int)(seekBar.getProgress() / 5.0f)) * 5;
			mCurrProgress.setText("" + mNewBrightness + "%");
		}
	};
	
	public BrightnessDialog(Context context, int defBrightness, BrightnessListener listener) {
		super(context);
		mListener = listener;
		mNewBrightness = defBrightness;
	}
	
	public BrightnessDialog(Context context, BrightnessListener listener) {
		this(context, 0, listener);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Set Brightness");
        setContentView(R.layout.dialog_brightness);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        
        // Views exist only after setContentView, so binding must follow it.
        init(getContext());
    }
    
    private void init(Context ctx) {         	
		mSet = (Button) findViewById(R.id.set);
    	mCancel = (Button) findViewById(R.id.cancel);
    	mCurrProgress = (TextView) findViewById(R.id.currProgress);
    	mSeekBar = (SeekBar) findViewById(R.id.seekBar);
    	
    	// The listener is attached only afterwards, so this initial value is shown as given, not
    	// snapped to a step of 5.
    	mSeekBar.setProgress(mNewBrightness);
    	mCurrProgress.setText("" + mNewBrightness + "%");
    	
    	// initialize seekbar listener
    	mSeekBar.setOnSeekBarChangeListener(localListener);
    	
    	// set button listeners
    	mSet.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				if(mListener != null) {
					mListener.onSet(mNewBrightness);
				}
				// Dismisses whether or not a listener was supplied.
				dismiss();
			}
		});
    	
    	mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				dismiss();
			}
		});
	}
}
