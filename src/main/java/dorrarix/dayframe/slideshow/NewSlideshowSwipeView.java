/*
 * A horizontally swiping slideshow keeps a sliding window of 2 * OFFSET + 1 photo frames centred
 * on the current photo. NewSlideshowPhotoHandler supplies the photos around the current index, and
 * NewSlideshowStreamHandler pages photostreams in. start() builds the listeners and both handlers,
 * then fills the frames at once or shows a placeholder until the current stream loads. On each
 * page change the handler's index moves, a frame is added at one end and removed from the other,
 * and the handler is pointed at the on-screen PhotoView. Auto advance posts NextImageRunnable on a
 * Handler after the image duration; taps, load errors and pause callbacks reset or cancel that
 * post. Each nested listener holds this view through a weak reference and posts layout work to the
 * main looper.
 */
package dorrarix.dayframe.slideshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import dorrarix.DorrarixApp;
import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.playmode.PlayMode;
import dorrarix.dayframe.view.PhotoDetailsView;
import dorrarix.dayframe.view.PhotoView;
import dorrarix.photos.model.Photo;
import dorrarix.ui.HorizontalSwipeView;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.List;

//TODO Cleanup
public class NewSlideshowSwipeView extends HorizontalSwipeView implements ISlideshow {

    public static String TAG = "NewSlideshowSwipeView";                 // Logging tag
    /**
     * With OFFSET = 2 the window holds five frames, and after initLayouts the current photo sits
     * at child index 2.
     */
    public static final int OFFSET = 2;                                 // Number of images kept before and after the current image
    public static final int IMAGES_SKIPPED_LIMIT = 5;
    /**
     * isInLowMemoryState compares mPhotoShownSinceLastOOM against this value. The counter starts
     * at 21, so a new view starts outside low-memory state. An OutOfMemoryError behind a
     * ParseError sets it to 0, and 20 successful loads are then needed before it is no longer
     * below 20.
     */
    public static final int LOW_MEMORY_STATE_THRESHOLD = 20;            // Threshold for # of photos to consider OOM-likely

    public static final int DEFAULT_STREAM_LOAD_DIFF = 1;
    public static final int DEFAULT_NEXT_STREAM_LOADING_OFFSET = 10;

    /**
     * NextImageRunnable gives a photo that is still loading without an error this many extra timer
     * periods before it advances anyway.
     */
    public static final int RETRY_COUNT = 1;

    protected PhotoIndexChangeListener mPhotoListener; // A listener for slideshow photo change

    protected DorrarixApp mApp;                                         // Reference to global variables

    protected NewSlideshowPhotoHandler mPhotoHandler;                  // Handles getting photos and photostreams for slideshow
    protected NewSlideshowStreamHandler mStreamsLoader;                // Handles loading/paging photostreams for slideshow

    // Play modes, slideshow timings for HUD etc
    protected int mPhotoShownSinceLastOOM = LOW_MEMORY_STATE_THRESHOLD + 1; // Used to track if we're likely to OOM. After an OOM, this is reset to 0.
    protected PlayMode mPlayMode;                                       // Slideshow play mode
    /**
     * resetAdvanceTimer(int) stores each delay it posts here. start sets it to mUserImageDuration.
     */
    protected int mImageDuration;                                       // Time between advances (in ms)
    /**
     * Set in start from the preference in seconds times 1000, so a preference of 8 gives 8000 ms.
     * startAutoAdvanceMode and resetAdvanceTimer() use this value.
     */
    protected int mUserImageDuration;                                   // User-set time (in ms)
    protected int mCurrentPhotoIndex = 0;
    /**
     * Besides driving the timer, this flag makes load errors skip to the next image and makes page
     * changes trigger stream loading.
     */
    protected boolean mAutoAdvance = false;                             // True if we're advancing automatically
    protected boolean mIsPaused = false;                                // True if we're paused
    protected boolean mShowSlideshowHUD = false;                        // True if we're showing the Slideshow HUD
    /**
     * PhotoViewTouchListener reads this flag on a single tap to choose between toggling the
     * slideshow HUD and toggling the browser HUD.
     */
    protected boolean mSlideshowTogglesActive = false;                  // True if the Slideshow HUD toggle buttons are active

    // Other objects
    protected Handler mAutoAdvanceHandler;                          // Handler to move images
    protected Runnable mNextImageRunner;                            // Runs when time between advance occurs
    protected SlideshowContainer mSlideshowContainer;               // The SlideshowContainer that contains this view
    protected OnPageChangedListener mPageChangeListener;            // The Listener for page change in this view
    protected ConnectivityListener mConnectivityListener;           // Network connectivity listener
    /**
     * Guards both registerReceiver and unregisterReceiver, so the receiver is registered at most
     * once and is unregistered only while registered.
     */
    protected boolean mConnectivityListenerRegistered = false;      // True while a connectivity listener is registered
    protected NextPageFeedListener mNextPageFeedListener;           // Page loading feed listener
    protected Photostream.OnPhotoFeedListener mPhotoFeedListener;       // Stream loading feed listener
    protected LoadAnnouncer mStreamLoadAnnouncer;                       // Announces stream loading and layout reload requests

    protected int mNextLoadRetry = 0;                               // count of next load attempted. Used for single retry.

    /**
     * Raised on each image load error while auto advancing, and set back to 0 by every successful
     * load.
     */
    protected int mImagesSkipped = 0;                               // Used to count number of images we've skipped


