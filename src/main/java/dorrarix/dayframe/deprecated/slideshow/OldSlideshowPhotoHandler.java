/*
 * Tracks slideshow position over a list of photo streams using a stream index and an image index.
 * A flat layout index numbers the photos of all streams laid end to end, and helpers convert
 * between that flat index, a stream's position and the count of photos before it. Construction
 * sets the like and comment flags on photos of populated, authenticated streams. Next and previous
 * moves wrap to 0 against the slideshow's child count.
 */
package dorrarix.dayframe.deprecated.slideshow;

import android.widget.FrameLayout;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.ISlideshow;
import dorrarix.dayframe.slideshow.playmode.PlayModeBase;
import dorrarix.dayframe.slideshow.playmode.PlayModeState;
import dorrarix.dayframe.view.PhotoView;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.model.Photo;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.util.List;

import org.codehaus.jettison.json.JSONObject;

public class OldSlideshowPhotoHandler {
    protected PhotoView mCurrentPhotoView;
    protected List<Photostream> mStreams;

    protected int mCurrentStreamIndex = 0;
    protected int mCurrentImageIndex = 0;
    
    protected PlayModeBase mPlayMode;
    
    protected ISlideshow mSlideshow;
    protected PhotoApp mApp;

    /**
     * Constructs a new slideshow photo handler for a given list of streams.
     * @param slideshow concrete instance of a slide show 
     * @param app the photo app
     * @param photoStreams the photo streams to play back
     * @param currentStreamIndex the current position in streams
     * @param currentImageIndex the current position in the stream
     * @param playModeState the play mode state, only logged
     * @param wifiOnly unused
     */
    public OldSlideshowPhotoHandler(ISlideshow slideshow, PhotoApp app,
            List<Photostream> photoStreams, int currentStreamIndex,
            int currentImageIndex, PlayModeState playModeState, boolean wifiOnly) {
        this.mSlideshow = slideshow;
        this.mApp = app;
        this.mStreams = photoStreams;
        
        // A stream index past the last stream falls back to 0, e.g. index 5 with three streams.
        this.mCurrentStreamIndex = (currentStreamIndex > mStreams.size() - 1) ? 0 : currentStreamIndex;
        this.mCurrentImageIndex = currentImageIndex;
        
        // Must run after mStreams is set, since it walks the streams.
        setLikesAndComments();
        
        if (playModeState != null)
            L.d("state: %s", playModeState);
    }

    protected void loadStreams() {
        if (mStreams == null)
            return;

        for (Photostream stream : mStreams) {

            if (stream == null)
                continue;

            if (!stream.isPopulated()) {
                
            }

        }
    }

    protected void setLikesAndComments() {
        if (mStreams == null)
            return ;
        
        for (Photostream stream : mStreams) {
            // Only populated, authenticated streams get flags, each photo taking its stream's
            // answer for this app.
            if (stream.isPopulated() && stream.isAuthenticated()) {
                for (Photo photo : stream.getPhotoList()) {
                    if (photo != null) {
                        photo.showComment = stream.showCommentButton(mApp);
                        photo.showLike = stream.showLikeButton(mApp);
                    }
                }
            }
        }
    }

    /**
     * Counts photos in populated streams only.
     */
    protected int calculateTotalPhotosSize() {
        int size = 0;
        
        for (Photostream stream : mStreams) {
            if (stream.isPopulated()) {
                size += stream.getPhotoList().size();
            }
        }
        
        return size;
    }
    
    public JSONObject getStateJson() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            // JSONObject.put can throw, in which case null is returned instead of a partial
            // object.
            obj.put("totalLayouts", calculateTotalPhotosSize());
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    /**
     * Flat index is the photos in earlier streams plus the position; streams of 4 and 6 photos,
     * stream 1, position 2 give 6.
     */
    protected int calculatePhotoLayoutIndex(int streampos) {
        return getCurrentStreamFirstIndex() + streampos;
    }

    /**
     * Gets the next index, wrapping to 0 when out of range.
     * 
     * @return int
     */
    protected int getNextIndex() {
        ++mCurrentImageIndex;
        mCurrentImageIndex = checkIndexScope();
        return mCurrentImageIndex;
    }

