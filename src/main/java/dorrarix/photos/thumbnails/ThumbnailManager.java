/*
 * Creates downscaled JPEG copies of images in a cache and keeps that cache under a size limit. The
 * public getThumbnail reads the image's dimensions and sizes the thumbnail to the screen, or to
 * 1280x720 for casting. It then picks a decode sample size and hands off to the protected
 * getThumbnail, which trims the cache, decodes through getBitmap and writes through writeBitmap.
 * Cleanup bookkeeping (last run time, a one-time wipe, removal of an old directory) is kept in
 * ThumbnailManagerDataStore.
 */
package dorrarix.photos.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import dorrarix.photos.thumbnails.exceptions.CantCaclulateDimensionsException;
import dorrarix.photos.thumbnails.exceptions.ImageTooSmallException;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class ThumbnailManager {
	/**
	 * Minutes between scheduled cleanups; 5 gives 300000 ms.
	 */
	public static final int DEFAULT_CLEANUP_TIMEOUT = 5;
	public static final String OLD_DEFAULT_THUMBS_DIR = ".dorrarix/dayframe/thumbs";
	
	protected Context mCtx;
	protected ThumbnailManagerDataStore mDataStore;
	
	public ThumbnailManager(Context ctx) {
		mCtx = ctx;
		mDataStore = new ThumbnailManagerDataStore(mCtx);
	}

	/**
	 * lastCleanupTime defaults to 0, so the first call always cleans. Only the Slideshow cache is
	 * trimmed here, and no file is protected from deletion.
	 */
	public void attemptToCleanupThumbnails() {
		//only allow this method to be called at most once per 5 min.
		long currentTime = System.currentTimeMillis();
		long lastCleanupTime = mDataStore.getLastCleanupTime();

		long timeoutMillis = DEFAULT_CLEANUP_TIMEOUT * 60 * 1000;

		if ( lastCleanupTime + timeoutMillis <= currentTime ) {
			File cacheDir = ThumbnailType.Slideshow.getCachePath(mCtx);
			attemptToCleanupThumbnails(cacheDir, null, ThumbnailType.Slideshow.getMaxCacheSize());

			// The time is stored only after a cleanup runs, so skipped calls do not push the next
			// window back.
			mDataStore.setLastCleanupTime(currentTime);
		} else {
			L.d("skipped, not enough time has passed");
		}
	}

	/**
	 * Steps in order: a one-time wipe, make sure the directory exists, create .nomedia, remove the
	 * old directory once, then trim. Example: Slideshow's limit is 52428800 bytes, so once over
	 * it, the oldest files are deleted until the total drops below 26214400. doNotDeleteFile, when
	 * non-null, is never deleted.
	 */
	protected void attemptToCleanupThumbnails(File cacheDir, File doNotDeleteFile, float maxCacheSize) {
		//wipe the cache once so the thumbnails get recreated with the rotation fixed
		if ( !mDataStore.getRotationFixed() ) {
			Util.deleteDirectory(cacheDir);

			mDataStore.setRotationFixed(true);

			L.d("deleted cach folder so roation will be fixed: %s", cacheDir.getPath());
		}

		if ( !cacheDir.exists() ) {
			L.d("Cache folder doesn't exist, creating: %s", cacheDir.getAbsolutePath());

			cacheDir.mkdirs();
		}

		//create the .nomedia file
		if ( Util.createNoMediaFile(Util.getCacheDir(mCtx, ThumbnailType.DEFAULT_THUMBS_DIR), false) ) {
			L.d("nomedia file created: %s", ThumbnailType.DEFAULT_THUMBS_DIR);
		}

		// The migrated flag is set only when the old directory was found and deleted, so while
		// that directory is absent this check repeats on every call.
		if ( !mDataStore.getCacheDirecotryMigrated() ) {
			File oldCacheDir = Util.getOldCacheDir(mCtx, OLD_DEFAULT_THUMBS_DIR);

			if ( oldCacheDir.exists() ) {
				Util.deleteDirectory(oldCacheDir);
				mDataStore.setCacheDirectoryMigrated(true);

				L.d("deleted old cache directory: %s", oldCacheDir.getAbsolutePath());
			}
		}

		long dirSize = Util.getDirSize(cacheDir);

		L.d("dirSize: %s, maxSize: %s", dirSize, maxCacheSize);

		//only clean up when the cache is over its limit
		if ( dirSize > maxCacheSize ) {
			//delete the oldest thumbnails first, by last modified date
			File[] thumbnails = cacheDir.listFiles();

			// listFiles returns null when the path is not a readable directory.
			if ( thumbnails == null ) {
				L.w("No files in the cache folder: %s", cacheDir);
			} else {
				//oldest first
				Arrays.sort(thumbnails, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
					}
				});

				for ( File thumbnail : thumbnails ) {
					L.d("Deleting - file: %s", thumbnail);

					// A skipped protected file does not reduce dirSize; if every other file is
					// deleted without reaching half the limit, the loop simply ends.
					if ( doNotDeleteFile == null || !doNotDeleteFile.equals(thumbnail) ) {
						long fileSize = thumbnail.length();
						thumbnail.delete();
						dirSize -= fileSize;

						//stop once the cache is down to half its limit
						if ( dirSize < (maxCacheSize / 2f) ) {
							L.d("Enough files deleted, returning");
							return;
						}
					}
				}
			}
		} else {
			L.d("Skipping cache cleanup because there is still bytes left - spaceLeft: %s", maxCacheSize - dirSize);
		}
	}
	
	/**
	 * Example: a 1000x800 image for a 200x100 request has halves 500 and 400. At 1, 400>100 and
	 * 500>200, so the size becomes 3. Then 500/3=166 is not above 200, so 3 is returned.
	 */
	public int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		
		if ( height > reqHeight || width > reqWidth ) {			
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			
			// Grow inSampleSize in steps of 2 while both halved dimensions
			// stay larger than the requested height and width.
			while ( (halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth ) {
				inSampleSize += 2;
			}
		}
		
		return inSampleSize;
	}
	
	/**
	 * Decodes the path as ARGB_8888 at the given sample size and returns whatever
	 * Util.rotateBitmapWithExif makes of the decoded bitmap.
	 */
	protected Bitmap getBitmap(String path, int sampleSize) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap returnBitmap = null;
		
		try{

		    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		    if ( bitmap != null ) {
		    	returnBitmap = Util.rotateBitmapWithExif(bitmap, path);
		    }
		    
		    // If decodeFile returns null, a null bitmap is returned.
		    // OutOfMemoryError is caught and yields a null return.
		    if ( returnBitmap != null ) {
		    	L.d("path: %s, Bitmap decoded size - returnBitmap.getWidth(): %s x returnBitmap.getHeight(): %s", path, returnBitmap.getWidth(), returnBitmap.getHeight());
		    }
		}catch(OutOfMemoryError oom){
			ExceptionLogger.log(oom);
		}
		
		return returnBitmap;
	}
	
	protected File getFile(File dir, String fileName) {
    	return new File(dir.getAbsolutePath() + File.separator + fileName);
	}
	
	protected Thumbnail getThumbnail(File dir, String path, String prefix, int quality, int sampleSize, float maxCacheSize, boolean fileOnly) throws IOException {
		L.d("path: %s", path);
		
		// The cache name is the prefix plus a hex hash of the source path, so repeat requests for
		// one path look up the same file.
		File file = getFile(dir, prefix + Util.getHexHashCode(path));
		Bitmap bitmap = null;
		
		//trim the cache, keeping the file for this thumbnail
		attemptToCleanupThumbnails(dir, file, maxCacheSize);
		
		// An existing file is not rewritten; when a bitmap is wanted, it is decoded from the
		// original path, not from the cached file.
		if ( file.exists() ) {
			L.d("Thumbnail: %s, already exists for path: %s", file.getName(), path);
			
			if ( !fileOnly ) {
				bitmap = getBitmap(path, sampleSize);
			} else {
				L.d("Skipping bitmap creation");
			}
		} else {
			L.d("Thumbnail: %s Creating thumbnail", file.getName());
			
			// A missing file is always decoded and written, even when fileOnly is true, so callers
			// may still get a bitmap back.
			bitmap = getBitmap(path, sampleSize);
			
			if ( bitmap == null ) {
				throw new IOException("Could not decode image: " + path);
			}
			
			writeBitmap(bitmap, file, quality);
		}
		
		return new Thumbnail(file, bitmap);
	}
	
	/**
	 * Only Slideshow produces a thumbnail; any other type returns null after the dimension read,
	 * even with castThumb. Throws CantCaclulateDimensionsException when the dimensions cannot be
	 * read, and ImageTooSmallException unless both sides exceed 1.5 times the target.
	 */
	public Thumbnail getThumbnail(String path, ThumbnailType thumbnailType, boolean castThumb, boolean fileOnly) throws CantCaclulateDimensionsException, IOException, ImageTooSmallException {
		int thumbWidth = 0;
		int thumbHeight = 0;

		//first determine the thumbnail size
		if ( castThumb ) {
			thumbWidth = 1280;
			thumbHeight = 720;
		} else if ( ThumbnailType.Slideshow.equals(thumbnailType) ) {
			thumbWidth = mCtx.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			thumbHeight = mCtx.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
		}
		
		//now get the image dimensions
		BitmapFactory.Options options = null;
		
		try {
			options = Util.getImageDimensions(path);
		} catch (IOException e) {
			ExceptionLogger.log(e);
		}
		
		if ( options == null ) {
			L.e("Can't create thumbnail because can't get dimensions");
			throw new CantCaclulateDimensionsException();
		}
		
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		
		L.d("Image dimensions - imageWidth: %s x imageHeight: %s",imageWidth ,imageHeight);
		
		Thumbnail thumbnail = null;
		
		//create the thumbnail
		if ( ThumbnailType.Slideshow.equals(thumbnailType) ) {
			if ( imageWidth <= (thumbWidth * 1.5) || imageHeight <= (thumbHeight * 1.5) ) {
				L.d("Skipping thumb creation, image is not big enough");
				throw new ImageTooSmallException();
			}
			
			//fit the thumb dimensions to the image's aspect ratio (without stretching the image)
			float widthRatio = thumbWidth / ((float) imageWidth);
			float heightRatio = thumbHeight / ((float) imageHeight);
			
			L.d("widthRatio: %s, heightRatio: %s", widthRatio, heightRatio);
			
			// Example: on a 1080x1920 screen, a 4000x3000 image passes the size check (4000>1620,
			// 3000>2880). widthRatio 0.27 is below heightRatio 0.64, so thumbHeight becomes
			// round(3000*0.27)=810, and the 1080x810 target gives sample size 3.
			if ( widthRatio < heightRatio ) {
				thumbHeight = Math.round(imageHeight * widthRatio);
			} else {
				thumbWidth = Math.round(imageWidth * heightRatio);
			}
			
			L.d("Attempting to create thumb with dimensions - thumbWidth: %s x thumbHeight: %s", thumbWidth, thumbHeight);
			
			//now calculate scale
			int sampleSize = calculateInSampleSize(imageWidth, imageHeight, thumbWidth, thumbHeight);
			
			L.d("InSampleSize calculated - inSampleSize: %s", sampleSize);
			
			// Cast and screen thumbnails of one path get different files through the prefix, but
			// they share the Slideshow directory and limit.
			String filePrefix = castThumb ? "cast-" : "";
			
			thumbnail = getThumbnail(thumbnailType.getCachePath(mCtx), path, filePrefix, thumbnailType.getQuality(), sampleSize, thumbnailType.getMaxCacheSize(), fileOnly);
		}

		if ( thumbnail != null ) {
			L.d("Created thumbnail at: %s", path);
		}
		
		return thumbnail;
	}
	
	/**
	 * Asks for the file only. If the file had to be created, a bitmap comes back and is recycled
	 * here. Returns null whenever getThumbnail does.
	 */
	public File getThumbnailFile(String path, ThumbnailType thumbnailType, boolean castThumb) throws CantCaclulateDimensionsException, IOException, ImageTooSmallException {
		File file = null;
		Thumbnail thumbnail = getThumbnail(path, thumbnailType, castThumb, true);
		
		if ( thumbnail != null ) {
			if ( thumbnail.bitmap != null ) {
				//don't leak the bitmap
				thumbnail.bitmap.recycle();
				thumbnail.bitmap = null;
			}
			
			if ( thumbnail.file != null ) {
				file = thumbnail.file;
			}
		}
		
		return file;
	}
	
	/**
	 * Encodes as JPEG at the given quality, 0 to 100, replacing any existing file's contents.
	 */
	protected void writeBitmap(Bitmap bitmap, File file, int quality) throws IOException {
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		out.flush();
		out.close();
		
		L.d("thumbFile.getName(): %s, Cached image written - thumbFile: %s",file.getName(), file);
	}
}
