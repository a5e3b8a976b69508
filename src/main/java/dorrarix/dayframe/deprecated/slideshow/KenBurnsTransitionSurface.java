/*
 * Runs a Ken Burns slideshow on a SurfaceView. A background thread draws queued bitmaps, each
 * panned and zoomed across the frame, with a fade at the start and end of its display period.
 * Images are requested one at a time from the slideshow cache, cycling through the photo list. The
 * cache callback builds a random pan and zoom plan for each bitmap and appends it to mImages, a
 * queue shared with the draw thread and guarded by synchronizing on itself. The draw thread waits
 * for PREFETCH_MIN images, animates the first two queue entries, pops the head when its time is up
 * and asks for more. onResume starts the thread, onPause stops and joins it, and on resume the
 * shown images' start times are shifted by the paused span.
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

public class KenBurnsTransitionSurface extends TransitionSurface implements Runnable {
    /**
     * Queue size below which addImageToAnimation requests another image; onLowMemory also uses it
     * as the new prefetch limit.
     */
    protected static final int PREFETCH_DEFAULT_COUNT = 5; 
    // this is the minimum number of images we wait for before drawing.
    protected static final int PREFETCH_MIN = 3; 
    
    /**
     * Length of the fade at each end of an image's display period; the next image starts this long
     * before the current one ends, so the two overlap.
     */
    protected static int transitionDurationMS = 3000;
    
    /**
     * Total animation time per image; init overwrites it with transitionDurationMS + 15000, which
     * is 18000 with the default fade, and being static the value is shared by every instance.
     */
    protected static int displayDurationMS = 10000;
    protected static double SAFE_AREA_RATIO = .95;
    
    /**
     * Photo list index of the latest image the cache reported as failed, or -1 before any failure.
     */
    protected int mLastFailedImageIdx = -1;
    
    private boolean mPendingGarbageDisposal = false;
    
    /**
     * Queue size that cache callbacks keep fetching toward; starts at the cache's simultaneous
     * image limit and drops to PREFETCH_DEFAULT_COUNT in onLowMemory.
     */
    protected int mPrefetchLimit;
    
    /**
     * Pan and zoom plan: the drawn rectangle moves linearly from startPosition to endPosition
     * while its size goes from startWidth x startHeight to that size times zoomRatio.
     */
    protected class Transformation {
        protected Transformation() {
        }
        protected int startHeight;
        
        protected Transformation(Point s,  Point e, double z, int w, int h) {
            this.startPosition = s;
            this.endPosition = e;
            this.zoomRatio = z;
            this.startWidth = w;
            this.startHeight = h;
        }
        
        public Point startPosition;
        public Point endPosition;
        public double zoomRatio;
        public int startWidth;
    }
    
    protected boolean wasPaused = false;
    
    
    /**
     * Queued bitmap with its plan; mStartTime stays 0 until drawLoop first shows it, and mTag
     * holds the photo list index as a decimal string.
     */
    protected class ImageData {
        Bitmap mBitmap;
        Transformation mTransformation;
        long mStartTime;
        String mTag;
        public int getIndex() {
            return Integer.parseInt(mTag);
        }
    }
    
    protected LinkedList<ImageData> mImages = new LinkedList<KenBurnsTransitionSurface.ImageData>();
    /**
     * Index of the last requested photo; getNextUrl increments before use, so the starting value
     * -1 makes the first request index 0.
     */
    protected int mFetchedImageIdx = -1; 
    protected Context mContext;
    
    protected CacheManager mCacheMngr;
    protected Paint mPaint = new Paint();
    protected RectF mDstRect = new RectF();
    protected Point mScreenSize = new Point();
    
    Thread mThread = null;
    SurfaceHolder mSurfaceHolder;
    /**
     * Volatile because onResume and onPause write it on the calling thread while the draw thread
     * and waitForImages read it.
     */
    volatile boolean mRunning = false;

    /**
     * Wall-clock time of the last onPause, used by onResume to measure how long the animation was
     * stopped.
     */
    protected long pauseTimeMS;

    /**
     * Consecutive cache failures, reset by any success; the retry on error code 2 stops once it
     * reaches the photo count, so a list whose images all fail does not refetch forever.
     */
    protected int mFailureCount = 0;
    
    private void requestClearGarbage() {
        mPendingGarbageDisposal = true;
    }

    MemoryCache.ImageCacheListener mImageCacheListener = new MemoryCache.ImageCacheListener() {
        @Override
        public void onFailure(int errorCode, final String errorMsg, final String tag) {
            L.e("errorCode: %s, tag: %s", ""+ errorCode, tag);
            mFailureCount++;
            // The tag is the index string given in fetchImagesWhenReady, so parsing it recovers
            // the photo list position.
            int imgidx = Integer.parseInt(tag);
            KenBurnsTransitionSurface.this.mLastFailedImageIdx = imgidx;
            // Error code 1 only sets the pending flag and starts no new request.
            if (errorCode == 1) {
                KenBurnsTransitionSurface.this.requestClearGarbage();
            } else if (errorCode == 2) {
              // something failed, try to fetch images again but only if 
                // we are below our prefetch batch limit
                if (mImages.size() < mPrefetchLimit
                        && mFailureCount < mPhotoList.size()) {
                    fetchImages();
                }
            }
        }

        @Override
        public void onSuccess(Bitmap bitmap, final String tag) {
            // reset
            mFailureCount = 0;
            
            ImageData imageData = new ImageData();
            imageData.mBitmap = bitmap;
            // The plan is built on arrival from the frame size at that moment, so images already
            // queued keep their plan if the frame later changes.
            imageData.mTransformation = getTransformation(bitmap);
            imageData.mTag = tag;
            // mImages is touched both from this callback and from the draw thread, so access is
            // synchronised on mImages.
            synchronized (mImages) {
                mImages.add(imageData);
            }
            
            
            // keep fetching while we are below our prefetch limit
            if (mImages.size() < mPrefetchLimit) {
                // Each success issues one more request until the queue reaches mPrefetchLimit, so
                // fetching runs as a chain of single requests.
                fetchImages();
            }
            
        }
    };
    
    /**
     * True with probability trueOdds/falseOdds, e.g. getOdds(1, 4) is true one time in four;
     * falseOdds must be positive for nextInt.
     */
    protected boolean getOdds(int trueOdds, int falseOdds) {
        Random r = new Random();
        return (r.nextInt(falseOdds) < trueOdds);
    }
    
    /**
     * Draws one frame of an image and returns true once it is past its display period or inside
     * its closing fade window.
     */
    protected boolean animateImage(Canvas canvas, long timeMS, ImageData imgData) {
        boolean isDataComplete = false;
        
        if (timeMS - imgData.mStartTime > displayDurationMS) {
            isDataComplete = true;
        } else { 
            // Elapsed time as a percentage of the display period; with 18000 ms, 4500 ms elapsed
            // gives 25.
            double percentComplete = (100d / (double)displayDurationMS * (timeMS - imgData.mStartTime));
            
            // we need to adjust our positions/height/width proportionately according to
            // what percent of the animation we are in.
            Transformation t = imgData.mTransformation;
            // Linear interpolation: start x 0, end x -600 at 25 percent gives -150.
            float x = t.startPosition.x + (float)((t.endPosition.x - t.startPosition.x) * (percentComplete / 100d));
            float y = t.startPosition.y + (float)((t.endPosition.y - t.startPosition.y) * (percentComplete / 100d));
            // Size grows from the start size toward start times zoomRatio; width 1000 with zoom
            // 1.2 at 50 percent gives 1100, and a ratio below 1 shrinks instead.
            float w = (float)(t.startWidth + ((t.startWidth * t.zoomRatio) - t.startWidth) * (percentComplete / 100d));
            float h = (float)(t.startHeight + ((t.startHeight * t.zoomRatio) - t.startHeight) * (percentComplete / 100d));
                                            
            // Save and restore keep this image's translation from shifting the next draw on the
            // same canvas.
            canvas.save();        
            canvas.translate(x, y);
            // The rectangle sits at the origin because translate already moved it; the whole
            // bitmap is scaled into w x h.
            mDstRect.set(0, 0, w, h);
            
            // With a 3000 ms fade and 18000 ms display, elapsed times from 3000 to 15000 are drawn
            // without a paint, fully opaque.
            if (timeMS - imgData.mStartTime <= displayDurationMS-transitionDurationMS && 
                    timeMS - imgData.mStartTime >= transitionDurationMS) {
                // if we are anywhere but at the very beginning or end of the animation just
                // blast it out to the canvas
                canvas.drawBitmap(imgData.mBitmap, null, mDstRect, null);
            } else {
                // After 15000 ms of an 18000 ms period the image reports complete while it is
                // still drawn fading out.
                if (timeMS - imgData.mStartTime > displayDurationMS-transitionDurationMS)
                    isDataComplete = true;
                // Under 50 percent the fade-in formula applies; the fade-out alpha is 200*(display
                // - elapsed)/transition, so 1500 ms before the end with a 3000 ms fade gives 100.
                mPaint.setAntiAlias(true);
                mPaint.setFilterBitmap(false);
                mPaint.setColor(Color.TRANSPARENT);
                                
                // Alpha = 2*100/transitionDurationMS*elapsed during the first half.
                // It rises from 0 at the start to 200 when the transition ends, staying
                // within 0..255.
                if (percentComplete < 50) {
                    // we are fading from black
                    mPaint.setAlpha((int)(2d * (100d / (double)transitionDurationMS * 
                            (timeMS - imgData.mStartTime))));
                } else { 
                    // we are fading to black
                    mPaint.setAlpha((int)(2d * (100d / (double)transitionDurationMS * -1L *
                            (timeMS - imgData.mStartTime - displayDurationMS))));
                }
                
                // The first item will fade from black
                if (imgData.getIndex() == 0) {
                    // For photo index 0 the bitmap is first drawn with a paint coloured opaque
                    // black, beneath the faded draw.
                    Paint blackPaint = new Paint();
                    blackPaint.setColor(Color.BLACK);
                    canvas.drawBitmap(imgData.mBitmap, null, mDstRect, blackPaint);
                }
                
                if (imgData != null) 
                    canvas.drawBitmap(imgData.mBitmap, null, mDstRect, mPaint);
            }
            
            canvas.restore();
        }
        
        return isDataComplete;
    }

    /**
     * This matches animateImage except for the fade-in alpha. Nothing in this class calls it.
     */
    protected boolean showImage(Canvas canvas, long timeMS, ImageData imgData) {
        boolean isDataComplete = false;
        
        if (timeMS - imgData.mStartTime > displayDurationMS) {
            isDataComplete = true;
        } else { 
            double percentComplete = (100d / (double)displayDurationMS * (timeMS - imgData.mStartTime));
            
            // we need to adjust our positions/height/width proportionately according to
            // what percent of the animation we are in.
            Transformation t = imgData.mTransformation;
            float x = t.startPosition.x + (float)((t.endPosition.x - t.startPosition.x) * (percentComplete / 100d));
            float y = t.startPosition.y + (float)((t.endPosition.y - t.startPosition.y) * (percentComplete / 100d));
            float w = (float)(t.startWidth + ((t.startWidth * t.zoomRatio) - t.startWidth) * (percentComplete / 100d));
            float h = (float)(t.startHeight + ((t.startHeight * t.zoomRatio) - t.startHeight) * (percentComplete / 100d));
                                            
            canvas.save();        
            canvas.translate(x, y);
            mDstRect.set(0, 0, w, h);
            
            if (timeMS - imgData.mStartTime <= displayDurationMS-transitionDurationMS && 
                    timeMS - imgData.mStartTime >= transitionDurationMS) {
                // if we are anywhere but at the very beginning or end of the animation just
                // blast it out to the canvas
                canvas.drawBitmap(imgData.mBitmap, null, mDstRect, null);
            } else {
                if (timeMS - imgData.mStartTime > displayDurationMS-transitionDurationMS)
                    isDataComplete = true;
                mPaint.setAntiAlias(true);
                mPaint.setFilterBitmap(false);
                mPaint.setColor(Color.TRANSPARENT);
                                
                if (percentComplete < 50) {
                    // we are fading from black
                    mPaint.setAlpha((int)(2d * (100d / (double)transitionDurationMS * 
                            (timeMS - imgData.mStartTime - transitionDurationMS))));
                } else { 
                    // we are fading to black
                    mPaint.setAlpha((int)(2d * (100d / (double)transitionDurationMS * -1L *
                            (timeMS - imgData.mStartTime - displayDurationMS))));
                }
                
                // The first item will fade from black
                if (imgData.getIndex() == 0) {
                    Paint blackPaint = new Paint();
                    blackPaint.setColor(Color.BLACK);
                    canvas.drawBitmap(imgData.mBitmap, null, mDstRect, blackPaint);
                }
                
                if (imgData != null) 
                    canvas.drawBitmap(imgData.mBitmap, null, mDstRect, mPaint);
            }
            
            canvas.restore();
        }
        
        return isDataComplete;
    }
    
    /**
     * Advances the cyclic fetch cursor and returns that photo's image URL; with three photos the
     * indexes run 0, 1, 2, 0.
     */
    protected String getNextUrl() {
        mFetchedImageIdx++;
        if (mFetchedImageIdx >= mPhotoList.size())
            mFetchedImageIdx = 0;
        
        L.d("Fetching image index: %d / %d", mFetchedImageIdx, mPhotoList.size()-1);
        return mPhotoList.get(mFetchedImageIdx).getOptimalImage(mContext).url;
    }

    @Override
    public void setPhotoList(List<Photo> photoList) {
        super.setPhotoList(photoList);
        // Only a running surface resets: the queue is cleared, the cursor set to 0 and a new fetch
        // chain started, whose first request is index 1 because getNextUrl increments first.
        if (mRunning) {
            synchronized (mImages) {
                mImages.clear();
            }
            mFetchedImageIdx = 0;
            fetchImages();
        }
    }
    
    @Override
    public Photo getCurrentPhoto() {
        // The queue head is the image currently being shown; with an empty queue peekFirst returns
        // null and reading mTag throws a NullPointerException.
        int mostRecentIndex = Integer.parseInt(mImages.peekFirst().mTag);
        return mPhotoList.get(mostRecentIndex);
    }
    

    protected void fetchImagesWhenReady() {
        // With no photos or a stopped thread nothing is requested and the fetch chain ends here.
        if (mPhotoList != null && mRunning && mPhotoList.size() > 0) {
            // getNextUrl runs before Integer.toString(mFetchedImageIdx) in the argument list, so
            // the tag is the index just advanced to.
            mCacheMngr.getSlideshowCache(getContext()).getImageAsync(this, getNextUrl(), mImageCacheListener, Integer.toString(mFetchedImageIdx));
        }
    }
  
    protected void fetchImages() {
        // Plans need the frame size, so until the view has a nonzero width and height the call
        // retries every 100 ms on the main looper.
        if (frameWidth > 0 && frameHeight > 0) {
            fetchImagesWhenReady();
        } else {      
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchImages();
                }
            }, 100);
        } 
    }
    
    /**
     * Scales the bitmap to cover the frame, anchored bottom-right with no movement; frame 800x600
     * and bitmap 1000x500 give 800x400, too short, so 1200x600 at (-400, 0).
     */
    protected Transformation getSimpleTransformation(Bitmap bitmap) {
        Point startPosition = new Point();
        Point endPosition = new Point();
        double zoomRatio;
        int width = frameWidth;
        double widthRatio = (double)width / (double)bitmap.getWidth();
        int height = (int)Math.abs(((double)bitmap.getHeight() * widthRatio));
        
        // if the height we just resized to is < the height of the frame, then
        // re-do the calculation based on frame height
        if (height < frameHeight) {
            height = frameHeight;
            double heightRatio = (double)height / (double)bitmap.getHeight();
            width = (int)Math.abs(((double)bitmap.getWidth() * heightRatio));
            
        }

        startPosition.x = endPosition.x = frameWidth - width;
        startPosition.y = endPosition.y = frameHeight - height;
        zoomRatio = 1d;
        
        return new Transformation(startPosition, endPosition, zoomRatio, width, height);
    }

    /**
     * Scales the bitmap to cover the frame, then pans corner to corner, with random direction and
     * an optional random zoom in or out.
     */
    protected Transformation getTransformation(Bitmap bitmap) {
        Point startPosition = new Point();
        Point endPosition = new Point();
        double zoomRatio = 1d;
        int width = frameWidth;
        double widthRatio = (double)width / (double)bitmap.getWidth();
        int height = (int)Math.abs(((double)bitmap.getHeight() * widthRatio));
        // scale is the cover factor; for the 800x600 frame and 1000x500 bitmap it ends as 1.2 with
        // size 1200x600.
        double scale = widthRatio;
        
        // if the height we just resized to is < the height of the frame, then
        // re-do the calculation based on frame height
        if (height < frameHeight) {
            height = frameHeight;
            double heightRatio = (double)height / (double)bitmap.getHeight();
            width = (int)Math.abs(((double)bitmap.getWidth() * heightRatio));
            scale = heightRatio;            
        }

        // The pan runs from the top-left to the opposite overhang, here from (0, 0) to (-400, 0).
        startPosition.x = 0;
        startPosition.y = 0;
        endPosition.x = frameWidth - width;
        endPosition.y = frameHeight - height;
        
        // Very wide images pan only the middle section: frame 800 and width 4000 give start -800
        // and end -2400, two frame widths of travel.
        if (width > frameWidth*3) {
            startPosition.x = 0 - (int)(((float)width - (float)frameWidth*3) / 2f);
            endPosition.x = startPosition.x - frameWidth*2;
        }
        
        if (height > frameHeight*3) {
            startPosition.y = 0 - (int)(((float)height - (float)frameHeight*3) / 2f);
            endPosition.y = startPosition.y - frameHeight*2;
        }

        Point p = new Point();
        Random r = new Random();
        
        // Half the time the pan direction is reversed.
        if (r.nextInt(2) == 1) {
            p = startPosition;
            startPosition = endPosition;
            endPosition = p;
        }

        // Zoom is always added below scale 1.3, and otherwise one time in four below 2.2;
        // nextInt(4) is drawn first in either case.
        if ((r.nextInt(4) == 1 &&  scale < 2.2) || scale < 1.3) {
            // The end ratio is 1.2, 1.3 or 1.4.
            float endZoomRatio = 1 + (float)(r.nextInt(3) + 2) / 10f;
            int widthMultiplier = r.nextInt(3);
            int heightMultiplier = r.nextInt(3);
            
            zoomRatio = endZoomRatio;
            // offsets for the zoomed size; computed but not applied
            int widthOffset = (int)((((float)width * zoomRatio) - width) / 2d) * widthMultiplier;
            int heightOffset = (int)((((float)height * zoomRatio) - height) / 2d) * heightMultiplier;
            
            // randomly zoom out instead of in
            if (r.nextInt(2) == 1) {
                width = (int)((float)width * zoomRatio);
                height = (int)((float)height * zoomRatio);
                zoomRatio = 1 / zoomRatio;
                p = startPosition;
                startPosition = endPosition;
                endPosition = p;
            }
        }

        return new Transformation(startPosition, endPosition, zoomRatio, width, height);
    }
    
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mScreenSize.set(w * 2, h * 2);
    }
    
    /**
     * Construct and initialise this surface.
     */
    public KenBurnsTransitionSurface(Context context) {
        this(context, null, 0);
    }
    
    /**
     * Construct and initialise this surface.
     */
    public KenBurnsTransitionSurface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Construct and initialise this surface.
     */
    public KenBurnsTransitionSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    protected void init(Context context) {
        mContext = context;
        // Overwrites the shared static display duration for every instance.
        displayDurationMS = transitionDurationMS + (1000 * 15);
        mCacheMngr = CacheManager.getInstance();
        this.setZOrderOnTop(false);
        mSurfaceHolder = getHolder();
        // The prefetch limit starts at whatever the slideshow cache allows at once.
        mPrefetchLimit = mCacheMngr.getSlideshowCache(mContext).getMaxSimultaneousImages();
        // The surface format is given an alpha channel so it can be transparent.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }
    
    /**
     * Called from drawLoop under the mImages lock; removing the head makes the overlapping second
     * image the new head.
     */
    protected void addImageToAnimation() {
        ImageData img = mImages.pop();
        
        // keep the queue topped up with prefetched images
        if (mImages.size() < PREFETCH_DEFAULT_COUNT) {
            fetchImages();
        }
    }
    
    protected void waitForImages() {
        // Polls every 50 ms until PREFETCH_MIN images are queued or the surface stops; run calls
        // it outside the lock so callbacks can add images.
        while (mImages.size() < PREFETCH_MIN && mRunning) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reports a newly shown photo; an index past the list end is reported as photo 0 and
     * currentIndex is reset to 0.
     */
    protected void invokeListener(int index) {
        if (mListener != null) {
            if (index >= mPhotoList.size()) {
                index = currentIndex = 0;
            }
            mListener.onTransitionStart(mPhotoList.get(index), index);
        } else {
            L.e("No listener defined");
        }
    }
    
    /**
     * Needs two images because the second is drawn over the first during the overlap; with fewer
     * nothing is drawn.
     */
    protected void drawLoop(Canvas canvas) {
        if (mImages.size() < 2)
            return;
        
        long now = System.currentTimeMillis();
        
        ImageData img1 = mImages.get(0);
        ImageData img2 = mImages.get(1);
        
        // a start time of 0 means the image has not been shown yet.
        if (img1.mStartTime == 0) {
            img1.mStartTime = now;
            invokeListener(img1.getIndex());
        }
        
        if (img2.mStartTime == 0) {
            // The second image starts display minus fade after the first: 18000 - 3000 = 15000 ms,
            // so both are drawn for the final 3000 ms.
            img2.mStartTime = img1.mStartTime + (displayDurationMS - transitionDurationMS);
        }
        
        animateImage(canvas, now, img1);
        
        if (img2.mStartTime <= now) {
            animateImage(canvas, now, img2);
            
            // The listener fires once when the second image appears; after the pop it becomes the
            // head with a start time already set, so it is not reported again.
            int index = img2.getIndex();
            
            if (index != currentIndex) {
                invokeListener(index);
                currentIndex = index;
            }
        }
        
        // After the head's full period it is popped and the next frame animates the following
        // pair.
        if (now - img1.mStartTime >= displayDurationMS) {
            if (mPendingGarbageDisposal) {
            }
            addImageToAnimation();
        }
    }
    
    /**
     * Handles the thread for managing the animation.
     */
    @Override
    public void run() {
        // Starts one fetch chain, then redraws continuously until mRunning is cleared.
        fetchImages();
        while (mRunning) {
            waitForImages();
            Canvas c = null;
            
            // When the surface is not valid nothing is drawn and the loop repeats.
            if (mSurfaceHolder.getSurface().isValid()) {
                c = mSurfaceHolder.lockCanvas();
                if (c != null) {
                    // Drawing holds the queue lock so callbacks and setPhotoList cannot change the
                    // queue mid-frame.
                    synchronized (mImages) {
                        drawLoop(c);
                    }
                    mSurfaceHolder.unlockCanvasAndPost(c);
                    
                } else {
                    // If the canvas could not be locked, the queue is emptied and fetching starts
                    // again, so waitForImages holds until new images arrive.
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
     * Starts the animation thread
     */
    @Override
    public void onResume() {
        mRunning = true; 
        if (wasPaused) {
            wasPaused = false; 
            // Only the first two images have start times, so shifting them by the pause length
            // resumes where it stopped; a 5000 ms pause adds 5000 to both.
            if (mImages.size() >= 2) {
                long pauseTimeExtendsMS = System.currentTimeMillis() - pauseTimeMS;
                ImageData img1 = mImages.get(0);
                ImageData img2 = mImages.get(1);
                img1.mStartTime += pauseTimeExtendsMS;
                img2.mStartTime += pauseTimeExtendsMS;
            }
        }
        // A fresh Thread is created on each resume because a finished Thread cannot be started
        // again.
        mThread = new Thread(this);
        mThread.start();
    }
    
    /**
     * Stops the animation thread
     */
    @Override
    public void onPause() {
        // make sure that we stop our prefetching when possible
        mRunning = false;
        
        boolean retry = true;
        
        wasPaused = true;
        pauseTimeMS = System.currentTimeMillis();
        
        // The join is retried after interrupts until the draw thread exits, which clearing
        // mRunning makes both run and waitForImages do.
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
    
    @Override
    public void onLowMemory() {
        // Later callbacks stop fetching once the queue reaches this smaller cap.
        mPrefetchLimit = PREFETCH_DEFAULT_COUNT;
        requestClearGarbage();
        L.i("System request to tighten belt. prefetch count will now be: %d", mPrefetchLimit);
    }
    
}
