/*
 * Holds the slideshow's current position and forwards all navigation to a PlayModeBase built by
 * PlayModeFactory. The play mode is given an IndexChangeListener, through which it writes the
 * stream index, stream key and photo index back into this handler; announceUpdate relays those to
 * the outside listener. Both constructors first set the like, comment and source fields on photos
 * of authenticated streams. They then build the play mode, either from given indices or by
 * searching for a photo id.
 */
package dorrarix.dayframe.slideshow;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.playmode.PlayModeBase;
import dorrarix.dayframe.slideshow.playmode.PlayModeFactory;
import dorrarix.dayframe.slideshow.playmode.PlayModeState;
import dorrarix.dayframe.view.PhotoView;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.model.Photo;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.List;

public class SlideshowPhotoHandler {

    /**
     * Indices are stored before setPlayMode so the factory starts the play mode at that stream and
     * photo.
     */
    public SlideshowPhotoHandler(PhotoApp app, List<Photostream> streams, int streamIndex, int photoIndex,
                                 PlayModeState playMode, PhotoIndexChangeListener photoListener,
                                 SlideshowSwipeView.LoadAnnouncer loadAnnouncer) {
        mApp = app;
        mStreams = streams;
        mCurrentStreamIndex = streamIndex;
        mCurrentPhotoIndex = photoIndex;
        mPhotoListener = photoListener;
        mLoadAnnouncer = loadAnnouncer;

        setLikesAndComments();
        setPlayMode(playMode);
    }

    public SlideshowPhotoHandler(PhotoApp app, List<Photostream> streams, String currentPhotoImage, PlayModeState playMode,
                                 PhotoIndexChangeListener photoListener, SlideshowSwipeView.LoadAnnouncer loadAnnouncer) {
        mApp = app;
        mStreams = streams;
        mPhotoListener = photoListener;
        mLoadAnnouncer = loadAnnouncer;

        setLikesAndComments();
        // If no photo matches currentPhotoImage, the play mode is not built and both indices stay
        // 0.
        setPlayMode(playMode, currentPhotoImage);
    }

    /**
     * mCurrentStreamKey is set only by an onStreamChanged callback from the play mode, so it is
     * null until the play mode has reported a stream.
     */
    public void announceUpdate() {
        if (mPhotoListener != null) {
            mPhotoListener.onPhotoIndexChanged(mCurrentPhotoIndex);
            mPhotoListener.onStreamChanged(mCurrentStreamIndex, mCurrentStreamKey);
        }
    }

    public void decreasePhotoIndex() {
        mPlayMode.decreasePhotoIndex();
    }

    public Photo getCurrentPhoto() {
        return mPlayMode.getCurrentPhoto();
    }

    public int getCurrentPhotoIndex() {
        return mPlayMode.getCurrentPhotoIndex();
    }

    public PhotoView getCurrentPhotoView() { return mCurrentPhotoView; }

    public Photostream getCurrentStream() {
        return mPlayMode.getCurrentStream();
    }

    public Photo getNextPhoto(int takeFromNextStream) {
        return mPlayMode.getNextPhoto(takeFromNextStream);
    }

    public int getNextStreamIndex() {
        return mPlayMode.getNextStreamIndex();
    }

    public PlayModeBase getPlayMode() {
        return mPlayMode;
    }

    public Photo getPreviousPhoto(int takeLast) {
        return mPlayMode.getPreviousPhoto(takeLast);
    }

    public List<Photostream> getStreams() {
        return mPlayMode.getStreams();
    }

    /**
     * True only when the play mode holds exactly one stream; a null list or any other count gives
     * false.
     */
    public boolean hasSingleStream() {
        if (getStreams() != null && getStreams().size() == 1) {
            return true;
        }

        return false;
    }

    public void increasePhotoIndex() {
        mPlayMode.increasePhotoIndex();
    }

