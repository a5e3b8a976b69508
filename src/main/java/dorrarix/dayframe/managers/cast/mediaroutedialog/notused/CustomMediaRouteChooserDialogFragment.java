/*
 * Chooser dialog fragment that builds a stock MediaRouteChooserDialog from the given context,
 * ignoring any saved state, so the chooser looks like the library default.
 */
package dorrarix.dayframe.managers.cast.mediaroutedialog.notused;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteChooserDialog;
import android.support.v7.app.MediaRouteChooserDialogFragment;

/**
 * Not currently being used, but an example
 */
public class CustomMediaRouteChooserDialogFragment extends MediaRouteChooserDialogFragment {
    @Override
    public MediaRouteChooserDialog onCreateChooserDialog(
            Context context, Bundle savedInstanceState) {
        return new MediaRouteChooserDialog(context);
    }
}
