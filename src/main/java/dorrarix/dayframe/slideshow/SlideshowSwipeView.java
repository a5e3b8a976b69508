/*
 * Drives a photo slideshow on a horizontal pager whose frames are filled from a
 * SlideshowPhotoHandler that tracks the current stream and photo index. start() must run first: it
 * builds the handler, the stream loader and the listener objects the other methods use, then fills
 * the frames directly or after the current stream loads. Each settled swipe shifts the handler's
 * index, adds a frame at the side moved toward, drops one from the other side and re-centres the
 * strip. Auto advance posts a runnable on a Handler that scrolls one page forward. Image load
 * errors, connectivity changes and stream feed callbacks reach the view through nested listeners
 * that hold it only by weak reference.
 */
package dorrarix.dayframe.slideshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.playmode.PlayModeBase;
import dorrarix.dayframe.slideshow.playmode.PlayModeState;
import dorrarix.dayframe.view.PhotoDetailsView;
import dorrarix.dayframe.view.PhotoView;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.model.Photo;
import dorrarix.ui.HorizontalSwipeView;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/** 
 * This slide show swipe view holds 5 image views
 * 2 previous photos, current photo, and  2 next ones
 * As you swipe, a page is removed at one end and a new one is added at the other,
 * keeping the current image in the middle.
 * If an image couldn't be loaded, auto advance will not stop at it. 
 * 
 * A PhotoIndexChangeListener instance needs to be passed in to receive 
 * photo index and photo stream change event.
 */
public class SlideshowSwipeView extends DFHorizontalSwipeView implements ISlideshow {
    
    /**
     * isInLowMemoryState() stays true until this many images have loaded since the last
     * out-of-memory parse error.
     */
    public static final int LOW_MEMORY_STATE_THRESHOLD = 20;
    /**
     * Starts one above the threshold, so the view is not in the low-memory state until
     * handleParseError resets this to 0. ImageLoadListener.onImageLoaded adds one for each image
     * that loads.
     */
    protected int mPhotoShownSinceLastOOM = LOW_MEMORY_STATE_THRESHOLD + 1;
    
    /**
     * Milliseconds, because it is passed straight to Handler.postDelayed; start() sets it from the
     * preference in seconds times 1000.
     */
    protected int mImageDuration;
    protected int mMinImageDuration;
    protected PlayModeState mPlayMode;
    /**
     * Null until auto advance starts and again after stopAutoAdvanceMode; startAutoAdvanceMode
     * only posts the first runnable when this is null.
     */
    protected Handler mAutoAdvanceHandler;
    protected Runnable mNextImageRunner;
    protected HorizontalSwipeView.OnPageChangedListener mPageChangeListener;
    protected int mCurrentPhotoIndex = 0;
    protected boolean mAutoAdvance = false;
    protected boolean mCasting = false;
    protected PhotoAPIManager mPhotoAPIManager;
    protected PhotoApp mApp;
    protected Photostream.OnPhotoFeedListener mPhotoFeedListener;
    protected NextPageFeedListener mNextPageFeedListener;
    protected boolean mIsPaused = false;
    protected SlideshowStreamHandler mStreamsLoader;
    protected boolean mShowSlideshowHUD = false;
    protected boolean mSlideshowTogglesActive = false;
    /**
     * Number of extra durations already spent waiting for the current image to load;
     * NextImageRunnable compares it to RETRY_COUNT and clears it when it moves on.
     */
    protected int mNextLoadRetry = 0;
    protected SlideshowPhotoHandler mPhotoHandler;
    protected ConnectivityListener mConnectivityListener;
    protected boolean mConnectivityRegistered = false;
    protected SlideshowContainer mSlideshowContainer;
    protected PhotoIndexChangeListener mPhotoListener;
    /**
     * Raised for each load error while auto advancing and set back to 0 by the next successful
     * load.
     */
    protected int mImagesSkipped = 0;
    public static final int IMAGES_SKIPPED_LIMIT = 5;
    /**
     * With 1, an image still loading at the first tick gets one more full duration before it is
     * skipped.
     */
    public static final int RETRY_COUNT = 1;
    protected LoadAnnouncer mStreamLoadAnnouncer;

    /**
     * Frames kept on each side of the current one, so the strip holds 2 * OFFSET + 1 = 5 frames
     * and the current photo sits at index OFFSET.
     */
    public static final int OFFSET = 2;
    public static final int DEFAULT_STREAM_LOAD_DIFF = 1;
    public static final int DEFAULT_NEXT_STREAM_LOADING_OFFSET = 10;
    
    public SlideshowSwipeView(Context context) {
        this(context, null);
    }

    public SlideshowSwipeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public SlideshowSwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public int getChildeCount() {
        return 0;
    }
    
    public void activateSlideshowHUDToggles() {
        mSlideshowTogglesActive = true;
    }
    
    /**
     * Used after a forward swipe: the photo OFFSET places ahead of the new current one goes into a
     * new frame at the end. The strip holds six frames until removeFirstImage drops one.
     */
    protected void addNextPhoto() {
        Photo nextPhoto = mPhotoHandler.getNextPhoto(OFFSET);
        
        FrameLayout layout = getDefaultView();
        loadPhoto(layout, nextPhoto);
        // Inserting at the current child count appends the frame after the last one.
        addView(layout, getChildContainer().getChildCount());
    }  
    
    /**
     * Creates new photo layout, either empty or loaded.
     * @param photo
     */
    protected void addPhotoLayout(Photo photo) {
        FrameLayout layout = getDefaultView();
        loadPhoto(layout,  photo);
        addView(layout);
    }
     
