/*
 * Reports and flips silent mode through the AudioManager ringer mode, counting any non-normal
 * mode, vibrate included, as silent on. getState caches the answer in the static mState, which all
 * instances share. It re-reads the ringer mode only when asked for the actual value or when
 * nothing is cached yet. toggle reads the vibrate switch's live state to choose between vibrate
 * and silent.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.media.AudioManager;

import dorrarix.switches.R;
import dorrarix.switches.SwitchesFactory;

public class Silent extends SwitchModel {
	public static final String ID = "silent";
	
	public static final String STATE_CHANGED = "dorrarix.switches.SILENT_STATE_CHANGED";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_SILENT";

	// cached state
	public static Boolean mState = null;
	
	@Override
	public int getState(Context context, boolean actual) {
		if (actual == true || mState == null) {
			mState = new Boolean(isSilentOn(context));
		}
		// if silent mode is "on"
		return (mState.booleanValue() ? 1 : -1);
	}

	@Override
	public boolean toggle(Context context) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// From normal, the target is vibrate when the vibrate switch reports 1 and fully silent
		// otherwise. From vibrate or silent it always goes back to normal, so two toggles starting
		// from normal end at normal.
		if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			if (SwitchesFactory.getSwitch("vibrate").getState(context, true) == 1) {
				audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			} else {
				audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
		} else {
			audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
		return true;
	}

	@Override
	public String getSwitchValueText(Context context, int state) {
		String switchText = "";
		// Any state other than 1, including -1, is shown as off.
		if (state == 1) {
			switchText = new StringBuilder(context.getString(R.string.silent) + " " + context.getString(R.string.on)).toString();
		}
		else {
			switchText = new StringBuilder(context.getString(R.string.silent) + " " + context.getString(R.string.off)).toString();
		}
		return switchText;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}
	
	protected boolean isSilentOn(Context context) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// if the ringer mode is not "normal" it is not sound 
		return (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
	}
}
