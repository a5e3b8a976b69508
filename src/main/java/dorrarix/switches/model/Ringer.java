/*
 * Models a two-state ringer switch: on means AudioManager is in normal ring mode, and off means
 * vibrate or silent. getState caches that answer in a static field shared by all instances and
 * refreshes it on request, while toggle flips between normal and vibrate through AudioManager. The
 * rendering methods turn the 1/-1 state into an icon, using the ringer image when on and the
 * vibrate image when off. They do this both for a plain ImageView and for widget RemoteViews, with
 * a preview View passed alongside.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import dorrarix.switches.R;
import dorrarix.switches.SwitchIcons;
import dorrarix.util.L;
import dorrarix.util.WidgetComponentUtil;

public class Ringer extends SwitchModel {
	public static final String ID = "ringer";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_RINGER";
	public static final String STATE_CHANGED = "dorrarix.switches.RINGER_STATE_CHANGED";
		
	/**
	 * Cached result of isRingerOn, null until the first read. It is static, so every Ringer
	 * instance sees the same value. Only getState refreshes it, so after toggle a caller must pass
	 * invalidate true to see the new mode.
	 */
	protected static Boolean mState = null;

	@Override
	public int getState(Context c, boolean invalidate) {
		if (invalidate || mState == null) {
			mState = isRingerOn(c);
		}

		// Returns 1 when normal ring mode is set and -1 otherwise; RingVibrateSilent treats this 1
		// as the ringer being on.
		return mState ? 1 : -1;
	}

	@Override
	public boolean toggle(Context c) {		
		AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

		// Reads the mode directly rather than through the cache. Normal goes to vibrate with
		// ringer vibration on. Vibrate and silent both go back to normal with ringer vibration
		// off, so this switch never selects silent.
		if (isRingerOn(c)) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		} else {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		}
				
		return true;
	}
	
	
	
    @Override
    public void setIcon(Context c, ImageView icon, ImageView iconHighlight, String switchPack, int state, int alphaOnOff, int alphaOffOff) {
    	int resID = 0;
		// The state argument is 1 for on. Any other value, including -1, draws the vibrate icon
		// and applies alphaOffOff instead of alphaOnOff.
		if (state == 1) {
			resID = SwitchIcons.getOnIconResource(c, c.getPackageName(), switchPack, Ringer.ID);
			setAlpha(icon, alphaOnOff);
			icon.setColorFilter(mActiveColor);
		} else {
			resID = SwitchIcons.getIconResource(c, c.getPackageName(), switchPack, "vibrate");
			setAlpha(icon, alphaOffOff);
			icon.setColorFilter(mActiveColor);
		}
		
		// A zero resource id is not applied, which leaves the view's current image in place.
		if (resID != 0)
			icon.setImageResource(resID);	    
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
    	
    	// The inherited setSimpleSwitchState handles the layout first, and the icon is set here
    	// only when it returns false.
    	if (setSimpleSwitchState(c, packageName, switchPack, alphaOnOff, views, preview, backgroundIconID, iconID, indicatorID))
    		return;
    	
    	// alphaOnOff carries the switch state here. 1 draws the ringer icon tinted with
    	// mIconColor; anything else draws the vibrate icon tinted with mActiveColor.
    	if (alphaOnOff == 1) {
			int resID = SwitchIcons.getIconResource(c, packageName, switchPack, getId());
			WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, iconID, resID, 255);
			WidgetComponentUtil.setImageViewColorFilter(views, preview, iconID, mIconColor);
		} else {
			int resID = SwitchIcons.getIconResource(c, packageName, switchPack, "vibrate");
			WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, iconID, resID, 255);
			WidgetComponentUtil.setImageViewColorFilter(views, preview, iconID, mActiveColor);
		}
	}
	
    @Override
    protected void setWidgetSimpleButtonState(Context c, String packageName,
			String switchPack, int alphaOnOff, RemoteViews views,
			View preview, int indicatorID, int iconID, int color) {
    	
    	// -1 draws the vibrate icon dimmed to alpha 150 and the indicator to 125, both tinted with
    	// the given color. 1 draws the ringer icon and indicator at full 255 with a transparent
    	// filter.
    	if (alphaOnOff == -1) {
			int offIconID = SwitchIcons.getIconResource(c, packageName, switchPack, "vibrate");

			WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, indicatorID, "switch_indicator", 125);
			WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, iconID, offIconID, 150);

			WidgetComponentUtil.setImageViewColorFilter(views, preview, indicatorID, color);
			WidgetComponentUtil.setImageViewColorFilter(views, preview, iconID, color);
		} else if (alphaOnOff == 1) {
			int onIconID = SwitchIcons.getIconResource(c, packageName, switchPack, getId());
			
			WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, indicatorID, "switch_indicator", 255);
			WidgetComponentUtil.setImageViewDrawable(c, packageName, views, preview, iconID, onIconID, 255);
			
			WidgetComponentUtil.setImageViewColorFilter(views, preview, indicatorID, Color.TRANSPARENT);
			WidgetComponentUtil.setImageViewColorFilter(views, preview, iconID, Color.TRANSPARENT);
		} else {
			// Any other value leaves the drawables unchanged and only logs, but the visibility
			// settings below are still applied.
			L.w("Problem setting switch button state, invalid state: " + alphaOnOff);
		}
		
		if ("blank".equals(getId())) {
			WidgetComponentUtil.setViewVisibility(views, preview, iconID, View.GONE);
			WidgetComponentUtil.setViewVisibility(views, preview, indicatorID, View.GONE);
		} else {			
			WidgetComponentUtil.setViewVisibility(views, preview, iconID, View.VISIBLE);
			WidgetComponentUtil.setViewVisibility(views, preview, indicatorID, View.VISIBLE);
		}
	}
    	
    @Override
    public String getSwitchValueText(Context c, int alphaOffOff) {
	  	 // Builds the label from the ringer string, a space and the on or off string; only 1
	  	 // counts as on.
	  	 if (alphaOffOff==1)
	  		 return new StringBuilder(String.valueOf(c.getString(R.string.switch_ringer)))
					.append(" ").append(c.getString(R.string.on)).toString();
	  	 else
	  		 return new StringBuilder(String.valueOf(c.getString(R.string.switch_ringer)))
					.append(" ").append(c.getString(R.string.off)).toString();
	       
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
	 * Only RINGER_MODE_NORMAL counts as on; vibrate and silent both read as off.
	 */
	protected static boolean isRingerOn(Context c) {
		AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		
		return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}
}