    /**
     * Compares the play mode's index with the last list position, e.g. index 4 in a stream of 5
     * photos is last. An unpopulated or missing stream is never last.
     */
    public boolean isLastPhotoIndex() {
        Photostream stream = getCurrentStream();
        if (stream != null && stream.isPopulated()) {
            if (getCurrentPhotoIndex() == stream.getPhotoList().size() - 1) {
                return true;
            }
        }

        return false;
    }

    public void setCurrentPhotoView(PhotoView photoView) {
        mCurrentPhotoView = photoView;
    }

    /**
     * Only populated, authenticated streams are touched. Each non-null photo gets the stream's
     * like and comment button flags, and a source already set on a photo is kept.
     */
    public void setLikeAndComments(Photostream stream) {
        // Populate like and comment flags
        if (stream != null && stream.isPopulated() && stream.isAuthenticated()) {
            for (Photo photo : stream.getPhotoList()) {

                if (photo != null) {
                    photo.showComment = stream.showCommentButton(mApp);
                    photo.showLike = stream.showLikeButton(mApp);

                    if (photo.source == null) {
                        photo.source = stream.getPhotoSource();
                    }
                }
            }
        }
    }

    protected void setLikesAndComments() {
        if (mStreams != null) {
            for (Photostream stream : mStreams) {
                setLikeAndComments(stream);
            }
        }
    }

    /**
     * Builds a new play mode from the stored indices; each call creates a fresh
     * IndexChangeListener bound to this handler.
     */
    public void setPlayMode(PlayModeState state) {
        mPlayMode = PlayModeFactory.getPlayMode(state, mStreams, mCurrentStreamIndex, mCurrentPhotoIndex,
                                                new IndexChangeListener(this), mLoadAnnouncer);
    }

    /**
     * Scans populated streams in order for the first photo whose unique id equals
     * currentPhotoImage. photoIndex also advances past null entries, so it stays equal to the
     * photo's list position. On a match the indices are stored and the play mode is built;
     * otherwise only a warning is logged.
     */
    public void setPlayMode(PlayModeState playMode, String currentPhotoImage) {
        L.d();
        for (int streamIndex = 0; streamIndex < mStreams.size(); streamIndex++) {
            Photostream stream = mStreams.get(streamIndex);
            if (stream.isPopulated()) {
                int photoIndex = 0;
                for (Photo photo : stream.getPhotoList()) {
                    if (photo != null && photo.getUniqueId().equals(currentPhotoImage)) {
                        L.d("found: %s, setting indices: %d, mCurrentPhotoIndex: %d", currentPhotoImage, mCurrentStreamIndex, mCurrentPhotoIndex);
                        mCurrentStreamIndex = streamIndex;
                        mCurrentPhotoIndex = photoIndex;

                        setPlayMode(playMode);
                        return;
                    }
                    photoIndex++;
                }
            }
        }
        L.w("Could not set play mode, photo Id not found: %s", currentPhotoImage);
    }
    ////////////
    // Variables
    ////////////
    private PhotoApp mApp;
    private int mCurrentPhotoIndex;
    private int mCurrentStreamIndex;
    private String mCurrentStreamKey;
    private PhotoView mCurrentPhotoView;
    private PhotoIndexChangeListener mPhotoListener;
    private SlideshowSwipeView.LoadAnnouncer mLoadAnnouncer;
    private PlayModeBase mPlayMode;
    private List<Photostream> mStreams;

    ////////////
    // Classes
    ////////////
    protected static class IndexChangeListener implements PhotoIndexChangeListener{

        WeakReference<SlideshowPhotoHandler> mmParent;

        public IndexChangeListener(SlideshowPhotoHandler parent){
            mmParent = new WeakReference<>(parent);
        }

        @Override
        public void onPhotoIndexChanged(int index) {
            SlideshowPhotoHandler parent = mmParent.get();
            if (parent != null) {
                parent.mCurrentPhotoIndex = index;
            }
        }

        @Override
        public void onStreamChanged(int index, String md5) {
            SlideshowPhotoHandler parent = mmParent.get();
            if (parent != null) {
                parent.mCurrentStreamIndex = index;
                parent.mCurrentStreamKey = md5;
            }
        }
    }
}
