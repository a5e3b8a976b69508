/*
 * Stand-in for the support library's android.support.v7.app.MediaRouteChooserDialogFragment
 * (mediarouter-v7, not served by any registry), part of the cast-device stand-in: a plain
 * support-v4 DialogFragment that shows the dialog made by onCreateChooserDialog (overridden by
 * the app's CustomMediaRouteChooserDialogFragment).
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MediaRouteChooserDialogFragment extends DialogFragment {

    public MediaRouteChooserDialogFragment() {
        setCancelable(true);
    }

    /**
     * Called when the chooser dialog is being created.
     */
    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
        return new MediaRouteChooserDialog(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike the library, no route selector reaches the dialog.
        return onCreateChooserDialog(getActivity(), savedInstanceState);
    }
}
