package dorrarix.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Creates and caches thumbnails while keeping the thumbnail cache within a
 * size limit.
 */
// TODO do we want to resize/recreate thumbnails if they don't match the device's screen?
public class ThumbnailManager
{

    public static final String TAG = ThumbnailManager.class.getSimpleName();
    protected Context mCtx;
    protected ThumbnailManagerDataStore mDataStore;

    public enum ThumbType
    {
        Gallery("gallery", 80, .25f), Slideshow("slideshow", 90, .75f);

        private String mId;
        private int mQuality;
        private float mPercentOfCache;

        ThumbType(String id, int quality, float percentOfCache)
        {
            mId = id;
            mQuality = quality;
            mPercentOfCache = percentOfCache;
        }

        public String getId()
        {
            return mId;
        }

        public int getQuality()
        {
            return mQuality;
        }

        public float getPercentOfCache()
        {
            return mPercentOfCache;
        }

        public float getMaxCacheSize()
        {
            // Default budget 50 MB split by share: Gallery gets 50*1024*1024*0.25 = 13,107,200
            // bytes, Slideshow 39,321,600 bytes.
            return DEFAULT_THUMB_CACHE_SIZE * 1024 * 1024 * mPercentOfCache;
        }

        public File getCachePath(Context ctx)
        {
            // Each type has its own subfolder under the thumbs dir, so cleanup of one type
            // measures only that type's files.
            return Util.getCacheDir(ctx, ThumbnailManager.DEFAULT_THUMBS_DIR + File.separator + getId());
        }

    }

    // TODO this needs to be enable to choose new files based on created time.
    // TODO create a set of each image's thumbnail path and each state of the
    // app hash(path+quality)
    public static final String DEFAULT_THUMBS_DIR = ".dorrarix/dayframe/thumbs";

    // the quality will affect how much space each thumbnail takes up
    // NOTE: make sure the numbers are chosen accordingly, to be honest just
    // seperate the sizes into its own thumbnail dir so you can get the cache
    // size of each thumb size
    public static final int DEFAULT_THUMB_CACHE_SIZE = 50; // in Mb
    public static final int DEFAULT_CLEANUP_TIMEOUT = 5; // in minutes

    public ThumbnailManager(Context ctx)
    {
        mCtx = ctx;
        mDataStore = new ThumbnailManagerDataStore(mCtx);
    }

    /**
     * Returns only the cached file; the decoded bitmap is recycled here, so callers must not
     * expect it.
     */
    public File getThumbnailFile(String path, ThumbType thumbType, boolean forCasting) throws CantCaclulateDimensionsForThumbnailException, IOException, ImageTooSmallException
    {
        File file = null;

        Thumbnail thumbnail = getThumbnail(path, thumbType, forCasting);
        // recycle it
        if (thumbnail != null && thumbnail.bitmap != null)
        {
            thumbnail.bitmap.recycle();
            thumbnail.bitmap = null;
        }
        if (thumbnail != null && thumbnail.file != null)
        {
            file = thumbnail.file;
        }

        return file;
    }

