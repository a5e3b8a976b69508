/*
 * Runs a SurfaceView draw thread that cross-fades a queue of photos fetched asynchronously through
 * the slideshow cache. The cache callbacks append decoded bitmaps to mImages, one request at a
 * time, until the prefetch limit is reached. The loop in run waits for at least PREFETCH_MIN
 * queued images, then drawLoop draws the head image and, once its start time has come, the one
 * after it, so their fades overlap. After an image's full display time it is popped. onPause and
 * onResume stop and restart the thread and shift the pending start times by the paused time.
 */
package dorrarix.dayframe.deprecated.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import dorrarix.dayframe.deprecated.cache.CacheManager;
import dorrarix.dayframe.deprecated.cache.MemoryCache;
import dorrarix.photos.model.Photo;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class SimpleTransitionSurface extends TransitionSurface implements Runnable {

    /**
     * Both durations are static, so they are shared by every instance; init overwrites
     * displayDurationMS with 3000 + 15000 = 18000.
     */
    protected static int transitionDurationMS = 3000;
    protected static int displayDurationMS = 10000;
    protected static double SAFE_AREA_RATIO = 0.95; // 95% instead of 100%
    protected int mLastFailedImageIdx = -1;
    /**
     * Set on cache error code 1 and by onLowMemory; drawLoop only tests it.
     */
    private boolean mPendingGarbageDisposal = false;
    protected boolean wasPaused = false;
    protected long pauseTimeMS;
    /**
     * Ready-to-draw queue: index 0 is the image on screen and index 1 the one fading in; guarded
     * by its own monitor.
     */
    protected LinkedList<ImageData> mImages = new LinkedList<ImageData>();

    /**
     * Upper bound on queued images before fetching stops; comes from the cache's
     * simultaneous-image limit and drops to PREFETCH_DEFAULT_COUNT on low memory.
     */
    protected int mPrefetchLimit;
    /**
     * Index of the last photo requested; starts at -1 so the first getNextUrl call yields 0.
     */
    protected int mFetchedImageIdx = -1;
    protected Paint mPaint = new Paint();
    protected RectF mDstRect = new RectF();

    Thread mThread = null;
    /**
     * Volatile because onPause clears it on the caller's thread while the draw thread polls it.
     */
    volatile boolean mRunning = false;
    SurfaceHolder mSurfaceHolder;

    // Attempting to avoid endless fetch failures
    protected int mFailureCount = 0;

    /**
     * waitForImages blocks drawing until this many images are queued.
     */
    protected static final int PREFETCH_MIN = 3;
    protected static final int PREFETCH_DEFAULT_COUNT = 5;
    protected CacheManager mCacheMngr;
    protected Context mContext;
    protected Point mScreenSize = new Point();

    /**
     * These callbacks add to mImages, which the draw thread also reads, so access is synchronised
     * on mImages.
     */
    MemoryCache.ImageCacheListener mImageCacheListener = new MemoryCache.ImageCacheListener() {

        // Any success resets the failure counter, so only consecutive failures count toward the
        // retry cap in onFailure.
        @Override
        public void onSuccess(Bitmap result, String tag) {

            mFailureCount = 0;
            ImageData id = new ImageData();
            id.mBitmap = result;
            id.mTransformation = getTransformation(result);
            id.mTag = tag;

            synchronized (mImages) {
                mImages.add(id);
            }

            if (mImages.size() < mPrefetchLimit) {
                // Keep fetching until the prefetch limit is reached

                fetchImages();
            }

        }

        @Override
        public void onFailure(int errorcode, String errorMessage, String tag) {

            L.e("errorCode: %s, tag: %s", "" + errorcode, tag);
            mFailureCount++;

            // The tag is the stringified fetch index passed in fetchImagesWhenReady, so it parses
            // back to a photo position.
            int imageIdx = Integer.parseInt(tag);

            mLastFailedImageIdx = imageIdx;

            // Code 1 only flags garbage disposal and does not refetch; code 2 refetches; any other
            // code ends the fetch chain.
            if (errorcode == 1) {

                requestClearGarbage();

            } else if (errorcode == 2) {
                if (mImages.size() < mPrefetchLimit) {

                    // Caps retries at one round of consecutive failures: with 4 photos, the 4th
                    // failure in a row stops refetching.
                    if (mFailureCount < mPhotoList.size()) {
                        fetchImages();
                    }
                }

            }


        }
    };

    public SimpleTransitionSurface(Context context) {
        this(context, null, 0);
    }

    public SimpleTransitionSurface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleTransitionSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);

    }

    private void requestClearGarbage() {

        mPendingGarbageDisposal = true;

    }


    /**
     * Drops the head of the queue so the former next image becomes current, and tops the queue
     * back up when fewer than PREFETCH_DEFAULT_COUNT remain.
     */
    protected void addImageToAnimation() {

        ImageData id =  mImages.pop();
        if (mImages.size() < PREFETCH_DEFAULT_COUNT) {
            fetchImages();
        }

    }

    /**
     * Start and end position and size that showImage interpolates over an image's display time;
     * zoomRatio scales the size by the end.
     */
    protected class Transformation {

        public Point startPosition, endPosition;
        public double zoomRatio;
        public int startWidth;
        protected int startHeight;

        protected Transformation() {}

        protected Transformation(Point startPos, Point endPos, double zr, int width, int height) {
            startPosition = startPos;
            endPosition = endPos;
            zoomRatio = zr;
            startWidth = width;
            startHeight = height;

        }
    }

    /**
     * One queued image; mTag holds its photo index as text, and mStartTime of 0 means it has not
     * been scheduled yet.
     */
    protected class ImageData {

        Bitmap mBitmap;
        Transformation mTransformation;
        String mTag;
        long mStartTime;

        public int getIndex() {
            return Integer.parseInt(mTag);
        }

    }

    /**
     * Called with mImages locked. Nothing is drawn until two images are queued, because the
     * cross-fade always needs the current and the following image.
     */
    protected void drawLoop(Canvas canvas) {

        if (mImages.size() >= 2) {


            long currTimeMS = System.currentTimeMillis();
            ImageData currImg = mImages.get(0);
            ImageData nextImg = mImages.get(1);

            if (currImg.mStartTime == 0) {
                currImg.mStartTime = currTimeMS;
                invokeListener(currImg.getIndex());

            }

            if (nextImg.mStartTime == 0) {
                // The next image starts one transition before the current one ends: with 18000 ms
                // display and 3000 ms transition it starts 15000 ms in, so both fade during
                // 15000–18000.
                nextImg.mStartTime = currImg.mStartTime + (displayDurationMS - transitionDurationMS);
            }

            showImage(canvas, currTimeMS, currImg);

            // only after the next one has started should we even look at it
            if (nextImg.mStartTime <= currTimeMS) {

                showImage(canvas, currTimeMS, nextImg);

                int index = nextImg.getIndex();

                // The listener fires once per image as it begins fading in, not on every frame.
                if (index != currentIndex) {
                    invokeListener(index);
                    currentIndex = index;
                }


            }

            // At 18000 ms the current image has fully faded out; popping it keeps the next image's
            // already-set start time, so the timing carries on.
            if (currTimeMS - currImg.mStartTime >= displayDurationMS) {

                if (mPendingGarbageDisposal) {
                }


                addImageToAnimation();

            }

        }
    }

    /**
     * getTransformation needs the measured frame size, so until onMeasure has set it the call
     * re-posts itself on the main thread every 100 ms.
     */
    protected void fetchImages() {

        if (frameWidth <= 0 || frameHeight <= 0) {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {

                    fetchImages();
                }
            }, 100);

            return;
        }
        fetchImagesWhenReady();
    }

    /**
     * Issues one async request; further requests are chained from the listener callbacks rather
     * than issued in a batch.
     */
    protected void fetchImagesWhenReady() {

        if (mPhotoList != null && mRunning && mPhotoList.size() > 0) {

            // Arguments run left to right, so getNextUrl increments mFetchedImageIdx before it is
            // turned into the tag, and the tag matches the requested photo.
            mCacheMngr.getSlideshowCache(getContext()).getImageAsync(this,
                    getNextUrl(), mImageCacheListener, Integer.toString(mFetchedImageIdx));

        }
    }

    /**
     * Expects at least one queued image; returns the photo for the image currently at the head.
     */
    @Override
    public Photo getCurrentPhoto() {

        int index = Integer.parseInt(mImages.peekFirst().mTag);

        return mPhotoList.get(index);
    }

    /**
     * Advances the fetch index with wrap-around: with 5 photos the sequence is 0,1,2,3,4,0,…
     */
    protected String getNextUrl() {

        mFetchedImageIdx++;
        if (mFetchedImageIdx >= mPhotoList.size()) {
            mFetchedImageIdx = 0;
        }

        L.d("Fetching image index: %d / %d", mFetchedImageIdx, mPhotoList.size() - 1);

        return mPhotoList.get(mFetchedImageIdx).getOptimalImage(mContext).url;
    }

    /**
     * Returns true with probability cardinalPos/max, for example 2 of 5; max must be positive for
     * nextInt.
     */
    protected boolean getOdds(int cardinalPos, int max) {

        Random r = new Random();
        int odds = r.nextInt(max);

        return odds < cardinalPos;

    }

    /**
     * Scales the bitmap to cover the frame: for a 1000x600 frame and a 2000x1000 bitmap, width fit
     * gives 1000x500, too short, so height fit gives 1200x600.
     */
    protected Transformation getTransformation(Bitmap bitmap) {

        Point startPoint, endPoint;
        startPoint = new Point();
        endPoint = new Point();

        int scaledWidth = frameWidth;
        double imageScale = ((double) scaledWidth) / ((double) bitmap.getWidth());
        int scaledHeight = (int)Math.abs(bitmap.getHeight() * imageScale);

        if (scaledHeight < frameHeight) {

            scaledHeight = frameHeight;
            imageScale = ((double) scaledHeight) / ((double) bitmap.getHeight());
            scaledWidth = (int)Math.abs(bitmap.getWidth() * imageScale);

        }

        // Offsets are zero or negative, aligning the right and bottom edges with the frame; the
        // example gives x -200, y 0. Start and end are equal and zoom is 1.0, so the image stays
        // still.
        startPoint.x = endPoint.x = frameWidth - scaledWidth;
        startPoint.y = endPoint.y = frameHeight - scaledHeight;

        return new Transformation(startPoint, endPoint, 1.0,scaledWidth,scaledHeight);

    }

    protected void init(Context context) {
        mContext = context;

        displayDurationMS = transitionDurationMS + 15000;

        mCacheMngr = CacheManager.getInstance();
        setZOrderOnTop(false);
        mSurfaceHolder = getHolder();
        // Needs mContext set first, as it reads the slideshow cache for the context.
        mPrefetchLimit = mCacheMngr.getSlideshowCache(mContext).getMaxSimultaneousImages();

        getHolder().setFormat(PixelFormat.TRANSPARENT);

    }

    /**
     * An index past the end of the list, possible after the list is replaced, is clamped to 0
     * along with currentIndex.
     */
    protected void invokeListener(int index) {

        if (mListener != null) {

            if (index >= mPhotoList.size()) {
                index = 0;
                currentIndex = 0;
            }

            mListener.onTransitionStart(mPhotoList.get(index), index);

        } else {
            L.e("No listener defined");
        }
    }

    /**
     * Shrinks the prefetch limit to 5, so onSuccess stops chaining fetches sooner.
     */
    @Override
    public void onLowMemory() {

        mPrefetchLimit = PREFETCH_DEFAULT_COUNT;

        requestClearGarbage();
        L.i("System request to tighten belt. prefetch count will now be: %d", mPrefetchLimit);

    }

    /**
     * Blocks until the draw thread has left its loop; mRunning must be cleared before the join or
     * it would never return.
     */
    @Override
    public void onPause() {

        boolean retry = true;
        mRunning = false;
        wasPaused = true;
        pauseTimeMS = System.currentTimeMillis();

        while (retry) {
            try {
                mThread.join();

                retry = false;
            } catch (InterruptedException e) {

                ExceptionLogger.log(e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Must run after onPause has joined the previous thread, because it always starts a new one.
     */
    @Override
    public void onResume() {

        mRunning = true;
        if (wasPaused) {

            wasPaused = false;

            if (mImages.size() >= 2) {

                long pauseDuration = System.currentTimeMillis() - pauseTimeMS;
                ImageData imgData1 = mImages.get(0);
                ImageData imgData2 = mImages.get(1);
                // Shifting both start times by the pause keeps elapsed time unchanged: paused 5000
                // ms into an image for 2000 ms, the image is still 5000 ms in on resume.
                imgData1.mStartTime += pauseDuration;
                imgData2.mStartTime += pauseDuration;
            }
        }

        mThread = new Thread(this);
        mThread.start();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        mScreenSize.set(w * 2, h * 2);

    }

    /**
     * The loop ends when mRunning goes false; waitForImages also returns then, so onPause's join
     * completes.
     */
    @Override
    public void run() {

        fetchImages();

        while (mRunning) {

            waitForImages();

            if (mSurfaceHolder.getSurface().isValid()) {

                Canvas canvas = mSurfaceHolder.lockCanvas();
                if (canvas != null) {

                    // Held while drawing so the cache callbacks cannot add to the queue mid-frame.
                    synchronized (mImages) {
                        drawLoop(canvas);
                    }
                    mSurfaceHolder.unlockCanvasAndPost(canvas);

                } else {
                    // When no canvas can be locked, the queue is discarded and fetching restarts.
                    synchronized (mImages) {
                        mImages.clear();
                    }
                    fetchImages();
                    L.e("Canvas was null");
                }

            }

        }
    }

    /**
     * While running, queued bitmaps from the old list are dropped and fetching restarts from the
     * new one.
     */
    @Override
    public void setPhotoList(List<Photo> photos) {

        super.setPhotoList(photos);

        if (mRunning) {
            synchronized (mImages) {
                mImages.clear();
            }
            mFetchedImageIdx = 0;
            fetchImages();
        }
    }

    /**
     * Returns true once the image has entered its fade-out window or passed its display time; it
     * draws nothing after that time.
     */
    protected boolean showImage(Canvas canvas, long currTimeMS, ImageData img) {

        boolean doCycle = false;
        if (currTimeMS - img.mStartTime > displayDurationMS) {

            doCycle = true;

        } else {


            // Percent of display time elapsed: 9000 ms of 18000 gives 50.
            double pctComplete = 100 * (1.0 / ((double) displayDurationMS)) *
                    ((double)(currTimeMS - img.mStartTime));

            Transformation t = img.mTransformation;
            float xCurr = t.startPosition.x +
                    (float)((t.endPosition.x - t.startPosition.x) * (pctComplete / 100.0));
            float yCurr = t.startPosition.y +
                    (float)((t.endPosition.y - t.startPosition.y) * (pctComplete / 100.0));
            float wCurr = (float)(t.startWidth +
                    ((t.startWidth * t.zoomRatio - t.startWidth) * (pctComplete / 100.0)));
            float hCurr = (float)(t.startHeight +
                    ((t.startHeight * t.zoomRatio - t.startHeight) * (pctComplete / 100.0)));

            canvas.save();
            canvas.translate(xCurr, yCurr);
            mDstRect.set(0f, 0f, wCurr, hCurr);

            // Drawn opaque, with no paint, only between 3000 and 15000 ms; the rest of the time it
            // is drawn faded.
            if ((currTimeMS - img.mStartTime <= displayDurationMS - transitionDurationMS) &&
                    (currTimeMS - img.mStartTime) >= transitionDurationMS) {

                canvas.drawBitmap(img.mBitmap, null, mDstRect, null);

            } else {

                if ((currTimeMS - img.mStartTime) > (displayDurationMS - transitionDurationMS)) {
                    doCycle = true;
                }

                mPaint.setAntiAlias(true);
                mPaint.setFilterBitmap(false);

                mPaint.setColor(Color.TRANSPARENT);

                // Before 9000 ms the fade-in formula applies: at 1500 ms alpha is 2*50 = 100,
                // reaching 200 at 3000 ms.
                if (pctComplete < 50) {

                    double pctAlpha = 100 * (1.0 / ((double) transitionDurationMS)) *
                            ((double) (currTimeMS - img.mStartTime));
                    // In the first half, alpha = 2 * 100 * elapsed / transition, rising from 0
                    // while elapsed < transition.
                    mPaint.setAlpha((int)(pctAlpha * 2));

                } else {

                    // Fade-out counts down from the end: at 16500 ms, (18000-16500)/3000 gives 50,
                    // so alpha is 100, reaching 0 at 18000 ms.
                    double pctAlpha = 100 * (1.0 / ((double) transitionDurationMS)) *
                            ((double) ((currTimeMS - img.mStartTime - displayDurationMS) * -1));
                    mPaint.setAlpha((int)(pctAlpha * 2));

                }

                // The photo at index 0 is first drawn with an opaque black paint, so it shows at
                // full opacity beneath the faded copy.
                if (img.getIndex() == 0) {
                    Paint p = new Paint();
                    p.setColor(Color.BLACK);
                    canvas.drawBitmap(img.mBitmap, null, mDstRect, p);
                }

                if (img != null) {
                    canvas.drawBitmap(img.mBitmap, null, mDstRect, mPaint);
                }

            }

            canvas.restore();
        }
        return doCycle;
    }

    protected void waitForImages() {

        // We don't really want to show before at least 3 are loaded.
        while (mImages.size() < PREFETCH_MIN && mRunning) {

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }

        }
    }

}
