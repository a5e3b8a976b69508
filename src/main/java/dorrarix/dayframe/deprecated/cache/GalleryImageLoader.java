/*
 * Loads bitmaps into ImageViews off the UI thread, shrunk toward a target size, using a shared
 * disk cache and an in-memory bitmap cache. displayImage and displayGalleryImage first look in the
 * memory cache by url. On a miss they queue a task on a five-thread pool. PhotosLoader reads or
 * downloads the disk cache file for the url, while GalleryPhotosLoader decodes the url as a local
 * file path. Both store the result in memory and pass it to BitmapDisplayer on the activity's UI
 * thread. mImageViews records the latest url asked of each view, so a task whose view has since
 * been given another url drops its result.
 */
package dorrarix.dayframe.deprecated.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.fedorvlasov.lazylist.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryImageLoader {

	/**
	 * Latest url requested for each view. Weak keys let collected views fall out, and the
	 * synchronized wrapper matters because pool threads read this map while the UI thread writes
	 * it.
	 */
	protected Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	protected ExecutorService mExecutorService;

	protected int mImageSize;

	protected FileCache mFileCache;

	protected com.fedorvlasov.lazylist.MemoryCache mMemoryCache;

	public GalleryImageLoader(Context context, int imageSize) {
		// cache used to store images
		mFileCache = CacheManager.getInstance().getGalleryFileCache(context);

		// cache use to keep bitmap in memory
		mMemoryCache = new com.fedorvlasov.lazylist.MemoryCache();

		// create executor pool
		mExecutorService = Executors.newFixedThreadPool(5);

		// size of image to display
		mImageSize = imageSize;
	}

	/**
	 * Decodes f with a power-of-two sample size that keeps both sides at or above mImageSize. A
	 * bounds-only pass reads the size, then the file is reopened for the real decode. It returns
	 * null when the file cannot be opened, and that is how getBitmap detects a disk cache miss.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// find the correct scale value
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				// Halving stops once either side would drop below the target. For 1600x1200 with
				// mImageSize 300 it halves to 800x600, then 400x300, then stops since 150 < 300,
				// giving scale 4.
				if (width_tmp / 2 < mImageSize || height_tmp / 2 < mImageSize) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with correct scale value
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			L.d("return bitmap");
			in = new FileInputStream(f);
			b = BitmapFactory.decodeStream(in, null, o2);
			in.close();
		} catch (IOException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			L.d("return null");
		}
		return b;
	}

	/**
	 * Same two-pass decode as decodeFile, but against separate height and width limits, and the
	 * loop divides the original size by the current scale instead of shrinking copies.
	 */
	private Bitmap decodeGalleryFile(File f, final int height, final int width) {
		Bitmap b = null;
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// find the correct scale value
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				// For 4000x3000 with 500x500 the checks see 2000x1500, then 1000x750, then stop
				// because 375 < 500, so scale is 4.
				if (width_tmp / scale / 2 < width || height_tmp / scale / 2 < height) {
					break;
				}
				scale *= 2;

			}

			// decode with correct scale value
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			b = BitmapFactory.decodeStream(in, null, o2);
			in.close();
		} catch (IOException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Returns the bitmap for url from its disk cache file. On a miss it downloads the url into
	 * that same file and decodes it. Any failure in the download or write is logged and yields
	 * null.
	 */
	private Bitmap getBitmap(String url) {
		File file = mFileCache.getFile(url);
		Bitmap b = decodeFile(file);
		if (b != null) {
			return b;
		}
		try {
			Bitmap bitmap;
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			// 30-second connect and read limits bound how long a stalled server can hold one of
			// the five pool threads.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			try {
				OutputStream os = new FileOutputStream(file);
				try {
					Utils.CopyStream(is, os);
				} finally {
					os.close();
				}
			} finally {
				is.close();
				conn.disconnect();
			}
			bitmap = decodeFile(file);
			return bitmap;
		} catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			return null;
		}
	}

	private void queuePhoto(String url, ImageView imageView) {
		PhotoToLoad p = new PhotoToLoad(url, imageView);
		mExecutorService.submit(new PhotosLoader(p));
	}

	/** Clears the in-memory bitmaps and the tracked image views */
	public void clear() {
		if (mMemoryCache != null) {
			mMemoryCache.clear();
			mImageViews.clear();
		}
	}

	/**
	 * Treats url as a local file path, scaled toward height by width when both are positive. The
	 * memory cache is keyed by url alone, so a bitmap already cached at another size is reused as
	 * is.
	 */
	public void displayGalleryImage(String url, ImageView imageView, int height, int width) {
		mImageViews.put(imageView, url);
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else {
			PhotoToLoad p = new PhotoToLoad(url, imageView);
			mExecutorService.submit(new GalleryPhotosLoader(p, height, width));
		}
	}

	public void displayImage(String url, ImageView imageView) {
		mImageViews.put(imageView, url);
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			queuePhoto(url, imageView);
		}

	}

	/**
	 * True when the view was collected, cleared, or bound to a different url after this task was
	 * queued, so the result must not be shown there.
	 */
	boolean imageViewReused(PhotoToLoad photoToLoad) {
		String tag = mImageViews.get(photoToLoad.mmImageView);
		if (tag == null) {
			return true;
		}
		if (!tag.equals(photoToLoad.mmUrl)){
			return true;
		}
		return false;
	}

	/**
	 * Empties both caches, so later requests must decode or download again.
	 */
	public void purgeCache(){
		mMemoryCache.clear();
		mFileCache.clear();
	}
	private class PhotoToLoad {
		public String mmUrl;

		public ImageView mmImageView;

		public PhotoToLoad(String url, ImageView i) {
			mmUrl = url;
			mmImageView = i;
		}
	}

	class PhotosLoader implements Runnable {
		PhotoToLoad mmPhotoToLoad;

		PhotosLoader(PhotoToLoad photoToLoad) {
			mmPhotoToLoad = photoToLoad;
		}

		@Override
		public void run() {
			// Checked before the work to skip views already rebound, and again afterwards because
			// the slow fetch leaves time for the view to be reused.
			if (imageViewReused(mmPhotoToLoad))
				return;
			Bitmap bmp = getBitmap(mmPhotoToLoad.mmUrl);
		
			// Cached even if the view has moved on, so a later request for the same url is served
			// from memory.
			mMemoryCache.put(mmPhotoToLoad.mmUrl, bmp);
			if (imageViewReused(mmPhotoToLoad))
				return;
			BitmapDisplayer bd = new BitmapDisplayer(bmp, mmPhotoToLoad);
			// Requires the view's context to be an Activity, since that is the only route used
			// here to reach the UI thread.
			Activity a = (Activity) mmPhotoToLoad.mmImageView.getContext();
			a.runOnUiThread(bd);
		}
	}

	class BitmapDisplayer implements Runnable {
		Bitmap mmBitmap;

		PhotoToLoad mmPhotoToLoad;

		public BitmapDisplayer(Bitmap bitmap, PhotoToLoad photoToLoad) {
			mmBitmap = bitmap;
			mmPhotoToLoad = photoToLoad;
		}

		/**
		 * Runs on the UI thread and checks reuse one final time, because a newer request may have
		 * claimed the view while this was queued. A null bitmap leaves the view unchanged.
		 */
		public void run() {
			if (imageViewReused(mmPhotoToLoad))
				return;
			if (mmBitmap != null)
				mmPhotoToLoad.mmImageView.setImageDrawable(new BitmapDrawable(mmBitmap));
		}
	}

	class GalleryPhotosLoader implements Runnable {
		PhotoToLoad mmPhotoToLoad;

		int mWidth;

		int mHeight;

		GalleryPhotosLoader(PhotoToLoad photoToLoad, int height, int width) {
			mmPhotoToLoad = photoToLoad;
			mWidth = width;
			mHeight = height;
		}

		@Override
		public void run() {
			if (imageViewReused(mmPhotoToLoad))
				return;
			Bitmap bmp;
			// Without a positive height and width it falls back to decodeFile and its mImageSize
			// rule.
			if (mHeight > 0 && mWidth > 0) {
				L.d("decodeGalleryFile - mmPhotoToLoad.mmUrl: %s, mHeight: %d, mWidth: %d", mmPhotoToLoad.mmUrl, mHeight, mWidth);
				// The url is opened directly as a file path, with no download or disk cache
				// lookup.
				bmp = decodeGalleryFile(new File(mmPhotoToLoad.mmUrl), mHeight, mWidth);

			} else {
				bmp = decodeFile(new File(mmPhotoToLoad.mmUrl));
			}
			if (bmp == null) {
				L.d("bmp is null");
			}
			mMemoryCache.put(mmPhotoToLoad.mmUrl, bmp);
			if (imageViewReused(mmPhotoToLoad)) {
				return;
			}
			BitmapDisplayer bd = new BitmapDisplayer(bmp, mmPhotoToLoad);
			Activity a = (Activity) mmPhotoToLoad.mmImageView.getContext();
			a.runOnUiThread(bd);
		}
	}

	
}
