/*
 * Lazily creates and hands out image caches: two memory caches, two static memory caches, a file
 * cache and a gallery image loader, kept in static fields and reached through one getInstance
 * object. The slideshow cache limits and the gallery thumbnail size drop to smaller values when
 * Util.getMaxMemorySize reports 32 or less. Clearing the slideshow cache or the gallery loader
 * empties it, nulls the field and requests garbage collection, so the next getter call builds a
 * fresh one. File cleanup runs on new background threads over the four cache directories on
 * external storage, deleting either by provider-specific name substrings or by age.
 */
package dorrarix.dayframe.deprecated.cache;

import android.content.Context;
import android.os.Environment;

import dorrarix.util.L;
import dorrarix.util.Util;

import java.io.File;

public class CacheManager {

    /**
     * Image count and per-image byte limit for the slideshow cache; getSlideshowCache swaps in the
     * smaller low-memory pair below.
     */
    public final static int SLIDESHOW_MAX_IMAGES = 10;
    public final static int SLIDESHOW_MAX_IMAGE_SIZE = 2097152; // bytes (2MB)

    public final static int SLIDESHOW_MAX_IMAGES_LOW_MEM = 6;
    public final static int SLIDESHOW_MAX_IMAGE_SIZE_LOW_MEM = 786432; // bytes (0.75MB)


    /**
     * Avatar cache limits, applied whatever the memory size.
     */
    public final static int AVATAR_MAX_IMAGES = 50;
    public final static int AVATAR_MAX_IMAGE_SIZE = 204800; // bytes (200k)

    
    // Low-memory
    public static final int GALLERY_IMAGE_DP_LOW_MEM = 150;
    /**
     * Gallery thumbnail sizes in dp, converted to pixels in getGallerImageLoader.
     */
    public static final int GALLERY_IMAGE_DP = 200;

    /**
     * Cleanup resolves these against the external storage directory; the same strings are handed
     * to the cache constructors.
     */
    public final static String SLIDESHOW_CACHE_PATH = ".dorrarix/dayframe/cache/slideshow";
    public final static String AVATAR_CACHE_PATH = ".dorrarix/dayframe/cache/avatar";
    public final static String PHOTO_CACHE_PATH = ".dorrarix/dayframe/cache/photo";
    public final static String GALLERY_CACHE_PATH = ".dorrarix/dayframe/cache/gallery";

    /**
     * Static, so every caller shares the same cache objects; each stays null until its getter
     * first runs or after a clear method resets it.
     */
    protected static MemoryCache mPhotoActivityCache;
    protected static MemoryCache mPhotoActvityAvatarCache;
    protected static StaticMemoryCache mAvatarCache;
    protected static StaticMemoryCache mSlideshowCache;
    protected static FileCache mGalleryFileCache;
    protected static GalleryImageLoader mGalleryImageLoader;
    protected static CacheManager mInstance;

    // Deletes cached files whose names contain any of the substrings, on a background thread
    private void clearCacheOnSubString(final String[] subStrings) {
        // Runs on a new thread so the caller does not wait for the file I/O; the four directories
        // are scanned one after another.
        Thread clearCacheThread = new Thread(new Runnable() {

            @Override
            public void run() {

                deleteFilesOnSubString(CacheManager.AVATAR_CACHE_PATH, subStrings);
                deleteFilesOnSubString(CacheManager.SLIDESHOW_CACHE_PATH, subStrings);
                deleteFilesOnSubString(CacheManager.PHOTO_CACHE_PATH, subStrings);
                deleteFilesOnSubString(CacheManager.GALLERY_CACHE_PATH, subStrings);

            }

        });
        clearCacheThread.start();
    }

    /*
     * Deletes the files in the given cache directory that were last modified more than the given
     * number of days ago.
     */
    private void deleteFilesOlderThanNdays(int days, String SUB_CACHE_PATH) {
        // Nothing is deleted, and nothing is logged, when external storage is not mounted.
        boolean externalMemoryAvailable = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        if (externalMemoryAvailable) {
            File cacheDir = new File(Environment.getExternalStorageDirectory(),
                    SUB_CACHE_PATH);
            if (cacheDir.exists()) {
                // get an array of files
                File[] files = cacheDir.listFiles();
                // For days = 7 the offset is 7*24*60*60*1000 = 604800000 ms; files whose
                // lastModified is strictly below now minus that are deleted, and a failed delete
                // is only logged.
                long cutoff = System.currentTimeMillis() - (days * 24 * 60 * 60 * 1000);
                for (File file : files) {
                    if (file.lastModified() < cutoff) {
                        if (!file.delete()) {
                            L.e("Unable to delete files: %s", file);
                        }
                    }
                }
            } else {
                L.d("Files were not deleted, directory that doesn't exist: %s", SUB_CACHE_PATH);
            }
        }
    }

    /*
     * Deletes the files in the given cache directory whose names contain any of the substrings.
     */
    private void deleteFilesOnSubString(String CACHE_PATH, String[] subStrings) {
        boolean externalMemoryAvailable = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        if (externalMemoryAvailable) {
            File cacheDir = new File(Environment.getExternalStorageDirectory(),
                    CACHE_PATH);
            if (cacheDir.exists()) {
                // get an array of files
                File[] files = cacheDir.listFiles();
                // iterate through each file
                for (File file : files) {
                    // Only the file's name is tested, not its directory; the first matching
                    // substring ends the search, so a file matching several substrings is deleted
                    // once.
                    String filePath = file.getName();
                    // Check for the substring
                    boolean searchBoolean = false;
                    for (String s: subStrings) {
                        if (filePath.contains(s)) {
                            searchBoolean = true;
                            break;
                        }
                    }
                    // delete the file
                    if (searchBoolean) {
                        if (!file.delete()) {
                            L.e("Unable to delete files: %s", file);
                        }
                    }
                }
            } else {
                L.d("Files were not deleted, directory doesn't exist: %s", CACHE_PATH);
            }
        }
    }
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static CacheManager getInstance() {
        if (mInstance == null) {
            mInstance = new CacheManager();
        }
        return mInstance;
    }

