/*
 * Reports and switches Android car mode through UiModeManager. getState caches, in the static
 * mState, whether the current UI mode type is CAR, and re-reads it only when refresh is true or
 * nothing is cached. toggle always refreshes the state first. It then either disables car mode and
 * goes home, or enables it and goes to the car home screen.
 */
package dorrarix.switches.model;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import dorrarix.switches.R;

public class CarMode extends SwitchModel {
    
    public static final String ID = "car_mode";
    
    public static final String TOGGLE = "dorrarix.switches.TOGGLE_CAR_MODE";
    public static final String STATE_CHANGED = "dorrarix.switches.CAR_MODE_STATE_CHANGED";
    
    public static Boolean mState = null;
    
    /**
     * 1: on, -1: off
     */
    @Override
    public int getState(Context context, boolean refresh) {
        // The manager is fetched on every call, even when the cached value is returned.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (refresh || mState == null) {
            if(Configuration.UI_MODE_TYPE_CAR == uiModeManager.getCurrentModeType()) {
                mState = true;
            } else {
                mState = false;
            }
        }
        return mState ? 1 : -1;
    }

    @Override
    public boolean toggle(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Refreshing here keeps toggle from acting on a cached value that may be out of date.
        if(getState(context, true) == 1) {
            uiModeManager.disableCarMode(UiModeManager.DISABLE_CAR_MODE_GO_HOME);
        } else {
            uiModeManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
        }
        // Always true, whichever branch ran.
        return true;
    }

    @Override
    public String getSwitchValueText(Context paramContext, int state) {
        // Any state other than 1 gets the off label.
        return state == 1 ?
                new StringBuilder(String.valueOf(paramContext.getString(R.string.car_mode))).append(" ").append(
                        paramContext.getString(R.string.on)).toString() : 
                new StringBuilder(String.valueOf(paramContext.getString(R.string.car_mode))).append(" ").append(
                                paramContext.getString(R.string.off)).toString();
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
}
