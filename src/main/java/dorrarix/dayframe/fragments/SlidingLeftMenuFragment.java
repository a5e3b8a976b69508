/*
 * Builds the left slide-in drawer and wires its rows to the hosting DayFrameMenuActivity.
 * onCreateView inflates the layout and keeps its root, then onActivityCreated fetches the
 * LibraryManager and calls initSideMenuItems, so view lookups and the library list both have what
 * they need. Most row listeners ask the activity to swap in a fragment or open a screen, set the
 * sliding-menu touch mode and log the click to analytics. initPrimeSidebar switches the banner,
 * weather row and prime tags by prime state, and updateLeftSideMenuList reruns it and rebuilds the
 * "my library" list, whose rows come from PhotoSourceAdapter.
 */
package dorrarix.dayframe.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.fragments.preferences.PrefsFragment;
import dorrarix.dayframe.global.DayFrameConstants;
import dorrarix.dayframe.managers.LibraryManager;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.ui.slidemenu.SlidingMenuTouchMode;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.util.List;

/**
 * The drawer that slides in from the left
 * 
 * 
 */
public class SlidingLeftMenuFragment extends Fragment {
    @SuppressWarnings("javadoc")
    public static final String TAG = SlidingLeftMenuFragment.class
            .getSimpleName();

    /**
     * Assigned in onActivityCreated and read by setMyLibraryList, so it is null until the activity
     * has been created.
     */
    protected LibraryManager mLibraryManager;
    /**
     * Root of the inflated drawer, kept from onCreateView so updateLeftSideMenuList can rerun the
     * setup against the same view tree.
     */
    protected View mSlidingLeftMenu;

    public ScrollView mSidebar;

    protected ListView mMyLibraryList;

    protected LinearLayout mSources;

    protected LinearLayout mGallery;

    protected LinearLayout mSlideshow;

    protected LinearLayout mDiscover;

    protected LinearLayout mPhotostreams;

    protected LinearLayout mPlaylists;

    protected LinearLayout mTimers;

    protected LinearLayout mPrimeGuide;

    protected LinearLayout mOnlineGuide;

    protected LinearLayout mOnlineFaq;

    protected LinearLayout mTips;

    protected LinearLayout mWeather;

    protected LinearLayout mSettings;

    protected LinearLayout mGuide;

    protected LinearLayout mFeedback;

    protected LinearLayout mStore;

    protected ImageView mLogoBanner;

    protected LinearLayout mDorrarix;

    protected LinearLayout mNews;

    protected LinearLayout mRateUs;

    /**
     * Getter
     * 
     * @return DayFrame activity
     */
    public DayFrameMenuActivity getDfActivity() {
        // Evaluated when called, so listeners get the current host; the cast throws
        // ClassCastException if the fragment sits in any other activity, and getActivity gives
        // null once the fragment is detached.
        return (DayFrameMenuActivity) getActivity();
    }

