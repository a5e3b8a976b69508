/*
 * Extends the shared-preference store with a flag recording the first cloud sync, plus a way to
 * trigger that sync. sync reopens this store's preferences by name through CloudSharedPreferences
 * and passes the current listener. A listener set through setSyncListener after construction
 * therefore applies to later syncs.
 */
package dorrarix.util;

import android.content.Context;
import android.content.SharedPreferences;

import dorrarix.cloudprefs.CloudSharedPreferences;

public class CloudSharedPrefDataStore extends SharedPrefDataStore {

    /**
     * Key for whether we have synced at least once.
     */
    public static final String SYNCED_ONCE_KEY = "syncedOnce";
    /**
     * May be null when built with the two-argument constructor; sync passes it on unchanged.
     */
    protected CloudSharedPreferences.SyncListener mSyncListener;

    public CloudSharedPrefDataStore(Context applicationContext, String name) {
        this(applicationContext, name, null);
    }

    public CloudSharedPrefDataStore(
            Context applicationContext,
            String name,
            CloudSharedPreferences.SyncListener syncListener) {
        super(applicationContext, name);
        mSyncListener = syncListener;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return super.getSharedPreferences();
    }

    public boolean hasSyncedOnce() {
        return getBoolean(SYNCED_ONCE_KEY, false);
    }

    public void setSyncListener(CloudSharedPreferences.SyncListener syncListener) {
        mSyncListener = syncListener;
    }

    /**
     * Reads the flag first, so it is written only once and later calls leave the stored value
     * untouched.
     */
    public void setSyncedOnce() {
        if (!hasSyncedOnce()) {
            putBoolean(SYNCED_ONCE_KEY, true);
        }
    }

    /**
     * Syncs this store's preferences; the outcome goes to the sync listener, if one is set.
     */
    public void sync() {
        CloudSharedPreferences.getSharedPreferences(mCtx, null, mPrefsName, Context.MODE_PRIVATE,
                mSyncListener, false).sync();
    }

}
