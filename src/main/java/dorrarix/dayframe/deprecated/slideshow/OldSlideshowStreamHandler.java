package dorrarix.dayframe.deprecated.slideshow;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.ISlideshow;
import dorrarix.dayframe.slideshow.playmode.PlayModeState;
import dorrarix.photos.PhotoApp;
import dorrarix.util.L;

import java.util.Date;

/**
 * Decides, as the slideshow index moves, when to load the next page of the current stream or the
 * next stream. Each load is triggered at most once per visit to the managed range.
 */
public class OldSlideshowStreamHandler {

    protected PhotoApp mApp;
    protected OldSlideshowPhotoHandler mPhotoHandler;

    protected ISlideshow mSlideshow;
    protected PlayModeState mPlayMode;

    protected OldSlideshowSwipeView.NextPageFeedListener mNextPageFeedListener;
    protected Photostream.OnPhotoFeedListener mPhotoFeedListener;

    protected Photostream mLastPolledStream;
    protected int mRangeStart = -1;
    protected int mRangeEnd = -1;
    protected boolean mIsNextPageLoaded = false;
    protected boolean mIsNextStreamLoaded = false;

    public OldSlideshowStreamHandler(PhotoApp app, OldSlideshowPhotoHandler photoHandler, ISlideshow slideshow, PlayModeState playMode,
                                     OldSlideshowSwipeView.NextPageFeedListener nextPageFeedListener, Photostream.OnPhotoFeedListener photoFeedListener){

        mApp = app;
        mPhotoHandler = photoHandler;
        mSlideshow = slideshow;
        mPlayMode = playMode;
        mNextPageFeedListener = nextPageFeedListener;
        mPhotoFeedListener = photoFeedListener;
    }

    /**
     * Managed Range here is the range of the last items of the current stream.
     */
    protected void calculateRange(int currentIndex, Photostream stream){

        // streamStart is the global slideshow index of the current stream's first photo, so the
        // range is in slideshow indices, not stream-local ones.
        int streamStart = mPhotoHandler.getStreamFirstIteamIndex(mPhotoHandler.getCurrentStreamIndex());

        if(stream != null && stream.getPhotoList() != null){

            if(stream.getPhotoList().size() > 10){

                // With 25 photos starting at 100 this gives 114..124, so the range covers the last
                // 11 items, not 10.
                mRangeStart = streamStart + stream.getPhotoList().size() - 10 - 1;
                mRangeEnd = streamStart + stream.getPhotoList().size() - 1;

            } else if(stream.getPhotoList().size() > 0){

                mRangeStart = streamStart;
                mRangeEnd = streamStart + stream.getPhotoList().size() - 1;

            } else{

                // An empty photo list disables the range. A null stream or list leaves the
                // previous range untouched.
                mRangeStart = -1;
                mRangeEnd = -1;

            }

        }

        //reset the load flags once the index leaves the range
        if(currentIndex < mRangeStart || currentIndex > mRangeEnd){

            mIsNextPageLoaded = false;
            mIsNextStreamLoaded = false;

        }

        L.d("DefineRange - start: %d, end: %d, imageINdex: %d", mRangeStart, mRangeEnd, currentIndex);

    }

    protected void handleStreamLoading(int currentIndex, Photostream stream){

        calculateRange(currentIndex, stream);

        if(isInRange(currentIndex)){

            // A successful page load skips the next-stream check for this call. The next stream is
            // only considered once paging is exhausted, throttled or already triggered.
            if(!mIsNextPageLoaded && loadNextPage(stream)){

                //skip core logic below, just return if loadNextPage() is success
                return;

            }

            if(!mIsNextStreamLoaded){

                loadNextStream(stream);
                // Set even when loadNextStream starts nothing, so the stream is not retried until
                // the index leaves the range.
                mIsNextStreamLoaded = true;

            }

        }

    }

    protected boolean isInRange(int currentIndex){

        return currentIndex >= mRangeStart && currentIndex <= mRangeEnd;

    }

    /**
     * Pagination Loading Logics
     * 1. This stream is an album
     * 2. This stream is enough timeup to reload page
     * 3. This stream can paginate and has not reached the pagination end
     * 4. And the next page is not loading right now
     * 5. Load the next page with specific listener
     */
    protected boolean loadNextPage(Photostream stream){

        // The 30 * 1000 ms offset throttles page loads to one per 30 seconds per stream, measured
        // from its last update attempt.
        if(stream != null && stream.isAlbum() && isStreamLoadTimeup(stream, (30 * 1000)) && stream.canPaginate()
                && !stream.isNextPageLoading() && !stream.isPaginationEnd()){

            L.d("loading stream: %s", stream.toString());
            // the stream instance has been change, binding the new one.
            mNextPageFeedListener.setAttr(stream);
            stream.loadNextPage(mApp, mNextPageFeedListener);

            mIsNextPageLoaded = true;

            return true;  //make sure not to load next stream.

        }

        return false;

    }

    /**
     * Next Stream Loading Logics
     * 1. Check if main stream is populated!
     * 2. Check if the next stream is due and not loading, then start loading it
     */
    protected void loadNextStream(Photostream stream){

        Photostream nextStream = null;
        int nextStreamIndex = mPhotoHandler.getNextStreamIndex();

        // This is a list lookup without a bounds check. The index from getNextStreamIndex must be
        // valid, although the element itself may be null.
        nextStream = mPhotoHandler.getStreams().get(nextStreamIndex);

        // Dereferences stream without a null check, so callers must pass a non-null stream here.
        if(stream.isPopulated() && isStreamLoadTimeup(nextStream, stream.getLoadOffset())){

            if(nextStream != null && !nextStream.isLoading()){

                // Remembering the last polled stream keeps the same next stream from being loaded
                // twice in a row.
                if(mLastPolledStream == null || (mLastPolledStream != null && !mLastPolledStream.equals(nextStream))){

                    L.d("Loading next stream: %s, total child: %d, totalPhotosize: %d", nextStream.getId(),
                            mSlideshow.getChildeCount(), mPhotoHandler.calculateTotalPhotosSize());

                    mLastPolledStream = nextStream;
                    nextStream.load(mApp, mPhotoFeedListener);

                }

            }

        }

    }

    /**
     * Returns true for a null stream or one never attempted, so those always count as due.
     */
    protected boolean isStreamLoadTimeup(Photostream stream, int offset){

        boolean timeup = stream == null || stream.getLastUpdatedAttempt() == null
                || (new Date().getTime() > offset + stream.getLastUpdatedAttempt().getTime());

        return timeup;

    }

    /**
     * Starts a load for every stream not yet loaded. Null entries are skipped.
     */
    protected void loadUnloadedStreams(){

        for(Photostream stream : mPhotoHandler.getStreams()){

            if(stream != null && !stream.isLoaded()){

                L.d("PhotoFeedListener onPopulate() loading.: %s", stream.toJson());
                stream.load(mApp, mPhotoFeedListener);

            }

        }

    }

}