    /**
     * Reads mLogoBanner, mWeather and mPlaylists, so initSideMenuItems must have looked them up
     * first. Both branches set banner, weather alpha, clickability and tag visibility, so a later
     * call from updateLeftSideMenuList can flip the drawer either way.
     */
    protected void initPrimeSidebar(View rootView) {
        if (DayFrameUtil.isPrimeEnabled(getActivity())) {
            // Prime functions
            L.d("prime enabled");
            mLogoBanner.setVisibility(View.VISIBLE);
            mLogoBanner.setImageDrawable(getResources().getDrawable(
                    R.drawable.banner_logo_prime));
            mLogoBanner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DayframeAnalyticsUtil.logLeftMenuClick("logo-banner");
                }
            });

            // The weather row is opened only in the prime branch; in the other branch it is made
            // unclickable and dimmed instead.
            mWeather.setClickable(true);
            ImageView weatherIcon = (ImageView) rootView
                    .findViewById(R.id.weatherIcon);
            TextView weatherText = (TextView) rootView
                    .findViewById(R.id.weatherText);
            // View.setAlpha(float) exists only from API 11, so on older devices the icon and text
            // keep their layout alpha.
            if (Build.VERSION.SDK_INT >= 11) {
                weatherIcon.setAlpha(1f);
                weatherText.setAlpha(1f);
            }

            mWeather.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDfActivity()
                            .setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
                    WeatherFragment frag = new WeatherFragment();
                    getDfActivity().setFragmentWithClearInclusive(frag);
                    DayframeAnalyticsUtil.logLeftMenuClick("Weather");
                }
            });

            // With prime on, the upsell tags on playlists and timers are hidden since those
            // features are already available.
            ImageView playlistsPrimeTag = (ImageView) rootView
                    .findViewById(R.id.playlistsPrimeTag);
            ImageView timersPrimeTag = (ImageView) rootView
                    .findViewById(R.id.timersPrimeTag);
            playlistsPrimeTag.setVisibility(View.GONE);
            timersPrimeTag.setVisibility(View.GONE);
        } else {
            // Not prime
            L.d("prime disabled");
            mLogoBanner.setVisibility(View.VISIBLE);
            mLogoBanner.setImageDrawable(getResources().getDrawable(
                    R.drawable.banner_logo));
            mWeather.setClickable(false);

            ImageView weatherIcon = (ImageView) rootView
                    .findViewById(R.id.weatherIcon);
            TextView weatherText = (TextView) rootView
                    .findViewById(R.id.weatherText);
            if (Build.VERSION.SDK_INT >= 11) {
                // 0.4 alpha makes the weather row look disabled, matching setClickable(false)
                // above.
                weatherIcon.setAlpha(0.4f);
                weatherText.setAlpha(0.4f);
            }

            ImageView playlistsPrimeTag = (ImageView) rootView
                    .findViewById(R.id.playlistsPrimeTag);
            ImageView timersPrimeTag = (ImageView) rootView
                    .findViewById(R.id.timersPrimeTag);
            playlistsPrimeTag.setVisibility(View.VISIBLE);
            timersPrimeTag.setVisibility(View.VISIBLE);
            playlistsPrimeTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label passed along is TAG plus a suffix, giving
                    // "SlidingLeftMenuFragment-playlistsPrimeTag", which tells which tag opened
                    // the prime alert.
                    DayFrameUtil.onPrimeAlertClick(getActivity(), TAG
                            + "-playlistsPrimeTag", getDfActivity()
                            .getIAPHelper());
                }
            });
            timersPrimeTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DayFrameUtil.onPrimeAlertClick(getActivity(), TAG
                            + "-timersPrimeTag", getDfActivity()
                            .getIAPHelper());
                }
            });

        }

        // Playlists stay enabled in both states; only the prime tag beside them differs, so this
        // block runs after the branch.
        mPlaylists.setClickable(true);
        ImageView playlistsIcon = (ImageView) rootView
                .findViewById(R.id.playlistsIcon);
        TextView playlistsText = (TextView) rootView
                .findViewById(R.id.playlistsText);
        if (Build.VERSION.SDK_INT >= 11) {
            playlistsIcon.setAlpha(1f);
            playlistsText.setAlpha(1f);
        }

        mPlaylists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaylistFragment frag = new PlaylistFragment();
                getDfActivity().setFragmentWithClearInclusive(frag);
                DayframeAnalyticsUtil.logLeftMenuClick("Playlists");
            }
        });
    }

    /**
     * Init menu panel items here
     * 
     * @param rootView
     *            Top parent view
     */
    protected void initSideMenuItems(View rootView) {

        // find all menu views
        mLogoBanner = (ImageView) rootView.findViewById(R.id.logoBanner);

        // The "sources" row is bound to the view with id library.
        mSources = (LinearLayout) rootView.findViewById(R.id.library);
        mGallery = (LinearLayout) rootView.findViewById(R.id.gallery);
        mSlideshow = (LinearLayout) rootView.findViewById(R.id.slideshow);
        mPlaylists = (LinearLayout) rootView.findViewById(R.id.playlists);
        mTimers = (LinearLayout) rootView.findViewById(R.id.timers);
        mPrimeGuide = (LinearLayout) rootView.findViewById(R.id.primeGuide);
        mOnlineGuide = (LinearLayout) rootView.findViewById(R.id.onlineGuide);
        mWeather = (LinearLayout) rootView.findViewById(R.id.weather);
        mGuide = (LinearLayout) rootView.findViewById(R.id.guide);
        mSettings = (LinearLayout) rootView.findViewById(R.id.settings);
        mFeedback = (LinearLayout) rootView.findViewById(R.id.feedback);
        mDiscover = (LinearLayout) rootView.findViewById(R.id.discover);

        mMyLibraryList = (ListView) rootView.findViewById(R.id.myLibraryList);

        // add click listeners
        mSources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDfActivity().openSourcesFragment();
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
                DayframeAnalyticsUtil.logLeftMenuClick("Photo Sources");
            }
        });

        mGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDfActivity().openGalleryFragment();
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
                DayframeAnalyticsUtil.logLeftMenuClick("Gallery");
            }
        });

        mSlideshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The true flag passed to openBrowserActivity is the only argument given; its
                // meaning lives in the activity.
                getDfActivity().openBrowserActivity(true);
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
                DayframeAnalyticsUtil.logLeftMenuClick("Photo Browser");
            }
        });

        mDiscover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiscoverFragment frag = new DiscoverFragment();
                getDfActivity().setFragmentWithClearInclusive(frag);
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
                DayframeAnalyticsUtil.logLeftMenuClick("Discover");
            }
        });

        mTimers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimersFragment frag = new TimersFragment();
                getDfActivity().setFragmentWithClearInclusive(frag);
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
                DayframeAnalyticsUtil.logLeftMenuClick("Timers");
            }
        });

        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PrefsFragment frag = new PrefsFragment();
                getDfActivity().setFragmentWithClearInclusive(frag);
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
                DayframeAnalyticsUtil.logLeftMenuClick("Settings");
            }
        });

        mGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UserGuideFragment frag = new UserGuideFragment();
                // Set before the fragment is shown so the guide opens on its first item.
                frag.mSelectedItem = 0;
                getDfActivity().setFragmentWithClearInclusive(frag);
                // The guide is the one fragment row that uses MARGIN touch mode instead of
                // FULLSCREEN.
                getDfActivity().setTouchMode(SlidingMenuTouchMode.MARGIN);
                DayframeAnalyticsUtil.logLeftMenuClick("Getting Started");
            }
        });
        mOnlineGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_VIEW on GUIDE_URI lets the system choose a viewer; startActivity throws
                // ActivityNotFoundException if nothing can handle it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(DayFrameConstants.GUIDE_URI);
                startActivity(i);
                DayframeAnalyticsUtil.logLeftMenuClick("Online User Guide");
            }
        });
        final LinearLayout onboardingLayout = (LinearLayout) rootView
                .findViewById(R.id.onboarding);
        // In development mode the onboarding row appears only when its preference is set and the
        // prime guide row is made clickable; outside development mode both rows are hidden.
        if (Util.isInDevelopmentMode(getActivity().getApplicationContext())) {
            if (DayFramePrefsUtil
                    .getShowOnboardingPref(getActivity().getApplicationContext())) {
                onboardingLayout.setVisibility(View.VISIBLE);
                onboardingLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDfActivity().startOnBoardingActivity();
                    }
                });
            } else {
                onboardingLayout.setVisibility(View.GONE);
            }

            mPrimeGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDfActivity().openPrimeFragment();
                    // Analytics
                    DayframeAnalyticsUtil.logLeftMenuClick("What's in Prime?");
                }
            });
        } else {
            onboardingLayout.setVisibility(View.GONE);
            mPrimeGuide.setVisibility(View.GONE);
        }

        mFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SupportFragment frag = new SupportFragment();
                getDfActivity().setFragmentWithClearInclusive(frag);
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
                DayframeAnalyticsUtil.logLeftMenuClick("Support / Feedback");
            }
        });

        // News and store rows are looked up here rather than with the other rows above, just
        // before their listeners are set.
        mNews = (LinearLayout) rootView.findViewById(R.id.news);
        mStore = (LinearLayout) rootView.findViewById(R.id.store);
        mNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the menu
                getDfActivity().closeSideMenu();
                getDfActivity().onNewsClick();
                DayframeAnalyticsUtil.logLeftMenuClick("News & Updates");
            }
        });

        mStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the menu
                getDfActivity().closeSideMenu();
                getDfActivity().onStoreClick();
                DayframeAnalyticsUtil.logLeftMenuClick("Play Store");
            }
        });

        // Both layouts are used only inside this method, so they are locals and not fields.
        final LinearLayout hdwidgetsLayout = (LinearLayout) rootView
                .findViewById(R.id.hdwidgets);
        final LinearLayout cloudskipperLayout = (LinearLayout) rootView
                .findViewById(R.id.cloudskipper);
        hdwidgetsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDfActivity().closeSideMenu();
                getDfActivity().onHdwidgetsClick();
                DayframeAnalyticsUtil.logLeftMenuClick("HD Widgets");
            }
        });
        cloudskipperLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDfActivity().closeSideMenu();
                getDfActivity().onCloudskipperClick();
                DayframeAnalyticsUtil.logLeftMenuClick("Cloudskipper");
            }
        });

        // Must follow the lookup of mMyLibraryList and rely on mLibraryManager, which
        // onActivityCreated set before calling this method.
        setMyLibraryList();

        // Runs last because it needs mLogoBanner, mWeather and mPlaylists, which are assigned
        // above.
        initPrimeSidebar(rootView);
    }

    /**
     * onActivityCreated follows onCreateView, so mSlidingLeftMenu is already inflated when
     * initSideMenuItems receives it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get library manager
        mLibraryManager = LibraryManager.getInstance(getDfActivity().getApp());

        initSideMenuItems(mSlidingLeftMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated with no parent, so the root's layout params from XML are ignored; the fragment
        // manager attaches the returned view.
        mSlidingLeftMenu = inflater.inflate(R.layout.fragment_side_drawer_left,
                null);
        return mSlidingLeftMenu;
    }

    /**
     * Init my library section
     */
    protected void setMyLibraryList() {

        // Asks the manager for the current library sources on every call; a null list would fail
        // at the size log just below.
        List<PhotoSource> l = mLibraryManager.getMyLibraryList(getDfActivity());
        L.d("myLibraryList.size(): %d", l.size());
        // A new adapter is built each time, so rerunning this method fully replaces the rows
        // instead of adding to them.
        PhotoSourceAdapter myLibraryAdapter = new PhotoSourceAdapter(
                getActivity(), R.layout.list_item_my_library, l);

        mMyLibraryList.setAdapter(myLibraryAdapter);

        // Dynamical resize of the menu
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Util.setListViewHeightBasedOnChildren(mMyLibraryList);
            }
        }, 50);

    }

    /**
     * Update side menu when something is changed
     */
    public void updateLeftSideMenuList() {
        initPrimeSidebar(mSlidingLeftMenu);
        setMyLibraryList();
    }

    /**
     * Adapter for the my library section
     * 
     */
    protected class PhotoSourceAdapter extends ArrayAdapter<PhotoSource> {

        /**
         * Kept here because getView inflates this layout itself, using the id the constructor
         * received.
         */
        protected int mLayoutId;

        /**
         * Constructor
         * 
         * @param context
         *            Context
         * @param resource
         *            Resource (layout id of items list)
         * @param items
         *            Items
         */
        public PhotoSourceAdapter(Context context, int resource,
                List<PhotoSource> items) {
            super(context, resource, items);
            mLayoutId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Captured as final so each row's click listener opens the source at this position.
            final PhotoSource photoSource = getItem(position);
            // A new row is inflated on every call and convertView is never reused, so each row
            // gets its own holder and listener.
            convertView = LayoutInflater.from(getContext()).inflate(
                    mLayoutId, null);
            // The holder is not stored on the view as a tag; it is used once to fill the fresh
            // row.
            ViewHolder viewHolder = new ViewHolder(getContext(), convertView);
            viewHolder.setDetails(getContext(), photoSource);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the sources screen focused on this row's source, unlike the plain
                    // openSourcesFragment call used by the sources menu row.
                    getDfActivity().openSourcesFragment(photoSource);
                }
            });

            return convertView;
        }

        /**
         * Inner class ViewHolder for each item
         * 
         * 
         */
        public class ViewHolder {
            /**
             * Filled from the row view in the constructor; list_item_my_library must contain views
             * with ids icon and label.
             */
            ImageView icon;
            TextView label;

            /**
             * Constructor
             * 
             * @param context
             *            Context
             * @param sourceView
             *            Item view
             */
            public ViewHolder(Context context, View sourceView) {
                icon = (ImageView) sourceView.findViewById(R.id.icon);
                label = (TextView) sourceView.findViewById(R.id.label);
            }

            /**
             * Set photo source details
             * 
             * @param context
             *            Context
             * @param photoSource
             *            Item photo source
             */
            public void setDetails(Context context, final PhotoSource photoSource) {
                // The icon comes from the DayFrameConstants lookup for the source, and the label
                // comes from the source's own name for this context.
                icon.setImageResource(DayFrameConstants
                        .getIconResId(photoSource));
                label.setText(photoSource.getName(context));
            }
        }

    }

}
