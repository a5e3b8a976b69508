/*
 * Stand-in for the support library's android.support.v7.app.MediaRouteDialogFactory
 * (mediarouter-v7, not served by any registry), part of the cast-device stand-in: makes the
 * dialog fragments the cast button shows; the app's CustomMediaRouteDialogFactory overrides both.
 */
package android.support.v7.app;

public class MediaRouteDialogFactory {
    private static final MediaRouteDialogFactory sDefault = new MediaRouteDialogFactory();

    public MediaRouteDialogFactory() {
    }

    /**
     * Returns a default media route dialog factory.
     */
    public static MediaRouteDialogFactory getDefault() {
        return sDefault;
    }

    /**
     * Called when the chooser dialog (pick a device) is being opened.
     */
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }

    /**
     * Called when the controller dialog (the connected device) is being opened.
     */
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