    /**
     * Used after a backward swipe; inserting at index 0 moves every existing frame one place right
     * until removeLastImage re-centres the strip.
     */
    protected void addPreviousPhoto() {
        Photo prevPhoto = mPhotoHandler.getPreviousPhoto(OFFSET);
        
        FrameLayout layout = getDefaultView();
        loadPhoto(layout, prevPhoto);
        addView(layout, 0);
    }
    
    /**
     * The listener gets the handler's current index, and also the stream key when the handler has
     * a current stream; nothing is sent when no listener was passed to start().
     */
    protected void announcePhotoUpdate(int index, boolean moveToPhoto) {
        if (mPhotoListener != null) {
            mPhotoListener.onPhotoIndexChanged(mPhotoHandler.getCurrentPhotoIndex());

            if (mPhotoHandler.getCurrentStream() != null)  {
                mPhotoListener.onStreamChanged(mPhotoHandler.getCurrentPhotoIndex(),  mPhotoHandler.getCurrentStream()
                        .getKey());
            }                        
        }
    }
    
    
    public void deactivateSlideshowHUDToggles() {
        mSlideshowTogglesActive = false;
    }
    
    /**
     * Clears the HUD flag first, so frames loaded later are built without the HUD. The frame on
     * the current page fades its HUD; every other frame hides it at once.
     */
    public void fadeHUD() {
        mShowSlideshowHUD = false;
        for (int i = 0; i < getChildContainer().getChildCount(); i++) {
            FrameLayout layout = (FrameLayout)getChildContainer().getChildAt(i);
            // A frame whose photo was null has no children, so getChildAt(0) gives null and the
            // frame is skipped.
            PhotoView v = (PhotoView) layout.getChildAt(0);
            if (v != null) {
                if (i == getCurrentPage()) {
                    v.fadeHUD();
                } else {
                    v.toggleSlideshowHUD(mShowSlideshowHUD);
                }
            }
        }
    }
    
    public Photo getCurrentPhoto() {
        // Null before start() has created the photo handler.
        return mPhotoHandler != null ? mPhotoHandler.getCurrentPhoto() : null;
    }
    
    public PhotoView getCurrentPhotoView() {
        return getPhotoView(getCurrentPage());
    }
    
    public FrameLayout getDefaultView() {
        FrameLayout layout = new FrameLayout(mContext);
        return layout;
    }
    
    protected PhotoView getEmptyPhotoView() {
        // Built with no touch or pause listener and no photo; used as a placeholder view.
        PhotoView v = new PhotoView(mApp, mPhotoAPIManager, null, null);
        v.setPhoto(mContext, null, false);
        return v;
    }
    
    /**
     * 0, 1, 2, 3, 4 - total 5, current page is 2, next page is 3
     */
    protected int getNextPageIndex() {
        // Wraps to 0 past the last frame: with five frames, page 2 gives 3 and page 4 gives 0.
        int next = getCurrentPage() + 1;
        if (next >= getChildContainer().getChildCount()) {
            next = 0;
        }
        return next;
    }
    
    public PhotoView getNextPhotoView(int offset) {        
        int currentPage = getCurrentPage();
        // With five frames and current page 2, offset 1 gives 3 < 4, so page 3 is used; when the
        // sum reaches the last index, page offset - 1 is used instead.
        if (currentPage + offset < getChildContainer().getChildCount() -1) {
            currentPage += offset;
        } else {
            currentPage = offset -1;
        }
        return getPhotoView(currentPage);
    }
    
