package dorrarix.dayframe.managers.cast.mediaroutedialog;

import android.content.Context;
import android.support.v7.app.MediaRouteControllerDialog;

/**
 * The controller dialog shown by CustomMediaRouteControllerDialogFragment, with the theme it is
 * given; the fragment turns its volume control off.
 */
public class CustomMediaRouteControllerDialog extends MediaRouteControllerDialog {

    /**
     * The theme goes straight to MediaRouteControllerDialog; nothing else changes here.
     */
    public CustomMediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
    }
}
