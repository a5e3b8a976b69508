/*
 * Shows one photostream as a staggered grid of photo tiles, with pull-to-refresh, page loading
 * when the user scrolls to the end, and first-run coachmarks. On resume or rotation, updateGallery
 * attaches pull-to-refresh, lets handlePullToRefresh decide whether to reload, rebuilds the grid
 * through rePopulateGrid and scrolls back to the stream's saved index. Load results arrive through
 * static nested listeners that hold weak references to the fragment, switch to the UI thread,
 * refill the grid and stop the refresh spinner. PhotoAdapter sizes each tile from the image's
 * aspect ratio and the column width, and binds captions, counts and tap handling. init must run
 * before the fragment is shown, because it creates every listener these paths use.
 */
package dorrarix.dayframe.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreFragment;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.activities.VideoLocalPlayerActivity;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.managers.PhotosCacheManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.datastores.CoachmarksDataStore;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Image;
import dorrarix.photos.model.Photo;
import dorrarix.photos.volley.DorrarixLocalEnabledImageLoader;
import dorrarix.photos.volley.StaggeredImageView;
import dorrarix.ui.staggeredview.Container;
import dorrarix.ui.staggeredview.StaggeredAdapter;
import dorrarix.ui.staggeredview.StaggeredGridView;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.crashlytics.android.Crashlytics;
import com.google.sample.castcompanionlibrary.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class GalleryFragment extends CoreFragment {
    /**
     * Static, so the value from the most recent init is shared by every instance; PhotoAdapter's
     * tap handler reads it without going through a fragment.
     */
    protected static boolean mIsConnectedToPlaylist = false;

    /**
     * This field and the three listener fields below are created only in init, and each listener
     * holds just a weak reference back to this fragment.
     */
    protected Photostream.OnPhotoFeedListener mPhotoFeedListener;

    protected StaggeredGridView.ScrollEndListener mScrollEndListener;

    protected ItemIndexListener mItemIndexListener;

    protected PlaylistManager.PlaylistManagerListener mPlaylistManagerListener;

    protected PhotoAdapter mGridPhotoAdapter;

    protected PullToRefreshAttacher mPullToRefreshAttacher;

    protected PlaylistManager mPlaylistManager;

    protected Photostream mPhotostream;

    protected StaggeredGridView mGridView;

    /**
     * Becomes true on the first setRefreshComplete and stays true. It gates the gallery coachmark
     * so that coachmark can appear only after a load attempt has finished.
     */
    protected boolean mRefreshCompleteOnce = false;

    /**
     * Set when a tap or the play item opens the slideshow, so the next onResume skips the
     * staleness reload in handlePullToRefresh. onResume resets it after updateGallery has read it.
     */
    protected boolean mFromSlideshow = false;

    protected ImageView mRefreshBtn;

    protected View mGalleryCoachmark;

    protected View mSideMenuCoachmark;

    protected View mView;

    public GalleryFragment() {
    }

    /**
     * Same as the no-argument constructor followed by init with these three values.
     */
    public GalleryFragment(Photostream stream, boolean isConnectedToPlaylist, PullToRefreshAttacher pullToRefreshAttacher) {
        init(stream, isConnectedToPlaylist, pullToRefreshAttacher);
    }

    @Override
    protected void applyConfigurationChanges(boolean definitelyNewVersion) {
    }

    /**
     * Cancels pending requests in the app's shared request queue, keyed by the hosting activity,
     * so callers need a live activity.
     */
    public void cancelAllRequests() {
        getApp().getRequestQueue().cancelAll(getActivity());
    }

    /**
     * Stamps the stream's last update attempt with the current time even when nothing is reloaded.
     * Only a full clear of a non-album stream drops its extra photos. releaseMemory passes true
     * and onPause passes false. Pending requests are cancelled even when no stream is set.
     */
    public void clear(boolean fullClear) {
        if (mPhotostream != null) {
            mPhotostream.setLastUpdatedAttempt(System.currentTimeMillis());
            if (fullClear && !mPhotostream.isAlbum()) {
                mPhotostream.removeExtraPhotos();
            }
        }
        cancelAllRequests();
    }

    public PhotoApp getApp() {
        return (PhotoApp) getActivity().getApplication();
    }

    @Override
    public DayFrameMenuActivity getDfActivity() {
        return (DayFrameMenuActivity) getActivity();
    }

    protected Display getDisplay() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * Returns a new full-width spinner, 70 px tall with 10 px top and bottom padding, on every
     * call. The grid receives it together with the scroll-end listener.
     */
    public ProgressBar getProgressBar() {
        ProgressBar progressBar = new ProgressBar(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 70);
        progressBar.setPadding(0, 10, 0, 10);
        progressBar.setLayoutParams(params);
        return progressBar;
    }

    public Photostream getStream() {
        return mPhotostream;
    }

    /**
     * Rebinds the playlist manager to this fragment's listener before choosing between a new load,
     * joining a load already running, or simply completing the refresh. When the playlist was not
     * restored from cache, the stream first takes the last-attempt time stored by
     * PhotosCacheManager.
     */
    public void handlePullToRefresh() {

        mPlaylistManager.setListener(mPlaylistManagerListener);

        if (!mPlaylistManager.isLoadedFromCache()) {
            PhotosCacheManager cacheManager = new PhotosCacheManager(
                    getDfActivity());
            mPhotostream.setLastUpdatedAttempt(cacheManager.getLastUpdatedAttempt(mPhotostream));
        }

        // Reloads only when the gallery is not coming back from the slideshow and the last update
        // plus the stream's load offset (in milliseconds) is already past. For example, last
        // updated at T with an offset of 60000 reloads once the clock passes T + 60000.
        if (mPhotostream != null &&
                !mFromSlideshow &&
                isViewedBefore(mPhotostream, mPhotostream.getLoadOffset())
                ) {

            startRefresh();
            mPhotostream.load(getApp(), mPhotoFeedListener);
            L.d("StartRefreshing - mPhotostream.getId(): %s", mPhotostream.getId());
        } else if (mPhotostream != null && mPhotostream.isLoading()) {

            // A load that is already running is not restarted. The spinner is shown and this
            // fragment's feed listener is attached so the running load reports its result here.
            startRefresh();
            mPhotostream.setPhotoFeedListener(mPhotoFeedListener);
        } else {
            // Nothing needs loading, so any spinner is stopped and the first-completion coachmark
            // check runs.
            setRefreshComplete(mPhotostream);
        }
    }

    /**
     * Must run before the view is built. handlePullToRefresh, the grid callbacks and the coachmark
     * logic all use the listeners created here, and each listener needs this instance.
     */
    public void init(Photostream stream, boolean isConnectedToPlaylist, PullToRefreshAttacher pullToRefreshAttacher) {
        mPhotostream = stream;
        mPullToRefreshAttacher = pullToRefreshAttacher;
        mIsConnectedToPlaylist = isConnectedToPlaylist;


        mPlaylistManagerListener = new GalleryPlaylistManagerListener(this);

        mPhotoFeedListener = new PhotoFeedListener(this);

        mScrollEndListener = new ScrollListener(this);

        mItemIndexListener = new ItemIndexListener(this);
    }

    /**
     * Drops the old grid and adapter references first, so a layout built earlier is never refilled
     * after a rotation. It then finds the new grid and, on first run, shows the side-menu
     * coachmark.
     */
    protected void initView(View layoutView) {
        L.d();

        mGridView = null;

        mGridPhotoAdapter = null;

        // Makes the activity rebuild its options menu, so onCreateOptionsMenu inflates the gallery
        // items again for the new view.
        getActivity().supportInvalidateOptionsMenu();

        mGridView = (StaggeredGridView) layoutView.findViewById(R.id.staggeredGrid);

        CoachmarksDataStore coachmarkStore = new CoachmarksDataStore(getActivity());

        mGalleryCoachmark = layoutView.findViewById(R.id.gallery_launching_coachmark);
        mSideMenuCoachmark = layoutView.findViewById(R.id.side_menu_coachmark);

        // Both coachmark views must exist in the layout. Because the side menu is marked as shown
        // here, showGalleryCoachMark's wasSideMenuShown check fails from then on. The gallery
        // coachmark can then appear only through the side-menu OK handler, which is also the only
        // place its own OK button is wired.
        if (mSideMenuCoachmark != null && mGalleryCoachmark != null && coachmarkStore.shouldShowCoachmarks()) {
            if (!coachmarkStore.wasSideMenuShown()) {
                mSideMenuCoachmark.setVisibility(View.VISIBLE);

                mSideMenuCoachmark.findViewById(R.id.ok).setOnClickListener(mOnSideMenuCoachmarkOkClick);
                mGalleryCoachmark.findViewById(R.id.ok).setOnClickListener(mOnGalleryCoachmarkOkClick);
                coachmarkStore.setSideMenuShown(true);
            }
        }
    }

    public boolean isConnectedToPlaylist() {
        return mIsConnectedToPlaylist;
    }

    /**
     * A stream that has never been updated counts as time 0. For example, a null last-updated time
     * with an offset of 3600000 gives 3600000, which is less than the current epoch milliseconds,
     * so the method returns true. Otherwise it returns true once lastUpdated + offset is earlier
     * than now.
     */
    public boolean isViewedBefore(Photostream stream, int offset) {
        long lastUpdatedTime = 0;
        if (stream.getLastUpdated() != null) {
            lastUpdatedTime = stream.getLastUpdated().getTime();
        }

        lastUpdatedTime += offset;

        long nowTime = new Date().getTime();

        return lastUpdatedTime < nowTime;
    }

    protected void loadNextPage() {
        // Guards against starting a second page request while one is still loading.
        if (mPhotostream != null && !mPhotostream.isNextPageLoading()) {
            mPhotostream.loadNextPage(getDfActivity().getApp(), mPhotoFeedListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mGridView was found by initView during onCreateView, which runs before this. The
        // listener keeps the stream's selected index in step with scrolling.
        mGridView.setItemIndexChangedListener(mItemIndexListener);
    }

    @Override
    public void onAttach(Activity activity) {
        // super.onAttach must run first so that getActivity returns the attached activity.
        super.onAttach(activity);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // handlePullToRefresh, releaseMemory and the play item all need this singleton, so it is
        // fetched before any view work begins.
        mPlaylistManager = PlaylistManager.getInstance(getDfActivity().getApp());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        L.d();
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout in place inside the existing root view instead of recreating the
        // fragment, which requires getView() to be a ViewGroup.
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        L.d();
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_gallery, menu);

        // Lets the cast manager add its own items to the inflated gallery menu.
        getCastManager().onCreateOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_gallery, container, false);

        // mView stays set until onDestroyView clears it.
        initView(mView);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
        L.i();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A full release: extra photos are dropped, the grid and adapter are forgotten, and for a
        // gallery not tied to a playlist the playlist manager's stream is cleared.
        releaseMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        L.d();
        // Play starts the slideshow at index 0 with autoplay. A gallery not tied to a playlist
        // first hands its stream to the playlist manager, and mFromSlideshow makes the next resume
        // skip the reload.
        if (item.getItemId() == R.id.play) {
            if (mPhotostream != null) {
                L.d("playing slideshow on device");
                Bundle args = new Bundle();
                L.i("isConnectedToPlay: %s", mIsConnectedToPlaylist);
                args.putBoolean("isConnectedToPlaylist", mIsConnectedToPlaylist);
                args.putString("photostreamKey", mPhotostream.getKey());
                args.putBoolean("autoPlay", true);
                args.putInt("photoIndex", 0);
                mFromSlideshow = true;
                if (!mIsConnectedToPlaylist) {
                    mPlaylistManager.setStream(mPhotostream);
                }
                getDfActivity().showSlideshow(true, false, args);
            }
        } else if (item.getItemId() == R.id.top) {
            scrollToTop();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A partial clear: requests are cancelled and the attempt time is stamped, but no photos
        // are removed.
        clear(false);
        setRefreshComplete(mPhotostream);
        if (mGridView != null)
            mGridView.releaseContainers(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d();
        if (mGridView != null) {
            mGridView.releaseContainers(true);
        }

        // Forcing the adapter to null makes rePopulateGrid go through populateGrid, which builds a
        // new adapter over the stream's current photo list.
        mGridPhotoAdapter = null;

        updateGallery();

        // Cleared only after updateGallery, because handlePullToRefresh must still see it on this
        // resume.
        mFromSlideshow = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds an adapter over the stream's photo list and gives it to the grid together with a
     * spinner, the saved selected index and the scroll-end listener. If the grid is missing, a
     * fresh one is inflated with no parent. Any exception is logged and not rethrown.
     */
    protected void populateGrid(Photostream stream) {
        L.d();

        mPhotostream = stream;

        try {

            if (mGridView == null) {

                LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mGridView = (StaggeredGridView) inflater1.inflate(R.layout.fragment_gallery, null, false);
            }

            if (mPhotostream != null) {
                L.d("isPopulated: %s", mPhotostream.isPopulated());
                mGridPhotoAdapter = new PhotoAdapter(
                        getActivity().getApplicationContext(), this,
                        R.layout.grid_item_gallery,
                        mPhotostream.getPhotoList());

                int selectedPhotoIndex = mPhotostream.getSelectedPhotoIndex();

                mGridView.setPostAdapter(mGridPhotoAdapter, getProgressBar(), selectedPhotoIndex, mScrollEndListener);


            }

        } catch (Exception e) {
            ExceptionLogger.log(e);
        }


    }

    /**
     * The order matters. releaseMemory cancels requests and drops the old grid and adapter before
     * their views are removed. Inflating into the container attaches the new layout, initView
     * finds the new grid, and updateGallery fills it.
     */
    protected void populateViewForOrientation(LayoutInflater inflater, ViewGroup container) {
        L.d();
        releaseMemory();
        container.removeAllViewsInLayout();
        View layoutView = inflater.inflate(R.layout.fragment_gallery, container);
        initView(layoutView);

        updateGallery();
    }

    protected void rePopulateGrid() {
        if (mPhotostream != null) {
            rePopulateGrid(mPhotostream, mPhotostream.getPhotoList());
        }
    }

    /**
     * With an existing adapter, the list is swapped into both the stream and the adapter;
     * otherwise a new adapter is built. After 300 ms, the scroll-end listener is set up again on
     * the current thread's looper for the stream passed in, not for whatever mPhotostream is by
     * then.
     */
    protected void rePopulateGrid(final Photostream stream, List<Photo> photoList) {

        if (stream != null && photoList != null) {
            L.d("rePopulateGrid: %s, photoList.size(): %d", stream.getId(), photoList.size());
        }

        if (mGridPhotoAdapter != null) {
            mPhotostream = stream;

            mPhotostream.setPhotoList(photoList);
            mGridPhotoAdapter.setItems(photoList);

        } else {
            populateGrid(stream);
        }

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                L.d("*** Delayed ****!!!!");
                setScrollEndListener(stream);
            }
        }, 300);

    }

    protected void releaseMemory() {
        clear(true);

        mGridView = null;
        mGridPhotoAdapter = null;

        // A playlist-connected gallery leaves the playlist manager's stream alone, since the
        // playlist still owns it.
        if (!mIsConnectedToPlaylist) {
            mPlaylistManager.setStream(null);
        }
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();
        L.d("mGridView is null: %s", mGridView == null);
        if (mGridView != null) {
            mGridView.smoothScrollTo(0);
        }
    }

    protected void setRefreshComplete(Photostream stream) {
        if (stream != null) {
            L.d("stream.getId(): %s", stream.getId());
        }
        // Stops the spinner only if one is showing, so calling this when no refresh is running is
        // harmless.
        if (mPullToRefreshAttacher != null && mPullToRefreshAttacher.isRefreshing()) {
            mPullToRefreshAttacher.setRefreshComplete();
        }

        // The flag is set before showGalleryCoachMark runs, because that method checks it. Only
        // the first completion tries to show the coachmark.
        if (!mRefreshCompleteOnce) {
            mRefreshCompleteOnce = true;
            showGalleryCoachMark();
        }

        mRefreshCompleteOnce = true;
    }

    // Pull To Refresh
    public void setRefreshableView() {

        // Does nothing before the view exists. A pull starts a full load unless one is already
        // running; if the stream is null, the null is reported to Crashlytics instead of loading.
        if (getView() != null) {

            PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);

            mPullToRefreshLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new PullToRefreshAttacher.OnRefreshListener() {

                @Override
                public void onRefreshStarted(View view) {

                    if (mPhotostream == null) {
                        Crashlytics.logException(new Exception("mPhotostream is null in GalleryFragment.onRefreshStarted()"));
                    } else if (!mPhotostream.isLoading()) {
                        mPhotostream.load(getApp(), mPhotoFeedListener);
                    }

                }
            });
        }
    }

    /**
     * Paging stays enabled only while the adapter has at least one item, the stream can paginate
     * and it has not reached its end. Otherwise both the spinner and the listener are cleared with
     * nulls. Failures are logged locally and to Crashlytics along with the stream's text form.
     */
    protected void setScrollEndListener(Photostream stream) {
        if (mGridView != null) {
            try {
                if (mGridPhotoAdapter != null &&
                        mGridPhotoAdapter.getCount() > 0 &&
                        stream != null && stream.canPaginate() && !stream.isPaginationEnd()) {

                    getProgressBar();
                    mGridView.setOnScrollEndListener(getProgressBar(), mScrollEndListener);
                } else {
                    mGridView.setOnScrollEndListener(null, null);
                }
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
                if (stream != null) {
                    Crashlytics.log("[setScrollEndListener] stream.toJson : " + stream.toString());
                }
                Crashlytics.logException(e);
            }
        }
    }

    protected void showGalleryCoachMark() {
        // The gallery coachmark needs a completed refresh and at least one photo. Its stored flag
        // then ensures it is shown once at most through this path.
        if (mRefreshCompleteOnce && mPhotostream != null && mPhotostream.getPhotoList() != null && mPhotostream.getPhotoList().size() > 0) {
            CoachmarksDataStore coachmarkStore = new CoachmarksDataStore(getActivity());
            if (coachmarkStore.shouldShowCoachmarks()
                    && !coachmarkStore.wasGalleryShown()
                    && !coachmarkStore.wasSideMenuShown()
                    ) {
                mGalleryCoachmark.setVisibility(View.VISIBLE);
                coachmarkStore.setGalleryShown(true);
            }
        }
    }

    /**
     * Requires mPhotostream to be non-null, since its id is logged before the attacher is checked.
     * The spinner is turned on only if it is not already running.
     */
    protected void startRefresh() {
        L.d("mPhotostream.getId(): %s", mPhotostream.getId());
        if (mPullToRefreshAttacher != null && !mPullToRefreshAttacher.isRefreshing()) {
            mPullToRefreshAttacher.setRefreshing(true);
        }
    }

    /**
     * The refresh view is attached first so any load started by handlePullToRefresh can drive its
     * spinner. Then the action bar title and icon come from the stream, and the subtitle is the
     * selected playlist's name only when the gallery is tied to a playlist.
     */
    protected void updateGallery() {
        L.d();

        setRefreshableView();

        if (mPhotostream != null) {
            getDfActivity().updateSelectedStream(mPhotostream);

            handlePullToRefresh();
            getDfActivity().setupActionbarFromFragment(
                    mPhotostream.getNameResource(getActivity()),
                    mIsConnectedToPlaylist ? mPlaylistManager.getSelectedPlaylist().getName() : null,
                    mPhotostream.getIconResource(getActivity()),
                    true, false);

            // The remembered position, kept current by ItemIndexListener and by tile taps, is
            // restored once the grid has been refilled.
            int selectedPhotoIndex = mPhotostream.getSelectedPhotoIndex();

            rePopulateGrid();
            mGridView.smoothScrollTo(selectedPhotoIndex);

            DayframeAnalyticsUtil.logGalleryShown(mPhotostream);
        }

    }

    /**
     * Only replaces the reference. The grid shows the new stream after the next updateGallery or
     * rePopulateGrid.
     */
    public void updateStream(Photostream photostream) {
        L.d();
        mPhotostream = photostream;
    }

    /**
     * Adapter for the staggered grid. getContainer gives the grid each tile's size and image URL
     * up front, and ContainerImageListener calls loadView to bind a real view when the tile is
     * needed.
     */
    public static class PhotoAdapter extends StaggeredAdapter<Photo> {

        protected final Context mmCtx;

        protected final GalleryFragment mmFragment;

        /**
         * 200 dp in pixels. It is the image size requested from non-500px photos and the fallback
         * for a zero image dimension in measureNewHeight.
         */
        protected final int mmTileSize;

        protected final int mmLayout;

        protected ContainerImageListener mmImageListener;

        protected PhotoAPIManager mAPIManager;

        public PhotoAdapter(Context ctx, GalleryFragment fragment, int layout, List<Photo> photoList) {
            super(ctx, photoList);
            mmCtx = ctx;
            mmFragment = fragment;
            mmLayout = layout;
            mmTileSize = Util.dpToPx(mmCtx, 200);
            mmImageListener = new ContainerImageListener(this);
            mAPIManager = PhotoAPIManager.getInstance(mmFragment.getApp());
        }

        protected int getColumnWidth() {
            // Returns 0 when the fragment or its grid is gone, and measureNewHeight then yields a
            // height of 0.
            return mmFragment != null && mmFragment.mGridView != null ? mmFragment.mGridView.getColumnWidth() : 0;
        }

        /**
         * Returns null when the photo has no usable image. Otherwise the height is scaled to the
         * column width and padded by 28 dp for a caption row, or 1 dp without one. For example, a
         * 400×300 image in a 300 px column gives 225 px plus the padding. loadView uses its own
         * padding of 40 dp or 4 dp when it sizes the bound view.
         */
        @Override
        public Container getContainer(int index) {
            Container container = null;

            Photo photo = getItem(index);
            Image image;

            if (PhotoSource.FiveHundredPx.equals(photo.source)) {
                image = photo.get500pxThumbnail();
            } else {
                image = photo.getImage(mmTileSize, mmTileSize);
            }

            if (image != null) {
                int width = getColumnWidth();
                int height = measureNewHeight(image.height, image.width, width);

                if ((photo.user != null && photo.user.username != null) || photo.likes != null || photo.comments != null) {
                    height += Util.dpToPx(mmCtx, 28);
                } else {
                    height += Util.dpToPx(mmCtx, 1);
                }

                container = new Container(mmCtx
                        .getApplicationContext(), index, height,
                        width, image.url, mmImageListener);
            }

            return container;
        }

        /**
         * Makes the same image choice as getContainer: 500px photos use their thumbnail, all
         * others are requested at the tile size.
         */
        protected Image getImage(Photo photo) {
            Image image;
            if (PhotoSource.FiveHundredPx.equals(photo.source)) {
                image = photo.get500pxThumbnail();
            } else {
                image = photo.getImage(mmTileSize, mmTileSize);
            }
            return image;
        }

        /**
         * Indexes outside the adapter's range are ignored. The caption shows when there is a user
         * name, likes or comments. Counts below 1000 are shown as they are; larger counts are
         * divided as integers and given a K, so 1500 shows as "1K" and 12345 as "12K".
         */
        protected void loadView(final int index, final View container, boolean loadImage) {
            if (index >= 0 && index < getCount()) {

                final Photo photo = getItem(index);

                LinearLayout captionContainer = (LinearLayout) container.findViewById(R.id.caption);

                if ((photo.user != null && photo.user.username != null) || photo.likes != null || photo.comments != null) {
                    captionContainer.setVisibility(View.VISIBLE);
                    TextView nameText = (TextView) container.findViewById(R.id.name);
                    // The name row depends only on a user being present, so a user with a null
                    // username still gets a visible, empty name.
                    if (photo.user != null) {
                        nameText.setVisibility(View.VISIBLE);
                        nameText.setText(photo.user.username);
                    } else {
                        nameText.setVisibility(View.INVISIBLE);
                    }

                    View likesContainer = container.findViewById(R.id.likes);
                    TextView likesText = (TextView) container.findViewById(R.id.likesText);
                    if (photo.likes != null && photo.likes.count > 0) {
                        likesContainer.setVisibility(View.VISIBLE);

                        if (photo.likes.count < 1000) {
                            likesText.setText("" + photo.likes.count);
                        } else {
                            likesText.setText(photo.likes.count / 1000 + "K");
                        }
                    } else {
                        likesContainer.setVisibility(View.GONE);
                    }

                    View commentsContainer = container.findViewById(R.id.comments);
                    TextView commentsText = (TextView) container.findViewById(R.id.commentsText);
                    if (photo.comments != null && photo.comments.count > 0) {
                        commentsContainer.setVisibility(View.VISIBLE);

                        if (photo.comments.count < 1000) {
                            commentsText.setText("" + photo.comments.count);
                        } else {
                            commentsText.setText(photo.comments.count / 1000 + "K");
                        }
                    } else {
                        commentsContainer.setVisibility(View.GONE);
                    }
                } else {
                    captionContainer.setVisibility(View.GONE);
                }

                // Tapping a video opens the local player set to start at once with its cast media
                // info. Tapping a photo opens the slideshow at this index without autoplay, stores
                // the index on the stream and sets mFromSlideshow, so returning to the gallery
                // does not trigger a reload.
                container.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (photo.isVideo()) {
                            Intent intent = new Intent(mmFragment.getDfActivity(), VideoLocalPlayerActivity.class);
                            intent.putExtra("media", Utils.fromMediaInfo(photo.getCastMediaInfo()));
                            intent.putExtra("shouldStart", true);
                            mmFragment.getDfActivity().startActivity(intent);
                        }else {
                            Bundle args = new Bundle();
                            args.putBoolean("autoPlay", false);
                            args.putInt("photoIndex", index);
                            args.putBoolean("isConnectedToPlaylist", mIsConnectedToPlaylist);
                            args.putString("photostreamKey", mmFragment.mPhotostream.getKey());
                            mmFragment.mPhotostream.setSelectedPhotoIndex(index);

                            mmFragment.mFromSlideshow = true;

                            mmFragment.getDfActivity().showSlideshow(true, false, args);
                        }
                    }

                });

                Image image = getImage(photo);

                StaggeredImageView imageView = (StaggeredImageView) container.findViewById(R.id.image);

                // Images are only bound, and the view only sized, when loadImage is true and the
                // photo has an image. Videos get a locally built thumbnail bitmap. Photos need a
                // non-empty URL and load through the app's image loader along with their source
                // and the API manager.
                if (loadImage && image != null) {
                    if (photo.isVideo()){
                        imageView.setImageBitmap(photo.getVideoThumbnailBitmap(mmCtx));
                    }else {
                        final String url = image.url;

                        if (url != null && url.length() > 0) {
                            setParams(imageView, image.height, image.width, getColumnWidth());

                            DorrarixLocalEnabledImageLoader imageLoader = (DorrarixLocalEnabledImageLoader) mmFragment.getApp().getImageLoader();
                            imageView.setImageUrl(url, imageLoader, photo.source, mAPIManager);
                        }
                    }


                    // Size the tile to the column width plus room for the caption
                    int width = getColumnWidth();
                    int height = measureNewHeight(image.height, image.width, width);

                    if ((photo.user != null && photo.user.username != null) || photo.likes != null || photo.comments != null) {
                        height += Util.dpToPx(mmCtx, 40);
                    } else {
                        height += Util.dpToPx(mmCtx, 4);
                    }
                    container.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                }

            }

        }

        /**
         * A zero dimension is replaced by the tile size. The scale factor is truncated to a whole
         * percent before it is applied. For example, a 300 px column on a 1000×1000 image gives 30
         * (300·100/1000), so 0.30 and a height of 300. A 333 px column gives 33, so a height of
         * 330 rather than 333.
         */
        protected int measureNewHeight(int height, int width, int colmunWidth) {
            if (height == 0) {
                height = mmTileSize;
            }

            if (width == 0) {
                width = mmTileSize;
            }

            int newColWidth = colmunWidth;
            int colPercentOfReal = newColWidth * 100 / width;
            float newHeightFraction = colPercentOfReal / 100.0f;
            int newHeight = (int) (height * newHeightFraction);

            return newHeight;
        }

        /**
         * The view gets the column width and the height scaled by measureNewHeight.
         */
        protected void setParams(View theView, int height, int width, int colWidth) {
            int newHeight = measureNewHeight(height, width, colWidth);

            theView.setLayoutParams(new LinearLayout.LayoutParams(colWidth, newHeight));
        }

    }

    /**
     * Called by the grid when scrolling reaches the end. It requests the next page unless one is
     * already loading, and does nothing once the fragment has been collected. It reads
     * mPhotostream directly, so a stream must be set.
     */
    protected static class ScrollListener implements StaggeredGridView.ScrollEndListener {

        protected WeakReference<GalleryFragment> mmParent;

        public ScrollListener(GalleryFragment parent) {
            mmParent = new WeakReference<GalleryFragment>(parent);
        }

        @Override
        public void onScrollEnded() {
            GalleryFragment context = mmParent.get();
            if (context != null) {
                if (!context.mPhotostream.isNextPageLoading()) {
                    context.mPhotostream.loadNextPage(context.getApp(), context.mPhotoFeedListener);
                }
            }
        }

    }

    /**
     * The grid's hooks for creating, binding, cancelling and releasing tile views. The adapter is
     * held weakly, so every hook does nothing once the adapter is gone.
     */
    protected static class ContainerImageListener implements StaggeredAdapter.IContainerListener {

        protected WeakReference<PhotoAdapter> mmParent;

        public ContainerImageListener(PhotoAdapter parent) {
            mmParent = new WeakReference<PhotoAdapter>(parent);
        }

        /**
         * Inflates the adapter's item layout when the grid has no view to reuse, then binds it
         * with image loading on. Returns null when the adapter is gone.
         */
        @Override
        public View getView(int position, View container) {
            View result = null;

            final PhotoAdapter photoAdapter = mmParent.get();
            if (photoAdapter != null) {
                if (container == null) {
                    LayoutInflater inflater = (LayoutInflater) photoAdapter.mmCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    container = inflater.inflate(photoAdapter.mmLayout, null);
                }

                photoAdapter.loadView(position, container, true);

                result = container;
            }

            return result;
        }

        /**
         * Stops the tile's pending image request. A failure here is logged and printed, and it
         * does not reach the grid.
         */
        @Override
        public void onCancleImageRequest(View container) {
            final PhotoAdapter photoAdapter = mmParent.get();
            if (photoAdapter != null) {
                if (container != null) {
                    try {
                        StaggeredImageView imageView = (StaggeredImageView) container.findViewById(R.id.image);
                        imageView.cancleRequest();
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Rebinds an existing tile. The grid decides through loadImage whether the image is
         * fetched and the view resized.
         */
        @Override
        public void onLoad(int position, View container, boolean loadImage) {
            final PhotoAdapter photoAdapter = mmParent.get();
            if (photoAdapter != null) {
                if (container != null) {
                    photoAdapter.loadView(position, container, loadImage);
                }
            }
        }

        /**
         * Hands the tile's image view a null URL through the app's image loader, the same loader
         * loadView uses to set images.
         */
        @Override
        public void onRelease(View container) {
            final PhotoAdapter photoAdapter = mmParent.get();
            if (photoAdapter != null) {
                if (container != null) {
                    StaggeredImageView imageView = (StaggeredImageView) container.findViewById(R.id.image);
                    if (imageView != null) {
                        imageView.setImageUrl(null, photoAdapter.mmFragment.getApp().getImageLoader());
                    }
                }
            }
        }

    }

    /**
     * Load results may arrive on any thread, so each callback switches to the UI thread through
     * the activity. Each does nothing once the fragment or its activity is gone.
     */
    protected static class PhotoFeedListener implements Photostream.OnPhotoFeedListener {

        protected WeakReference<GalleryFragment> mmParent;

        public PhotoFeedListener(GalleryFragment parent) {
            mmParent = new WeakReference<GalleryFragment>(parent);
        }

        /**
         * A failed load stops the spinner and marks pagination as ended, so no further pages are
         * requested. The grid is then refilled with whatever the stream holds and paging is
         * switched off.
         */
        @Override
        public void onFailure() {
            final GalleryFragment parent = mmParent.get();
            if (parent != null) {
                if (parent.getActivity() != null) {
                    parent.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (parent.mPhotostream != null) {
                                parent.setRefreshComplete(parent.mPhotostream);
                                parent.mPhotostream.setPaginationEnd(true);
                                parent.rePopulateGrid();
                            }
                            parent.mGridView.setOnScrollEndListener(null, null);
                        }
                    });
                }
            }
        }

        @Override
        public void onNextPagePopulated(final int photoListSizeToAdd) {
            final GalleryFragment parent = mmParent.get();
            if (parent != null) {
                if (parent.getActivity() != null) {
                    parent.mPhotostream.cacheStream(parent.getActivity());
                    parent.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (photoListSizeToAdd == 0) {
                                if (parent.mPhotostream != null) {
                                    parent.mPhotostream.setPaginationEnd(true);
                                }
                                parent.mGridView.setOnScrollEndListener(null, null);
                            }
                        }
                    });
                }
            }
        }

        /**
         * With no stream set, the fragment takes the playlist manager's selected stream. The grid
         * is refilled only when the loaded stream equals the shown one. Results for local Gallery
         * and Folder sources finish the refresh 200 ms later; all other sources finish at once.
         */
        @Override
        public void onPopulated(final Photostream stream) {
            final GalleryFragment parent = mmParent.get();
            if (parent != null) {
                if (parent.getActivity() != null) {
                    parent.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (parent.mPhotostream == null) {
                                parent.mPhotostream = parent.mPlaylistManager.getSelectedPhotostream();
                            }

                            L.d();

                            if (parent.mPhotostream != null && parent.mPhotostream.equals(stream)) {
                                parent.rePopulateGrid();

                                if (stream.getPhotoSource().equals(PhotoSource.Gallery) || stream.getPhotoSource().equals(PhotoSource.Folder)) {
                                    // Local sources complete the refresh after a short delay
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            parent.setRefreshComplete(parent.mPhotostream);
                                        }
                                    }, 200);
                                } else {
                                    parent.setRefreshComplete(parent.mPhotostream);
                                }
                            }

                        }

                    });
                }
            }
        }

    }

    /**
     * Playlist loads are matched to the shown stream by key. onSelectedStreamLoaded ignores its
     * events.
     */
    protected static class GalleryPlaylistManagerListener implements PlaylistManager.PlaylistManagerListener {

        protected WeakReference<GalleryFragment> mmParent;

        public GalleryPlaylistManagerListener(GalleryFragment parent) {
            mmParent = new WeakReference<GalleryFragment>(parent);
        }

        @Override
        public void onSelectedStreamLoaded(Photostream stream, int selectedStreamIndex) {

        }

        @Override
        public void onStreamLoaded(final Photostream stream) {
            final GalleryFragment parent = mmParent.get();
            if (parent != null) {
                // The reference is replaced on the calling thread, and the grid is then refilled
                // on the UI thread with the newly loaded stream and its photo list.
                if (parent.getActivity() != null && parent.mPhotostream != null && stream.getKey().equals(parent.mPhotostream.getKey())) {
                    parent.mPhotostream = stream;

                    parent.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parent.rePopulateGrid(stream, stream.getPhotoList());
                        }
                    });
                }
            }
        }

    }

    /**
     * Stores the grid's current item index on the stream. updateGallery scrolls back to that index
     * the next time the gallery is shown.
     */
    protected static class ItemIndexListener implements StaggeredGridView.ItemIndexChangedListener {
        protected WeakReference<GalleryFragment> mParent;

        public ItemIndexListener(GalleryFragment parent) {
            this.mParent = new WeakReference<>(parent);
        }

        @Override
        public void onItemIndexChanged(int newItemIndex) {
            GalleryFragment parent = mParent.get();
            if (parent != null && parent.mPhotostream != null) {
                parent.mPhotostream.setSelectedPhotoIndex(newItemIndex);
            }
        }
    }

    /**
     * Hides the side-menu coachmark. If a refresh has already completed, the gallery coachmark is
     * made visible here directly, because showGalleryCoachMark's own check fails once the side
     * menu is recorded as shown.
     */
    protected View.OnClickListener mOnSideMenuCoachmarkOkClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSideMenuCoachmark.setVisibility(View.GONE);
            if (mRefreshCompleteOnce) {
                mGalleryCoachmark.setVisibility(View.VISIBLE);
                showGalleryCoachMark();
            }
        }
    };

    protected View.OnClickListener mOnGalleryCoachmarkOkClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mGalleryCoachmark.setVisibility(View.GONE);
        }
    };
}