    /**
     * Gets the previous index, wrapping to 0 when out of range.
     * 
     * @return int
     */
    protected int getPrvIndex() {
        // Moving back from 0 gives -1, which is reset to 0 instead of wrapping to the end.
        --mCurrentImageIndex;
        mCurrentImageIndex = checkIndexScope();
        return mCurrentImageIndex;
    }

    protected int checkIndexScope() {
        // Bounds come from the slideshow's child count, not from any stream's photo count.
        if (mCurrentImageIndex < 0 || mCurrentImageIndex >= mSlideshow.getChildeCount()) {
            mCurrentImageIndex = 0;
        }

        return mCurrentImageIndex;
    }

    protected Photo getPhoto(int idx) {
       return mPlayMode.getPhoto(idx);
    }

    public void setPlayMode(PlayModeState state) {
    }

    public PlayModeBase getPlayMode() {
        return mPlayMode;
    }

    public int getCurrentImageIndex() {
        return mCurrentImageIndex;
    }

    public PhotoView getPhotoView(FrameLayout container, Photo photo, OldSlideshowSwipeView.PhotoViewTouchListener photoViewTouchListener, 
            OldSlideshowSwipeView.PauseListener pauseListener) {
        return new PhotoView(mApp, null, photoViewTouchListener, pauseListener);
    }

    public void setCurrentImageIndex(int currentImageIndex) {
        mCurrentImageIndex = currentImageIndex;
    }

    public PhotoView getCurrentPhotoView() {
        return mCurrentPhotoView;
    }

    public void setCurrentPhotoView(PhotoView currentPhotoView) {
        mCurrentPhotoView = currentPhotoView;
    }

    // ---onscreen stream---
    protected int getCurrentStreamFirstIndex() {
        return getStreamFirstIteamIndex(mCurrentStreamIndex);
    }
    
    public Photostream getCurrentStream() {
        return (mStreams != null) ? mStreams.get(mCurrentStreamIndex) : null;
    }

    public int getCurrentStreamIndex() {
        return mCurrentStreamIndex;
    }

    protected int getStreamIndex(Photostream stream) {
        // Starts at -1 so the first increment gives index 0; -1 is returned when no stream is
        // equal.
        int count = -1;

        for (Photostream candidate : mStreams) {
            count++;
            if (candidate.equals(stream))
                return count;
        }

        return -1;
    }

    /**
     * Sums photo counts of streams before streamIndex, skipping null lists; sizes 4, 6, 3 and
     * index 2 give 10, and an index past the end gives the total.
     */
    protected int getStreamFirstIteamIndex(int streamIndex) {
        int count = 0;

        for (int i = 0; i < mStreams.size(); i++) {
            Photostream stream = mStreams.get(i);

            if (i == streamIndex)
                break;

            if (stream.getPhotoList() != null)
                count += stream.getPhotoList().size();

        }

        return count;
    }

    public void setCurrentStreamIndex(int currentStreamIndex) {
        mCurrentStreamIndex = currentStreamIndex;
    }

    protected int getNextStreamIndex() {
        int index = mCurrentStreamIndex + 1;
        // Wraps after the last stream: current 2 of three streams gives 0.
        if (index == mStreams.size())
            index = 0;

        return index;
    }

    /**
     * Maps a flat layout index to the stream that contains it. Null streams are skipped but still
     * advance streamIndex. An index past the total returns the number of streams.
     */
    protected int getStreamIndex(int layoutIndex) {
        // For sizes 4, 6 and 3, layout index 5 leaves a count of 4 after stream 0 and 10 after
        // stream 1, returning 1.
        int streamIndex = 0;
        int count = 0;

        for (Photostream stream : mStreams) {

            if (stream == null || stream.getPhotoList() == null) {
                ++streamIndex;
                continue;
            }

            count += stream.getPhotoList().size();

            if (count > layoutIndex) {
                return streamIndex;
            }

            ++streamIndex;
        }

        return streamIndex;
    }

    public List<Photostream> getStreams() {
        return mStreams;
    }
}
