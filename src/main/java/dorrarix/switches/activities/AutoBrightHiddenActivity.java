/*
 * Flips the system screen-brightness mode between automatic and manual each time the activity is
 * created, then writes the current brightness level back, announces the change through
 * SwitchManager and closes itself after a short delay. The whole toggle runs from onCreate, so the
 * activity shows nothing of its own, and the window's brightness is set to the same level so the
 * change is visible at once.
 */
package dorrarix.switches.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import dorrarix.switches.SwitchManager;
import dorrarix.util.L;

public class AutoBrightHiddenActivity extends Activity {

	/**
	 * Values stored under the system brightness-mode key: 1 means automatic, 0 means manual.
	 */
	public static final int SCREEN_MODE_AUTO = 1;
	public static final int SCREEN_MODE_MANUAL = 0;
	public static final String SCREEN_BRIGHTNESS_MODE = "screen_brightness_mode";
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		toggleBrightness();
	}
	
	private void toggleBrightness()
	{
         try {
        	 boolean autoBrightOn = false;
        	 ContentResolver cr = this.getContentResolver();
             // A missing setting reads as -1, which is not SCREEN_MODE_AUTO, so an unset mode
             // counts as manual and is switched to automatic.
             if (Settings.System.getInt(cr, SCREEN_BRIGHTNESS_MODE , -1) == SCREEN_MODE_AUTO) {
                  autoBrightOn = true;
             }
             if(autoBrightOn) {
            	 Settings.System.putInt(cr, SCREEN_BRIGHTNESS_MODE ,SCREEN_MODE_MANUAL);
            	 L.d("Disabling auto bright");
             } else {
            	 Settings.System.putInt(cr, SCREEN_BRIGHTNESS_MODE,SCREEN_MODE_AUTO);
            	 L.d("Enabling auto bright");
             }
             // Reading without a default throws if the level is missing, and the catch then skips
             // the announcement and the window update.
             int brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
             Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);          
             
             SwitchManager.announceAutoBrightnessChange(getApplicationContext());
             WindowManager.LayoutParams lp = getWindow().getAttributes();
             // Window brightness is a 0..1 fraction, so a level of 255 becomes 1.0 and 128 becomes
             // about 0.5.
             lp.screenBrightness = brightness / 255.0f;
             getWindow().setAttributes(lp);
         } catch (Exception e) {
             e.printStackTrace();
         }
         // The activity finishes from a background thread after a 30 ms sleep, even when the
         // toggle above threw; an interrupt only ends the wait early.
         final Activity activity = this;
    	 Thread t = new Thread() {
    		 public void run() {
    			try {
    				sleep(30);
    			} catch (InterruptedException e) {
    			}
 				activity.finish();    
    		 }
    	};
		t.start();
	}
}
