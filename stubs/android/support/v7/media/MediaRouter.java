/*
 * Stand-in for the support library's android.support.v7.media.MediaRouter (mediarouter-v7, not
 * served by any registry), part of the cast-device stand-in: only what the app
 * (dorrarix.dayframe.managers.cast.MediaRouteWatcher, widgets.CastAppWidgetClickReceiver) and the
 * Cast Companion Library and MediaRoute* dialog stand-ins use. It discovers nothing: besides the
 * default route (this device) it knows only the routes given to it with addRoute(RouteInfo), for
 * instance a cast device a test sets up. Selecting a route and adding or removing one are reported
 * to the registered callbacks at once, on the calling thread.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    /**
     * Flag for {@link #addCallback}: actively scan for routes while this callback is registered.
     * The stand-in does not scan; the flag is accepted and has no effect.
     */
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1 << 0;

    private static MediaRouter sInstance;

    private final ArrayList<Callback> mCallbacks = new ArrayList<Callback>();
    private final ArrayList<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;

    private MediaRouter() {
        mDefaultRoute = new RouteInfo("DEFAULT_ROUTE", "This device", null, new Bundle());
        mDefaultRoute.mIsDefault = true;
        mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
    }

    /**
     * Gets the media router service associated with the context; there is one per process.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        // The context is ignored here; the library throws IllegalArgumentException on a null
        // context and requires the main thread.
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    /**
     * Gets information about the routes currently known to this media router, the default route
     * first.
     */
    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(mRoutes);
    }

    /**
     * Gets the default route (this device), selected while no other route is.
     */
    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    /**
     * Gets the currently selected route.
     */
    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    /**
     * Selects the specified route; the previous one is reported unselected, then this one
     * selected.
     */
    public void selectRoute(RouteInfo route) {
        // A null route is accepted here; the library throws IllegalArgumentException.
        if (route == mSelectedRoute) {
            return;
        }
        RouteInfo previous = mSelectedRoute;
        mSelectedRoute = route;
        for (Callback callback : callbacks()) {
            callback.onRouteUnselected(this, previous);
        }
        for (Callback callback : callbacks()) {
            callback.onRouteSelected(this, route);
        }
    }

    /**
     * Registers a callback to be told of route changes. Registering a callback again changes
     * nothing; the selector and flags are not used by the stand-in.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // The library merges the new selector and flags into an existing registration, and throws
        // on null arguments.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    /**
     * Removes the specified callback.
     */
    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Stand-in input (not part of the library's API): makes a route known, as if it had been
     * discovered, and reports it to the callbacks.
     */
    public void addRoute(RouteInfo route) {
        if (mRoutes.contains(route)) {
            return;
        }
        mRoutes.add(route);
        for (Callback callback : callbacks()) {
            callback.onRouteAdded(this, route);
        }
    }

    /**
     * Stand-in input (not part of the library's API): the route went away. If it was selected,
     * the default route is selected first.
     */
    public void removeRoute(RouteInfo route) {
        if (route == mDefaultRoute || !mRoutes.contains(route)) {
            return;
        }
        if (route == mSelectedRoute) {
            selectRoute(mDefaultRoute);
        }
        mRoutes.remove(route);
        for (Callback callback : callbacks()) {
            callback.onRouteRemoved(this, route);
        }
    }

    /** A copy, so callbacks may register or unregister while being called. */
    private List<Callback> callbacks() {
        return new ArrayList<Callback>(mCallbacks);
    }

    /**
     * Interface for receiving events about media routing changes.
     */
    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    /**
     * Provides information about a media route.
     */
    public static class RouteInfo {
        private final String mId;
        private final String mName;
        private final String mDescription;
        private final Bundle mExtras;
        private boolean mIsDefault;

        /**
         * Stand-in input (in the library routes come from route providers): a route with the given
         * unique id, user-visible name and description, and extras. The extras of a cast device
         * route hold its CastDevice, as read by CastDevice.getFromBundle(Bundle).
         */
        public RouteInfo(String id, String name, String description, Bundle extras) {
            mId = id;
            mName = name;
            mDescription = description;
            mExtras = extras;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        /**
         * Returns true if this is the default route (this device).
         */
        public boolean isDefault() {
            return mIsDefault;
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + mId + ", name=" + mName
                    + ", description=" + mDescription + " }";
        }
    }
}
