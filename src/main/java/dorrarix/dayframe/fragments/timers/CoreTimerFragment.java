/*
 * Base for the timer screens: it holds the TimerManager, the Timer being edited and its list
 * position, and reports deletions and type changes through OnDeleteTimerListener. The constructors
 * that take a PhotoApp either wrap an existing timer or create one through TimerFactory and add it
 * to the manager, then save and refresh TimerService at once. A delete menu is offered only when
 * DayFrameUtil.isPrimeEnabled is true; deleting removes the timer, saves, refreshes the service
 * and tells the listener.
 */
package dorrarix.dayframe.fragments.timers;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreDetailFragment;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.managers.TimerManager;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerFactory;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.TimerService;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.PhotoApp;

/**
 * Provides the core of the timer Fragments
 *
 */
public abstract class CoreTimerFragment extends CoreDetailFragment {

    protected TimerManager mTimerManager;
    protected Timer mTimer;
    /**
     * List position of an existing timer, or -1 when none was given; isPositionSet tests for that
     * value.
     */
    protected int mPosition;
    protected OnDeleteTimerListener mDeleteTimerListener;

    /**
     * Framework constructor for re-creation; it leaves timer, manager and listener null.
     */
    public CoreTimerFragment() {
        mPosition = -1;
    }

    public CoreTimerFragment(boolean dualPane, OnDeleteTimerListener deleteTimerListener) {
        super(dualPane);
        mPosition = -1;
        mDeleteTimerListener = deleteTimerListener;
    }


    public CoreTimerFragment(boolean dualPane, PhotoApp app, int position, Timer timer, OnDeleteTimerListener deleteTimerListener) {
        this(dualPane, deleteTimerListener);
        mPosition = position;
        mTimer = timer;
        mTimerManager = TimerManager.getInstance(app);
        mTimerManager.updateDataStore();
        TimerService.updateService((Context) app);
    }

    /**
     * Creates a timer of the given type and stores it in the manager right away, so a new timer is
     * saved before the user edits anything; mPosition stays -1.
     */
    public CoreTimerFragment(boolean dualPane, PhotoApp app, TimerType timerType, OnDeleteTimerListener deleteTimerListener) {
        this(dualPane, deleteTimerListener);
        mTimer = TimerFactory.createTimer(app, timerType);
        mTimerManager = TimerManager.getInstance(app);
        mTimerManager.addTimer(mTimer);
        mTimerManager.updateDataStore();
        TimerService.updateService((Context) app);
    }

    @Override
    protected void setActionbar() {
        super.setActionbar();

        // The title is the timer's event name, or the generic timers title when no timer is set.
        if (mTimer != null) {
            ((DayFrameMenuActivity) getActivity()).updateActionBar(mTimer.getEventName(getActivity()), null);
        } else {
            ((DayFrameMenuActivity) getActivity()).updateActionBar(getString(R.string.timers_title), null); // default
        }

        getActivity().supportInvalidateOptionsMenu();
    }

    public abstract int getIconResourceId();

    public boolean isPositionSet() {
        return mPosition != -1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The menu is offered only under the same isPrimeEnabled check that onCreateOptionsMenu
        // uses to inflate it.
        setHasOptionsMenu(DayFrameUtil.isPrimeEnabled(getActivity().getApplicationContext()));

        if (!mShowAsDetailFragment) {
            setActionbar();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (DayFrameUtil.isPrimeEnabled(getActivity().getApplicationContext())) {
            inflater.inflate(R.menu.menu_timer, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {

            // Delete removes the timer, saves, refreshes the service, then lets the optional
            // listener update the list.
            case R.id.delete:
                mTimerManager.deleteTimer(mTimer);
                mTimerManager.updateDataStore();
                TimerService.updateService(getActivity());
                if (mDeleteTimerListener != null) {
                    mDeleteTimerListener.onTimerDeleted(mDualPane);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Callbacks to the host of the timer list: onTimerDeleted after a delete, and
     * onTimerTypeChanged with the slot and the replacement timer after a type change.
     */
    public interface OnDeleteTimerListener {
        public void onTimerDeleted(boolean dualPane);
        public void onTimerTypeChanged(boolean dualPane, int position, Timer timer);
    }
}
