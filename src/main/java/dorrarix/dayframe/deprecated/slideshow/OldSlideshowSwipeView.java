/*
 * Pages through photos from several photo streams in a horizontal swipe view, with one FrameLayout
 * page per photo. Only the pages within OFFSET of the current page hold a loaded PhotoView; the
 * rest stay as empty placeholders. start() must run first: it builds the listeners, the photo
 * handler and the stream loader, then either loads the current stream behind a placeholder page or
 * builds every page at once. Swipes go through PageChangedListener, which shifts the loaded
 * window, reports stream-relative positions to the OldPhotoIndexChangeListener and restarts the
 * auto-advance timer. That timer is a NextImageRunnable posted on mAutoAdvanceHandler. The nested
 * feed, image-load, connectivity, touch and pause listeners keep the view through WeakReference
 * fields and read or update its fields directly.
 */
package dorrarix.dayframe.deprecated.slideshow;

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
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.ISlideshow;
import dorrarix.dayframe.slideshow.SlideshowContainer;
import dorrarix.dayframe.slideshow.playmode.PlayModeState;
import dorrarix.dayframe.view.PhotoDetailsView;
import dorrarix.dayframe.view.PhotoView;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.model.Photo;
import dorrarix.ui.HorizontalSwipeView;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Customized HorizontalSwipeView for displaying Photos, one PhotoView per
 * page.
 * 
 */
public class OldSlideshowSwipeView extends HorizontalSwipeView implements ISlideshow {

	public static final int DEFAULT_STREAM_LOAD_DIFF = 1;
	public static final int DEFAULT_NEXT_STREAM_LOADING_OFFSET = 10;
	public static final int IMAGES_SKIPPED_LIMIT = 5;
	/**
	 * Number of successful image loads after an out-of-memory parse error during which
	 * isInLowMemoryState reports true.
	 */
	public static final int LOW_MEMORY_STATE_THRESHOLD = 20;
	/**
	 * Half-width of the window of pages that hold a loaded PhotoView. With OFFSET 2 and current
	 * page 5, pages 3 through 7 are loaded.
	 */
	public static final int OFFSET = 2;
	/**
	 * Number of extended waits NextImageRunnable grants a photo that is still loading before it
	 * advances anyway.
	 */
	public static final int RETRY_COUNT = 1;
	protected OldSlideshowStreamHandler mStreamsLoader;
	protected PhotoApp mApp;
	/**
	 * Starts one above the threshold, so the view begins outside the low memory state.
	 * handleParseError resets it to 0 on an OutOfMemoryError cause, and
	 * ImageLoadListener.onImageLoaded increments it.
	 */
	protected int mPhotoShownSinceLastOOM = LOW_MEMORY_STATE_THRESHOLD + 1;
	/**
	 * Stream-relative index last sent to mPhotoListener. announcePhotoUpdate compares against it
	 * to avoid sending duplicate notifications.
	 */
	protected int mCurrentPhotoIndex = 0;
	/**
	 * Delay in milliseconds used by the most recent resetAdvanceTimer call; it can exceed
	 * mUserImageDuration during a retry wait.
	 */
	protected int mImageDuration;
	/**
	 * Image duration preference converted to milliseconds in start().
	 */
	protected int mUserImageDuration;
	/**
	 * While non-null, this also marks the auto-advance timer as started. startAutoAdvanceMode
	 * posts only when it is null, and stopAutoAdvanceMode sets it back to null.
	 */
	protected Handler mAutoAdvanceHandler;
	protected Runnable mNextImageRunner;
	protected boolean mAutoAdvance = false;
	protected boolean mIsPaused = false;
	protected OldPhotoIndexChangeListener mPhotoListener;
	protected SlideshowContainer mSlideshowContainer;
	protected boolean mSlideshowShowHUD = false;
	/**
	 * Selects which container HUD a single tap toggles: the slideshow HUD when true, the browser
	 * HUD when false.
	 */
	protected boolean mSlideshowTogglesActive = false;
	protected OnPageChangedListener mPageChangeListener;
	protected ConnectivityListener mConnectivityListener;
	protected NextPageFeedListener mNextPageFeedListener;

	/**
	 * Extended waits already granted to the current photo. scrollToNextImage resets it to 0, so
	 * each photo gets its own RETRY_COUNT.
	 */
	protected int mNextLoadRetry = 0;
	/**
	 * Photos passed over because of load errors. It is cleared whenever the current image loads
	 * successfully.
	 */
	protected int mImagesSkipped = 0;
	protected Photostream.OnPhotoFeedListener mPhotoFeedListener;

	// Active slideshow specific data
	protected OldSlideshowPhotoHandler mPhotoHandler;

	protected PlayModeState mPlayMode;

	/* --------------------------- Begin constructors ------------------------ */
	public OldSlideshowSwipeView(final Context context) {
		this(context, null);
	}

	public OldSlideshowSwipeView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OldSlideshowSwipeView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Makes single taps toggle the browser HUD instead of the slideshow HUD.
	 */
	public void activateBrowserHUDToggles() {
		mSlideshowTogglesActive = false;
	}

	public void activateSlideshowHUDToggles() {
		mSlideshowTogglesActive = true;
	}

