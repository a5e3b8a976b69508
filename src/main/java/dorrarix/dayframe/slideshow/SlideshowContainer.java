/*
 * Runs the photo slideshow screen for an Activity or DreamService host, which forwards view
 * creation and lifecycle calls here in the order setIntentExtras, onCreateView, onStart, onResume,
 * onPause, onStop, onDestroy. One inflated layout switches between a slideshow view and a browsing
 * view. The slideshow view hides the action bar, keeps the screen on when power, battery and Wi‑Fi
 * allow, and fades its header and footer. The browsing view shows menu and button controls.
 * Receivers for power, battery, Wi‑Fi, dock, clock, weather, prime and stop broadcasts feed these
 * choices, and CastManager mirrors playback while a Chromecast is connected.
 */
package dorrarix.dayframe.slideshow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.SlideshowActivity;
import dorrarix.dayframe.dialogs.CastDisconnectAlertDialog;
import dorrarix.dayframe.helper.DayframeDeviceAdministrator;
import dorrarix.dayframe.helper.DayframeIAPHelper;
import dorrarix.dayframe.helper.PrimeHelper;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.managers.TimerManager;
import dorrarix.dayframe.managers.cast.CastManager;
import dorrarix.dayframe.managers.cast.CastPlayState;
import dorrarix.dayframe.managers.cast.CastSlideshowType;
import dorrarix.dayframe.managers.cast.DayframeCastListener;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.timers.ScreensaverTimer;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.NLService;
import dorrarix.dayframe.services.NLServiceBackport;
import dorrarix.dayframe.slideshow.playmode.PlayModeState;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.model.Photo;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.PrefsUtil;
import dorrarix.util.Util;
import dorrarix.weather.DayFrameWeatherUtil;
import dorrarix.weather.WeatherManager;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.model.Weather;

import com.google.android.gms.cast.ApplicationMetadata;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * State lives in protected fields that subclasses and the static nested listener classes at the
 * end read and write directly. Most methods therefore assume onCreateView has already filled in
 * the view and manager fields.
 */
public class SlideshowContainer {

    public static final String TAG = SlideshowContainer.class.getSimpleName();

    public static final int SLIDESHOW_OFF_DELAY = 60000; // 60 seconds - Constant delay that is used to finish activity if user locks their screen.
    public static final int PROXIMITY_SLIDESHOW_OFF_DELAY = 2000; // 2 seconds - Delay in millisecond that is used to finish activity when user place their hand/object near screen.

    /**
     * Root of the inflated activity_slideshow layout. Every findViewById in this class searches
     * under it, so it is null until onCreateView runs.
     */
    protected View mView;
    /**
     * Only created in showPhotoBrowsingView on releases before Honeycomb when not immersive.
     * Otherwise it stays null and the keep-screen-on window flag does the work.
     */
    protected PowerManager.WakeLock mWakeLock;
    protected PhotoApp mApp;
    protected PhotoAPIManager mPhotoAPIManager;

    protected Context mContext; // NOTE: will either be an Activity or a DreamService.

    protected SlideshowSwipeView mSlideshow;
    /**
     * Whether the slideshow advances on its own. It is read from the autoPlay extra, cleared by
     * back in gallery mode and by a cast disconnect, and set by the play action or a Playing cast
     * state.
     */
    protected boolean mAutoPlay = true;

    /**
     * Host-lifecycle pause flag, set in onPause and cleared in onResume. It differs from
     * isPaused(), which asks the swipe view for its own state.
     */
    protected boolean mIsPaused;
    protected PlaylistManager mPlaylistManager;
    protected PhotoIndexChangeListener mPhotoIndexChangeListener;
    /**
     * Set by the prime broadcast so that a change arriving while paused is applied by
     * primeStateChanged on the next onResume.
     */
    protected boolean mIsPrimeStateChanged;

