/*
 * Hosts the settings list from fragment_prefs, in which each row opens a detail fragment chosen by
 * the row's view id. In dual-pane layouts, recognised by the presence of a details view, the
 * chosen detail is shown beside the list through the activity's setDetailsFragment; in single pane
 * a tap replaces the screen with a back-stack entry. The selected id is kept in the static
 * mSelectedLayout, so all instances share it, and selectLayout highlights the matching row. On a
 * configuration change applyConfigurationChanges drops the current detail, re-inflates the list
 * into the same container and reruns initView and setFragment.
 */
package dorrarix.dayframe.fragments.preferences;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreFragment;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.ui.slidemenu.SlidingMenuTouchMode;
import dorrarix.util.L;
import dorrarix.util.Util;

public class PrefsFragment extends CoreFragment {

    /**
     * Also used as the prefix of the tags passed to DayFrameUtil.onPrimeAlertClick.
     */
    public static final String TAG = PrefsFragment.class.getSimpleName();

    /**
     * Root that every row lookup goes through; set by initView, and after a rotation it is the
     * container the list was inflated into.
     */
    protected View mSettingsView = null;
    /**
     * Static, so it survives across instances; onCreate resets it to the playback row.
     */
    protected static int mSelectedLayout;
    /**
     * Row currently highlighted; selectLayout turns it transparent before marking the next one.
     */
    protected View mSelectedView;

    @Override
    protected void applyConfigurationChanges ( boolean landscape)
    {
        L.d();

        // The old detail is removed before the list is rebuilt, so setFragment can attach a fresh
        // one for the new layout.
        getDfActivity().removeDetailFragment(this);
        populateViewForOrientation(LayoutInflater.from(getActivity()),
                (ViewGroup) mSettingsView);
    }

    @Override
    protected DayFrameMenuActivity getDfActivity() {
        return (DayFrameMenuActivity)getActivity();
    }

    /**
     * Highlights the row, then creates a new detail fragment for the id and passes split to its
     * constructor; an id not handled by the switch returns null.
     */
    protected Fragment getFragment(int res, boolean split)
    {
        PrefsCoreDetailFragment frag = null;
        selectLayout(res);

        switch (res)
        {
            case R.id.playbackScreen:
                frag = new PlaybackPrefs(split);
                break;

            case R.id.displayScreen:
                frag = new SlideshowHUDPrefs(split);
                break;

            case R.id.hotspotsScreen:
                frag = new HotspotPrefs(split);
                break;

            case R.id.powerScreen:
                frag = new PowerPrefs(split);
                break;

            case R.id.miscSettingsPrefs:
                frag = new MiscPrefs(split);
                break;

            case R.id.weatherScreen:
                frag = new WeatherPrefs(split);
                break;

            case R.id.accountsScreen:
                frag = new AccountsPrefs(split);
                break;

            case R.id.OtherPrefScreen:
                frag = new AboutLegalPrefs(split);
                break;

            case R.id.notifications:
                frag = new NotificationsPrefs(split);
                break;
        }

        return frag;
    }

