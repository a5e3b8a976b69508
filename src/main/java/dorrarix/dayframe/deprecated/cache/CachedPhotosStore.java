/*
 * Opens two SharedPrefDataStore instances named after a given cache directory, one under the
 * cached-photos name and one under the cached-images name.
 */
package dorrarix.dayframe.deprecated.cache;

import android.content.Context;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.model.Photo;
import dorrarix.util.SharedPrefDataStore;

import java.io.File;

public class CachedPhotosStore {

    public final static String CACHED_PHOTOS_PREF_NAME = "cached-photos";
    public final static String CACHED_IMAGES_PREF_NAME = "cached-images";

    protected SharedPrefDataStore mCachedPhotosDataStore;

    protected SharedPrefDataStore mCachedFilesPref;

    /**
     * Example: a cacheDirName of slideshow names the stores slideshow/cached-photos and
     * slideshow/cached-images.
     */
    public CachedPhotosStore(Context context, String cacheDirName) {
        mCachedPhotosDataStore = new SharedPrefDataStore(context, cacheDirName + "/"
                + CACHED_PHOTOS_PREF_NAME);
        mCachedFilesPref = new SharedPrefDataStore(context, cacheDirName + "/"
                + CACHED_IMAGES_PREF_NAME);
    }

    public void addPhoto(Photostream photostream, Photo photo, File imageFile) {
    }

    public void removePhoto(Photostream photostream, Photo photo) {

    }
}
