package dorrarix.dayframe.deprecated.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import dorrarix.dayframe.deprecated.cache.CacheManager;
import dorrarix.dayframe.deprecated.cache.MemoryCache;
import dorrarix.photos.model.Photo;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * This slideshow effect either moves horizontally from the right edge to the left edge of the screen
 * Or Vertically from the bottom edge to the top, optionally while being rotated.
 * 
 * configuration fields:<br>
 * -mActiveImagesLimit - how many images on the screen at once<br>
 * -mFPSLimit - this is actually the cap, not lock, the actual performance will depend on the device's performance<br>
 * -mMaxSpeedRatio - the maximum ratio from the lowest possible speed (mMinunumSpeed) to the current speed<br>
 * -mMinunumSpeed - the lowest speed possible, as a fraction of the surface width per frame<br>
 * -mMaxImageHeightPercentage - how much of a percentage of the surface height should the image height get<br>
 * -mMaxImageWidthPercentage - how much of a percentage of the surface width should the image width get<br>
 * -mUseFiltering - controls whether the canvas uses filtering during draw, this should be used only if you use an image scale 
 * different than 1.0 at any point<br>
 * -resetImage uses the maximum values to limit the image size<br>
 * -mPerformRotation - controls whether the images rotation and rotation related transformations should be done<br>
 */
public class CrossingImagesSurface extends TransitionSurface implements Runnable {

	protected class CrossingImageData{
		private Bitmap image;
		private Matrix coordinate;
		private float rotation;
		private float speed;
		private float scale;
		private String tag;
		public CrossingImageData(Bitmap image, Matrix coordinate,
				float rotation, float speed, String tag) {
			super();
			this.image = image;
			this.coordinate = coordinate;
			this.rotation = rotation;
			this.speed = speed;
			this.tag = tag;
			this.scale = 1;
		}
		public CrossingImageData(Bitmap image,String tag){
			this(image, new Matrix(), 0, getRandomSpeed(), tag);
		}
		
		public Matrix getCoordinate() {
			return coordinate;
		}
		public Bitmap getImage() {
			return image;
		}
		public float getRotation() {
			return rotation;
		}
		public float getScale() {
			return scale;
		}
		public float getSpeed() {
			return speed;
		}
		public String getTag() {
			return tag;
		}
		public void setImage(Bitmap image) {
			this.image = image;
		}
		public void setRotation(float rotation) {
			this.rotation = rotation;
		}
		public void setScale(float scale) {
			this.scale = scale;
		}
		public void setSpeed(float speed) {
			this.speed = speed;
		}
	}
	
	private List<CrossingImageData> mImages;
	private CrossingImageData mCenterImageData;
	
	private int mActiveImagesLimit = 8;
	private int mFPSLimit = 60;
	private float mMinunumSpeed=0.003f; 
	private int mMaxSpeedRatio=4;
	private boolean mUseFiltering = false;
	private float mMaxImageHeightPercentage = 0.333f;
	private float mMaxImageWidthPercentage = 0.333f;
	
	
	private float mMaxCenterImageHeightPercentage = 0.9f;
	private float mMaxCenterImageWidthPercentage = 0.75f;
	
	private int backgroundColor = Color.BLACK;
	
	private long mLastDraw = 0L;
	
	private int maxImageHeight;
	private int maxImageWidth;
	private int maxCenterImageHeight;
	private int maxCenterImageWidth;
	
	private boolean mPerformRotation = false;
	private boolean mDirectionLeftToRight = false;
	
	private float tmp[];
	private Random random;
	
	private int mLastSizeW=0;
	private int mLastSizeH=0;
	
	/**
	 * indices of images that left the screen (an index equal to mImages.size() means the center image);
	 * each arriving image replaces the first queued index,
	 * if there are more queued indices, the next image is fetched 
	 */
	private LinkedList<Integer> indicesQueue = new LinkedList<Integer>();
	private int mFailureCount = 0;
	
