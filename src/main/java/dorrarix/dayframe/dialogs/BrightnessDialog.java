/*
 * A plain Dialog for picking a brightness percentage with a seek bar, in steps of five. The
 * constructor stores the starting value. onCreate sets the layout and then calls init, which binds
 * the views and listeners. The seek bar listener rounds and displays the value, and the Set button
 * hands it to the listener before closing.
 */
package dorrarix.dayframe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import dorrarix.dayframe.R;

@Deprecated
public class BrightnessDialog extends Dialog {

    protected TextView mCurrProgress;
    /**
     * Current choice in percent. It starts as the value passed in, or 0 from the short
     * constructor, and is a multiple of five once the seek bar has moved.
     */
    protected int mNewBrightness;
    protected SeekBar mSeekBar;
    protected Button mSet;
    protected Button mCancel;

    BrightnessListener mListener;

    public BrightnessDialog(Context context, BrightnessListener listener) {
        this(context, 0, listener);
    }

    public BrightnessDialog(Context context, int curr, BrightnessListener listener) {
        super(context);
        mListener = listener;
        mNewBrightness = curr;
    }

    /**
     * Looks views up in the dialog's content, so setContentView must run first; onCreate calls it
     * last for that reason.
     */
    private void init(Context context) {
        this.mSet = (Button) findViewById(R.id.set);
        this.mCancel = (Button) findViewById(R.id.cancel);
        this.mCurrProgress = (TextView) findViewById(R.id.currProgress);
        this.mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        this.mSeekBar.setProgress(mNewBrightness);
        this.mCurrProgress.setText(mNewBrightness+"%");
        this.mSeekBar.setOnSeekBarChangeListener(localListener);

        this.mSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if(null != mListener)
                    mListener.onSet(mNewBrightness);
                dismiss();
            }
        });
        this.mCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    protected SeekBar.OnSeekBarChangeListener localListener = new SeekBar.OnSeekBarChangeListener(){
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Rounds down to a multiple of five: progress 47 gives 47 / 5.0 = 9.4, cast to 9,
            // times 5 = 45.
            mNewBrightness = ((int) (seekBar.getProgress() / 5.0f)) * 5;
            mCurrProgress.setText(mNewBrightness + "%");
        }
        public void onStartTrackingTouch(SeekBar seekBar) { }
        public void onStopTrackingTouch(SeekBar seekBar) {
            mNewBrightness = ((int) (seekBar.getProgress()/5.0f)) * 5;
            mCurrProgress.setText(mNewBrightness + "%");
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Set Brightness");
        setContentView(R.layout.dialog_brightness);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        init(getContext());
    }

    /**
     * onSet receives the chosen percentage when Set is pressed; the Cancel button here only
     * dismisses.
     */
    public interface BrightnessListener {

        public void onSet(int newBrightness);

        public void onCancel();
    }
}