    /**
     * Extends the base announcer with two callbacks. StreamLoadAnnouncer implements them and is
     * passed to both handlers, so they can ask this view to load every stream with its pages or to
     * refresh its frames.
     */
    public interface LoadAnnouncer extends SlideshowSwipeView.LoadAnnouncer {
        public void loadAllStreamWithPages();

        public void reloadLayouts();
    }

    /**
     * Constructor.
     *
     * @param context  Context object
     * @param attrs    AttributeSet object
     * @param defStyle Default style
     */
    public NewSlideshowSwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor
     */
    public NewSlideshowSwipeView(Context context) {
        // Only delegates to the base class. Every field used by the slideshow, including
        // mPhotoHandler, is set in start(), so start() must run before the other methods here are
        // called.
        this(context, null, 0);
    }

    /**
     * Constructor
     */
    public NewSlideshowSwipeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Starts the SlideshowSwipeView
     *
     * @param container       SlideshowContainer to add this class into.
     * @param streams         A list of streams to build from.
     * @param streamIndex     Current stream index
     * @param streamPhotoIndex Current photo index from current photostream
     * @param autoAdvance     Autoadvance start/stop
     * @param playMode        Slideshow play mode
     */
    public void start(SlideshowContainer container, List<Photostream> streams, int streamIndex, int streamPhotoIndex,
                      boolean autoAdvance, PlayMode playMode, PhotoIndexChangeListener photoListener) {
        // A new set of listeners is created on each start. Each one wraps this view in a weak
        // reference, so a callback that arrives after the view is gone does nothing.
        mNextImageRunner = new NextImageRunnable(this);
        mPageChangeListener = new PageChangedListener(this);
        mConnectivityListener = new ConnectivityListener(this);
        mNextPageFeedListener = new NextPageFeedListener(this);
        mPhotoFeedListener = new PhotoFeedListener(this);
        mStreamLoadAnnouncer = new StreamLoadAnnouncer(this);
        mPhotoListener = photoListener;

        // The stored preference is in seconds. For example, 5 becomes 5000 ms for the Handler
        // delays.
        mUserImageDuration = DayFramePrefsUtil.getImageDurationPref(getContext()) * 1000;
        mPlayMode = playMode;
        mApp = (DorrarixApp) container.getApp();
        mImageDuration = mUserImageDuration;
        mAutoAdvance = autoAdvance;

        mSlideshowContainer = container;

        L.d(TAG, "AutoAdvance :" + mAutoAdvance);

        // Create photoHandler and stream handling
        mPhotoHandler = new NewSlideshowPhotoHandler(mApp, streams, streamIndex,streamPhotoIndex, playMode, photoListener, mStreamLoadAnnouncer);
        // The photo handler is built first because the stream loader takes it as an argument. Both
        // share the same play mode and announcer.
        mStreamsLoader = new NewSlideshowStreamHandler(mApp, mPhotoHandler, this, playMode, mNextPageFeedListener, mPhotoFeedListener, mStreamLoadAnnouncer);

        // Load current stream if it's not loaded
        Photostream currStream = mPhotoHandler.getCurrentStream();
        // If the current stream is not loaded yet, one placeholder frame is shown. The listener
        // built with TRUE calls initLayouts on the main thread once the stream is populated, and
        // that removes the placeholder before building the full window.
        if (currStream != null && !currStream.isLoaded()) {
            // Add a view that says loading
            FrameLayout view = getDefaultView();
            PhotoView photoView = getEmptyPhotoView();
            view.addView(photoView);
            addView(view);

            L.d(TAG, "start() load current stream :" + currStream.toJson());
            currStream.load(mApp, new PhotoFeedListener(this, Boolean.TRUE));

        } else {
            // Otherwise loading is done - fill the layouts
            initLayouts();
        }
        // Auto advance can start while the current stream is still loading. The first timer tick
        // comes only after the full user duration.
        if (mAutoAdvance) {
            startAutoAdvanceMode();
        }
    }

    /**
     * Only the ShuffleAll mode loads every stream and page up front. Other modes leave loading to
     * the per-page handleStreamLoading call in PageChangedListener.
     */
    protected void loadStreams() {
        if (mPlayMode != null && mPlayMode.equals(PlayMode.ShuffleAll)) {
            mStreamsLoader.loadAllStreamsAndPages();
        }
    }
    /*
        Photo view handling
     */

    /**
     * Returns an empty photo view.
     * @return a {@link PhotoView} without a photo
     */
    protected PhotoView getEmptyPhotoView() {
        // Built with no touch or pause listeners, so taps on an empty page do not toggle the HUD
        // or reset the timer.
        PhotoView view = new PhotoView(mApp, null, null);
        view.setPhoto(mContext, null, false);
        return view;
    }

    /**
     * Removes first image from children
     */
    protected void removeFirstImage() {
        // Dropping the leftmost frame shifts every later frame one place left, so the frame the
        // user is looking at is now at currentPage - 1. For example, after a forward swipe from
        // page 2 to 3 and an append, removing index 0 puts the viewed frame at page 2.
        removeImage(0, getCurrentPage() - 1);
    }

    protected void removeLastImage() {
        // Runs after addPreviousPhoto has inserted a frame at index 0, which shifts the existing
        // frames one place right. The target currentPage + 1 follows that shift, and removing the
        // last frame shifts nothing.
        int index = getChildContainer().getChildCount() - 1;
        removeImage(index, getCurrentPage() + 1);
    }

