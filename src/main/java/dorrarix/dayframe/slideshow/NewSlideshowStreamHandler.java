/*
 * Drives background loading of the slideshow's streams and of the extra pages of album streams.
 * loadAllStreamsAndPages walks the streams on a new thread. Each stream is counted through
 * increaseLoadCounter, either at once or from a load listener when its loading ends. When the
 * count reaches the number of streams, the pass ends and a ShuffleAll play mode is reshuffled.
 * While the user browses, handleStreamLoading watches the current photo index. Near the end of the
 * current stream's list it first asks for the album's next page and, failing that, loads the next
 * stream once. Throttling uses isStreamLoadTimeup, which compares a stream's last update attempt
 * plus a millisecond offset with the current time.
 */
package dorrarix.dayframe.slideshow;

import android.content.Context;

import dorrarix.DorrarixApp;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.playmode.PlayMode;
import dorrarix.dayframe.slideshow.playmode.ShuffleAll;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * This class controls the stuff that has to do with loading the streams within the slideshow: 
 * it does this asynchronously by the load methods of the streams.
 * 
 */
public class NewSlideshowStreamHandler  {

	
	/**
	 * Number of streams accounted for in the current full load pass; it is reset to 0 when it
	 * reaches the stream count.
	 */
	protected int mStreamLoadCounter;
	/**
	 * Inclusive bounds of the trigger window at the end of the current stream's photo list; both
	 * stay -1 until calculateRange sees a stream with a photo list.
	 */
	protected int mRangeStart =-1;
	protected int mRangeEnd =-1;
	/**
	 * Set once per visit to the trigger window and cleared by calculateRange when the index leaves
	 * it, so requests are not repeated on every swipe inside the window.
	 */
	protected boolean mIsNextPageLoadAttempted=false;
	protected boolean mIsNextStreamLoadAttempted=false;
	protected DorrarixApp mApp;
	/**
	 * Stops a second full pass from starting while one is running; only increaseLoadCounter clears
	 * it.
	 */
	protected boolean mStreamsLoading=false;
	protected ISlideshow mSlideshow;
	protected NewSlideshowPhotoHandler mPhotoHandler;
	protected PlayMode mPlayMode;
	protected NewSlideshowSwipeView.NextPageFeedListener mNextPageFeedListener;
	protected Photostream.OnPhotoFeedListener mPhotoFeedListener;
	/**
	 * Read by NextPageLoadListener; while it is false, populate callbacks neither chain pages nor
	 * count the stream.
	 */
	protected boolean mLoadingPages = false;
	protected NewSlideshowSwipeView.LoadAnnouncer mLoadAnnouncer;
	public static String TAG = "NewSlideshowStreamHandler";
	/**
	 * Last stream that loadNextStream started loading, used so the same stream is not polled twice
	 * in a row.
	 */
	protected Photostream mLastPolledStream;
	protected StreamLoadListener mStreamsLoadListener;
	
	public NewSlideshowStreamHandler( DorrarixApp app, NewSlideshowPhotoHandler photoHandler, 
		ISlideshow slideshow, PlayMode playMode,
		NewSlideshowSwipeView.NextPageFeedListener nextpageListener, 
		Photostream.OnPhotoFeedListener photoFeedListener,
        NewSlideshowSwipeView.LoadAnnouncer feedlistener) {
		
		mApp = app;
		mPhotoHandler = photoHandler;
		mSlideshow = slideshow;
		mPlayMode = playMode;
		mNextPageFeedListener = nextpageListener;
		mPhotoFeedListener = photoFeedListener;
		mLoadAnnouncer = feedlistener;
		mStreamsLoadListener = new StreamLoadListener(this);
	}
	
	
	protected void setStreamPagesLoadflag(boolean flag) {
		mLoadingPages = flag;
	}
	
	protected void loadAllStreamsAndPages() {
		if ( !mStreamsLoading) {
			L.d(TAG, "[loadAllStreamsAndPages]");
			mStreamsLoading = true;
			// The counter is bumped from this thread as well as from load listeners, which is why
			// increaseLoadCounter is synchronized.
			new Thread(new Runnable() {
				   public void run() {
				        for ( Photostream strm : mPhotoHandler.getStreams()) {
				        	if (strm != null  ) {
				        		mLoadingPages = true;
				        		// Albums with pages left, or whose load offset has passed, load
				        		// through a NextPageLoadListener that keeps fetching pages; other
				        		// streams reload only once their offset has passed.
				        		if (strm.isAlbum() && (!strm.isPaginationEnd() || isStreamLoadTimeup(strm,strm.getLoadOffset() ))) {
				        			L.d(TAG, "Loadstream with pages :" + strm.getId());
				        			strm.load(mApp,new NextPageLoadListener( NewSlideshowStreamHandler.this, strm ));
				        		} else if ( isStreamLoadTimeup(strm,strm.getLoadOffset())) {
				        			strm.load(mApp, mStreamsLoadListener);
				        		} else {
				        			// A stream that needs no load is counted at once, so the pass
				        			// can still reach the total.
				        			increaseLoadCounter();
				        		}
				        		
				        	} else {
				        		// Null entries count too; otherwise the counter could never equal
				        		// the list size.
				        		increaseLoadCounter();
				        	}
				        	
				        }
				   }
				}).start();
			
		}
	}
	
