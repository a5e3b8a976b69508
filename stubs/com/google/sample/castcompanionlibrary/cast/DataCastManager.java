/*
 * Stand-in for the Cast Companion Library's DataCastManager (CCL 1.x, not served by any registry):
 * a cast-DEVICE stand-in, with only the members the app's subclass
 * dorrarix.dayframe.managers.cast.CastManager and its users call or override.
 *
 * It does not talk to Google Play services or to any device. It watches the stand-in MediaRouter:
 * when a route other than the default one is selected (by the app's chooser dialog, by
 * MediaRouteWatcher.selectRoute or by reconnectSessionIfPossible), the device on that route counts
 * as connected at once (onConnected) and, right after, the receiver application as launched
 * (consumers' onApplicationConnected). Unselecting the route, disconnect() or stopApplication() end
 * both (consumers' onApplicationDisconnected, then onDisconnected). mApiClient stays null, so the
 * app's channel drops the messages it would send. The MediaRouter knows no device unless one is
 * given to it (MediaRouter.addRoute).
 */
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.sample.castcompanionlibrary.cast.callbacks.IDataCastConsumer;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DataCastManager {

    /** Feature flag: a notification while casting. */
    public static final int FEATURE_NOTIFICATION = 1 << 2;

    /** Preference under which the id of the last connected route is kept, for reconnecting. */
    private static final String PREFS_KEY_ROUTE_ID = "ccl-route-id";

    /** The process-wide instance, set by the subclass's initialize method. */
    protected static DataCastManager mCastManager;

    protected Context mContext;
    protected String mApplicationId;

    /** Google Play services client; the stand-in makes none, so it stays null. */
    protected GoogleApiClient mApiClient;

    protected MediaRouter mMediaRouter;
    protected MediaRouteSelector mMediaRouteSelector;
    protected CastDevice mSelectedCastDevice;
    protected String mDeviceName;
    protected String mSessionId;

    /** The enabled FEATURE_* flags. */
    protected int mCapabilities;

    private boolean mConnected;
    private int mVisibilityCounter;
    private final List<IDataCastConsumer> mDataConsumers = new ArrayList<IDataCastConsumer>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param context the application context
     * @param applicationId the receiver application to launch on the device
     * @param namespaces the message namespaces; the stand-in opens no channel on them
     */
    protected DataCastManager(Context context, String applicationId, String... namespaces) {
        mContext = context;
        mApplicationId = applicationId;
        mMediaRouter = MediaRouter.getInstance(context);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(applicationId))
                .build();
        mMediaRouter.addCallback(mMediaRouteSelector, new CastMediaRouterCallback(),
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    /**
     * Returns true if the given FEATURE_* flag is enabled.
     */
    public boolean isFeatureEnabled(int feature) {
        return (feature & mCapabilities) == feature;
    }

    public void addDataCastConsumer(IDataCastConsumer consumer) {
        if (consumer != null && !mDataConsumers.contains(consumer)) {
            mDataConsumers.add(consumer);
        }
    }

    /**
     * Returns true while a cast device is connected.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * The name of the connected device, or null.
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Puts the cast button into the menu item with the given id, whose action provider must be a
     * MediaRouteActionProvider.
     */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem mediaRouteMenuItem = menu.findItem(menuResourceId);
        MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider)
                MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
        if (getMediaRouteDialogFactory() != null) {
            mediaRouteActionProvider.setDialogFactory(getMediaRouteDialogFactory());
        }
        return mediaRouteMenuItem;
    }

    /**
     * The factory of the cast button's dialogs; subclasses may return their own.
     */
    protected MediaRouteDialogFactory getMediaRouteDialogFactory() {
        return MediaRouteDialogFactory.getDefault();
    }

    /**
     * To be called when a screen that uses casting becomes visible.
     */
    public synchronized void incrementUiCounter() {
        mVisibilityCounter++;
        if (mVisibilityCounter == 1) {
            onUiVisibilityChanged(true);
        }
    }

    /**
     * To be called when a screen that uses casting is hidden.
     */
    public synchronized void decrementUiCounter() {
        mVisibilityCounter--;
        if (mVisibilityCounter == 0) {
            onUiVisibilityChanged(false);
        }
    }

    /**
     * Called when the app's screens become visible (the first increment) or are all hidden (the
     * decrement back to zero). The stand-in's router does not scan, so there is nothing to change.
     */
    protected void onUiVisibilityChanged(boolean visible) {
    }

    /**
     * Selects again the route of the last connection, if the router knows it and no device is
     * connected. The stand-in shows no dialog while doing so.
     */
    public void reconnectSessionIfPossible(Context context, boolean showDialog) {
        if (isConnected()) {
            return;
        }
        String routeId = getPreferences().getString(PREFS_KEY_ROUTE_ID, null);
        if (routeId == null) {
            return;
        }
        for (RouteInfo route : mMediaRouter.getRoutes()) {
            if (routeId.equals(route.getId())) {
                mMediaRouter.selectRoute(route);
                return;
            }
        }
    }

    /**
     * Disconnects from the device: the receiver application ends and the default route is
     * selected again. Nothing happens when no device is selected.
     */
    public void disconnect() {
        getPreferences().edit().remove(PREFS_KEY_ROUTE_ID).apply();
        mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
    }

    /**
     * Stops the receiver application, which releases the device.
     */
    public void stopApplication() throws TransientNetworkDisconnectionException,
            NoConnectionException {
        if (!isConnected()) {
            throw new NoConnectionException();
        }
        disconnect();
    }

    // ------------- Callbacks -----------------

    /**
     * The device is connected; the receiver application is launched next.
     */
    public void onConnected(Bundle hint) {
        // In this stub consumers get null metadata and status with a random session id, unlike the
        // library, which passes what Google Play services reports for the launched receiver.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnected || mSessionId != null) {
                    return;
                }
                mSessionId = UUID.randomUUID().toString();
                for (IDataCastConsumer consumer : consumers()) {
                    consumer.onApplicationConnected(null, mSessionId, null, true);
                }
            }
        });
    }

    /**
     * The connection to the device failed; the device is released.
     */
    public void onConnectionFailed(ConnectionResult result) {
        mConnected = false;
        mSelectedCastDevice = null;
        mDeviceName = null;
        mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
    }

    /**
     * The device is disconnected.
     */
    public void onDisconnected() {
        mConnected = false;
        mSessionId = null;
    }

    /**
     * The route of the device was unselected and the device released.
     */
    protected void onDeviceUnselected() {
    }

    private void connectDevice(RouteInfo route) {
        mSelectedCastDevice = CastDevice.getFromBundle(route.getExtras());
        mDeviceName = mSelectedCastDevice != null
                ? mSelectedCastDevice.getFriendlyName() : route.getName();
        getPreferences().edit().putString(PREFS_KEY_ROUTE_ID, route.getId()).apply();

        mConnected = true;
        onConnected(null);
    }

    private void releaseDevice() {
        if (mConnected) {
            if (mSessionId != null) {
                for (IDataCastConsumer consumer : consumers()) {
                    consumer.onApplicationDisconnected(CastStatusCodes.SUCCESS);
                }
            }
            onDisconnected();
        }
        mSelectedCastDevice = null;
        mDeviceName = null;
        onDeviceUnselected();
    }

    private List<IDataCastConsumer> consumers() {
        return new ArrayList<IDataCastConsumer>(mDataConsumers);
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private class CastMediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
            if (!route.isDefault()) {
                connectDevice(route);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
            if (!route.isDefault()) {
                releaseDevice();
            }
        }
    }
}