	/**
	 * Rebuilds every page from scratch, one empty FrameLayout per photo across all streams. Only
	 * pages whose index, measured from the current stream's first index, lies within OFFSET of
	 * startIndex get a PhotoView. For example, if the current stream starts at page 10 and
	 * startIndex is 3, pages 11 to 15 are filled.
	 */
	public void addAllImageLayouts(final int startIndex) {
		getChildContainer().removeAllViews();
		final int totalLayouts = mPhotoHandler.calculateTotalPhotosSize();

		L.d("Total layouts to add: %d", totalLayouts);
		for (int i = 0; i < totalLayouts; i++) {
			final FrameLayout layout = getDefaultView();
			final int index = i - mPhotoHandler.getCurrentStreamFirstIndex();
			if (startIndex - OFFSET <= index && index <= startIndex + OFFSET) {
				addImageAndLoad(layout, i);
			}
			addView(layout, i);
		}
		// The current image index is set here, before updateCurrentPhotoView and scrollToPage,
		// because both read it.
		mPhotoHandler.setCurrentImageIndex(mPhotoHandler.calculatePhotoLayoutIndex(startIndex));
		L.d("addAllImageLayouts - mCurrentImageIndex: %d, startIndex: %d, mstreamIndex: %d",
				mPhotoHandler.getCurrentImageIndex(), startIndex, mPhotoHandler.getCurrentStreamIndex());
		updateCurrentPhotoView();
		scrollToPage(mPhotoHandler.getCurrentImageIndex());
		setOnPageChangedListener(mPageChangeListener);
	}

	/**
	 * Returns null and leaves the page empty when the handler has no photo at index.
	 */
	protected PhotoView addImageAndLoad(final FrameLayout layout, final int index) {
		final Photo p = mPhotoHandler.getPhoto(index);
		PhotoView imageView = null;
		if (p != null) {
			imageView = loadPhoto(layout, p);
		}
		return imageView;
	}

	/**
	 * Converts a page index into a stream index plus an index within that stream, after mapping it
	 * through the play mode when one is set. Null or unpopulated streams add nothing to the offset
	 * but still advance selectedStreamIndex. Example: populated streams of 4 and 6 photos with
	 * nIndex 7 give stream 1 and index 3 (7 - 4).
	 */
	protected void announcePhotoUpdate(final int index, final boolean forceUpdateToListener) {
		if (mPhotoListener != null) {
			int nIndex = index;
			if (mPhotoHandler != null && mPhotoHandler.getPlayMode() != null) {
				nIndex = mPhotoHandler.getPlayMode().getIndex(nIndex);
			}
			int indexInStream = 0;
			int offsetSize = 0;
			int selectedStreamIndex = 0;
			for (final Photostream stream : mPhotoHandler.getStreams()) {
				if (stream == null || !stream.isPopulated()) {
					selectedStreamIndex++;
					continue;
				}
				offsetSize += stream.getPhotoList().size();
				if (offsetSize > nIndex) {
					break;
				}
				indexInStream += stream.getPhotoList().size();
				selectedStreamIndex++;
			}
			final int newIndex = nIndex - indexInStream;
			// The force flag re-sends unchanged values. handlePhotosChanged and the skip path of
			// scrollToNextImage rely on this after reordering pages.
			if (mCurrentPhotoIndex != newIndex || forceUpdateToListener) {
				mCurrentPhotoIndex = newIndex;
				mPhotoListener.onPhotoIndexChanged(mCurrentPhotoIndex);
			}

			if (mPhotoHandler.getCurrentStreamIndex() != selectedStreamIndex || forceUpdateToListener) {
				mPhotoHandler.setCurrentStreamIndex(selectedStreamIndex);
				// Any exception raised while looking up the current stream's key or inside the
				// listener is logged rather than propagated to the page change.
				try {
					mPhotoListener.onStreamChanged(mPhotoHandler.getCurrentStreamIndex(), mPhotoHandler.getCurrentStream()
							.getKey());
				} catch (final Exception e) {
					ExceptionLogger.log(e);
				}
			}
		}
	}

	/**
	 * The current page fades its HUD, while every other loaded page hides its HUD at once, because
	 * mSlideshowShowHUD is now false.
	 */
	public void fadeHUD() {
		mSlideshowShowHUD = false;
		for (int i = 0; i < getChildContainer().getChildCount(); i++) {
			final PhotoView imageView = (PhotoView) ((FrameLayout) getChildContainer().getChildAt(i)).getChildAt(0);
			if (imageView != null) {
				if (i == getCurrentPage()) {
					imageView.fadeHUD();
				} else {
					imageView.toggleSlideshowHUD(mSlideshowShowHUD);
				}
			}
		}
	}

	/**
	 * Counts the pages in the child container, not the direct children of this view.
	 */
	@Override
	public int getChildeCount() {
		return getChildContainer().getChildCount();
	}

	public PhotoView getCurrentPhotoView() {
		return getPhotoView(getCurrentPage());
	}

	/**
	 * A fresh empty page. loadPhoto later puts a PhotoView in it as its only child.
	 */
	public FrameLayout getDefaultView() {
		return new FrameLayout(mContext);
	}

	/**
	 * Wraps when current + offset is not below the last page index. With 10 pages, current page 8
	 * and offset 2, 10 < 9 fails, so page 1 (offset - 1) is returned.
	 */
	public PhotoView getNextPhotoView(final int offset) {
		final int currentIndex = getCurrentPage();
		final int nextPageIndex = currentIndex + offset < getChildContainer().getChildCount() - 1 ? currentIndex + offset : offset - 1;
		return getPhotoView(nextPageIndex);
	}