	public CrossingImagesSurface(Context context) {
		this(context, null);
	}

	public CrossingImagesSurface(Context context, AttributeSet attrs) {
		this(context, attrs ,0);
	}

	public CrossingImagesSurface(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void frameLimiter(){
		// Caps the frame rate by sleeping in 10ms steps until 1000/mFPSLimit ms have passed since
		// the last post. At 60 FPS the gap is 16ms with integer division.
		while (new Date().getTime() - mLastDraw < 1000 / mFPSLimit){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				ExceptionLogger.log(e);
				e.printStackTrace();
			}
		}
	}
	
	private float getRandomSpeed(){
		// nextInt(mMaxSpeedRatio) yields 0..ratio-1, so speeds are 1..ratio-1 times the minimum,
		// with 0 mapped to 1. With ratio 4: 0.003, 0.006 or 0.009.
		float temp = mMinunumSpeed*random.nextInt(mMaxSpeedRatio);
		return (temp==0)?mMinunumSpeed:temp;
	}
	
	/**
	 * The scale fits the width first, then rechecks the height at that scale. The image starts
	 * just below the bottom edge (y = h), centered horizontally, and rises at minimum speed.
	 */
	private void resetCenterImage(CrossingImageData entity,int w,int h){
		if (entity.getImage().getWidth() > maxCenterImageWidth)
			entity.setScale(((float) maxCenterImageWidth)
					/ entity.getImage().getWidth());
		if (entity.getImage().getHeight() * entity.getScale() > maxCenterImageHeight)
			entity.setScale(((float) maxCenterImageHeight)
					/ entity.getImage().getHeight());
		entity.setSpeed(mMinunumSpeed);
		entity.getCoordinate().setTranslate(0, h);
		// preTranslate and preScale apply before the earlier translate, so the offset and scale
		// act in image space under the (0, h) shift.
		entity.getCoordinate().preTranslate((w/2)-(entity.getImage().getWidth()*entity.getScale()/2), 0);
		entity.getCoordinate().preScale(entity.getScale(), entity.getScale());
		
		// The tag holds the photo index as a decimal string, set by fetchImages from currentIndex,
		// so parseInt cannot fail for tags from this class.
		invokeListener(Integer.parseInt(entity.getTag()));
	}
	
	

	private void resetImage(CrossingImageData entity,int w,int h) {
		// Rotation is drawn from the range -45..135 degrees.
		entity.setRotation(random.nextFloat() * 180 - 45);
		if (entity.getImage().getWidth() > maxImageWidth)
			entity.setScale(((float) maxImageWidth)
					/ entity.getImage().getWidth());
		if (entity.getImage().getHeight() * entity.getScale() > maxImageHeight)
			entity.setScale(((float) maxImageHeight)
					/ entity.getImage().getHeight());
		float radius = 0;
		if(mPerformRotation)
			radius=(float) (Math.sqrt(Math.pow(
				(entity.getImage().getHeight() / 2), 2)
				+ Math.pow((entity.getImage().getWidth() / 2),2)) * 2 * Math.abs(Math.cos(entity.getRotation()/180*Math.PI)));
		else
			radius = entity.getImage().getWidth();
		setTranslate(entity.getCoordinate(), radius, entity.getImage().getHeight(), w, h);
		if(mPerformRotation)
			entity.getCoordinate()
			.postRotate(entity.getRotation(),
					entity.getImage().getWidth() / 2,
					entity.getImage().getWidth() / 2);
		
		entity.getCoordinate().preScale(entity.getScale(), entity.getScale());
	}
	
	private void setTranslate(Matrix matrix,float radius,float height,int w,int h){
		if (mDirectionLeftToRight)
			matrix.setTranslate(random.nextFloat() * w + w + radius,random.nextFloat() * h - height / 2);
		else
			matrix.setTranslate(random.nextFloat() * w, random.nextFloat() * h + h + height);
	}
	
