package dorrarix.switches.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.telephony.PhoneStateListener;

import dorrarix.util.L;
import dorrarix.util.Util;

/**
 * The context is held in a static field, so the newest instance's context is used by every
 * listener.
 */
public class AppStatusChangeListener  extends PhoneStateListener implements SyncStatusObserver{
	public static BroadcastReceiver mReceiver;
	public static Context mContext;
	public AppStatusChangeListener(Context context)
    	{
		mContext = context;
    	}
	/**
     * Called when the mobile data state changes.
     *
     * @param state the current mobile data state
     * @param networkType the type of network (based on NETWORK_TYPE_XXX constants)
     */
	@Override
	public void onDataConnectionStateChanged(int state, int networkType)
	{
		L.d("AppStatusChangeListener.onDataConnectionStateChanged(...) Called. State:"+state+" ,NetworkType:"+networkType);	
		super.onDataConnectionStateChanged(state, networkType);
		
		// Mobile data, 3G and 4G switches are all told of the change; mobile data is announced
		// after a longer delay (1000 ms vs 500 ms).
		Util.announceAlarmIntent(mContext, "dorrarix.switches.MOBILE_DATA_STATE_CHANGED", 1000L);
        Util.announceAlarmIntent(mContext, "dorrarix.switches.3G_STATE_CHANGED", 500L);
        Util.announceAlarmIntent(mContext, "dorrarix.switches.4G_STATE_CHANGED", 500L);
	}
	
	/**
	 * Sync status Listener
	 */
	@Override
	public void onStatusChanged(int which)
	{
		L.d("AppStatusChangeListener.onStatusChanged of Sync Called:"+which);	
		
		// Type 1: the sync settings changed
		if(which == 1)
		{
			// Sync settings changes are announced with no delay; every other status goes through
			// the delayed path below.
			Util.announceAlarmIntent(mContext, "dorrarix.switches.AUTOSYNC_STATE_CHANGED");
		}
		else
		{
			Util.announceAlarmIntent(mContext, "dorrarix.switches.SYNC_STATE_CHANGED", 500L);
		}
	}
}
