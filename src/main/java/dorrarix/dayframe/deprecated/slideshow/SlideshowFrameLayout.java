/*
 * Hosts one slideshow surface at a time and remembers the photo list and transition listener, so
 * both can be applied to a surface that start creates later. The lifecycle calls pause, resume and
 * onLowMemory pass through to that surface and do nothing when none exists.
 */
package dorrarix.dayframe.deprecated.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.model.Photo;

import java.util.List;

public class SlideshowFrameLayout extends FrameLayout {
    protected TransitionSurface mView;
    protected TransitionSurface.TransitionFxListener mListener;
    protected List<Photo> mPhotoList;
    protected List<Photostream> mStreams;

    public SlideshowFrameLayout(Context context) {
        this(context, null);
    }

    public SlideshowFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideshowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns -1 when there is no surface, before start or after stop.
     */
    public int getCurrentIndex() {
        return mView != null ? mView.getCurrentIndex(): -1;
    }

    public void onLowMemory() {
        if (mView != null) {
            mView.onLowMemory();
        }
    }

    public void pause() {
        if (mView != null) {
            mView.onPause();
        }
    }

    public void restart(Context context) {
        stop();
        start(context);
    }

    public void resume() {
        if (mView != null) {
            mView.onResume();
        }
    }

    /**
     * The list is kept even without a surface, so start can apply it.
     */
    public void setPhotoList(List<Photo> photos) {

        mPhotoList = photos;
        if (mView != null) {
            mView.setPhotoList(photos);
        }
    }

    public void setTransitionFxListener(TransitionSurface.TransitionFxListener l) {

        mListener = l;

        if (mView != null) {
            mView.setTransitionFxListener(l);
        }

    }

    /**
     * Applies the stored list and listener before resuming and attaching the new surface, so they
     * are in place when it starts.
     */
    public void start(Context context) {

        mView = new KenBurnsTransitionSurface(context);

        if (mPhotoList != null) {
            mView.setPhotoList(mPhotoList);
        }

        if (mListener != null) {
            mView.setTransitionFxListener(mListener);
        }

        mView.onResume();

        addView(mView);


        mView.start();
    }

    /**
     * Dropping the reference makes the later pause, resume and index calls no-ops until start runs
     * again.
     */
    public void stop() {
        removeAllViews();
        mView = null;
    }
}
