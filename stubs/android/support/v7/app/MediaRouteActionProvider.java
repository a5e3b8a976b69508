/*
 * Stand-in for the support library's android.support.v7.app.MediaRouteActionProvider
 * (mediarouter-v7, not served by any registry), part of the cast-device stand-in: the action
 * provider of the app's cast menu item (app:actionProviderClass), set up by
 * DataCastManager.addMediaRouterButton. Its view is a MediaRouteButton. As in the library, the
 * menu item is shown only while the router knows a route other than the default one; the
 * stand-in router knows none unless one is given to it.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;

import java.lang.ref.WeakReference;

public class MediaRouteActionProvider extends ActionProvider {
    private final MediaRouter mRouter;
    private MediaRouteSelector mSelector;
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();
    private MediaRouteButton mButton;

    public MediaRouteActionProvider(Context context) {
        super(context);
        mRouter = MediaRouter.getInstance(context);
        mRouter.addCallback(null, new MediaRouterCallback(this), 0);
    }

    /**
     * Sets the media route selector for filtering the routes that the user can select; the
     * stand-in router does not filter on it.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        // Unlike the library, which throws IllegalArgumentException on a null selector and passes
        // the selector on to its button and router callback, this stub only stores it.
        mSelector = selector;
    }

    /**
     * Sets the media route dialog factory to use when showing the route chooser or controller
     * dialog.
     */
    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
        if (mButton != null) {
            mButton.setDialogFactory(factory);
        }
    }

    @Override
    public View onCreateActionView() {
        mButton = new MediaRouteButton(getContext());
        mButton.setDialogFactory(mDialogFactory);
        return mButton;
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            if (!route.isDefault()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Held weakly: the router lives as long as the process, the provider only as long as its menu.
     */
    private static final class MediaRouterCallback extends MediaRouter.Callback {
        private final WeakReference<MediaRouteActionProvider> mProviderWeak;

        public MediaRouterCallback(MediaRouteActionProvider provider) {
            mProviderWeak = new WeakReference<MediaRouteActionProvider>(provider);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute(router);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute(router);
        }

        private void refreshRoute(MediaRouter router) {
            MediaRouteActionProvider provider = mProviderWeak.get();
            if (provider != null) {
                provider.refreshVisibility();
            } else {
                router.removeCallback(this);
            }
        }
    }
}
