/*
 * Builds and runs the settings screen. It inflates a preference tree from XML and removes sections
 * that depend on development mode or the prime flag. It then attaches listeners that save each
 * change through preference utility classes and call updateValues, which redraws titles and
 * checked states from storage. Account entries either start an authorization flow or, after the
 * user confirms, remove that source's streams from all playlists and log out. A successful login
 * clears the screen and reruns initPrefs, so initPrefs must cope with being called more than once.
 * A local broadcast about the prime state recreates the activity; if it arrives while the activity
 * is paused, the recreate waits until onResume.
 */
package dorrarix.dayframe.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import dorrarix.auth.GoogleAccountManager;
import dorrarix.auth.NoGoogleAccountException;
import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.datastores.CoachmarksDataStore;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.dropbox.DropboxPhotostream;
import dorrarix.dayframe.model.photostreams.facebook.FacebookPhotostream;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxPhotostream;
import dorrarix.dayframe.model.photostreams.flickr.FlickrPhotostream;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusPhotostream;
import dorrarix.dayframe.model.photostreams.instagram.InstagramPhotostream;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrPhotostream;
import dorrarix.dayframe.model.photostreams.twitter.TwitterPhotostream;
import dorrarix.dayframe.notifications.DayframeCheckingInNotifier;
import dorrarix.dayframe.notifications.DayframePromoNotifier;
import dorrarix.dayframe.services.NLService;
import dorrarix.dayframe.services.NLServiceBackport;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.global.DorrarixConstants;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.PrefsUtil;
import dorrarix.util.Util;
import dorrarix.weather.WeatherPrefsUtil;
import dorrarix.weather.constant.WeatherSource;

import com.crashlytics.android.Crashlytics;
import com.facebook.UiLifecycleHelper;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lifecycle callbacks are forwarded to mFBHelper alongside the activity's own: onCreate, onResume,
 * onPause, onStop, onDestroy, onSaveInstanceState and onActivityResult. The helper therefore
 * follows the same lifecycle as this screen.
 */
public class PrefsActivity extends PreferenceActivity{

    /**
     * Installed apps that have a launch intent, sorted by label. The first initHotSpot call fills
     * it and every later hotspot list reuses it, so apps installed while the activity lives do not
     * show up until it is recreated.
     */
    protected ArrayList<HotspotApp> $apps;
    /**
     * List preference that updatePickAccounts fills with the device's Google account names and
     * marks with the current account.
     */
    protected ListPreference mPickAccountPref;
    /**
     * Facebook SDK lifecycle helper, created in onCreate with a null status callback, so session
     * changes are not reported back to this class.
     */
    protected UiLifecycleHelper mFBHelper;
    /**
     * Finds the group that directly contains preference, starting the search at the root screen.
     * Returns null when the preference is not anywhere in the tree.
     */
    private PreferenceGroup getParent(final Preference preference) {
        return getParent(getPreferenceScreen(), preference);
    }

    /**
     * Set by mPrimeStateChangedReceiver and cleared by primeStateChanged. If it is still true in
     * onResume, a prime change arrived while the activity was paused and has not yet been applied.
     */
    protected boolean isPrimeStateChanged;
    /**
     * Read by mPrimeStateChangedReceiver to choose between recreating at once and leaving the
     * change for onResume.
     */
    protected boolean isPaused;
    /**
     * Depth-first search that compares each child by identity and searches each child group before
     * moving to the next sibling. It returns the nearest enclosing group; for example, root →
     * category A → preference P returns A, not root.
     */
    private PreferenceGroup getParent(final PreferenceGroup groupToSearch, final Preference preference) {
        for (int i = 0; i < groupToSearch.getPreferenceCount(); i++) {
        	final Preference childPreference = groupToSearch.getPreference(i);
            if (childPreference == preference) {
                return groupToSearch;
            }

            if (PreferenceGroup.class.isInstance(childPreference)) {
                final PreferenceGroup result = getParent((PreferenceGroup) childPreference, preference);
                if (result != null) {
                    return result;
                }
            }
        }

        // Reached when neither this group nor any nested group holds the preference; a recursive
        // caller then goes on to the next sibling.
        return null;
    }

    /**
     * Shared Facebook photo client fetched from PhotoAPIManager in onCreate; authorizeUser uses it
     * to run the Facebook login inside this activity.
     */
    protected FacebookPhotos mFacebookPhotos;

    protected static final int REQUEST_SWITCHES_CODE = 1;

    /**
     * Holds the activity only through a WeakReference, so a pending Facebook authorization does
     * not keep a finished activity alive. If the activity has been collected, a success callback
     * does nothing.
     */
    protected static class FacebookAuthListener implements AuthorizeListener {

        protected WeakReference<PrefsActivity> mmParent;

        public FacebookAuthListener(PrefsActivity activity) {
            this.mmParent = new WeakReference<PrefsActivity>(activity);
        }

