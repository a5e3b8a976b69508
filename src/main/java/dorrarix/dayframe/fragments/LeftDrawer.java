/*
 * LeftDrawer is the side navigation menu of a DayFrameMenuActivity, built as a ScrollView whose
 * rows are found in its already-inflated children. initDrawerItems must run first: it binds the
 * row fields and gives each row a click handler that closes the side menu, opens a fragment,
 * activity or external link, sets the sliding-menu touch mode and logs a fixed analytics label. It
 * then fills the library list and applies the free or prime look. updateLeftDrawer repeats only
 * those last two steps, so the prime state and library can be refreshed without rebinding the
 * other rows.
 */
package dorrarix.dayframe.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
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

public class LeftDrawer extends ScrollView {

    /**
     * Besides naming the class, it is used as the prefix of the source strings passed to the prime
     * alert from the locked playlist and timer tags.
     */
    public static final String TAG = LeftDrawer.class.getSimpleName();

    /**
     * Supplies the photo sources shown in mMyLibraryList each time setMyLibraryList runs.
     */
    protected LibraryManager mLibraryManager;

    // View references
    protected ImageView mLogoBanner;
    /**
     * Bound to the R.id.library row, which opens the photo sources screen.
     */
    protected LinearLayout mSources;
    protected LinearLayout mWeather;
    protected LinearLayout mGallery;
    protected LinearLayout mSlideshow;
    protected LinearLayout mPlaylists;
    protected LinearLayout mDiscover;
    protected LinearLayout mTimers;
    protected LinearLayout mSettings;
    protected LinearLayout mGuide;
    protected LinearLayout mOnlineGuide;
    protected LinearLayout mFeedback;
    protected LinearLayout mNews;
    protected LinearLayout mStore;
    protected LinearLayout mPrimeGuide;

    protected LinearLayout mPhotostreams;
    protected ListView mMyLibraryList;
    protected LinearLayout mTips;
    protected LinearLayout mDorrarix;
    protected LinearLayout mOnlineFaq;
    protected LinearLayout mRateUs;


