/*
 * Tracks the cast routes that MediaRouter finds for the given application's cast category, and
 * lets a caller select one by name. The constructor starts an active scan through enable, and
 * disable stops the callbacks. The callback adds and removes routes from two lists that are kept
 * in step, and it records the CastDevice of whichever route is selected.
 */
package dorrarix.dayframe.managers.cast;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;

import dorrarix.util.L;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * An Wrapper Class for RouteInfo Objects
 */

public class MediaRouteWatcher {
	
	protected CastDevice mSelectedDevice;
	/**
	 * Index-aligned with mRouteInfos: entry i is the display name of route i, so add and remove
	 * must change both lists together.
	 */
	protected ArrayList<String> mRouteNames = new ArrayList<String>();
	protected ArrayList<RouteInfo> mRouteInfos = new ArrayList<RouteInfo>();

	protected MediaRouter mMediaRouter;
	protected MediaRouteSelector mMediaRouteSelector;
	protected MediaRouter.Callback mMediaRouterCallback;
	
	
	protected MediaRouteWatcher(Context context, String appName) {
        // Replaces the list set up in the field initializer, so it starts empty.
        this.mRouteNames = new ArrayList<String>();
        
        this.mMediaRouter = MediaRouter.getInstance(context.getApplicationContext());
        this.mMediaRouteSelector = new MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(appName))
            .build();
        
        this.mMediaRouterCallback = new MyMediaRouterCallback();
        
        // Scanning starts as soon as the watcher is built.
        enable();
    }
	
	public void enable() {
    	// Active scanning asks MediaRouter to search for devices as well as listen, which uses
    	// more power until disable is called.
    	this.mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, 
        		MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
	}
	
	public void disable() {
		this.mMediaRouter.removeCallback(mMediaRouterCallback);
	}
	
	/**
	 * Returns the live list rather than a copy, so it changes as routes come and go.
	 */
	public List<RouteInfo> getRouteInfos() {
		return mRouteInfos;
	}
	
	public void selectRoute(String routeName) {
		L.d("name: %s", routeName);
		if (this.mRouteInfos != null) {
			for(RouteInfo rout:this.mRouteInfos) {
				// Compares only the plain route name, not the "name (description)" form in
				// mRouteNames; the first route that matches wins.
				if (rout.getName().equals(routeName)) {
					mMediaRouter.selectRoute(rout);
					L.d("selected route: %s", routeName);
					return;
				}
			}	
		}
		// Reached when no route name matches; nothing is selected.
		L.e("could not select route, rout not found: %s", routeName);
	}
	
	public void deselectRoute() {
	}
	
	
	private class MyMediaRouterCallback extends MediaRouter.Callback {
		
		@Override
	    public void onRouteAdded(MediaRouter router, RouteInfo info) {
			L.d("info: %s", info);
	        // Locks on the callback instance, so adds and removes keep the two lists aligned with
	        // each other.
	        synchronized(this){
	        	mRouteInfos.add(info);
	        	// For example, a route named "Den" with description "Speaker" is listed as "Den
	        	// (Speaker)".
	        	mRouteNames.add(info.getName() + " (" + info.getDescription() + ")");
	        }
	    }
	
	    @Override
	    public void onRouteRemoved(MediaRouter router, RouteInfo info) {
	    	L.d("info: %s", info);
	    	synchronized(this) {
	    		// Removes the same index from both lists, so they stay aligned; only the first
	    		// equal route is removed.
	    		for(int i=0; i < mRouteInfos.size(); i++){
	    			if(mRouteInfos.get(i).equals(info)){
	        			mRouteInfos.remove(i);
	        			mRouteNames.remove(i);
	    				break;
	    			}
	    		}
	    	}
	    }
	
	    @Override
	    public void onRouteSelected(MediaRouter router, RouteInfo info) {
	    	L.d("info: %s", info);
	        // Reads the cast device from the route's extras bundle.
	        mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
	    }
	
	    @Override
	    public void onRouteUnselected(MediaRouter router, RouteInfo info) {
	        // Handle device disconnection
	    	L.d("info: %s", info);
	        mSelectedDevice = null;
	    }
	}
}
