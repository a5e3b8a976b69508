/*
 * Stand-in for the support library's android.support.v7.app.MediaRouteControllerDialogFragment
 * (mediarouter-v7, not served by any registry), part of the cast-device stand-in: a plain
 * support-v4 DialogFragment that shows the dialog made by onCreateControllerDialog (overridden by
 * the app's CustomMediaRouteControllerDialogFragment).
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MediaRouteControllerDialogFragment extends DialogFragment {

    public MediaRouteControllerDialogFragment() {
        setCancelable(true);
    }

    /**
     * Called when the controller dialog is being created.
     */
    public MediaRouteControllerDialog onCreateControllerDialog(Context context,
            Bundle savedInstanceState) {
        return new MediaRouteControllerDialog(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateControllerDialog(getActivity(), savedInstanceState);
    }
}
