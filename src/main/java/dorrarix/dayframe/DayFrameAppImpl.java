package dorrarix.dayframe;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import dorrarix.CastApp;
import dorrarix.DorrarixAppImpl;
import dorrarix.dayframe.managers.cast.CastManager;
import dorrarix.dayframe.network.DayframeImageLoader;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.PhotosThreadPoolExecutor;
import dorrarix.photos.thumbnails.ThumbnailType;
import dorrarix.util.AnalyticsUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.weather.WeatherPrefsUtil;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * The application class of DayFrame. Creates the Volley queues and the image loader at start, sets
 * up logging, crash reporting and analytics, starts the location service when the weather settings
 * ask for it, and holds the single cast manager.
 */
public class DayFrameAppImpl extends DorrarixAppImpl implements CastApp {
	public static final String TAG = "DayFrame";

	/**
	 * Id of the cast receiver application; the cast manager connects to it. The app's own receiver
	 * is not in this project, so this is the default media receiver.
	 */
	public static final String CAST_APPLICATION_ID = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;

	/**
	 * Amplitude key; analytics stay off in development mode.
	 */
	protected static final String AMPLITUDE_API_KEY = "YOUR_AMPLITUDE_API_KEY";

	/**
	 * Directory of the threaded queue's disk cache, beside Volley's default one.
	 */
	protected static final String THREADED_CACHE_DIR = "volley-threaded";

	/**
	 * Number of network threads of the threaded queue, as in Volley's default queue.
	 */
	protected static final int THREADED_QUEUE_THREAD_POOL_SIZE = 4;

	/**
	 * Number of bitmaps the image loader keeps in memory.
	 */
	protected static final int IMAGE_CACHE_SIZE = 20;

	/**
	 * Set in onCreate; static so that code without a context can reach the app.
	 */
	protected static DayFrameAppImpl mApp;
	protected static CastManager mCastManager;

	protected RequestQueue mRequestQueue;
	protected RequestQueue mThreadedRequestQueue;
	protected ImageLoader mImageLoader;

	/**
	 * The application object, or null before the application is created.
	 */
	public static Application getApp() {
		return mApp;
	}

	/**
	 * The cast manager, or null when none has been created yet.
	 */
	public static CastManager getStaticCastManager() {
		return mCastManager;
	}

	/**
	 * The cast manager, created on the first call.
	 */
	public static synchronized CastManager getStaticCastManager(Context context) {
		// Synchronized around the null check so that concurrent first calls create a single
		// manager.
		if (mCastManager == null) {
			// The application must be a PhotoApp, which this class is. Only the application
			// context is handed over, so the context passed in may be an activity.
			mCastManager = CastManager.initialize((PhotoApp) context.getApplicationContext(),
					context.getApplicationContext(), CAST_APPLICATION_ID);
		}
		return mCastManager;
	}

	@Override
	public void onCreate() {
		// Runs first so that DorrarixAppImpl.getAppContext() is already set for the set-up below.
		super.onCreate();
		// Set before the set-up calls, so code they run can already reach getApp().
		mApp = this;

		L.init(this, TAG);
		ExceptionLogger.init(this);
		AnalyticsUtil.init(this, AMPLITUDE_API_KEY);

		// Default queue; its responses are delivered on the main thread.
		mRequestQueue = Volley.newRequestQueue(this);

		// Responses of this queue are delivered on the photos thread pool instead of the main
		// thread.
		File cacheDir = new File(getCacheDir(), THREADED_CACHE_DIR);
		// Has its own cache directory, so the two queues do not share a disk cache.
		mThreadedRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir),
				new BasicNetwork(new HurlStack()), THREADED_QUEUE_THREAD_POOL_SIZE, new ExecutorDelivery(new Executor() {
					@Override
					public void execute(Runnable command) {
						PhotosThreadPoolExecutor.get().execute(command);
					}
				}));
		// Volley.newRequestQueue starts its own queue, but this hand-built one must be started
		// here.
		mThreadedRequestQueue.start();

		// Local photos are shown from thumbnails sized to the screen.
		mImageLoader = new DayframeImageLoader(this, mRequestQueue, new BitmapCache(IMAGE_CACHE_SIZE),
				ThumbnailType.Slideshow);

		// Creates the cast manager at start-up rather than on first use.
		getCastManager();

		// The location service runs while the weather settings let it use the device's location;
		// the settings screens start and stop it when those settings change.
		if (WeatherPrefsUtil.shouldStartLocationLibrary()) {
			LocationLibrary.start(this);
		}
	}

	@Override
	public CastManager getCastManager() {
		// Goes through the static, synchronized getter so that all callers share one manager.
		return getStaticCastManager(this);
	}

	@Override
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	@Override
	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	@Override
	public RequestQueue getThreadedRequestQueue() {
		return mThreadedRequestQueue;
	}

	/**
	 * Memory cache of the image loader.
	 */
	protected static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		/**
		 * sizeOf is not overridden, so maxSize counts entries: 20 means 20 bitmaps, whatever their
		 * size.
		 */
		public BitmapCache(int maxSize) {
			super(maxSize);
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
