/*
 * Turns image urls into bitmaps on background threads and reports to an ImageCacheListener.
 * getImageAsync starts a new thread per request. That thread gets a file through getCachedFile,
 * which downloads into the FileCache when the file is absent or empty, and then decodes it.
 * onSuccess posts the result to the UI thread through the given Activity or View, while failures
 * are reported on the worker thread. hadFailure keeps a request that already failed from being
 * reported a second time.
 */
package dorrarix.dayframe.deprecated.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MemoryCache {
	public static final int ERROR_EXCEPTION = 0;

	public static final int ERROR_OUT_OF_MEMORY = 1;

	public static final int TIMEOUT = 10000;

	public interface ImageCacheListener {

		public void onSuccess(Bitmap photoBitmap, String url);

		public void onFailure(int errorCode, String exception, String url);
	}

	protected FileCache mFileCache;

	protected CachedPhotosStore mCachedPhotoStore;

	public MemoryCache(Context context, String appName) {
		mFileCache = new FileCache(context, appName);
		mCachedPhotoStore = new CachedPhotosStore(context, appName);
	}

	/**
	 * Synchronized on the instance, so downloads from concurrent requests run one at a time. A
	 * zero-length file counts as missing. The same File is returned whether or not the download
	 * worked, so a failed fetch shows up later as a decode failure.
	 */
	protected synchronized File getCachedFile(final String url) {
		File file = mFileCache.getFile(url);
		if (file == null || !file.exists() || !(file.length() > 0)) {
			try {
				L.d("file not in cache, requesting: %s", url);
				URL imageUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				mFileCache.putFile(url, is);
			} catch (Exception e) {
				L.e("Could not get image url: %s", url);
				ExceptionLogger.log(e);
				e.printStackTrace();
			}
		} else {
			L.d("got file from cache: %s", file.getAbsolutePath());
		}
		return file;
	}

	public synchronized void getImageAsync(final Object viewOrActivityObj, final String url,
			final ImageCacheListener listener, final String tag) {

		L.d("Getting image - url: %s", url);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean hadFailure = false;
				Bitmap bitmap = null;

				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, halving
					// the bitmap's memory.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
					File photo = getCachedFile(url);
					bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
				} catch (Exception e) {
					L.e("Exception while getting the image - url: %s", url);
					ExceptionLogger.log(e);
					e.printStackTrace();
					hadFailure = true;
					// The tag, not the url, is passed in the listener's last argument.
					listener.onFailure(ERROR_EXCEPTION, e.getMessage(), tag);
				} catch (OutOfMemoryError e) {
					L.e("Out of memory error while the image - url: %s", url);
					ExceptionLogger.log(e);
					e.printStackTrace();
					hadFailure = true;
					listener.onFailure(ERROR_OUT_OF_MEMORY, e.getMessage(), tag);
				} catch (Throwable e) {
					L.e("Out of memory error while the image - url: %s", url);
					e.printStackTrace();
					hadFailure = true;
					listener.onFailure(ERROR_OUT_OF_MEMORY, e.getMessage(), tag);
				}

				if (bitmap == null) {
					// They already got an error so don't send a new one
					if (hadFailure == false) {
						L.e("Unable to decode image - tag: %s, size: %d, url: %s", tag, 0, url);
						listener.onFailure(ERROR_EXCEPTION, "Unable to decode image", tag);
					}
				} else {
					final Bitmap photoBitmap = bitmap;
					onSuccess(viewOrActivityObj, listener, photoBitmap, tag);
				}
			}
		});
		thread.start();

	}

	protected void onSuccess(Object viewOrActivityObj, final ImageCacheListener listener,
			final Bitmap photoBitmap, final String tag) {
		Runnable success = new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onSuccess(photoBitmap, tag);
				}
			}
		};
		// An Activity or View is needed to reach the UI thread. Any other object turns the success
		// into a failure, reported on the calling thread.
		if (viewOrActivityObj instanceof Activity) {
			((Activity) viewOrActivityObj).runOnUiThread(success);
		} else if (viewOrActivityObj instanceof View) {
			((View) viewOrActivityObj).post(success);
		} else {
			listener.onFailure(ERROR_EXCEPTION, "Object must be a view or an Activity", tag);
		}
	}

}
