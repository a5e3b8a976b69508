/*
 * Decides when the slideshow fetches more photos. handleStreamLoading reads the play position from
 * the photo handler and checks it against a window over the last eleven photos of the current
 * stream. Inside that window it first asks for the stream's next page and, if no page is started,
 * polls the next stream once. loadAllStreamsAndPages loads every stream on a background thread,
 * paging albums through NextPageLoadListener, and each completion is counted in
 * increaseLoadCounter. When the count reaches the number of streams, loading is marked done and a
 * ShuffleAll play mode is reshuffled.
 */
package dorrarix.dayframe.slideshow;

import android.content.Context;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.playmode.PlayModeState;
import dorrarix.dayframe.slideshow.playmode.ShuffleAll;
import dorrarix.photos.PhotoApp;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SlideshowStreamHandler {

    public SlideshowStreamHandler(PhotoApp app, SlideshowPhotoHandler photoHandler, ISlideshow slideshow, PlayModeState playMode,
                                  SlideshowSwipeView.NextPageFeedListener nextPageListener, Photostream.OnPhotoFeedListener loadListener,
                                  SlideshowSwipeView.LoadAnnouncer loadAnnouncer) {
        mApp = app;
        mPhotoHandler = photoHandler;
        mSlideshow = slideshow;
        mPlayMode = playMode;
        mNextPageFeedListener = nextPageListener;
        mPhotoFeedListener = loadListener;
        mLoadAnnouncer = loadAnnouncer;
        mStreamsLoadListener = new StreamLoadListener(this);
    }

    /**
     * The window runs from size−11 to size−1, e.g. 30 photos give 19..29, and 5 photos give 0..4
     * after clamping. An empty list gives 0..−1, which no index falls in, and a null stream or
     * list keeps the previous bounds. Outside the window both attempt flags are cleared, so the
     * next entry may load again.
     */
    protected void calculateRange(int indexImage, Photostream stream) {
        if (stream != null && stream.getPhotoList() != null) {
            mRangeStart = stream.getPhotoList().size() - 10 - 1;
            mRangeEnd = stream.getPhotoList().size() - 1;
            // Guard against possible empty photostreams
            if (mRangeStart < 0) mRangeStart = 0;
        }

        if (indexImage < mRangeStart || indexImage > mRangeEnd) {
            mIsNextPageLoadAttempted = false;
            mIsNextStreamLoadAttempted = false;
        } else {
            // With a single stream at its last photo, the attempt flags and mLastPolledStream are
            // cleared, so that stream may be paged or polled again on a later call.
            if (mPhotoHandler != null && mPhotoHandler.hasSingleStream()) {
                if (mPhotoHandler.isLastPhotoIndex()) {
                    mLastPolledStream = null;
                    mIsNextStreamLoadAttempted = false;
                    mIsNextPageLoadAttempted = false;
                }
            }
        }

        L.d("start: %d, end: %d, imageINdex: %d", mRangeStart, mRangeEnd, indexImage);
    }

    protected void handleStreamLoading() {
        calculateRange(mPhotoHandler.getCurrentPhotoIndex(), mPhotoHandler.getCurrentStream());
        if (isInRange(mPhotoHandler.getCurrentPhotoIndex())) {
            // Once a page has been attempted, loadNextPage is skipped; otherwise it runs, and
            // false means no page was started. Either way, the next stream is polled at most once
            // per window entry.
            if (mIsNextPageLoadAttempted || !loadNextPage(mPhotoHandler.getCurrentStream())) {
                // this will fill the pool
                if (!mIsNextStreamLoadAttempted) {
                    loadNextStream(mPhotoHandler.getCurrentStream());
                    mIsNextStreamLoadAttempted = true;
                }
            }
        }
    }

    /**
     * Synchronized because both the background loading thread and the load listeners call it. With
     * 3 streams, the third call ends loading and resets the count to 0; for ShuffleAll it also
     * reshuffles and reloads layouts.
     */
    protected synchronized void increaseLoadCounter() {
        mStreamLoadCounter++;
        L.d("counter: %d", mStreamLoadCounter);
        if (mStreamLoadCounter == mPhotoHandler.getStreams().size()) {
            mStreamsLoading = false;
            mStreamLoadCounter = 0;
            if (mPhotoHandler.getPlayMode() != null && mPhotoHandler.getPlayMode() instanceof ShuffleAll) {
                mPhotoHandler.getPlayMode().shuffle();
                if (mLoadAnnouncer != null) {
                    mLoadAnnouncer.reloadLayouts();
                }
            }
        }
    }

    protected boolean isInRange(int indexImage) {
        return indexImage >= mRangeStart && indexImage <= mRangeEnd;
    }

    /**
     * True for a null stream, a stream never attempted, or once more than milliseconds have passed
     * since the last attempt; e.g. with 30000 and a last attempt 10 s ago it is false.
     */
    protected boolean isStreamLoadTimeup(Photostream stream, int milliseconds) {
        if (stream == null) return true;

        if (stream.getLastUpdatedAttempt() == null ||
                (new Date().getTime()) > (milliseconds + stream.getLastUpdatedAttempt().getTime())) {
            return true;
        }
        return false;
    }

    protected void loadAllStreamsAndPages() {

        // mStreamsLoading blocks a second pass until increaseLoadCounter has counted every stream.
        if (!mStreamsLoading) {
            L.d();
            mStreamsLoading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Photostream stream : mPhotoHandler.getStreams()) {
                        if (stream != null) {
                            // NextPageLoadListener keeps paging and counting only while this flag
                            // is true.
                            mLoadingPages = true;
                            // Albums not yet at their last page, or whose load offset has elapsed,
                            // are loaded and paged. Other streams reload only after their offset
                            // has elapsed and are counted at once otherwise, and null entries are
                            // counted too.
                            if (stream.isAlbum() && (!stream.isPaginationEnd() || isStreamLoadTimeup(stream, stream.getLoadOffset()))) {
                                L.d("Loadstream with pages: %s", stream.getId());
                                loadStream(stream, new NextPageLoadListener(SlideshowStreamHandler.this, stream));
                            } else {
                                if (isStreamLoadTimeup(stream, stream.getLoadOffset())) {
                                    loadStream(stream, mStreamsLoadListener);
                                } else {
                                    increaseLoadCounter();
                                }
                            }
                        } else {
                            increaseLoadCounter();
                        }

                    }
                }
            }).start();
        }
    }

    protected boolean loadNextPage(Photostream stream) {
        boolean isNextPageLoading = false;

        // Only albums qualify, at most once per 30 s after the last load attempt, and only when
        // paging is possible, not running and not finished. The shared next-page listener is
        // pointed at this stream first, and the result says whether a request started.
        if (stream != null && stream.isAlbum() && isStreamLoadTimeup(stream, 30000)) {
            // The stream has extra pages, load them when they come in
            if (stream.canPaginate() && !stream.isNextPageLoading() && !stream.isPaginationEnd()) {

                L.d("loading...: %s", stream.toString());
                mNextPageFeedListener.setStream(stream);
                stream.loadNextPage(mApp, mNextPageFeedListener);
                mIsNextPageLoadAttempted = true;
                isNextPageLoading = true;
            }
        }

        return isNextPageLoading;
    }

    /**
     * Loads the stream the play mode moves to next, provided the current stream is populated and
     * the next stream's wait, measured with the current stream's load offset, has elapsed.
     * mLastPolledStream prevents asking for the same stream twice in a row, and only
     * calculateRange clears it.
     */
    protected void loadNextStream(Photostream stream) {
        int streamIndex = mPhotoHandler.getNextStreamIndex();

        Photostream nextStream = mPhotoHandler.getStreams().get(streamIndex);

        L.d(" isLoadTimeUp:%s", isStreamLoadTimeup(nextStream, stream.getLoadOffset()));
        if (stream.isPopulated() && isStreamLoadTimeup(nextStream, stream.getLoadOffset())) {

            if (nextStream != null && !nextStream.isLoading() && (mLastPolledStream == null || (mLastPolledStream != null && !mLastPolledStream.equals(nextStream)))) {
                L.d("nextStream.getId(): %s, total child: %d", nextStream.getId(), mSlideshow.getChildeCount());
                mLastPolledStream = nextStream;
                loadStream(nextStream, mPhotoFeedListener);
            }
        }
    }

    protected void loadStream(Photostream stream, Photostream.OnPhotoFeedListener listener) {
        stream.setIsAddPhotosOnUpdate(true);
        stream.load(mApp, listener);
    }

    /**
     * Clearing this makes NextPageLoadListener.onPopulated ignore further results.
     */
    protected void setStreamPagesLoadflag(boolean val) {
        mLoadingPages = val;
    }
    ////////////
    // Variables
    ////////////
    protected int mRangeStart = -1;
    protected int mRangeEnd = -1;
    protected PhotoApp mApp;
    protected SlideshowPhotoHandler mPhotoHandler;
    protected boolean mIsNextPageLoadAttempted = false;
    protected boolean mIsNextStreamLoadAttempted = false;
    protected ISlideshow mSlideshow;
    protected PlayModeState mPlayMode;
    protected boolean mStreamsLoading = false;
    protected boolean mLoadingPages = false;
    protected Photostream.OnPhotoFeedListener mPhotoFeedListener;
    protected SlideshowSwipeView.NextPageFeedListener mNextPageFeedListener;
    protected SlideshowSwipeView.LoadAnnouncer mLoadAnnouncer;
    protected StreamLoadListener mStreamsLoadListener;
    protected Photostream mLastPolledStream;
    protected int mStreamLoadCounter;
    ////////////
    // Classes
    ////////////
    protected static class NextPageLoadListener implements Photostream.OnPhotoFeedListener {

        protected boolean mmLoadNextPage = true;
        protected int count = 0;
        protected WeakReference<SlideshowStreamHandler> mmParent;
        protected WeakReference<Photostream> mmStream;

        public NextPageLoadListener(SlideshowStreamHandler parent, Photostream stream) {
            mmParent = new WeakReference<>(parent);
            mmStream = new WeakReference<>(stream);
        }

        @Override
        public void onFailure() {
            L.d();
            SlideshowStreamHandler parent = mmParent.get();
            if (parent != null) {
                parent.increaseLoadCounter();
                mmLoadNextPage = false;
            }
        }

        @Override
        public void onNextPagePopulated(int loadedPageSize) {

            SlideshowStreamHandler parent = mmParent.get();
            Photostream stream = mmStream.get();
            if (parent == null || stream == null) {
                return;
            }
            L.d("stream: %s, loaded page size: %d", stream.getId(), loadedPageSize);
            // An empty page marks the end: the stream is cached, flagged as ended, and paging
            // stops.
            if (loadedPageSize == 0) {// end of pagination
                stream.cacheStream((Context) parent.mApp);
                stream.setPaginationEnd(true);
                mmLoadNextPage = false;
            }
        }

        @Override
        public void onPopulated(Photostream stream) {
            L.d("stream: %s, loadedPage: %d, paginateEnd: %s", stream.getId(), count, stream.isPaginationEnd());

            SlideshowStreamHandler parent = mmParent.get();
            if (parent != null && parent.mLoadingPages) {// initial loading
                if (mmLoadNextPage && !stream.isPaginationEnd()) {
                    stream.loadNextPage(parent.mApp, this);
                    // count only tracks pages requested, for logging.
                    count++;
                } else {
                    parent.increaseLoadCounter();
                }
            }
        }
    }

    /**
     * Counts a non-album stream as finished on success or on failure; next-page results are not
     * used.
     */
    protected static class StreamLoadListener implements Photostream.OnPhotoFeedListener {
        protected WeakReference<SlideshowStreamHandler> mmParent;

        public StreamLoadListener(SlideshowStreamHandler parent) {
            mmParent = new WeakReference<>(parent);
        }

        @Override
        public void onFailure() {
            SlideshowStreamHandler parent = mmParent.get();
            if (parent != null) {
                parent.increaseLoadCounter();
            }
        }

        @Override
        public void onNextPagePopulated(int loadedPageSize) {
            SlideshowStreamHandler parent = mmParent.get();
            if (parent != null) {
            }
        }

        @Override
        public void onPopulated(Photostream stream) {
            SlideshowStreamHandler parent = mmParent.get();
            if (parent != null) {
                parent.increaseLoadCounter();
            }
        }
    }
}
