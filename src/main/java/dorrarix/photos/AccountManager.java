/*
 * Stores the user's linked photo-service accounts in a cloud-synced preference store, one JSON
 * string per account, keyed by source plus ':' plus the user's GUID. A single shared instance is
 * built through getInstance, and building it starts a sync right away. Sync results go to an
 * optional listener, and a successful sync marks the store as synced once. save, add and remove
 * each write or delete one entry and then tell an optional AccountManagerListener which source
 * changed. getAccounts scans every key and rebuilds the accounts of one source.
 */
package dorrarix.photos;

import android.content.Context;

import dorrarix.cloudprefs.CloudSharedPreferences;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.dropbox.model.DropboxAccount;
import dorrarix.photos.facebook.model.FacebookAccount;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxAccount;
import dorrarix.photos.flickr.model.FlickrAccount;
import dorrarix.photos.googleplus.model.GooglePlusAccount;
import dorrarix.photos.instagram.model.InstagramAccount;
import dorrarix.photos.model.Account;
import dorrarix.photos.tumblr.model.TumblrAccount;
import dorrarix.photos.twitter.model.TwitterAccount;
import dorrarix.util.CloudSharedPrefDataStore;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager
{
   public final static String TAG = AccountManager.class.getSimpleName();

   public interface AccountManagerListener
   {
      void onAccountsChanged(PhotoSource source);
   }

   public static final String PREF_NAME = "accounts";
   public static final String ACCOUNT_GUID_SEPARATOR = ":";

   /**
    * Shared instance: set by the first getInstance call and cleared by removeInstance.
    */
   private static AccountManager mInstance;

   protected PhotoApp mApp;
   protected CloudSharedPreferences.SyncListener mSyncListener;
   protected CloudSharedPreferences.SyncListener mDataStoreSyncListener;
   protected CloudSharedPrefDataStore mDataStore;
   protected AccountManagerListener mAccountManagerListener;

   /**
    * app must also be an android Context, because it is cast to one when the store is built. The
    * wrapper listener is created before the store because it is passed to the store's constructor,
    * which is followed at once by a sync.
    */
   public AccountManager(PhotoApp app, CloudSharedPreferences.SyncListener listener)
   {
      super();
      mApp = app;
      mSyncListener = listener;
      mDataStoreSyncListener = new CloudSharedPreferences.SyncListener()
      {
         @Override
         public void onFailure(int errorCode, String errorMsg)
         {
            L.e();
            L.e("errorCode: %s, errorMsg: %s", errorCode + "", errorMsg);
            if (mSyncListener != null)
            {
               mSyncListener.onFailure(errorCode, errorMsg);
            }
         }

         @Override
         public void onSuccess(boolean reachedServer)
         {
            L.d();
            if (mSyncListener != null)
            {
               mSyncListener.onSuccess(reachedServer);
            }
            // This runs after the outer listener is told. Only success sets the flag, never
            // onFailure.
            mDataStore.setSyncedOnce();
         }
      };

      mDataStore = new CloudSharedPrefDataStore((Context) mApp, PREF_NAME, mDataStoreSyncListener);
      mDataStore.sync(); //sync asap
   }

   public static AccountManager getInstance(PhotoApp app)
   {
      return getInstance(app, null);
   }

   /**
    * The listener is used only when the instance is first created. Later calls return the existing
    * instance and ignore the listener passed in.
    */
   public static AccountManager getInstance(PhotoApp app,
            CloudSharedPreferences.SyncListener listener)
   {
      if (mInstance == null)
      {
         mInstance = new AccountManager(app, listener);
      }
      return mInstance;
   }

   public void add(Account account)
   {
      save(account);
   }

   public List<Account> getAccounts(PhotoSource source) throws JSONException
   {
      Set<String> keys = mDataStore.getKeySet();
      List<Account> list = new ArrayList<Account>();

      for (String key : keys)
      {
         // The store also holds a "syncedOnce" key that is not an account, so it is skipped before
         // any JSON parsing.
         if(!"syncedOnce".equals(key)){
            // Only the text before the first separator names the source. For example, the key
            // "X:a:b" gives "X", even though the GUID part holds a colon.
            String definedSource = key.split(ACCOUNT_GUID_SEPARATOR)[0];
            if (PhotoSource.fromString(definedSource).equals(source))
            {
               // Each stored value is parsed as JSON, so a single malformed entry makes the whole
               // call throw JSONException. For Gallery, or for a source not matched in
               // getNewAccount, null is returned, and that null is added to the list as is.
               list.add(getNewAccount(source, new JSONObject(mDataStore.getString(key, null))));
            }
         }
      }
      return list;
   }

   /**
    * Returns null if the account, its source or its user is missing. Otherwise the same source and
    * GUID always give the same key, so saving an account again writes under the same key.
    */
   protected String getKey(Account account)
   {
      if (account != null && account.source != null && account.getUser() != null)
      {
         return account.source + ACCOUNT_GUID_SEPARATOR + account.getUser().getGUID();
      }
      else
      {
         return null;
      }
   }

   /**
    * Picks the concrete Account class by source and hands the stored JSON to that class's
    * constructor.
    */
   protected Account getNewAccount(PhotoSource source, JSONObject json) throws JSONException
   {
      if (PhotoSource.Instagram.equals(source))
      {
         return new InstagramAccount(json);
      }
      else if (PhotoSource.Facebook.equals(source))
      {
         return new FacebookAccount(json);
      }
      else if (PhotoSource.Tumblr.equals(source))
      {
         return new TumblrAccount(json);
      }
      else if (PhotoSource.Flickr.equals(source))
      {
         return new FlickrAccount(json);
      }
      else if (PhotoSource.Twitter.equals(source))
      {
         return new TwitterAccount(json);
      }
      else if (PhotoSource.FiveHundredPx.equals(source))
      {
         return new FiveHundredPxAccount(json);
      }
      else if (PhotoSource.GooglePlus.equals(source))
      {
         return new GooglePlusAccount(json);
      }
      else if (PhotoSource.Gallery.equals(source))
      {
         return null;
      }
      else if (PhotoSource.Dropbox.equals(source))
      {
         return new DropboxAccount(json);
      }
      else
      {
         return null;
      }
   }

   public void remove(Account account)
   {
      mDataStore.remove(getKey(account));
      if (mAccountManagerListener != null)
      {
         mAccountManagerListener.onAccountsChanged(account.source);
      }
   }

   /**
    * Detaches the listeners and clears the shared instance, so the next getInstance builds a new
    * manager and starts a new sync.
    */
   public void removeInstance()
   {
      mApp = null;
      mSyncListener = null;
      mDataStoreSyncListener = null;
      mDataStore.setSyncListener(null);
      mInstance = null;
   }

   public void save(Account account)
   {
      // The stored value is account.toString(), which getAccounts reads back with new JSONObject,
      // so it must be JSON object text.
      mDataStore.putString(getKey(account), account.toString());
      if (mAccountManagerListener != null)
      {
         mAccountManagerListener.onAccountsChanged(account.source);
      }
   }

   public void setListener(AccountManagerListener accountManagerListener)
   {
      mAccountManagerListener = accountManagerListener;
   }
}
