/*
 * Stand-in for the support library's android.support.v7.app.MediaRouteButton (mediarouter-v7, not
 * served by any registry), part of the cast-device stand-in: the cast button made by
 * MediaRouteActionProvider. A tap opens the chooser dialog fragment while no device is selected
 * and the controller dialog fragment while one is, both made by the dialog factory; the activity
 * must be a support FragmentActivity. The library's cast icon is not available, so it shows the
 * platform's slideshow menu icon.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouter;
import android.view.SoundEffectConstants;
import android.view.View;

public class MediaRouteButton extends View {
    private static final String CHOOSER_FRAGMENT_TAG =
            "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    private static final String CONTROLLER_FRAGMENT_TAG =
            "android.support.v7.mediarouter:MediaRouteControllerDialogFragment";

    private final MediaRouter mRouter;
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();

    public MediaRouteButton(Context context) {
        super(context);
        mRouter = MediaRouter.getInstance(context);
        setBackgroundResource(android.R.drawable.ic_menu_slideshow);
        setContentDescription("Cast");
        setClickable(true);
    }

    /**
     * Sets the media route dialog factory to use when showing the route chooser or controller
     * dialog.
     */
    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
    }

    /**
     * Shows the chooser dialog while the default route is selected, otherwise the controller
     * dialog; returns false when the dialog is already shown.
     */
    public boolean showDialog() {
        // The library returns false while the button is not attached to a window; this stub shows
        // the dialog regardless.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (mRouter.getSelectedRoute().isDefault()) {
            if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) != null) {
                return false;
            }
            DialogFragment f = mDialogFactory.onCreateChooserDialogFragment();
            f.show(fm, CHOOSER_FRAGMENT_TAG);
        } else {
            if (fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG) != null) {
                return false;
            }
            DialogFragment f = mDialogFactory.onCreateControllerDialogFragment();
            f.show(fm, CONTROLLER_FRAGMENT_TAG);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Send the appropriate accessibility events and call listeners
        boolean handled = super.performClick();
        if (!handled) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }
        return showDialog() || handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As large as the icon, within the space offered.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    private FragmentActivity getActivity() {
        // Gross way of unwrapping the Activity so we can get the FragmentManager
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof FragmentActivity)) {
            throw new IllegalStateException("The activity must be a subclass of FragmentActivity");
        }
        return (FragmentActivity) context;
    }
}
