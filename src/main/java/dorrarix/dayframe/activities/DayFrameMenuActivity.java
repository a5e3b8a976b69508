/*
 * Hosts the app's main screen: a navigation drawer, a custom action-bar view and one main frame
 * whose fragments sit on the support back stack, each tagged and named by its class's canonical
 * name. onCreate either hands off to onboarding and finishes, or sets up the Facebook session
 * helper, the drawer, the action bar and pull-to-refresh; finishInit then loads the selected
 * playlist and stream from PlaylistManager and shows a GalleryFragment for them. Navigation calls
 * go through setFragmentWithBackStack and setFragment, which trim the stack and record the top
 * gallery. The cached playlist, stream, index and stream-count fields are shared so
 * updateTopGalleryFragment can resync on resume and back presses. Local broadcasts registered in
 * onStart and unregistered in onStop refresh the right drawer and apply prime-state changes,
 * deferring them while paused.
 */
package dorrarix.dayframe.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.PullToRefreshHeaderTransformer;
import dorrarix.dayframe.R;
import dorrarix.dayframe.dialogs.CastDisconnectAlertDialog;
import dorrarix.dayframe.fragments.CategoryFragment;
import dorrarix.dayframe.fragments.DiscoverFragment;
import dorrarix.dayframe.fragments.DrawerHelper;
import dorrarix.dayframe.fragments.GalleryFragment;
import dorrarix.dayframe.fragments.IBackPress;
import dorrarix.dayframe.fragments.PhotoSourceFragment;
import dorrarix.dayframe.fragments.PhotostreamsFragment;
import dorrarix.dayframe.fragments.PlaylistFragment;
import dorrarix.dayframe.fragments.PrimeGuideFragment;
import dorrarix.dayframe.fragments.UserGuideFragment;
import dorrarix.dayframe.fragments.UserTipsFragment;
import dorrarix.dayframe.fragments.photosources.PhotosourceBaseFragment;
import dorrarix.dayframe.helper.DayframeIAPHelper;
import dorrarix.dayframe.helper.PrimeHelper;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.managers.TimerManager;
import dorrarix.dayframe.managers.cast.CastManager;
import dorrarix.dayframe.managers.cast.DayframeCastListener;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.facebook.FacebookCloseFriendsFeed;
import dorrarix.dayframe.model.photostreams.facebook.FacebookFamilyFeed;
import dorrarix.dayframe.model.photostreams.facebook.FacebookFriendListsFeedPhotos;
import dorrarix.dayframe.model.photostreams.facebook.FacebookFriendListsTaggedPhotos;
import dorrarix.dayframe.model.photostreams.facebook.FacebookSelfPhotos;
import dorrarix.dayframe.model.timers.AppTimer;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.notifications.DayframeCheckingInNotifier;
import dorrarix.dayframe.services.TimerService;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.ui.slidemenu.SlidingMenuTouchMode;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.crashlytics.android.Crashlytics;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.cast.ApplicationMetadata;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Base activity hosting the navigation drawer and the main fragment back stack.
 */
public class DayFrameMenuActivity extends CoreFragmentActivity implements IIAPHelperAcitivty 
{
	/**
	 * Returned by getTag.
	 */
	public static final String TAG = DayFrameMenuActivity.class.getSimpleName();
	public static final String FRAGMENT_TAG_SEPARATOR = "-";
	
	protected Menu mMenu;
	/**
	 * Cached index of the selected stream; finishInit, setGalleryFragment, updateSelectedStream
	 * and updateTopGalleryFragment each set it together with mSelectedStream.
	 */
	protected int mSelectedStreamIndex;
	protected int mPlaylistStreamsSize;
	protected LinearLayout mActionBarIconTitle;
	protected FragmentManager mFragManager;
	protected Photostream mSelectedStream;
	protected Playlist mSelectedPlaylist;
	protected PlaylistManager mPlaylistManager;
	protected PullToRefreshAttacher mPullToRefreshAttacher; 
	/**
	 * Last GalleryFragment passed to setFragment. Other fragments replacing it do not clear it;
	 * openBrowserActivity, updateTopGalleryFragment and setSecondAsPrimaryGallery read it.
	 */
	protected GalleryFragment mTopMostGalleryFragment;
	/**
	 * Set through setIBackPress; onBackPressed asks it first and does nothing more when it returns
	 * true.
	 */
	protected IBackPress mIBackPressListener;
	/**
	 * True once a GalleryFragment goes through setFragment or setGalleryFragment, false when any
	 * other fragment goes through setFragmentWithBackStack. onResume resyncs the gallery only when
	 * it is true, and setGalleryFragment(Playlist, ...) always rebuilds when it is false.
	 */
	protected boolean mUseGalleryFragment;

	/**
	 * Action-bar button flags. setupActionbarFromFragment resets all five, and every onResume sets
	 * play back to true and add back to false.
	 */
	protected boolean mShowPlayButton = true;
	protected boolean mShowAddButton = false;
	protected boolean mShowTopButton = false;
	protected boolean mShowAcceptButton = false;	
	protected boolean mEnableAcceptButton = true;
	/**
	 * True from onPause until the next onResume; the prime receiver uses it to defer work until
	 * the screen is resumed.
	 */
	protected boolean mIsPaused;	
	/**
	 * Pending prime-state change; set by the receiver and cleared only at the end of
	 * primeStateChanged.
	 */
	protected boolean mIsPrimeStateChanged;	
	/**
	 * Set by onActivityResult and consumed by showPopups in onPostResume, so the check-in popup is
	 * skipped once after returning from another activity.
	 */
	protected boolean mOnActivityResultJustCalled = false;