    /**
     * Each clear*Cache method passes its own substrings; any file in any of the four directories
     * whose name contains one of them is deleted on a background thread.
     */
    public void clearFacebookCache() {
        String caching[] = {".facebook.com", "ak.fbcdn.net"};
        clearCacheOnSubString(caching);
    }

    public void clearGalleryImageLoaderCache () {
        // A null loader means nothing to clear, so repeated calls are harmless.
        if (mGalleryImageLoader != null) {
            mGalleryImageLoader.clear();
            mGalleryImageLoader = null;
            System.gc();
        }
    }

    public void clearFiveHundredPxCache() {
        String caching[] = {".500px.net"};
        clearCacheOnSubString(caching);
    }

    public void clearFlickrCache() {
        String caching[] = {"flickr.com", ".staticflickr.com"};
        clearCacheOnSubString(caching);
    }

    public void clearInstagramCache() {
        String caching[] = {".instagram.com", ".amazonaws.com"};
        clearCacheOnSubString(caching);
    }

    public void clearSlideshowCache() {
        /*
         * Releases the slideshow memory cache; getSlideshowCache() creates a new one when it is
         * needed again.
         */

        if (mSlideshowCache != null){
            mSlideshowCache.clear();
            mSlideshowCache = null;
            System.gc();
        }
    }

    public void clearTumblrCache() {
        String caching[] = {".tumblr.com"};
        clearCacheOnSubString(caching);
    }

    public void clearTwitterCache() {
        String caching[] = {".twimg.com"};
        clearCacheOnSubString(caching);
    }

    public void deleteFilesOlderThenWeek() {
        L.d();
        // Applies a 7-day age limit to each cache directory on a new thread, so the caller returns
        // at once.
        Thread deleteFilesOlderThenWeekThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Clean up
                deleteFilesOlderThanNdays(7, CacheManager.AVATAR_CACHE_PATH);
                deleteFilesOlderThanNdays(7, CacheManager.SLIDESHOW_CACHE_PATH);
                deleteFilesOlderThanNdays(7, CacheManager.PHOTO_CACHE_PATH);
                deleteFilesOlderThanNdays(7, CacheManager.GALLERY_CACHE_PATH);
            }

        });
        deleteFilesOlderThenWeekThread.start();
    }

    public StaticMemoryCache getAvatarCache(Context context) {
        if (mAvatarCache == null) {
            mAvatarCache = new StaticMemoryCache(context, AVATAR_CACHE_PATH,
                    AVATAR_MAX_IMAGE_SIZE, AVATAR_MAX_IMAGES);
        }
        return mAvatarCache;
    }

    public GalleryImageLoader getGallerImageLoader(Context context) {
        if (mGalleryImageLoader == null) {
            // Example: a maximum memory size of 64 gives 200 dp, while 32 or less gives 150 dp;
            // the result is converted to pixels for the loader.
            int imageSizeDp = Util.getMaxMemorySize() > 32 ? CacheManager.GALLERY_IMAGE_DP :
                CacheManager.GALLERY_IMAGE_DP_LOW_MEM;
            mGalleryImageLoader = new GalleryImageLoader(context,
                    Util.dpToPx(context, imageSizeDp));
        }
        return mGalleryImageLoader;
    }
    public FileCache getGalleryFileCache(Context context) {
        if (mGalleryFileCache == null) {
            mGalleryFileCache = new FileCache(context, GALLERY_CACHE_PATH);
        }
        return mGalleryFileCache;
    }

    /**
     * Both photo activity caches are MemoryCache objects, one over the avatar path and one over
     * the photo path.
     */
    public MemoryCache getPhotoActivityAvatarCache(Context context) {
        if (mPhotoActvityAvatarCache == null) {
            mPhotoActvityAvatarCache = new MemoryCache(context, AVATAR_CACHE_PATH);
        }
        return mPhotoActvityAvatarCache;
    }

    public MemoryCache getPhotoActivityCache(Context context) {
        if (mPhotoActivityCache == null) {
            mPhotoActivityCache = new MemoryCache(context, PHOTO_CACHE_PATH);
        }
        return mPhotoActivityCache;
    }

    public StaticMemoryCache getSlideshowCache(Context context) {
        if (mSlideshowCache == null) {
            int imgSize = SLIDESHOW_MAX_IMAGE_SIZE; 
            int imgCount = SLIDESHOW_MAX_IMAGES;

            // Uses the same threshold as the gallery loader: 32 or less gives six images of 786432
            // bytes instead of ten of 2097152.
            if(Util.getMaxMemorySize() <= 32) {
                L.d("using low memory setting for slideshow cache");
                imgSize = CacheManager.SLIDESHOW_MAX_IMAGE_SIZE_LOW_MEM;
                imgCount = CacheManager.SLIDESHOW_MAX_IMAGES_LOW_MEM;
            }
            mSlideshowCache = new StaticMemoryCache(context, SLIDESHOW_CACHE_PATH,
                    imgSize, imgCount);
        }
        return mSlideshowCache;
    }
}
