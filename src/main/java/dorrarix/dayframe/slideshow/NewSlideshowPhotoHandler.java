/*
 * Wraps a play mode built by PlayModeFactory and passes each navigation and photo query through to
 * it, while keeping its own copy of the current stream and photo index. The play mode reports
 * position changes back through an IndexChangeListener. That listener holds the handler only
 * weakly, so the reports update the cached indices only while the handler is still reachable. The
 * cached indices seed any play mode built later by setPlayMode, and they are what announceUpdate
 * forwards to the outside listener. Before the first play mode is built, photos of ready streams
 * are tagged with like, comment and source data.
 */
package dorrarix.dayframe.slideshow;

import dorrarix.DorrarixApp;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.playmode.PlayMode;
import dorrarix.dayframe.slideshow.playmode.PlayModeBase;
import dorrarix.dayframe.slideshow.playmode.PlayModeFactory;
import dorrarix.dayframe.view.PhotoView;
import dorrarix.photos.model.Photo;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class controls the stuff that has to do with the photo management within the slideshow:
 * it supplies photos, handles the notification of next photo, previous photo and the current photo.
 * it also initializes the play mode according the given play mode
 * 
 */
public class NewSlideshowPhotoHandler {

	/**
	 * Only stored and returned here; it stays null until setCurrentPhotoView is called.
	 */
	private PhotoView mCurrentPhotoView;
	private PlayModeBase mPlayMode;
	private DorrarixApp mApp;
	private List<Photostream> mStreams;
	/**
	 * Kept in step with the play mode by IndexChangeListener, so a play mode rebuilt by
	 * setPlayMode starts at the last reported position.
	 */
	private int mCurrentStreamIndex;
	private int mCurrentPhotoIndex;
	
	public static final String TAG = "NewSlideshowPhotoHandler";
	private NewSlideshowSwipeView.LoadAnnouncer mLoadAnnouncer;
	private PhotoIndexChangeListener mPhotoListener;

	public NewSlideshowPhotoHandler( DorrarixApp app, List<Photostream> streams, int initialIndex, 
			int initialPhotoIndex, PlayMode playMode, PhotoIndexChangeListener listener,
			NewSlideshowSwipeView.LoadAnnouncer feedlistener) {

		mApp = app;
		mStreams = streams;
		mCurrentStreamIndex = initialIndex;
		mCurrentPhotoIndex = initialPhotoIndex;
		mPhotoListener = listener;
		mLoadAnnouncer = feedlistener;
		
		// All fields must be assigned first, because setPlayMode hands mStreams, both indices and
		// mLoadAnnouncer to the factory.
		setLikesAndComments();
		setPlayMode(playMode);
	}
	
	protected void setLikesAndComments() {
		//Get strings like and comment button 
		if (mStreams != null) {
        	for (Photostream stream : mStreams ) {
        		setLikeAndComments(stream);
        	}
        }
	}
	
	public void setLikeAndComments(Photostream stream) {
		// Streams that are null, not yet populated or not authenticated are skipped, and their
		// photos keep whatever flags they already had.
		if ( stream == null || !stream.isPopulated() || !stream.isAuthenticated()) {
			return;
		}
		for (Photo pht : stream.getPhotoList()) {
			 if ( pht != null) {
				 // Both flags are asked of the stream for each photo, so every photo in one stream
				 // ends up with the same values.
				 pht.showComment = stream.showCommentButton(mApp);
       		     pht.showLike = stream.showLikeButton(mApp);
       		     // An existing source is kept; only photos without one inherit the stream's
       		     // source.
       		     if ( pht.source == null) {
       		    	 pht.source = stream.getPhotoSource();
       		     }
			 }
       	}
	}
	
	public PlayModeBase getPlayMode() {
		return mPlayMode; 
	}
	
	public void setPlayMode(PlayMode playMode) {
		// Each call builds a new play mode at the cached position with a new back-reference
		// listener, replacing the previous play mode.
		mPlayMode = PlayModeFactory.getPlayMode(playMode, mStreams, mCurrentStreamIndex, mCurrentPhotoIndex, new IndexChangeListener(this), mLoadAnnouncer);
	}
	
	public void announceUpdate() {
		if ( mPhotoListener != null) {

			// Sends the handler's cached indices rather than querying the play mode; the stream
			// id, however, comes from the play mode, so mPlayMode and its current stream must be
			// non-null here.
			mPhotoListener.onPhotoIndexChanged(mCurrentPhotoIndex);
			mPhotoListener.onStreamChanged(mCurrentStreamIndex, mPlayMode.getCurrentStream().getId());
		}
	}
	
	public PhotoView getCurrentPhotoView() {
		return mCurrentPhotoView;
	}
	
	public void setCurrentPhotoView(PhotoView view) {
		mCurrentPhotoView = view;
	}
	
	public void increasePhotoIndex() {
		mPlayMode.increasePhotoIndex();
	}
	
	public void decreasePhotoIndex() {
		mPlayMode.decreasePhotoIndex();
	}
	
	public Photo getNextPhoto(int offset) {
		return mPlayMode.getNextPhoto(offset);
	}
	
	public Photo getPreviousPhoto(int offset) {
		return mPlayMode.getPreviousPhoto(offset);
	}
	
	public Photo getCurrentPhoto() {
		return mPlayMode.getCurrentPhoto();
			
	}
	
	public Photostream getCurrentStream() {
		return  mPlayMode.getCurrentStream();
	}
	
	public int getCurrentPhotoIndex() {
		return mPlayMode.getCurrentPhotoIndex();
	}
	
	/**
	 * Returns the play mode's list, not the list given to the constructor.
	 */
	public List<Photostream> getStreams() {
		return mPlayMode.getStreams();
	}
	
	public int getNextStreamIndex() {
		return mPlayMode.getNextStreamIndex();
	}
	
	protected static class IndexChangeListener implements PhotoIndexChangeListener {

		/**
		 * Weak, so the play mode that owns this listener does not keep the handler alive; once the
		 * handler is collected, index reports are dropped.
		 */
		WeakReference<NewSlideshowPhotoHandler> mmParent;
		
		public IndexChangeListener(NewSlideshowPhotoHandler parent) {
			mmParent = new WeakReference<NewSlideshowPhotoHandler>(parent);
		}
		
		@Override
		public void onStreamChanged(int streamIndex, String streamId) {
			NewSlideshowPhotoHandler parent = mmParent.get();
			if ( parent != null) {
				
				parent.mCurrentStreamIndex = streamIndex;
			}
	
		}

		@Override
		public void onPhotoIndexChanged(int photoIndex) {
			NewSlideshowPhotoHandler parent = mmParent.get();
			if ( parent != null) {
				parent.mCurrentPhotoIndex = photoIndex;
			}
			
		}
		
	}
	
}
