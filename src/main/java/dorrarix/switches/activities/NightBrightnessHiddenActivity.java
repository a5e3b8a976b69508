/*
 * Toggles night brightness on and off. Turning it on saves the current level, and whether
 * automatic mode was on, in BrightnessDataStore; it then switches to manual mode and sets the
 * night percent from PrefsUtil. Turning it off restores from the stored data and clears it.
 * Whether data is stored is the only on/off state, so other code that clears it also turns night
 * mode off as far as this class is concerned.
 */
package dorrarix.switches.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import dorrarix.switches.BrightnessDataStore;
import dorrarix.switches.SwitchManager;
import dorrarix.util.L;
import dorrarix.util.PrefsUtil;

public class NightBrightnessHiddenActivity extends Activity {

	BrightnessDataStore mDataStore;
	private static final Integer NIGHT_BRIGHTNESS_PERCENT = 15;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDataStore = new BrightnessDataStore(this.getApplicationContext());
		toggleNightBrightness();
	}
	
	private void toggleNightBrightness()
	{
         try {
        	 boolean autoBrightOn = false;
        	 ContentResolver cr = this.getContentResolver();
        	 if(mDataStore.isBrightnessStored()) {
        		 L.d("Night Brightness is active so turn it off");
        		 // The stored level is read before the data is removed.
        		 int brightness = mDataStore.getBrightnessValue();
        		 mDataStore.removeBrightnessData();
        		 // When automatic mode was on, restoring that mode is all that happens; otherwise
        		 // the saved manual level is written back.
        		 if (mDataStore.isAutobrightness()) {
        			 Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE ,Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        			 SwitchManager.announceNightBrightnessChange(getApplicationContext());
        		 }
        		 else {
        			 SwitchManager.announceNightBrightnessChange(getApplicationContext());
        			 setBrightness(cr, brightness);
        		 }
        	 }
        	 else {
        		 L.d("Night Brightness is off so turn it on");
        		 // A missing mode setting reads as -1 and counts as manual.
        		 if (Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE , -1) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
        			 autoBrightOn = true;
        		 }
        		 // Reading without a default throws if the level is missing, and saveBrightness is
        		 // then never reached, so night mode stays off.
        		 int brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        		 mDataStore.saveBrightness(autoBrightOn, brightness);
        		 Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        		 SwitchManager.announceNightBrightnessChange(getApplicationContext());
        		 // With the preference at 15%, the level set is 255*15/100 = 38.
        		 setBrightness(cr, getBrightnessFromPercent(PrefsUtil.getNightBrightness(this)));
        	 }
         } catch (Exception e) {
             e.printStackTrace();
         }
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
	
	/**
	 * Writes the system level and sets this window's brightness to the same 0..1 fraction so the
	 * change shows at once.
	 */
	private void setBrightness(ContentResolver cr, int brightness){
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness / 255.0f;
		getWindow().setAttributes(lp);
	}
	
	private int getBrightnessFromPercent(int percent){
		return (255*percent)/100;
	}
}