	/**
	 * Single request code shared by all three permission requests below.
	 */
	protected static final int REQ_INIT_PERMISSION = 100;
	protected static final String ACCOUNTS_PERMISSIONS = Manifest.permission.GET_ACCOUNTS;
	protected static final String WRITE_STORAGE_PERMISSIONS = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	protected static final String READ_STORAGE_PERMISSIONS = Manifest.permission.READ_EXTERNAL_STORAGE;

	/**
	 * Requested together by requestPermission at the end of onCreate, and only if at least one is
	 * still denied.
	 */
	protected static final String INITIAL_PERMISSIONS[] = {
			ACCOUNTS_PERMISSIONS,
			WRITE_STORAGE_PERMISSIONS,
			READ_STORAGE_PERMISSIONS
	};
	protected PrimeHelper mPrimeHelper;
	/**
	 * Snapshot of the selected playlist's stream count taken whenever a gallery is set.
	 * updateTopGalleryFragment compares it with the live count: a snapshot of 3 against a playlist
	 * that now has 4 streams forces a resync.
	 */
	protected int mCurrentPlaylistStreamsSize = 0;
	protected UiLifecycleHelper mFBHelper;

	DrawerHelper mDrawerHelper;

	/**
	 * Refreshes the right drawer when a sync-complete broadcast arrives; it only receives between
	 * onStart and onStop.
	 */
	BroadcastReceiver mSyncCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setSpinnerAdapter();
		}	
	};
	
	/**
	 * While resumed the change is applied at once. While paused the flag stays set and onResume
	 * calls primeStateChanged instead.
	 */
	BroadcastReceiver mPrimeStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			L.d("PrimeStateChangedReceiver");
			mIsPrimeStateChanged = true;
			if (!mIsPaused) {
				primeStateChanged();
			} else {
				mIsPrimeStateChanged = true;
			}
		}
	};
	
	/**
	 * Looked up from the application object on every call rather than cached.
	 */
	protected CastManager getCastManager(){
		return DayFrameAppImpl.getStaticCastManager(this);
	}

	/**
	 * Attached to the cast manager in onResume. Most callbacks only log. On disconnect a
	 * CastDisconnectAlertDialog, given the IAP helper, is shown only when prime is not enabled.
	 */
	DayframeCastListener mCastListener = new DayframeCastListener(){

		@Override
		public void onApplicationConnected(ApplicationMetadata appMetadata,
				String applicationStatus, String sessionId,
				boolean wasLaunched) {
			L.d("appMetadata: %s, applicationStatus: %s", appMetadata, applicationStatus);
			L.d("sessionId: %s, wasLaunched: %s", sessionId, wasLaunched);
		}

		@Override
		public void onApplicationDisconnected() {
			L.d();

		}

		@Override
		public void onConnected() {
			L.d();
		}

		@Override
		public void onDisconnected() {
			L.d();
			if(!DayFrameUtil.isPrimeEnabled(getApplicationContext())){
				CastDisconnectAlertDialog castDisconnectAlertDialog = new CastDisconnectAlertDialog(DayFrameMenuActivity.this, getIAPHelper());
				castDisconnectAlertDialog.show();
			}

		}

		@Override
		public void onNext(String message) {
			L.d();
		}
	};

	public boolean checkAccountPermission() {
		return checkInitPermissions(new String[]{ACCOUNTS_PERMISSIONS});
	}

	public boolean checkInitPermissions() {
		return checkInitPermissions(INITIAL_PERMISSIONS);
	}

	/**
	 * Returns false at the first denied permission and true when none is denied, including for an
	 * empty array.
	 */
	public boolean checkInitPermissions(String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	public boolean checkStoragePermission() {
		return checkInitPermissions(new String[]{READ_STORAGE_PERMISSIONS, WRITE_STORAGE_PERMISSIONS});
	}

	/**
	 * A null name with the inclusive flag pops every entry, and the pop runs synchronously, so a
	 * commit that follows starts from an empty stack.
	 */
	public void clearBackStack() {
		L.d();
		mFragManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		L.d("end - mFragManager.getBackStackEntryCount(): %d", mFragManager.getBackStackEntryCount());
	}

	public void closeSideMenu() {
		mDrawerHelper.closeDrawers();		
	}

	/**
	 * Galleries made through this overload are linked to the playlist; all galleries share the one
	 * pull-to-refresh attacher.
	 */
	public GalleryFragment createGalleryFragment(Photostream photostream){
		return new GalleryFragment(photostream, true, mPullToRefreshAttacher);
	}

	public GalleryFragment createGalleryFragment(Photostream photostream, boolean connectedToPlaylist){
		return new GalleryFragment(photostream, connectedToPlaylist, mPullToRefreshAttacher);
	}

	/**
	 * Forcing the photostreams playlist when prime is off must happen before the selected playlist
	 * is read. The stack is cleared before the gallery is added so the gallery becomes the only
	 * entry; onBackPressed finishes the activity when exactly one entry remains. Requires
	 * mPlaylistManager to be set and a selected playlist to exist.
	 */
	protected void finishInit(Bundle savedInstanceState) {
		if(!DayFrameUtil.isPrimeEnabled(this)){
			//In the non-Premium version, always select the Photostreams playlist.
			mPlaylistManager.selectPhotostreamsPlaylist();
		}
		
		mSelectedPlaylist = mPlaylistManager.getSelectedPlaylist();
		mPlaylistStreamsSize = mSelectedPlaylist.getStreams().size();
		mSelectedStreamIndex = mSelectedPlaylist.getSelectedStreamIndex();
		mSelectedStream = mSelectedPlaylist.getSelectedStream();
		L.d("mStreamPos - mPlaylistManager.getSelectedPlaylistIndex(): %d", mPlaylistManager.getSelectedPlaylistIndex());
		startOrStopTimerService();
		clearBackStack();
		setFragment(createGalleryFragment(mSelectedStream));			
	}

	public PhotoApp getApp() {
		return (PhotoApp)getApplication();
	}

	/**
	 * Always points at the photostreams playlist, whichever playlist is selected.
	 */
	protected Bundle getBundleWithPlaylistKey() {
		Bundle bundle = new Bundle();
		bundle.putString("playlistKey", "photostreams");
		return bundle;
	}
	@Override
	public DayframeIAPHelper getIAPHelper() {
		return mIAPHelper;
	}
	public int getMainFrameLayout() {
		return R.id.main_frame_layout;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	/**
	 * Hides the built-in title in favour of the custom view, which onCreateOptionsMenu attaches.
	 */
	@Override
	public void initActionBar() {
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	/**
	 * Inflates the custom action-bar view and fills the inherited title, icon and subtitle fields.
	 * A click on the icon toggles the drawer, and a click on the view calls onActionBarTitleClick.
	 * Must run before any updateActionBar or updateSubTitle call.
	 */
	protected void initLayouts() {
		mActionBarIconTitle = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.actionbar_app, null);
		mActionBarTitle = (TextView)mActionBarIconTitle.findViewById(R.id.actionbarTitle);
		mActionBarIcon = (ImageView)mActionBarIconTitle.findViewById(R.id.icon);
		mActionBarSubTitle = (TextView)mActionBarIconTitle.findViewById(R.id.actionbarSubtitle);
		mActionBarIconTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onActionBarTitleClick();
			}
		});
		mActionBarIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mDrawerHelper.toggleDrawer();
			}
		});		
	}	
	
	//Invoked on click of the action bar title; overridden by subclasses
	protected void onActionBarTitleClick(){
	};

	/**
	 * The header minimizes 2000 ms after a refresh starts, and both texts are empty, so the header
	 * shows no words. The cast is valid because the options supply a
	 * PullToRefreshHeaderTransformer.
	 */
	public void initPullToRefreshAttacher() {
		PullToRefreshAttacher.Options options = new PullToRefreshAttacher.Options();
		options.headerLayout = R.layout.actionbar_pull_header;
		options.headerTransformer = new PullToRefreshHeaderTransformer();
		options.refreshMinimize = true;
		options.refreshMinimizeDelay = 2000;
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this, options);
		PullToRefreshHeaderTransformer headerTransformer = (PullToRefreshHeaderTransformer) mPullToRefreshAttacher.getHeaderTransformer();
		headerTransformer.setPullText("");
		headerTransformer.setRefreshingText("");
	}

	/**
	 * Counts back-stack entries whose name contains the GalleryFragment class name, skipping
	 * unnamed ones, and stops at the second match. Example: for a stack of Gallery, Playlist,
	 * Gallery it returns true at index 2.
	 */
	protected boolean isStackContainsGalleryTwice(){
		String frgName = GalleryFragment.class.getCanonicalName();	
		int galleryCount = 0;
		for (int i = 0; i < mFragManager.getBackStackEntryCount(); i++) {
			if(mFragManager.getBackStackEntryAt(i).getName()!=null && mFragManager.getBackStackEntryAt(i).getName().contains(frgName)){
				galleryCount++;
				if(galleryCount == 2){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The IAP helper sees the result first, then the flag is set so the next showPopups skips,
	 * then the Facebook helper gets it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		L.d("requestCode: %d", requestCode); 
		if(mIAPHelper!=null){
			mIAPHelper.handleActivityResult(requestCode, resultCode, data);
		}		
		mOnActivityResultJustCalled = true;

		mFBHelper.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * A single remaining entry finishes the activity instead of popping to an empty frame.
	 * Otherwise the gallery is resynced before the pop so the fragment revealed underneath shows
	 * current data.
	 */
	@Override
	public void onBackPressed() {	
		L.d("mFragManager.getBackStackEntryCount(): %d", mFragManager.getBackStackEntryCount());
		if (mIBackPressListener != null && mIBackPressListener.handleBackPress()) {

		} else {
			if (mFragManager.getBackStackEntryCount() == 1) {
				finish();
			} else {
				updateTopGalleryFragment();
				super.onBackPressed();	
			}	           
		}
	}

	/**
	 * Errors from the drawer helper are logged and not rethrown, so a failing drawer does not stop
	 * the configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		L.d("getSupportFragmentManager().getBackStackEntryCount(): %d", getSupportFragmentManager().getBackStackEntryCount());
		super.onConfigurationChanged(newConfig);

		try{
		mDrawerHelper.onConfigurationChanged(newConfig);
		}catch (Exception ex){
			ExceptionLogger.log(ex);
		}

		
	}

	/**
	 * When onboarding is pending, the activity starts OnboardingActivity and finishes without
	 * creating any of its views or helpers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		if (DayFramePrefsUtil.getShowOnBoardingPref(getApplicationContext())) {
			startOnBoardingActivity();
			finish();
		} else {
			mFBHelper = new UiLifecycleHelper(this, null);
			mFBHelper.onCreate(savedInstanceState);

			// looks like just calling onResume sets up the FB session, based on your last session
			// simply called onPause to close it up again
			mFBHelper.onResume();
			mFBHelper.onPause();

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			setContentView(R.layout.activity_dayframe);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			mFragManager = getSupportFragmentManager();
			// Must be set before removeFacebookDeprecatedFeeds and finishInit, which both read it.
			mPlaylistManager = PlaylistManager.getInstance((PhotoApp) getApplication());

			// Runs before the drawer and the gallery are built, so removed feeds never appear; the
			// dialog waits until the helpers are set up.
			boolean shouldShowDeprecatedFeedsPopup = removeFacebookDeprecatedFeeds();

			// Created before closeSideMenu here and before onPostCreate calls syncState.
			mDrawerHelper = new DrawerHelper(this);
			mDrawerHelper.onCreate(savedInstanceState);

			initActionBar();
			initLayouts();
			initPullToRefreshAttacher();
			closeSideMenu();

			finishInit(savedInstanceState);

			// A timer launch opens the slideshow right away with only the timer flag set.
			if (getIntent().getBooleanExtra("LAUNCHED_BY_TIMER", false)) {
				showSlideshow(false, true, null);
			}
			AppTimer.initInstalledApps((PhotoApp)getApplication());

			mIsPrimeStateChanged = false;
			mIsPaused = false;
			mPrimeHelper = new PrimeHelper(this);
			mPrimeHelper.checkPrime(true);

			getCastManager().reconnectSessionIfPossible(this, true);

			// The inherited IAP field is created here; getIAPHelper returns it, and onStart and
			// onActivityResult check it for null.
			mIAPHelper = new DayframeIAPHelper(this);
			mIAPHelper.checkPrimeIAP(true);

			if (shouldShowDeprecatedFeedsPopup) {
				showFacebookDeprecatedFeedsDialog();
			}
			// Asks only when a permission is missing.
			requestPermission();
		}
	}

	/**
	 * The custom view is attached here rather than in initLayouts.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		getSupportActionBar().setCustomView(mActionBarIconTitle);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The null checks cover the onboarding path of onCreate, which never creates these helpers.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		L.d();
		if (mFBHelper != null) {
			mFBHelper.onDestroy();
		}

		if (mPrimeHelper != null) {
			mPrimeHelper.onFinish();
		}
		if(mIAPHelper!=null){
			mIAPHelper.onFinish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		L.d();
		boolean handled = false;

		// Any other item goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			// Application icon in action bar toggles the drawer
			mDrawerHelper.toggleDrawer();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Marks the activity paused so prime broadcasts are deferred, and closes the drawer so it is
	 * closed on return.
	 */
	@Override
	public void onPause() 
	{      
		super.onPause();
		L.d("isPaused: %s", mIsPaused);
		mIsPaused = true;
		closeSideMenu();

		mFBHelper.onPause();

		DayframeAnalyticsUtil.onPause();
		getCastManager().onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator after any restored state has been applied.
		mDrawerHelper.syncState();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		// Runs after onResume so the popup is shown over a fully resumed screen.
		showPopups();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQ_INIT_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * A deferred prime change is applied before mIsPaused is cleared. The gallery resync runs only
	 * when a gallery is in use. The cast listener is attached here and cast is paused again in
	 * onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		L.d("isPaused: %s", mIsPaused);
		if (mIsPrimeStateChanged) {
			primeStateChanged();
		}

		mIsPaused = false;

		mFBHelper.onResume();
		if (mSelectedStream != null && mUseGalleryFragment) {
			updateTopGalleryFragment();
		}
		mShowAddButton = false;
		mShowPlayButton = true;
		DayframeAnalyticsUtil.onResume();
		getCastManager().onResume(mCastListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mFBHelper.onSaveInstanceState(outState);
	}

	/**
	 * Receivers are registered here and unregistered in onStop, so broadcasts sent while stopped
	 * are missed; prime and IAP state are re-checked on every start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		L.d();
		Util.registerLocalReceiver(this, mPrimeStateChangedReceiver, "dorrarix.dayframe.PRIME_STATE_CHANGED");
		Util.registerLocalReceiver(this, mSyncCompleteReceiver, "dorrarix.dayframe.SYNC_COMPLETE");
		mPrimeHelper.checkPrime();
		if(mIAPHelper!=null){
			mIAPHelper.checkPrimeIAP();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		L.d();
		Util.unregisterLocalSafe(this, mPrimeStateChangedReceiver);
		Util.unregisterLocalSafe(this, mSyncCompleteReceiver);
		mFBHelper.onStop();
	}

	/**
	 * Uses the top gallery's stream and falls back to the manager's selected photostream. If both
	 * are null it logs the playlist context, shows a toast and returns without opening anything.
	 * Otherwise it passes the stream key and current photo index to SlideshowActivity with
	 * auto-play off, as a user launch.
	 */
	public void openBrowserActivity(boolean fromLeftMenu){

		Bundle bundle = new Bundle();

		Photostream photostream = mTopMostGalleryFragment.getStream();
		if(photostream == null){
			L.e("stream is null, getting selected photostream");
			photostream = mPlaylistManager.getSelectedPhotostream();
		}
		if(photostream == null){
			Crashlytics.log("stream name: "+mPlaylistManager.getSelectedPlaylist().getName());
			Crashlytics.log("streams count: "+mPlaylistManager.getSelectedPlaylist().getStreamsCount());
			ExceptionLogger.log(new Exception("Can't open slideshow because selected photostream is null"));
			Toast.makeText(this,R.string.erorr_could_not_play_slideshow, Toast.LENGTH_LONG).show();
			return;
		}

		bundle.putBoolean("fromeLeftMenu", fromLeftMenu);
		bundle.putString("selectedPhotostreamKey",photostream.getKey());
		bundle.putBoolean("autoPlay",false);
		bundle.putInt("photoIndex",photostream.getSelectedPhotoIndex());

		showSlideshow(true, false, bundle);		
		closeSideMenu();
	}

	/**
	 * Walks the stack from the top and pops each entry until one is named exactly as
	 * GalleryFragment (case ignored). Example: for Gallery, Playlist, Sources it pops Sources,
	 * then Playlist, and stops at index 0. popBackStack is queued rather than run at once, so the
	 * indices stay valid during the loop.
	 */
	public void openGalleryFragment() {

		L.d("mFragManager.getBackStackEntryCount(): %d", mFragManager.getBackStackEntryCount());
		if(mFragManager.getBackStackEntryCount()>1){			
			String frgName = GalleryFragment.class.getCanonicalName();			
			for (int i = mFragManager.getBackStackEntryCount()-1; i >= 0 ; i--) {
				String name = mFragManager.getBackStackEntryAt(i).getName();
				if(frgName.equalsIgnoreCase(name)){
					L.d("IF - frgName: %s", name);
					break;
				}else{
					L.d("ELSE - frgName: %s", name);
					mFragManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		}
		closeSideMenu();
	}

	/**
	 * Replaces everything above the bottom entry with a PlaylistFragment for the given playlist.
	 */
	public void openPhotostreamsFragment(Playlist playlist, boolean showAddNewDialog) 
	{	
		Fragment photosList = new PlaylistFragment();
		Bundle args = new Bundle();
		args.putString("playlistKey", playlist.getKey());
		args.putBoolean("showAddNewDialog", showAddNewDialog);
		photosList.setArguments(args);
		setFragmentWithClearInclusive(photosList);
		closeSideMenu();
	}

	/**
	 * The prime guide also switches the drawer to margin touch mode.
	 */
	public void openPrimeFragment(){
		setFragmentWithClearInclusive(new PrimeGuideFragment());
		this.setTouchMode(SlidingMenuTouchMode.MARGIN);
	}

	public void openSideMenu() {
		mDrawerHelper.openLeftDrawer();
	}

	public void openSourcesFragment() 
	{
		openSourcesFragment(null);
	}	

	/**
	 * Opens the source picker for the photostreams playlist, and optionally passes the code of a
	 * source to load.
	 */
	public void openSourcesFragment(PhotoSource photoSourceToLoad) 
	{	
		Fragment photoSource = new PhotoSourceFragment();	
		Bundle args = getBundleWithPlaylistKey();
		if(photoSourceToLoad!=null){
			args.putString("photoSourceToLoad", photoSourceToLoad.getCode());
		}
		photoSource.setArguments(args);			
		setFragmentWithClearInclusive(photoSource);	
		closeSideMenu();

	}

	/**
	 * Refreshes the drawer and the timer list for the new prime state and rebuilds the options
	 * menu; clearing the flag last stops onResume from repeating the work.
	 */
	public void primeStateChanged() {
		L.d();
		mDrawerHelper.primeStateChanged();
		
		TimerManager.getInstance((PhotoApp)getApplication()).primeTimerListChanges(this);
		
		supportInvalidateOptionsMenu();
		mIsPrimeStateChanged = false;
	}

	/**
	 * Works on the parent's child fragment manager and commits even when no details fragment is
	 * found.
	 */
	public void removeDetailFragment(Fragment parentFragment) 
	{
		FragmentTransaction ft = parentFragment.getChildFragmentManager().beginTransaction();
		Fragment frag = parentFragment.getChildFragmentManager().findFragmentByTag("detailsFrag");
		if (frag != null) 
		{
			ft.remove(frag);
		}
		ft.commit();		
	}

	/**
	 * All three request methods share REQ_INIT_PERMISSION and ask only for permissions that are
	 * missing.
	 */
	public void requestAccountPermission() {
		if (!checkAccountPermission()) {
			ActivityCompat.requestPermissions(this, new String[]{ACCOUNTS_PERMISSIONS}, REQ_INIT_PERMISSION);
		}
	}

	public void requestPermission() {
		if (!checkInitPermissions()) {
			ActivityCompat.requestPermissions(this, INITIAL_PERMISSIONS, REQ_INIT_PERMISSION);
		}
	}

	public void requestStoragePermission() {
		if (!checkStoragePermission()) {
			ActivityCompat.requestPermissions(this,
					new String[]{READ_STORAGE_PERMISSIONS, WRITE_STORAGE_PERMISSIONS}, REQ_INIT_PERMISSION);
		}
	}

	/**
	 * Replaces the parent's details container under the tag removeDetailFragment looks up; the
	 * replacement is not on the back stack, so Back does not undo it.
	 */
	public void setDetailsFragment(Fragment parentFragment, Fragment frag) 
	{

		FragmentTransaction ft = parentFragment.getChildFragmentManager().beginTransaction();
		ft.replace(R.id.details, frag, "detailsFrag").disallowAddToBackStack();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	/**
	 * Can run from the sync broadcast before the drawer exists, so a missing drawer is reported as
	 * a non-fatal exception instead of crashing.
	 */
	public void setSpinnerAdapter() {
		if (mDrawerHelper != null) {
			mDrawerHelper.updateRightDrawer();
		}else{
			Crashlytics.logException(new Exception("mDrawerHelper is null in setSpinnerAdapter()"));
		}
	}


	/**
	 * Resolves the string resource and passes a null subtitle, which hides it.
	 */
	public void setupActionbarFromFragment(int title, int iconResId, boolean isPlayedBtn, boolean isAddedBtn) {
		setupActionbarFromFragment(
				getString(title), 
				null,
				iconResId,
				isPlayedBtn, 
				isAddedBtn);
	}

	/**
	 * An icon id of 0 means no icon and is passed as a null drawable. Accept and top buttons are
	 * always reset, whatever the fragment wants.
	 */
	public void setupActionbarFromFragment(String title, String subTitle, int iconResId, boolean isPlayedBtn, boolean isAddedBtn) {
		if (iconResId != 0) {
			updateActionBar(title, subTitle, iconResId);
		} else {
			updateActionBar(title, subTitle, (Drawable) null);
		}
		mShowPlayButton = isPlayedBtn;
		mShowAddButton = isAddedBtn;
		mShowAcceptButton = false;
		mShowTopButton = false;
		mEnableAcceptButton = true;
	}

	/**
	 * Trims the stack only when it holds more than one entry. A duplicated gallery makes
	 * setSecondAsPrimaryGallery rebuild the stack around one gallery. Otherwise clearInclusive
	 * pops from index 1 upward, queued ahead of setFragment's commit. Example: Gallery, Sources,
	 * Category with clearInclusive becomes Gallery, then Gallery plus frag.
	 */
	public void setFragmentWithBackStack(Fragment frag, boolean clearInclusive) 
	{
		if (!(frag instanceof GalleryFragment)) {
			mUseGalleryFragment = false;
		}

		
		if (mFragManager.getBackStackEntryCount() > 1) {
			if(isStackContainsGalleryTwice()){
				L.d("setFragment Clear TwiceGallery");
				setSecondAsPrimaryGallery();
			}else if(clearInclusive){
				L.d("setFragment Clear inclusive");
				String name = mFragManager.getBackStackEntryAt(1).getName();
				mFragManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
		setFragment(frag);
	}

	public void setFragmentWithClearInclusive(Fragment frag) 
	{
		setFragmentWithBackStack(frag, true);
	}

	/**
	 * The canonical class name is both tag and back-stack name; the stack-scanning methods and
	 * findFragmentByTag depend on that. Each call adds one back-stack entry, and galleries also
	 * refresh the stream-count snapshot.
	 */
	protected void setFragment(Fragment frag)
	{
	
		String fragmentTag = frag.getClass().getCanonicalName();
		if (frag instanceof GalleryFragment) {
			mUseGalleryFragment = true;
			mTopMostGalleryFragment = (GalleryFragment) frag;

			updateStreamsSize();
		} 
		mFragManager
				.beginTransaction()
				.replace(R.id.main_frame_layout, frag, fragmentTag)
				.addToBackStack(fragmentTag).commit(); 
	}

	/**
	 * Keeps the old snapshot when no playlist is cached.
	 */
	protected void updateStreamsSize() {
		if (mSelectedPlaylist != null) {
			mCurrentPlaylistStreamsSize = mSelectedPlaylist.getStreamsCount();
		}
	}

	/**
	 * Always uses the photostreams playlist and a gallery not linked to it.
	 */
	public void setGalleryFragment(int selectedIndex){
		Playlist playlist = mPlaylistManager.getPhotostreamsPlaylist();
		boolean connectToPlaylist = false;
		setGalleryFragment(playlist,selectedIndex,connectToPlaylist);
	}

	public void setGalleryFragment(GalleryFragment galleryFragment){
		boolean clearInclusive = true;
		setGalleryFragment(galleryFragment, clearInclusive);
	}

	/**
	 * Finds the topmost named entry above index 0 (the bottom entry is never examined) and clears
	 * the whole stack if that fragment is none of the browsing types listed. Example: Gallery,
	 * PrimeGuide is cleared and becomes just the new gallery; Gallery, Sources keeps Gallery and
	 * pops Sources before the new gallery is pushed.
	 */
	public void setGalleryFragment(GalleryFragment galleryFragment,boolean clearInclusive){

		if(mFragManager.getBackStackEntryCount()>0){	
			Fragment topMostFragment = null;
			for (int frameIndex = mFragManager.getBackStackEntryCount()-1 ; frameIndex > 0 ; frameIndex--) {
				String fragName = mFragManager.getBackStackEntryAt(frameIndex).getName();
				if(fragName!=null){
					topMostFragment = mFragManager.findFragmentByTag(fragName);
					break;
				}
			}
			if(topMostFragment!=null 
					&& !(topMostFragment instanceof GalleryFragment) 
					&& !(topMostFragment instanceof PhotoSourceFragment)
					&& !(topMostFragment instanceof PhotosourceBaseFragment) 
					&& !(topMostFragment instanceof DiscoverFragment) 
					&& !(topMostFragment instanceof CategoryFragment) 
					&& !(topMostFragment instanceof PlaylistFragment)
					&& !(topMostFragment instanceof PhotostreamsFragment)
					){
				clearBackStack();
			}
		}

		mUseGalleryFragment = true;

		setFragmentWithBackStack(galleryFragment, clearInclusive);
	}

	/**
	 * Rebuilds the gallery only when none is in use, or the index is in range and points to a
	 * different stream object. The new stream starts at photo 0. A null list or an out-of-range
	 * index with no gallery in use is caught and logged with its sizes; the drawer closes in every
	 * case.
	 */
	public void setGalleryFragment(Playlist playlist, int selectedIndex, boolean connectToPlaylist){

		mPlaylistManager.selectPlaylist(playlist);		
		final List<Photostream> streams = mPlaylistManager.getSelectedPhotostreams(getApplicationContext());

		try{
		if(!mUseGalleryFragment || 
				(streams != null && streams.size() > 0 && selectedIndex < streams.size() 
				&& 
				mSelectedStream != streams.get(selectedIndex))){

			L.d("Selected position: %d", selectedIndex);

			mSelectedPlaylist = mPlaylistManager.getSelectedPlaylist();
			mPlaylistManager.getSelectedPlaylist().setSelectedPhotostreamIndex(selectedIndex);
			mSelectedStreamIndex = selectedIndex;
			mSelectedStream = streams.get(selectedIndex);
			mSelectedStream.setSelectedPhotoIndex(0);
			setGalleryFragment(createGalleryFragment(mSelectedStream,connectToPlaylist),true);
		}
		}catch (Exception ex){
			ex.printStackTrace();
			if(streams!=null){
				
				Crashlytics.log("IndexOutOfBound in DayFrameMenuActivity.setGalleryFragment,streams.size: "+streams.size()+" streamIndex: "+selectedIndex+" mUseGalleryFragment :"+mUseGalleryFragment);
			}else{
				Crashlytics.log("streams is null in DayFrameMenuActivity.setGalleryFragment, mUseGalleryFragment :"+mUseGalleryFragment);
			}
			ExceptionLogger.log(ex);
		}

		closeSideMenu();
	}

	public void setIBackPress(IBackPress iBackPressListener) {
		mIBackPressListener = iBackPressListener;	
	}

	/**
	 * Clears the stack and pushes a fresh gallery for the recorded stream and playlist link. It
	 * does nothing if the stack is empty or no gallery has been recorded.
	 */
	protected void setSecondAsPrimaryGallery(){
		if(mFragManager.getBackStackEntryCount()>0){
			if(mTopMostGalleryFragment!=null){
				clearBackStack();
				setFragment(createGalleryFragment(mTopMostGalleryFragment.getStream(), mTopMostGalleryFragment.isConnectedToPlaylist()));
			}			
		}
	}
	
	protected void showFacebookDeprecatedFeedsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.facebook_deprecated_feeds))
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Collects, across every playlist, streams of the five listed Facebook types, then removes
	 * them through the manager (called even with an empty list). Returns whether any were found.
	 */
	protected boolean removeFacebookDeprecatedFeeds() {
		boolean foundDeprecatedFeeds = false;
		List<Photostream> facebookDeprecatedFeeds = new ArrayList<Photostream>();
		List<Playlist> playlists = mPlaylistManager.getPlaylists();
		for (Playlist playlist : playlists) {
			List<Photostream> streams = playlist.getStreams();
			for (Photostream stream : streams) {
				if (stream instanceof FacebookSelfPhotos ||
						stream instanceof FacebookFriendListsTaggedPhotos ||
						stream instanceof FacebookFamilyFeed ||
						stream instanceof FacebookCloseFriendsFeed ||
						stream instanceof FacebookFriendListsFeedPhotos) {
					facebookDeprecatedFeeds.add(stream);
				}
			}
		}

		mPlaylistManager.removeStreams(facebookDeprecatedFeeds, true, true);
		if (facebookDeprecatedFeeds.size() > 0) {
			foundDeprecatedFeeds = true;
		}
		return foundDeprecatedFeeds;
	}

	/**
	 * The flag is consumed here, so only the first resume after an activity result skips the
	 * popup.
	 */
	protected void showPopups() {
		if (mOnActivityResultJustCalled) {
			// Skip popups right after an activity result has been handled
			mOnActivityResultJustCalled = false;
		} else {
			DayframeCheckingInNotifier checkingInNotifier = new DayframeCheckingInNotifier(this);
			checkingInNotifier.attemptToShowPopup(this);
		}
	}

	/**
	 * The user flag takes precedence, so at most one of the two launch flags is added.
	 */
	public void showSlideshow(boolean launchedByUser, boolean launchedByTimer, Bundle bundle){
		Intent intent = new Intent(this, SlideshowActivity.class);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (launchedByUser) {
			intent.putExtra("LAUNCHED_BY_USER", true);
		} else if (launchedByTimer) {
			intent.putExtra("LAUNCHED_BY_TIMER", true);
		}
		startActivity(intent);
	}

	public void startOnBoardingActivity(){
		Intent intent = new Intent(this, OnboardingActivity.class);
		startActivity(intent);
	}

	/**
	 * Any active timer starts the service; a null or empty list stops it.
	 */
	public void startOrStopTimerService() {
		List<Timer> enabledTimers = TimerManager.getInstance(getApp()).getActiveTimers();
		if(enabledTimers!=null && enabledTimers.size()>0){
			TimerService.startService(getApplicationContext());
		}else{
			TimerService.stopService(getApplicationContext());
		}
	}

	/**
	 * Can be called from any thread, because the text update runs on the UI thread; the other
	 * overloads update on the calling thread.
	 */
	public void updateActionBar(final int title) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mActionBarTitle.setText(getResources().getString(title));
				updateSubTitle(null);
				updateActionBarIcon(null);
			}
		});
	}

	public void updateActionBar(int title, String subTitle, int iconResId) {
		mActionBarTitle.setText(getResources().getString(title));
		updateSubTitle(subTitle);
		updateActionBarIcon(iconResId);
	}	

	public void updateActionBar(String title) {
		mActionBarTitle.setText(title);
		updateSubTitle(null);
		updateActionBarIcon(null);		
	}	

	public void updateActionBar(String title, String subTitle) {
		mActionBarTitle.setText(title);
		updateSubTitle(subTitle);
		updateActionBarIcon(null);
	}	

	public void updateActionBar(String title, String subTitle, Drawable drawable) {
		mActionBarTitle.setText(title);
		updateSubTitle(subTitle);
		updateActionBarIcon(drawable);		
	}	

	public void updateActionBar(String title, String subTitle, int iconResId) {
		mActionBarTitle.setText(title);
		updateSubTitle(subTitle);
		updateActionBarIcon(iconResId);		
	}

	/**
	 * The playlist applies the selection first, and the cached stream and index are read back from
	 * it, so they match what the playlist stored. Does nothing before mPlaylistManager is set.
	 */
	public void updateSelectedStream(Photostream photostream){	
		if (mPlaylistManager != null) {
			mSelectedPlaylist = mPlaylistManager.getSelectedPlaylist();
			mPlaylistManager.getSelectedPlaylist().setSelectedStream(photostream);
			mSelectedStream = mPlaylistManager.getSelectedPlaylist().getSelectedStream();
			mSelectedStreamIndex = mSelectedPlaylist.getSelectedStreamIndex();	
		}
	}

	/**
	 * Null hides the subtitle; an empty string keeps it visible but blank.
	 */
	public void updateSubTitle(String subTitle) {		
		if (subTitle != null) {
			mActionBarSubTitle.setVisibility(View.VISIBLE);
			mActionBarSubTitle.setText(subTitle);
		} else {				
			mActionBarSubTitle.setText("");
			mActionBarSubTitle.setVisibility(View.GONE);
		}
	}

	public void updateTopGalleryFragment(){
		L.d();

		// Resyncs when the top gallery is linked to the playlist, no playlist is cached, or the
		// stream count has changed since the snapshot (e.g. 3 before, 2 now). Otherwise only the
		// snapshot is refreshed.
		if(mTopMostGalleryFragment.isConnectedToPlaylist() || mSelectedPlaylist == null || mSelectedPlaylist.getStreamsCount() != mCurrentPlaylistStreamsSize){
			Playlist playlist = mPlaylistManager.getSelectedPlaylist();
			Photostream photostream = mPlaylistManager.getSelectedPhotostream();	
			int selectedStreamIndex = playlist.getSelectedStreamIndex();
			if (photostream == null || mTopMostGalleryFragment == null) 
			{
				// With no selected stream left, the stack is cleared so no gallery keeps showing a
				// removed stream.
				if (mPlaylistManager.getSelectedPlaylist().getSelectedStream() == null)
				{
					clearBackStack();
				}
			}else{
				// Reuses the existing gallery fragment and gives it the new stream instead of
				// creating a new one.
				mTopMostGalleryFragment.updateStream(photostream);
				mSelectedPlaylist = playlist;
				mSelectedStream = photostream;
				mSelectedStreamIndex = selectedStreamIndex;
			}
		} else {
			updateStreamsSize();
		}
	}

	public void updateTouch(Fragment selectedFragment) {

		// The guide and tips fragments get margin touch mode; every other fragment gets
		// full-screen.
		if (selectedFragment instanceof PrimeGuideFragment || 
				selectedFragment instanceof UserGuideFragment ||
				selectedFragment instanceof UserTipsFragment){
			setTouchMode(SlidingMenuTouchMode.MARGIN);
		} else {
			setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
		}
	}
	public void setTouchMode(SlidingMenuTouchMode slidingModeEnum){
	}
}
