/*
 * Lets the user choose a night brightness percent with a seek bar. init loads the saved value from
 * PrefsUtil into the bar, and the listener keeps the label and mNewBrightness in step with it. OK
 * saves the value and applies it at once if night brightness is active, meaning
 * BrightnessDataStore holds data. It then returns RESULT_OK with a "needPreferencesUpdate" flag
 * and closes, while Cancel closes without saving.
 */
package dorrarix.switches.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import dorrarix.switches.BrightnessDataStore;
import dorrarix.switches.R;
import dorrarix.switches.SwitchManager;
import dorrarix.util.PrefsUtil;

public class DialogNightBrightness extends Activity {

	protected Button mOk;
	protected Button mCancel;
	protected TextView mNightBrightness;
	protected SeekBar mSeekBar;
	/**
	 * Percent that OK will save. It starts as the saved preference and afterwards changes only
	 * when a drag ends, never below 1.
	 */
	protected int mNewBrightness;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.brightness_night_preference));
		setContentView(R.layout.dialog_night_brightness);
		init(this);
	}
	
	protected SeekBar.OnSeekBarChangeListener mListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Progress is read only on release, so OK uses the last released position, with 0
			// raised to 1.
			mNewBrightness = seekBar.getProgress();
			// Can't have zero in the brightness
			if (mNewBrightness < 1)
				mNewBrightness = 1;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The label shows the same floor of 1% that the saved value gets.
			int brightness = progress < 1 ? 1 : progress;
			mNightBrightness.setText(brightness + "%");

		}
	};
	
	private void init(final Context ctx){
		mOk = (Button) findViewById(R.id.ok);
		mCancel = (Button) findViewById(R.id.cancel);
		mNightBrightness = (TextView) findViewById(R.id.night_brightness);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		// The listener is attached before setProgress below, so the initial progress change can
		// fill in the label.
		mSeekBar.setOnSeekBarChangeListener(mListener);
		
		mNewBrightness = PrefsUtil.getNightBrightness(ctx);
		mSeekBar.setProgress(mNewBrightness);
		
		mOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PrefsUtil.saveNightBrightness(ctx, mNewBrightness);
				BrightnessDataStore mDataStore = new BrightnessDataStore(ctx);
				// The new level is applied now only while night brightness is active; otherwise it
				// is just stored for the next time night brightness turns on.
				if(mDataStore.isBrightnessStored()) {
					updateBrightness(ctx,mNewBrightness);
				}
				
				Intent i = new Intent();
				i.putExtra("needPreferencesUpdate", true);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void updateBrightness(Context ctx, int newBrightLevel) {
		ContentResolver cr = getApplicationContext().getContentResolver();
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE ,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// Converts the percent to 0..255: 20% gives 51, and the window then gets 51/255 = 0.2.
		int brightness = (255*newBrightLevel)/100;
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness / 255.0f;
		getWindow().setAttributes(lp);

		// The announcement goes out from a background thread after 50 ms, once the settings and
		// the window have already been updated.
		Thread t = new Thread() {
			public void run() {
				try {
					sleep(50);
				} catch (InterruptedException e) {
				}
				SwitchManager.announceNightBrightnessChange(getApplicationContext());
			}
		};
		t.start();
	}
}
