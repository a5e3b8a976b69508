/*
 * Runs the first-launch walkthrough as a row of pages that move only through button clicks. `init`
 * inflates each page layout named view_onboarding_page0, 1, … in turn until a name has no layout,
 * and adds one bullet per page. From a services page the user authorizes photo services through a
 * login fragment, a dialog or the service's own flow; `OnboardingAuthorizeListener` then advances
 * the page and adds that service's streams to the photostreams playlist. A topics grid collects up
 * to three categories whose sampled streams are held in `mStreams` until confirm inserts them.
 * `openGallery` ends onboarding by opening the menu activity and finishing this one.
 */
package dorrarix.dayframe.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.global.DefaultStreamsManager;
import dorrarix.dayframe.managers.LibraryManager;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.datastores.CoachmarksDataStore;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.dropbox.DropboxPhotostream;
import dorrarix.dayframe.model.photostreams.facebook.FacebookPhotostream;
import dorrarix.dayframe.model.photostreams.facebook.FacebookTaggedPhotos;
import dorrarix.dayframe.model.photostreams.flickr.FlickrInteresting;
import dorrarix.dayframe.model.photostreams.flickr.FlickrPhotostream;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusPhotostream;
import dorrarix.dayframe.model.photostreams.instagram.InstagramPhotostream;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrDayframeDashboard;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrPhotostream;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.ui.HorizontalSwipeView;
import dorrarix.ui.HorizontialListView;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.dropbox.client2.DropboxAPI;
import com.facebook.UiLifecycleHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class OnboardingActivity extends CoreFragmentActivity {

    /**
     * Request code sent with the accounts permission request and matched again in
     * `onRequestPermissionsResult`.
     */
    protected static final int REQ_INIT_PERMISSION = 100;
    protected static final String[] ACCOUNT_PERMISSIONS =
            new String[]{Manifest.permission.GET_ACCOUNTS};


    /**
     * Owns the photostreams playlist that every add path here writes into.
     */
    protected PlaylistManager mPlaylistManager;
    protected HorizontalSwipeView mSwiper;
    protected LinearLayout mBullets;
    protected RelativeLayout mWalkThrough;
    protected View mFragmentLayout;

    /**
     * Stream of the service being authorized most recently; replaced on each Facebook or
     * login-fragment authorization.
     */
    protected Photostream mStream;

    /**
     * Tracks whether the login fragment container is visible, so back presses and rotations know
     * to pop it.
     */
    protected boolean mIsFragmentShowing, mBlurring, mBlurred = false;
    /**
     * Index of the walkthrough page shown; saved under "index" and kept as a field across the
     * relayout in `onConfigurationChanged`.
     */
    protected int mSelectedItem = 0;

    protected boolean $initialized = false;

    protected UiLifecycleHelper mFBHelper;

    /**
     * Google login dialog on screen, if any; dismissed on rotation and cleared by the authorize
     * listener on success or failure.
     */
    protected Dialog mCurrDialog;

    /**
     * Both views come from whichever inflated page holds them; if several pages did, the last one
     * read would win.
     */
    protected GridView mTopicsGrid;
    protected Button mConfirmBtn;
    protected HorizontalSwipeView.OnPageChangedListener $pageChangedListener;


    /**
     * Streams chosen through the topic grid that are not yet in the playlist; reset by every
     * `initLayout` call.
     */
    protected List<Photostream> mStreams;
    protected HorizontialListView mList;

    protected LibraryManager mLibraryManager;

    /**
     * Mirrors the `isSelected` flag of each category row that the grid adapter has drawn; read for
     * analytics on confirm.
     */
    protected Set<DefaultStreamsManager.Category> mSelectedCategories = new HashSet<>();


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A login fragment that the system restored has lost its keys and listener; it is
        // dropped, as a configuration change drops it.
        if (savedInstanceState != null) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        mIsFragmentShowing = false;
        // The library manager is kept so that `authorizeUser` can record each source the user
        // taps.
        mLibraryManager = LibraryManager.getInstance(getApp());
        DayframeAnalyticsUtil.logOnBoardingStart();

        // Turns coachmarks back on, so the guide overlays appear after onboarding.
        new CoachmarksDataStore(this).setShouldShowCoachmarks(true);

        initLayout(savedInstanceState);

    }


    protected void initLayout (Bundle savedInstanceState) {

        // Builds the whole screen; `onConfigurationChanged` calls this again with a null bundle to
        // rebuild it for the new orientation.
        setContentView(R.layout.fragment_onboarding);

        // A fresh Facebook helper is created on every build. It is run through resume and pause at
        // once; the activity's own `onResume` resumes it again later.
        mFBHelper = new UiLifecycleHelper(this, null);
        mFBHelper.onCreate(savedInstanceState);
        mFBHelper.onResume();
        mFBHelper.onPause();

        mPlaylistManager = PlaylistManager.getInstance(getApp());
        mBullets = (LinearLayout)findViewById(R.id.bullets);

        mStreams = new ArrayList<>();

        // A restored page index wins over the value in the field; with a null bundle the current
        // `mSelectedItem` is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("index")) {
            mSelectedItem = savedInstanceState.getInt("index");
        }

        init();
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        L.d("1)isInLandscapeMode: %s", Util.isInLandscapeMode(this));

        // The login fragment and dialog are closed first because the layout they sit in is about
        // to be discarded.
        if (mIsFragmentShowing) {
            popFragment();
        }

        if (mCurrDialog != null && mCurrDialog.isShowing()) {
            mCurrDialog.dismiss();
            mCurrDialog = null;
        }

        // Clears every child of the walk-through's parent, so the old layout is gone before
        // `initLayout` inflates the new one.
        if (mWalkThrough != null) {

            ViewGroup grandParent = (ViewGroup)mWalkThrough.getParent();
            if (grandParent != null) {
                grandParent.removeAllViews();
            }
        }

        // The rebuild is posted 10 ms later rather than done inline. The second log line reports
        // the orientation seen at that point.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run () {
                initLayout(null);
                L.d("2)isInLandscapeMode: %s", Util.isInLandscapeMode(OnboardingActivity.this));
            }
        }, 10);
    }

    @Override
    protected void onPause () {
        super.onPause();
        mFBHelper.onPause();
        DayframeAnalyticsUtil.onPause();
    }

    @Override
    public void onStop () {
        super.onStop();
        mFBHelper.onStop();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        mFBHelper.onDestroy();
    }

    @Override
    public void onResume () {
        super.onResume();

        // The action bar may be missing; the failure is only logged so resume continues.
        try {
            getSupportActionBar().hide();
        }
        catch (Exception e) {
            ExceptionLogger.log(e);
        }

        mFBHelper.onResume();
        DayframeAnalyticsUtil.onResume();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();

        if (mIsFragmentShowing) {
            popFragment();
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        L.d("requestCode: %d", requestCode);


        // Only a successful Google Plus account result is handled here. Its token and account name
        // are passed to the Google Plus client, with a listener that finishes onboarding for that
        // source.
        if (requestCode == GooglePlusPhotos.ACTIVITYS_AUTH_REQUEST_CODE && resultCode == RESULT_OK) {

            // AccountManager returns us the results
            Bundle extras = data.getExtras();
            String authToken = extras.getString("authtoken");
            String authName = extras.getString("authAccount");

            PhotoAPIManager.getInstance(getApp()).getGooglePlus()
                    .handleActivityResult(OnboardingActivity.this, authToken, authName, new OnboardingAuthorizeListener(PhotoSource.GooglePlus));

        }

        //FB stuff
        mFBHelper.onActivityResult(requestCode, resultCode, data);

    }


    protected void init () {

        mWalkThrough = (RelativeLayout)findViewById(R.id.walk_through);
        mSwiper = (HorizontalSwipeView)findViewById(R.id.swiper);
        mFragmentLayout = findViewById(R.id.fragment_layout);

        // Dynamically load the onboarding pages based on their names
        for (int i = 0; i < 99; i++) {
            // A result above zero means a layout with that name exists; the first missing index
            // stops the loop, so page numbers must run without gaps.
            int resId = Util.getLayoutResource(this, "view_onboarding_page" + i);

            if (resId > 0) {

                LinearLayout pageLayout = (LinearLayout)View.inflate(this, resId, null);
                // The -1 values are MATCH_PARENT, so each page fills the swiper.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
                pageLayout.setLayoutParams(params);
                mSwiper.addView(pageLayout);

                // Pages listing the photo services show their auth status
                if (pageLayout.findViewById(R.id.photoServices) != null) {
                    updateServiceAuthStatus(pageLayout);
                }

                // Add the bullet at the bottom
                ImageView bullet = new ImageView(this);
                bullet.setImageResource(R.drawable.ic_walkthrough_bullet);
                mBullets.addView(bullet);

                View grid = pageLayout.findViewById(R.id.topicsGrid);
                if (grid != null) {
                    mTopicsGrid = (GridView)grid;
                    initGrid();
                }

                Button confirmBtn = (Button)pageLayout.findViewById(R.id.confirm);
                if (confirmBtn != null) {
                    mConfirmBtn = confirmBtn;
                }

            }
            else {
                break;
            }
        }

        // Swiping is turned off, so pages change only through `skipToNextPage`.
        mSwiper.setScrollingEnabled(false);
        mSwiper.scrollToPage(mSelectedItem);
        // Lights the bullet for the restored page. When that page is 0, the same bullet is set off
        // and then on, so it ends up lit.
        updateBullet(0, mSelectedItem);

        mSwiper.setOnPageChangedListener(new HorizontalSwipeView.OnPageChangedListener() {
            @Override
            public void onPullDown () {

            }

            @Override
            public void onPageChanged (int lastItem, int currentItem) {
                // Tracks the page the swiper settled on, so `skipToNextPage` counts from it.
                mSelectedItem = currentItem;
                updateBullet(lastItem, currentItem);
            }
        });



        // Set the next focused item.
        Button button = (Button)findViewById(R.id.start);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.requestFocus();
    }

    private void initGrid () {
        // Fills the grid with the default categories; the 3 is the most categories a user may
        // select at once.
        DefaultStreamsManager manager = new DefaultStreamsManager();
        List<DefaultStreamsManager.Category> list = manager.getCategories(this);
        OptionsAdapter adapter = new OptionsAdapter(this, list, 3);
        mTopicsGrid.setAdapter(adapter);
    }


    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        mFBHelper.onSaveInstanceState(outState);

        if (mSwiper != null) {
            // Read back by `initLayout` when the activity is recreated.
            outState.putInt("index", mSwiper.getCurrentPage());
        }
    }

    /**
     * Shared click handler for the onboarding buttons, chosen by view id. Service buttons only
     * start authorization; the page advances later, in the authorize listener's `onSuccess`.
     */
    public void onClick (View v) {

        L.d();

        switch (v.getId()) {

            case R.id.start:
                skipToNextPage();
                DayframeAnalyticsUtil.logOnBoardingClickGetStarted();
                break;
            case R.id.facebook:
                authorizeUser(PhotoSource.Facebook);
                break;
            case R.id.instagram:
                authorizeUser(PhotoSource.Instagram);
                break;
            case R.id.dropbox:
                authorizeUser(PhotoSource.Dropbox);
                break;
            case R.id.tumblr:
                authorizeUser(PhotoSource.Tumblr);
                break;
            case R.id.flickr:
                authorizeUser(PhotoSource.Flickr);
                break;
            case R.id.fivehundred:
                authorizeUser(PhotoSource.FiveHundredPx);
                break;
            case R.id.google_plus:
                authorizeUser(PhotoSource.GooglePlus);
                break;
            case R.id.skip:
                skipToNextPage();
                DayframeAnalyticsUtil.logOnboardingSource("skip");
                break;
            case R.id.skip_category: // Automatically set the streams
                // Skipping topics still leaves the gallery with content: the default streams are
                // added when the playlist is empty.
                addDefaultStreamsIfReq();
                skipToNextPage();

                DayframeAnalyticsUtil.logOnboardingCategoriesSkipped();
                break;
            case R.id.confirm: // Add the streams of the selected categories
                // The chosen streams go in before the analytics call and the page change.
                addCategories();
                DayframeAnalyticsUtil.logOnboardingCategories(this, mSelectedCategories);
                skipToNextPage();
                break;
            case R.id.open_gallery:
                DayframeAnalyticsUtil.logOnBoardingFinish();
                openGallery();
                break;
        }
    }



    public void popFragment () {

        // Pop off the login fragment
        try {
            // If this throws, the failure is logged, the container stays visible and the flag
            // stays set.
            getSupportFragmentManager().popBackStack();
            mFragmentLayout.setVisibility(View.GONE);
            mIsFragmentShowing = false;
        }
        catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    public void skipToNextPage () {

        // Counts from the tracked page. Past the last page no scroll happens, but the focus check
        // below still runs.
        int nextPage = mSelectedItem + 1;

        if (mSwiper != null && nextPage < mSwiper.getChildContainer().getChildCount()) {
            mSwiper.smoothScrollToPage(nextPage);
        }

        // Entering page index 3 moves focus to the open_gallery button, as the start button gets
        // focus on page 0.
        if (nextPage == 3) {
            // Set the next focused item.
            Button button = (Button)findViewById(R.id.open_gallery);
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.requestFocus();
        }
    }


    /**
     * Both indices must have bullets, so they must lie in 0 to page count − 1, or the cast call
     * fails on a null child.
     */
    protected void updateBullet (int lastItem, int currentItem) {
        ((ImageView)mBullets.getChildAt(lastItem)).setImageResource(R.drawable.ic_walkthrough_bullet);
        ((ImageView)mBullets.getChildAt(currentItem)).setImageResource(R.drawable.ic_walkthrough_bullet_on);
    }

    /**
     * A service that is already authenticated has its button dimmed and disabled, so it cannot be
     * linked twice. Six services are checked here.
     */
    protected void updateServiceAuthStatus (View pageLayout) {

        L.d();

        if (FacebookPhotostream.isAuthenticated(getApp())) {
            setLayoutEnabled(pageLayout.findViewById(R.id.facebook), false);
        }
        if (InstagramPhotostream.isAuthenticated(getApp())) {
            setLayoutEnabled(pageLayout.findViewById(R.id.instagram), false);
        }
        if (GooglePlusPhotostream.isAuthenticated(getApp())) {
            setLayoutEnabled(pageLayout.findViewById(R.id.google_plus), false);
        }
        if (FlickrPhotostream.isAuthenticated(getApp())) {
            setLayoutEnabled(pageLayout.findViewById(R.id.flickr), false);
        }
        if (DropboxPhotostream.isAuthenticated(getApp())) {
            setLayoutEnabled(pageLayout.findViewById(R.id.dropbox), false);
        }
        if (TumblrPhotostream.isAuthenticated(getApp())) {
            setLayoutEnabled(pageLayout.findViewById(R.id.tumblr), false);
        }
    }

    /**
     * When `isChecked` is false the view is disabled and shown at 40% opacity; when true it is
     * enabled and fully opaque.
     */
    protected void setLayoutEnabled (View layout, boolean isChecked) {

        L.d("isChecked: %s", isChecked);

        if (isChecked == false) {
            layout.setAlpha(0.40f);
        }
        else {
            layout.setAlpha(1f);
        }

        layout.setEnabled(isChecked);
    }


    public void authorizeUser (PhotoSource source) {

        // The source is added to the library before authorization starts, whether or not the login
        // later succeeds.
        mLibraryManager.addSourceToMyLibrary(getApplicationContext(), source);

        // Facebook runs its own authorize flow, Google Plus needs the accounts permission before
        // its login dialog, and each other source shows its login fragment over the pages.
        if (source.equals(PhotoSource.Facebook)) {
            mStream = PhotostreamFactory.createPhotostream(getApp(), source);
            mStream.authorize(this, new OnboardingAuthorizeListener(source));
        }
        else if (PhotoSource.GooglePlus.equals(source)) {
            if (checkInitGooglePermissions() == false) {
                ActivityCompat.requestPermissions(this, ACCOUNT_PERMISSIONS, REQ_INIT_PERMISSION);
            }
            else {
                // Let's try to get auth first
                showGoogleLoginDialog();
            }
        }

        else {

            mStream = PhotostreamFactory.createPhotostream(getApp(), source);

            LoginFragment loginFragment = mStream
                    .getLoginFragment(this, new OnboardingAuthorizeListener(source));

            // A source with no login fragment shows nothing here and so never reaches the
            // listener.
            if (loginFragment != null) {
                setFragmentWithBackStack(loginFragment);
            }
        }
    }

    /**
     * Returns false at the first permission reported as denied, and true only when every entry in
     * `ACCOUNT_PERMISSIONS` is granted.
     */
    protected boolean checkInitGooglePermissions () {

        boolean isGranted = false;

        for (String permission : ACCOUNT_PERMISSIONS) {

            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                return isGranted;
            }
        }

        isGranted = true;

        return isGranted;
    }


    @Override
    public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQ_INIT_PERMISSION: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Let's try to get auth first
                    showGoogleLoginDialog();
                }
            }
        }
    }

    /**
     * Called while the user is in the process of logging in to their media service provider
     */
    public void setFragmentWithBackStack (Fragment loginFragment) {

        // Paired with `popFragment`, which hides the container and clears the flag again.
        mIsFragmentShowing = true;
        mFragmentLayout.setVisibility(View.VISIBLE);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_layout, loginFragment).addToBackStack(null).commit();
    }

    /**
     * Appends the stream to the default playlist through the manager, then starts loading it.
     */
    public void addStreamAndLoad (Photostream stream) {

        mPlaylistManager.addStream(stream);
        mPlaylistManager.load(stream);
    }

    /**
     * Places the stream at position 0 of the manager's list before loading it.
     */
    public void addStreamAndLoad (Photostream stream, int streamIndex) {

        mPlaylistManager.addStream(stream, 0);
        mPlaylistManager.load(stream);
    }

    protected void removeStreams (List<Photostream> streams) {

        for (Photostream stream : streams) {
            mPlaylistManager.removeStream(stream);
        }
    }

    /**
     * Two fallback streams, Tumblr dashboard then Flickr interesting, used when the user picks no
     * topic.
     */
    public List<Photostream> createDefaultPlaylistStreams () {
        List<Photostream> list = new ArrayList<>();
        list.add(PhotostreamFactory.createPhotostream(getApp(), TumblrDayframeDashboard.getJson()));
        list.add(PhotostreamFactory.createPhotostream(getApp(), FlickrInteresting.getJson()));
        return list;
    }


    protected void addStreamsToDefaultPlaylist (List<Photostream> streams) {

        Playlist pls = mPlaylistManager.getPhotostreamsPlaylist();

        for (Photostream stream : streams) {
            mPlaylistManager.addStream(pls, stream);
        }
    }

    public void addDefaultStreamsIfReq () {

        // Defaults go in only when the playlist's list exists and is empty; a null list or any
        // existing stream leaves it unchanged.
        List<Photostream> streams = mPlaylistManager.getPhotostreamsPlaylist().getStreams();

        if (streams != null && streams.size() == 0) {
            List<Photostream> list = createDefaultPlaylistStreams();
            mPlaylistManager.addStreams(mPlaylistManager.getPhotostreamsPlaylist(), list, 0);
        }
    }

    protected void addSourceStreams (PhotoSource source) {

        DefaultStreamsManager manager = new DefaultStreamsManager();
        // Asks the defaults manager for the streams of a just-authorized source; each one is
        // appended and loaded.
        List<Photostream> streams = manager.getAuthStreams(getApp(), source);

        for (Photostream stream : streams) {
            addStreamAndLoad(stream);
        }

        L.d( "streams: %d", mPlaylistManager.getPhotostreamsPlaylist().getStreams().size());
    }

    public PhotoApp getApp () {
        return (PhotoApp)getApplication();
    }

    protected void addCameraUploadStream () {

        try {

            // A Dropbox stream built with a null path serves only to look up the camera upload
            // folder. The callback then builds a second stream for that folder's path and puts it
            // first.
            JSONObject json = DropboxPhotostream.getJson(null);
            DropboxPhotostream stream = (DropboxPhotostream)PhotostreamFactory.createPhotostream(getApp(), json);

            stream.getCameraUpload(new DropboxPhotostream.OnCameraUploadListener() {
                @Override
                public void onResult (DropboxAPI.Entry dirent) {

                    // No entry means no camera upload folder, so nothing is added.
                    if (dirent != null) {

                        try {

                            String cameraUploadpath = dirent.path;
                            JSONObject camJson = DropboxPhotostream.getJson(cameraUploadpath);
                            Photostream camAlbum = PhotostreamFactory.createPhotostream(getApp(), camJson);

                            addStreamAndLoad(camAlbum, 0);
                        }
                        catch (Exception e) {
                            ExceptionLogger.log(e);
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    protected void addGooglePlusStreams () {

        // The source's default streams go in at once. The auto-backup album arrives later through
        // the listener and is put first.
        addSourceStreams(PhotoSource.GooglePlus);

        GooglePlusPhotos googlePhotos = PhotoAPIManager.getInstance(getApp()).getGooglePlus();

        GooglePlusPhotostream stream = new GooglePlusPhotostream(this, googlePhotos);
        stream.getAutoBackupAlbum(getApp(), new Photostream.PhotostreamListener() {
            @Override
            public void onComplete (final Photostream photostream) {

                // The listener may run off the main thread, so the playlist change is posted to
                // the UI thread.
                OnboardingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        addStreamAndLoad(photostream, 0);
                    }
                });
            }
        });

    }

    private void addCategories () {
        DayFramePrefsUtil.setShowOnBoardingPref(this, false);

        Playlist pls = mPlaylistManager.getPhotostreamsPlaylist();

        // The insertion index is the playlist's current size, or 0 when the playlist or its list
        // is null.
        int selectedPhotostreamIndex = 0;
        if (mPlaylistManager.getPhotostreamsPlaylist() != null && mPlaylistManager.getPhotostreamsPlaylist().getStreams() != null) {
            selectedPhotostreamIndex = mPlaylistManager.getPhotostreamsPlaylist().getStreams().size();
        }

        // Walking backwards and inserting each stream at the same index keeps `mStreams`' order
        // when that index is an insertion point. Example: playlist [A,B] and mStreams [x,y,z] give
        // index 2, then [A,B,z], [A,B,y,z], [A,B,x,y,z].
        for (int k = mStreams.size() - 1; k > -1; k--) {
            Photostream stream = mStreams.get(k);
            mPlaylistManager.addStream(pls, stream, selectedPhotostreamIndex);
        }
    }



    private void openGallery () {
        DayFramePrefsUtil.setShowOnBoardingPref(this, false);

        // The gallery opens on the first stream. `finish()` removes onboarding from the back
        // stack, so Back does not return to it.
        mPlaylistManager.getPhotostreamsPlaylist().setSelectedPhotostreamIndex(0);

        L.d("streams: %d", mPlaylistManager.getPhotostreamsPlaylist().getStreams().size());
        Intent intent = new Intent(this, DayFrameMenuActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Grid adapter for the topic categories. Each category's `isSelected` flag holds the
     * selection, and a click both toggles that flag and edits `mStreams`.
     */
    public class OptionsAdapter extends BaseAdapter {

        //Ref counter
        protected int mCounter;

        protected Context mmContext;
        protected List<DefaultStreamsManager.Category> mmCategories;
        protected int mmMaxSelection;

        public OptionsAdapter (Context mmContext, List<DefaultStreamsManager.Category> mmCategories, int mmMaxSelection) {
            this.mmContext = mmContext;
            this.mmCategories = mmCategories;
            this.mmMaxSelection = mmMaxSelection;
        }

        @Override
        public int getCount () {
            return mmCategories.size();
        }

        @Override
        public Object getItem (int position) {
            return mmCategories.get(position);
        }

        @Override
        public long getItemId (int position) {
            // Every item reports id 0; rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView (final int position, View v, ViewGroup parent) {
            View vi = v;


            // A recycled row view is reused, and its text, background and click listener are all
            // reset below.
            if (vi == null) {
                LayoutInflater inflater = (LayoutInflater)mmContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.grid_item_onboarding, null);
            }

            final DefaultStreamsManager.Category category = mmCategories.get(position);
            TextView titleTxt = (TextView)vi.findViewById(R.id.item_category);
            titleTxt.setText(mmCategories.get(position).name);

            // Each draw syncs `mSelectedCategories` with the flag, so the set covers only rows
            // that have been drawn.
            if (category.isSelected) {
                vi.setBackgroundResource(R.drawable.bg_onboarding_item_selected);
                mSelectedCategories.add(category);
            }
            else {
                vi.setBackgroundResource(R.drawable.bg_onboarding_item);
                mSelectedCategories.remove(category);
            }

            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    if (mmCategories.get(position).isSelected) {
                        mmCategories.get(position).isSelected = false;
                        notifyDataSetChanged();

                        // The category's full stream list is generated, so any stream it could
                        // have added, by random sample, is found. Matching relies on
                        // `Photostream.equals` via `contains`.
                        final List<Photostream> removeStreams = generateStreams(mmCategories.get(position).streamsJson);
                        for (Photostream removeStream : removeStreams) {
                            if (mStreams.contains(removeStream)) {
                                mStreams.remove(removeStream);
                            }
                        }

                        mCounter--;
                        if (mCounter <= 0) {
                            mConfirmBtn.setEnabled(false);
                            mConfirmBtn.setFocusableInTouchMode(false);
                            mConfirmBtn.clearFocus();
                        }
                    }
                    else {
                        // A new selection is refused once `mmMaxSelection` categories are chosen.
                        // Each accepted one samples up to 3 of its streams and appends them to
                        // `mStreams`.
                        if (mCounter < mmMaxSelection) {
                            mmCategories.get(position).isSelected = true;
                            notifyDataSetChanged();
                            mCounter++;
                            mConfirmBtn.setEnabled(true);

                            mConfirmBtn.setFocusable(true);
                            mConfirmBtn.setFocusableInTouchMode(true);
                            mConfirmBtn.requestFocus();

                            //Add the new item.
                            final List<Photostream> streams = generateStreams(mmCategories.get(position).streamsJson, 3);

                            for (Photostream stream : streams) {
                                mStreams.add(mStreams.size(), stream);
                            }
                        }
                    }

                    for (Photostream stream : mStreams) {
                        L.d("collection stream: %s", stream.toString());
                    }
                }
            });

            return vi;
        }
    }

    /**
     * Generates a group of streams from a JSON list.
     */
    public List<Photostream> generateStreams (List<DefaultStreamsManager.StreamJSONWrapper> jsonData) {
        // A limit of -1 turns sampling off, so every entry becomes a stream.
        return generateStreams(jsonData, -1);
    }

    /**
     * Generates a group of streams from a JSON list.
     * If limit is not negative and smaller than the list size, the list is randomly reduced to the specified limit.
     */
    public List<Photostream> generateStreams (List<DefaultStreamsManager.StreamJSONWrapper> jsonData, int limit) {

        //Full list.
        List<Photostream> photostreams = new ArrayList<>();
        //Reduced list
        List<Photostream> userCollection = new ArrayList<>();
        // Sampling applies only when the limit is zero or more and the list is longer than the
        // limit; otherwise every entry is converted in order.
        boolean filter = limit < 0 ? false : true;

        if (filter && jsonData.size() > limit) {
            // A random priority stream, when one exists, leads the result. Entries with the same
            // key are left out of the pool so it cannot appear twice.
            Photostream heroStream = getHeaderStream(jsonData);
            if (heroStream != null) {
                userCollection.add(heroStream);
            }

            for (DefaultStreamsManager.StreamJSONWrapper streamJSONWrapper : jsonData) {

                if (streamJSONWrapper != null) {
                    Photostream stream = PhotostreamFactory.createPhotostream(getApp(), streamJSONWrapper.streamJson);

                    if (heroStream == null || !stream.getKey().equals(heroStream.getKey())) {
                        photostreams.add(stream);
                    }
                }
            }

            // Example: 10 entries, limit 3, one priority entry: the hero plus 2 distinct random
            // picks from the other 9, in draw order.
            int leftNumStreams = limit - (heroStream == null ? 0 : 1);
            Set<Integer> ids = getRandomIds(photostreams.size(), leftNumStreams);

            for (int id : ids) {
                userCollection.add(photostreams.get(id));
            }
        }
        else {
            for (DefaultStreamsManager.StreamJSONWrapper streamJSONWrapper : jsonData) {
                Photostream photostream = PhotostreamFactory.createPhotostream(getApp(), streamJSONWrapper.streamJson);
                photostreams.add(photostream);
            }

            return photostreams;
        }

        return userCollection;
    }

    /*
    * Gets 1 random stream from jsonData that is marked as a priority.
    * Returns null if no stream has priority.
    */
    public Photostream getHeaderStream (List<DefaultStreamsManager.StreamJSONWrapper> jsonData) {

        // A stream is built for each non-null wrapper, but only the priority ones are kept as
        // candidates.
        List<Photostream> photostreams = new ArrayList<>();

        for (DefaultStreamsManager.StreamJSONWrapper streamJSONWrapper : jsonData) {

            if (streamJSONWrapper != null) {

                Photostream stream = PhotostreamFactory.createPhotostream(getApp(), streamJSONWrapper.streamJson);

                if (streamJSONWrapper.priority) {
                    photostreams.add(stream);
                }
            }
        }

        if (photostreams.size() > 0) {
            // The set holds one index, so the loop returns on its first pass.
            Set<Integer> hero = getRandomIds(photostreams.size(), 1);
            for (int id : hero) {
                return photostreams.get(id);
            }
        }

        return null;
    }

    /**
     * Draws distinct indices in [0, SIZE) until LIMIT are held, keeping draw order through the
     * `LinkedHashSet`. LIMIT ≤ 0 gives an empty set, and LIMIT must not exceed SIZE or the loop
     * never ends.
     */
    public Set<Integer> getRandomIds (int SIZE, int LIMIT) {
        // Store randomly generated numbers
        Random random = new Random();
        Set<Integer> ids = new LinkedHashSet<>();

        while (ids.size() < LIMIT) {
            int randomNumber = random.nextInt(SIZE);
            ids.add(randomNumber);
        }

        return ids;
    }


    /**
     * One listener per authorization attempt, remembering which source it belongs to for analytics
     * and for choosing the streams to add.
     */
    class OnboardingAuthorizeListener implements AuthorizeListener {

        PhotoSource source;

        public OnboardingAuthorizeListener (PhotoSource source) {
            this.source = source;
        }



        @Override
        public void onFailure (int errorCode, String errorMsg, Exception e) {
            L.d("errorCode: %s, errorMsg: %s", "" + errorCode, errorMsg);
            ExceptionLogger.log(e);
            // Dropping the dialog reference keeps a later rotation from dismissing a dialog that
            // has already finished.
            mCurrDialog = null;
        }

        @Override
        public void onSuccess (boolean isAuthed) {

            L.d();
            mCurrDialog = null;

            // The page change and fragment pop touch views, so they are posted to the UI thread;
            // the playlist work below runs on the calling thread.
            OnboardingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    skipToNextPage();
                    popFragment();
                }
            });

            // Once any service is linked, onboarding is marked as not to be shown again.
            DayFramePrefsUtil.setShowOnBoardingPref(OnboardingActivity.this, false);
            DayframeAnalyticsUtil.logOnboardingSource(source.getCode());

            // With Prime enabled, a Facebook login also creates a "Family Photos" playlist of
            // tagged photos, added only if the manager accepts the name checked here.
            if (DayFrameUtil.isPrimeEnabled(OnboardingActivity.this) && PhotoSource.Facebook.equals(source)) {

                Playlist facebookPlaylist = new Playlist("Family Photos");
                facebookPlaylist.addStream(PhotostreamFactory.createPhotostream(getApp(), FacebookTaggedPhotos.getJson()));

                if (mPlaylistManager.isPlaylistNameValid("Facebook Family Photos")) {
                    mPlaylistManager.add(facebookPlaylist);
                }
            }

            // Dropbox adds only its camera upload folder, Google Plus its defaults plus its
            // auto-backup album, and every other source its default streams.
            if (PhotoSource.Dropbox.equals(source)) {
                addCameraUploadStream();
            }
            else if (PhotoSource.GooglePlus.equals(source)) {
                addGooglePlusStreams();
            }

            else {
                addSourceStreams(source);
            }
        }
    }

    public void showGoogleLoginDialog () {

        PhotoAPIManager api = PhotoAPIManager.getInstance(getApp());
        GooglePlusPhotos google = api.getGooglePlus();
        // The shown dialog is kept so that rotation can dismiss it. The listener advances the
        // onboarding once login succeeds.
        mCurrDialog = DayFrameUtil.showDialog(
                this, google.createLoginDialog(this, null, new OnboardingAuthorizeListener(PhotoSource.GooglePlus)));
    }

}