    public PhotoView getPhotoView(int index) {
        PhotoView v = null;
        // An out-of-range index makes getChildAt return null and the cast or dereference throws;
        // the exception is logged and null returned, as for an empty frame or an empty strip.
        try {
            if (getChildContainer().getChildCount() > 0) {
                FrameLayout l = (FrameLayout)getChildContainer().getChildAt(index);
                v = (PhotoView) l.getChildAt(0);
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return v;
    }
    
    public PhotoView getPrevPhotoView(int offset) {
        int currentPage = getCurrentPage();
        // With current page 2, offset 1 gives page 1; offset 2 gives 0, which fails the test, so
        // with five frames page 5 - 2 = 3 is used.
        if (currentPage - offset > 0) {
            currentPage = currentPage - offset;
        } else {
            currentPage = getChildContainer().getChildCount() - offset;
        }
        return getPhotoView(currentPage);
    }
    
    public void handleNoConnectionError() {
        L.d();
        
        // Listen for network connectivity changes
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registers once until the network reconnects, when the receiver unregisters itself.
        if (!mConnectivityRegistered) {
            // Registered on the container's context, the same context ConnectivityListener
            // unregisters from once the network is back.
            mSlideshowContainer.getContext().registerReceiver(mConnectivityListener, filter);
            mConnectivityRegistered = true;
        }
    }
    
    /**
     * Only a parse error caused by OutOfMemoryError counts. Setting the counter to 0 keeps
     * isInLowMemoryState() true for the next 20 successful loads, and loadPhoto passes that state
     * to each new PhotoView.
     */
    public void handleParseError(ParseError error) {
        if (error.getCause() instanceof OutOfMemoryError) {
            L.e("Handling out of memory error");
            mPhotoShownSinceLastOOM = 0;
        }
    }
    
    /**
     * Only reload the photo layouts if the changed stream is the current one.
     * @param stream
     */
    protected void handlePhotosChanged(final Photostream stream) {
        if (mPhotoHandler.getCurrentStream() != null) {        
            if (mPhotoHandler.getCurrentStream().equals(stream)) {
                reloadLayouts(false);
            }
        }
    }
    
    protected void initLayouts() {
        L.d();
        
        // Drops every frame, including the placeholder start() adds while the current stream
        // loads.
        getChildContainer().removeAllViews();
        
        // 0, 1
        for (int i = OFFSET; i > 0; i--) {
            // Counting i down from OFFSET puts the photo two places back at index 0 and the one
            // just before the current photo at index 1.
            Photo photo = mPhotoHandler.getPreviousPhoto(i);
            addPhotoLayout(photo);
        }
        
        // 2
        Photo photo = mPhotoHandler.getCurrentPhoto();
        addPhotoLayout(photo);
        
        // 3, 4 
        for (int j = 1; j <= (OFFSET); j++) {
            photo =  mPhotoHandler.getNextPhoto(j);
            addPhotoLayout(photo);
        }
                
        // init state        
        L.d();
        // The page listener is attached only after the strip has been scrolled to the middle frame
        // and the handler given that frame's view.
        scrollToPage(OFFSET);  
        
        updateCurrentPhotoView();
        setOnPageChangedListener(mPageChangeListener);
    }
    
    public boolean isInLowMemoryState() {
        // Example: at the initial value 21 this is false; just after an out-of-memory error it is
        // 0 and stays true until the counter reaches 20.
        boolean state = mPhotoShownSinceLastOOM < LOW_MEMORY_STATE_THRESHOLD ? true: false;
        
        if (state) {
            L.w("** Low memory state **");
        }
        return state;
    }
    
    public boolean isPaused() {
        return mIsPaused;
    }

    
    /**
     * Rebuilds an existing frame in place. Positions outside the current children are skipped and
     * give null, so reloadLayouts can run against a strip with fewer than five frames.
     */
    protected PhotoView loadPhoto(int pos, Photo photo) {
        L.d("position: %d, getChildContainer().getChildCount(): %d", pos, getChildContainer().getChildCount());
        
        PhotoView v = null;
        if (getChildContainer().getChildCount() > pos && pos >= 0) {
            FrameLayout layout = (FrameLayout)getChildContainer().getChildAt(pos);
            v = loadPhoto(layout, photo);
        } 
        return v;
    }
    
    protected PhotoView loadPhoto(FrameLayout layout, Photo photo) {
        PhotoView v;
        // For a null photo, an empty PhotoView is built but never added to the frame, and the
        // frame is left empty. Only a real photo adds new contents to the frame.
        layout.removeAllViews();
        if (photo == null) {
            v = getEmptyPhotoView();
        } else {
            // Both listeners hold this view by weak reference, so the PhotoView does not keep the
            // slideshow alive.
            v = new PhotoView(mApp, mPhotoAPIManager, new PhotoViewTouchListener(this),
                    new PauseListener(this));
            v.setPhoto(mSlideshowContainer.getContext(), photo, isInLowMemoryState());  
            layout.addView(v);
            // New frames take the HUD state last set by toggleSlideshowHUD or fadeHUD, so a HUD
            // that is shown stays shown while swiping.
            v.toggleSlideshowHUD(mShowSlideshowHUD);
        }        
        return v;
    }
    
    protected void loadStreams() {
        // only shuffle all mode needs to load all streams
        if (mPlayMode != null && mPlayMode.equals(PlayModeState.ShuffleAll)) {
            mStreamsLoader.loadAllStreamsAndPages();            
        } 
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {      
        // Forwards the activity result to the handler's current PhotoView, if it has one.
        if (mPhotoHandler.getCurrentPhotoView() != null) {
            mPhotoHandler.getCurrentPhotoView().onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Only the pending advance is removed; the handler and mAutoAdvance are kept, so resume or
     * resumeAfterClick can restart the timer.
     */
    public void pause() {
        L.d();
        mIsPaused = true;
        
        if (mAutoAdvance) {
            pauseAutoAdvanceMode();
        }
    }
    
    public void pauseAutoAdvanceMode() {
        L.d();
        if (mAutoAdvanceHandler != null) {
            // The handler stays non-null after this, so startAutoAdvanceMode would not post again;
            // resetAdvanceTimer is what reposts.
            mAutoAdvanceHandler.removeCallbacks(mNextImageRunner);
        }
    }
    
    /**
     * Drops the current auto advance handler without removing its callbacks
     * and starts auto advance again.
     */
    public void reStartAturoAdvance() {
        // Clearing the reference lets startAutoAdvanceMode take its creation branch, which posts
        // the runnable after mMinImageDuration and runs loadStreams again.
        mAutoAdvanceHandler = null;
        startAutoAdvanceMode();
    }
    
    public void reloadLayouts(final boolean reloadIndex) {
        Looper looper = getContext().getMainLooper();
        Handler handler = new Handler(looper);
        
        // Posted to the main looper so feed and connectivity callbacks on other threads can ask
        // for a reload; the handler's photos are read when the runnable runs, not when it is
        // posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                L.d("loadCurrent: %s", reloadIndex);
                int pos = 0;
                // Positions 0 and 1 get the photos two and one places back, the same order
                // initLayouts uses.
                for (int i = OFFSET; i > 0; i--) { 
                    Photo photo = mPhotoHandler.getPreviousPhoto(i);
                    loadPhoto(pos, photo);
                    pos++;
                }
                if (reloadIndex) {
                    loadPhoto(pos, mPhotoHandler.getCurrentPhoto());
                }
                // Moves past position 2 even when the current frame is not reloaded, so the next
                // photos still land at positions 3 and 4.
                pos++;
                
                for (int j = 1; j <= OFFSET; j++) {
                    Photo photo = mPhotoHandler.getNextPhoto(j);
                    loadPhoto(pos, photo);
                    pos++;
                }
            }
        });
        
    }
    
    protected void removeFirstImage() {
        L.d();
        // Removing index 0 shifts every frame one place left, hence the current page minus one:
        // after swiping from page 2 to 3, the new current frame moves to index 2 and the strip
        // scrolls there.
        removeImage(0, getCurrentPage() - 1);
    }
    
    /**
     * Recycles the frame's PhotoView before dropping the frame. The page listener is detached
     * while the frame is removed and the strip re-centred, then reattached, because
     * PageChangedListener itself calls this method and a page change reported by this scroll would
     * shift the photo index again.
     */
    protected void removeImage(int index, int currentIndex) {
        FrameLayout layout = (FrameLayout)getChildContainer().getChildAt(index);
        if (layout != null) {
            PhotoView v = (PhotoView)layout.getChildAt(0);
            if (v != null) {
                v.recycle();
            }
            layout.removeAllViews();
            layout.invalidate();
        }
        setOnPageChangedListener(null);
        getChildContainer().removeViewAt(index);
        L.d();
        smoothScrollToPage(currentIndex);
        setOnPageChangedListener(mPageChangeListener);
    }
    
    protected void removeLastImage() {
        L.d();
        // After a backward swipe from page 2 to 1, addPreviousPhoto has moved the reached frame to
        // index 2; with the current page still 1, the strip scrolls to 1 + 1 = 2 once the sixth
        // frame at index 5 is removed.
        removeImage(getChildContainer().getChildCount() - 1, getCurrentPage() + 1);
    }    
         
    public void resetAdvanceTimer() {
        // Every call through this overload waits the full minimum duration from the preference.
        resetAdvanceTimer(mMinImageDuration);
    }
    
    public void resetAdvanceTimer(int duration) {
        mImageDuration = duration;
        
        if (mAutoAdvanceHandler == null) {
            // Handler() binds to the Looper of the calling thread.
            mAutoAdvanceHandler = new Handler();
        }
        // Removing first leaves at most one pending next-image runnable on this handler, so
        // repeated resets push the advance back instead of stacking advances.
        mAutoAdvanceHandler.removeCallbacks(mNextImageRunner);
        mAutoAdvanceHandler.postDelayed(mNextImageRunner, mImageDuration);
    }
    
    public void resume() {
        L.d();
        // Clears the paused flag and, when auto advancing, restarts the timer before the current
        // PhotoView is activated again.
        resumeAfterClick();
        
        if (mPhotoHandler != null 
                && mPhotoHandler.getCurrentPhotoView() != null 
                && mPhotoHandler.getCurrentPhotoView() != null) {
            mPhotoHandler.getCurrentPhotoView().onActivated();
        }
    }
    
    /**
     * Unlike resume(), this does not reactivate the current PhotoView; PauseListener.onResume uses
     * it.
     */
    public void resumeAfterClick() {
        mIsPaused = false;        
        
        if (mAutoAdvance) {
            resetAdvanceTimer();
        }
    }

    public void scrollToImage(String photoId) {
        L.d("photoId: %s", photoId);
        
        // Three cases: the photo is next, so the strip scrolls one page and the page listener
        // rotates the frames; it is current, so nothing happens; otherwise the handler is
        // repositioned at that photo and all five frames, the current one included, are reloaded.
        Photo next = mPhotoHandler.getNextPhoto(1);
        if (next != null) {
            L.d("next photo: %s", next.getUniqueId());
            if (next.getUniqueId().equals(photoId)) {
                L.d("photo matches next image, scrolling to next");
                scrollToNextImage();
                return;
            }
        } else {
            L.e("nextPhoto is null");
        }
        
        Photo current = mPhotoHandler.getCurrentPhoto();
        L.d("current photo: %s", current.getUniqueId());
        if (current.getUniqueId().equals(photoId)) {
            L.d("photo matches current  image, doing nothing");                        
        } else {
            L.d("image doesn't match next or current, attempting to reset");
            mPhotoHandler.setPlayMode(mPlayMode, photoId);
            reloadLayouts(true);
        }
    }
    
    protected void scrollToNextImage() {
        L.d();
        L.d();
        // The animated scroll triggers PageChangedListener, which moves the handler's index,
        // rotates the frames and, when auto advancing, restarts the timer.
        smoothScrollToPage(getNextPageIndex());
    }
    
    public void setPhotoApiManager(PhotoAPIManager p) {
        mPhotoAPIManager = p;
    }
    
    public PlayModeBase setPlayMode(PlayModeState playModeState,  boolean autoAdvance, boolean casting) {
        L.d("playMode: %s", playModeState);
        
        try { 
            // Handler and side frames are reset only when the mode differs from the current one;
            // auto advance and casting are started below whether or not it changed.
            if (mPlayMode == null || !mPlayMode.equals(playModeState)) {
                mPlayMode = playModeState;
                mPhotoHandler.setPlayMode(mPlayMode);
                reloadLayouts(false);
            }
        } catch (Exception e) {
            ExceptionLogger.log("startAutoAdvance", "" + autoAdvance);
            ExceptionLogger.log("startCasting", "" + casting);
            ExceptionLogger.log(e);
        }
        
        if (autoAdvance) {
            startAutoAdvanceMode();
        }
        
        if (casting) {
            startCastingMode();
        }

        // Gives the handler's play mode object, not the state passed in.
        return mPhotoHandler.getPlayMode();
    }    
    
    public void start(SlideshowContainer container, List<Photostream> streamsSubList, String photoId, 
            int streamIndex, int photoIndex, boolean autoAdvance, PlayModeState playMode, PhotoIndexChangeListener photoListener) {
        // Listeners are created first because the photo handler and the stream loader receive them
        // in their constructors.
        mNextImageRunner = new NextImageRunnable(this);
        mPageChangeListener = new PageChangedListener(this);
        mConnectivityListener = new ConnectivityListener(this);
        mNextPageFeedListener = new NextPageFeedListener(this);
        mPhotoFeedListener = new PhotoFeedListener(this);
        mStreamLoadAnnouncer = new StreamLoadAnnouncer(this);
        mPhotoListener = photoListener;
        
        // The preference is in seconds: a value of 5 gives 5000 ms.
        mMinImageDuration = DayFramePrefsUtil.getSlideshowImageDurationPref(getContext()) * 1000;
        mPlayMode = playMode;
        mApp = container.getApp();
        mImageDuration = mMinImageDuration;
        mAutoAdvance = autoAdvance;
        mSlideshowContainer = container;
        L.d("AutoAdvance: %s", mAutoAdvance);
        
        // With no photo id the handler starts from the given stream and photo indexes; otherwise
        // it starts at the photo with that id.
        if (photoId == null) {
            mPhotoHandler = new SlideshowPhotoHandler(mApp, streamsSubList, streamIndex, photoIndex, playMode, photoListener,  mStreamLoadAnnouncer );
        } else {
            mPhotoHandler = new SlideshowPhotoHandler(mApp, streamsSubList, photoId, playMode, photoListener, mStreamLoadAnnouncer);
        }
             
        mStreamsLoader = new SlideshowStreamHandler(mApp, mPhotoHandler, this, playMode, mNextPageFeedListener, mPhotoFeedListener, mStreamLoadAnnouncer);
        
        // make sure current stream is loaded 
        Photostream stream = null;
        // If finding the current stream throws, the inputs are logged and stream stays null, so
        // the frames are built at once from whatever the handler holds.
        try {
            stream = mPhotoHandler.getCurrentStream();
        } catch (Exception e) {
            ExceptionLogger.log("streamIndex", streamIndex);
            ExceptionLogger.log("streamPhotoIndex", photoIndex);
            ExceptionLogger.log("photoId", photoId);
            ExceptionLogger.log(e);
        }
        // A stream that has not loaded yet gets a single placeholder frame holding an empty
        // PhotoView; the five frames are built later by PhotoFeedListener.
        if (stream != null && !stream.isLoaded()) {
            FrameLayout frame = getDefaultView();
            PhotoView photoView = getEmptyPhotoView();      
            frame.addView(photoView);
            addView(frame);
            
            L.d("load current stream: %s", stream.toJson());
            // The true argument is boxed to the Boolean.TRUE constant, so the listener's weak
            // reference to it stays set, and onPopulated posts initLayouts, which replaces the
            // placeholder.
            stream.load(mApp, new PhotoFeedListener(this, true));
        } else {
            initLayouts();
        }  
                
        
        // On the first start the handler is still null, so this posts the first advance and, in
        // ShuffleAll mode, starts loading every stream.
        if (mAutoAdvance) {
            startAutoAdvanceMode();
        }       
    }
    
    public void startAutoAdvanceMode() {
        L.d();

        // Only the first call after stopAutoAdvanceMode or reStartAturoAdvance posts the runnable
        // and loads streams; later calls only run the error check below.
        if (mAutoAdvanceHandler == null) {
            mAutoAdvanceHandler = new Handler();                    
            mAutoAdvanceHandler.postDelayed(mNextImageRunner, mMinImageDuration);
            mAutoAdvance = true;
            loadStreams();            
        } 
        // If the current image has already failed to load, the slideshow moves on at once instead
        // of waiting a full duration.
        if (mPhotoHandler.getCurrentPhotoView() != null &&mPhotoHandler.getCurrentPhotoView().isErrorLoading()) {
            L.d();
            scrollToNextImage();
        }
    }
    
    public void startCastingMode() {
        //TODO: Implement.
    }
    
    public void stop() {
        // Only stops the stream loader from loading more pages; the auto advance timer is left
        // running.
        if (mStreamsLoader != null) {
            mStreamsLoader.setStreamPagesLoadflag(false);
        }
    }
    
    public void stopAutoAdvanceMode() {
        // Does nothing when no handler exists, and then mAutoAdvance is left unchanged. Clearing
        // the handler lets a later startAutoAdvanceMode post again.
        if (mAutoAdvanceHandler != null) {
            mAutoAdvanceHandler.removeCallbacks(mNextImageRunner);
            mAutoAdvanceHandler = null;
            mAutoAdvance = false;
        }
    }
    
    public void toggleSlideshowHUD(Boolean show) {
        // Kept so frames built later by loadPhoto take the same HUD state.
        mShowSlideshowHUD = show;
        
        for (int i = 0; i < getChildContainer().getChildCount(); i++) {
            FrameLayout layout = (FrameLayout)getChildContainer().getChildAt(i);
            PhotoView v = (PhotoView) layout.getChildAt(0);
            if (v != null) {
                v.toggleSlideshowHUD(mShowSlideshowHUD);
            }
        }
    }
    
    public void toggleZoom() {
        // Zoom applies only to the handler's current PhotoView; it does nothing before start() or
        // while no frame is current.
        if (mPhotoHandler != null && mPhotoHandler.getCurrentPhotoView() != null) {
            mPhotoHandler.getCurrentPhotoView().toggleZoom();
        }
    }    
    
    protected void updateCurrentPhotoView() {
        updateCurrentPhotoView(getCurrentPage());
    }
    
    /**
     * Pages outside the strip are ignored. The previous current view loses its load listener, so
     * its late load results no longer count toward skipping or the memory counter.
     */
    protected void updateCurrentPhotoView(int currentPage) {
        if (currentPage >= 0 && currentPage < getChildContainer().getChildCount()) {
            if (mPhotoHandler.getCurrentPhotoView() != null) {
                mPhotoHandler.getCurrentPhotoView().setOnImageViewLoadListener(null);
            }
            
            mPhotoHandler.setCurrentPhotoView(getPhotoView(currentPage));
            if (mPhotoHandler.getCurrentPhotoView() != null) {
                mPhotoHandler.getCurrentPhotoView().setOnImageViewLoadListener(new ImageLoadListener(this));
                // A view that has already failed to load never calls onError again, so it is
                // skipped here when auto advancing.
                if (mAutoAdvance && mPhotoHandler.getCurrentPhotoView().isErrorLoading()) {
                    L.d();
                    scrollToNextImage();
                }
            }
        }
    }
    
    /**
     * Passed to each PhotoView; a pause from the view stops auto advance, and a resume restarts
     * the timer through resumeAfterClick.
     */
    public static class PauseListener implements PhotoDetailsView.OnPauseListener {
        protected WeakReference<SlideshowSwipeView> mmParent;
        
        public PauseListener(SlideshowSwipeView parent) {
            mmParent = new WeakReference<SlideshowSwipeView>(parent);
        }
        @Override
        public void onPause() {
            SlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                L.d();
                parent.pause();
            }
        }
        
        @Override
        public void onResume() {
            SlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                L.d();
                parent.resumeAfterClick();
            }
        }
    }
    
