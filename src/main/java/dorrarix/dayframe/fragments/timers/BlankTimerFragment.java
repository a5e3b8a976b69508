package dorrarix.dayframe.fragments.timers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dorrarix.dayframe.R;

/**
 * Empty detail pane, shown while no timer is selected.
 */
public class BlankTimerFragment extends CoreTimerFragment {

    /**
     * The system re-creates fragments through the no-argument constructor.
     */
    public BlankTimerFragment() {
    }

    public BlankTimerFragment(boolean dualPane, OnDeleteTimerListener deleteTimerListener) {
        super(dualPane, deleteTimerListener);
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_menu_light_timers;
    }

    /**
     * There is no timer, so there is nothing to delete: no options menu.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare frame with no layout, so there is nothing to fill and no timer is read.
        return new FrameLayout(getActivity());
    }
}