    /**
     * The LibraryManager lookup goes through getDfActivity, so this view must be inflated with a
     * DayFrameMenuActivity as its context; any other context fails the cast as soon as it is
     * constructed.
     */
    public LeftDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mLibraryManager = LibraryManager.getInstance(getDfActivity().getApp());
    }

    /**
     * Every click handler fetches the activity again through this cast instead of keeping its own
     * reference.
     */
    public DayFrameMenuActivity getDfActivity() {
        return (DayFrameMenuActivity)getContext();
    }

    /**
     * findViewById searches only this drawer's children, so call this once the drawer layout is
     * inflated; a missing id leaves a null field and the setOnClickListener call on it throws.
     */
    public void initDrawerItems() {

        // Find references to the views
        mLogoBanner = (ImageView) findViewById(R.id.logoBanner);
        mSources = (LinearLayout) findViewById(R.id.library);
        mGallery = (LinearLayout) findViewById(R.id.gallery);
        mSlideshow = (LinearLayout) findViewById(R.id.slideshow);
        mPlaylists = (LinearLayout) findViewById(R.id.playlists);
        mTimers = (LinearLayout) findViewById(R.id.timers);
        mPrimeGuide = (LinearLayout) findViewById(R.id.primeGuide);
        mOnlineGuide = (LinearLayout) findViewById(R.id.onlineGuide);
        mWeather = (LinearLayout) findViewById(R.id.weather);
        mGuide = (LinearLayout) findViewById(R.id.guide);
        mSettings = (LinearLayout) findViewById(R.id.settings);
        mFeedback = (LinearLayout) findViewById(R.id.feedback);
        mDiscover = (LinearLayout) findViewById(R.id.discover);
        mMyLibraryList = (ListView) findViewById(R.id.myLibraryList);

        // Set OnClickListeners
        mSources.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();

                getDfActivity().openSourcesFragment();
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);

                DayframeAnalyticsUtil.logLeftMenuClick("Photo Sources");
            }
        });

        mGallery.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();

                getDfActivity().openGalleryFragment();
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);

                DayframeAnalyticsUtil.logLeftMenuClick("Gallery");
            }
        });

        mSlideshow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();

                getDfActivity().openBrowserActivity(true);
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);

                DayframeAnalyticsUtil.logLeftMenuClick("Photo Browser");
            }
        });

        mDiscover.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();

                // A new fragment instance is created on every click, so no state carries over from
                // an earlier visit to the screen.
                DiscoverFragment f = new DiscoverFragment();
                getDfActivity().setFragmentWithClearInclusive(f);
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);

                DayframeAnalyticsUtil.logLeftMenuClick("Discover");
            }
        });

        mTimers.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();

                TimersFragment f = new TimersFragment();
                getDfActivity().setFragmentWithClearInclusive(f);
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);

                DayframeAnalyticsUtil.logLeftMenuClick("Timers");
            }
        });

        mSettings.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();

                PrefsFragment f = new PrefsFragment();
                getDfActivity().setFragmentWithClearInclusive(f);
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);

                DayframeAnalyticsUtil.logLeftMenuClick("Settings");
            }
        });

        mGuide.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();

                UserGuideFragment f = new UserGuideFragment();
                // mSelectedItem is static and shared by all UserGuideFragment instances; it is
                // reset to 0 before the fragment is shown. Unlike the other fragment rows, this
                // one sets MARGIN touch mode instead of FULLSCREEN.
                UserGuideFragment.mSelectedItem = 0;
                getDfActivity().setFragmentWithClearInclusive(f);
                getDfActivity().setTouchMode(SlidingMenuTouchMode.MARGIN);

                DayframeAnalyticsUtil.logLeftMenuClick("Getting Started");
            }
        });

        mOnlineGuide.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();

                // The online guide opens GUIDE_URI in another app through an ACTION_VIEW intent,
                // so no fragment is shown and the touch mode is left unchanged.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(DayFrameConstants.GUIDE_URI);
                getDfActivity().startActivity(i);

                DayframeAnalyticsUtil.logLeftMenuClick("Online User Guide");
            }
        });

        LinearLayout onboarding = (LinearLayout) findViewById(R.id.onboarding);
        // The onboarding row exists only in development mode. Otherwise both rows are hidden here,
        // and initPrimeSidebar shows the prime guide row again for free users.
        mPrimeGuide.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();
                // This handler leaves the touch mode untouched, unlike most fragment rows.
                getDfActivity().openPrimeFragment();
                DayframeAnalyticsUtil.logLeftMenuClick("What's in Prime?");
            }
        });
        // The onboarding row is shown only when development mode is on and the onboarding
        // preference is also set. Its click listener is attached only in that case.
        if (Util.isInDevelopmentMode(getDfActivity().getApplicationContext())) {
            if (DayFramePrefsUtil.getShowOnboardingPref(getDfActivity().getApplicationContext())) {
                onboarding.setVisibility(View.VISIBLE);
                onboarding.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        getDfActivity().closeSideMenu();
                        getDfActivity().startOnBoardingActivity();
                    }
                });
            }
            else {
                onboarding.setVisibility(View.GONE);
            }
        }
        else {
            onboarding.setVisibility(View.GONE);
            mPrimeGuide.setVisibility(View.GONE);
        }

        mFeedback.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();

                SupportFragment f = new SupportFragment();
                getDfActivity().setFragmentWithClearInclusive(f);
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);

                DayframeAnalyticsUtil.logLeftMenuClick("Support / Feedback");
            }
        });

        // News and store are looked up here, not with the other rows. Their handlers hand the
        // click to the activity and do not change the touch mode.
        mNews = (LinearLayout) findViewById(R.id.news);
        mStore = (LinearLayout) findViewById(R.id.store);

        mNews.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();
                getDfActivity().onNewsClick();

                DayframeAnalyticsUtil.logLeftMenuClick("News & Updates");
            }
        });

        mStore.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();
                getDfActivity().onStoreClick();

                DayframeAnalyticsUtil.logLeftMenuClick("Play Store");
            }
        });

        // These two rows are held only in locals, since nothing after this method touches them
        // again.
        LinearLayout hdwidgets = (LinearLayout) findViewById(R.id.hdwidgets);
        LinearLayout cloudskipper = (LinearLayout) findViewById(R.id.cloudskipper);
        hdwidgets.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();
                getDfActivity().closeSideMenu();
                getDfActivity().onHdwidgetsClick();

                DayframeAnalyticsUtil.logLeftMenuClick("HD Widgets");
            }
        });

        cloudskipper.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();
                getDfActivity().closeSideMenu();
                getDfActivity().onCloudskipperClick();

                DayframeAnalyticsUtil.logLeftMenuClick("Cloudskipper");
            }
        });

        setMyLibraryList();

        // Initialize the left drawer to reflect the free/prime status
        // NOTE: this must go _after_ other initializations since it can hide views
        initPrimeSidebar();
    }

    /** Initializes the sidebar based on the user's prime status */
    protected void initPrimeSidebar() {
        // Hide prime items if user is prime enabled
        if (DayFrameUtil.isPrimeEnabled(getDfActivity())) {
            // Prime users get the prime banner drawable. Its click listener only logs; it does not
            // navigate.
            L.d("prime enabled");
            // Show Prime version of the logo
            mLogoBanner.setVisibility(View.VISIBLE);
            mLogoBanner.setImageDrawable(getDfActivity().getResources().
                    getDrawable(R.drawable.banner_logo_prime));
            mLogoBanner.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    DayframeAnalyticsUtil.logLeftMenuClick("logo-banner");
                }
            });

            // Enable the weather link
            mWeather.setClickable(true);
            // Weather rows are looked up each time this runs, so repeated calls from
            // updateLeftDrawer simply overwrite the same views.
            ImageView weatherIcon = (ImageView)findViewById(R.id.weatherIcon);
            TextView weatherTextView = (TextView)findViewById(R.id.weatherText);
            // View.setAlpha exists only from API 11. On older devices the weather row changes
            // clickability but not its faded look.
            if (Build.VERSION.SDK_INT >= 11) {
                weatherIcon.setAlpha(1f);
                weatherTextView.setAlpha(1f);
            }
            // setOnClickListener also makes the row clickable, so the setClickable(true) call
            // above and this listener agree.
            mWeather.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    getDfActivity().closeSideMenu();
                    getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
                    WeatherFragment f = new WeatherFragment();
                    getDfActivity().setFragmentWithClearInclusive(f);

                    DayframeAnalyticsUtil.logLeftMenuClick("Weather");
                }
            });

            // Hide prime-locked buttons and prime guide link
            ImageView playlistsPrimeTag = (ImageView)findViewById(R.id.playlistsPrimeTag);
            ImageView timersPrimeTag = (ImageView)findViewById(R.id.timersPrimeTag);
            LinearLayout primeGuideLayout = (LinearLayout)findViewById(R.id.primeGuide);
            playlistsPrimeTag.setVisibility(View.GONE);
            timersPrimeTag.setVisibility(View.GONE);
            // This hides the same primeGuide view that mPrimeGuide holds, so prime users never see
            // the prime guide row, whatever initDrawerItems did.
            primeGuideLayout.setVisibility(View.GONE);
        }

        // User is free, so disable certain items
        else {
            // Free users get the plain banner. Any listener left on mLogoBanner from an earlier
            // prime pass stays attached.
            L.d("prime disabled");
            // Show regular version of the logo
            mLogoBanner.setVisibility(View.VISIBLE);
            mLogoBanner.setImageDrawable(getDfActivity().getResources().
                    getDrawable(R.drawable.banner_logo));

            // Disable the weather link but keep it visible
            mWeather.setClickable(false);
            // Clickable false stops a weather listener set by an earlier prime pass from firing,
            // because a non-clickable view does not perform clicks. The row is dimmed to 0.4 alpha
            // so it still shows as present.
            ImageView weatherIcon = (ImageView)findViewById(R.id.weatherIcon);
            TextView weatherTextView = (TextView)findViewById(R.id.weatherText);
            if (Build.VERSION.SDK_INT >= 11) {
                weatherIcon.setAlpha(0.4f);
                weatherTextView.setAlpha(0.4f);
            }

            // Show prime-locked buttons and prime guide link
            ImageView playlistsPrimeTag = (ImageView)findViewById(R.id.playlistsPrimeTag);
            ImageView timersPrimeTag = (ImageView)findViewById(R.id.timersPrimeTag);
            LinearLayout primeGuideLayout = (LinearLayout)findViewById(R.id.primeGuide);
            playlistsPrimeTag.setVisibility(View.VISIBLE);
            timersPrimeTag.setVisibility(View.VISIBLE);
            // Making the prime guide visible here undoes the GONE set in initDrawerItems outside
            // development mode, so free users always see it.
            primeGuideLayout.setVisibility(View.VISIBLE);

            // Add onClickListeners to those buttons
            playlistsPrimeTag.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    getDfActivity().closeSideMenu();
                    DayFrameUtil.onPrimeAlertClick(getDfActivity(), TAG+"playlistsPrimeTag",
                            getDfActivity().getIAPHelper());
                }
            });

            timersPrimeTag.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    getDfActivity().closeSideMenu();
                    DayFrameUtil.onPrimeAlertClick(getDfActivity(), TAG+"-timersPrimeTag",
                            getDfActivity().getIAPHelper());
                }
            });
        }

        // Always enable the playlist link
        mPlaylists.setClickable(true);
        // Playlists are reset to full alpha and get a fresh listener on every call, so both free
        // and prime users can open them whatever state an earlier call left.
        ImageView playlistsIcon = (ImageView)findViewById(R.id.playlistsIcon);
        TextView playlistsTextView = (TextView)findViewById(R.id.playlistsText);
        if (Build.VERSION.SDK_INT >= 11) {
            playlistsIcon.setAlpha(1f);
            playlistsTextView.setAlpha(1f);
        }
        mPlaylists.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getDfActivity().closeSideMenu();

                PlaylistFragment f = new PlaylistFragment();
                getDfActivity().setFragmentWithClearInclusive(f);

                DayframeAnalyticsUtil.logLeftMenuClick("Playlists");
            }
        });
    }

    /**
     * Set up the list of photostreams in the library
     */
    protected void setMyLibraryList() {
        // The adapter is built over the list that getMyLibraryList returns. An empty list gives an
        // empty ListView, and a null one would throw at size().
        List<PhotoSource> sources = mLibraryManager.getMyLibraryList(getDfActivity());
        L.d("myLibraryList.size: %d", sources.size());
        PhotoSourceAdapter adapter = new PhotoSourceAdapter(getDfActivity(), R.layout.list_item_my_library, sources);
        // A new adapter replaces any earlier one, which is how updateLeftDrawer refreshes the
        // rows.
        mMyLibraryList.setAdapter(adapter);

        // The height is set 50 ms later on the main looper instead of right away. This ListView
        // sits inside this ScrollView, so its height is taken from its children by the util
        // helper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // set the list view height
                Util.setListViewHeightBasedOnChildren(mMyLibraryList);
            }
        }, 50);

    }

    /**
     * This relies on initDrawerItems having bound the fields; calling it earlier hits null views.
     * It re-runs only the parts that depend on prime status and library contents.
     */
    public void updateLeftDrawer() {
        initPrimeSidebar();
        setMyLibraryList();
    }


    /**
     * Each source is shown as one row built from mLayoutId. Tapping the row opens the sources
     * fragment for that specific PhotoSource.
     */
    protected class PhotoSourceAdapter extends ArrayAdapter<PhotoSource> {
        protected int mLayoutId;

        public PhotoSourceAdapter(Context ctx, int layoutId, List<PhotoSource> sourceList) {
            super(ctx, layoutId, sourceList);
            this.mLayoutId = layoutId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The item is final so the row's click listener can capture it.
            final PhotoSource photoSource = getItem(position);
            final ViewHolder holder;

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A fresh row and ViewHolder are made on every call, inflated with no parent.
            convertView = inflater.inflate(mLayoutId, null);
            holder = new ViewHolder(getContext(), convertView);

            holder.setDetails(getContext(), photoSource);

            convertView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    getDfActivity().openSourcesFragment(photoSource);
                }
            });

            return convertView;
        }

        /**
         * Holds the icon and label views found by id in one inflated row.
         */
        public class ViewHolder {
            ImageView icon;
            TextView label;

            public ViewHolder(Context ctx, View v) {
                icon = (ImageView)v.findViewById(R.id.icon);
                label = (TextView)v.findViewById(R.id.label);
            }

            public void setDetails(Context ctx, PhotoSource photoSource) {
                // The icon resource comes from DayFrameConstants for the source, and the label is
                // its name resolved with the given context.
                icon.setImageResource(DayFrameConstants.getIconResId(photoSource));
                label.setText(photoSource.getName(ctx));
            }
        }
    }

}