	protected synchronized void increaseLoadCounter() {
		mStreamLoadCounter++;
		L.d(TAG, "[increaseLoadCounter] counter :" + mStreamLoadCounter);
		// Compared with the size of the play mode's current list; with 3 streams, the third count
		// ends the pass and resets the counter to 0.
		if ( mStreamLoadCounter == mPhotoHandler.getStreams().size()) {
			mStreamsLoading = false;
			mStreamLoadCounter = 0;
			//reshuffle
			
			if ( mPhotoHandler.getPlayMode() != null && mPhotoHandler.getPlayMode() instanceof ShuffleAll) {
				// Only ShuffleAll is reshuffled, and the layouts are reloaded so the new order is
				// shown.
				mPhotoHandler.getPlayMode().shuffle();
				if ( mLoadAnnouncer != null) {
					mLoadAnnouncer.reloadLayouts();
				}
			}
			
		}
	}
	
	protected void loadUnloadedStreams() {
		//Load streams that are not loaded yet
        	for ( Photostream strm : mPhotoHandler.getStreams()) {
        		// Skips null entries, streams already loaded and the stream currently shown.
        		if ( strm != null && !strm.isLoaded() && !strm.equals(mPhotoHandler.getCurrentStream())) {
        			 L.d(TAG, "PhotoFeedListener onPopulate() loading...%s", strm.toJson() );
        			strm.load(mApp, mPhotoFeedListener);
        		} 
        	}
	}
	
	protected void handleStreamLoading() {

        // The window is recomputed on every call, because pages added to the stream move it.
        calculateRange(mPhotoHandler.getCurrentPhotoIndex(), mPhotoHandler.getCurrentStream());
        if (isInRange(mPhotoHandler.getCurrentPhotoIndex())) {
           // Short-circuit: once a page has been attempted in this window, loadNextPage is not
           // called again. The next stream is loaded only after a page attempt, or when no page
           // can be loaded, and only once per window.
           if ((mIsNextPageLoadAttempted || !loadNextPage(mPhotoHandler.getCurrentStream()))) {
                if (!mIsNextStreamLoadAttempted ) {     
                	loadNextStream(mPhotoHandler.getCurrentStream());     
                	mIsNextStreamLoadAttempted = true;
                }
            }
         }   
    }
	
	protected void calculateRange(int imageIndex, Photostream currentStream) {
        if (currentStream != null && currentStream.getPhotoList() !=null) {
            // With 50 photos the window is 39..49, the last 11 indices. With 5 photos it is -6..4,
            // so every index is in range. With no photos it is -11..-1.
            mRangeStart = currentStream.getPhotoList().size() - 10 - 1;
            mRangeEnd = currentStream.getPhotoList().size() - 1;
        }
        // Leaving the window re-arms both attempts. With a single stream the poll memory is also
        // cleared, so that stream can be polled again on the next entry.
        if (imageIndex < mRangeStart || imageIndex > mRangeEnd) {
            mIsNextPageLoadAttempted = false;
            mIsNextStreamLoadAttempted = false;
            if ( mPhotoHandler != null && mPhotoHandler.getStreams() != null
            		&& mPhotoHandler.getStreams().size() == 1) {
            	mLastPolledStream = null;
            }
        }
            L.d(TAG,"[defineRange] start:" + mRangeStart + " end:" + mRangeEnd + " imageINdex:" +imageIndex);   
    }

	protected boolean isInRange(int imageIndex) {
        boolean isInRange = false;
        if (imageIndex >= mRangeStart && imageIndex <= mRangeEnd) {
            isInRange = true;
        } 
        return isInRange;    
	}
	
	protected void loadNextStream( Photostream currentStream ) {
		int nextStreamIndex = mPhotoHandler.getNextStreamIndex();
		// The index comes from the play mode, so which stream counts as next follows the play
		// mode's order.
		Photostream nextStream = mPhotoHandler.getStreams().get(nextStreamIndex);
		
			// Loads only when the current stream is populated and the next stream's last attempt
			// is older than the current stream's load offset. The next stream must also be
			// non-null, not already loading and not the stream polled last.
			if (     currentStream.isPopulated() && isStreamLoadTimeup(nextStream, currentStream.getLoadOffset()) &&
				nextStream != null && !nextStream.isLoading() &&
				( mLastPolledStream == null || (mLastPolledStream != null && !mLastPolledStream.equals(nextStream)))) {
            	L.d(TAG, "Loading next stream :" + nextStream.getId() + " total child:" + mSlideshow.getChildeCount());
            	// Recorded before the load starts, so further calls inside the window do not poll
            	// it again.
            	mLastPolledStream = nextStream;
				nextStream.load(mApp, mPhotoFeedListener);
			} 
		
	}
	