        @Override
        public void onSuccess(boolean isAuthSilently) {
            // get() returns null once the activity has been garbage-collected; the rebuild is
            // skipped in that case.
            final PrefsActivity parent = mmParent.get();
            if (parent != null) {
                // runOnUiThread runs the block at once on the main thread and posts it from any
                // other thread, so the preference tree is only changed on the main thread.
                parent.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // removeAll is needed first because addPreferencesFromResource in
                        // initPrefs adds the XML tree to the current screen. Without clearing,
                        // every preference would appear twice and the old account summaries would
                        // remain.
                        parent.getPreferenceScreen().removeAll();
                        parent.initPrefs();
                    }
                });
            }
        }

        @Override
        public void onFailure(int type, String message, Exception exception) {
            // Failures are only logged. The account summary keeps its previous text and the user
            // sees no message.
            ExceptionLogger.log(exception);
        }
    }

    
    /**
     * initPrefs creates both notifiers again from the application context on every call.
     * mCheckingInNotifier's own prefs back the checking-in popup checkbox in both initPrefs and
     * updateValues.
     */
    protected DayframeCheckingInNotifier mCheckingInNotifier;
    protected DayframePromoNotifier mPromoNotifier;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper receives the saved bundle so it can restore any session state it wrote in
        // onSaveInstanceState.
        mFBHelper = new UiLifecycleHelper(this, null);
        mFBHelper.onCreate(savedInstanceState);

        // The helper's resume and pause are called back to back during creation, before the
        // activity's own onResume forwards to it again.
        mFBHelper.onResume();
        mFBHelper.onPause();

        // The application object must be a PhotoApp or this cast throws ClassCastException; the
        // same cast recurs throughout this class.
        this.mFacebookPhotos = PhotoAPIManager.getInstance((PhotoApp) getApplication()).getFacebook();

        // initPrefs inflates the tree and attaches listeners, then updateValues copies stored
        // values into it. The order matters because updateValues looks up preferences that only
        // exist after inflation.
        initPrefs();
        updateValues();
        setTitle(getString(R.string.setting));
    }

    /**
     * Inflates the XML tree, removes sections that do not apply, and attaches a listener to each
     * setting. It runs from onCreate and again after a successful login (after removeAll), so each
     * call rebinds every listener. Many findPreference results are used without a null check, so
     * each of those keys must exist in the XML.
     */
    protected void initPrefs() {
        addPreferencesFromResource(R.xml.preferences);

        mCheckingInNotifier = new DayframeCheckingInNotifier(getApplicationContext());
        mPromoNotifier = new DayframePromoNotifier(getApplicationContext());
        
        // Screens and categories that may be removed below. findPreference returns null for a key
        // missing from the XML, which is why the removal branches check before use.
        PreferenceScreen root = getPreferenceScreen();
        PreferenceScreen accountsScreen = (PreferenceScreen)findPreference("accountsScreen");
        PreferenceScreen hotspotsScreen = (PreferenceScreen)findPreference("hotspotsScreen");
        PreferenceScreen weatherScreen = (PreferenceScreen)findPreference("weatherScreen");

        PreferenceCategory weatherHotspotCat = (PreferenceCategory)findPreference("weatherHotspotCat");
        PreferenceCategory slideshowCat = (PreferenceCategory)findPreference("slideshowCat");

        PreferenceCategory dfAccountSetting = (PreferenceCategory)findPreference("dfAccountSetting");

        PreferenceCategory general = (PreferenceCategory)findPreference("general");
        PreferenceCategory devPrefs = (PreferenceCategory)findPreference("devPrefs");

        ListPreference weatherAppPref = (ListPreference)findPreference("weatherAppPref");

        // In development mode the developer category stays and its two entries are wired.
        // Otherwise the whole category is removed from the root screen.
        final boolean isInDevelopmentMode = Util.isInDevelopmentMode(getApplicationContext());
        if(isInDevelopmentMode) {
            // Either key may be missing from the XML, so each listener is attached only after a
            // null check.
            final CheckBoxPreference showPrimePref = (CheckBoxPreference)findPreference("showPrimePref");
            final Preference restoreCoachMarksPref = findPreference("restoreCoachMarksPref");

            if (showPrimePref != null) {
                // Saves the flag, then broadcasts PRIME_STATE_CHANGED locally. This activity's own
                // receiver picks it up and recreates the screen, so the weather sections are shown
                // or removed to match the new state.
                showPrimePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        CheckBoxPreference preferenceCB = (CheckBoxPreference)preference;
                        DayFramePrefsUtil.setShowPrimePref(getApplicationContext(), preferenceCB.isChecked());
                        Util.announceLocalIntent(PrefsActivity.this, "dorrarix.dayframe.PRIME_STATE_CHANGED");
                        return true;
                    }
                });
            }
            
            if (restoreCoachMarksPref != null) {
                restoreCoachMarksPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Clears the stored coach-mark state so the hints appear again. The toast
                        // text is a literal, not a string resource.
                        new CoachmarksDataStore(getApplicationContext()).clear();
                        Toast.makeText(getBaseContext(), "Coach marks have been reset", Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
            }
        }
        else
        {
            if (devPrefs != null) {
                root.removePreference(devPrefs);
            }
        }

        // The account-setting category is kept only in development mode. accountsScreen is used
        // without a null check here, so it must exist whenever that category exists.
        if(!isInDevelopmentMode && dfAccountSetting != null) {
            accountsScreen.removePreference(dfAccountSetting);
        }

        // Weather preferences are wired only when prime is enabled. Otherwise the else branch
        // removes their screen and hotspot category.
        if(DayFrameUtil.isPrimeEnabled(getApplicationContext()))
        {
            final ListPreference weatherSource = (ListPreference)findPreference("weatherSource");
            if(weatherSource != null)
            {
                // Shows the stored weather source: its code becomes the list value and its enum
                // name becomes the title. The change listener below keeps both in step.
                String code = WeatherPrefsUtil.getWeatherSourceCode();
                WeatherSource source = WeatherSource.getWeatherSourceFromCode(code);
                weatherSource.setValue(source.getCode());
                weatherSource.setTitle(source.name());

                weatherSource.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Saves the raw code, then maps it back to the enum for the new title.
                        // Returning true lets the ListPreference store the value as well.
                        String value = (String)newValue;
                        WeatherPrefsUtil.saveWeatherSource(value);
                        WeatherSource src = WeatherSource.getWeatherSourceFromCode(value);
                        weatherSource.setTitle(src.name());
                        return true;
                    }
                });

            }

            ListPreference tempUnitPref = ((ListPreference)findPreference("tempUnitPref"));
            if(tempUnitPref != null)
            {
                tempUnitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String unit = (String)newValue;
                        // Only saves the unit. updateValues derives the title from it: "f" shows
                        // Fahrenheit and any other value shows Celsius.
                        PrefsUtil.saveTempUnit(getApplicationContext(), unit);
                        return true;
                    }
                });
            }

            final CheckBoxPreference playLocationProviderEnabled = (CheckBoxPreference)findPreference("playLocationProviderEnabled");
            // For a checkbox, the click listener runs after the box has toggled, so isChecked
            // already holds the new state. updateValues then redraws the box from storage.
            playLocationProviderEnabled.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    WeatherPrefsUtil.savePlayLocationProviderEnabled(playLocationProviderEnabled.isChecked());
                    updateValues();
                    return true;
                }
            });

            // The weather hotspot is wired only when its list exists, because setHotSpot and
            // initHotSpot use that list without a null check.
            if (weatherAppPref != null) {
                setHotSpot("enableWeatherHotspotPref", "weatherAppPref");
            }

            CheckBoxPreference noGPSPref = ((CheckBoxPreference)findPreference("noGPSPref"));
            if(noGPSPref != null)
            {
                noGPSPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        CheckBoxPreference cData = (CheckBoxPreference)preference;
                        // Saves the no-GPS choice, then asks WeatherPrefsUtil whether location
                        // updates are still needed. It starts or stops the location library to
                        // match, so the change takes effect right away.
                        PrefsUtil.saveNoGPS(PrefsActivity.this.getApplicationContext(), cData.isChecked());

                        if(WeatherPrefsUtil.shouldStartLocationLibrary()) {
                            LocationLibrary.start(getApplicationContext());
                        } else {
                            LocationLibrary.stop(getApplicationContext());
                        }

                        return true;
                    }
                });
            }
        }
        else
        {
            if (weatherScreen != null) {
                // Without prime, the weather screen and the weather hotspot category are removed.
                // slideshowCat and hotspotsScreen are used without null checks, so they must exist
                // in the XML.
                slideshowCat.removePreference(weatherScreen);
            }
            
            if (weatherHotspotCat != null) {
                hotspotsScreen.removePreference(weatherHotspotCat);
            }
        }

        // The settings below share one pattern: the listener saves the new value through a prefs
        // utility, then updateValues redraws titles and checks from storage. Returning true also
        // lets the preference keep the value.
        CheckBoxPreference onlyWifiPref = (CheckBoxPreference)findPreference("useOnlyWifiPref");
        onlyWifiPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cData = (CheckBoxPreference)preference;
                DayFramePrefsUtil.setUseOnlyWifiPref(PrefsActivity.this.getApplicationContext(), cData.isChecked());
                updateValues();
                return true;
            }
        });

        ListPreference minPowerSrcPref = (ListPreference)findPreference("minPowerSourcePref");
        minPowerSrcPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String v = (String)newValue;
                DayFramePrefsUtil.setMinPowerSourcePref(PrefsActivity.this.getApplicationContext(), v);
                updateValues();
                return true;
            }
        });

        ListPreference minBatLevelPref = (ListPreference)findPreference("minBatteryLevelPref");
        minBatLevelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String v = (String)newValue;
                DayFramePrefsUtil.setMinBatteryLevelPref(PrefsActivity.this.getApplicationContext(), v);
                updateValues();
                return true;
            }
        });

        ListPreference imgDuration = (ListPreference)findPreference("imageDurationPref");
        imgDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String t = (String)newValue;
                // Integer.valueOf throws NumberFormatException on non-numeric text. The values
                // come from image_duration_array_values, which updateValues also parses as whole
                // seconds.
                int duration = Integer.valueOf(t);
                DayFramePrefsUtil.setImageDurationPref(PrefsActivity.this.getApplicationContext(), duration);
                updateValues();
                return true;
            }
        });

        CheckBoxPreference vModePref = (CheckBoxPreference)findPreference("voiceModePref");
        vModePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cData = (CheckBoxPreference)preference;
                DayFramePrefsUtil.setVoiceModePref(PrefsActivity.this.getApplicationContext(), cData.isChecked());
                updateValues();
                return true;
            }
        });

        final ListPreference showStatusBarPref = (ListPreference)findPreference("showStatusBarPref");
        showStatusBarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String t = (String)newValue;
                DayFramePrefsUtil.setShowStatusBarPref(PrefsActivity.this.getApplicationContext(), t);
                // The "auto" choice relies on the notification listener service.
                // showStatusBarDialog asks for access only when that service is not connected, and
                // otherwise shows nothing.
                if(t.equals("auto")) {
                    showStatusBarDialog();
                }
                updateValues();
                return true;
            }
        });
        CheckBoxPreference showDetailsPref = (CheckBoxPreference)findPreference("showSlideshowDetailsPref");
        showDetailsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cData = (CheckBoxPreference)preference;
                DayFramePrefsUtil.setShowSlideshowDetailsPref(PrefsActivity.this.getApplicationContext(), cData.isChecked());
                updateValues();
                return true;
            }
        });

        CheckBoxPreference showSlideshowClockPref = (CheckBoxPreference)findPreference("showSlideshowClockPref");
        showSlideshowClockPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cData = (CheckBoxPreference)preference;
                DayFramePrefsUtil.setSlideshowClockPref(PrefsActivity.this.getApplicationContext(), cData.isChecked());
                updateValues();
                return true;
            }
        });

        ListPreference timeFormatPref = (ListPreference)findPreference("timeFormat");
        timeFormatPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // String.valueOf turns a null value into the text "null" instead of throwing.
                // updateValues treats "12" as the first entry and every other value as the second.
                L.d("New Value: %s", newValue);
                PrefsUtil.saveClockDisplayType(getApplicationContext(), String.valueOf(newValue));
                updateValues();
                return true;
            }
        });

        CheckBoxPreference slidingActionbarPref = (CheckBoxPreference)findPreference("slidingActionbarPref");
        slidingActionbarPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference cData = (CheckBoxPreference)preference;
                DayFramePrefsUtil.setSlidingActionbarPref(getApplicationContext(), cData.isChecked());
                updateValues();
                return true;
            
            }
        });

        // Each account entry shows the signed-in name as its summary. A click while signed in asks
        // for confirmation, then removes the source's streams from all playlists, logs out and
        // resets the summary; a click while signed out calls authorizeUser. getUser must not
        // return null whenever isAuthenticated is true, because its result is used directly.
        final Preference instagramAccPref = findPreference("instagramAccountPref");
        if(isAuthenticated(PhotoSource.Instagram)) {
            User user = getUser(PhotoSource.Instagram);
            instagramAccPref.setSummary(user.username);
        }
        instagramAccPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Authentication is checked again at click time, so the branch reflects the
                // current login even if the summary was set earlier.
                if(isAuthenticated(PhotoSource.Instagram)) {
                    showDialog(PrefsActivity.this.getString(R.string.are_you_sure_remove_account),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs in order: the source's streams leave every playlist, then the
                            // stored login is cleared, then the summary goes back to the
                            // add-account text.
                            removeStreams(PhotoSource.Instagram);
                            InstagramPhotostream.logOut((PhotoApp) getApplication());
                            instagramAccPref.setSummary(getString(R.string.add_remove_acc));
                        }
                    });
                } else {
                    // For this source the result comes back through onActivityResult with
                    // REQUEST_LOGIN_CODE, which rebuilds the screen so the new username appears.
                    authorizeUser(PhotoSource.Instagram);
                }
                return true;
            }
        });

        final Preference facebookAccPref = findPreference("facebookAccountPref");
        if(isAuthenticated(PhotoSource.Facebook)) {
            User user = getUser(PhotoSource.Facebook);
            facebookAccPref.setSummary(user.username);
        }
        facebookAccPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAuthenticated(PhotoSource.Facebook)) {
                    showDialog(PrefsActivity.this.getString(R.string.are_you_sure_remove_account),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.Facebook);
                            FacebookPhotostream.logOut((PhotoApp) getApplication());
                            facebookAccPref.setSummary(getString(R.string.add_remove_acc));
                        }
                    });
                } else {
                    // The Facebook login reports through FacebookAuthListener, which rebuilds the
                    // screen itself instead of relying on onActivityResult.
                    authorizeUser(PhotoSource.Facebook);
                }
                return true;
            }
        });

        final Preference tumblrPref = findPreference("tumblrAccountPref");
        if(isAuthenticated(PhotoSource.Tumblr)) {
            User user = getUser(PhotoSource.Tumblr);
            tumblrPref.setSummary(user.username);
        }
        tumblrPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAuthenticated(PhotoSource.Tumblr)) {
                    showDialog(PrefsActivity.this.getString(R.string.are_you_sure_remove_account),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.Tumblr);
                            TumblrPhotostream.logOut((PhotoApp) getApplication());
                            tumblrPref.setSummary(getString(R.string.add_remove_acc));
                        }
                    });
                } else {
                    authorizeUser(PhotoSource.Tumblr);
                }
                return true;
            }
        });

        final Preference flickrPref = findPreference("flickrAccountPref");
        if(isAuthenticated(PhotoSource.Flickr)) {
            User user = getUser(PhotoSource.Flickr);
            flickrPref.setSummary(user.username);
        }
        flickrPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAuthenticated(PhotoSource.Flickr)) {
                    showDialog(PrefsActivity.this.getString(R.string.are_you_sure_remove_account),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.Flickr);
                            FlickrPhotostream.logOut((PhotoApp) getApplication());
                            flickrPref.setSummary(getString(R.string.add_remove_acc));
                        }
                    });
                } else {
                    authorizeUser(PhotoSource.Flickr);
                }
                return true;
            }
        });

        final Preference twitterPref = findPreference("twitterAccountPref");
        if(isAuthenticated(PhotoSource.Twitter)) {
            User user = getUser(PhotoSource.Twitter);
            twitterPref.setSummary(user.username);
        }
        twitterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAuthenticated(PhotoSource.Twitter)) {
                    showDialog(PrefsActivity.this.getString(R.string.are_you_sure_remove_account),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.Twitter);
                            TwitterPhotostream.logOut((PhotoApp) getApplication());
                            twitterPref.setSummary(getString(R.string.add_remove_acc));
                        }
                    });
                } else {
                    authorizeUser(PhotoSource.Twitter);
                }
                return true;
            }
        });

        final Preference fivehundredPref = findPreference("fivehundredAccountPref");
        if(isAuthenticated(PhotoSource.FiveHundredPx)) {
            User user = getUser(PhotoSource.FiveHundredPx);
            fivehundredPref.setSummary(user.username);
        }
        fivehundredPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAuthenticated(PhotoSource.FiveHundredPx)) {
                    showDialog(PrefsActivity.this.getString(R.string.are_you_sure_remove_account),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.FiveHundredPx);
                            FiveHundredPxPhotostream.logOut((PhotoApp) getApplication());
                            fivehundredPref.setSummary(getString(R.string.add_remove_acc));
                        }
                    });
                } else {
                    authorizeUser(PhotoSource.FiveHundredPx);
                }
                return true;
            }
        });

        final Preference googlePlus = findPreference("googlePlusPref");
        if(isAuthenticated(PhotoSource.GooglePlus)) {
            User user = getUser(PhotoSource.GooglePlus);
            // The Google Plus and Dropbox entries show fullName, while the other sources show
            // username.
            googlePlus.setSummary(user.fullName);
        }
        googlePlus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAuthenticated(PhotoSource.GooglePlus)) {
                    showDialog(PrefsActivity.this.getString(R.string.are_you_sure_remove_account),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.GooglePlus);
                            GooglePlusPhotostream.logOut((PhotoApp) getApplication());
                            googlePlus.setSummary(getString(R.string.add_remove_acc));
                        }
                    });
                } else {
                    // May first request GET_ACCOUNTS; in that case the login dialog opens from
                    // onRequestPermissionsResult once the permission is granted.
                    authorizeUser(PhotoSource.GooglePlus);
                }
                return true;
            }
        });

        final Preference dropbox = findPreference("dropboxPref");
        if(isAuthenticated(PhotoSource.Dropbox)) {
            User user = getUser(PhotoSource.Dropbox);
            dropbox.setSummary(user.fullName);
        }
        dropbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(isAuthenticated(PhotoSource.Dropbox)) {
                    showDialog(PrefsActivity.this.getString(R.string.are_you_sure_remove_account),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeStreams(PhotoSource.Dropbox);
                            DropboxPhotostream.logOut((PhotoApp) getApplication());
                            dropbox.setSummary(getString(R.string.add_remove_acc));
                        }
                    });
                } else {
                    authorizeUser(PhotoSource.Dropbox);
                }
                return true;
            }
        });

        Preference webPref = findPreference("webLinkPref");
        // Opens the page with ACTION_VIEW and then finishes this activity, so leaving the browser
        // does not return to settings. startActivity throws ActivityNotFoundException when no app
        // can handle the URI.
        webPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://vendor.example"));
                startActivity(browserIntent);
                finish();
                return true;
            }
        });

        Preference tosPref = findPreference("tosPref");
        tosPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // The terms and privacy entries take their URIs from DorrarixConstants instead of
                // parsing literals; otherwise they behave like the web link.
                browserIntent.setData(DorrarixConstants.DORRARIX_TOS_URI);

                startActivity(browserIntent);
                finish();
                return true;
            }
        });

        Preference privacyPref = findPreference("privacyPref");
        privacyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(DorrarixConstants.DORRARIX_PRIVACY_URI);

                startActivity(browserIntent);
                finish();
                return true;
            }
        });



        /* open sources */
        Preference abSherlockPref = findPreference("abSherlockPref");
        // Each credit entry below opens its project page in a browser and closes settings, the
        // same way the link entries above do.
        abSherlockPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://actionbarsherlock.com"));
                startActivity(browserIntent);
                finish();
                return true;
            }
        });
        Preference pullRefreshGridViewPref = findPreference("pullRefreshGridViewPref");
        pullRefreshGridViewPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://github.com/chrisbanes"));
                startActivity(browserIntent);
                finish();
                return true;
            }
        });
        Preference climaconsPref = findPreference("climaconsPref");
        climaconsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://adamwhitcroft.com/climacons/"));
                startActivity(browserIntent);
                finish();
                return true;
            }
        });
        Preference slidingMenuPref = findPreference("slidingMenuPref");
        slidingMenuPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://github.com/jfeinstein10/SlidingMenu"));
                startActivity(browserIntent);
                finish();
                return true;
            }
        });
        Preference volleyPref = findPreference("volleyPref");
        volleyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://android.googlesource.com/platform/frameworks/volley/"));
                startActivity(browserIntent);
                finish();
                return true;
            }
        });
        Preference backportPref = findPreference("backportPref");
        backportPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://github.com/BoD/android-switch-backport"));
                startActivity(browserIntent);
                finish();
                return true;
            }
        });

        /* version name */
        String versionName = Util.getAppVersionStringLong(this);
        // An empty version string is replaced by a fixed message, so the version row never has a
        // blank title.
        if("".equals(versionName)) {
            versionName = "Cannot load Version!";
        }
        findPreference("versionPref").setTitle(versionName);

        Preference restoreSetting = findPreference("restoreDefaultsPref");
        restoreSetting.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears the DayFrame preference store, signals a content change, then
                // updateValues reads the defaults back into each widget, followed by a long toast.
                DayFramePrefsUtil.clear(getApplicationContext());
                PrefsActivity.this.onContentChanged();
                updateValues();
                Toast.makeText(getBaseContext(), "Preferences have been reset to defaults", Toast.LENGTH_LONG).show();
                return true;
            }
        });


        
        findPreference("switchRowPref");

        // The clock hotspot is wired in both prime states; the weather hotspot is wired only with
        // prime on and its list present.
        setHotSpot("enableClockHotspotPref", "clockAppPref");

        
        final CheckBoxPreference checkingInPopupPref = (CheckBoxPreference)findPreference("checkingInPopupPref");
        // The checked state comes from the notifier's own prefs object rather than the
        // preference's stored value, so it is set explicitly here and again in updateValues.
        checkingInPopupPref.setChecked(mCheckingInNotifier.getPrefs(this).isNotificationsEnabled());
        checkingInPopupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference preferenceCB = (CheckBoxPreference)preference;
                // Saves the new checkbox state to the notifier's prefs using the application
                // context.
                mCheckingInNotifier.getPrefs(getApplicationContext()).setNotificationsEnabled(preferenceCB.isChecked());
                return true;
            }
        });
    }

    /**
     * Asks Photostream whether the source is signed in. Building a summary and handling a click
     * both call this.
     */
    protected boolean isAuthenticated(PhotoSource photoSource) {
        return Photostream.isAuthenticated(photoSource, (PhotoApp) getApplication());
    }
    
    /**
     * Devices below API 18, which lack the platform notification listener, use the backport
     * service. showStatusBarDialog uses the same version split to pick the settings screen to
     * open.
     */
    public boolean isNotificationConnected() {
        if (Build.VERSION.SDK_INT < 18) {
            return NLServiceBackport.isConnected(getApplicationContext());
        }
        else
        {
            return NLService.isConnected(getApplicationContext());
        }
    }
    
    public void onResume() {
        super.onResume();
        
        mFBHelper.onResume();
        // isPaused is set in onPause and cleared here. A prime change that arrived while paused
        // is applied now.
        isPaused = false;
        if (isPrimeStateChanged) {
            primeStateChanged();
        }
        // Re-reads every stored value on each resume, so the widgets match storage even if values
        // changed while the activity was in the background.
        updateValues();
    }

    public void onPause() {
        super.onPause();
        isPaused = true;
        mFBHelper.onPause();
    }
    public void onDestroy() {
        super.onDestroy();
        mFBHelper.onDestroy();
    }

    /**
     * Lets the Facebook helper save its state into the same bundle that onCreate later passes to
     * it.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFBHelper.onSaveInstanceState(outState);
    }
    
    /**
     * Yes/no confirmation: onYes runs on Yes. The No button has an empty listener, so pressing it
     * only closes the dialog.
     */
    protected void showDialog(String message, DialogInterface.OnClickListener onYes) {

        AlertDialog.Builder b = new AlertDialog.Builder(PrefsActivity.this);
        b.setMessage(message);
        b.setPositiveButton(getString(R.string.yes), onYes);
        b.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        b.show();
    }

    protected static final int REQUEST_LOGIN_CODE = 2;

    /**
     * Folder and Gallery need no login and return at once. Facebook authorizes inside this
     * activity through mFacebookPhotos, and Google Plus first makes sure GET_ACCOUNTS is granted.
     * Every other source opens LoginActivity with the source code in the "Source" extra and
     * returns through REQUEST_LOGIN_CODE.
     */
    protected void authorizeUser(PhotoSource photoSource) {
        
        if(PhotoSource.Folder.equals(photoSource)) {
            return;
        }

        if(PhotoSource.Gallery.equals(photoSource)) {
            return;
        }

        if(PhotoSource.Facebook.equals(photoSource)) {
            mFacebookPhotos.authorizeUser(PrefsActivity.this,
                    new FacebookAuthListener(PrefsActivity.this));
        }else if(PhotoSource.GooglePlus.equals(photoSource)) {
            if(!checkInitGooglePermissions()) {
                // The answer arrives in onRequestPermissionsResult under REQ_INIT_PERMISSION, and
                // the login dialog opens only if the permission was granted.
                ActivityCompat.requestPermissions(this,
                        ACCOUNT_PERMISSIONS, REQ_INIT_PERMISSION);
            } else {
               showGoogleLoginDialog();
            }
        }else {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("Source", photoSource.getCode());
            startActivityForResult(intent, REQUEST_LOGIN_CODE);
        }
    }

    /**
     * Returns false as soon as any permission in ACCOUNT_PERMISSIONS is denied, and true when all
     * of them are granted.
     */
    protected boolean checkInitGooglePermissions() {
        for (String per : ACCOUNT_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, per) == PackageManager.PERMISSION_DENIED)
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_INIT_PERMISSION:
                // Only the first result is checked, which covers ACCOUNT_PERMISSIONS since it has
                // one entry. An interrupted request yields an empty array, and then no dialog is
                // shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showGoogleLoginDialog();
                }
                break;
            default:
                break;
        }
    }

    protected final static int REQ_INIT_PERMISSION = 100;
    protected final static String[] ACCOUNT_PERMISSIONS = {Manifest.permission.GET_ACCOUNTS};

    /**
     * Calls the matching stream class's static getUser for the source. Any other source, such as
     * Folder or Gallery, falls through and returns null.
     */
    protected User getUser(PhotoSource src) {
        User user = null;
        if(PhotoSource.Instagram.equals(src)) {
            user = InstagramPhotostream.getUser((PhotoApp) getApplication());
        }else if(PhotoSource.Facebook.equals(src)) {
            user = FacebookPhotostream.getUser((PhotoApp) getApplication());
        }else if(PhotoSource.Twitter.equals(src)) {
            user = TwitterPhotostream.getUser((PhotoApp) getApplication());
        }else if(PhotoSource.Flickr.equals(src)) {
            user = FlickrPhotostream.getUser((PhotoApp) getApplication());
        }else if(PhotoSource.Tumblr.equals(src)) {
            user = TumblrPhotostream.getUser((PhotoApp) getApplication());
        }else if(PhotoSource.FiveHundredPx.equals(src)) {
            user = FiveHundredPxPhotostream.getUser((PhotoApp) getApplication());
        }else if(PhotoSource.GooglePlus.equals(src)) {
            user = GooglePlusPhotostream.getUser((PhotoApp) getApplication());
        }else if(PhotoSource.Dropbox.equals(src)) {
            user = DropboxPhotostream.getUser((PhotoApp) getApplication());
        }
        return user;
    }

    /**
     * Copies stored values into each widget's checked state, value and title. This is where titles
     * are derived from storage, so listeners call it after saving. Weather fields are touched only
     * with prime on, because without prime initPrefs removed them.
     */
    protected void updateValues()
    {
        boolean isPrime = DayFrameUtil.isPrimeEnabled(getApplicationContext());
        if(isPrime)
        {
            CheckBoxPreference showPrimePref = (CheckBoxPreference)findPreference("showPrimePref");
            if(showPrimePref != null)
            {
                // Refreshed only inside the prime branch; turning prime off takes effect through
                // the broadcast and recreate instead.
                showPrimePref.setChecked(DayFrameUtil.isPrimeEnabled(PrefsActivity.this));
            }

            CheckBoxPreference playLocationProviderEnabled = (CheckBoxPreference)findPreference("playLocationProviderEnabled");
            if(playLocationProviderEnabled != null)
            {
                playLocationProviderEnabled.setChecked(WeatherPrefsUtil.isPlayLocationProviderEnabled());
            }

            CheckBoxPreference noGPSPref = ((CheckBoxPreference)findPreference("noGPSPref"));
            if(noGPSPref != null)
            {
                noGPSPref.setChecked(PrefsUtil.isNoGPS(PrefsActivity.this));
            }

            ListPreference tempUnitPref = ((ListPreference)findPreference("tempUnitPref"));
            // tempUnitPref is used without a null check and equals is called on getTempUnit's
            // result, so with prime on both must be present.
            String tempUnitValue = PrefsUtil.getTempUnit(PrefsActivity.this);
            if(tempUnitValue.equals("f")) {
                tempUnitPref.setTitle(getResources().getString(R.string.fahrenheit));
            } else {
                tempUnitPref.setTitle(getResources().getString(R.string.celsius));
            }
            tempUnitPref.setValue(tempUnitValue);
        }

        /* duration */
        ListPreference imgDuration = (ListPreference) findPreference("imageDurationPref");
        int durationValue = DayFramePrefsUtil.getSlideshowImageDurationPref(PrefsActivity.this);
        final String[] imgDurationVals = getResources().getStringArray(R.array.image_duration_array);
        final String[] imgDurationValsV = getResources().getStringArray(R.array.image_duration_array_values);
        int durIndex = 0;
        // Finds the index whose value in seconds equals the stored duration; the label and value
        // arrays are parallel. For example, if the values were {5, 10, 30} and 10 were stored, the
        // loop would stop at index 1 and show label 1.
        for(durIndex = 0; durIndex < imgDurationValsV.length; durIndex++) {
            int numSec = Integer.parseInt(imgDurationValsV[durIndex]);
            if(durationValue == numSec) {
                break;
            }
        }

        imgDuration.setTitle(imgDurationVals[durIndex]);
        imgDuration.setValue(imgDurationValsV[durIndex]);

        /* wifi */
        CheckBoxPreference onlyWifiPref =
                (CheckBoxPreference)findPreference("useOnlyWifiPref");
        onlyWifiPref.setChecked(DayFramePrefsUtil.getUseOnlyWifiPref(PrefsActivity.this));

        /* power source */
        ListPreference minPowerSourcePref = (ListPreference)findPreference("minPowerSourcePref");
        String powerSrc = DayFramePrefsUtil.getMinPowerSourcePref(PrefsActivity.this);
        String minPowerSrcTitle = "";
        String[] minPowerSrcVals = getResources().getStringArray(R.array.min_power_source_array);
        // Maps the stored value to a label by fixed position: "charge" → entry 0, "usb" → entry 1,
        // anything else → entry 2. min_power_source_array must keep that order.
        if(powerSrc.equals("charge")) {
            minPowerSrcTitle = "" + minPowerSrcVals[0];
        } else if(powerSrc.equals("usb")) {
            minPowerSrcTitle = "" + minPowerSrcVals[1];
        } else {
            minPowerSrcTitle = "" + minPowerSrcVals[2];
        }
        
        // The title joins the fixed heading, ": " and the label, while the dialog title shows the
        // label alone and the value keeps the raw stored string.
        minPowerSourcePref.setTitle(getString(R.string.min_power_source_title) +": " + minPowerSrcTitle);
        minPowerSourcePref.setDialogTitle(minPowerSrcTitle);
        minPowerSourcePref.setValue(powerSrc);

        /* battery level */
        ListPreference minBatLevelPref = (ListPreference)findPreference("minBatteryLevelPref");
        String batteryLevel = DayFramePrefsUtil.getMinBatteryLevelPref(PrefsActivity.this);
        String minBatLevelTitle = "";
        // "0" shows the "none" string; any other value gets a percent sign, so "20" becomes "20%".
        if(batteryLevel.equals("0")) {
            minBatLevelTitle = "" + getString(R.string.none);
        } else {
            minBatLevelTitle = "" + String.valueOf(batteryLevel) + "%";
        }
        minBatLevelPref.setTitle(getString(R.string.min_battery_level_title) + ": " + minBatLevelTitle);
        minBatLevelPref.setDialogTitle(minBatLevelTitle);
        minBatLevelPref.setValue(batteryLevel);

        /* v mode */
        CheckBoxPreference vModePref = (CheckBoxPreference)findPreference("voiceModePref");
        boolean isVoiceModeOn = DayFramePrefsUtil.getVoiceModePref(PrefsActivity.this);
        vModePref.setChecked(isVoiceModeOn);

        /* statusbar */
        ListPreference showStatusBarPref =
                (ListPreference)findPreference("showStatusBarPref");
        String showSBPref = DayFramePrefsUtil.getShowStatusBarPref(PrefsActivity.this);
        String showSBTitle = "";
        String[] sbPrefVals = getResources().getStringArray(R.array.show_statusbar_array);
        // Status-bar labels are picked by position: "auto" → entry 1, "hide" → entry 2, any other
        // value → entry 0.
        if(showSBPref.equals("auto")) {
            showSBTitle = sbPrefVals[1];
        } else if(showSBPref.equals("hide")){
            showSBTitle = sbPrefVals[2];
        } else {
            showSBTitle = sbPrefVals[0];
        }
        showStatusBarPref.setTitle(showSBTitle);
        showStatusBarPref.setDialogTitle(showSBTitle);
        showStatusBarPref.setValue(showSBPref);

        boolean slideshowDetailsPref = DayFramePrefsUtil.getShowSlideshowDetailsPref(PrefsActivity.this);

        CheckBoxPreference showDetailsPref =
                ((CheckBoxPreference)findPreference("showSlideshowDetailsPref"));
        showDetailsPref.setChecked(slideshowDetailsPref);


        boolean showSlideshowClockPref = DayFramePrefsUtil.getSlideshowClockPref(PrefsActivity.this);
        CheckBoxPreference showSlideshowClockCBPref =
                ((CheckBoxPreference)findPreference("showSlideshowClockPref"));
        showSlideshowClockCBPref.setChecked(showSlideshowClockPref);


        // timeFormat
        ListPreference timeFormatPref = (ListPreference)findPreference("timeFormat");
        String timeFormatValue = PrefsUtil.getClockDisplayType(PrefsActivity.this);
        final String[] timeFormatEntries = getResources().getStringArray(R.array.time_format_entries);
        String timeFormatTitle = "";
        DayFramePrefsUtil.getTimeFormat(getApplicationContext());
        L.d("timeFormatValue: %s", timeFormatValue);
        // "12" selects the first time-format entry; any other stored value selects the second.
        timeFormatTitle = timeFormatValue.equals("12") ? timeFormatEntries[0] : timeFormatEntries[1];
        timeFormatPref.setTitle(timeFormatTitle);
        timeFormatPref.setValue(timeFormatValue);

        CheckBoxPreference slidingActionbarPref = (CheckBoxPreference)findPreference("slidingActionbarPref");
        L.d("SlidingActionBarPrefs :%s", DayFramePrefsUtil.getSlidingActionbarPref(PrefsActivity.this));
        slidingActionbarPref.setChecked(DayFramePrefsUtil.getSlidingActionbarPref(PrefsActivity.this));


        CheckBoxPreference checkingInPopupPref = (CheckBoxPreference)findPreference("checkingInPopupPref");
        // Same source as in initPrefs, so each resume picks up the notifier's current setting.
        checkingInPopupPref.setChecked(mCheckingInNotifier.getPrefs(this).isNotificationsEnabled());
    }

    /**
     * A nested PreferenceScreen opens in its own dialog. Its window gets a new drawable built from
     * the activity window background's constant state, so the two windows look alike without
     * sharing one drawable instance.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        L.d("android.os.Build.VERSION.SDK_INT: %d", android.os.Build.VERSION.SDK_INT);
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if(preference!=null && preference instanceof PreferenceScreen){
            if(((PreferenceScreen)preference).getDialog()!=null){
                ((PreferenceScreen)preference).getDialog().getWindow().getDecorView()
                .setBackgroundDrawable(this.getWindow().getDecorView().getBackground()
                        .getConstantState().newDrawable());
            }
        }
        return false;
    }

   @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
       super.onActivityResult(requestCode, resultCode, data);
       L.d("requestCode: %d, resultCode: %d", requestCode, resultCode);

       // Result of the Google account authorization: the token and account name from the extras go
       // to the Google Plus client, which reports back through mAuthListener.
       if(requestCode == GooglePlusPhotos.ACTIVITYS_AUTH_REQUEST_CODE && resultCode == Activity.RESULT_OK)
       {
           Bundle extras = data.getExtras();
           String authToken = extras.getString("authtoken");
           String authAccount = extras.getString("authAccount");

           PhotoAPIManager.getInstance((PhotoApp) getApplication()).getGooglePlus()
                   .handleActivityResult(this, authToken, authAccount, mAuthListener);
       }

       // Forwarded for every request code, so the Facebook helper can pick out its own login
       // results.
       mFBHelper.onActivityResult(requestCode, resultCode, data);
       // After LoginActivity succeeds, the tree is rebuilt so every account summary is computed
       // again from the new login state.
       if(requestCode == REQUEST_LOGIN_CODE && resultCode == RESULT_OK) {
           // refresh!
           getPreferenceScreen().removeAll();
           initPrefs();
       }
   }

    /**
     * Removes every stream of the source from all playlists through the shared PlaylistManager,
     * before that source is logged out.
     */
    protected void removeStreams(PhotoSource src) {
        PlaylistManager.getInstance((PhotoApp)getApplication()).removeStreamsFromAllPlaylist(src);
    }

    /**
     * Shared by the Google login dialog and onActivityResult. On success it updates only the
     * Google Plus summary in place, without rebuilding the screen.
     */
    protected AuthorizeListener mAuthListener = new AuthorizeListener()
    {
        @Override
        public void onSuccess(boolean b)
        {
            if(isAuthenticated(PhotoSource.GooglePlus)) {
                User user = getUser(PhotoSource.GooglePlus);
                Preference p = findPreference("googlePlusPref");
                if(p != null)
                {
                    p.setSummary(user.fullName);
                }
            }
        }

        @Override
        public void onFailure(int i, String s, Exception e)
        {
            // A failure is sent to Crashlytics as both exception and message, printed, and shown
            // to the user as a long toast with the message.
            Crashlytics.logException(e);
            Crashlytics.log(s);
            e.printStackTrace();
            Toast.makeText(PrefsActivity.this, s, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Uses each Google account name as both label and value and selects the current account. If no
     * current account exists, the exception is logged and the title and value become null.
     */
    protected void updatePickAccounts() {
        String[] account = GoogleAccountManager.getAccounts(this).toArray(new String[0]);
        String mAccount = null;
        try {
            mAccount = GoogleAccountManager.getCurrentAccountName(this);
        } catch (NoGoogleAccountException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        mPickAccountPref.setEntries(account);
        mPickAccountPref.setEntryValues(account);
        mPickAccountPref.setTitle(mAccount);
        mPickAccountPref.setValue(mAccount);
        mPickAccountPref.setDefaultValue(mAccount);
    }

    /**
     * Builds a new Google login dialog on each call; its result goes to mAuthListener.
     */
    public void showGoogleLoginDialog() {
        PhotoAPIManager.getInstance((PhotoApp) getApplication()).getGooglePlus()
                .createLoginDialog(this, null, mAuthListener).show();
    }

   @Override
   protected void onStart() {
       super.onStart();

        // Registered in onStart and removed in onStop, so prime broadcasts are heard only while
        // started; isPaused covers the time when the activity is started but paused.
        Util.registerLocalReceiver(this, mPrimeStateChangedReceiver, "dorrarix.dayframe.PRIME_STATE_CHANGED");
   }

   @Override
   public void onStop()
   {
       super.onStop();
        // Pairs with the registration in onStart, before the Facebook helper's onStop.
        Util.unregisterLocalSafe(this, mPrimeStateChangedReceiver);
        mFBHelper.onStop();
   }
   
    
    /**
     * recreate rebuilds the activity, so initPrefs removes or keeps sections for the new prime
     * state. recreate exists only from Honeycomb, so older devices keep the current screen. The
     * flag is cleared either way, so onResume does not repeat the work.
     */
    public void primeStateChanged() {
        L.d();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        }
        isPrimeStateChanged = false;
    }
    /**
     * Always records the change, but recreates at once only when not paused; otherwise onResume
     * applies it.
     */
    BroadcastReceiver mPrimeStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            isPrimeStateChanged = true;
            if (!isPaused) {
                primeStateChanged();
            }
        }
    };

    /**
     * Lists every installed application and keeps those with a launch intent, sorted by label
     * ignoring case. Each label is loaded through the package manager, and initHotSpot caches the
     * result in $apps.
     */
    protected ArrayList<HotspotApp> getAppList()
    {
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> appList = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        ArrayList<HotspotApp> hotspotApps = new ArrayList<HotspotApp>();
        for(int i = 0; i < appList.size(); ++i)
        {
            ApplicationInfo cApp = appList.get(i);
            String label = cApp.loadLabel(getPackageManager()).toString();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(cApp.packageName);
            // FLAG_SYSTEM is bit value 1, so the masked result equals 1 exactly when the flag is
            // set. isSystem only affects toString.
            boolean isSystem = (cApp.flags & ApplicationInfo.FLAG_SYSTEM) == 1;

            HotspotApp hotspotApp = new HotspotApp(label, cApp.packageName, launchIntent, isSystem);
            if (hotspotApp.intent != null) { // skipping any apps that don't have a start up intent
                hotspotApps.add(hotspotApp);
            }
        }

        // sort
        Collections.sort(hotspotApps, new Comparator<HotspotApp>() {
            @Override
            public int compare(HotspotApp hotspotApp, HotspotApp hotspotApp1) {
                // Orders by label ignoring case through HotspotApp.compareToIgnoreCase.
                return hotspotApp.compareToIgnoreCase(hotspotApp1);
            }
        });
        return hotspotApps;
    }


    /**
     * One installed app: its label becomes a hotspot list entry and its package name becomes that
     * entry's value.
     */
    public class HotspotApp
    {
        boolean isSystemApp;
        String name;
        String packageName;
        Intent intent;
        public HotspotApp(String name, String packageName, Intent intent, boolean isSystemApp)
        {
            this.name = name;
            this.packageName = packageName;
            this.intent = intent;
            this.isSystemApp = isSystemApp;
        }

        /**
         * Compares labels ignoring case. Returns -1 whenever this label or the other app is null,
         * so such an item sorts before the one it is compared with.
         */
        public int compareToIgnoreCase(HotspotApp hotspotApp) {
            if (name != null && hotspotApp != null) {
                return name.compareToIgnoreCase(hotspotApp.name);
            }
            else
            {
                return -1;
            }
        }

        @Override
        public String toString()
        {
            // Debug form: "[s] " or "[u] " for a system or user app, then the label, package name
            // and intent.
            return (isSystemApp? "[s] " : "[u] ") + name + " " + packageName + " " + intent;
        }
    }

    /**
     * Fills the list through initHotSpot and saves each choice under the list's own key. Keys
     * containing "Clock" are also saved through PrefsUtil.saveHotspotClock. After saving,
     * initHotSpot runs again to compute the title from the stored value.
     */
    protected void setHotSpot(final String checkboxPrefKey, final String listPrefKey) {
        final ListPreference listPref = ((ListPreference)findPreference(listPrefKey));

        initHotSpot(checkboxPrefKey, listPrefKey);

        listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String v = (String)newValue;
                L.d("value: %s", v);

                if (checkboxPrefKey.contains("Clock")) {
                    PrefsUtil.saveHotspotClock(getApplicationContext(), v);
                }

                DayFramePrefsUtil.putString(getApplicationContext(), listPrefKey, v);
                
                ListPreference l = (ListPreference)preference;
                // Set explicitly so the list's value matches what was just saved before
                // initHotSpot rebuilds the title.
                l.setValue(v);

                initHotSpot(checkboxPrefKey, listPrefKey);
                return true;
            }
        });
    }

    /**
     * Restores the enable checkbox (default true), then builds the entries: index 0 is the
     * built-in "system" choice, followed by each cached app. The title shows the entry matching
     * the stored value, or index 0 when that package is no longer listed. The list is enabled and
     * selectable only while the checkbox is checked.
     */
    protected void initHotSpot(final String checkboxPrefKey, final String listPrefKey) {
        final CheckBoxPreference hotspotEnablePref = ((CheckBoxPreference)findPreference(checkboxPrefKey));

        hotspotEnablePref.setChecked(DayFramePrefsUtil.getBoolean(getApplicationContext(), checkboxPrefKey, true));
        hotspotEnablePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Saves the checkbox under its own key and toggles the list in place, without
                // rebuilding its entries.
                DayFramePrefsUtil.putBoolean(getApplicationContext(), checkboxPrefKey, hotspotEnablePref.isChecked());
                Preference hotspotListPref = findPreference(listPrefKey);
                hotspotListPref.setEnabled(hotspotEnablePref.isChecked());
                hotspotListPref.setSelectable(hotspotEnablePref.isChecked());
                return true;
            }
        });

        if($apps == null)
        {
            $apps = getAppList();
        }

        int appsSize = $apps.size();
        // One extra slot holds the "system" entry; for example, 3 cached apps give arrays of
        // length 4, with the apps at indexes 1 to 3.
        String[] entries = new String[appsSize + 1];
        String[] entryValues = new String[appsSize + 1];

        // Label for the "system" entry: clock keys use the system clock string, weather keys the
        // system calendar string, and any other key the app name.
        int titleRes = R.string.app_name;
        if(checkboxPrefKey.contains("Clock")) {
            titleRes = R.string.system_clock;
        }
        else if(checkboxPrefKey.contains("Weather")) {
            titleRes = R.string.system_calendar;
        }

        entries[0] = getResources().getString(titleRes);
        entryValues[0] = "system";

        String storedVal = DayFramePrefsUtil.getString(getApplicationContext(), listPrefKey, "system");
        int selectedIndex = 0;
        for(int i = 0 ; i < appsSize; i++)
        {
            final HotspotApp cApp = $apps.get(i);
            entries[i+1] = cApp.name;
            entryValues[i+1] = cApp.packageName;
            // Package names are unique on a device, so at most one app matches and its shifted
            // index becomes the title.
            if(storedVal.equals(cApp.packageName)) {
                selectedIndex = i+1;
            }
        }

        final ListPreference listPref = ((ListPreference)findPreference(listPrefKey));
        listPref.setSelectable(hotspotEnablePref.isChecked());
        listPref.setEntries(entries);
        listPref.setEntryValues(entryValues);
        // setValue takes the stored string even when no entry matches it, while the title falls
        // back to the "system" label.
        listPref.setValue(storedVal);
        listPref.setTitle(entries[selectedIndex]);
        listPref.setEnabled(hotspotEnablePref.isChecked());
        listPref.setSelectable(hotspotEnablePref.isChecked());
    }

    /**
     * Shows nothing when the notification listener is already connected. Otherwise it explains
     * that access is needed, with a version-specific message, and offers a button that opens the
     * matching settings screen; the negative button only closes the dialog.
     */
    protected void showStatusBarDialog() {
        boolean isNotifUp = isNotificationConnected();
        if(!isNotifUp)
        {
            AlertDialog.Builder scanInstructionsDialogBuilder = new AlertDialog.Builder(this);
            scanInstructionsDialogBuilder.setTitle(getString(R.string.permission_required));
            if (Build.VERSION.SDK_INT >= 18) {
                scanInstructionsDialogBuilder.setMessage(R.string.permission_required_summary);
            }
            else
            {
                scanInstructionsDialogBuilder.setMessage(R.string.permission_required_summary_older);
            }
            scanInstructionsDialogBuilder.setPositiveButton(R.string.open_settings,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (Build.VERSION.SDK_INT >= 18) {
                        NLService.openSettings(getApplicationContext());
                    }
                    else
                    {
                        NLServiceBackport.openSettings(getApplicationContext());
                    }
                    dialog.dismiss();
                }
            });

            scanInstructionsDialogBuilder.setNegativeButton(R.string.already_did_it,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });

            DayFrameUtil.showDialog(this, scanInstructionsDialogBuilder);
        }
    }

}
