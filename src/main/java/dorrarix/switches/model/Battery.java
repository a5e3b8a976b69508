/*
 * Battery display switch: the level and charging state come from the sticky ACTION_BATTERY_CHANGED
 * intent and select an icon name, colour filters and a label. setIcon draws into in-app
 * ImageViews. setWidgetButtonState does the same for a RemoteViews widget unless
 * setSimpleSwitchState has already handled it. getState always returns 1, and toggle opens the
 * power usage summary instead of switching anything.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import dorrarix.switches.R;
import dorrarix.switches.SwitchIcons;
import dorrarix.switches.SwitchManager;
import dorrarix.util.Util;
import dorrarix.util.WidgetComponentUtil;

public class Battery extends SwitchModel {
	
    public static final String ID = "battery";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_BATTERY";
	public static final String STATE_CHANGED = "dorrarix.switches.BATTERY_STATE_CHANGED";
	
	/**
	 * Fallback for EXTRA_PLUGGED when the battery intent lacks it.
	 */
	public static int DEFAULT_CHARGING_TYPE = -999;
	
	protected static Integer mBatteryCharge = null;
	
	@Override
    public int getState(Context ctx, boolean refresh) {
		return 1;
	}
	
	@Override
    public boolean toggle(Context ctx) {
		Intent i = SwitchManager.getNewIntent();
		i.setAction(Intent.ACTION_POWER_USAGE_SUMMARY);
		ctx.startActivity(i);
		// False because tapping only opens a screen and changes no state.
		return false;
	}
	
	@Override
    public void setIcon(Context ctx, ImageView iv, ImageView ivBg, String iconTheme, int state, int alphaMax, int alphaMin) {
		
		int bgIconRes = SwitchIcons.getIconResource(ctx, ctx.getPackageName(), iconTheme, "battery_bg");
		ivBg.setVisibility(View.VISIBLE);
		iv.setVisibility(View.VISIBLE);

		// The name is empty when the battery is not charging and the level is 0 or below; the
		// foreground icon is then hidden and only the background shows.
		String batteryResName = getBatteryResName(ctx);
		if (batteryResName.equals("") || batteryResName.equals(null)) {
			iv.setVisibility(View.INVISIBLE);
		} else {
			int intenalIconRes = Util.getDrawableResource(ctx, ctx.getPackageName(), "switch_" + iconTheme + "_" + batteryResName);
			iv.setImageResource(intenalIconRes);
		}
		ivBg.setImageResource(bgIconRes);
		setAlpha(ivBg, alphaMin);
		
		int batteryLevel = getBatteryLevel(ctx);

		// While charging above 20%, the background gets mActiveColor and the icon gets mIconColor.
		// When not charging, only the icon is tinted, and only above 30%. Every other case sets
		// the filter to 0.
		if (isCharging(ctx)) {
			if (batteryLevel > 20) {
				ivBg.setColorFilter(mActiveColor);
				iv.setColorFilter(mIconColor);
			} else {
				ivBg.setColorFilter(0);
				iv.setColorFilter(0);
			}
			
		} else {
			ivBg.setColorFilter(0);
			if (batteryLevel > 30) {
				iv.setColorFilter(mActiveColor);
			} else {
				iv.setColorFilter(0);
			}
		}
	}
	
	@Override
    public void setWidgetButtonState(Context ctx, String packageName, String iconTheme,
            int state, RemoteViews widgetView, View previewView,
            int iconBackgroundR, int iconR, int indicatorR) {
		
		// When setSimpleSwitchState returns true it has already set the views, and all the
		// battery-specific drawing below is skipped.
		boolean simpleStateSet = setSimpleSwitchState(ctx, packageName, iconTheme, state, 
				widgetView, previewView, iconBackgroundR, iconR, indicatorR);
		if (!simpleStateSet) {			
			WidgetComponentUtil.setViewVisibility(widgetView, previewView,  iconBackgroundR, View.VISIBLE);
			WidgetComponentUtil.setViewVisibility(widgetView, previewView,  iconR, View.VISIBLE);
			
			String batteryResName = getBatteryResName(ctx);
			if (batteryResName.equals("") || batteryResName.equals(null)) {
				/* Hide main icon */
				WidgetComponentUtil.setViewVisibility(widgetView, previewView,  iconR, View.INVISIBLE);
			} else {
				WidgetComponentUtil.setImageViewDrawable(ctx, packageName, widgetView, previewView,  
											iconR, "switch_" + iconTheme + "_" + batteryResName, 0xFF);
			}
			
			// Same tint thresholds as setIcon; the background drawable call differs only in its
			// last argument, 0xFF while charging and 0x46 otherwise.
			if (isCharging(ctx)) {
				WidgetComponentUtil.setImageViewDrawable(ctx, packageName, widgetView, previewView,  
											iconBackgroundR, "switch_" + iconTheme + "_battery_bg", 0xFF);
				
				int batteryLevel = getBatteryLevel(ctx);
				if (batteryLevel > 20) {
					WidgetComponentUtil.setImageViewColorFilter(widgetView, previewView, iconBackgroundR, mActiveColor);
					WidgetComponentUtil.setImageViewColorFilter(widgetView, previewView, iconR, mIconColor);
				} else {
					WidgetComponentUtil.setImageViewColorFilter(widgetView, previewView, iconBackgroundR, 0);
					WidgetComponentUtil.setImageViewColorFilter(widgetView, previewView, iconR, 0);
				}
			} else {
				WidgetComponentUtil.setImageViewDrawable(ctx, packageName, widgetView, previewView, 
											iconBackgroundR, "switch_" + iconTheme + "_battery_bg", 0x46);
											
				WidgetComponentUtil.setImageViewColorFilter(widgetView, previewView, iconBackgroundR, 0);
				
				if (getBatteryLevel(ctx) > 30) {
					WidgetComponentUtil.setImageViewColorFilter(widgetView, previewView, iconR, mActiveColor);
				} else {
					WidgetComponentUtil.setImageViewColorFilter(widgetView, previewView, iconR, 0);
				}
			}
		}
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
	
	@Override
    public String getSwitchValueText(Context ctx, int state) {
		int level = getBatteryLevel(ctx);
		if (isCharging(ctx)) {
			// A full battery on a charger shows the "charged" text instead of a percentage.
			return (level == 100)
					? ctx.getString(R.string.charged)
							: ctx.getString(R.string.battery_charging) + ": " + String.valueOf(level) + "%";
		} else {
			return String.valueOf(level) + "%";
		}
	}
	
	protected boolean isCharging(Context ctx) {
    	// registerReceiver with a null receiver only returns the current sticky battery intent and
    	// registers nothing; EXTRA_PLUGGED is 0 on battery power and nonzero for any charger type.
    	Intent batteryIntent = ctx.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargingExtra = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, DEFAULT_CHARGING_TYPE);
        return chargingExtra != 0;
	}
	
	 /**
	  * Buckets the level into drawable names. Charging has three buckets: 25% gives
	  * "battery_charging_20". Discharging steps by ten: 85% gives "battery_90" and 5% gives
	  * "battery_10".
	  */
	 public String getBatteryResName(Context ctx) {
		 String batteryResName = "";
			int batteryLevel = getBatteryLevel(ctx);
			
			if (isCharging(ctx)) {
				if (batteryLevel <= 10) {
					batteryResName = "battery_charging_10";
				} else if (batteryLevel <= 30) {
					batteryResName = "battery_charging_20";
				} else {
					batteryResName = "battery_charging";
				}
			} else {
				if (batteryLevel >= 90) {
					batteryResName = "battery_100";
				} else if (batteryLevel >= 80) {
					batteryResName = "battery_90";
				} else if (batteryLevel >= 70) {
					batteryResName = "battery_80";
				} else if (batteryLevel >= 60) {
					batteryResName = "battery_70";
				} else if (batteryLevel >= 50) {
					batteryResName = "battery_60";
				} else if (batteryLevel >= 40) {
					batteryResName = "battery_50";
				} else if (batteryLevel >= 30) {
					batteryResName = "battery_40";
				} else if (batteryLevel >= 20) {
					batteryResName = "battery_30";
				} else if (batteryLevel >= 10) {
					batteryResName = "battery_20";
				} else if (batteryLevel > 0) {
					batteryResName = "battery_10";
				}
			}
			
		 return batteryResName;
	 }
	 
	 public int getBatteryLevel(Context ctx) {
		 Intent batteryIntent = ctx.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	     int rawlevel = batteryIntent.getIntExtra("level", -1);
	     int scale = batteryIntent.getIntExtra("scale", -1);
	     // Integer division to a percentage, e.g. level 150 on scale 200 gives 75.
	     return rawlevel * 100 / scale;
	 }
}
