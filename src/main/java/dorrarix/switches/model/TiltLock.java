/*
 * Switch model where tilt lock means accelerometer auto-rotation is turned off, read from and
 * written to the system ACCELEROMETER_ROTATION setting. The last reading is cached in a static
 * field shared by every instance. A toggle flips that setting and broadcasts STATE_CHANGED but
 * does not update the cache, so a forced getState is needed to see the new value.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.Display;
import android.view.WindowManager;

import dorrarix.switches.R;
import dorrarix.util.Util;

/**
 * A model class for the Tilt Lock Switch. 
 */
public class TiltLock extends SwitchModel {

    public static final String ID = "tilt_lock";
    public static final String TOGGLE = "dorrarix.switches.TOGGLE_TILT_LOCK";
    public static final String STATE_CHANGED = "dorrarix.switches.TILT_LOCK_STATE_CHANGED";
    /**
     * Null until first read; it is refreshed only when it is null or the read is forced.
     */
    public static Boolean mStateOn = null;
    
    @Override
    public String getId() {
        return ID;
    }
    
    @Override
    public String getStateIntent() {
        return STATE_CHANGED;
    }

    @Override
    public String getToggleIntent() {
        return TOGGLE;
    }
    
    @Override
    public int getState(Context ctx, boolean forced) {
        if (forced || mStateOn == null) {
            mStateOn = isTiltLockOn(ctx);
        }
        return mStateOn ? 1 : -1;
    }

    @Override
    public boolean toggle(Context ctx) {
        // The setting is read fresh here rather than taken from the cache, and this value is what
        // the method returns, i.e. the state before the flip.
        boolean tiltLockOn = isTiltLockOn(ctx);
        if (!tiltLockOn) {
            // When locking, on Honeycomb and later the current display rotation is saved as
            // USER_ROTATION so the screen stays in its present orientation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
                WindowManager windowManager =
                        (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                int defaultRotation = display.getRotation();
                Settings.System.putInt(
                        ctx.getContentResolver(),
                        Settings.System.USER_ROTATION,
                        defaultRotation);
            }
        }
        // The rotation setting is written as 1 (the value of SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        // when the lock was on, turning auto-rotation back on, and as 0 (MANUAL) when it was off.
        Settings.System.putInt(
                ctx.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION,
                tiltLockOn
                ? android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                : android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Util.announceIntent(ctx, STATE_CHANGED);
        return tiltLockOn;
    }

    @Override
    public String getSwitchValueText(Context ctx, int state) {
        return (state == 1) 
                ? ctx.getString(R.string.tilt_lock) + " " + ctx.getString(R.string.on)
                : ctx.getString(R.string.tilt_lock) + " " + ctx.getString(R.string.off);
    }
    
    public boolean isTiltLockOn(Context ctx) {
        // If the setting is missing, the default of 1 (auto-rotation on) is kept, so the lock
        // reads as off.
        int timeoutSeconds = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        try {
            timeoutSeconds = Settings.System.getInt(ctx.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
        } catch (SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Returns true only when the rotation setting is 0, meaning auto-rotation is disabled.
        return (timeoutSeconds == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) ? true : false;
    }
}
