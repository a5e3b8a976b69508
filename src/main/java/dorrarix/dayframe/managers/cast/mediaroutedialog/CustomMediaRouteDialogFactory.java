/*
 * Media route dialog factory that hands out the custom chooser and controller fragments. One
 * shared instance is created when the class loads and returned by getDefault. Each onCreate call
 * returns a new fragment.
 */
package dorrarix.dayframe.managers.cast.mediaroutedialog;

import android.support.v7.app.MediaRouteDialogFactory;

import dorrarix.dayframe.managers.cast.mediaroutedialog.notused.CustomMediaRouteChooserDialogFragment;

public class CustomMediaRouteDialogFactory extends MediaRouteDialogFactory {
    private static final CustomMediaRouteDialogFactory sDefault = new CustomMediaRouteDialogFactory();

    public static CustomMediaRouteDialogFactory getDefault() {
        return sDefault;
    }

    @Override
    public CustomMediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new CustomMediaRouteChooserDialogFragment();
    }

    @Override
    public CustomMediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new CustomMediaRouteControllerDialogFragment();
    }
}
