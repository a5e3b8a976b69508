/*
 * Shows a dialog for picking a brightness percentage. The value passed to the constructor seeds
 * both the seek bar and the label. Moving the bar rounds the progress down to a multiple of 5 and
 * shows it. Set hands the last value to the listener and Cancel calls onCancel, and each then
 * dismisses the dialog. With the no-argument constructor the listener is null, so both buttons
 * only dismiss.
 */
package dorrarix.dayframe.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.ui.dialog.BaseDialogFragment;

/**
 * Brightness picker as a DialogFragment: the dialog_brightness seek bar, snapped to steps of 5
 * percent, with set and cancel buttons.
 */
public class BrightnessDialogFragment extends BaseDialogFragment {

    protected TextView mCurrProgress;
    /**
     * The value reported on Set. It starts as the constructor value without rounding, so 47 shows
     * "47%" and is reported as 47 if the bar is never moved.
     */
    protected int mNewBrightness;
    protected SeekBar mSeekBar;
    protected Button mSet;
    protected Button mCancel;

    /**
     * Null when the no-argument constructor was used, which is why both click handlers check it.
     */
    BrightnessListener mListener;

    public BrightnessDialogFragment(int brightness, BrightnessListener listener) {
        super();
        mNewBrightness = brightness;
        mListener = listener;
    }

    public BrightnessDialogFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.brightness);
        View view = inflater.inflate(R.layout.dialog_brightness, container, false);

        mSet = (Button) view.findViewById(R.id.set);
        mCancel = (Button) view.findViewById(R.id.cancel);
        mCurrProgress = (TextView) view.findViewById(R.id.currProgress);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
        // The progress is set before the change listener is attached, so the initial value is not
        // rounded here.
        mSeekBar.setProgress(mNewBrightness);
        mCurrProgress.setText(mNewBrightness + "%");
        mSeekBar.setOnSeekBarChangeListener(localListener);

        mSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != mListener)
                    mListener.onSet(mNewBrightness);
                dismiss();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != mListener)
                    mListener.onCancel();
                dismiss();
            }
        });

        return view;
    }

    protected SeekBar.OnSeekBarChangeListener localListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Rounds down to a step of 5. For example, 47 / 5.0f = 9.4, the cast truncates it to
            // 9, and 9 * 5 = 45; 100 stays 100. It reads getProgress() rather than the progress
            // argument.
            mNewBrightness = ((int) (seekBar.getProgress() / 5.0f)) * 5;
            mCurrProgress.setText(mNewBrightness + "%");
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // Applies the same rounding again when the drag ends, so the stored value and the
            // label agree.
            mNewBrightness = ((int) (seekBar.getProgress() / 5.0f)) * 5;
            mCurrProgress.setText(mNewBrightness + "%");
        }
    };

    /**
     * onSet receives mNewBrightness at the moment Set is tapped.
     */
    public interface BrightnessListener {

        public void onSet(int newBrightness);

        public void onCancel();
    }
}