	protected void DrawTransition(Canvas c) {

		Paint p = null;
		if(mUseFiltering){
			p = new Paint();
			p.setFilterBitmap(true);
		}
		// Runs one step past the list so the center image is drawn last, on top; index
		// mImages.size() stands for the center image, matching indicesQueue.
		for (int i = 0; i < mImages.size()+1; i++) {
			CrossingImageData cid;
			if(i == mImages.size())
				if(mCenterImageData != null)
					cid = mCenterImageData;
				else
					continue;
			else
				cid = mImages.get(i);
			c.drawBitmap(cid.getImage(), cid.getCoordinate(), p);
			// Speed is a fraction of the canvas width per frame, used for vertical motion too. At
			// 0.003 on a 1000px wide canvas an image moves 3px per frame, about 180px per second
			// at the 60 FPS cap.
			if (mDirectionLeftToRight) 
				cid.getCoordinate().postTranslate(-c.getWidth()*cid.getSpeed(), 0);
			else
				cid.getCoordinate().postTranslate(0, -c.getWidth()*cid.getSpeed());
			cid.getCoordinate().getValues(tmp);
			float radius = 0;
			float radius2 = 0;
			if(mPerformRotation){
				radius=(float) (Math.sqrt(Math.pow(
					(cid.getImage().getHeight() / 2), 2)
					+ Math.pow((cid.getImage().getWidth() / 2),2)) * 2 * Math.abs(Math.cos(cid.getRotation()/180*Math.PI)));
			}else{
				radius = cid.getImage().getWidth()*cid.getScale();
				radius2 = cid.getImage().getHeight()*cid.getScale();
			}
			// tmp[2] and tmp[5] are the x and y translation of the matrix. An image counts as gone
			// once its whole scaled extent has passed the left or top edge, so it leaves without
			// popping.
			if ((mDirectionLeftToRight)?tmp[2] < -radius
					:tmp[5] < -radius2) {
				// This check runs every frame until a replacement arrives. An index already
				// queued is not queued again, and a fetch starts only when none is pending.
				if (!indicesQueue.contains(i)) {
					boolean idle = indicesQueue.isEmpty();
					indicesQueue.add(i);
					if (idle)
						fetchImages();
				}
			}
		}
	}
	
	protected void fetchImages(){
		if (mPhotoList != null) {
			if(mRunning)
				CacheManager.getInstance().getSlideshowCache(getContext())
						.getImageAsync(this, getNextUrl(),mImageFetcher, Integer.toString(currentIndex));
		}
	}
	
	
	@Override
	public Photo getCurrentPhoto() {
		return null;
	}

	protected String getNextUrl() {
		// Advances before reading, so the first fetch loads index currentIndex+1, wrapping to 0 at
		// the end of the list.
		currentIndex++;
		if (currentIndex >= mPhotoList.size())
			currentIndex = 0;
		return mPhotoList.get(currentIndex).getOptimalImage(mContext).url;
	}

	@Override
	protected void init() {
		tmp = new float[9];
		random = new Random();
		mImages = new ArrayList<CrossingImageData>();
		mSurfaceHolder = getHolder();
		L.d("Initialized");
	}
	
	protected void invokeListener(int index){
		if(mListener != null){
			L.i("Invoking onTransitionStart for photo index: %s",Integer.toString(index));
			mListener.onTransitionStart(mPhotoList.get(index), index);
		}else
			L.e("No listener defined");
	}

	@Override
	public void onLowMemory() {
	}

	private Thread mThread;
	
