/*
 * Turns success callbacks from the account and playlist preference stores into SYNC_COMPLETE local
 * broadcasts that carry a SyncState. A single instance records in mSyncedTags which stores have
 * reported, and that set decides whether a broadcast says IN_PROGRESS, READY or UPDATED.
 */
package dorrarix.dayframe.managers;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import dorrarix.cloudprefs.CloudSharedPreferences;
import dorrarix.photos.AccountManager;
import dorrarix.photos.PhotoApp;
import dorrarix.util.L;
import dorrarix.util.Util;

public class SyncManager {
   public static final String SYNC_COMPLETE = "dorrarix.dayframe.SYNC_COMPLETE";
   /**
    * Matches the two listeners below, each of which reports under its own tag.
    */
   public static final int SERVICES_TO_SYNC = 2;

   private static SyncManager mInstance = null;

   public enum SyncState {
      NOT_READY(), IN_PROGRESS(), READY(), UPDATED();
   }

   protected AccountManager mAccountManager;
   protected PlaylistManager mPlaylistManager;
   /**
    * Never cleared, so it holds at most one entry per distinct tag.
    */
   protected final Set<String> mSyncedTags = new HashSet<String>();
   protected final CloudSharedPreferences.SyncListener mAccountSyncListener = new CloudSharedPreferences.SyncListener() {
      public void onFailure(int code, String error) {

      }

      public void onSuccess(boolean b) {
         SyncManager.this.onSyncComplete(AccountManager.TAG, b);
      }
   };
   protected final CloudSharedPreferences.SyncListener mPlaylistSyncListener = new CloudSharedPreferences.SyncListener() {
      public void onFailure(int code, String error) {

      }

      public void onSuccess(boolean b) {
         SyncManager.this.onSyncComplete("PlaylistManager", b);
      }
   };
   protected PhotoApp mApp;

   public SyncManager(PhotoApp app) {
      this.mApp = app;
      this.mAccountManager = AccountManager.getInstance(app, this.mAccountSyncListener);
      this.mPlaylistManager = PlaylistManager.getInstance(this.mApp, null, this.mPlaylistSyncListener);
   }

   /**
    * The first call creates the instance, which builds both managers and hands each its listener.
    */
   public static SyncManager getInstance(PhotoApp app) {
      if (mInstance == null) {
         mInstance = new SyncManager(app);
      } else if (mInstance.mSyncedTags.size() >= SERVICES_TO_SYNC) {
         // the stores synced earlier in this process: a splash opened again hears READY again
         Intent intent = new Intent(SYNC_COMPLETE);
         intent.putExtra("state", SyncState.READY);
         Util.announceLocalIntent(app, intent);
      }
      return mInstance;
   }

   public void changeAccounts() {
   }

   /**
    * The synced tags are never cleared: until every service has synced once the state is
    * IN_PROGRESS, the first sync of the last service gives READY, every later call UPDATED. Which
    * service finished is also carried in the "tag" extra.
    */
   protected void onSyncComplete(String tag, boolean success) {
      // add returns false for a tag seen before; that is what separates READY from UPDATED.
      boolean firstForTag = mSyncedTags.add(tag);
      SyncState ss = SyncState.NOT_READY;
      // With tags A and P: the first A gives size 1 and IN_PROGRESS. The first P gives size 2 and
      // READY. A second A gives UPDATED. The success flag does not affect the state.
      if (mSyncedTags.size() >= SERVICES_TO_SYNC && !firstForTag) {
         ss = SyncState.UPDATED;
      }
      else if (mSyncedTags.size() == SERVICES_TO_SYNC) {
         ss = SyncState.READY;
      }
      else if (mSyncedTags.size() < SERVICES_TO_SYNC) {
         ss = SyncState.IN_PROGRESS;
      }

      L.i("Announcing SYNC_COMPLETE");
      Intent intent = new Intent(SYNC_COMPLETE);
      intent.putExtra("tag", tag);
      intent.putExtra("state", ss);
      Util.announceLocalIntent(mApp, intent);
   }

}
