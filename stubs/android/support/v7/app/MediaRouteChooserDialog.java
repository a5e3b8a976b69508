/*
 * Stand-in for the support library's android.support.v7.app.MediaRouteChooserDialog
 * (mediarouter-v7, not served by any registry), part of the cast-device stand-in: a plain android
 * Dialog listing the routes the stand-in MediaRouter knows, other than the default one; tapping
 * one selects it and closes the dialog. The library's resources are not available, so its texts
 * are fixed English strings.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class MediaRouteChooserDialog extends Dialog {
    private final MediaRouter mRouter;
    private final ArrayList<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private ArrayAdapter<String> mAdapter;

    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
            dismiss();
        }
    };

    public MediaRouteChooserDialog(Context context) {
        super(context);
        mRouter = MediaRouter.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cast to");

        mAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        ListView listView = new ListView(getContext());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mRouter.selectRoute(mRoutes.get(position));
            }
        });
        setContentView(listView);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRouter.addCallback(null, mCallback, 0);
        refreshRoutes();
    }

    @Override
    public void onDetachedFromWindow() {
        mRouter.removeCallback(mCallback);
        super.onDetachedFromWindow();
    }

    private void refreshRoutes() {
        mRoutes.clear();
        mAdapter.clear();
        for (RouteInfo route : mRouter.getRoutes()) {
            // Only the default route is left out. The library also leaves out disabled routes and
            // those not matching its selector, and sorts the rest by name.
            if (!route.isDefault()) {
                mRoutes.add(route);
                mAdapter.add(route.getName());
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
