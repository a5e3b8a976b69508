/*
 * Acts as a Wi-Fi settings switch. Its state is read from the "wifi" switch, and tapping it opens
 * the system Wi-Fi settings screen without changing Wi-Fi itself. Both icon methods draw the plain
 * "wifi" icon as a backdrop. When the state is 1 they dim that backdrop and add an overlay picked
 * from the signal strength that WifiSignalManager reports. setIcon works on ImageViews, while
 * setWidgetButtonState writes to RemoteViews and a preview view through WidgetComponentUtil. The
 * value text shows the connected network name or a fallback label.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import dorrarix.switches.R;
import dorrarix.switches.SwitchIcons;
import dorrarix.switches.SwitchesFactory;
import dorrarix.switches.WifiSignalManager;
import dorrarix.util.L;
import dorrarix.util.WidgetComponentUtil;

public class WifiSetting extends SwitchModel {
    /**
     * Besides being returned by getId, this ID is the key for the default on-icon lookup in both
     * icon methods.
     */
    public static final String ID = "wireless_settings";
    
    public static final String TOGGLE = "dorrarix.switches.TOGGLE_WIFI_SETTING";
    public static final String STATE_CHANGED = "dorrarix.switches.WIFI_SETTING_STATE_CHANGED";
    
    @Override
    public int getState(final Context ctx, final boolean fireAlarm) {
        // fireAlarm is passed through unchanged, so this switch always reports the same state as
        // the "wifi" switch.
        return SwitchesFactory.getSwitch("wifi").getState(ctx, fireAlarm);
    }
    
    @Override
    public boolean toggle(final Context ctx) {
        // Opening the settings screen is the whole toggle, and it always reports success.
        openWifiSetting(ctx);
        return true;
    }  
    
    @Override
    public void setIcon(
            final Context ctx,
            final ImageView value,
            final ImageView view,
            final String theme,
            final int state,
            final int stateOn,
            final int stateOff) {
    	view.setVisibility(View.VISIBLE);
    	// The backdrop is drawn in every state except invalid ones, and a zero resource id is not
    	// checked here.
    	int iconResource = SwitchIcons.getIconResource(ctx, ctx.getPackageName(), theme, "wifi");
        
        // Both -1 and 0 count as off: the backdrop shows at full strength and the overlay is
        // hidden.
        if (state == -1 || state == 0) {
        	view.setImageResource(iconResource);
        	view.setColorFilter(mIconColor);
        	value.setVisibility(View.INVISIBLE);
        } else if (state == 1) {        	
        	view.setImageResource(iconResource);
        	view.setColorFilter(mIconColor);
        	// The backdrop is dimmed by stateOff so the coloured overlay stands out.
        	setAlpha(view, stateOff);
            value.setVisibility(View.VISIBLE);
            // This default overlay is kept for any strength outside 1 to 4. For -1 the overlay is
            // hidden, but it still receives this icon below.
            iconResource = SwitchIcons.getOnIconResource(ctx, ctx.getPackageName(), theme, ID);
            WifiSignalManager wifiSignalManager = new WifiSignalManager();
            int wifiStength = wifiSignalManager.getWifiSignalStrength(ctx);
            // Signal strength ranges from 4 (strongest) to 1; -1 means no signal
            if (wifiStength == 4) {
            	// Strength 4 reuses the plain "wifi" icon. For example, strength 2 selects
            	// "wifi_med" and strength 1 selects "wifi_low".
            	iconResource = SwitchIcons.getIconResource(ctx, ctx.getPackageName(), theme, "wifi");            	
            } else if (wifiStength == 3) {
            	iconResource = SwitchIcons.getIconResource(ctx, ctx.getPackageName(), theme, "wifi_high");
            } else if (wifiStength == 2) {
            	iconResource = SwitchIcons.getIconResource(ctx, ctx.getPackageName(), theme, "wifi_med");
            } else if (wifiStength == 1) {
            	iconResource = SwitchIcons.getIconResource(ctx, ctx.getPackageName(), theme, "wifi_low");
            } else if (wifiStength == -1) {
            	value.setVisibility(View.INVISIBLE);
            }
            
            // A zero id means the theme lookup found no icon, so the overlay keeps whatever image
            // it already had.
            if (iconResource == 0) {
                L.e("Missing off icon: " + ID);
            } else {
            	value.setImageResource(iconResource);
            	value.setColorFilter(mActiveColor);
            }
        } else {
        	// Any state other than -1, 0 or 1 is only logged. The backdrop has already been made
        	// visible, but its image is left as it was.
        	L.w("Problem setting switch button state, invalid state: " + state);
        }
    }

    @Override
    public void setWidgetButtonState(
            final Context ctx,
            final String packageName,
            final String theme,
            final int state,
            final RemoteViews views,
            final View preview,
            final int iconBackgroundR,
            final int iconR,
            final int valueR) {

        // When the base class's setSimpleSwitchState returns true, it has already drawn the
        // widget, and the rest of this method is skipped.
        if (setSimpleSwitchState(ctx, packageName, theme, state, views, preview, iconBackgroundR, iconR, valueR)) {
            return;
        }

        int iconResource = 0;
        WidgetComponentUtil.setViewVisibility(views, preview, iconBackgroundR, View.VISIBLE);
        
        if (state == -1 || state == 0) {
            // The backdrop drawable is found by name, for example theme "dark" gives
            // "switch_dark_wifi". The last argument is 255 here and 70 in the on state.
            WidgetComponentUtil.setImageViewDrawable(ctx, packageName, views, preview, iconBackgroundR, "switch_" + theme + "_wifi", 255);
            WidgetComponentUtil.setImageViewColorFilter(views, preview, iconBackgroundR, mIconColor);
            WidgetComponentUtil.setViewVisibility(views, preview, iconR, View.INVISIBLE);
        } else if (state == 1) {
            WidgetComponentUtil.setImageViewDrawable(ctx, packageName, views, preview, iconBackgroundR, "switch_" + theme + "_wifi", 70);
            WidgetComponentUtil.setImageViewColorFilter(views, preview, iconBackgroundR, mIconColor);
            WidgetComponentUtil.setViewVisibility(views, preview, iconR, View.VISIBLE);
            // The strength-to-icon mapping matches setIcon, but lookups use the passed packageName
            // rather than the context's own package.
            iconResource = SwitchIcons.getOnIconResource(ctx, packageName, theme, ID);
            WifiSignalManager wifiSignalManager = new WifiSignalManager();
            int wifiStength = wifiSignalManager.getWifiSignalStrength(ctx);
            if (wifiStength == 4) {
            	iconResource = SwitchIcons.getIconResource(ctx, packageName, theme, "wifi");            	
            } else if (wifiStength == 3) {
            	iconResource = SwitchIcons.getIconResource(ctx, packageName, theme, "wifi_high");
            } else if (wifiStength == 2) {
            	iconResource = SwitchIcons.getIconResource(ctx, packageName, theme, "wifi_med");
            } else if (wifiStength == 1) {
            	iconResource = SwitchIcons.getIconResource(ctx, packageName, theme, "wifi_low");
            } else if (wifiStength == -1) {
            	WidgetComponentUtil.setViewVisibility(views, preview, iconR, View.INVISIBLE);
            }
            
            if (iconResource == 0) {
                L.e("Missing off icon: " + ID);
            } else {
                WidgetComponentUtil.setImageViewDrawable(ctx, packageName, views, preview, iconR, iconResource, 255);
                WidgetComponentUtil.setImageViewColorFilter(views, preview, iconR, mActiveColor);
            }
        } else {
            L.w("Problem setting switch button state, invalid state: " + state);
        }
    }

    @Override
    public String getSwitchValueText(final Context ctx, final int state) {
    	WifiSignalManager wifiSignalManager = new WifiSignalManager();
    	String wifiSettingValue = "";
    	// When Wi-Fi is off, the label is always the settings title, whatever the connection data
    	// says.
    	if (wifiSignalManager.isWifiEnabled(ctx)) {
    		String wifiName = wifiSignalManager.getWifiConnectionName(ctx);        
	        // A strength of -1 wins over a known name, so "no networks" is shown even if a name is
	        // available.
	        if (wifiSignalManager.getWifiSignalStrength(ctx) == -1) {
	        	wifiSettingValue = ctx.getString(R.string.no_networks);
	        } else if (wifiName != null && wifiName.length() > 0) {
	        	// Double quotes are stripped, so a name returned as "\"Home\"" is displayed as
	        	// Home.
	        	wifiSettingValue = wifiName.replaceAll("\"", "");
	        } else {
	         	// A null or empty name with some signal falls back to "networks available".
	         	wifiSettingValue = ctx.getString(R.string.networks_available);
	        }
    	} else {
    		wifiSettingValue = ctx.getString(R.string.wireless_settings);        	
        }
        return wifiSettingValue;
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
    
    public static void openWifiSetting(final Context ctx) {
    	Intent i = new Intent("android.settings.WIFI_SETTINGS");
        // FLAG_ACTIVITY_NEW_TASK is required because ctx may not be an Activity, for example a
        // widget's context, and starting an activity from such a context without it fails.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }
}
