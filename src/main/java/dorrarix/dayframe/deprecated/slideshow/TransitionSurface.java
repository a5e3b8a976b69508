/*
 * Base surface for photo transitions that owns the photo list, the transition listener and the
 * current index. It also records the measured frame size that subclasses need before laying out
 * images. start only calls the startSlideshow hook when the list is non-empty.
 */
package dorrarix.dayframe.deprecated.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import dorrarix.photos.model.Photo;

import java.util.List;

/**
 * TransitionSurface is the View which transitions between photographs onscreen.
 */
public abstract class TransitionSurface extends SurfaceView {

    public interface TransitionFxListener {

        public void onTransitionStart(Photo p, int index);
        public void onTransitionFinish();
    }
    protected List<Photo> mPhotoList;

    protected Context mContext;

    /**
     * Zero until the first measure with positive dimensions; later zero measurements keep the last
     * size.
     */
    protected int frameWidth = 0, frameHeight = 0;

    protected int currentIndex = 0;

    private final int numItems = 8;

    protected TransitionFxListener mListener;

    public TransitionSurface(Context context) {
        this(context, null);
    }

    public TransitionSurface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context  Context reference
     * @param attrs   AttributeSet
     * @param defStyle style definition
     */
    public TransitionSurface(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        mContext = context;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public abstract Photo getCurrentPhoto();

    /**
     * Advances currentIndex with wrap-around: with 3 photos, index 2 goes to 0. The list must be
     * non-null.
     */
    public Photo getNextPhoto() {

        if ((currentIndex + 1) >= mPhotoList.size()) {
            currentIndex = 0;
        } else {
            currentIndex++;
        }

        return mPhotoList.get(currentIndex);

    }

    public void getPrevPhoto() {

    }

    protected void init() {

    }

    public abstract void onLowMemory();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getMeasuredWidth() > 0) {
            frameWidth = getMeasuredWidth();
        }

        if (getMeasuredHeight() > 0) {
            frameHeight = getMeasuredHeight();
        }

    }

    protected abstract void onPause();

    protected abstract void onResume();

    /**
     * Use an updated list of photos to be animated.
     *
     * @param l List of Photo objects.
     */
    public void setPhotoList(List<Photo> l) {
        mPhotoList = l;
        // Resetting the index here keeps it inside the bounds of the new list.
        currentIndex = 0;
    }

    public void setTransitionFxListener(TransitionFxListener tl) {

        mListener = tl;
    }

    /**
     * A null or empty list makes this do nothing.
     */
    public void start() {

        if (mPhotoList != null && mPhotoList.size() > 0) {
            startSlideshow();
        }
    }

    protected void startSlideshow() {

    }
    
}