	protected boolean loadNextPage( Photostream currentStream ) {
        boolean loading = true;
        // A next page is requested at most once per 30000 ms per stream, judged by its last update
        // attempt. The stream must be an album that can paginate, is not already loading a page
        // and has not hit its end.
        if (currentStream != null && currentStream.isAlbum() && isStreamLoadTimeup(currentStream,30000)
                && currentStream.canPaginate() && !currentStream.isNextPageLoading() && !currentStream.isPaginationEnd())   {
            L.d(TAG, "[loadNextPage] loading..." + currentStream.toString());
            // The shared listener is pointed at this stream before the request, so its callbacks
            // apply to it.
            mNextPageFeedListener.setStream(currentStream);
            currentStream.loadNextPage(mApp, mNextPageFeedListener);    
            mIsNextPageLoadAttempted = true;
	    } else {
	        loading = false;
	    }
        // True means a page request started; false tells handleStreamLoading to move on to the
        // next stream.
        return loading;
    }

	
	protected boolean isStreamLoadTimeup( Photostream stream, int offset) {
        boolean timeUp = true;
        // A null stream, or one with no recorded attempt, counts as timed up. For example, with a
        // last attempt at 1000 ms and an offset of 30000, the result stays false until now passes
        // 31000; exactly 31000 is still false.
        if (stream != null && stream.getLastUpdatedAttempt() != null) {
            Date now = new Date();
            if (now.getTime() <= (stream.getLastUpdatedAttempt().getTime() + offset)) {
                timeUp = false;
            }
        }
        return timeUp;
    }
	
    protected static class NextPageLoadListener implements Photostream.OnPhotoFeedListener {

        /**
         * Cleared on failure or on an empty page, so the page chain stops and a later onPopulated
         * counts the stream.
         */
        protected boolean mmLoadNextPage = true;
        protected WeakReference<NewSlideshowStreamHandler> mmParent;
        protected WeakReference<Photostream> mmStream;
        /**
         * Pages requested through this listener; used only in the log.
         */
        protected int count = 0;
        
        public NextPageLoadListener(NewSlideshowStreamHandler parent, Photostream stream) {
            mmParent = new WeakReference<NewSlideshowStreamHandler>(parent);
            mmStream = new WeakReference<Photostream>(stream);
        }
        
		@Override
		public void onPopulated(Photostream feed) {
			 L.d(TAG, "[Handler onPopulated]onPopulated :" + feed.getId() + " loadedPage:" + count +" paginateEnd :" + feed.isPaginationEnd());
			 NewSlideshowStreamHandler parent = mmParent.get();
			// Does nothing while mLoadingPages is false, so the stream is then not counted.
			if (parent != null && parent.mLoadingPages ) {
				if (mmLoadNextPage && !feed.isPaginationEnd()) {
					// Requests the next page with this same listener, chaining page loads until
					// the end or a stop; only then is the stream counted.
					feed.loadNextPage(parent.mApp, this);
					count ++;
				} else {
					parent.increaseLoadCounter();
				}
			}
		}
		
		@Override
		public void onFailure() {
			  L.d(TAG, "[Handler onFailur] onFailure");
			  NewSlideshowStreamHandler parent = mmParent.get();
			  if (parent != null) {
				// A failure still counts the stream so the pass can complete, and it stops further
				// page requests.
				parent.increaseLoadCounter();
				mmLoadNextPage = false;
				
			  }
		}

		@Override
		public void onNextPagePopulated(int nextPageSize) {
			NewSlideshowStreamHandler parent = mmParent.get();
			Photostream stream = mmStream.get();
			if ( parent != null && stream != null)  {
				L.d(TAG, "  [Handler NextPage]loaded page size:" + nextPageSize + " stream:" + stream.getId());
				// An empty page marks the end: the stream is cached, its pagination end is set and
				// chaining stops.
				if (nextPageSize == 0) {
			        // Should have been cached after we have loaded a page
			        stream.cacheStream((Context) parent.mApp);
			        stream.setPaginationEnd(true);
			        mmLoadNextPage = false;
				} 
			}
		}
    
    }
    
    
    /**
     * One shared instance counts a non-album stream whether it populated or failed, so a failing
     * stream does not stall the pass.
     */
    protected static class StreamLoadListener implements Photostream.OnPhotoFeedListener {

    	
        protected WeakReference<NewSlideshowStreamHandler> mmParent;
        
        
        public StreamLoadListener(NewSlideshowStreamHandler parent) {
            mmParent = new WeakReference<NewSlideshowStreamHandler>(parent);
        }
        
		@Override
		public void onPopulated(Photostream feed) {
			NewSlideshowStreamHandler parent = mmParent.get();
			
			if ( parent != null) {
				 parent.increaseLoadCounter();
			} 
		}


		@Override
		public void onFailure() {
			NewSlideshowStreamHandler parent = mmParent.get();
			if ( parent != null) {
				 parent.increaseLoadCounter();
			} 
			
		}

		@Override
		public void onNextPagePopulated(int nextPageSize) {
			NewSlideshowStreamHandler parent = mmParent.get();
		}
    }
	
	
}