    /**
     * Only Slideshow produces a thumbnail; any other type returns null after the dimension check.
     * Casting overrides the screen size with a fixed 1280x720 target.
     */
    public Thumbnail getThumbnail(String path, ThumbType thumbType, boolean forCasting) throws CantCaclulateDimensionsForThumbnailException, IOException, ImageTooSmallException
    {
        // get the target resolution for the given thumbType
        int srcWidth = 0;
        int srcHeight = 0;
        if (forCasting)
        {
            srcWidth = 1280;
            srcHeight = 720;
        } else if (ThumbType.Slideshow.equals(thumbType))
        {
            srcWidth = mCtx.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
            srcHeight = mCtx.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        }

        BitmapFactory.Options imageDimensions = null;
        try
        {
            // A read failure is logged and then reported as a missing-dimensions exception below
            // rather than rethrown.
            imageDimensions = Util.getImageDimensions(path);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (imageDimensions == null)
        {
            L.e(TAG, "Can't create thumbnail because can't get dimensions");
            throw new CantCaclulateDimensionsForThumbnailException();
        }

        int imageWidth = imageDimensions.outWidth;
        int imageHeight = imageDimensions.outHeight;
        L.d(TAG, "Image dimensions: %sx%s", imageWidth, imageHeight);
        Thumbnail thumbnail = null;

        // If the image is not bigger than 1.5x the target size in both
        // dimensions, don't create thumbnail
        if (ThumbType.Slideshow.equals(thumbType))
        {
            // Both sides must exceed 1.5x the target; for a 1280x720 target the image must be
            // wider than 1920 and taller than 1080, otherwise ImageTooSmallException.
            if (imageWidth > (1.5 * srcWidth) && imageHeight > (1.5 * srcHeight))
            {
                float widthRatio = (float) srcWidth / imageWidth;
                float heightRatio = (float) srcHeight / imageHeight;
                L.d(TAG, "width ratio = %s, height ratio = %s", widthRatio, heightRatio);
                // scale the image down by the smaller ratio so that it fits
                // within the target size
                int thumbWidth, thumbHeight;
                // The smaller ratio decides which side is pinned to the target. A 4000x2000 image
                // to 1280x720 gives ratios 0.32 and 0.36, so 1280x640.
                if (widthRatio < heightRatio)
                {
                    thumbWidth = srcWidth;
                    thumbHeight = Math.round(imageHeight * widthRatio);
                }
                else
                {
                    thumbHeight = srcHeight;
                    thumbWidth = Math.round(imageWidth * heightRatio);
                }
                L.d(TAG, "Attempting to create thumb with dimensions: %sx%s", thumbWidth, thumbHeight);
                int inSampleSize = calculateInSampleSize(imageWidth, imageHeight, thumbWidth, thumbHeight);
                L.d(TAG, "InSampleSize calculated: " + inSampleSize);

                // The prefix keeps cast thumbnails apart from screen-sized ones of the same image,
                // since both hash the same path.
                String appendThumbName = "";
                if (forCasting)
                {
                    appendThumbName = "cast-";
                }

                // Cache size is passed in bytes as a float, and compared against the folder size
                // in bytes.
                thumbnail = getThumbnail(thumbType.getCachePath(mCtx), path, appendThumbName, thumbType.getQuality(), inSampleSize, thumbType.getMaxCacheSize());
            }
            else
            {
                L.d(TAG, "Skipping thumb creation, image is not big enough");
                throw new ImageTooSmallException();
            }
        }
        if (thumbnail != null)
            L.d(TAG, "Created thumbnail at: " + path);

        return thumbnail;
    }

    /**
     * Returns the cached thumbnail for the given image, writing it to the
     * cache first if it doesn't exist yet.
     */
    protected Thumbnail getThumbnail(File thumbCacheDir, String path, String appendedThumbName, int quality, int inSampleSize, float maxCacheSize) throws IOException
    {
        L.d(TAG, "[getThumbnail] " + path);
        // create hash of path
        String hashCode = Util.getHexHashCode(path);
        // The file name depends only on the path (plus prefix), not on quality or sample size, so
        // a changed target size reuses the old file.
        File thumbFile = getFile(thumbCacheDir, appendedThumbName + hashCode);

        // TODO do this elsewhere, maybe it's own issService
        // delete earliest thumbs if necessary
        // TODO only do this occasionaly (5 min?)
        attemptToCleanupThumbnails(thumbCacheDir, thumbFile, maxCacheSize);

        // create thumb if not exists
        Bitmap smallThumbBM;
        if (thumbFile.exists())
        {
            L.d(TAG, "[getThumbnail/%s] Thumbnail already exists for: %s", thumbFile.getName(), path);
            // TODO do we need to append the "append"?
            smallThumbBM = getBitmap(path, inSampleSize);
        }
        else
        {
            L.d(TAG, "[getThumbnail/%s] Creating thumbnail", thumbFile.getName());
            smallThumbBM = getBitmap(path, inSampleSize);
            writeBitmap(smallThumbBM, thumbFile, quality);
        }
        Thumbnail thumbnail = new Thumbnail(thumbFile, smallThumbBM);

        return thumbnail;
    }

    protected Bitmap getBitmap(String path, int inSampleSize) throws FileNotFoundException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;  // e.g. inSampleSize == 4 returns an image 1/4 the width and height
        options.inPurgeable = true;
        options.inInputShareable = true;// tell system that it can share or reclaim the memory space if necessary
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null for unreadable data, and the size log below would then throw.
        Bitmap imageBitmap = BitmapFactory.decodeFile(path, options);
        L.d(TAG, "[getBitmap/%s] Bitmap decoded size: %sx%s", path, imageBitmap.getWidth(), imageBitmap.getHeight());

        return imageBitmap;
    }

    protected void writeBitmap(Bitmap imageBitmap, File thumbFile, int quality) throws IOException
    {
        // The stream is not closed if compress or flush throws.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(thumbFile));
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        bos.flush();
        bos.close();
        L.d(TAG, "[writeBitmap/%s] Cached image written: %s", thumbFile.getName(), thumbFile);
    }