    /**
     * Passed to the photo handler and stream loader so they can ask this view to load all streams
     * or refresh its frames.
     */
    public interface LoadAnnouncer {
        void loadAllStreamWithPages();
        void reloadLayouts();
    }
    
    public static class StreamLoadAnnouncer implements LoadAnnouncer {

        WeakReference<SlideshowSwipeView> mParent;
        
        public StreamLoadAnnouncer(SlideshowSwipeView parent) {
            mParent = new WeakReference<SlideshowSwipeView>(parent);
        }
                
        @Override
        public void loadAllStreamWithPages() {
            SlideshowSwipeView parent = mParent.get();
            if (parent != null) {
                // Relies on start() having created the stream loader.
                parent.mStreamsLoader.loadAllStreamsAndPages();
            }
        }

        @Override
        public void reloadLayouts() {
            SlideshowSwipeView parent = mParent.get();
            if (parent != null) {
                // Uses false, so the frame on screen keeps its PhotoView.
                parent.reloadLayouts(false);
            }
        }             
    }
    
    /**
     * Registered by handleNoConnectionError after an image fails with no connection, and
     * unregisters itself on the first broadcast that reports a connected network.
     */
    public static class ConnectivityListener extends BroadcastReceiver {
        
        WeakReference<SlideshowSwipeView> mParent;
        