	@Override
	public void onPause() {
		mRunning = false;
		// Joins the render thread until it exits. An interrupt is logged and the join retried, so
		// this returns only after run() has ended. It must follow onResume, or mThread is null.
		boolean retry = true;
        while(retry) {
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
	public void onResume() {
		mRunning=true;
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mLastSizeW = w;
		mLastSizeH = h;
		maxImageHeight = (int) (h * mMaxImageHeightPercentage);
		maxImageWidth = (int) (w * mMaxImageWidthPercentage);
		maxCenterImageWidth = (int)(w * mMaxCenterImageWidthPercentage);
		maxCenterImageHeight = (int)(h * mMaxCenterImageHeightPercentage);
		L.d("View size changed, new values are - w: %d, h: %d, maxImageHeight: %d, maxImageWidth: %d, maxCenterImageWidth: %d, maxCenterImageHeight: %d", w,h,maxImageHeight,maxImageWidth,maxCenterImageWidth,maxCenterImageHeight);
		// All images are repositioned and rescaled for the new size, restarting their crossings.
		for (int i = 0; i < mImages.size(); i++){
			resetImage(mImages.get(i),w,h);
		}
		if(mCenterImageData!=null)
			resetCenterImage(mCenterImageData,w,h);
	}
	
	volatile boolean mRunning = false;
	SurfaceHolder mSurfaceHolder;
	MemoryCache.ImageCacheListener mImageFetcher = new MemoryCache.ImageCacheListener() {
		
		@Override
		public void onSuccess(Bitmap bitmap,String tag) {
			L.i("New image has arrived: %s", tag);
			mFailureCount = 0;
			CrossingImageData entity = new CrossingImageData(bitmap,tag);
			// The first image always becomes the center image. The next mActiveImagesLimit images
			// fill the list, and after that images only replace slots that have left the screen.
			if(mCenterImageData == null){
				// Uses the size cached in onSizeChanged, because this callback has no view size.
				// Before the first layout both values are 0.
				resetCenterImage(entity, mLastSizeW, mLastSizeH);
				mCenterImageData = entity;
				fetchImages();
			}else if(mImages.size() < mActiveImagesLimit){
				resetImage(entity,mLastSizeW,mLastSizeH);
				mImages.add(entity);
				fetchImages();
			}else if(!indicesQueue.isEmpty()){
				// Each arriving bitmap fills the oldest free slot. Fetching continues only while
				// slots remain, so one download is in flight at a time.
				int i = indicesQueue.pop();
				// The queued index equal to mImages.size() means the center image, because the
				// draw loop uses that index for it.
				if(i == mImages.size()){
					resetCenterImage(entity, mLastSizeW, mLastSizeH);
					mCenterImageData = entity;
				}else{
					resetImage(entity,mLastSizeW,mLastSizeH);
					mImages.set(i, entity);
				}
				if(!indicesQueue.isEmpty())
					fetchImages();
			}
		}
		
		@Override
		public void onFailure(int errorCode, String message, String tag) {
			L.e("New image download has failed with - errorCode: %s, tag: %s",errorCode +"",tag);
			// Retries stop once every photo has failed in a row; onSuccess resets the count.
			mFailureCount++;
			if (mFailureCount < mPhotoList.size() && (mCenterImageData == null || mImages.size() < mActiveImagesLimit || !indicesQueue.isEmpty()))
				fetchImages();
		}
	};
	
	@Override
	public void run() {

		fetchImages();
		while (mRunning) {
			waitForImages();
			frameLimiter();
			if(mSurfaceHolder.getSurface().isValid()) {
			Canvas c = mSurfaceHolder.lockCanvas();
				if (c == null) {
					// Clears only the side images. waitForImages then blocks until new arrivals
					// refill the list, but the queued indices and the center image remain.
					mImages.clear();
					L.e("Canvas was null");
					continue; //this is not supposed to happen, clearing all images and starting over
				}
				c.drawColor(backgroundColor);
				DrawTransition(c);
				mSurfaceHolder.unlockCanvasAndPost(c);
				mLastDraw = new Date().getTime();
			}
		}
	}
	
	protected void waitForImages(){
		// Drawing waits until the list holds mActiveImagesLimit images. Below that the loop sleeps
		// in 50ms steps, and it exits on pause.
		while(mImages.size()<mActiveImagesLimit && mRunning){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				ExceptionLogger.log(e);
				e.printStackTrace();
			}
		}
	}
	
}