    /**
     * Increases the inSampleSize in steps of 2 while half the image is still
     * larger than the given dimensions.
     */
    public int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Keep increasing while both halved dimensions stay larger than
            // the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize += 2;
            }
        }

        return inSampleSize;
    }

    protected File getFile(File path, String fileName)
    {
        return new File(path.getAbsolutePath() + File.separator + fileName);
    }

    public void attemptToCleanupThumbnails()
    {
        // Clean up thumbnails if there are any that need it
        long now = System.currentTimeMillis();
        // The wait is hard-coded to five minutes, matching DEFAULT_CLEANUP_TIMEOUT; a first run
        // has stored time 0 and always cleans.
        long expire = mDataStore.getLastCleanupTime() + (5 * 60 * 1000);
        // Let's not delete too often when people are trying to view photos
        if (expire <= now)
        {
            // Only the Slideshow folder is cleaned on this timed path, with no file protected.
            attemptToCleanupThumbnails(ThumbType.Slideshow.getCachePath(mCtx), null, ThumbType.Slideshow.getMaxCacheSize());
            // The time is stored only after a cleanup, so skipped calls don't push the next one
            // further out.
            mDataStore.setLastCleanupTime(now);
        }
        else
        {
            L.d(TAG, "[attemptToCleanupThumbnails] skipped, not enough time has passed");
        }

    }

    /**
     * Deletes the oldest files in the cache folder when it grows beyond the
     * given size.
     *
     * @param cacheDir
     *            the cache folder
     * @param currentCacheFile
     *            a file that must not be deleted, may be null
     * @param maxCacheSize
     *            the maximum size, compared against the folder size
     */
    protected void attemptToCleanupThumbnails(File cacheDir, File currentCacheFile, float maxCacheSize)
    {
        if (!cacheDir.exists())
        {
            L.d(TAG, "[attemptToCleanupThumbnails] Cache folder doesn't exist, making...");
            cacheDir.mkdirs();
        }

        // make sure the thumbnails dir has a .nomedia file
        if (Util.createNoMediaFile(new File(DEFAULT_THUMBS_DIR), false))
        {
            L.d(TAG, "[attemptToCleanupThumbnails] .nomedia file created: %s", DEFAULT_THUMBS_DIR);
        }

        long dirSize = Util.getDirSize(cacheDir);
        L.d(TAG, "[attemptToCleanupThumbnails] dirSize = %s, maxSize = %s", dirSize, maxCacheSize);
        // check the folder size
        if (dirSize > maxCacheSize)
        {
            File[] fileList = cacheDir.listFiles();

            // listFiles returns null when the folder can't be listed, not when it is empty.
            if (fileList == null)
            {
                L.w(TAG, "[attemptToCleanupThumbnails] No files in the cache folder: %s", cacheDir);
            }
            else
            {
                // sort by last modified, oldest first
                Arrays.sort(fileList, new Comparator<File>()
                {
                    @Override
                    public int compare(File lhs, File rhs)
                    {
                        // Ties in modification time keep no defined order between them.
                        return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                    }
                });

                // delete oldest iteratively until < maxSize/2
                for (File file : fileList)
                {
                    L.d(TAG, "[attemptToCleanupThumbnails] Deleting %s", file);
                    // not if the current file
                    if (currentCacheFile == null || !currentCacheFile.equals(file))
                    { // TODO only if it is in the gallery
                        long fileSize = file.length();
                        if (file.delete()) // TODO delete non-gallery thumbs
                        {
                            // Size only drops for files actually deleted, so a failed delete keeps
                            // the loop going to older files.
                            dirSize -= fileSize;
                        }
                        if (dirSize < maxCacheSize / 2f)
                        {
                            L.d(TAG, "[attemptToCleanupThumbnails] Enough files deleted, returning");
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            float bytesAvail = maxCacheSize - dirSize;
            L.d(TAG, "[attemptToCleanupThumbnails] Skipping cache cleanup because there is still %s bytes left", bytesAvail);
        }
    }

    /**
     * Inner class so each manager keeps the last cleanup time in its own preference file.
     */
    private class ThumbnailManagerDataStore extends SharedPrefDataStore
    {
        public static final String PREF_NAME = "thumbnailManager";

        public ThumbnailManagerDataStore(Context ctx)
        {
            super(ctx, PREF_NAME);
        }

        public void setLastCleanupTime(long timestmap)
        {
            putLong("lastCleanupTime", timestmap);
        }

        public long getLastCleanupTime()
        {
            return getLong("lastCleanupTime", 0);
        }
    }

    public static class Thumbnail
    {
        public Thumbnail(File file, Bitmap bitmap)
        {
            this.file = file;
            this.bitmap = bitmap;
        }

        public File file;

        // TODO not really needed, plus it can't be recycled if we pass it back
        public Bitmap bitmap;
    }

    public class CantCaclulateDimensionsForThumbnailException extends Exception
    {
        /**
         * Inner non-static exceptions need an enclosing manager to be created.
         */
        private static final long serialVersionUID = -80143145479918793L;
    }

    public class ImageTooSmallException extends Exception
    {
        private static final long serialVersionUID = -4279578395225996209L;
    }
}
