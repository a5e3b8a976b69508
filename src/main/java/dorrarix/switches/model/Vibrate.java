/*
 * Reports and toggles the ringer vibrate setting through AudioManager. Vibrate counts as on when
 * the ringer vibrate setting is on or the ringer mode is vibrate. getState caches that answer in
 * the static mState until a fresh read. Toggling flips the vibrate setting, changes the ringer
 * mode when the silent switch is on, and then announces the ringer change.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.media.AudioManager;

import dorrarix.switches.R;
import dorrarix.switches.SwitchManager;
import dorrarix.switches.SwitchesFactory;

public class Vibrate extends SwitchModel {
	
	// Class constants
	public static final String ID = "vibrate";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_VIBRATE";
	public static final String STATE_CHANGED = "dorrarix.switches.VIBRATE_STATE_CHANGED";
	protected static Boolean mState = null;
	
	@Override
	public int getState(Context ctx, boolean checkFresh) {
		// toggle never updates mState, so a cached read after toggling returns the old value until
		// checkFresh is passed.
		if(checkFresh || mState == null){
			mState = isVibrateOn(ctx);
		}
		if(mState){
			return 1;
		} else {
			return -1;
		}
	}
	
	@Override
	public boolean toggle(Context content) {
		AudioManager audioManager = (AudioManager)content.getSystemService(Context.AUDIO_SERVICE);
		// Reads live state rather than mState so the flip follows the system.
		if(this.isVibrateOn(content)){
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
			// With silent on, turning vibrate off moves the ringer to silent and turning it on
			// moves it to vibrate. With silent off, the ringer mode is left alone.
			if(SwitchesFactory.getSwitch("silent").getState(content, true) == 1){
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
		} else {
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
			if(SwitchesFactory.getSwitch("silent").getState(content, true) == 1){
				audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			}
		}
		SwitchManager.announceRingerSilentVibrateChangeIntent(content);
		return true;
	}
	
	@Override
	public String getSwitchValueText(Context ctx, int state){
		if(state == 1){
			return ctx.getString(R.string.vibrate)+" "+ctx.getString(R.string.on);
		} else {
			return ctx.getString(R.string.vibrate)+" "+ctx.getString(R.string.off);
		}
	}
	
	@Override
	public String getId(){
		return ID;
	}
	
	@Override
	public String getToggleIntent(){
		return TOGGLE;
	}
	
	@Override
	public String getStateIntent(){
		return STATE_CHANGED;
	}
	
	
	// ================================= PROTECTED METHODS ========================
	
	protected boolean isVibrateOn(Context ctx){
		AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		int vibrate_state = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		// Either condition alone counts as on; e.g. ringer mode vibrate with the setting off still
		// returns true.
		return (vibrate_state == AudioManager.VIBRATE_SETTING_ON || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
	}
	
}
