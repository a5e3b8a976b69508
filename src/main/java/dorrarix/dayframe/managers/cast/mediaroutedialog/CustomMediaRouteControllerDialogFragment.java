/*
 * Builds the controller dialog that the support library's media route button shows for a connected
 * cast route. It creates a CustomMediaRouteControllerDialog with the Holo light dialog theme and
 * volume control turned off, and keeps a reference to it for callers.
 */
package dorrarix.dayframe.managers.cast.mediaroutedialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;

/**
 * Extends MediaRouteControllerDialogFragment to show a CustomMediaRouteControllerDialog
 * with volume control disabled.
 */
public class CustomMediaRouteControllerDialogFragment extends
        MediaRouteControllerDialogFragment {

    private CustomMediaRouteControllerDialog mControllerDialog;

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        mControllerDialog = new CustomMediaRouteControllerDialog(context, android.R.style.Theme_Holo_Light_Dialog);
        mControllerDialog.setVolumeControlEnabled(false);
        return mControllerDialog;
    }

    /**
     * Returns null until the library has called onCreateControllerDialog; each later creation
     * replaces the stored dialog.
     */
    public CustomMediaRouteControllerDialog getControllerDialog() {
        return mControllerDialog;
    }
}