    /**
     * Recycles the PhotoView and empties its frame before removing the frame from the container,
     * so frames that leave the window do not keep their views. A null child at index is skipped,
     * but removeViewAt still runs.
     */
    protected void removeImage(int index, int scrollIndexAfterRemove) {
        // Kill the element
        FrameLayout view = (FrameLayout) getChildContainer().getChildAt(index);
        if (view != null) {
            PhotoView photoView = (PhotoView) view.getChildAt(0);
            if (photoView != null) {
                photoView.recycle();
            }
            view.removeAllViews();
            view.invalidate();
        }

        // Remove the view
        // Need to unlink scroll listener or snap as we remove views
        // Namely, scroller will still think we're in the last position, but we're not, so it won't let us scroll
        // By removing this scroller, it'll reset the view bounds (sorta!) and let us scroll down, allowing
        // us to correcting the wonky scroll position, at the expense of probably scrolling
        setOnPageChangedListener(null);
        // While the listener is null, the corrective scroll cannot reach PageChangedListener,
        // which would otherwise move the photo index and add and remove frames a second time.
        getChildContainer().removeViewAt(index);
        smoothScrollToPage(scrollIndexAfterRemove); // correct scroll position
        setOnPageChangedListener(mPageChangeListener);
    }

    protected void addNextPhoto() {
        // onPageChanged has already advanced the handler's index, so OFFSET ahead of it is the
        // photo for the new right edge of the window.
        Photo photo = mPhotoHandler.getNextPhoto(OFFSET);
        FrameLayout frame = getDefaultView();
        loadPhoto(frame, photo);
        addView(frame, getChildContainer().getChildCount());
    }

    protected void addPreviousPhoto() {
        // Mirrors addNextPhoto. The index has already been decreased, and the frame goes in at
        // index 0 as the new left edge.
        Photo photo = mPhotoHandler.getPreviousPhoto(OFFSET);
        FrameLayout frame = getDefaultView();
        loadPhoto(frame, photo);
        addView(frame, 0);
    }

    /**
     * Readds the views to container
     */
    protected void initLayouts() {
        // Builds frames in the order previous(2), previous(1), current, next(1), next(2). A null
        // photo still adds a frame, left empty, so the container always ends with 2 * OFFSET + 1
        // children.
        L.d(TAG, "[initLayouts]");
        // remove any children
        getChildContainer().removeAllViews();

        int i = OFFSET;
        while (i > 0) {
            Photo photo = mPhotoHandler.getPreviousPhoto(i);
            addPhotoLayout(photo);
            i--;
        }

        addPhotoLayout(mPhotoHandler.getCurrentPhoto());

        i = 1;
        while (i <= OFFSET) {
            Photo photo = mPhotoHandler.getNextPhoto(i);
            addPhotoLayout(photo);
            i++;
        }

        // The scroll must happen before updateCurrentPhotoView, because that method reads
        // getCurrentPage to find the on-screen frame.
        scrollToPage(OFFSET);

        // update the current photo and update reload the photo layouts based on the scroll position
        updateCurrentPhotoView();

        // Must re-set the listener b/c scrolling the page whilst track the page index
        setOnPageChangedListener(mPageChangeListener);
    }

    /**
     * Reloads photos into the existing frames instead of rebuilding them. The work is posted to
     * the main looper so loader callbacks on other threads can call this. With loadCurrent false,
     * frame OFFSET keeps the photo already on screen. Positions past the current child count are
     * skipped, so with only the placeholder frame just position 0 is refreshed.
     */
    public void reloadLayouts(final boolean loadCurrent) {
        Looper looper = getContext().getMainLooper();
        Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "[reloadLayouts] -" + loadCurrent);
                int j = 0;
                int i = OFFSET;
                while (i > 0) {
                    Photo photo = mPhotoHandler.getPreviousPhoto(i);
                    loadPhoto(j++, photo);
                    i--;
                }

                if (loadCurrent)
                    loadPhoto(j, mPhotoHandler.getCurrentPhoto());

