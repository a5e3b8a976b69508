/*
 * Steps the screen brightness to the next entry of a user-configured list of percent values,
 * wrapping to the first entry after the last, where "Auto" stands for automatic mode.
 * changeBrightness finds the entry that matches the current system state and picks the next one.
 * It then writes the system settings and the window brightness, clears any stored night-brightness
 * data and announces the change. The activity finishes 30 ms later on a background thread.
 */
package dorrarix.switches.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import dorrarix.switches.BrightnessDataStore;
import dorrarix.switches.SwitchManager;
import dorrarix.switches.activities.preferences.BrightnessPreference;
import dorrarix.util.L;

public class BrightnessHiddenActivity extends Activity {

	/**
	 * Created in onCreate before changeBrightness runs, and used only to drop the stored
	 * brightness data after each step.
	 */
	private BrightnessDataStore mDataStore;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		L.d("BrightnessHiddenActivity");
		mDataStore = new BrightnessDataStore(this);
		changeBrightness();
	}
	
	private void changeBrightness()
	{
         try {
        	 boolean autoBrightOn = false;
        	 ContentResolver cr = this.getContentResolver();
             if (Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE , -1) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                  autoBrightOn = true;
             }
             int brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
             int currentIndex = getCurrentBrightnessIndex(brightness, autoBrightOn);
             String[] values = BrightnessPreference.getValuesFromPref(this);
             // Example with {"Auto","100","50"}: a manual level of 127 matches index 2, the last
             // entry, so the step wraps to 0, "Auto". A level of 255 matches index 1 exactly, so
             // the step moves on to index 2.
             int newIndex = currentIndex;
             // at the last step, wrap around to the first one
             if(values.length-1 == currentIndex) {
            	 newIndex = 0;
             }
             else if(!values[currentIndex].equals("Auto")) {
            	 // A numeric entry that does not exactly equal the current level is reused rather
            	 // than passed. With {"100","50","10"} and a level of 200, index 1 (127) is found,
            	 // so the first press snaps to 50%.
            	 int tempBrightnessValue = getBrightnessFromPercent(values[currentIndex]);
            	 if (tempBrightnessValue == brightness) {
            		 newIndex = currentIndex + 1;
            	 }
             }
             else {
            	 // From an "Auto" entry the step always advances, because the last-index case was
            	 // already handled above.
            	 newIndex = currentIndex + 1;
             }
             // Leaves automatic mode first so the manual level written below takes effect; the
             // "Auto" branch turns automatic mode back on.
             if(autoBrightOn) {
            	 Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE ,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
             }
             
             if (values[newIndex].equals("Auto")) {
            	 Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            	 SwitchManager.announceBrightnessChange(getApplicationContext());
             }
             else {
            	 int newBrightness = getBrightnessFromPercent(values[newIndex]);
            	 Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, newBrightness);
            	 
            	 SwitchManager.announceBrightnessChange(getApplicationContext());
            	 WindowManager.LayoutParams lp = getWindow().getAttributes();
            	 // Same 0..1 window fraction: 50% gives 127/255, about 0.5.
            	 lp.screenBrightness = newBrightness / 255.0f;
            	 getWindow().setAttributes(lp);
             }
             // After any step the night-brightness data is discarded, so the next night toggle
             // takes its "turn on" path instead of restoring an older level.
             mDataStore.removeBrightnessData();
         } catch (Exception e) {
             e.printStackTrace();
         }
         // Finishes from a background thread after 30 ms, even when the step above threw.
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
	 * Scans the list in order. In automatic mode it returns the first "Auto" entry; otherwise it
	 * returns the first numeric entry whose level is at or below brightness. It returns 0 when
	 * nothing matches, so with descending entries it picks the nearest entry at or below the
	 * current level.
	 */
	private int getCurrentBrightnessIndex(int brightness, boolean autoBrightnessOn){
		int index = 0;
		String[] values = BrightnessPreference.getValuesFromPref(this);
		for(int i=0;i<values.length;i++) {
			if (autoBrightnessOn) {
				if(values[i].equals("Auto")) {
					index = i;
					break;
				}
			}
			else {
				if(!values[i].equals("Auto")) {
					// parseInt throws on a non-numeric entry other than "Auto", and
					// changeBrightness's catch then ends the step.
					int preferenceBrightness = Integer.parseInt(values[i]);
					if(brightness >= getBrightnessFromPercent(preferenceBrightness)) {
						index = i;
						break;
					}
				}
			}
		}
		return index;
	}
	
	/**
	 * "Auto" maps to level 1, and any other entry goes through the percent conversion.
	 */
	private int getBrightnessFromPercent(String percent){
		if (percent.equals("Auto")) {
			return 1;
		}
		else {
			int percentInt = Integer.parseInt(percent);
			return getBrightnessFromPercent(percentInt);
		}
	}
	
	/**
	 * Converts a percent to the 0..255 range with integer division: 50 gives 12750/100 = 127, 15
	 * gives 38 and 100 gives 255.
	 */
	private int getBrightnessFromPercent(int percent){
		return (255*percent)/100;
	}
}