    protected Sensor mProximitySensor;
    protected SensorManager mSensorManager;
    /**
     * Shows the status bar while the notification listener reports at least one notification and
     * hides it at zero. Intents without the key extra are ignored. It is only registered in the
     * auto status-bar case of initSlideshowStatusBar.
     */
    private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context parentContext, Intent intent) {
            if (intent.hasExtra("notification-key-extra")) {
                int notificationCount = intent.getIntExtra("notification-count-extra", 0);
                if (notificationCount > 0) {
                    showStatusBar(true);
                } else {
                    showStatusBar(false);
                }
            }
        }
    };

    /**
     * Created on the main looper only when the proximity preference is on, together with the
     * sensor fields below.
     */
    protected Handler mProximityHandler;
    protected PowerManager mPowerManager;
    /**
     * Play mode handed to the swipe view. It is recomputed from the playlist only when auto
     * playing and connected to the playlist; otherwise it keeps the playMode extra or stays
     * Sequential.
     */
    protected PlayModeState mPlayMode = PlayModeState.Sequential;
    /**
     * True while the slideshow view shows and false in the browsing view. onKeyDown uses it to
     * decide whether back returns to browsing.
     */
    protected boolean mSlideshowMode = true;
    /**
     * Registered for ACTION_TIME_TICK in initClock, so the system calls it once a minute and the
     * clock, date and alarm text are redrawn.
     */
    private final BroadcastReceiver mClockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context parentContext, Intent intent) {
            updateHUD();
        }
    };
    /**
     * Launch flags. The gallery flag comes from the extras and the by-flags from setIntentExtras.
     * Together they decide the mode string, the dock receiver, and whether pausing or losing power
     * finishes the host.
     */
    protected boolean mLaunchedAsGallery = false;
    protected boolean mIsContainCombined = false;
    protected boolean mLaunchedByTimer = false;
    protected boolean mLaunchedByDock = false;
    protected boolean mLaunchedByDaydream = false;
    protected boolean mLaunchedByUser = false;
    protected boolean mLaunchedFromLeftMenu = false;
    /**
     * Top of the visible display frame as measured by resizeControls. Zero means not yet measured,
     * which makes showControlsMenu schedule a measurement in immersive mode.
     */
    protected int mStatusbarHeight = 0;
    final Handler showControlsHandler = new Handler();
    protected Handler mFadeHandler = new Handler(Looper.getMainLooper());
    /**
     * Used by resetSlideshowFadeOut; the first fade after entering slideshow view uses a fixed 30
     * seconds instead.
     */
    protected int mTimeOutDuration = 10; // seconds
    /**
     * Whether the header and footer HUD is currently meant to be shown. Each toggle flips it, and
     * fadeOutSlideshowHUD only acts while it is true.
     */
    protected Boolean mShowSlideshowHUD = false;
    protected boolean mShowBrowserHUD = false;
    protected View mHeader;
    protected View mFooter;
    protected View mClock;
    protected boolean mShowControls = false;
    protected Boolean mShowSocialHUD = false;
    // start: inflated button controls
    protected View mControls; // shuffle and zoom button container
    protected ImageView mShuffleBtn;
    protected ImageView mPlaySingle;
    protected ImageView mLoopOneBtn;
    protected ImageView mZoomBtn;
    // end: inflated button controls
    // start: menu item controls
    protected Menu mOptionsMenu;
    protected MenuItem mMenuShuffle;
    protected MenuItem mMenuPlaySingle;
    protected MenuItem mMenuZoom;
    // end: menu item controls
    protected LinearLayout mDetails;
    /**
     * Chooses between the inflated buttons and the options menu items for shuffle, play-single and
     * zoom. addMenu switches to menu mode when the menu holds three or more items.
     */
    protected boolean mUseBtnControls = true;
    /**
     * Set in onCreateView for small and normal screens on KitKat or later without a hardware menu
     * key. When true, the wake lock and system UI visibility branches are skipped, and the status
     * bar is always shown.
     */
    protected Boolean mIsImmersive = false;
    /**
     * Photo index the swipe view starts from. It is seeded from the photoIndex extra and kept
     * current by SlideshowPhotoIndexChangeListener.
     */
    protected int mPhotoIndex = 0;
    protected boolean mShowTip = true;
    /**
     * When false, the slideshow shows only the stream named by mPhotostreamKey, starts at stream
     * index 0 and leaves mPlayMode as launched.
     */
    protected boolean mIsConnectedToPlaylist = true;

    protected View mMenu;
    protected PrimeHelper mPrimeHelper;
    protected DayframeIAPHelper mIAPHelper;
    protected String mPhotostreamKey;
    /**
     * Passed to PlaylistManager only for launches not started by the user. When the selected
     * stream finishes loading, it restarts the swipe view on the UI thread. It then removes itself
     * from the manager so the load does not trigger it again.
     */
    protected final PlaylistManager.PlaylistManagerListener mPlaylistManagerListener = new PlaylistManager.PlaylistManagerListener() {
        @Override
        public void onStreamLoaded(Photostream photostream) {
        }

        @Override
        public void onSelectedStreamLoaded(Photostream photostream, int numNewPhotos) {
            if (getContext() instanceof SlideshowActivity) { // a bit of a safety hack, since sometimes this might be called by DreamService
                ((SlideshowActivity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initSwipeView(); // default to current loaded whenever (new photos or not)
                    }
                });
            }

            mPlaylistManager.setListener(null); // NOTE: set listener to null so that we don't loop the photoset check
        }
    };
    /**
     * Local broadcast receiver registered in registerReceivers. While the host is visible it
     * refreshes the shuffle and play-single icons at once. While paused it only leaves
     * mIsPrimeStateChanged set for onResume.
     */
    BroadcastReceiver mPrimeStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d();

            mIsPrimeStateChanged = true;

            if (!mIsPaused) {
                // only update while not paused (visible), else keep the flag set to update on resume
                primeStateChanged();
            } else {
                mIsPrimeStateChanged = true;
            }
        }
    };
    final Handler mDelayedCastPlayHandler = new Handler();
    /**
     * Installed on CastManager in the constructor, again in onResume and after each play or
     * toggle. This routes cast callbacks here so they update the swipe view, the play button and
     * the cast label.
     */
    DayframeCastListener mCastListener = new DayframeCastListener() {
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus, String sessionId, boolean wasLaunched) {
            L.d("appMetadata: %s, applicationStatus: %s", appMetadata, applicationStatus);
            L.d("sessionId: %s, wasLaunched: %s", sessionId, wasLaunched);

            final CastManager castManager = getCastManager();
            // Re-sends play with the Playing state once the receiver app connects. Through
            // playOnChromecast this also sets mAutoPlay to true.
            if (castManager.isConnected()) {
                // NOTE: call play to keep play state consistent.
                playOnChromecast(castManager, CastPlayState.Playing);
            }
        }

        @Override
        public void onConnected() {
            L.d();

            // Rescales the current photo view for the newly connected device; the null branch only
            // logs.
            if ((mSlideshow != null) && (mSlideshow.getCurrentPhotoView() != null)) {
                mSlideshow.getCurrentPhotoView().scale();
            } else {
                L.e("mSlideshow or mSlideshow.getCurrentPhotoView() is null, could scale");
            }

            updateCastMessage(false);
        }

        @Override
        public void onDisconnected() {
            L.d();

            // After a disconnect the play icon reflects CastManager's last play state and local
            // auto-advance is switched off. Non-prime users also see the disconnect dialog, which
            // carries the purchase helper.
            CastManager cm = getCastManager();
            setPlayButtonState(cm.getPlayState());
            mAutoPlay = false;

            updateCastMessage(true);

            if (!DayFrameUtil.isPrimeEnabled(mContext)) {
                new CastDisconnectAlertDialog(mContext, getIAPHelper()).show();
            }
        }

        @Override
        public void onNext(String imgId) {
            L.d("imgId: %s", imgId);

            // Keeps the local swipe view on the image the cast device advanced to, matched by
            // unique id.
            mSlideshow.scrollToImage(imgId);
        }

        @Override
        public void onApplicationDisconnected() {

        }
    };
    final Handler showControlsMenuHandler = new Handler();
    /**
     * Runs PROXIMITY_SLIDESHOW_OFF_DELAY after something covers the sensor. It broadcasts the stop
     * action with TURN_SCREEN_OFF false, which mSlideshowStopReceiver handles by dropping the
     * screen-on state and finishing without locking the device.
     */
    protected Runnable mProximityRunnable = new Runnable() {
        @Override
        public void run() {
            Intent dayframeStopIntent = new Intent("dorrarix.dayframe.STOP_SLIDESHOW");
            dayframeStopIntent.putExtra("TURN_SCREEN_OFF", false); // don't turn the screen off here
            getContext().sendBroadcast(dayframeStopIntent);
        }
    };
    protected SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // For a proximity sensor, values[0] is the distance in centimetres.
            float distance = sensorEvent.values[0];

            L.d("distance: %f", distance);

            // nothing near the sensor: cancel the pending stop, otherwise schedule it
            if (distance == mProximitySensor.getMaximumRange()) {
                mProximityHandler.removeCallbacks(mProximityRunnable);
            } else {
                // Each near reading posts another stop, and a single max-range reading removes all
                // pending ones. Example: if the sensor is covered at 0 ms, the stop runs at 2000
                // ms unless a max-range reading arrives first.
                mProximityHandler.postDelayed(mProximityRunnable, PROXIMITY_SLIDESHOW_OFF_DELAY);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };
    /**
     * Registered only for dock launches. Any dock event that leaves the device undocked finishes
     * the host.
     */
    private final BroadcastReceiver mDockStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context parentContext, Intent intent) {
            if (!Util.isDocked(parentContext)) {
                finish();
            }
        }
    };
    /**
     * Handles the app's stop broadcast, including the one from the proximity runnable. It always
     * drops the screen-on state and finishes. Only when TURN_SCREEN_OFF is true does it also lock
     * the device through the device administrator helper.
     */
    private final BroadcastReceiver mSlideshowStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            final String action = intent.getAction();
            L.d(TAG, "action: " + action);

            if (action.equals("dorrarix.dayframe.STOP_SLIDESHOW")) {
                disableWakeLock();

                final boolean turnScreenOff = intent.getBooleanExtra("TURN_SCREEN_OFF", false);
                L.d("turnScreenOff: %s", String.valueOf(turnScreenOff));

                if (turnScreenOff) {
                    final DayframeDeviceAdministrator dpm = new DayframeDeviceAdministrator(receiverContext);
                    dpm.lockDevice();
                }

                finish();
            }
        }
    };
    /**
     * Listens to ACTION_BATTERY_CHANGED. A battery below the app's minimum turns the
     * keep-screen-on state off; this receiver never turns it back on and never finishes the host.
     */
    private final BroadcastReceiver mBatteryLevelUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context parentContext, Intent intent) {
            if (!DayFrameUtil.isMinBatteryLevelOk(parentContext)) {
                disableWakeLock();
            }
        }
    };
    /**
     * User launches just follow the charger: unplugging drops the screen-on state, and plugging in
     * restores it when canEnableWakelock agrees. Timer, dock and daydream launches instead finish
     * the host when power is unplugged and the minimum power source check also fails.
     */
    private final BroadcastReceiver mPowerSourceUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context parentContext, Intent intent) {
            if (mLaunchedByUser) {
                if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                    disableWakeLock();
                } else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                    if (canEnableWakelock()) {
                        enableWakeLock();
                    }
                }
            } else if (mLaunchedByDock || mLaunchedByTimer || mLaunchedByDaydream) {
                if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()) && !DayFrameUtil.isMinPowerSourceAvailable(parentContext)) {
                    disableWakeLock();
                    finish();
                }
            }
        }
    };
    /**
     * On each network state change the screen-on state follows the Wi‑Fi check. Re-enabling also
     * goes through canEnableWakelock, so the battery and power or dock conditions must still pass.
     */
    private final BroadcastReceiver mWifiStateUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context parentContext, Intent intent) {
            if (!DayFrameUtil.isWifiStateOk(parentContext)) {
                disableWakeLock();
            } else {
                if (canEnableWakelock()) {
                    enableWakeLock();
                }
            }
        }
    };
    /**
     * A single shared instance, so one removeCallbacks on mFadeHandler cancels every pending fade
     * scheduled by initSlideshowFadeOut or resetSlideshowFadeOut.
     */
    protected Runnable mSlideshowFadeOutRunnable = new SlideshowFadeOutRunnable(this);
    /**
     * Weather and sunrise/sunset broadcasts redraw the weather views from the stored current
     * conditions. The refresh alarm action asks WeatherManager to fetch for the default location.
     * Any exception is logged, so a bad update does not escape the receiver.
     */
    private final BroadcastReceiver mWeatherUpdated = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("dorrarix.hdwidgets.WEATHER_UPDATED")
                        || intent.getAction().equals(WeatherManager.SUNRISE_SUNSET_CHANGE)) {
                    final Weather conditions = new WeatherModelManager().getCurrentWeather();
                    setWeatherLayouts(conditions);
                } else if (intent.getAction().equals(WeatherManager.ATTEMPT_WEATHER_UPDATE)) {
                    // WeatherManager's refresh alarm
                    WeatherManager.getWeatherForDefaultLocation(context);
                }
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }
        }
    };

    /**
     * The Context must already work with getCastManager, because the cast listener is installed
     * here before any view exists.
     */
    public SlideshowContainer(Context context, PhotoApp app) {
        mContext = context;
        mApp = app;

        mPhotoAPIManager = PhotoAPIManager.getInstance(mApp);
        getCastManager().setListener(mCastListener);
    }

    /**
     * In browsing mode the header and clock stop reacting to taps, and only the footer toggles the
     * button controls. The swipe view also drops its own HUD taps.
     */
    protected void activateBrowserHUDToggles() {
        mHeader.setOnClickListener(null);
        mClock.setOnClickListener(null);

        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SlideshowContainer.this.toggleBrowserHUD();
            }
        });

        mSlideshow.deactivateSlideshowHUDToggles();
    }

    /**
     * Header, footer and clock taps toggle the HUD only when the slideshow clock preference is on.
     * The swipe view's own toggles are enabled either way.
     */
    protected void activateSlideshowHUDToggles() {
        if (DayFramePrefsUtil.getSlideshowClockPref(getContext())) {
            mHeader.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlideshowContainer.this.toggleSlideshowHUD();
                }
            });

            mFooter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlideshowContainer.this.toggleSlideshowHUD();
                }
            });

            mView.findViewById(R.id.clock).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlideshowContainer.this.toggleSlideshowHUD();
                }
            });
        }

        mSlideshow.activateSlideshowHUDToggles();
    }

    /**
     * Receives the host's options menu. With three or more items the menu drives shuffle,
     * play-single and zoom, the button container is hidden and the menu icons are synced. Example:
     * a two-item menu keeps the buttons. The play icon is synced in both cases.
     */
    public void addMenu(Menu menu) {
        L.d("menu.size(): %d", menu.size());

        this.mOptionsMenu = menu;

        // with enough menu items, use the menu instead of the button controls
        if (menu.size() >= 3) {
            mUseBtnControls = false;
            mMenuZoom = menu.findItem(R.id.zoom);
            mMenuShuffle = menu.findItem(R.id.shuffle);
            mMenuPlaySingle = menu.findItem(R.id.loopSingle);
            hideBtnControls();
            setShuffleIcon();
            setZoomButton();
            setPlaySingleIcon();
        } else {
            mUseBtnControls = true;
        }

        setPlayButtonState();

        L.d("mUseBtnControls: %s", mUseBtnControls);
    }

    /**
     * Battery and Wi‑Fi must pass in every case; the remaining requirement is either a dock launch
     * or an available minimum power source. Example: a docked device on battery passes if its
     * battery and Wi‑Fi checks pass.
     */
    protected boolean canEnableWakelock() {
        return (mLaunchedByDock && DayFrameUtil.isMinBatteryLevelOk(getContext()) && DayFrameUtil.isWifiStateOk(getContext())) || (DayFrameUtil.isMinPowerSourceAvailable(getContext()) && DayFrameUtil.isMinBatteryLevelOk(getContext()) && DayFrameUtil.isWifiStateOk(getContext()));
    }

    /**
     * Clears the keep-screen-on flag. When not immersive, Honeycomb and later set the low-profile
     * system UI flag, and older releases release mWakeLock if it exists and is held.
     */
    @SuppressLint("InlinedApi")
    protected void disableWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (!mIsImmersive) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Counterpart of disableWakeLock. It adds the keep-screen-on flag and, when not immersive,
     * sets low profile on Honeycomb and later or acquires mWakeLock on older releases if it exists
     * and is not already held.
     */
    @SuppressLint("InlinedApi")
    protected void enableWakeLock() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (!mIsImmersive) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Called by SlideshowFadeOutRunnable when the HUD timeout expires, and does nothing if the HUD
     * is already hidden. The header and footer animate to transparent over 600 ms while the clock
     * animates from transparent to opaque over 500 ms. The two listener classes set the final
     * visibilities when each animation ends.
     */
    protected void fadeOutSlideshowHUD() {
        if (mShowSlideshowHUD) {
            // The system bars are hidden again only for the hide and auto status bar preferences;
            // any other value leaves them shown.
            if (DayFramePrefsUtil.getShowStatusBarPref(getContext()).equals("hide") || DayFramePrefsUtil.getShowStatusBarPref(getContext()).equals("auto")) {
                Util.hideSystemUI(getWindow());
            }

            mShowSlideshowHUD = false;

            mHeader.clearAnimation();
            mFooter.clearAnimation();
            mClock.clearAnimation();

            TextView dreamTimeClock = (TextView) mView.findViewById(R.id.clockTime);

            if (dreamTimeClock != null) {
                // Places the clockTime view 20 dp from the left and 10 dp from the top in its
                // RelativeLayout parent. Layouts without that view look up screensaverTimeLand
                // instead.
                dreamTimeClock.setLayoutParams(layoutParamsWithMargins(Util.dpToPx(getContext(), 20), Util.dpToPx(getContext(), 10)));
            } else {
                dreamTimeClock = (TextView) mView.findViewById(R.id.screensaverTimeLand);
            }

            final Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(600);
            // fillAfter keeps the final alpha after the animation ends, so the header and footer
            // stay transparent until a later clearAnimation.
            fadeOut.setFillAfter(true);
            // FadeOutAnimiationHandler makes the clock visible when the header and footer
            // animation ends. FadeInAnimiationHandler, attached to the clock animation, makes the
            // header and footer invisible.
            fadeOut.setAnimationListener(new FadeOutAnimiationHandler(this));

            final Animation clockFadeOut = new AlphaAnimation(0, 1);
            clockFadeOut.setDuration(500);
            clockFadeOut.setFillAfter(true);
            clockFadeOut.setAnimationListener(new FadeInAnimiationHandler(this));

            mHeader.startAnimation(fadeOut);
            mFooter.startAnimation(fadeOut);

            // The clock only animates when the slideshow clock preference is on, so without it
            // FadeInAnimiationHandler never runs.
            if (DayFramePrefsUtil.getSlideshowClockPref(getContext())) {
                mClock.startAnimation(clockFadeOut);
            }

            if (mSlideshow != null) {
                mSlideshow.fadeHUD();
            }
        }
    }

    /**
     * Ends whichever host owns this container. A Service context is finished as a DreamService,
     * and any other context is left running.
     */
    protected void finish() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        } else if (getContext() instanceof Service) {
            ((DreamService) getContext()).finish();
        }
    }

    public PhotoApp getApp() {
        return mApp;
    }

    /**
     * Looked up through DayFrameAppImpl on every call rather than cached in a field.
     */
    public CastManager getCastManager() {
        return DayFrameAppImpl.getStaticCastManager(getContext());
    }

    /**
     * Returns null when the clock hotspot is disabled or no app is chosen. The default setting
     * uses the default clock intent. Otherwise the saved package's launch intent is used, which
     * PackageManager returns as null for a package that is not installed.
     */
    public Intent getClockIntent() {
        Intent clockIntent = null;
        if (DayFramePrefsUtil.isHotspotClockEnable(mContext)) {
            final PackageManager pm = getContext().getPackageManager();
            final String clockPackage = DayFramePrefsUtil.getHotspotClock(getContext());

            if (DayFramePrefsUtil.isHotspotClockDefaultVal(mContext)) {
                clockIntent = Util.getDefaultClockIntent(mContext);
            } else if (clockPackage != null) {
                clockIntent = pm.getLaunchIntentForPackage(clockPackage);
            }
        }

        return clockIntent;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Scans timers in TimerManager's order and returns the first one of screensaver type, or null
     * when there is none. The cast relies on that type being a ScreensaverTimer.
     */
    protected ScreensaverTimer getFirstScreensaver() {
        ScreensaverTimer screensaverTimer = null;
        TimerManager tm = TimerManager.getInstance((PhotoApp) getContext().getApplicationContext());
        for (Timer t : tm.getTimers()) {
            if (TimerType.SCREENSAVER.equals(t.getTimerType())) {
                screensaverTimer = (ScreensaverTimer) t;
                break;
            }
        }
        return screensaverTimer;
    }

    public DayframeIAPHelper getIAPHelper() {
        return mIAPHelper;
    }

    /**
     * Picks a label by priority: timer, then daydream, dock and user. Example: a timer launch on a
     * dock yields timer. onStop compares against the timer label, and analytics logs the result.
     */
    protected String getMode() {
        return (mLaunchedByTimer ? "timer" : mLaunchedByDaydream ? "daydream" : mLaunchedByDock ? "dock" : mLaunchedByUser ? "user" : "unknown");
    }

    public int getPhotoIndex() {
        return mPhotoIndex;
    }

    public String getPhotostreamKey() {
        return mPhotostreamKey;
    }

    /**
     * Maps the playlist flags to a state: shuffle and play-single give ShuffleOne, play-single
     * alone gives SequentialOne, shuffle alone gives ShuffleAll, and neither stays Sequential. The
     * selected playlist must be non-null here.
     */
    public PlayModeState getPlayMode() {
        final Playlist playlist = mPlaylistManager.getSelectedPlaylist();
        PlayModeState state = PlayModeState.Sequential;

        if (playlist.isShuffled() && playlist.isPlaySingle()) {
            state = PlayModeState.ShuffleOne;
        } else if (!playlist.isShuffled() && playlist.isPlaySingle()) {
            state = PlayModeState.SequentialOne;
        } else if (playlist.isShuffled() && !playlist.isPlaySingle()) {
            state = PlayModeState.ShuffleAll;
        }

        L.d("state :%s", state);

        return state;
    }

    /**
     * Non-prime users always see the prime-locked icon. Otherwise the active icon needs a selected
     * playlist with play-single on, and every other case gets the inactive icon.
     */
    protected int getPlaySingleResId() {
        return (!DayFrameUtil.isPrimeEnabled(getContext())) ? R.drawable.ic_loop_single_stream_inactive_prime : (mPlaylistManager.getSelectedPlaylist() != null) && mPlaylistManager.getSelectedPlaylist().isPlaySingle() ? R.drawable.ic_loop_single_stream : R.drawable.ic_loop_single_stream_inactive;
    }

    /**
     * Converts the playlist's selected stream index for the swipe view. If the selected stream is
     * not all-photos but the selected stream list contains an all-photos entry, the index drops by
     * one and mIsContainCombined is set. Example: stored index 3 with all-photos in the list gives
     * 2; with all-photos itself selected, 3 stays 3.
     */
    protected int getSelectedStreamIndex() {
        int selectedStreamIndex;

        if (!mPlaylistManager.getSelectedPhotostream().getId().equals("all-photos")) {
            selectedStreamIndex = mPlaylistManager.getSelectedPlaylist().getSelectedStreamIndex();

            final List<Photostream> photostreams = mPlaylistManager.getSelectedPhotostreams(getContext());
            for (final Photostream ps : photostreams) {
                if (ps.getId().equals("all-photos")) {
                    mIsContainCombined = true;
                    selectedStreamIndex = selectedStreamIndex - 1;
                    break;
                }
            }
        } else {
            selectedStreamIndex = mPlaylistManager.getSelectedPlaylist().getSelectedStreamIndex();
        }

        return selectedStreamIndex;
    }

    /**
     * Same three-way choice as getPlaySingleResId, keyed on the playlist's shuffle flag.
     */
    protected int getShuffleResId() {
        return (!DayFrameUtil.isPrimeEnabled(getContext())) ? R.drawable.ic_shuffle_inactive_prime : (mPlaylistManager.getSelectedPlaylist() != null) && mPlaylistManager.getSelectedPlaylist().isShuffled() ? R.drawable.ic_shuffle : R.drawable.ic_shuffle_inactive;
    }

    /**
     * Looks the key up in the photostreams playlist and falls back to the manager's current stream
     * when the key is not found.
     */
    public Photostream getStream(String streamKey) {
        Photostream stream = mPlaylistManager.getPhotostreamsPlaylist().getStream(streamKey);
        if (stream == null) { // NOTE: default to actual stream if provided stream is null.
            stream = mPlaylistManager.getStream();
        }
        return stream;
    }

    /**
     * Builds the list handed to the swipe view, leaving out every stream that contains videos.
     * Disconnected mode yields at most the one stream for mPhotostreamKey. Connected mode with no
     * selected photostream returns null, which initSwipeView treats like an empty list. Example:
     * three selected streams, one with videos, give two.
     */
    protected List<Photostream> getStreams() {
        final List<Photostream> streamsWithoutVideos = new ArrayList<>();
        if (!mIsConnectedToPlaylist) {
            Photostream stream = getStream(mPhotostreamKey);
            if (stream != null && !stream.isContainVideos()) {
                streamsWithoutVideos.add(getStream(mPhotostreamKey));
            }
        } else if (mPlaylistManager.getSelectedPhotostream() == null) {
            return null;
        } else {
            List<Photostream> currentManagerStreams = mPlaylistManager.getSelectedPhotostreams(getContext());
            for (Photostream ps : currentManagerStreams) {
                if (!ps.isContainVideos()) {
                    streamsWithoutVideos.add(ps);
                }
            }
        }

        return streamsWithoutVideos;
    }

    /**
     * Same structure as getClockIntent, driven by the weather hotspot preferences. It returns null
     * when the hotspot is disabled or nothing resolves.
     */
    public Intent getWeatherIntent() {
        Intent weatherIntent = null;
        if (DayFramePrefsUtil.isHotspotWeatherEnable(mContext)) {
            final PackageManager pm = getContext().getPackageManager();
            final String weatherPackage = DayFramePrefsUtil.getHotspotWeather(getContext());

            if (DayFramePrefsUtil.isHotspotWeatherDefaultVal(mContext)) {
                weatherIntent = Util.getSystemCalendarIntent(mContext);
            } else if (weatherPackage != null) {
                weatherIntent = pm.getLaunchIntentForPackage(weatherPackage);
            }
        }

        return weatherIntent;
    }

    /**
     * Callers such as enableWakeLock and showStatusBar use the result directly, so the host must
     * be one of these two types.
     */
    public Window getWindow() {
        if (getContext() instanceof Activity) {
            return ((Activity) getContext()).getWindow();
        } else if (getContext() instanceof DreamService) {
            return ((DreamService) getContext()).getWindow();
        } else {
            return null;
        }
    }

    /**
     * While casting, the icon follows the cast slideshow type, with Ken Burns showing the
     * zoom-to-fit icon. Locally it follows the playlist, with zoom-to-fill showing the zoom-to-fit
     * icon.
     */
    protected int getZoomButtonRes() {
        int resId;
        final CastManager castManager = getCastManager();
        if (castManager.isConnected()) {
            resId = (CastSlideshowType.KenBurns.equals(castManager.getSlideshowType())) ? R.drawable.ic_zoom_to_fit : R.drawable.ic_zoom_to_fill;
        } else {
            resId = (mPlaylistManager.getSelectedPlaylist().isZoomToFillScreen()) ? R.drawable.ic_zoom_to_fit : R.drawable.ic_zoom_to_fill;
        }

        return resId;
    }

    /**
     * Always hides the button container. mShowControls is only reset in button mode, since
     * showBtnControls only sets it there.
     */
    protected void hideBtnControls() {
        L.d();
        if (mUseBtnControls) {
            mShowControls = false;
        }

        mControls.setVisibility(View.GONE);
    }

    /**
     * Leaves the browsing menu: the flag is cleared, the menu view is hidden and the buttons go
     * with it.
     */
    protected void hideControlsMenu() {
        L.d();
        mShowBrowserHUD = false;
        mMenu.setVisibility(View.GONE);
        hideBtnControls();
    }

    /**
     * Unregisters the tick receiver first, so repeated calls from initDetails and initSlideshowHUD
     * keep a single registration.
     */
    protected void initClock() {
        if (mClockReceiver != null) {
            Util.unregisterSafe(getContext(), mClockReceiver);
        }

        getContext().registerReceiver(mClockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        final Intent clockIntent = getClockIntent();
        if (clockIntent != null) {
            ((TextView) mView.findViewById(R.id.time)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hotspot preference is checked again at tap time, so turning it off after
                    // setup stops the launch even though the listener stays attached.
                    if (DayFramePrefsUtil.isHotspotClockEnable(mContext)) {
                        clockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(clockIntent);
                    }
                }
            });
        }

        // The date tap opens the calendar app but is also gated by the clock hotspot preference.
        final Intent dateIntent = Util.getCalendarIntent(getContext());

        if (dateIntent != null) {
            ((TextView) mView.findViewById(R.id.date)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DayFramePrefsUtil.isHotspotClockEnable(mContext)) {
                        dateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(dateIntent);
                    }
                }
            });
        }
    }

    /**
     * Caches the details layout on first use, then sets up the clock and weather views.
     */
    protected void initDetails() {
        if (mDetails == null) {
            mDetails = (LinearLayout) mView.findViewById(R.id.details);
        }

        initClock();
        initWeather();
    }

    /**
     * The first fade after entering slideshow view waits a fixed 30000 ms. Later HUD shows use
     * resetSlideshowFadeOut's shorter mTimeOutDuration.
     */
    protected void initSlideshowFadeOut() {
        mFadeHandler.postDelayed(mSlideshowFadeOutRunnable, 30000);
    }

    public void initSlideshowHUD() {
        initClock();
        initWeather();
    }

    /**
     * Precedence: immersive always shows the bar; then hide hides it; then auto with a connected
     * notification listener hides it and registers mNotificationReceiver to reveal it when
     * notifications exist. Every other case shows it. Example: auto without listener access shows
     * the bar.
     */
    protected void initSlideshowStatusBar() {
        // NOTE: in immersive mode the status bar stays shown, so the slideshow shows under the immersive view.
        if (mIsImmersive) {
            showStatusBar(true);
        } else if (DayFramePrefsUtil.getShowStatusBarPref(getContext()).equals("hide")) {
            showStatusBar(false);
        } else if (isNotificationConnected() && DayFramePrefsUtil.getShowStatusBarPref(getContext()).equals("auto")) {
            showStatusBar(false);

            getContext().registerReceiver(mNotificationReceiver, new IntentFilter("dorrarix.dayframe.NOTIFICATION_UPDATED"));
        } else {
            showStatusBar(true);
        }
    }

    /**
     * Binds the swipe view once, then restarts it with the current streams on every call from
     * onCreateView, onNewIntent and the playlist load listener. With no streams it only shows a
     * toast. Afterwards, unless the launch came from the left menu, a connected cast device is
     * sent the current play state.
     */
    public void initSwipeView() {
        if (mSlideshow == null) {
            mSlideshow = (SlideshowSwipeView) mView.findViewById(R.id.slideshow);
            mSlideshow.setPhotoApiManager(mPhotoAPIManager);
        }

        List<Photostream> streams = this.getStreams();
        if (streams != null && streams.size() > 0) {
            if (mAutoPlay && mIsConnectedToPlaylist) { // NOTE: only change the mPlayMode if we're connected to the playlist, otherwise we'll overwrite dayframe launcher mode
                mPlayMode = getPlayMode();
            }

            // A local copy, so the cast-connected case can start paused without clearing
            // mAutoPlay.
            boolean autoPlay = mAutoPlay;

            // NOTE: if we're not connected to the playlist, we'll just set the selectedIndex as 0
            final int selectedIndex = (mIsConnectedToPlaylist) ? getSelectedStreamIndex() : 0;

            // NOTE: if Chromecast is connected and the user launched from left menu, start at the photo being cast.
            CastManager castManager = getCastManager();
            // When casting, a left-menu launch starts at the photo on the device, found by unique
            // id, and plays per mAutoPlay. Any other launch starts paused at mPhotoIndex.
            if (castManager.isConnected()) {
                if (mLaunchedFromLeftMenu) {
                    Photo currentPhoto = castManager.getCurrentPhoto();
                    final String castImageId;
                    if (currentPhoto != null) {
                        castImageId = currentPhoto.getUniqueId();
                    } else {
                        castImageId = null;
                        L.d("Photo is null");
                    }
                    mSlideshow.start(this, streams, castImageId, selectedIndex, mPhotoIndex, autoPlay, mPlayMode, mPhotoIndexChangeListener);
                } else {
                    autoPlay = false; // the user just wanted to see what's on the service, so this needs to be paused.
                    mSlideshow.start(this, streams, null, selectedIndex, mPhotoIndex, autoPlay, mPlayMode, mPhotoIndexChangeListener);
                }
            } else {
                mSlideshow.start(this, streams, null, selectedIndex, mPhotoIndex, autoPlay, mPlayMode, mPhotoIndexChangeListener);
            }
        } else {
            Util.makeToast(getContext(), R.string.no_streams, Toast.LENGTH_SHORT);
        }

        CastManager castManager = getCastManager();
        if (castManager.isConnected() && !mLaunchedFromLeftMenu) {
            // Sends Playing or Paused from mAutoPlay, which both syncs the device and reapplies
            // mAutoPlay through playOnChromecast.
            playOnChromecast(castManager, (mAutoPlay) ? CastPlayState.Playing : CastPlayState.Paused);
        }

        updateHUD();
    }

    /**
     * Non-prime users get an invisible weather block that still takes its layout space. Prime
     * users get a tap target only when a weather intent resolves.
     */
    protected void initWeather() {
        LinearLayout weather = (LinearLayout) mView.findViewById(R.id.weather);
        if (DayFrameUtil.isPrimeEnabled(getContext())) {
            final Intent weatherIntent = getWeatherIntent();

            if (weatherIntent != null) {
                weather.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(weatherIntent);
                    }
                });
            }
        } else {
            weather.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    public boolean isConnectedToPlaylist() {
        return mIsConnectedToPlaylist;
    }

    public boolean isLaunchedAsGallery() {
        return mLaunchedAsGallery;
    }

    public boolean isLaunchedByUser() {
        return mLaunchedByUser;
    }

    /**
     * The notification listener service arrived in API level 18, so older releases query the
     * backport service instead.
     */
    public boolean isNotificationConnected() {
        boolean connected;

        if (Build.VERSION.SDK_INT < 18) {
            connected = NLServiceBackport.isConnected(getContext().getApplicationContext());
        } else {
            connected = NLService.isConnected(getContext().getApplicationContext());
        }

        return connected;
    }

    /**
     * Reports false when no swipe view exists yet.
     */
    public boolean isPaused() {
        return (mSlideshow != null) && mSlideshow.isPaused();
    }

    /**
     * Analytics only count auto-playing starts. Any exception from the lookup or the logging is
     * logged and swallowed, so it cannot stop startup or a stream change.
     */
    protected void logStreamPlay() {
        try {
            if (mAutoPlay) {
                DayframeAnalyticsUtil.logStreamPlay(mPlaylistManager.getSelectedPlaylist().getSelectedStream());
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }

    /**
     * Forwards results to both the swipe view and the purchase helper, each only if it exists.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSlideshow != null) {
            mSlideshow.onActivityResult(requestCode, resultCode, data);
        }

        if (mIAPHelper != null) {
            mIAPHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Must run after setIntentExtras, because the launch flags decide whether a playlist listener
     * is attached, and before onStart, which uses the prime helper created here. Steps: inflate,
     * wire the controls, look up the optional proximity sensor, pad for immersive mode, read
     * extras, start the swipe view, then start the prime and purchase checks.
     */
    public View onCreateView(Bundle savedInstanceState) {
        L.d();

        mView = LayoutInflater.from(getContext()).inflate(R.layout.activity_slideshow, null);

        // User launches pass no listener, so only automatic launches restart the swipe view when
        // the selected stream finishes loading.
        final PlaylistManager.PlaylistManagerListener listener = mLaunchedByUser ? null : mPlaylistManagerListener;

        mPlaylistManager = PlaylistManager.getInstance((PhotoApp) getContext().getApplicationContext(), listener, null);
        mPhotoIndexChangeListener = new SlideshowPhotoIndexChangeListener(this);

        mMenu = mView.findViewById(R.id.menu);
        mControls = mView.findViewById(R.id.controls);
        mHeader = mView.findViewById(R.id.header);
        mClock = mView.findViewById(R.id.clock);
        mFooter = mView.findViewById(R.id.footer);
        mShuffleBtn = (ImageView) mView.findViewById(R.id.shuffle);
        mPlaySingle = (ImageView) mView.findViewById(R.id.loopSingle);
        mZoomBtn = (ImageView) mView.findViewById(R.id.zoom);
        mZoomBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onZoomClick()) {
                    mZoomBtn.setImageResource(getZoomButtonRes());
                }
            }
        });
        mShuffleBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShuffleClick();
            }
        });

        // The sensor is only looked up here; onResume registers the listener and onPause removes
        // it. getDefaultSensor returns null on devices without a proximity sensor, and both places
        // check for that.
        if (DayFramePrefsUtil.getProximitySlideshowPref(getContext())) {
            mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mProximityHandler = new Handler(Looper.getMainLooper());
        }

        // SCREENLAYOUT_SIZE_MASK isolates the size bits of screenLayout, so each comparison
        // matches exactly one size class.
        final boolean isXlargeScreen = (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        final boolean isLargeScreen = (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

        // Small and normal screens on KitKat or later without a hardware menu key show the padding
        // views and are treated as immersive from here on.
        if (!isLargeScreen && !isXlargeScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean hasMenuKey = ViewConfiguration.get(getContext()).hasPermanentMenuKey();

            if (!hasMenuKey) {
                // no menu key, so pad the layout for the navigation bar
                View footerPadding = mView.findViewById(R.id.footer_padding);
                View weatherPadding = mView.findViewById(R.id.weather_padding);
                View clockPadding = mView.findViewById(R.id.clock_padding);
                footerPadding.setVisibility(View.VISIBLE);
                weatherPadding.setVisibility(View.VISIBLE);
                clockPadding.setVisibility(View.VISIBLE);
                mIsImmersive = true;
            }
        } // else if largescreen or lower than kitkat, we don't need to pad.

        setExtras(savedInstanceState);
        initSwipeView();
        logStreamPlay();

        // Cleared here because the prime receiver that sets the flag is only registered later, in
        // onStart.
        mIsPrimeStateChanged = false; // Reset state
        mIsPaused = false;

        mPrimeHelper = new PrimeHelper(getContext());
        // The checks here pass true; onStart repeats them with the no-argument versions on each
        // start.
        mPrimeHelper.checkPrime(true);

        mIAPHelper = new DayframeIAPHelper(getContext());
        mIAPHelper.checkPrimeIAP(true);

        return mView;
    }

    /**
     * Ends the prime and purchase helpers, each only if onCreateView created it.
     */
    public void onDestroy() {
        if (mPrimeHelper != null) {
            mPrimeHelper.onFinish();
        }

        if (mIAPHelper != null) {
            mIAPHelper.onFinish();
        }
    }

    protected void onHomeClick() {
        finish();
    }

    /**
     * Only back is intercepted, and only for gallery launches while the slideshow view shows:
     * auto-advance stops and the browsing view returns. Otherwise it returns false so the host
     * applies its default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mLaunchedAsGallery && mSlideshowMode) {
                mSlideshow.stopAutoAdvanceMode();
                mAutoPlay = false;
                showPhotoBrowsingView();

                // we've handled the back button differently, since this launched in gallery mode.
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Reloads the extras and restarts the swipe view. The launch flags from setIntentExtras are
     * not re-read here.
     */
    protected void onNewIntent(Intent intent) {
        setExtras(intent.getExtras());
        initSwipeView();
    }

    /**
     * Only play returns true; every other item is acted on and then reported as unhandled with
     * false. Play toggles the cast device when connected. Otherwise it switches to slideshow view
     * and restarts auto-advance in the playlist's mode.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.play) {
            final CastManager castManager = getCastManager();
            if (castManager.isConnected()) {
                toggleCastPlayState(castManager);
            } else {
                showSlideshowView();
                mAutoPlay = true;
                mSlideshow.setPlayMode(getPlayMode(), true, false);
            }
        } else {
            if (item.getItemId() == R.id.zoom) {
                if (onZoomClick()) {
                    item.setIcon(getZoomButtonRes());
                }
            } else if (item.getItemId() == R.id.shuffle) {
                onShuffleClick();
            } else if (item.getItemId() == R.id.loopSingle) {
                onPlaySingleClick();
            } else if (item.getItemId() == android.R.id.home) {
                onHomeClick();
            }

            handled = false;
        }

        return handled;
    }

    /**
     * Pauses the swipe view and, if it was playing, decides whether to finish. Timer, dock and
     * daydream launches finish after SLIDESHOW_OFF_DELAY if still paused. Other launches finish at
     * once when the power, battery or Wi‑Fi check fails.
     */
    public void onPause() {
        L.d("isPaused: %s", mIsPaused);

        mIsPaused = true;

        // Captured before pausing, so a slideshow the user had already paused never reaches the
        // finish logic below.
        final boolean alreadyPaused = ((mSlideshow != null) ? isPaused() : false);

        if ((mSlideshow != null) && !isPaused()) {
            mSlideshow.pause();
        }

        if (!alreadyPaused && (mLaunchedByTimer || mLaunchedByDock || mLaunchedByDaydream)) {
            L.d("not already paused, finishing");

            Handler finishHandler = new Handler(Looper.getMainLooper());

            // The check runs 60000 ms later against the swipe view's own pause state, on which
            // onResume calls resume in the meantime.
            finishHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    L.d("checking again, if still paused will finish.");
                    if (isPaused()) {
                        finish();
                    }
                }
            }, SLIDESHOW_OFF_DELAY);
        } else if (!alreadyPaused && (!DayFrameUtil.isMinPowerSourceAvailable(getContext()) || !DayFrameUtil.isMinBatteryLevelOk(getContext()) || !DayFrameUtil.isWifiStateOk(getContext()))) {
            L.d("not already paused, condition violation - finishing");
            finish();
        }

        // The cast manager and the proximity listener are paused every time, whether or not the
        // slideshow was playing.
        getCastManager().onPause();

        if (mProximitySensor != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * Non-prime users get the upsell. Otherwise the playlist's play-single flag flips, both icons
     * refresh and the swipe view takes the new mode. A connected cast device is re-sent the slides
     * with a null state, which leaves mAutoPlay as it was.
     */
    protected void onPlaySingleClick() {
        L.d("mPlaylistManager.getSelectedPlaylist().isShuffled(): %s", mPlaylistManager.getSelectedPlaylist().isShuffled());

        if (!DayFrameUtil.isPrimeEnabled(getContext())) {
            DayFrameUtil.onPrimeAlertClick(getContext(), TAG + "-shuffle", mIAPHelper);
        } else if (mPlaylistManager.getSelectedPlaylist() != null) {
            boolean playSingle = !mPlaylistManager.getSelectedPlaylist().isPlaySingle();
            mPlaylistManager.setSelectedPlaylistPlaySingle(playSingle);
            setShuffleIcon();
            setPlaySingleIcon();

            mSlideshow.setPlayMode(getPlayMode(), false, false);

            final CastManager castManager = getCastManager();
            if (castManager.isConnected()) {
                playOnChromecast(castManager, null);
            }
        }
    }

    /**
     * Resumes the swipe view, applies a prime change missed while paused and reattaches the cast
     * listener. While casting it scrolls to the photo on the device. The proximity listener comes
     * back only if the preference is still on and a sensor was found.
     */
    public void onResume() {
        if (mSlideshow != null) {
            mSlideshow.resume();
        }

        L.d("isPaused: %s", mIsPaused);

        if (mIsPrimeStateChanged) {
            primeStateChanged();
        }

        mIsPaused = false;

        final CastManager castManager = getCastManager();
        castManager.onResume(mCastListener);

        if (castManager.isConnected()) {
            // NOTE: ensure the slideshow is scrolled to the correct (and latest) position.
            Photo photo = castManager.getCurrentPhoto();
            if (photo != null) {
                mSlideshow.scrollToImage(photo.getUniqueId());
            } else {
                L.e("photo is null");
            }
        }

        if (DayFramePrefsUtil.getProximitySlideshowPref(getContext())) {
            if (mProximitySensor != null) {
                mSensorManager.registerListener(mSensorEventListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Same flow as onPlaySingleClick for the shuffle flag, except the shuffle icon is set on
     * whichever of the button and the menu item exist instead of through setShuffleIcon.
     */
    protected void onShuffleClick() {
        L.d("mPlaylistManager.getSelectedPlaylist().isShuffled(): %s", mPlaylistManager.getSelectedPlaylist().isShuffled());

        if (!DayFrameUtil.isPrimeEnabled(getContext())) {
            DayFrameUtil.onPrimeAlertClick(getContext(), TAG + "-shuffle", mIAPHelper);
        } else if (mPlaylistManager.getSelectedPlaylist() != null) {
            boolean shuffle = !mPlaylistManager.getSelectedPlaylist().isShuffled();
            mPlaylistManager.setSelectedPlaylistShuffle(shuffle);
            if (mShuffleBtn != null) {
                mShuffleBtn.setImageResource(getShuffleResId());
            }

            if (mMenuShuffle != null) {
                mMenuShuffle.setIcon(getShuffleResId());
            }

            mSlideshow.setPlayMode(getPlayMode(), false, false);

            final CastManager castManager = getCastManager();
            if (castManager.isConnected()) {
                playOnChromecast(castManager, null);
            }
        }
    }

    /**
     * Registers receivers, rechecks prime status and sets up the status bar, then chooses a view:
     * browsing when casting or for a paused gallery launch, slideshow otherwise. Weather polling
     * starts only for prime users.
     */
    public void onStart() {
        registerReceivers();
        mPrimeHelper.checkPrime();
        if (mIAPHelper != null) {
            mIAPHelper.checkPrimeIAP();
        }

        initSlideshowStatusBar();

        final CastManager castManager = getCastManager();
        if (castManager.isConnected()) {
            showPhotoBrowsingView();
        } else if (mLaunchedAsGallery && !mAutoPlay) {
            showPhotoBrowsingView();
        } else {
            showSlideshowView();
        }

        initSlideshowHUD();

        if (DayFrameUtil.isPrimeEnabled(getContext()) && (mWeatherUpdated != null)) {
            startWeatherPolling();
        }
    }

    /**
     * Releases the wake lock, stops and pauses the swipe view, stops a running screensaver timer,
     * unregisters every receiver and records the stop time for launches not started by the user.
     */
    public void onStop() {
        L.d(TAG, "onStop");

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        if (mSlideshow != null) {
            mSlideshow.stop();
        }

        ScreensaverTimer screensaverRunning = ScreensaverTimer.getRunningScreensaver(getContext());
        // Only timer launches stop the running screensaver. If the screen is already off,
        // TimerManager is told that the stop came from the screen turning off.
        if (screensaverRunning != null && getMode().equals("timer")) {
            if (!Util.isScreenOn(getContext())) {
                TimerManager.getInstance((PhotoApp) getContext().getApplicationContext()).setSlideshowStoppedByScreenOff(true);
            }
            screensaverRunning.stopSlideshow(getContext(), false);
        }

        Util.unregisterSafe(getContext(), mWeatherUpdated);
        Util.unregisterSafe(getContext(), mClockReceiver);
        Util.unregisterSafe(getContext(), mBatteryLevelUpdateReceiver);
        Util.unregisterSafe(getContext(), mPowerSourceUpdateReceiver);
        Util.unregisterSafe(getContext(), mWifiStateUpdateReceiver);
        Util.unregisterSafe(getContext(), mSlideshowStopReceiver);
        Util.unregisterSafe(getContext(), mNotificationReceiver);
        // The prime receiver was registered as a local receiver, so it needs the local unregister.
        Util.unregisterLocalSafe(getContext(), mPrimeStateChangedReceiver);

        if (mLaunchedByDock) {
            Util.unregisterSafe(getContext(), mDockStateReceiver);
        }

        if (DayFrameUtil.isPrimeEnabled(getContext())) {
            stopWeatherPolling();
        }

        if (mSlideshow != null) {
            // The pause is wrapped so a failure is logged and the stop-time step below still runs.
            try {
                mSlideshow.pause();
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }
        }

        // NOTE: Only set slideshow stop time if not launched by user.
        if (!mLaunchedByUser) {
            TimerManager tm = TimerManager.getInstance(mApp);
            tm.setSlideshowStopTime();
        }
    }

    /**
     * Toggles Ken Burns on the cast device or zoom locally. It returns false only when no swipe
     * view exists, and callers then leave the icon unchanged.
     */
    protected boolean onZoomClick() {
        boolean handled = false;

        if (mSlideshow != null) {
            final CastManager castManager = getCastManager();
            if (castManager.isConnected()) {
                castManager.toggleSlideshowType();
            } else {
                mSlideshow.toggleZoom();
            }

            handled = true;
        }

        return handled;
    }

    /**
     * setPlayMode with true as its last argument yields what CastManager.play sends. Afterwards
     * the listener is reattached and the play icon is synced. A null state leaves mAutoPlay
     * unchanged; Playing sets it true and Paused sets it false.
     */
    protected void playOnChromecast(CastManager cm, CastPlayState castPlayState) {
        L.d();

        cm.play(mSlideshow.setPlayMode(getPlayMode(), false, true), castPlayState);
        cm.setListener(mCastListener);
        setPlayButtonState(cm.getPlayState());

        if (castPlayState != null) {
            mAutoPlay = CastPlayState.Playing.equals(castPlayState);
        }
    }

    /**
     * Refreshes the prime-dependent icons and clears the pending flag so onResume does not repeat
     * the work.
     */
    public void primeStateChanged() {
        L.d();

        setShuffleIcon();
        setPlaySingleIcon();

        mIsPrimeStateChanged = false; // Reset state
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level right
     * after registering.
     */
    protected void registerBatteryReceiver() {
        getContext().registerReceiver(mBatteryLevelUpdateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Listens for both plug and unplug so mPowerSourceUpdateReceiver can tell them apart by
     * action.
     */
    protected void registerPowerReceivers() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        getContext().registerReceiver(mPowerSourceUpdateReceiver, intentFilter);
    }

    /**
     * Called from onStart. On API 33 and later the stop receiver is registered as not exported, so
     * only this app's broadcasts reach it. The dock receiver is only added for dock launches,
     * matching the condition in onStop.
     */
    public void registerReceivers() {
        final IntentFilter stopIntentFilter = new IntentFilter("dorrarix.dayframe.STOP_SLIDESHOW");
        if (Build.VERSION.SDK_INT >= 33) {
            getContext().registerReceiver(mSlideshowStopReceiver, stopIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(mSlideshowStopReceiver, stopIntentFilter);
        }

        if (mLaunchedByDock) {
            final IntentFilter filter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
            getContext().registerReceiver(mDockStateReceiver, filter);
        }

        Util.registerLocalReceiver(getContext(), mPrimeStateChangedReceiver, "dorrarix.dayframe.PRIME_STATE_CHANGED");
    }

    /**
     * Network state changes drive mWifiStateUpdateReceiver's re-evaluation of the screen-on state.
     */
    protected void registerWifiReceiver() {
        final IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getContext().registerReceiver(mWifiStateUpdateReceiver, filter);
    }

    /**
     * Cancels pending fades and schedules one mTimeOutDuration seconds later; the default of 10
     * gives 10000 ms.
     */
    protected void resetSlideshowFadeOut() {
        mFadeHandler.removeCallbacks(mSlideshowFadeOutRunnable);
        mFadeHandler.postDelayed(mSlideshowFadeOutRunnable, mTimeOutDuration * 1000);
    }

    /**
     * The top edge of the visible display frame is taken as the status bar height, and the spacer
     * gets that height with zero width. Nothing happens when the host has no window.
     */
    protected void resizeControls() {
        Rect frame = new Rect();

        final Window window = getWindow();

        if (window != null) {
            window.getDecorView().getWindowVisibleDisplayFrame(frame);

            mStatusbarHeight = frame.top;
            FrameLayout spacer = (FrameLayout) mView.findViewById(R.id.spacer);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(0, mStatusbarHeight));
        }
    }

    protected void setAnimatedButton(final ImageView btn) {

    }

    /**
     * Only keys present in the bundle change state, so a null or partial bundle keeps earlier
     * values. The left-menu flag is set by the key's presence alone. Example: autoPlay false
     * without launchedAsGallery puts the launch in gallery mode.
     */
    public void setExtras(Bundle extras) {
        if (extras != null) {
            if (extras.containsKey("fromeLeftMenu")) {
                mLaunchedFromLeftMenu = true;
            }

            if (extras.containsKey("photoIndex")) {
                mPhotoIndex = extras.getInt("photoIndex");
            }

            if (extras.containsKey("autoPlay")) {
                mAutoPlay = extras.getBoolean("autoPlay");

                if (extras.containsKey("launchedAsGallery")) {
                    mLaunchedAsGallery = extras.getBoolean("launchedAsGallery");
                } else {
                    mLaunchedAsGallery = !mAutoPlay; // NOTE: if not auto playing, default to being in gallery mode.
                }
            }

            if (extras.containsKey("isConnectedToPlaylist")) {
                mIsConnectedToPlaylist = extras.getBoolean("isConnectedToPlaylist");
            }

            if (extras.containsKey("photostreamKey")) {
                mPhotostreamKey = extras.getString("photostreamKey");
            }

            if (extras.containsKey("showTip")) {
                mShowTip = extras.getBoolean("showTip");
            }

            if (extras.containsKey("playMode")) {
                final String modeString = extras.getString("playMode");

                mPlayMode = PlayModeState.fromString(modeString);
            }
        }
    }

    /**
     * Dock launches are recognised by the desk dock category and the rest by boolean extras that
     * default to false. The analytics event is logged even for a null intent, using whatever flags
     * are already set.
     */
    public void setIntentExtras(Intent intent) {
        if (intent != null) {
            mLaunchedByTimer = intent.getBooleanExtra("LAUNCHED_BY_TIMER", false);
            mLaunchedByDock = ((intent.getCategories() != null) && (intent.getCategories().contains(Intent.CATEGORY_DESK_DOCK)));
            mLaunchedByDaydream = intent.getBooleanExtra("LAUNCHED_BY_DAYDREAM", false);
            mLaunchedByUser = intent.getBooleanExtra("LAUNCHED_BY_USER", false);
        }

        DayframeAnalyticsUtil.logSlideshowShown(mAutoPlay, getMode(), getCastManager().isConnected());
    }

    /**
     * Syncs the play icon with CastManager's current play state.
     */
    protected void setPlayButtonState() {
        final CastManager cm = getCastManager();
        CastPlayState playState = cm.getPlayState();
        setPlayButtonState(playState);
    }

    /**
     * Shows the pause icon only while the cast state is Playing; any other state, including null,
     * shows play.
     */
    protected void setPlayButtonState(MenuItem playMenuItem, CastPlayState castPlayState) {
        if (CastPlayState.Playing.equals(castPlayState)) {
            playMenuItem.setIcon(R.drawable.ic_pause);
        } else {
            playMenuItem.setIcon(R.drawable.ic_play);
        }
    }

    /**
     * Only warns until addMenu has stored the options menu.
     */
    protected void setPlayButtonState(CastPlayState castPlayState) {
        if (mOptionsMenu != null) {
            final MenuItem playMenuItem = mOptionsMenu.findItem(R.id.play);
            setPlayButtonState(playMenuItem, castPlayState);
        } else {
            L.w("mOptionsMenu is null, cannot setPlayButtonState");
        }
    }

    /**
     * Writes to the button or the menu item depending on the control mode. In menu mode the item
     * must have been found by addMenu first.
     */
    protected void setPlaySingleIcon() {
        final int resId = getPlaySingleResId();

        if (mUseBtnControls) {
            mPlaySingle.setImageResource(resId);
        } else {
            mMenuPlaySingle.setIcon(resId);
        }
    }

    protected void setShuffleIcon() {
        final int resId = getShuffleResId();

        if (mUseBtnControls) {
            mShuffleBtn.setImageResource(resId);
        } else {
            mMenuShuffle.setIcon(resId);
        }
    }

    /**
     * Does nothing for null conditions. A failing icon lookup is logged and the other fields still
     * update. The city and description views are optional and are blanked when their data is
     * missing.
     */
    protected void setWeatherLayouts(Weather conditions) {
        if (conditions != null) {
            ImageView icon = (ImageView) mView.findViewById(R.id.weatherIcon);

            try {
                icon.setImageDrawable(getContext().getResources().getDrawable(DayFrameWeatherUtil.getIconResourceForWeather(getContext().getApplicationContext(), conditions.source, conditions.current)));
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }

            TextView temp = (TextView) mView.findViewById(R.id.temp);
            temp.setText("" + DayFrameWeatherUtil.getTempString(getContext().getApplicationContext(), conditions.current.temp));

            TextView city = (TextView) mView.findViewById(R.id.city);
            if (city != null) {
                if (conditions != null && conditions.city != null) {
                    city.setText(conditions.city);
                } else {
                    city.setText("");
                }
            }

            TextView weatherInfo = (TextView) mView.findViewById(R.id.weatherInfo);
            if (weatherInfo != null) {
                if (conditions != null && conditions.current != null) {
                    weatherInfo.setText(conditions.current.description);
                } else {
                    weatherInfo.setText("");
                }
            }
        }
    }

    /**
     * Wrap-content RelativeLayout params with only left and top margins set, in pixels; callers
     * convert from dp first.
     */
    protected RelativeLayout.LayoutParams layoutParamsWithMargins(int margin_x, int margin_y) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = margin_x;
        layoutParams.topMargin = margin_y;
        return layoutParams;
    }

    /**
     * Like the other icon setters, targets the button in button mode and the menu item in menu
     * mode.
     */
    public void setZoomButton() {
        if (mUseBtnControls) {
            mZoomBtn.setImageResource(getZoomButtonRes());
        } else {
            mMenuZoom.setIcon(getZoomButtonRes());
        }
    }

    /**
     * Only SlideshowActivity has an action bar to change; other hosts are left alone.
     */
    public void showActionBar(boolean show) {
        if (getContext() instanceof SlideshowActivity) { // a bit of a safety hack, since sometimes this might be called by DreamService
            ((SlideshowActivity) getContext()).showActionBar(show);
        }
    }

    /**
     * In menu mode this does nothing, so the button container stays hidden.
     */
    protected void showBtnControls() {
        L.d();
        if (mUseBtnControls) {
            mShowControls = true;
            mControls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the browsing menu after syncing the shuffle, play-single and zoom icons.
     */
    protected void showControlsMenu() {
        L.d();

        mShowBrowserHUD = true;

        // In immersive mode the status bar height is measured on a later message-loop turn, after
        // the window frame is laid out. This step is skipped once a non-zero height is stored.
        if (mIsImmersive && mStatusbarHeight == 0) {
            showControlsMenuHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SlideshowContainer.this.resizeControls();
                }
            }, 0); // NOTE: posted so the resize runs after the current layout pass
        }

        setShuffleIcon();
        setPlaySingleIcon();
        setZoomButton();
        mMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Accepting switches the status bar preference to auto and opens the notification listener
     * settings for the running API level. Declining or tapping outside only closes the dialog.
     */
    public void showNotificationAccessDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(getContext().getString(R.string.smart_notifications));

        if (Build.VERSION.SDK_INT >= 18) {
            dialogBuilder.setMessage(R.string.smart_notifications_summary);
        } else {
            dialogBuilder.setMessage(R.string.smart_notifications_summary_older);
        }

        dialogBuilder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DayFramePrefsUtil.setShowStatusBarPref(getContext().getApplicationContext(), "auto");

                if (Build.VERSION.SDK_INT >= 18) {
                    NLService.openSettings(getContext().getApplicationContext());
                } else {
                    NLServiceBackport.openSettings(getContext().getApplicationContext());
                }

                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.not_right_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Switches to browsing. System UI and action bar are shown, the screen may sleep and the menu
     * appears, with buttons 300 ms later. The pending HUD fade is cancelled, browser taps are
     * enabled and the HUD views are hidden, while mShowSlideshowHUD is set true for the swipe
     * view.
     */
    @SuppressLint("InlinedApi")
    public void showPhotoBrowsingView() {
        L.d();

        Util.showSystemUI(getWindow());
        mSlideshowMode = false;

        disableWakeLock();
        showControlsMenu();

        if (mUseBtnControls) {
            showControlsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBtnControls();
                }
            }, 300);
        }

        mFadeHandler.removeCallbacks(mSlideshowFadeOutRunnable);

        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }

        showActionBar(true);
        if (!mIsImmersive) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                // On the pre-Honeycomb non-immersive path a fresh screen-dim wake lock is created
                // and kept for enableWakeLock and disableWakeLock.
                mPowerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "screensaver");

                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }

        activateBrowserHUDToggles();

        mHeader.clearAnimation();
        mFooter.clearAnimation();
        mClock.clearAnimation();

        mHeader.setVisibility(View.GONE);
        mFooter.setVisibility(View.GONE);
        mClock.setVisibility(View.GONE);

        mShowSlideshowHUD = true;
        
        if (mSlideshow != null) {
            mSlideshow.toggleSlideshowHUD(mShowSlideshowHUD);
        }

        updateCastMessage(false);
    }

    /**
     * Enters the slideshow view. The screen stays on only when canEnableWakelock passes, and the
     * power, Wi‑Fi and battery receivers registered here keep that decision current. The HUD is
     * forced visible by toggling from false, which schedules a 10 second fade next to the 30
     * second one from initSlideshowFadeOut.
     */
    public void showSlideshowView() {
        if (DayFramePrefsUtil.getShowStatusBarPref(getContext()).equals("hide") || DayFramePrefsUtil.getShowStatusBarPref(getContext()).equals("auto")) {
            Util.hideSystemUI(getWindow());
        }

        mSlideshowMode = true;

        // FLAG_LAYOUT_IN_SCREEN lets the content be laid out over the whole screen area.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        showActionBar(false);

        if (canEnableWakelock()) {
            enableWakeLock();
        } else {
            disableWakeLock();
        }

        registerPowerReceivers();
        registerWifiReceiver();
        registerBatteryReceiver();

        initSlideshowFadeOut();

        mHeader.setVisibility(View.VISIBLE);
        mFooter.setVisibility(View.VISIBLE);

        if (DayFramePrefsUtil.getSlideshowClockPref(getContext())) {
            mClock.setVisibility(View.VISIBLE);

        } else {
            mClock.setVisibility(View.GONE);
        }

        activateSlideshowHUDToggles();

        mShowSlideshowHUD = false;
        toggleSlideshowHUD();

        hideControlsMenu();
    }

    /**
     * Offers to switch on the first screensaver timer, showing its start and end times; nothing
     * appears when no screensaver timer exists. Accept, decline and cancel are each reported to
     * analytics.
     */
    public void showStartTimerDialog() {
        final ScreensaverTimer screensaverTimer = getFirstScreensaver();
        if (screensaverTimer != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setTitle(getContext().getString(R.string.screensaver_timer));
            String startTimeStr = DateTimeUtil.getDefaultTimeString(getContext(), screensaverTimer.getStartTime());
            String endTimeStr = DateTimeUtil.getDefaultTimeString(getContext(), screensaverTimer.getEndTime());
            dialogBuilder.setMessage(String.format(getContext().getString(R.string.screensaver_timer_summary), startTimeStr, endTimeStr));
            dialogBuilder.setPositiveButton(R.string.enable_screensaver, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    screensaverTimer.setOn(true);
                    dialog.dismiss();

                    DayframeAnalyticsUtil.logTimersScreensaverPopupClicked(true);
                }
            });
            dialogBuilder.setNegativeButton(R.string.not_right_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DayframeAnalyticsUtil.logTimersScreensaverPopupClicked(false);
                }
            });
            final AlertDialog dialog = dialogBuilder.create();
            dialog.setCanceledOnTouchOutside(true);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    DayframeAnalyticsUtil.logTimersScreensaverPopupClicked(false);
                }
            });

            dialog.show();

            DayframeAnalyticsUtil.logTimersScreensaverPopupShown();
        }
    }

    /**
     * Toggles only the FLAG_FULLSCREEN bit of the window attributes, leaving other flags intact,
     * and only when hosted by SlideshowActivity.
     */
    public void showStatusBar(boolean show) {
        if (getContext() instanceof SlideshowActivity) { // a bit of a safety hack, since sometimes this might be called by DreamService
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (show) {
                lp.flags = lp.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(lp);
            } else {
                lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(lp);
            }
        }
    }

    /**
     * Starts the weather service if needed, paints any stored conditions at once, asks for a
     * refresh and then registers for the results.
     */
    protected void startWeatherPolling() {
        if (!WeatherManager.isRunning()) {
            WeatherManager.start(getContext());
        }

        final Weather conditions = new WeatherModelManager().getCurrentWeather();
        if (conditions != null) {
            setWeatherLayouts(conditions);
        }

        WeatherManager.refreshWeatherForDefaultLocation(getContext());

        final IntentFilter weatherFilter = new IntentFilter("dorrarix.hdwidgets.WEATHER_UPDATED");
        weatherFilter.addAction(WeatherManager.ATTEMPT_WEATHER_UPDATE);
        weatherFilter.addAction(WeatherManager.SUNRISE_SUNSET_CHANGE);
        getContext().registerReceiver(mWeatherUpdated, weatherFilter);
    }

    /**
     * Stops the weather service if it runs and stops listening for its broadcasts.
     */
    protected void stopWeatherPolling() {
        if (WeatherManager.isRunning()) {
            WeatherManager.stop(getContext());
        }

        Util.unregisterSafe(getContext(), mWeatherUpdated);
    }

    /**
     * In menu mode a footer tap only hides the button container. In button mode it flips
     * mShowControls and shows the system UI along with the buttons.
     */
    public void toggleBrowserHUD() {
        if (!mUseBtnControls) {
            mControls.setVisibility(View.GONE);
        } else {
            mShowControls = !mShowControls;
            if (mShowControls) {
                Util.showSystemUI(getWindow());
                mControls.setVisibility(View.VISIBLE);
            } else {
                mControls.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the toggled state together with the current slides from setPlayMode. mAutoPlay is set
     * true when the result is Playing and is left unchanged when it is not.
     */
    protected void toggleCastPlayState(final CastManager castManager) {
        castManager.getPlayState();
        castManager.togglePlayState(mSlideshow.setPlayMode(getPlayMode(), false, true));
        castManager.setListener(mCastListener);
        final CastPlayState newPlayState = castManager.getPlayState();

        if (CastPlayState.Playing.equals(newPlayState)) {
            mAutoPlay = true;
        }

        setPlayButtonState(castManager.getPlayState());
        updateCastMessage(false);
    }

    /**
     * Flips the HUD. Showing it restores the system UI, header and footer, makes the clock
     * invisible so it keeps its space, and schedules the fade. Hiding it hides the header and
     * footer, shows the clock if enabled and cancels the fade.
     */
    public void toggleSlideshowHUD() {
        mHeader.clearAnimation();
        mFooter.clearAnimation();
        mClock.clearAnimation();

        mShowSlideshowHUD = !mShowSlideshowHUD;

        if (mShowSlideshowHUD) {
            Util.showSystemUI(getWindow());
            mHeader.setVisibility(View.VISIBLE);
            mFooter.setVisibility(View.VISIBLE);

            if (DayFramePrefsUtil.getSlideshowClockPref(getContext())) {
                mClock.setVisibility(View.INVISIBLE);
            } else {
                mClock.setVisibility(View.GONE);
            }

            resetSlideshowFadeOut();
        } else {
            if (DayFramePrefsUtil.getShowStatusBarPref(getContext()).equals("hide") || DayFramePrefsUtil.getShowStatusBarPref(getContext()).equals("auto")) {
                Util.hideSystemUI(getWindow());
            }

            TextView dreamTimeClock = (TextView) mView.findViewById(R.id.clockTime);
            if (dreamTimeClock != null) {
                dreamTimeClock.setLayoutParams(layoutParamsWithMargins(Util.dpToPx(getContext(), 20), Util.dpToPx(getContext(), 10)));
            } else {
                dreamTimeClock = (TextView) mView.findViewById(R.id.screensaverTimeLand);
            }

            mHeader.setVisibility(View.GONE);
            mFooter.setVisibility(View.GONE);

            if (DayFramePrefsUtil.getSlideshowClockPref(getContext())) {
                mClock.setVisibility(View.VISIBLE);
            } else {
                mClock.setVisibility(View.GONE);
            }

            // NOTE: make sure to stop slideshow fade out
            mFadeHandler.removeCallbacks(mSlideshowFadeOutRunnable);
        }

        if (mSlideshow != null) {
            mSlideshow.toggleSlideshowHUD(mShowSlideshowHUD);
        }
    }

    /**
     * Playlist mode shows the selected stream name, the playlist name and the stream icon.
     * Single-stream mode shows the stream from mPhotostreamKey with no subtitle. Skipped outside
     * SlideshowActivity or when no photostream is selected.
     */
    protected void updateActionBar() {
        if (mPlaylistManager.getSelectedPhotostream() != null) {
            if (getContext() instanceof SlideshowActivity) {
                if (mIsConnectedToPlaylist) {
                    updateActionBar(mPlaylistManager.getSelectedPhotostream().getNameResource(getContext()), mPlaylistManager.getSelectedPlaylist().getName(), mPlaylistManager.getSelectedPhotostream().getIconResource(getContext()));
                } else {
                    final Photostream stream = getStream(mPhotostreamKey);

                    if (stream != null) {
                        updateActionBar(stream.getNameResource(getContext()), null, stream.getIconResource(getContext()));
                    }
                }
            }
        }
    }

    /**
     * Casts the context directly, so callers must already know the host is a SlideshowActivity.
     */
    public void updateActionBar(String title, String subtitle, int icon) {
        SlideshowActivity slideshowActivity = ((SlideshowActivity) getContext());
        slideshowActivity.updateActionBar(title, subtitle, icon);
    }

    /**
     * The cast label inside the action bar title view is preferred, and the one in the slideshow
     * layout is the fallback. It is hidden on disconnect or when not connected. Otherwise it shows
     * the device name, or a generic playing text when the name is null or empty.
     */
    protected void updateCastMessage(boolean disconnect) {
        final TextView msgView = (TextView) ((SlideshowActivity) getContext()).mActionBarIconTitle.findViewById(R.id.castMessage);
        TextView castView;
        if (msgView == null) {
            castView = (TextView) mView.findViewById(R.id.castMessage);
        } else {
            castView = msgView;
        }
        final CastManager castManager = getCastManager();
        if (disconnect || !castManager.isConnected()) {
            castView.setVisibility(View.INVISIBLE);
        } else {
            String deviceName = castManager.getDeviceName();
            if (deviceName != null && !deviceName.equals("")) {
                castView.setText(deviceName);
            } else {
                castView.setText(mContext.getResources().getString(R.string.playing_on_chromecast));
            }
            castView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs each minute from the clock receiver and after every swipe view start. It refreshes the
     * action bar, both clocks, the date and the next alarm line.
     */
    protected void updateHUD() {
        updateActionBar();

        TextView regularClock = (TextView) mView.findViewById(R.id.time);
        TextView dreamTimeClock = (TextView) mView.findViewById(R.id.clockTime);
        // A stored value of 12 selects h:mm, so 21:05 shows as 9:05; any other value selects H:mm.
        final String timeFormat = (PrefsUtil.getClockDisplayType(mContext).equalsIgnoreCase("12")) ? "h:mm" : "H:mm";
        regularClock.setText(DateTimeUtil.format(timeFormat, Calendar.getInstance()));

        if (dreamTimeClock != null) {
            dreamTimeClock.setText(DateTimeUtil.format(timeFormat, Calendar.getInstance()));
        } else {
            dreamTimeClock = (TextView) mView.findViewById(R.id.screensaverTimeLand);
            dreamTimeClock.setText(DateTimeUtil.format(timeFormat, Calendar.getInstance()));
        }

        TextView date = (TextView) mView.findViewById(R.id.date);
        if (date != null) {
            // Builds the upper-cased weekday abbreviation, a bold day number and the month
            // abbreviation; Html.fromHtml renders the bold tag.
            String formattedDate = ((String) DateFormat.format("EEE", Calendar.getInstance())).toUpperCase() + " <b>" + ((String) DateFormat.format("d", Calendar.getInstance())).toUpperCase() + "</b> ";
            formattedDate += ((String) DateFormat.format("MMM", Calendar.getInstance())).toUpperCase();

            date.setText(Html.fromHtml(formattedDate));
        }

        View alarmView = mView.findViewById(R.id.alarm);
        // NEXT_ALARM_FORMATTED holds the system's formatted next alarm text. A null or empty value
        // hides the alarm view but keeps its space.
        final String nextAlarm = Settings.System.getString(getContext().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);

        if ((nextAlarm != null) && !nextAlarm.equals("")) {
            TextView alarm = (TextView) mView.findViewById(R.id.alarmText);
            alarm.setText(nextAlarm);
            alarmView.setVisibility(View.VISIBLE);
        } else {
            alarmView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the stored count as an integer, so a non-numeric value makes parseInt throw. At counts
     * 1, 10 and 20, a launch with tips on and no active timers offers the screensaver dialog. The
     * count is then stored incremented. Example: 10 runs the check and stores 11.
     */
    protected void updatePlayCount() {
        int playCount = Integer.parseInt(DayFramePrefsUtil.getSlideshowPlayCount(getContext()));

        if ((playCount == 1) || (playCount == 10) || (playCount == 20)) {
            if (mShowTip) {
                TimerManager tm = TimerManager.getInstance((PhotoApp) getContext().getApplicationContext());
                if (tm.getActiveTimers() == null || tm.getActiveTimers().size() == 0) {
                    showStartTimerDialog();
                }
            }
        }

        DayFramePrefsUtil.setSlideshowPlayCount(getContext(), String.valueOf(++playCount));
    }

    /**
     * Listener for the clock animation in fadeOutSlideshowHUD. It holds the container weakly, so
     * an animation ending after the container is gone does nothing.
     */
    public static class FadeInAnimiationHandler implements AnimationListener {
        protected final WeakReference<SlideshowContainer> mmParent;

        public FadeInAnimiationHandler(SlideshowContainer parent) {
            this.mmParent = new WeakReference<SlideshowContainer>(parent);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            SlideshowContainer parent = mmParent.get();
            if (parent != null) {
                View header = parent.mView.findViewById(R.id.header);
                View footer = parent.mView.findViewById(R.id.footer);

                header.clearAnimation();
                // With the clock preference on, the header and footer become invisible after their
                // animation is cleared, keeping their layout space.
                if (DayFramePrefsUtil.getSlideshowClockPref(mmParent.get().getContext())) {
                    header.setVisibility(View.INVISIBLE);
                }
                footer.clearAnimation();
                if (DayFramePrefsUtil.getSlideshowClockPref(mmParent.get().getContext())) {
                    footer.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Listener for the header and footer fade. When it ends, the clock is made visible if the
     * clock preference is on.
     */
    public static class FadeOutAnimiationHandler implements AnimationListener {
        protected final WeakReference<SlideshowContainer> mmParent;

        public FadeOutAnimiationHandler(SlideshowContainer parent) {
            this.mmParent = new WeakReference<SlideshowContainer>(parent);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            SlideshowContainer parent = mmParent.get();
            if (parent != null) {
                View clock = parent.mView.findViewById(R.id.clock);
                clock.clearAnimation();
                if (DayFramePrefsUtil.getSlideshowClockPref(mmParent.get().getContext())) {
                    clock.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Receives swipe view position changes, stores them in the container and the selected playlist
     * stream, and mirrors each step to a connected cast device.
     */
    public static class SlideshowPhotoIndexChangeListener implements PhotoIndexChangeListener {
        protected final WeakReference<SlideshowContainer> mmParent;

        public SlideshowPhotoIndexChangeListener(SlideshowContainer parent) {
            this.mmParent = new WeakReference<SlideshowContainer>(parent);
        }

        @Override
        public void onPhotoIndexChanged(int index) {
            final SlideshowContainer parent = mmParent.get();
            if (parent != null) {
                int oldIndex = parent.mPhotoIndex;
                try {
                    L.d("index: %d", index);
                    parent.mPhotoIndex = index;
                    parent.mPlaylistManager.getSelectedPlaylist().getSelectedStream().setSelectedPhotoIndex(index);

                    final CastManager castManager = parent.getCastManager();
                    if (castManager.isConnected()) {
                        // Forward steps and a wrap back to index 0 send next; backward steps from
                        // a non-zero index send prev. Example: 3 to 4 and 5 to 0 send next, 4 to 3
                        // sends prev, and 2 to 2 sends nothing.
                        if ((index > oldIndex && index != 0) || (index-oldIndex < 0 && index == 0)) {
                            castManager.next(parent.mSlideshow.getCurrentPhoto());
                        } else if ((index < oldIndex && oldIndex != 0) || (index-oldIndex > 1 && oldIndex == 0)){
                            castManager.prev(parent.mSlideshow.getCurrentPhoto());
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the update or the cast call is logged, so the swipe view
                    // keeps running.
                    ExceptionLogger.log(e);
                }
            }
        }

        @Override
        public void onStreamChanged(int index, String photostreamKey) {
            final SlideshowContainer parent = mmParent.get();
            if (parent != null) {
                if (photostreamKey != null) {
                    parent.mPlaylistManager.getSelectedPlaylist().setSelectedPhotostream(photostreamKey);
                } else {
                    parent.mPlaylistManager.getSelectedPlaylist().setSelectedPhotostreamIndex(index);
                }

                parent.updateActionBar();

                parent.logStreamPlay();
            }
        }
    }

    /**
     * Posted on mFadeHandler. It clears any other pending copy before fading, so each timeout
     * produces one HUD fade.
     */
    public static class SlideshowFadeOutRunnable implements Runnable {
        protected final WeakReference<SlideshowContainer> mmParent;

        public SlideshowFadeOutRunnable(SlideshowContainer parent) {
            this.mmParent = new WeakReference<SlideshowContainer>(parent);
        }

        @Override
        public void run() {
            SlideshowContainer parent = mmParent.get();
            if (parent != null) {
                parent.mFadeHandler.removeCallbacks(parent.mSlideshowFadeOutRunnable);
                parent.fadeOutSlideshowHUD();
            }
        }
    }
}