                // j advances even when the current frame is skipped, so the next photos still land
                // at OFFSET + 1 and OFFSET + 2.
                j++;
                i = 1;
                while (i <= OFFSET) {
                    Photo photo = mPhotoHandler.getNextPhoto(i);
                    loadPhoto(j++, photo);
                    i++;
                }
            }
        });
    }

    protected void addPhotoLayout(Photo photo) {
        FrameLayout frame = getDefaultView();
        loadPhoto(frame, photo);
        addView(frame);
    }

    /**
     * Positions outside 0 to childCount - 1 return null without touching any frame.
     */
    protected PhotoView loadPhoto(int position, Photo photo) {
        L.d(TAG, "loadPhoto :" + position + " child :" + getChildContainer().getChildCount());
        if (getChildContainer().getChildCount() > position && position >= 0) {
            FrameLayout view = (FrameLayout) getChildContainer().getChildAt(position);
            return loadPhoto(view, photo);
        }
        return null;
    }

    /**
     * Populates a PhotoView with a Photo;
     */
    protected PhotoView loadPhoto(FrameLayout view, Photo photo) {

        // A null photo leaves the frame empty; the empty view created here is returned but
        // never attached to the frame.
        view.removeAllViews();
        if (photo == null) {
            PhotoView photoView = getEmptyPhotoView();
            return photoView;
        }

        // Each load creates a new PhotoView whose touch and pause listeners point back at this
        // view. The low-memory flag is passed through to setPhoto.
        PhotoView photoView = new PhotoView(mApp, new PhotoViewTouchListener(this), new PauseListener(this));
        photoView.setPhoto(mSlideshowContainer.getContext(), photo, isInLowMemoryState());
        view.addView(photoView);

        // Applies the current HUD state, so frames added after a toggle match the others.
        photoView.toggleSlideshowHUD(mShowSlideshowHUD);

        return photoView;
    }

    /**
     * @return {@code true} if our app has just recovered from a likely OOM
     */
    public boolean isInLowMemoryState() {
        // Traced: the initial value 21 gives false. Right after an OOM the value is 0, which gives
        // true, and it stays true through the 19th load. The 20th load makes the count 20, which
        // gives false.
        boolean inLowMemoryState = mPhotoShownSinceLastOOM < LOW_MEMORY_STATE_THRESHOLD;
        if (inLowMemoryState) {
            L.w(TAG, "** Low memory state **");
        }
        return inLowMemoryState;
    }

    /**
     * Each page gets its own new frame, which holds at most one PhotoView as child 0.
     */
    public FrameLayout getDefaultView() {
        return new FrameLayout(mContext);
    }

    @Override
    public int getChildeCount() {
        return 0;
    }

    protected void updateCurrentPhotoView() {
        updateCurrentPhotoView(getCurrentPage());
    }

    /**
     * The load listener is removed from the previous current view, so only the view on screen
     * reports errors and loads to ImageLoadListener. An index outside the children leaves the
     * handler's view unchanged.
     */
    protected void updateCurrentPhotoView(int index) {
        if (index >= 0 && index < getChildContainer().getChildCount()) {
            if (mPhotoHandler.getCurrentPhotoView() != null)
                mPhotoHandler.getCurrentPhotoView().setOnImageViewLoadListener(null);

            mPhotoHandler.setCurrentPhotoView(getPhotoView(index));

            if (mPhotoHandler.getCurrentPhotoView() != null) {

                mPhotoHandler.getCurrentPhotoView().setOnImageViewLoadListener(
                        new ImageLoadListener(this));

                // If the current photo has an error, skip it
                if (mAutoAdvance && mPhotoHandler.getCurrentPhotoView().isErrorLoading()) {
                    // A view that has already failed is skipped at once, instead of staying on
                    // screen until the next timer tick.
                    scrollToNextImage();
                }
            }
        }
    }

    /*
        Activity lifecycle methods
     */
    /**
     * Call to have the currently shown image handle the activity result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the PhotoView currently tracked by the handler receives the activity result.
        if (mPhotoHandler.getCurrentPhotoView() != null)
            mPhotoHandler.getCurrentPhotoView().onActivityResult(requestCode, resultCode, data);
    }

    /*
        Slideshow HUD
     */

    /**
     * Toggles whether to show the Slideshow HUD
     *
     * @param showHUD Whether to show the HUD
     */
    public void toggleSlideshowHUD(Boolean showHUD) {
        // The stored state is also applied by loadPhoto to frames created later.
        mShowSlideshowHUD = showHUD;
        for (int i = 0; i < getChildContainer().getChildCount(); i++) {
            // Each child is taken to be a FrameLayout whose first child is the PhotoView. Empty
            // frames return null and are skipped.
            PhotoView photoView = (PhotoView) ((FrameLayout) getChildContainer().getChildAt(i)).getChildAt(0);
            if (photoView != null) {
                photoView.toggleSlideshowHUD(mShowSlideshowHUD);
            }
        }
    }

    /**
     * Tells toggles to work
     */
    public void activateSlideshowHUDToggles() {
        // Read by PhotoViewTouchListener.onSingleTapConfirmed.
        mSlideshowTogglesActive = true;
    }

    /**
     * Tells toggles to not work
     */
    public void deactivateSlideshowHUDToggles() {
        mSlideshowTogglesActive = false;
    }


    /*
        Slideshow play/pause/autoadvance methods
    **/

    /**
     * Changes the NewSlideshowSwipeView's play mode
     *
     * @param mode             The new play mode to use
     * @param startAutoAdvance Whether or not to start autoadvance after switching
     */
    public void setPlayMode(PlayMode mode, boolean startAutoAdvance) {
        L.d(TAG, "[setPlayMode] mode :" + mode);
        // mPlayMode is set in start, so this must not run before start. When the mode changes, the
        // neighbours are reloaded under the new mode and the photo on screen is left alone.
        if (!mPlayMode.equals(mode)) {
            mPlayMode = mode;
            mPhotoHandler.setPlayMode(mode);
            reloadLayouts(false);
        }
        // Start auto advance if need be
        if (startAutoAdvance) {
            startAutoAdvanceMode();
        }
    }

    /**
     * Toggles zoom on the current photo
     */
    public void toggleZoom() {
        if (mPhotoHandler != null && mPhotoHandler.getCurrentPhotoView() != null) {
            mPhotoHandler.getCurrentPhotoView().toggleZoom();
        }
    }

    /**
     * Call when the slideshow should be resumed from a paused state.
     */
    public void resume() {
        L.d(TAG, "[resume]");
        // Clears the paused flag and, when auto advancing, posts a new full-length timer before
        // the current view is told it is active again.
        resumeAfterClick();

        if (mPhotoHandler != null && mPhotoHandler.getCurrentPhotoView() != null) {
            if (mPhotoHandler.getCurrentPhotoView() != null) {
                mPhotoHandler.getCurrentPhotoView().onActivated();
            }
        }
    }

    /**
     * Call when the slideshow should be paused.
     */
    public void pause() {
        L.d(TAG, "[pause]");
        // Pause the timer
        mIsPaused = true;
        // Only the pending post is removed. The handler and mAutoAdvance stay, so resumeAfterClick
        // can restart the timer.
        if (mAutoAdvance) {
            pauseAutoAdvanceMode();
        }
    }

    /**
     * Call when we want to fade away the slideshow HUD
     */
    public void fadeHUD() {
        // The current page fades its HUD, while every other page hides it at once.
        mShowSlideshowHUD = false;

        for (int i = 0; i < getChildContainer().getChildCount(); i++) {
            PhotoView photoView = (PhotoView) ((FrameLayout) getChildContainer().getChildAt(i)).getChildAt(0);
            if (photoView != null) {
                if (i == getCurrentPage()) {
                    photoView.fadeHUD();
                } else {
                    photoView.toggleSlideshowHUD(mShowSlideshowHUD);
                }
            }
        }
    }

    public void handleNoConnectionError() {
        L.d(TAG, "handleNoConnectionError");
        // A toast appears on every no-connection error, but the receiver is registered only on the
        // first one until a reconnect unregisters it.
        Util.makeToast(mSlideshowContainer.getContext(), R.string.error_no_connection, 0);

        if (!mConnectivityListenerRegistered) {
            // Listens for the system connectivity-change broadcast; ConnectivityListener reacts
            // only when the attached network info reports CONNECTED.
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            mSlideshowContainer.getContext().registerReceiver(mConnectivityListener, filter);
            mConnectivityListenerRegistered = true;
        }
    }

    private void unregisterConnectivityListener(BroadcastReceiver receiver) {
        if (mConnectivityListenerRegistered) {
            mConnectivityListenerRegistered = false;
            mSlideshowContainer.getContext().unregisterReceiver(receiver);
        }
    }

    public void startAutoAdvanceMode() {
        L.d(TAG, "[startAutoAdvanceMode]");
        // A non-null handler marks the timer as started, so repeated calls do not post a second
        // runnable or call loadStreams again. The first post uses the user duration.
        if (mAutoAdvanceHandler == null) {
            mAutoAdvanceHandler = new Handler();
            mAutoAdvanceHandler.postDelayed(mNextImageRunner, mUserImageDuration);
            mAutoAdvance = true;

            loadStreams();
        }

        // This check runs even when the timer already exists, so calling start again still skips a
        // current view that failed to load.
        if (mPhotoHandler.getCurrentPhotoView() != null && mPhotoHandler.getCurrentPhotoView().isErrorLoading()) {
            scrollToNextImage();
        }
    }

    public void reStartAturoAdvance() {
        // Clearing the handler reference makes startAutoAdvanceMode create a new handler, post the
        // runnable and call loadStreams again.
        mAutoAdvanceHandler = null;
        startAutoAdvanceMode();
    }

    public void pauseAutoAdvanceMode() {
        L.d(TAG, "[pauseAutoAdvanceMode]");
        // Pause the timer
        if (mAutoAdvanceHandler != null)
            mAutoAdvanceHandler.removeCallbacks(mNextImageRunner);
    }

    /**
     * Clearing both the handler and the flag lets a later startAutoAdvanceMode do its full setup
     * again.
     */
    public void stopAutoAdvanceMode() {
        if (mAutoAdvanceHandler != null) {
            // Remove the callback
            mAutoAdvanceHandler.removeCallbacks(mNextImageRunner);
            // Clean up resources
            mAutoAdvanceHandler = null;
            mAutoAdvance = false;
        }
    }

    /**
     * Only turns off stream page loading in the stream loader. The auto advance timer is not
     * touched here.
     */
    public void stop() {
        if (mStreamsLoader != null) {
            mStreamsLoader.setStreamPagesLoadflag(false);
        }
    }

    public void resetAdvanceTimer() {
        resetAdvanceTimer(mUserImageDuration);
    }

    /**
     * Removing the callback before posting keeps at most one advance pending on this handler.
     * Because this creates the handler when it is missing, a later startAutoAdvanceMode sees it as
     * non-null and skips its setup.
     */
    public void resetAdvanceTimer(int time) {
        mImageDuration = time;

        if (mAutoAdvanceHandler == null) {
            mAutoAdvanceHandler = new Handler();
        }

        mAutoAdvanceHandler.removeCallbacks(mNextImageRunner);
        mAutoAdvanceHandler.postDelayed(mNextImageRunner, time);
    }

    /*
     * Reloads the layouts when the photos of the current stream were updated
     */
    protected void handlePhotosChanged(Photostream stream) {
        // Updates to any stream other than the current one do not touch the frames.
        if (mPhotoHandler.getCurrentStream() != null && mPhotoHandler.getCurrentStream().equals(stream)) {
            reloadLayouts(false);
        }
    }

    /**
     * Scrolls to the next image
     */
    public void scrollToNextImage() {
        L.d(TAG, "[scrollToNextImage]");
        smoothScrollToPage(getNextPageIndex());
    }

    protected int getNextPageIndex() {
        // If we're at the last page, warp back to the start
        // Else we scroll to right.
        int index = getCurrentPage() + 1;
        // Wraps to the first frame past the end. For example, with 5 children, page 4 gives 5,
        // which is at least 5, so the result is 0.
        if (index >= getChildContainer().getChildCount()) {
            index = 0;
        }
        return index;
    }

    protected void announcePhotoUpdate(int streamIndex, boolean stopStream) {
        // Reports the handler's current photo index and, when a current stream exists, that index
        // together with the stream id.
        if (mPhotoListener != null) {
            mPhotoListener.onPhotoIndexChanged(mPhotoHandler.getCurrentPhotoIndex());
            if(mPhotoHandler.getCurrentStream()!=null) {
                mPhotoListener.onStreamChanged(mPhotoHandler.getCurrentPhotoIndex(), mPhotoHandler.getCurrentStream().getId());
            }
        }
    }

    public void handleParseError(ParseError error) {
        // Check if it could be caused by OOM
        if (error.getCause() instanceof OutOfMemoryError) {
            L.e(TAG, "Handling out of memory error");
            mPhotoShownSinceLastOOM = 0;
        }
    }

    public void resumeAfterClick() {
        mIsPaused = false;

        // Start the timer
        if (mAutoAdvance) {
            // Restarts the timer at the full user duration rather than continuing what was left of
            // the paused period.
            resetAdvanceTimer();
        }
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public PhotoView getPrevPhotoView(int offset) {
        int page = getCurrentPage();
        // Traced with 5 children: page 3 and offset 1 give 2. Page 1 and offset 1 give 0, which is
        // not greater than 0, so the result is 5 - 1 = 4.
        int index = (page - offset > 0) ? (page - offset) : (getChildContainer().getChildCount() - offset);
        return getPhotoView(index);
    }

    public PhotoView getNextPhotoView(int offset) {
        int page = getCurrentPage();
        // Traced with 5 children: page 2 and offset 1 give 3 because 3 < 4. Page 3 and offset 1
        // fail 4 < 4, so the result is offset - 1 = 0.
        int index = (page + offset < getChildContainer().getChildCount() - 1) ? (page + offset) : (offset - 1);
        return getPhotoView(index);
    }

    public PhotoView getCurrentPhotoView() {
        return getPhotoView(getCurrentPage());
    }

    /**
     * getChildAt returns null for an index out of range, so the cast or dereference throws. Any
     * exception is logged to Crashlytics and null is returned, so callers must handle null.
     */
    public PhotoView getPhotoView(int pageIndex) {
        PhotoView photoView = null;
        try {
            if (getChildContainer().getChildCount() > 0)
                photoView = (PhotoView) ((FrameLayout) getChildContainer().getChildAt(pageIndex)).getChildAt(0);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return photoView;
    }

    /*
        PhotoViewTouchListener
     */
    public static class PhotoViewTouchListener implements PhotoView.OnPhotoViewTouchListener {

        /**
         * A weak reference, so PhotoViews holding this listener do not keep the slideshow view
         * alive.
         */
        protected WeakReference<NewSlideshowSwipeView> mmParent;

        public PhotoViewTouchListener(NewSlideshowSwipeView parent) {
            mmParent = new WeakReference<NewSlideshowSwipeView>(parent);
        }

        /**
         * Scales every page except the current one, then asks the container to update its zoom
         * button.
         */
        public void onLongPressDown() {
            NewSlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                for (int i = 0; i < parent.getChildContainer().getChildCount(); i++) {
                    if (i != parent.getCurrentPage()) {

                        PhotoView photoView = parent.getPhotoView(i);
                        if (photoView != null) {
                            photoView.scale();
                            L.d(TAG, "[LongPressDown]scale photo  at:" + i);
                        }
                    }
                }
                parent.mSlideshowContainer.setZoomButton();
            }
        }

        public void onLongPressUp() {
            NewSlideshowSwipeView parent = mmParent.get();
        }

        /**
         * Every single tap restarts the advance timer while auto advancing, so the photo gets a
         * full duration after the tap.
         */
        public void onSingleTapConfirmed() {
            NewSlideshowSwipeView parent = mmParent.get();
            if (parent != null) {

                L.d(TAG, "Got single tap up in SlideshowSwipeView!");
                // Toggle the Slideshow HUD
                if (parent.mSlideshowTogglesActive) {
                    parent.mSlideshowContainer.toggleSlideshowHUD();
                }
                // Toggle the controls
                else {
                    parent.mSlideshowContainer.toggleBrowserHUD();
                }
                if (parent.mAutoAdvance) {
                    parent.resetAdvanceTimer();
                }
            }
        }

        /**
         * A double tap only logs. It does not reset the timer or change the HUD.
         */
        public void onDoubleTap() {
            NewSlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                L.i(TAG, "Got double tap in SlideshowSwipeView!");
            }
        }
    }

    /*
        PageChangedListener
     */
    protected static class PageChangedListener implements OnPageChangedListener {

        WeakReference<NewSlideshowSwipeView> mmParent;

        public PageChangedListener(NewSlideshowSwipeView parent) {
            mmParent = new WeakReference<NewSlideshowSwipeView>(parent);
        }

        @Override
        public void onPageChanged(int oldPage, int newPage) {
            // Keeps the window at five frames with the current photo in the middle. The old page
            // is deactivated, the index moves, one frame is added and the opposite end is trimmed.
            NewSlideshowSwipeView parent = mmParent.get();
            if (parent != null && parent.mPhotoHandler != null) {

                PhotoView photoView = parent.getPhotoView(oldPage);
                if (photoView != null) {
                    photoView.onDeactivated();
                }

                // Forward: going from page 2 to 3 appends a sixth frame, and removing index 0
                // moves the viewed frame to 2, which is newPage - 1. Backward: going from 2 to 1
                // prepends a frame, moving the viewed frame to 2, which is newPage + 1, and the
                // last frame is removed.
                if (newPage > oldPage) {

                    parent.mPhotoHandler.increasePhotoIndex();
                    parent.addNextPhoto();
                    parent.removeFirstImage();
                    parent.updateCurrentPhotoView(newPage - 1);

                } else {

                    parent.mPhotoHandler.decreasePhotoIndex();
                    parent.addPreviousPhoto();
                    parent.removeLastImage();
                    parent.updateCurrentPhotoView(newPage + 1);
                }

                if (parent.mAutoAdvance) {
                    parent.resetAdvanceTimer();
                    // ShuffleAll loads every stream up front in loadStreams, so per-page stream
                    // loading runs only for the other modes.
                    if (!parent.mPlayMode.equals(PlayMode.ShuffleAll))
                        parent.mStreamsLoader.handleStreamLoading();
                }

                photoView = parent.getCurrentPhotoView();
                if (photoView != null) {
                    photoView.onActivated();
                }

                // Announced after the index, frames and current view are all updated.
                parent.mPhotoHandler.announceUpdate();

                L.d(TAG, "[onPageChanged]total pages :" + parent.getChildContainer().getChildCount() + " currentPage :" + parent.getCurrentPage());
            }
        }

        @Override
        public void onPullDown() {
        }
    }

    protected static class PhotoFeedListener implements Photostream.OnPhotoFeedListener {

        protected WeakReference<NewSlideshowSwipeView> mmParent;
        /**
         * Set only by the two-argument constructor, which start uses with TRUE to rebuild the
         * layouts after the initial stream load.
         */
        protected WeakReference<Boolean> mmResetLayouts;

        public PhotoFeedListener(NewSlideshowSwipeView parent) {
            mmParent = new WeakReference<>(parent);
        }

        public PhotoFeedListener(NewSlideshowSwipeView parent, Boolean resetLayouts) {
            mmParent = new WeakReference<>(parent);
            mmResetLayouts = new WeakReference<>(resetLayouts);
        }

        @Override
        public void onPopulated(Photostream photostream) {
            L.d(TAG, "[PhotoFeedListener]onPopulated :" + photostream.toJson());
            NewSlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                // Listeners built with one argument have no reset reference, so they default to
                // FALSE and never rebuild layouts.
                final Boolean resetLayouts = mmResetLayouts != null ? mmResetLayouts.get() : Boolean.FALSE;
                // Detaches the stream's load listener once it has been populated.
                photostream.removeOnLoadListener();
                parent.mPhotoHandler.setLikeAndComments(photostream);

                // initLayouts changes child views, so it is posted to the main thread rather than
                // run on the callback's thread.
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                final NewSlideshowSwipeView parentView = parent;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resetLayouts) {
                            parentView.initLayouts();
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure() {
            NewSlideshowSwipeView parent = mmParent.get();

            if (parent != null) {
                final Boolean resetLayouts = mmResetLayouts != null ? mmResetLayouts.get() : Boolean.FALSE;
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resetLayouts) {
                        }
                    }
                });
            }
        }

        @Override
        public void onNextPagePopulated(int total) {
        }
    }

    protected static class NextPageFeedListener implements Photostream.OnPhotoFeedListener {

        /**
         * Set through setStream. The page callbacks below call get() on it, so setStream must have
         * run before they fire.
         */
        protected WeakReference<Photostream> mmPhotostream;

        protected WeakReference<NewSlideshowSwipeView> mmParent;

        public NextPageFeedListener(NewSlideshowSwipeView parent) {
            mmParent = new WeakReference<>(parent);
        }

        public void setStream(Photostream stream) {
            mmPhotostream = new WeakReference<>(stream);
        }

        @Override
        public void onPopulated(Photostream stream) {
            NewSlideshowSwipeView parent = mmParent.get();
            if (parent != null && stream != null) {
                parent.mPhotoHandler.setLikeAndComments(stream);
            }
        }

        @Override
        public void onNextPagePopulated(final int size) {
            final NewSlideshowSwipeView parent = mmParent.get();
            final Photostream stream = mmPhotostream.get();

            if (parent != null && stream != null) {
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty page marks the stream's pagination as ended. Otherwise the
                        // frames are reloaded, but only if this stream is the current one.
                        if (size == 0) {
                            L.d(TAG, "[onNextPagePopulated]- 0 images so going to end paginate");
                            stream.setPaginationEnd(true);
                        } else {
                            parent.handlePhotosChanged(stream);
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure() {
            NewSlideshowSwipeView parent = mmParent.get();
            final Photostream stream = mmPhotostream.get();

            if (parent != null && stream != null) {
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        L.d(TAG, "[onFailure] - make paging end and load next stream");
                        // A failed page load also ends pagination for this stream, so it is not
                        // retried here.
                        stream.setPaginationEnd(true);
                    }
                });
            }
        }
    }

    /**
     * Passed to both the photo handler and the stream loader in start. The two callbacks run only
     * while the view is still reachable.
     */
    public static class StreamLoadAnnouncer implements LoadAnnouncer {

        WeakReference<NewSlideshowSwipeView> mParent;

        public StreamLoadAnnouncer(NewSlideshowSwipeView parent) {
            mParent = new WeakReference<>(parent);
        }

        @Override
        public void loadAllStreamWithPages() {
            NewSlideshowSwipeView parent = mParent.get();
            if (parent != null) {
                parent.mStreamsLoader.loadAllStreamsAndPages();
            }
        }

        @Override
        public void reloadLayouts() {
            NewSlideshowSwipeView parent = mParent.get();
            if (parent != null) {
                // Passes false, so the photo on screen is not reloaded while its neighbours
                // refresh.
                parent.reloadLayouts(false);
            }
        }
    }

    /*
        Image load listener
     */
    protected static class ImageLoadListener implements NetworkImageView.OnImageLoadListener {

        protected WeakReference<NewSlideshowSwipeView> mmParent;

        public ImageLoadListener(NewSlideshowSwipeView parent) {
            mmParent = new WeakReference<NewSlideshowSwipeView>(parent);
        }

        @Override
        public void onError(VolleyError e) {
            NewSlideshowSwipeView parent = mmParent.get();

            if (parent != null) {
                // No-connection errors start listening for reconnects, and parse errors are
                // checked for an OOM cause. While auto advancing, the failed photo is then skipped
                // and the timer restarted, so the next photo gets a full duration.
                if (e instanceof NoConnectionError) {
                    parent.handleNoConnectionError();
                } else if (e instanceof ParseError) {
                    parent.handleParseError((ParseError) e);
                }

                if (parent.mAutoAdvance) {
                    parent.mImagesSkipped++;
                    parent.scrollToNextImage();
                    parent.resetAdvanceTimer();
                }
            }
        }

        @Override
        public void onImageLoaded() {
            NewSlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                // Reset images skipped
                parent.mImagesSkipped = 0;
                // Each successful load moves the counter toward the threshold that ends low-memory
                // state.
                parent.mPhotoShownSinceLastOOM++;
            }
        }

        @Override
        public void onImageRemoved() {
        }
    }

    /*
        Connectivity Listener
     */
    public static class ConnectivityListener extends BroadcastReceiver {

        WeakReference<NewSlideshowSwipeView> mParent;

        public ConnectivityListener(NewSlideshowSwipeView parent) {
            mParent = new WeakReference<NewSlideshowSwipeView>(parent);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            NewSlideshowSwipeView parent = mParent.get();

            if (parent != null) {
                L.d(TAG, "Network connectivity change");
                if (intent.getExtras() != null) {
                    // The connectivity broadcast carries the network state under this extra key.
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get("networkInfo");
                    // Only a change to CONNECTED reloads the photos and restarts auto advance if it
                    // was on.
                    // handleNoConnectionError registers this receiver once; it is unregistered on connect.
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        L.i(TAG, "Network " + ni.getTypeName() + " connected");
                        parent.unregisterConnectivityListener(this);
                        parent.reloadLayouts(false);
                        if (parent.mAutoAdvance) {
                            parent.reStartAturoAdvance();
                        }
                    }
                }
                // A noConnectivity extra only leads to a log line. The receiver stays registered
                // until a later CONNECTED broadcast arrives.
                if (intent.getExtras() != null && intent.getExtras().getBoolean("noConnectivity", Boolean.FALSE)) {
                    L.d(TAG, "There's no network connectivity");
                }
            }
        }
    }

    /**
     * Posted by the auto advance Handler. Each run either grants the current photo one more period
     * or scrolls forward, and the resulting page change posts the next run through
     * resetAdvanceTimer.
     */
    protected static class NextImageRunnable implements Runnable {

        protected WeakReference<NewSlideshowSwipeView> mmParent;

        public NextImageRunnable(NewSlideshowSwipeView slideShowView) {
            mmParent = new WeakReference<NewSlideshowSwipeView>(slideShowView);
        }

        @Override
        public void run() {
            NewSlideshowSwipeView parent = mmParent.get();

            // Does nothing when no PhotoView is on the current page, and posts nothing, so the
            // timer stops until something resets it.
            if (parent != null && parent.getCurrentPhotoView() != null) {
                // Make sure the handler tracks the current photo view
                if (parent.mPhotoHandler.getCurrentPhotoView() == null) {
                    parent.updateCurrentPhotoView();
                }

                // A photo still loading without error gets RETRY_COUNT extra durations (one with
                // RETRY_COUNT = 1). After that, or on error or load, the slideshow advances.
                // mNextLoadRetry is reset on each advance, so every photo gets its retry.
                if (parent.mPhotoHandler.getCurrentPhotoView() != null
                        && !parent.mPhotoHandler.getCurrentPhotoView().isErrorLoading()
                        && !parent.mPhotoHandler.getCurrentPhotoView().isLoaded()
                        && parent.mNextLoadRetry < RETRY_COUNT) {
                    parent.mNextLoadRetry++;
                    parent.resetAdvanceTimer();
                } else {
                    parent.mNextLoadRetry = 0;
                    parent.scrollToNextImage();
                }
            }
        }
    }


    /*
        On Pause Listener
    */
    public static class PauseListener implements PhotoDetailsView.OnPauseListener {

        /**
         * Attached to every PhotoView through loadPhoto, so the photo details view can pause and
         * resume the slideshow.
         */
        protected WeakReference<NewSlideshowSwipeView> mmParent;

        public PauseListener(NewSlideshowSwipeView parent) {
            mmParent = new WeakReference<NewSlideshowSwipeView>(parent);
        }

        @Override
        public void onPause() {
            NewSlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                L.d("[PauseListener.pause()]");
                parent.pause();
            }
        }

        @Override
        public void onResume() {
            NewSlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                L.d("[PauseListener] onResume()");
                // Unlike resume(), this restarts the timer without calling onActivated on the
                // current photo view.
                parent.resumeAfterClick();
            }
        }
    }
}