	/**
	 * Returns null when there are no pages or the page is empty. Any exception from the lookup or
	 * the cast is logged and also yields null.
	 */
	public PhotoView getPhotoView(final int nextPageIndex) {
		PhotoView imageView = null;
		try {
			if (getChildContainer().getChildCount() > 0) {
				final FrameLayout nextLayout = (FrameLayout) getChildContainer().getChildAt(nextPageIndex);
				imageView = (PhotoView) nextLayout.getChildAt(0);
			}
		} catch (final Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return imageView;
	}

	/**
	 * Wraps when current - offset is not above 0. With 10 pages, current page 1 and offset 2, page
	 * 8 (10 - 2) is returned.
	 */
	public PhotoView getPrevPhotoView(final int offset) {
		final int currentIndex = getCurrentPage();
		final int nextPageIndex = currentIndex - offset > 0 ? currentIndex - offset : getChildContainer().getChildCount() - offset;
		return getPhotoView(nextPageIndex);
	}

	/**
	 * Starts listening for connectivity broadcasts on the container's context.
	 * ConnectivityListener reloads nearby pages once the network is connected.
	 */
	public void handleNoConnectionError() {
		L.d();
		final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mSlideshowContainer.getContext().registerReceiver(mConnectivityListener, filter);
	}

	/**
	 * Handle a ParseError. If it's an out of memory error, reset the count of
	 * photos shown since the last OOM so a low memory state is entered.
	 */
	public void handleParseError(final ParseError parseError) {
		if (parseError.getCause() instanceof java.lang.OutOfMemoryError) {
			L.e("Handling out of memory error");
			mPhotoShownSinceLastOOM = 0;
		}
	}

	/**
	 * Makes the page count match the handler's photo total after a stream gains or loses photos.
	 * Growth adds pages and reloads the window around the current page. Shrinkage drops pages from
	 * the end, first wrapping to the start when the current page would fall off.
	 */
	protected void handlePhotosChanged(final Photostream stream) {
		final int totalPhotos = mPhotoHandler.calculateTotalPhotosSize();
		final int newPhotosCount = totalPhotos - getChildContainer().getChildCount();
		L.d("Just got new Photos - newPhotosCount: %d, mSelected streams: %d, mImageInd: %d, stream.toJson(): %s", newPhotosCount,
				mPhotoHandler.getCurrentStreamIndex(), mPhotoHandler.getCurrentImageIndex(), stream.toJson());
		if (newPhotosCount == 0) {
			return;
		}
		if (newPhotosCount > 0) {
			// Auto-advance is stopped while pages change. It is restarted afterwards, which posts
			// a fresh full-length timer.
			boolean autoAdvance = false;
			if (mAutoAdvance) {
				autoAdvance = true;
				stopAutoAdvanceMode();
			}
			final int newPhotosIndex = mPhotoHandler.getStreamIndex(stream);
			// New photos in an earlier stream are prepended, so the current index shifts with
			// them. For example, at index 3 with 5 new photos, pages are inserted at 0 and the
			// view scrolls to index 8, keeping the same photo on screen.
			if (newPhotosIndex < mPhotoHandler.getCurrentStreamIndex()) {
				final int currentSize = getChildContainer().getChildCount();
				for (int i = currentSize; i < totalPhotos; i++) {
					addView(getDefaultView(), 0);
				}
				mPhotoHandler.setCurrentImageIndex(mPhotoHandler.getCurrentImageIndex() + newPhotosCount);
				resetImages(mPhotoHandler.getCurrentImageIndex());
				scrollToPage(mPhotoHandler.getCurrentImageIndex());
			} else {
				final int currentSize = getChildContainer().getChildCount();
				for (int i = currentSize; i < totalPhotos; i++) {
					addView(getDefaultView());
				}
				resetImages(mPhotoHandler.getCurrentImageIndex());
			}
			if (autoAdvance) {
				startAutoAdvanceMode();
			}
		} else if (getChildContainer().getChildCount() > totalPhotos) {
			// Remove the extra pages
			L.d("need to remove views - getChildContainer().getChildCount(): %d, totalPhotos: %d",
					getChildContainer().getChildCount(), totalPhotos);
			if (mPhotoHandler.getCurrentImageIndex() + 2 > totalPhotos) {
				// It means it's already showing last photo, we need to move to
				// first photo
				try {
					removeAllImages(mPhotoHandler.getCurrentImageIndex());
					mPhotoHandler.setCurrentStreamIndex(0);
					loadImages(0);
					// scrolling here sets it to 0 again
					mPhotoHandler.setCurrentStreamIndex(-1);
					scrollToNextImage();
					announcePhotoUpdate(0, true);
				} catch (final Exception e) {
					ExceptionLogger.log(e);
					e.printStackTrace();
				}
			}
			// Removes pages from the end backwards so that lower indexes do not shift during the
			// loop.
			for (int i = getChildContainer().getChildCount() - 1; i >= totalPhotos; i--) {
				getChildContainer().removeViewAt(i);
			}
		}
		L.d("mSelected streams: %d, mImageInd: %d", mPhotoHandler.getCurrentStreamIndex(), mPhotoHandler.getCurrentImageIndex());
	}

	/**
	 * Are we triggering a low memmory state?
	 * 
	 * @return true if number photos shown since last OOM is less than
	 *         LOW_MEMORY_STATE_THRESHOLD
	 */
	public boolean isInLowMemoryState() {
		// After an OutOfMemoryError the counter is 0, so the next 20 loaded images are requested
		// in low memory mode.
		final boolean lowMemoryState = mPhotoShownSinceLastOOM < LOW_MEMORY_STATE_THRESHOLD;
		if (lowMemoryState) {
			L.w("Low memory state");
		}
		return lowMemoryState;
	}

	public boolean isPaused() {
		return mIsPaused;
	}

	/**
	 * Negative indexes are ignored. An index past the end wraps once: with 12 pages, index 13
	 * becomes 1, and that wrapped value is also the photo index passed to the handler.
	 */
	protected void loadImage(int index) {
		if (index >= 0) {
			if (index >= getChildContainer().getChildCount()) {
				index -= getChildContainer().getChildCount();
			}
			final FrameLayout layout = (FrameLayout) getChildContainer().getChildAt(index);
			try {
				addImageAndLoad(layout, index);
			} catch (final Exception e) {
				ExceptionLogger.log(e);
			}
		}
	}

	/**
	 * Go through and load images from index - OFFSET to index + OFFSET,
	 * clamped to the existing pages.
	 */
	protected void loadImages(final int index) {
		int startIndex = 0;
		int endIndex = getChildContainer().getChildCount();
		// With 10 pages and index 9, endIndex is 9. With index 1, startIndex stays 0, so pages 0
		// to 3 are loaded.
		if (index + OFFSET < getChildContainer().getChildCount()) {
			endIndex = index + OFFSET;
		} else {
			endIndex = getChildContainer().getChildCount() - 1;
		}
		if (index - OFFSET >= 0) {
			startIndex = index - OFFSET;
		}
		for (int i = startIndex; i <= endIndex; i++) {
			loadImage(i);
		}
	}

	/**
	 * Clears the page first so it holds at most one PhotoView. The handler builds the view with
	 * this view's touch and pause listeners attached. The current low memory state and HUD setting
	 * are applied so a late-loaded page matches the rest.
	 */
	protected PhotoView loadPhoto(final FrameLayout layout, final Photo p) {
		layout.removeAllViews();
		final PhotoView imageView = mPhotoHandler.getPhotoView(layout, p, new PhotoViewTouchListener(OldSlideshowSwipeView.this),
				new PauseListener(OldSlideshowSwipeView.this));
		imageView.setPhoto(mSlideshowContainer.getContext(), p, isInLowMemoryState());
		layout.addView(imageView);
		imageView.toggleSlideshowHUD(mSlideshowShowHUD);

		return imageView;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (mPhotoHandler.getCurrentPhotoView() != null) {
			mPhotoHandler.getCurrentPhotoView().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mSlideshowContainer != null) {
			Util.unregisterSafe(mSlideshowContainer.getContext(), mConnectivityListener);
		}
	}

	/**
	 * Only removes the queued runnable and leaves the handler in place. startAutoAdvanceMode
	 * therefore will not post again, and resumeAfterClick re-queues the runnable through
	 * resetAdvanceTimer.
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
			mAutoAdvanceHandler.removeCallbacks(mNextImageRunner);
		}
	}

	/**
	 * Builds every page around the handler's current index, restarts auto-advance if it is on, and
	 * then asks the stream loader to load the streams not yet loaded.
	 */
	public void populateLayouts() {
		L.d();
		addAllImageLayouts(mPhotoHandler.getCurrentImageIndex());

		if (mAutoAdvance) {
			startAutoAdvanceMode();
		}

		mStreamsLoader.loadUnloadedStreams();
	}

	/**
	 * Nulling the handler makes startAutoAdvanceMode create a new one and post the next advance
	 * after a full user duration.
	 */
	public void reStartAturoAdvance() {
		// restart timer
		mAutoAdvanceHandler = null;
		startAutoAdvanceMode();
	}

	/**
	 * Uses the same clamped window as loadImages but recycles each page instead of loading it.
	 */
	protected void releaseImages(final int index) {
		int startIndex = 0;
		int endIndex = getChildContainer().getChildCount();
		if (index + OFFSET < getChildContainer().getChildCount()) {
			endIndex = index + OFFSET;
		} else {
			endIndex = getChildContainer().getChildCount() - 1;
		}
		if (index - OFFSET >= 0) {
			startIndex = index - OFFSET;
		}
		for (int i = startIndex; i <= endIndex; i++) {
			removeImage(i);
		}
	}

	/**
	 * The loop stops before endIndex, so the last page of the window keeps its image. With 10
	 * pages and index 5, pages 3 to 6 are cleared and page 7 is kept.
	 */
	protected void removeAllImages(final int index) {
		int startIndex = 0;
		int endIndex = getChildContainer().getChildCount();
		if (index + OFFSET < getChildContainer().getChildCount()) {
			endIndex = index + OFFSET;
		} else {
			endIndex = getChildContainer().getChildCount() - 1;
		}
		if (index - OFFSET >= 0) {
			startIndex = index - OFFSET;
		}
		for (int i = startIndex; i < endIndex; i++) {
			removeImage(i);
		}
	}

	/**
	 * The PhotoView is recycled before it is detached. The empty FrameLayout stays in place, so
	 * page indexes do not change.
	 */
	protected void removeImage(final int index) {
		if (index >= 0 && index < getChildContainer().getChildCount()) {
			final FrameLayout layout = (FrameLayout) getChildContainer().getChildAt(index);
			if (layout != null) {
				final PhotoView imageView = (PhotoView) layout.getChildAt(0);
				if (imageView != null) {
					imageView.recycle();
				}
				layout.removeAllViews();
				layout.invalidate();
			}
		}
	}

	/**
	 * Returns to the user's duration, dropping any extended retry delay.
	 */
	public void resetAdvanceTimer() {
		resetAdvanceTimer(mUserImageDuration);
	}

	/**
	 * Any queued advance is removed before posting, so at most one advance is pending on this
	 * handler. Creating the handler here also marks the timer as started for startAutoAdvanceMode.
	 */
	public void resetAdvanceTimer(final int imageDuration) {
		mImageDuration = imageDuration;
		if (mAutoAdvanceHandler == null) {
			mAutoAdvanceHandler = new Handler();
		}
		mAutoAdvanceHandler.removeCallbacks(mNextImageRunner);
		// queue it up
		mAutoAdvanceHandler.postDelayed(mNextImageRunner, mImageDuration);
	}

	/**
	 * Reloads the window around index but skips index itself, so the photo on screen is not
	 * rebuilt. It is used after a play mode change and after pages are added.
	 */
	protected void resetImages(final int index) {
		int startIndex = 0;
		int endIndex = getChildContainer().getChildCount();
		if (index + OFFSET < getChildContainer().getChildCount()) {
			endIndex = index + OFFSET;
		} else {
			endIndex = getChildContainer().getChildCount() - 1;
		}
		if (index - OFFSET >= 0) {
			startIndex = index - OFFSET;
		}
		for (int i = startIndex; i <= endIndex; i++) {
			if (i != index) {
				L.d("resetImages: %d", i);
				loadImage(i);
			}
		}
	}

	/**
	 * Clears the pause, restarts the timer if auto-advancing, then notifies the current photo view
	 * that it is active again.
	 */
	public void resume() {
		L.d();
		resumeAfterClick();
		if (mPhotoHandler.getCurrentPhotoView() != null) {
			mPhotoHandler.getCurrentPhotoView().onActivated();
		}
	}

	/**
	 * The timer restarts only when auto-advance is on, and always with the full user duration.
	 */
	public void resumeAfterClick() {
		mIsPaused = false;
		if (mAutoAdvance) {
			resetAdvanceTimer();
		}
	}

	/**
	 * Asks the handler for the next index and scrolls there. In auto-advance, a target page that
	 * already failed is handled first. A connection error registers the connectivity receiver and
	 * calls getPrvIndex without scrolling. Any other error counts a skip, moves the loaded window
	 * forward, announces the skipped index and recurses to the following photo. Consecutive failed
	 * pages are therefore passed over in a single call.
	 */
	protected void scrollToNextImage() {
		mNextLoadRetry = 0;
		final int index = mPhotoHandler.getNextIndex();

		if (mAutoAdvance) {
			// let's see if we need to skip to the next image...
			final PhotoView imageView = getPhotoView(index);
			if (imageView != null && imageView.isErrorLoading()) {
				if (imageView.getError() instanceof NoConnectionError) {
					handleNoConnectionError();
					mPhotoHandler.getPrvIndex();
				} else {
					mImagesSkipped++;
					// Keeps the loaded window two pages on each side of the skipped page while
					// moving past it.
					loadImage(index + 2);
					removeImage(index - 2);

					announcePhotoUpdate(index, true);
					scrollToNextImage();
				}
			} else {
				smoothScrollToPage(index);
			}
		} else {
			// we are not in autoadvance, so we are just going to move
			smoothScrollToPage(index);
		}
	}

	/**
	 * Set the play mode
	 * 
	 * @param mode
	 *          the play mode - (see {@link PlayModeState}
	 * @param startAdvance
	 *          immediately start advancing
	 */
	public void setPlayMode(final PlayModeState mode, final boolean startAdvance) {
		L.d("mode - state: %s", mode);
		// mPlayMode must already be set by start(). Pages are reloaded only when the mode actually
		// changes, while startAdvance is honoured either way.
		if (!mPlayMode.equals(mode)) {
			mPlayMode = mode;
			mPhotoHandler.setPlayMode(mode);
			resetImages(mPhotoHandler.getCurrentImageIndex());
		}
		if (startAdvance) {
			startAutoAdvanceMode();
		}
	}

	/**
	 * Starts the localized slideshow
	 * 
	 * @param streams
	 *          the list streams from the parent activity
	 * @param initialStream
	 *          the stream that is clicked for the slideshow - starts everything
	 *          in that stream
	 * @param selectedImageIndex
	 *          the index of the image that was clicked, relative to it's stream
	 * @param autoAdvance
	 *          autoadvance on or off?
	 * @param playMode
	 *          the playMode mode, see {@link PlayModeState}
	 * @param photoListener
	 *          listener for image changes
	 */
	public void start(final SlideshowContainer slideshowFragment, final List<Photostream> streams, final int initialStream,
			final int selectedImageIndex, final boolean autoAdvance, final PlayModeState playMode, final OldPhotoIndexChangeListener photoListener) {
		// save some of the paramaeters
		mNextImageRunner = new NextImageRunnable(OldSlideshowSwipeView.this);
		// The listeners are created before the handler and loader because the loader receives
		// mNextPageFeedListener and mPhotoFeedListener.
		mPageChangeListener = new PageChangedListener(OldSlideshowSwipeView.this);
		mConnectivityListener = new ConnectivityListener(OldSlideshowSwipeView.this);
		mNextPageFeedListener = new NextPageFeedListener(OldSlideshowSwipeView.this);
		mPhotoFeedListener = new PhotoFeedListener(OldSlideshowSwipeView.this);

		mPhotoListener = photoListener;

		// The preference is read as seconds and converted to milliseconds for postDelayed, so 5
		// becomes 5000.
		mUserImageDuration = DayFramePrefsUtil.getSlideshowImageDurationPref(getContext()) * 1000;

		this.mPlayMode = playMode;

		mApp = slideshowFragment.getApp();
		// save the time pref of the user's desired image duration (but set
		// mImageDuration as the current duration)
		mImageDuration = mUserImageDuration;

		mAutoAdvance = autoAdvance;
		mSlideshowContainer = slideshowFragment;

		// mPlayMode and mAutoAdvance are assigned above because both objects take them at
		// construction.
		mPhotoHandler = new OldSlideshowPhotoHandler(this, mApp, streams, initialStream, selectedImageIndex, this.mPlayMode,
				mAutoAdvance);
		mStreamsLoader = new OldSlideshowStreamHandler(mApp, mPhotoHandler, this, mPlayMode, mNextPageFeedListener, mPhotoFeedListener);

		// load the current stream first if it isn't loaded yet
		final Photostream currentStream = mPhotoHandler.getCurrentStream();
		// When the current stream still has to load, a single placeholder page with an empty
		// PhotoView keeps the pager non-empty. The stream loads with a resetting
		// PhotoFeedListener, which calls populateLayouts on success and clears the placeholder on
		// failure.
		if (currentStream != null && !currentStream.isLoaded()) {
			final FrameLayout layout = getDefaultView();
			final PhotoView pView = new PhotoView(mApp, null, null, null);
			layout.addView(pView);
			addView(layout);
			L.d("load current stream: %s", currentStream.toJson());
			currentStream.load(mApp, new PhotoFeedListener(OldSlideshowSwipeView.this, true));
		} else {
			populateLayouts();
		}

		setOnPageChangedListener(mPageChangeListener);
	}

	/**
	 * Tells the current photo view that it has loaded.
	 */
	public void startAnimation() {
		if (mPhotoHandler.getCurrentPhotoView() != null) {
			mPhotoHandler.getCurrentPhotoView().onLoaded();
		}
	}

	/**
	 * The null check keeps a repeated call from queueing a second advance. If the current photo
	 * has already failed to load, the view advances at once instead of waiting a full duration.
	 */
	public void startAutoAdvanceMode() {
		if (mAutoAdvanceHandler == null) {
			// We're starting autodadvance, so start this up with the next photo
			// on a timer
			mAutoAdvanceHandler = new Handler();
			// queue it up
			mAutoAdvanceHandler.postDelayed(mNextImageRunner, mUserImageDuration);
			mAutoAdvance = true;
		}

		if (mPhotoHandler.getCurrentPhotoView() != null && mPhotoHandler.getCurrentPhotoView().isErrorLoading()) {
			scrollToNextImage();
		}
	}

	/**
	 * Removes all pages, stops the timer and cancels Volley requests tagged with this view's
	 * context before stopping the current photo's animation.
	 */
	public void stop() {
		removeAllViews();
		stopAutoAdvanceMode();
		mApp.getRequestQueue().cancelAll(getContext());

		if (mPhotoHandler.getCurrentPhotoView() != null) {
			mPhotoHandler.getCurrentPhotoView().stopAnimiation(false);
		}
	}

	public void stopAnimation(final boolean autoPlayAfterExit) {
		if (mPhotoHandler.getCurrentPhotoView() != null) {
			mPhotoHandler.getCurrentPhotoView().stopAnimiation(autoPlayAfterExit);
		}
	}

	/**
	 * Does nothing when no handler exists, in which case mAutoAdvance is left as it is.
	 */
	public void stopAutoAdvanceMode() {
		if (mAutoAdvanceHandler != null) {
			mAutoAdvanceHandler.removeCallbacks(mNextImageRunner);
			mAutoAdvanceHandler = null;
			mAutoAdvance = false;
		}
	}

	public void toggleScale() {
		if (mPhotoHandler.getCurrentPhotoView() != null) {
			mPhotoHandler.getCurrentPhotoView().toggleZoom();
		}
	}

	/**
	 * The flag is stored so that pages loaded later through loadPhoto pick up the same HUD state.
	 */
	public void toggleSlideshowHUD(final boolean showHUD) {
		mSlideshowShowHUD = showHUD;
		for (int i = 0; i < getChildContainer().getChildCount(); i++) {
			final FrameLayout layout = (FrameLayout) getChildContainer().getChildAt(i);
			final PhotoView imageView = (PhotoView) layout.getChildAt(0);
			if (imageView != null) {
				imageView.toggleSlideshowHUD(mSlideshowShowHUD);
			}
		}
	}

	protected void updateCurrentPhotoView() {
		updateCurrentPhotoView(mPhotoHandler.getCurrentImageIndex());
	}

	/**
	 * Moves the single ImageLoadListener from the old current view to the new one, so load results
	 * from off-screen pages do not change the skip or memory counters. Out-of-range indexes are
	 * ignored. A new current view that already failed triggers an immediate skip when
	 * auto-advancing.
	 */
	protected void updateCurrentPhotoView(final int index) {
		if (index >= 0 && index < getChildContainer().getChildCount()) {
			if (mPhotoHandler.getCurrentPhotoView() != null) {
				mPhotoHandler.getCurrentPhotoView().setOnImageViewLoadListener(null);
			}
			mPhotoHandler.setCurrentPhotoView(getPhotoView(index));
			if (mPhotoHandler.getCurrentPhotoView() != null) {
				mPhotoHandler.getCurrentPhotoView().setOnImageViewLoadListener(new ImageLoadListener(OldSlideshowSwipeView.this));
				if (mAutoAdvance && mPhotoHandler.getCurrentPhotoView().isErrorLoading()) {
					scrollToNextImage();
				}
			}
		}
	}

	/**
	 * Handles a stream's first feed. Built with resetLayouts true, as in start(), a failure clears
	 * the placeholder pages and a success rebuilds every page. Otherwise a success reconciles
	 * pages through handlePhotosChanged. The work is posted to the main looper so that view
	 * changes run on the UI thread.
	 */
	protected static class PhotoFeedListener implements Photostream.OnPhotoFeedListener {
		protected WeakReference<OldSlideshowSwipeView> mmParent;
		protected WeakReference<Boolean> mmResetLayouts;

		public PhotoFeedListener(final OldSlideshowSwipeView parent) {
			mmParent = new WeakReference<OldSlideshowSwipeView>(parent);
		}

		/**
		 * Constructor
		 * 
		 * @param resetLayouts
		 *          a boolean that is set to true if the layouts need to be reset
		 *          after the first feed
		 */
		public PhotoFeedListener(final OldSlideshowSwipeView parent, final Boolean resetLayouts) {
			mmParent = new WeakReference<OldSlideshowSwipeView>(parent);
			mmResetLayouts = new WeakReference<Boolean>(resetLayouts);
		}

		@Override
		public void onFailure() {
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
				// mmResetLayouts is null when the one-argument constructor was used, which counts
				// as false.
				final Boolean resetLayouts = mmResetLayouts != null ? mmResetLayouts.get().booleanValue() : false;
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (resetLayouts) {
							parent.getChildContainer().removeAllViews();
						}
					}
				});
			}

		}

		@Override
		public void onNextPagePopulated(final int imageCount) {
		}

		@Override
		public void onPopulated(final Photostream stream) {
			L.d("stream.toJson(): %s", stream.toJson());
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
				final Boolean resetLayouts = mmResetLayouts != null ? mmResetLayouts.get().booleanValue() : false;
				stream.removeOnLoadListener();
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (resetLayouts) {
							parent.populateLayouts();
						} else {
							parent.handlePhotosChanged(stream);
						}
					}
				});
			}

		}

	}

	/**
	 * Handles a further page of photos for one stream. setAttr must be called before any callback,
	 * because both callbacks read mmPhotostream. A failure or an empty page marks the stream's
	 * pagination as ended; otherwise the new photos become pages through handlePhotosChanged.
	 */
	protected static class NextPageFeedListener implements Photostream.OnPhotoFeedListener {
		protected WeakReference<OldSlideshowSwipeView> mmParent;
		protected WeakReference<Photostream> mmPhotostream;

		public NextPageFeedListener(final OldSlideshowSwipeView parent) {
			mmParent = new WeakReference<OldSlideshowSwipeView>(parent);
		}

		@Override
		public void onFailure() {
			final OldSlideshowSwipeView parent = mmParent.get();
			final Photostream stream = mmPhotostream.get();
			if (parent != null && stream != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						L.d("make paging end and load next stream");
						stream.setPaginationEnd(true);
					}
				});
			}
		}

		@Override
		public void onNextPagePopulated(final int imageCount) {
			final OldSlideshowSwipeView parent = mmParent.get();
			final Photostream stream = mmPhotostream.get();
			if (parent != null && stream != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (imageCount == 0) {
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
		public void onPopulated(final Photostream stream) {
		}

		public void setAttr(final Photostream stream) {
			mmPhotostream = new WeakReference<Photostream>(stream);
		}
	}

	/**
	 * Attached only to the current page's PhotoView by updateCurrentPhotoView. On error it
	 * dispatches by error type, and when auto-advancing it counts a skip, moves on and restarts
	 * the timer with the full duration. On success it clears the skip count and counts one more
	 * image shown since the last out-of-memory error.
	 */
	protected static class ImageLoadListener implements NetworkImageView.OnImageLoadListener {

		protected WeakReference<OldSlideshowSwipeView> mmParent;

		public ImageLoadListener(final OldSlideshowSwipeView parent) {
			mmParent = new WeakReference<OldSlideshowSwipeView>(parent);
		}

		@Override
		public void onError(final VolleyError error) {
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
				if (error instanceof NoConnectionError) {
					parent.handleNoConnectionError();
				} else if (error instanceof ParseError) {
					parent.handleParseError((ParseError) error);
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
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
				parent.mImagesSkipped = 0;
				parent.mPhotoShownSinceLastOOM++;
			}
		}

		@Override
		public void onImageRemoved() {
		}
	}

	/*
	 * | = INTERNAL CLASSES =======================================================
	 * |
	 */

	/*
	 * =CLASS= ConnectivityListener
	 */
	public static class ConnectivityListener extends BroadcastReceiver {
		WeakReference<OldSlideshowSwipeView> mParent;

		public ConnectivityListener(final OldSlideshowSwipeView parent) {
			mParent = new WeakReference<OldSlideshowSwipeView>(parent);
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final OldSlideshowSwipeView parent = mParent.get();
			if (parent != null) {
				L.d("Network connectivity change");
				if (intent.getExtras() != null) {
					final NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
						L.i("Network: %s", ni.getTypeName());
						// Reloads the window around the current photo once the network is
						// connected, then restarts the advance timer if auto-advance is running.
						for (int i = parent.mPhotoHandler.getCurrentImageIndex() - OFFSET; i <= parent.mPhotoHandler
								.getCurrentImageIndex() + OFFSET; i++) {
							if (i != parent.mPhotoHandler.getCurrentImageIndex()) {
								parent.loadImage(i);
							}
						}
						// The timer is restarted only when auto-advance is on and the user has not
						// paused, so a paused slideshow stays put after reconnecting.
						if (parent.mAutoAdvance && !parent.isPaused()) {
							parent.reStartAturoAdvance();
						}
					}
				}
				// Loss of connectivity is only logged; loaded pages are left as they are.
				if (intent.getExtras() != null && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
					L.d("There's no network connectivity");

				}
			}
		}
	}

	/*
	 * =CLASS= NextImageRunnable
	 */
	protected static class NextImageRunnable implements Runnable {
		protected WeakReference<OldSlideshowSwipeView> mmParent;

		public NextImageRunnable(final OldSlideshowSwipeView parent) {
			mmParent = new WeakReference<OldSlideshowSwipeView>(parent);
		}

		@Override
		public void run() {
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
				// The current view may be unset after pages were rebuilt, so it is resolved from
				// the current index before it is checked.
				if (parent.mPhotoHandler.getCurrentPhotoView() == null) {
					parent.updateCurrentPhotoView();
				}
				if (parent.mPhotoHandler.getCurrentPhotoView() == null
						|| parent.mPhotoHandler.getCurrentPhotoView().isErrorLoading() || parent.mPhotoHandler.getCurrentPhotoView().isLoaded()
						|| parent.mNextLoadRetry >= RETRY_COUNT) {
					parent.scrollToNextImage();
				} else {
					// If we've never retried...
					parent.mNextLoadRetry++;
					parent.resetAdvanceTimer(parent.mUserImageDuration + 15000);
				}
			}
		}
	}

	/*
	 * =INTERFACE= OldPhotoIndexChangeListener
	 */
	public interface OldPhotoIndexChangeListener {
		/**
		 * When the uController image changes on the slideshow view, provide the
		 * new image index relative to it's stream that way it can clear the
		 * previous selection and set the new selection
		 */
		public abstract void onPhotoIndexChanged(int index);

		/**
		 * streamIndex also counts null or unpopulated streams that announcePhotoUpdate stepped
		 * over, so it is a position in the full stream list.
		 */
		public abstract void onStreamChanged(int streamIndex, String streamKey);
	}

	/*
	 * =CLASS= PauseListener
	 */
	public static class PauseListener implements PhotoDetailsView.OnPauseListener {
		protected WeakReference<OldSlideshowSwipeView> mmParent;

		public PauseListener(final OldSlideshowSwipeView parent) {
			mmParent = new WeakReference<OldSlideshowSwipeView>(parent);
		}

		@Override
		public void onPause() {
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
				L.d();
				parent.pause();
			}
		}

		@Override
		public void onResume() {
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
				L.d();
				parent.resumeAfterClick();
			}
		}
	}

	/**
	 * Handles gestures on a PhotoView. A long press scales the two pages on each side of the
	 * current one, using the wrapping next and previous lookups.
	 */
	public static class PhotoViewTouchListener implements PhotoView.OnPhotoViewTouchListener {

		protected WeakReference<OldSlideshowSwipeView> mmParent;

		public PhotoViewTouchListener(final OldSlideshowSwipeView parent) {
			mmParent = new WeakReference<OldSlideshowSwipeView>(parent);
		}

		@Override
		public void onDoubleTap() {
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
				L.i("Got double tap in SlideshowSwipeView!");

			}

		}

		@Override
		public void onLongPressDown() {
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
				if (parent.getNextPhotoView(1) != null) {
					parent.getNextPhotoView(1).scale();
				}
				if (parent.getNextPhotoView(2) != null) {
					parent.getNextPhotoView(2).scale();
				}
				if (parent.getPrevPhotoView(1) != null) {
					parent.getPrevPhotoView(1).scale();
				}
				if (parent.getPrevPhotoView(2) != null) {
					parent.getPrevPhotoView(2).scale();
				}
			}
		}

		@Override
		public void onLongPressUp() {
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
			}
		}

		@Override
		public void onSingleTapConfirmed() {
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
				L.d("Got single tap up in SlideshowSwipeView!");
				if (parent.mSlideshowTogglesActive) {
					// Either HUD toggle restarts the advance timer when auto-advancing, so a tap
					// gives the full duration again.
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
	 * Shifts the loaded window after each swipe. Moving forward from 4 to 5 loads page 7 and
	 * clears page 2 (5 - 2 - 1). Moving back from 5 to 4 loads page 2 and clears page 7. Landing
	 * on page 0 from page 9 loads page 2 and tries to clear page 11, which removeImage ignores
	 * because it is out of range.
	 */
	protected static class PageChangedListener implements OnPageChangedListener {

		WeakReference<OldSlideshowSwipeView> mmParent;

		public PageChangedListener(final OldSlideshowSwipeView parent) {
			mmParent = new WeakReference<OldSlideshowSwipeView>(parent);
		}

		@Override
		public void onPageChanged(final int oldPage, final int newPage) {
			L.d("oldPage: %d, newPage: %d", oldPage, newPage);
			final OldSlideshowSwipeView parent = mmParent.get();
			if (parent != null) {
				final PhotoView oldPhotoView = parent.getPhotoView(oldPage);
				if (oldPhotoView != null) {
					oldPhotoView.onDeactivated();
				}
				// okay update the image index - we are now on a new image
				parent.mPhotoHandler.setCurrentImageIndex(newPage);

				// Remove teh old image, add the next one, based on the new image index
				int indexToAdd = 0;
				int indexToRemove = 0;
				if (newPage == 0) {
					indexToAdd = newPage + OFFSET;
					indexToRemove = oldPage + OFFSET;
				} else if (newPage > oldPage) {
					indexToAdd = newPage + OFFSET;
					indexToRemove = newPage - OFFSET - 1;
				} else if (newPage < oldPage) {
					indexToAdd = newPage - OFFSET;
					indexToRemove = oldPage + OFFSET;
				}
				parent.loadImage(indexToAdd);
				// Remove it from down the list
				parent.removeImage(indexToRemove);

				if (parent.mPhotoListener != null) {
					parent.announcePhotoUpdate(newPage, false);
				}
				parent.updateCurrentPhotoView(newPage);

				// if we've swipe an image, restart the advance timer
				if (parent.mAutoAdvance) {
					parent.resetAdvanceTimer();
					// In ShuffleAll mode the stream loader is not asked to load further streams on
					// a swipe.
					if (!parent.mPlayMode.equals(PlayModeState.ShuffleAll)) {
						parent.mStreamsLoader.handleStreamLoading(newPage, parent.mPhotoHandler.getCurrentStream());
					}
				}
				// Resolved from the pager's current page, which is newPage after the scroll.
				final PhotoView newPhotoView = parent.getCurrentPhotoView();
				if (newPhotoView != null) {
					newPhotoView.onActivated();
				}
			}
		}

		@Override
		public void onPullDown() {
		}
	}
}