    /**
     * Each row click stores its id and passes saveId as true, so single pane navigates as well as
     * dual pane.
     */
    public void initSettings() {

        L.d();

        LinearLayout playbackSettings = (LinearLayout)mSettingsView.findViewById(R.id.playbackScreen);
        playbackSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setFragment(R.id.playbackScreen, true);
            }
        });

        LinearLayout slideshowSettings = (LinearLayout)mSettingsView.findViewById(R.id.displayScreen);
        slideshowSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setFragment(R.id.displayScreen, true);
            }
        });

        LinearLayout hotspotSettings = (LinearLayout)mSettingsView.findViewById(R.id.hotspotsScreen);
        hotspotSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setFragment(R.id.hotspotsScreen, true);
            }
        });

        LinearLayout batterySettings = (LinearLayout)mSettingsView.findViewById(R.id.powerScreen);
        batterySettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setFragment(R.id.powerScreen, true);
            }
        });

        LinearLayout weatherSettings = (LinearLayout)mSettingsView.findViewById(R.id.weatherScreen);
        weatherSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setFragment(R.id.weatherScreen, true);
            }
        });

        LinearLayout miscSettings = (LinearLayout)mSettingsView.findViewById(R.id.miscSettingsPrefs);
        miscSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setFragment(R.id.miscSettingsPrefs, true);
            }
        });

        // These two rows are TextViews in fragment_prefs rather than LinearLayouts, so they are
        // cast that way.
        TextView accountSettings = (TextView)mSettingsView.findViewById(R.id.accountsScreen);
        accountSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setFragment(R.id.accountsScreen, true);
            }
        });

        TextView OtherPrefScreen = (TextView)mSettingsView.findViewById(R.id.OtherPrefScreen);
        OtherPrefScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setFragment(R.id.OtherPrefScreen, true);
            }
        });

        ImageView weatherPrimeTag = (ImageView)mSettingsView.findViewById(R.id.weatherPrimeTag);
        ImageView hotspotPrimeTag = (ImageView)mSettingsView.findViewById(R.id.hotspotPrimeTag);

        // When enabled, both tags are hidden and get no listener; otherwise each shows and opens
        // the alert with its own tag suffix.
        if (DayFrameUtil.isPrimeEnabled(getActivity()))
        {
            weatherPrimeTag.setVisibility(View.GONE);
            hotspotPrimeTag.setVisibility(View.GONE);
        }
        else
        {
            weatherPrimeTag.setVisibility(View.VISIBLE);
            hotspotPrimeTag.setVisibility(View.VISIBLE);

            weatherPrimeTag.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DayFrameUtil.onPrimeAlertClick(getActivity(), TAG + "-weatherPrimeTag", getDfActivity().getIAPHelper());
                }
            });
            hotspotPrimeTag.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DayFrameUtil.onPrimeAlertClick(getActivity(), TAG + "-hotspotPrimeTag", getDfActivity().getIAPHelper());
                }
            });
        }
    }

    /**
     * Order matters: mSettingsView must be set before initSettings looks rows up, and mDualPane
     * must be known before any later setFragment call.
     */
    protected void initView(View view) {
        L.d();
        mSettingsView = view;
        // Dual pane holds exactly when the inflated layout contains a details view.
        mDualPane = view.findViewById(R.id.details) != null;
        setHasOptionsMenu(true);
        initSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance starts on the playback row, so a dual-pane screen first shows
        // PlaybackPrefs.
        mSelectedLayout = R.id.playbackScreen;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d("SettingFragment");

        View view = inflater.inflate(R.layout.fragment_prefs, container, false);

        // Clears any detail left from an earlier list before this one is wired up.
        getDfActivity().removeDetailFragment(this);

        initView(view);

        // With false, dual pane attaches the detail for mSelectedLayout at once, while single pane
        // shows only the list until a row is tapped.
        setFragment(false);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setActionbar();
    }

    protected void populateViewForOrientation(LayoutInflater inflater, ViewGroup parent) {
        L.d();
        // Children are removed without a layout request; inflate with a parent and no attach flag
        // attaches the new views to parent and returns parent, so initView receives the container
        // itself.
        parent.removeAllViewsInLayout();
        View view = inflater.inflate(R.layout.fragment_prefs, parent);
        initView(view);
        // With false, single pane waits for a tap, as in onCreateView.
        setFragment(false);
        // The inherited flag is cleared only after the view has been rebuilt.
        mConfChangedInBackground = false;
    }

    @Override
    public void scrollToTop ()
    {
        super.scrollToTop();

        ScrollView testView = (ScrollView)mSettingsView.findViewById(R.id.fragment_settings);
        if ( testView != null )
        {
            ScrollView s = (ScrollView)mSettingsView.findViewById(R.id.fragment_settings);
            s.smoothScrollTo(0,0);
        }
    }

    /**
     * Turns the previously selected row transparent, then highlights the row with the given id; an
     * id of zero or less only clears the old highlight.
     */
    protected void selectLayout(int id)
    {
        if ( mSelectedView != null ) {
            mSelectedView.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        if ( id > 0 )
        {
            View view = mSettingsView.findViewById( id );
            view.setBackgroundColor(getResources().getColor(R.color.bg_ics_blue_highlight));
            mSelectedView = view;
        }
    }

    @Override
    protected void setActionbar()
    {
        super.setActionbar();

        getDfActivity().updateActionBar(R.string.settings);
        // Asks the activity to rebuild the options menu so it matches this screen.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Stores the id first, because setFragment(boolean) reads mSelectedLayout rather than taking
     * the id.
     */
    protected void setFragment(int id, boolean saveId)
    {
        mSelectedLayout = id;

        setFragment(saveId);
    }

    /**
     * Dual pane always replaces the detail, whatever saveId is; single pane pushes a back-stack
     * entry only when saveId is true and otherwise does nothing.
     */
    protected void setFragment(boolean saveId) {
        L.d();

        if ( mDualPane )
        {
            Fragment fragment = getFragment(mSelectedLayout, mDualPane);
            L.d("DualPane fragName: %s ", fragment.getClass().getCanonicalName(), new Object[0]);
            getDfActivity().setDetailsFragment(this, fragment );
        }
        else if (saveId)
        {
            Fragment fragment = getFragment(mSelectedLayout, mDualPane);
            L.d("fragment.getClass().getCanonicalName(): %s", fragment.getClass().getCanonicalName(), new Object[0]);
            getDfActivity().setFragmentWithBackStack( fragment, false );
            // After the detail is pushed, the sliding menu is switched to full-screen touch mode.
            getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
        }
    }

    /**
     * Writes the preference, updates the box, then sends a local intent so listeners in the app
     * can react to the change.
     */
    protected void setShowPrimeCheck(CheckBox primeCheck, boolean isChecked)
    {
        DayFramePrefsUtil.setShowPrimePref(getActivity().getApplicationContext(), isChecked);
        primeCheck.setChecked(isChecked);

        // Tell ourselves that we should update things.
        Util.announceLocalIntent(getActivity(), "dorrarix.dayframe.PRIME_STATE_CHANGED");
    }
}