        public ConnectivityListener(SlideshowSwipeView parent) {
            mParent = new WeakReference<SlideshowSwipeView>(parent);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            SlideshowSwipeView parent = mParent.get();
            if (parent != null) {            
                L.d("Network connectivity change");            
                if(intent.getExtras() != null) {
                    NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // On reconnect, all frames are reloaded and auto advance restarts if it was
                    // on.
                    if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
                        L.i("Network: %s", ni.getTypeName() + " connected");
                        // The flag guards against unregistering a receiver that is not registered,
                        // which Context.unregisterReceiver rejects with IllegalArgumentException.
                        if (parent.mConnectivityRegistered) {
                            parent.mSlideshowContainer.getContext().unregisterReceiver(this);
                            parent.mConnectivityRegistered = false;
                        }
                        parent.reloadLayouts(false);
                        if (parent.mAutoAdvance) {
                            parent.reStartAturoAdvance();
                        }
                    }
                }
                // A no-connectivity broadcast is only logged; the receiver stays registered until
                // a connected broadcast arrives.
                if(intent.getExtras()!=null && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
                    L.d("There's no network connectivity");
                }
            }
        }            
    }
    
    /**
     * updateCurrentPhotoView attaches this only to the current PhotoView, so only the photo on
     * screen affects skipping and the low-memory counter.
     */
    protected static class ImageLoadListener implements NetworkImageView.OnImageLoadListener {

        protected WeakReference<SlideshowSwipeView> mmParent;
        
        public ImageLoadListener(SlideshowSwipeView parent) {
            mmParent = new WeakReference<SlideshowSwipeView>(parent);
        }
        
        @Override
        public void onError(VolleyError e) {            
            SlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                if (e instanceof NoConnectionError) {
                    parent.handleNoConnectionError();
                } else if (e instanceof ParseError) {
                    parent.handleParseError((ParseError) e);
                }
                
                // While auto advancing, a failed image is skipped at once and the timer is reset
                // so the next photo gets a full duration.
                if (parent.mAutoAdvance) {
                    parent.mImagesSkipped++;

                    L.d();                    
                    parent.scrollToNextImage();
                    parent.resetAdvanceTimer(); 
                }
            }
        }

        @Override
        public void onImageLoaded() {
            SlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                // A successful load ends the run of skipped images and moves the view one step
                // toward leaving the low-memory state.
                parent.mImagesSkipped = 0;
                parent.mPhotoShownSinceLastOOM++;
            }
        }
        
        @Override
        public void onImageRemoved() {
                        
        }
    }   
    
    /**
     * Posted by the auto advance timer. It moves on when the current image has failed, has loaded,
     * or has already had RETRY_COUNT extra waits; otherwise it counts a retry and waits one more
     * duration. With RETRY_COUNT 1, an image still loading at the first tick gets one more tick
     * and is skipped at the second. When it scrolls, it does not repost itself:
     * PageChangedListener resets the timer after the swipe.
     */
    protected static class NextImageRunnable implements Runnable {

        protected WeakReference<SlideshowSwipeView> mmParent;
        
        public NextImageRunnable(SlideshowSwipeView parent) {
            mmParent = new WeakReference<SlideshowSwipeView>(parent);
        }
        
        @Override
        public void run() {
            SlideshowSwipeView parent = mmParent.get();
            // Nothing happens unless the strip's current page holds a PhotoView; an empty frame
            // ends the run without rescheduling.
            if (parent != null && parent.getCurrentPhotoView() != null) {
                
                // Links the handler to the frame on the current page if no current view has been
                // set yet.
                if (parent.mPhotoHandler.getCurrentPhotoView() == null) {
                    parent.updateCurrentPhotoView();
                }
                boolean skipImage = true;
                if (parent.mPhotoHandler.getCurrentPhotoView() != null) {
                    if (parent.mPhotoHandler.getCurrentPhotoView().isErrorLoading()
                            || parent.mPhotoHandler.getCurrentPhotoView().isLoaded()
                            || parent.mNextLoadRetry >= RETRY_COUNT) {
                        skipImage = true;
                    } else {
                        skipImage = false;
                        parent.mNextLoadRetry++;
                        parent.resetAdvanceTimer();
                    }
                }            

                if (skipImage) {
                    L.d();
                    parent.mNextLoadRetry = 0;
                    parent.scrollToNextImage();
                }
            }
        }     
    }      
   
    /**
     * Watches next-page loads of a stream. setStream must be called before onFailure or
     * onNextPagePopulated, which read the stream from mmPhotostream.
     */
    protected static class NextPageFeedListener implements Photostream.OnPhotoFeedListener {

        protected WeakReference<SlideshowSwipeView> mmParent;
        protected WeakReference<Photostream> mmPhotostream;
       
        public NextPageFeedListener(SlideshowSwipeView parent) {
            mmParent = new WeakReference<SlideshowSwipeView>(parent);
        }

        @Override
        public void onFailure() {
            final SlideshowSwipeView parent = mmParent.get();
            final Photostream stream = mmPhotostream.get();
            if (parent != null && stream != null) {
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);

                handler.post(new Runnable() {
                    @Override
                    public void run() {                 
                        L.d("make paging end and load next stream");                   
                        // A failed page load marks the stream's pagination as ended; this runs on
                        // the main thread.
                        stream.setPaginationEnd(true);
                    }
                });
            }            
        }
        
        @Override
        public void onNextPagePopulated(final int newPhotos) {
            final SlideshowSwipeView parent = mmParent.get();
            final Photostream stream = mmPhotostream.get();
            if (parent != null && stream != null) {
                
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                                   
                        // An empty page ends pagination; a page with photos reloads the side
                        // frames if that stream is the one being shown.
                        if (newPhotos == 0) {
                            L.d("0 images so going to end paginate");
                            stream.setPaginationEnd(true);
                        } else {
                            parent.handlePhotosChanged(stream);
                        }
                                                
                    }
                });
            }
        }        

        @Override
        public void onPopulated(Photostream stream) {
            SlideshowSwipeView parent = mmParent.get();
            if (parent != null && stream != null) {            
                // Runs on the calling thread and only passes the stream's like and comment data to
                // the photo handler.
                parent.mPhotoHandler.setLikeAndComments(stream);
            }
        }
        
        public void setStream(Photostream stream) {
            mmPhotostream = new WeakReference<Photostream>(stream);
        }        
    }
    
    /**
     * Handles each settled swipe. A move to a higher page advances the handler's index, appends a
     * frame and drops the first; any other move steps back, prepends a frame and drops the last.
     * Then the timer and stream loading are updated and the new photo is announced.
     */
    protected static class PageChangedListener implements HorizontalSwipeView.OnPageChangedListener {
        WeakReference<SlideshowSwipeView> mmParent;
        
        public PageChangedListener(SlideshowSwipeView parent) {
            mmParent = new WeakReference<SlideshowSwipeView>(parent);
        }
        
        @Override
        public void onPageChanged(int oldPage, int newPage) {
            SlideshowSwipeView parent = mmParent.get();
            if (parent != null && parent.mPhotoHandler != null) {
                PhotoView oldView = parent.getPhotoView(oldPage);
                if (oldView != null) {
                    oldView.onDeactivated();
                }

                if (newPage > oldPage) {
                    parent.mPhotoHandler.increasePhotoIndex();
                    parent.addNextPhoto();
                    parent.removeFirstImage();
                    // Example forward: page 3 is reached, and after the first frame is dropped the
                    // photo sits at 3 - 2 + 1 = 2, the middle index. Backward from 2 to 1 gives 1
                    // + 2 - 1 = 2 as well.
                    parent.updateCurrentPhotoView(newPage - OFFSET + 1);
                } else {
                    parent.mPhotoHandler.decreasePhotoIndex();
                    parent.addPreviousPhoto();
                    parent.removeLastImage();  
                    parent.updateCurrentPhotoView(newPage +OFFSET - 1);
                }

                if (parent.mAutoAdvance) {
                    // Each new page gets a full duration before the next advance.
                    parent.resetAdvanceTimer();

                    // shuffle all loads stream on timer
                    if (!parent.mPlayMode.equals(PlayModeState.ShuffleAll)) {                
                        parent.mStreamsLoader.handleStreamLoading();
                    }
                }

                // Activation happens after rotation, so it reaches the PhotoView now on the
                // current page.
                PhotoView photoView = parent.getCurrentPhotoView();
                if (photoView != null) {
                    photoView.onActivated();    
                }
                // Reported last, once the index and frames match the photo on screen.
                parent.mPhotoHandler.announceUpdate();
                L.d("total pages: %d, currentPage: %d", parent.getChildContainer().getChildCount(), parent.getCurrentPage());           
            }
        }    
        
        @Override
        public void onPullDown() {
            // don't do anything
        }
    }   

    public static class PhotoViewTouchListener implements PhotoView.OnPhotoViewTouchListener {
        protected WeakReference<SlideshowSwipeView> mmParent;

        public PhotoViewTouchListener(SlideshowSwipeView parent) {
            mmParent = new WeakReference<SlideshowSwipeView>(parent);
        }

        @Override
        public void onDoubleTap() {
            if (mmParent.get() != null) {
                L.i("Got double tap in SlideshowSwipeView!");
            }
        }

        @Override
        public void onLongPressDown() {
            SlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                // Long press does nothing while the container's cast manager is connected.
                if (parent.mSlideshowContainer.getCastManager().isConnected()) {
                    L.d("skipping because casting");
                } else {
                    // scale every page other than the current one
                    for (int i = 0; i < parent.getChildContainer().getChildCount(); i++) {
                        if (i != parent.getCurrentPage()) {
                            PhotoView photoView = parent.getPhotoView(i);
                            if (photoView != null) {
                                photoView.scale();
                                L.d("scale photo  at: %d", i);
                            }
                        }
                    }
                    // Called after the other pages have been scaled, so the container's zoom
                    // button follows the change.
                    parent.mSlideshowContainer.setZoomButton();
                }
            }
        }

        @Override
        public void onLongPressUp() {
            if (mmParent.get() == null) {
            }
        }

        @Override
        public void onSingleTapConfirmed() {
            SlideshowSwipeView parent = mmParent.get();
            if (parent != null) {
                L.d("Got single tap up in SlideshowSwipeView!");
                // When HUD toggles are active, a tap toggles the slideshow HUD; otherwise it
                // toggles the browser HUD. Either way, when auto-advancing, the advance timer
                // restarts, so the next photo waits a full minimum duration.
                if (parent.mSlideshowTogglesActive) {
                    parent.mSlideshowContainer.toggleSlideshowHUD();
                } else {
                    parent.mSlideshowContainer.toggleBrowserHUD();
                }
                if (parent.mAutoAdvance) {
                    parent.resetAdvanceTimer();
                }
            }
        }
    }
      
    /**
     * With the two-argument constructor and true, used by start() for the first load of the
     * current stream, a successful load builds the frames. The one-argument form leaves the flag
     * unset, so it only hands like and comment data to the photo handler.
     */
    protected static class PhotoFeedListener implements Photostream.OnPhotoFeedListener {

        protected WeakReference<SlideshowSwipeView> mmParent;
        protected WeakReference<Boolean> mmResetLayouts;
       
        public PhotoFeedListener(SlideshowSwipeView parent) {
            mmParent = new WeakReference<SlideshowSwipeView>(parent);
        }
        
        public PhotoFeedListener(SlideshowSwipeView parent, Boolean resetLayouts) {
            mmParent = new WeakReference<SlideshowSwipeView>(parent);
            mmResetLayouts = new WeakReference<Boolean>(resetLayouts);
        }

        @Override
        public void onFailure() {
            SlideshowSwipeView parent = mmParent.get();
            if (parent != null) {

                final boolean resetLayouts = mmResetLayouts != null ? mmResetLayouts.get() : false;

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
        public void onNextPagePopulated(int newPhotos) {
            // this is for load next page
            // unused here 
        }    

        @Override
        public void onPopulated(final Photostream stream) {
            L.d("stream.toJson(): %s", stream.toJson());
            final SlideshowSwipeView parent = mmParent.get();
            if (parent != null) {     
                // No weak reference means the constructor without the flag was used, which counts
                // as false.
                final boolean resetLayouts = mmResetLayouts != null ? mmResetLayouts.get() : false;

                // The stream's load listener is removed before the handler takes the stream's like
                // and comment data.
                stream.removeOnLoadListener();
                parent.mPhotoHandler.setLikeAndComments(stream);


                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resetLayouts) {
                            // initLayouts clears all frames first, so the placeholder frame from
                            // start() is replaced by the five photo frames on the main thread.
                            parent.initLayouts();
                        }
                    }            
                });
            }
        }         
    }
}
