/*
 * Stores the thumbnail manager's cleanup bookkeeping under the thumbnailManager name: the last
 * cleanup time in milliseconds, plus two one-time flags for the rotation wipe and for removal of
 * the old directory. Unset values read as 0 and false, so a store with no values runs every
 * one-time step.
 */
package dorrarix.photos.thumbnails;

import android.content.Context;

import dorrarix.util.SharedPrefDataStore;

class ThumbnailManagerDataStore extends SharedPrefDataStore {
	public static final String PREF_NAME = "thumbnailManager";

	public ThumbnailManagerDataStore(Context c) {
		super(c, PREF_NAME);
	}

	public boolean getCacheDirecotryMigrated() {
		return getBoolean("cacheDirectoryMigrated", false);
	}

	public long getLastCleanupTime() {
		return getLong("lastCleanupTime", 0);
	}

	public boolean getRotationFixed() {
		return getBoolean("rotationFixed", false);
	}

	public void setCacheDirectoryMigrated(boolean cacheDirectoryMigrated) {
		putBoolean("cacheDirectoryMigrated", cacheDirectoryMigrated);
	}

	public void setLastCleanupTime(long lastCleanupTime) {
		putLong("lastCleanupTime", lastCleanupTime);
	}

	public void setRotationFixed(boolean rotationFixed) {
		putBoolean("rotationFixed", rotationFixed);
	}
}
