/*
 * Defines the thumbnail kinds, each with a cache subdirectory name, a JPEG quality and a share of
 * a 50 MiB budget. Each cache is a subdirectory named by id under the thumbs folder from
 * Util.getCacheDir. Slideshow's share of 1 gives 52428800 bytes; Gallery's 0 gives a limit of 0.
 */
package dorrarix.photos.thumbnails;

import android.content.Context;

import dorrarix.util.Util;

import java.io.File;

public enum ThumbnailType {
	Gallery("gallery", 80, 0),
	Slideshow("slideshow", 90, 1f);
	
	public static final int DEFAULT_THUMB_CACHE_SIZE = 50;
	public static final String DEFAULT_THUMBS_DIR = "thumbs";
	
	private String mId;
	private int mQuality;
	private float mPercentOfCache;
	
	ThumbnailType(String id, int quality, float percentOfCache) {
		mId = id;
		mQuality = quality;
		mPercentOfCache = percentOfCache;
	}
	
	public File getCachePath(Context ctx) {
		return new File(Util.getCacheDir(ctx, DEFAULT_THUMBS_DIR), getId());
	}
	
	public String getId() {
		return mId;
	}
	
	public float getMaxCacheSize() {
		return (DEFAULT_THUMB_CACHE_SIZE * 1024 * 1024) * mPercentOfCache;
	}
	
	public float getPercentOfCache() {
		return mPercentOfCache;
	}
	
	public int getQuality() {
		return mQuality;
	}
}
