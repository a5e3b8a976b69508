/*
 * Changes screen brightness from the string extra "extra_brightness" and then closes itself. The
 * value "Auto" switches the system to automatic mode. Any other value is read as a percentage,
 * scaled to 0–255, written to the system setting and applied to this window. Closing is posted
 * from a finally block, so it happens 10 ms later whether or not the change succeeded.
 */
package dorrarix.dayframe.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import dorrarix.util.ExceptionLogger;

public class BrightnessHiddenActivity extends Activity {
	public static final String AUTO = "Auto";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		// Without the extra, nothing is changed and the activity stays open, because only
		// changeBrightnessTo posts finish.
		if (extras!=null && extras.containsKey("extra_brightness"))
			changeBrightnessTo(extras.getString("extra_brightness"));
	}
	
	private void changeBrightnessTo(String amount) {
		try {
			try {
				
				ContentResolver cResolver = getContentResolver();

				boolean isAutoBrightness = false;
				if (Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1) ==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
					isAutoBrightness = true;
				}
				
				if (AUTO.equals(amount)) {
					Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
					return;
				}
				
				int newBrightness = getBrightnessFromPercent(amount);
				
				// Automatic mode is switched off first so that the manual value written next is
				// the one the system uses.
				if (isAutoBrightness) {
					Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					
				}
				Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, newBrightness);
				
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				// Window brightness runs from 0.0 to 1.0, so 127 becomes about 0.498.
				lp.screenBrightness = newBrightness / 255.0f;
				window.setAttributes(lp);
				
			} catch (Exception e) {
				ExceptionLogger.log(e);
				e.printStackTrace();
			}
			
		} finally {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 10);
			
		}
		
	}
	private int getBrightnessFromPercent(String amount) {
		if (AUTO.equals(amount))
			return 1;
		else {
			int percent = Integer.parseInt(amount);
			return getBrightnessFromPercent(percent);			
		}		
	}
	
	/**
	 * Converts a percentage to a brightness value in the range 0-255
	 */
	private int getBrightnessFromPercent(int percent) {
		int maxValue = 255;
		// Integer arithmetic truncates: 50 percent gives 50 * 255 = 12750, then 12750 / 100 = 127.
		return (percent * maxValue)/100;
	}
}
