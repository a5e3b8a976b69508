/*
 * Switch for the system-wide automatic sync flag, read and written through ContentResolver's
 * master sync calls. getState caches the flag in the static mState and reports 1 or -1. toggle
 * reads the live flag rather than the cache and sets the opposite.
 */
package dorrarix.switches.model;

import android.content.ContentResolver;
import android.content.Context;

import dorrarix.switches.R;

public class AutoSync extends SwitchModel {
	
    public static final String ID = "autosync";
    public static final String TOGGLE = "dorrarix.switches.TOGGLE_AUTOSYNC";
    public static final String STATE_CHANGED = "dorrarix.switches.AUTOSYNC_STATE_CHANGED";
    
    /**
     * toggle does not update this, so callers must call getState with refresh to see a change.
     */
    public static Boolean mState = null;
	
	@Override
    public int getState(Context ctx, boolean refresh) {
		if (refresh || mState == null) {
			mState = isAutoSyncOn(ctx);
		}
		return mState ? 1 : -1;
	}
    
    protected boolean isAutoSyncOn(Context ctx) {
    	return ContentResolver.getMasterSyncAutomatically();
    }
    
	@Override
    public boolean toggle(Context ctx) {
    	if (isAutoSyncOn(ctx)) {
    		ContentResolver.setMasterSyncAutomatically(false);
    	} else {
    		ContentResolver.setMasterSyncAutomatically(true);
    	}
    	// Always true; no failure is detected here.
    	return true;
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
		return state == 1
				? ctx.getString(R.string.autosync) + " " + ctx.getString(R.string.on)
						: ctx.getString(R.string.autosync) + " " + ctx.getString(R.string.off);
	}
}
