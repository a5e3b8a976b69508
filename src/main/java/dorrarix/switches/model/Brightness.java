/*
 * Models screen brightness. Its state is whether the brightness mode is manual (1) or automatic
 * (-1), cached in the static mState. Toggling changes no setting directly; it starts
 * BrightnessHiddenActivity in a new task. The icon, widget button and value text each first ask
 * the "autobrightness" switch from SwitchesFactory for a fresh state. When that is 1 they show the
 * auto icon or label; otherwise they show a fill icon or a percentage derived from the
 * SCREEN_BRIGHTNESS system setting, which is 0 to 255.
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
import dorrarix.switches.activities.BrightnessHiddenActivity;
import dorrarix.util.L;
import dorrarix.util.WidgetComponentUtil;

public class Brightness extends SwitchModel {
    
    public static final String ID = "brightness";
    
    public static final String TOGGLE = "dorrarix.switches.TOGGLE_BRIGHTNESS";
    public static final String STATE_CHANGED = "dorrarix.switches.BRIGHTNESS_STATE_CHANGED";
    
    /**
     * Static cache shared by all instances. A null value forces a read on the next getState call.
     */
    public static Boolean mState = null;
    
    /**
     * 1: manual, -1: auto
     */
    @Override
    public int getState(Context context, boolean refresh) {
        if (refresh || mState == null) {
            mState = isBrightnessOn(context);
        }
        // mState cannot be null here, because the branch above assigns it whenever it is null.
        return mState ? 1 : -1;
    }
    
    @Override
    public boolean toggle(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, for example a
        // service or widget receiver. Without it, startActivity throws.
        Intent i = new Intent(context, BrightnessHiddenActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        // Returns true as soon as the launch is requested.
        return true;
    }
    
    @Override
    public void setIcon(Context context, ImageView switchView, ImageView switchBgView, String themeName, int state, int brightness, int defaultBrightness) {
        int resId = SwitchIcons.getIconResource(context, context.getPackageName(), themeName, "brightness_bg");
        switchBgView.setImageResource(resId);
        switchBgView.setVisibility(View.VISIBLE);
        try {
            // Passing refresh true to the autobrightness switch makes a fresh reading decide
            // between the auto icon and the fill icon.
            if (SwitchesFactory.getSwitch("autobrightness").getState(context, true) == 1) {
                resId = SwitchIcons.getIconResource(context, context.getPackageName(), themeName, "autobrightness");
                // In auto mode the passed-in brightness argument goes to setAlpha. In manual mode
                // the current system brightness is used instead.
                setAlpha(switchView, brightness);
            } else {
                resId = SwitchIcons.getIconResource(context, context.getPackageName(), themeName, "brightness_fill");
                int currentBrightness = android.provider.Settings.System.getInt(context.getContentResolver(), 
                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
                setAlpha(switchView, currentBrightness);
            }
            // A resource id of 0 is skipped, so the previous image stays on the view.
            if (resId != 0) {
                switchView.setImageResource(resId);
            }
        } catch (Exception e) {
            // A missing brightness setting, or any other failure, lands here. The color filter
            // below is still applied.
            e.printStackTrace();
        }
        switchView.setColorFilter(mIconColor);
    }
    
    @Override
    public void setWidgetButtonState(Context context, String pkgIndicatorName, String themeName, int state,
            RemoteViews rv, View view, int bgRid, int iconId,int indicatorId) {
        // When the inherited setSimpleSwitchState handles the button and returns true, none of the
        // themed drawing below runs.
        boolean isSimpleSwitch = setSimpleSwitchState(context, pkgIndicatorName, themeName, state, rv, view, bgRid, iconId, indicatorId);
        if (!isSimpleSwitch) {
            // setup switch bg and icon
            WidgetComponentUtil.setViewVisibility(rv, view, bgRid, View.VISIBLE);
            // The drawable name is composed from the theme; for example, theme "dark" gives
            // "switch_dark_brightness_bg". The background and auto icons pass 255 as the final
            // value.
            WidgetComponentUtil.setImageViewDrawable(context, pkgIndicatorName, rv, view, bgRid, "switch_"+themeName+"_brightness_bg", 255);
            if (SwitchesFactory.getSwitch("autobrightness").getState(context, true) == 1) {
                WidgetComponentUtil.setImageViewDrawable(context, pkgIndicatorName, rv, view, iconId, "switch_"+themeName+"_autobrightness", 255);
            } else {
                try {
                    int currentBrightness = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                    // In manual mode, the raw system brightness (0 to 255) is passed where the
                    // other calls pass 255.
                    WidgetComponentUtil.setImageViewDrawable(context, pkgIndicatorName, rv, view, iconId, "switch_"+themeName+"_brightness_fill", currentBrightness);
                } catch (android.provider.Settings.SettingNotFoundException e) {
                    // If the setting is missing, the icon drawable is left as it was, but the
                    // color filter below still applies.
                    L.e("Could not get brightness value");
                    e.printStackTrace();
                }
            }
            WidgetComponentUtil.setImageViewColorFilter(rv, view, iconId, mIconColor);
        }
    }
    
    @Override
    public String getSwitchValueText(Context paramContext, int state) {
        String brightnessString = "";
        try {
            if (SwitchesFactory.getSwitch("autobrightness").getState(paramContext, true) == 1) {
                brightnessString = paramContext.getString(R.string.autobrightness);
            } else {
                int currentBrightness = android.provider.Settings.System.getInt(paramContext.getContentResolver(), 
                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
                // Worked example: a brightness of 128 gives 100 * 128 = 12800, and 12800 / 255.0
                // is about 50.2. Rounding gives 50, so the text is "50%". The multiplication is
                // done in int before the float division.
                float percentBrightness = 100 * currentBrightness / 255.0F;
                percentBrightness = Math.round(percentBrightness);
                brightnessString = new StringBuilder().append((int) percentBrightness).append("%").toString();
            }
        } catch (Exception localException) {
            // On any failure the method returns the initial empty string.
            localException.printStackTrace();
        }
        return brightnessString;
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

    protected static boolean isBrightnessOn(Context context) {
        boolean brightnessOn = false;
        try {
            // Only MANUAL mode counts as on. Automatic mode or a missing setting gives false,
            // which getState maps to -1.
            if (android.provider.Settings.System.getInt(context.getContentResolver(), 
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                brightnessOn = true;
            }
        } catch (android.provider.Settings.SettingNotFoundException e) {
            L.d("Error in getting brigntness settings value");
        }
        return brightnessOn;
    }
}
