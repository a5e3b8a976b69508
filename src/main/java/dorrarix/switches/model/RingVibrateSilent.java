/*
 * Provides a three-way ringer switch that moves the phone's audio between ring, vibrate and
 * silent, and renders whichever of the three is current. The current mode is not read from
 * AudioManager here. Instead, getRingVibrateSilentState works it out by asking
 * SwitchesFactory.getSwitch for the ringer, "vibrate" and "silent" switches and reading their
 * fresh states. The icon, the widget button and the label text all follow that result. toggle
 * writes the next ringer mode and vibrate setting through AudioManager and then broadcasts
 * STATE_CHANGED so listeners can redraw.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import dorrarix.switches.R;
import dorrarix.switches.SwitchIcons;
import dorrarix.switches.SwitchesFactory;
import dorrarix.util.Util;
import dorrarix.util.WidgetComponentUtil;

public class RingVibrateSilent extends SwitchModel {
	public static final String ID = "ring_vibrate_silent";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_RING_VIBRATE_SILENT";
	public static final String STATE_CHANGED = "dorrarix.switches.RING_VIBRATE_SILENT_STATE_CHANGED";
	
	/**
	 * Profile codes returned by getRingVibrateSilentState. The ringer code is 1, which is also the
	 * value another switch's getState reports when it is on, and toggle compares against it on
	 * that basis.
	 */
	public static final int PROFILE_RINGER_STATE = 1;
	public static final int PROFILE_VIBRATE_STATE = 2;
	public static final int PROFILE_SILENT_STATE = 3;

	
	@Override
	public int getState(Context c, boolean invalidate) {
		// Always reports the ringer code, whatever the real mode is; the actual mode comes from
		// getRingVibrateSilentState.
		return PROFILE_RINGER_STATE;
	}

	@Override
	public boolean toggle(Context c) {
		AudioManager mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		
		// Both checks below pass invalidate true, so each call queries the switches afresh instead
		// of reading a cached value.
		SwitchModel ringer = SwitchesFactory.getSwitch(Ringer.ID);

		// cycles ringer -> vibrate -> silent -> ringer
		if (ringer.getState(c, true) == PROFILE_RINGER_STATE) {
			// Ring is on, so move to vibrate and turn on vibration for the ringer.
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		} else if (SwitchesFactory.getSwitch("vibrate").getState(c, true) == PROFILE_RINGER_STATE) {
			// Reached when the ringer is not on and the vibrate switch reports 1: go silent, with
			// ringer vibration limited to silent mode.
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ONLY_SILENT);
		} else {
			// Anything else, including silent or an unrecognised state, returns to normal ring
			// with ringer vibration off.
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		}
		
		// Broadcast after the new mode is written, so receivers that redraw on this intent see the
		// updated state.
		Util.announceIntent(c, STATE_CHANGED);

		return true;
	}
	
	

	
    @Override
    public void setIcon(Context c, ImageView icon, ImageView iconHighlight, String switchPack, int indicatorRID, int alphaOnOff, int alphaOffOff) {
        icon.setVisibility(View.VISIBLE);
        iconHighlight.setVisibility(View.VISIBLE);
        
        // The image follows the derived profile, not the int argument; any result other than
        // ringer or vibrate falls through to the silent icon.
        int state = getRingVibrateSilentState(c);
		
		int switchIconRID = SwitchIcons.getIconResource(c, c.getPackageName(), switchPack, Ringer.ID);		
		
		if (state == PROFILE_RINGER_STATE) {
			switchIconRID = SwitchIcons.getIconResource(c, c.getPackageName(), switchPack, Ringer.ID);
			icon.setImageResource(switchIconRID);
		} else if (state == PROFILE_VIBRATE_STATE) {
			switchIconRID = SwitchIcons.getIconResource(c, c.getPackageName(), switchPack, "vibrate");
			icon.setImageResource(switchIconRID);
		} else {
			switchIconRID = SwitchIcons.getIconResource(c, c.getPackageName(), switchPack, "silent");
			icon.setImageResource(switchIconRID);
		}	        
		
		// The tint is the same in all three states, so only the icon tells them apart.
		icon.setColorFilter(mActiveColor);
	
    }
    
    @Override
	public void setWidgetButtonState(Context c,
									String packageName,
									String switchPack,
									int alphaOnOff,
									RemoteViews views, 
									View preview, 
									int backgroundIconID,
									int iconID, 
									int indicatorID) {
    	
    	// A nonzero indicatorID means the layout has an indicator view, which is drawn and tinted
    	// along with the icon. Otherwise the icon is shown alone and the background icon is
    	// hidden.
    	if (indicatorID != 0) {
			int state = getRingVibrateSilentState(c);
			
			if (state == PROFILE_RINGER_STATE) {
				// Drawables are looked up by a name built from the switch pack. For example, pack
				// "x" in the vibrate state gives "switch_x_vibrate". Every drawable here is set at
				// full alpha 255.
				WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, iconID, "switch_" + switchPack + "_ringer", 255);				
			} else if (state == PROFILE_VIBRATE_STATE) {
				WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, iconID, "switch_" + switchPack + "_vibrate", 255);
			} else {
				WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, iconID, "switch_" + switchPack + "_silent", 255);
			}
			
			WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, indicatorID, "switch_indicator", 255);
			WidgetComponentUtil.setImageViewColorFilter(views, preview, indicatorID, mActiveColor);
			WidgetComponentUtil.setImageViewColorFilter(views, preview, iconID, mActiveColor);
		} else {
    		WidgetComponentUtil.setViewVisibility(views, preview, iconID, View.VISIBLE);
    		WidgetComponentUtil.setViewVisibility(views, preview, backgroundIconID, View.INVISIBLE);
    		int state = getRingVibrateSilentState(c);
    		if (state == PROFILE_RINGER_STATE) {
				WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, iconID, "switch_" + switchPack + "_ringer", 255);				
			} else if (state == PROFILE_VIBRATE_STATE) {
				WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, iconID, "switch_" + switchPack + "_vibrate", 255);
			} else {
				WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, iconID, "switch_" + switchPack + "_silent", 255);
			}
    		// Only the icon is tinted in this branch, because there is no indicator to colour.
    		WidgetComponentUtil.setImageViewColorFilter(views, preview, iconID, mActiveColor);    		
    	}
	}
	
    @Override
    public String getSwitchValueText(Context c, int alphaOffOff) {
	  	 // Each comparison calls getRingVibrateSilentState again, so a non-ringer result queries
	  	 // the switches twice. Silent is the fallback string.
	  	 if (getRingVibrateSilentState(c) == PROFILE_RINGER_STATE)
	  		 return c.getResources().getString(R.string.ring);
	  	 else if (getRingVibrateSilentState(c) == PROFILE_VIBRATE_STATE)
	  		 return c.getResources().getString(R.string.vibrate);
	  	 else
	  		 return c.getResources().getString(R.string.silent);	       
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
	
	/**
	 * Defaults to the ringer profile and consults vibrate and silent only when the ringer switch
	 * is not on. Vibrate is checked first, so if both report 1 the result is vibrate. If none of
	 * the three reports 1, the result is still the ringer profile.
	 */
	public static int getRingVibrateSilentState(Context c) {		
		int state = PROFILE_RINGER_STATE;

		SwitchModel ringer = SwitchesFactory.getSwitch(Ringer.ID);
		
		// a switch state of 1 means the switch is on
		if (ringer.getState(c, true) != 1) {
			if (SwitchesFactory.getSwitch("vibrate").getState(c, true) == 1)
				state = PROFILE_VIBRATE_STATE;
			else if (SwitchesFactory.getSwitch("silent").getState(c, true) == 1)
				state = PROFILE_SILENT_STATE;
		}

		return state;
	}

}
