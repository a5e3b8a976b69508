/*
 * Builds and caches, behind one shared instance, the API object of each signed-in photo service
 * and of the two on-device sources. Every getter is synchronized and fills its field on first
 * call: it asks getSavedAccount for the first account the AccountManager holds for that source,
 * falls back to a new empty account, and passes the service's keys along. The constructor
 * registers the manager as the AccountManager's listener, so onAccountsChanged clears the matching
 * field and the next getter call rebuilds the object from the current accounts. The gallery and
 * folder objects take no account and are never cleared.
 */
package dorrarix.dayframe.managers;

import dorrarix.photos.AccountManager;
import dorrarix.photos.IPhotoApiManager;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.dropbox.DropboxPhotos;
import dorrarix.photos.dropbox.model.DropboxAccount;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.photos.facebook.model.FacebookAccount;
import dorrarix.photos.fivehundredpx.FiveHundredPxPhotos;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxAccount;
import dorrarix.photos.flickr.FlickrPhotos;
import dorrarix.photos.flickr.model.FlickrAccount;
import dorrarix.photos.folder.FolderPhotos;
import dorrarix.photos.gallery.GalleryPhotos;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.photos.googleplus.model.GooglePlusAccount;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.photos.instagram.model.InstagramAccount;
import dorrarix.photos.model.Account;
import dorrarix.photos.tumblr.TumblrPhotos;
import dorrarix.photos.tumblr.model.TumblrAccount;
import dorrarix.photos.twitter.TwitterPhotos;
import dorrarix.photos.twitter.model.TwitterAccount;
import dorrarix.util.ExceptionLogger;

import java.util.List;

/**
 * Holds one API object per photo source. Each is created on first use with the account saved
 * for its source in the AccountManager, or with an empty account when the user has not signed in
 * to it, and is dropped whenever the saved accounts of its source change, so that the next use
 * builds it again from them.
 */
public class PhotoAPIManager implements IPhotoApiManager, AccountManager.AccountManagerListener {
    /**
     * The app keys of the photo services are not part of the source.
     */
    protected static final String INSTAGRAM_CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    /**
     * Instagram takes only a client id and a redirect address; every other keyed service below
     * takes three values, a key, a secret and a callback or redirect address, in that order,
     * matching its constructor call.
     */
    protected static final String INSTAGRAM_REDIRECT_URI = "YOUR_INSTAGRAM_REDIRECT_URI";
    protected static final String TUMBLR_CONSUMER_KEY = "YOUR_TUMBLR_CONSUMER_KEY";
    protected static final String TUMBLR_SECRET_KEY = "YOUR_TUMBLR_SECRET_KEY";
    protected static final String TUMBLR_REDIRECT_URL = "YOUR_TUMBLR_REDIRECT_URL";
    protected static final String FLICKR_API_KEY = "YOUR_FLICKR_API_KEY";
    protected static final String FLICKR_TOKEN_SECRET = "YOUR_FLICKR_TOKEN_SECRET";
    protected static final String FLICKR_CALLBACK_URI = "YOUR_FLICKR_CALLBACK_URI";
    protected static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    protected static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    protected static final String DROPBOX_CALLBACK = "YOUR_DROPBOX_CALLBACK";
    protected static final String FIVEHUNDREDPX_CONSUMER_KEY = "YOUR_FIVEHUNDREDPX_CONSUMER_KEY";
    protected static final String FIVEHUNDREDPX_CONSUMER_SECRET = "YOUR_FIVEHUNDREDPX_CONSUMER_SECRET";
    protected static final String FIVEHUNDREDPX_REDIRECT_URL = "YOUR_FIVEHUNDREDPX_REDIRECT_URL";
    protected static final String GOOGLE_PLUS_CLIENT_ID = "YOUR_GOOGLE_PLUS_CLIENT_ID";
    protected static final String GOOGLE_PLUS_CLIENT_SECRET = "YOUR_GOOGLE_PLUS_CLIENT_SECRET";
    protected static final String GOOGLE_PLUS_REDIRECT_URI = "YOUR_GOOGLE_PLUS_REDIRECT_URI";
    protected static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    protected static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    protected static final String TWITTER_CALLBACK_URI = "YOUR_TWITTER_CALLBACK_URI";

    /**
     * Set by the first getInstance call and never cleared in this class, so every later caller
     * shares the same cached API objects.
     */
    private static PhotoAPIManager mInstance;

    protected PhotoApp mApp;
    /**
     * Each cached API object is null until its getter first runs, or again after onAccountsChanged
     * clears it; the getters and the reset read and write these fields only inside synchronized
     * methods of this instance.
     */
    protected FacebookPhotos mFacebook;
    protected InstagramPhotos mInstagram;
    protected TumblrPhotos mTumblr;
    protected FlickrPhotos mFlickr;
    protected DropboxPhotos mDropbox;
    protected FiveHundredPxPhotos mFiveHundredPx;
    protected GooglePlusPhotos mGooglePlus;
    protected TwitterPhotos mTwitter;
    protected GalleryPhotos mGallery;
    protected FolderPhotos mFolder;

    protected PhotoAPIManager(PhotoApp app) {
        mApp = app;
        // Registering in the constructor means account changes start clearing the cache as soon as
        // the single instance exists; getInstance is the only place in this class that calls this
        // constructor.
        AccountManager.getInstance(app).setListener(this);
    }

    public static synchronized PhotoAPIManager getInstance(PhotoApp app) {
        // The app argument matters only on the first call; later calls return the existing
        // instance even when given a different app.
        if (mInstance == null) {
            mInstance = new PhotoAPIManager(app);
        }
        return mInstance;
    }

    @Override
    public synchronized void onAccountsChanged(PhotoSource source) {
        // Only the eight account-based services are reset; a null source, or any source with no
        // branch here, leaves every field as it is. Sharing the getters' lock keeps a reset from
        // landing between a getter's null check and its assignment.
        if (PhotoSource.Facebook.equals(source)) {
            mFacebook = null;
        } else if (PhotoSource.Instagram.equals(source)) {
            mInstagram = null;
        } else if (PhotoSource.Tumblr.equals(source)) {
            mTumblr = null;
        } else if (PhotoSource.Flickr.equals(source)) {
            mFlickr = null;
        } else if (PhotoSource.Dropbox.equals(source)) {
            mDropbox = null;
        } else if (PhotoSource.FiveHundredPx.equals(source)) {
            mFiveHundredPx = null;
        } else if (PhotoSource.GooglePlus.equals(source)) {
            mGooglePlus = null;
        } else if (PhotoSource.Twitter.equals(source)) {
            mTwitter = null;
        }
    }

    /**
     * The first account saved for the source, or null when there is none.
     */
    protected Account getSavedAccount(PhotoSource source) {
        // A null list from getAccounts fails in the loop and, like any other exception here, is
        // logged and turned into a null result, so the getter falls back to an empty account
        // instead of failing.
        try {
            List<Account> accounts = AccountManager.getInstance(mApp).getAccounts(source);
            // Null entries are skipped; with accounts [null, A, B] saved, A is returned and B is
            // ignored.
            for (Account account : accounts) {
                if (account != null) {
                    return account;
                }
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        return null;
    }

    @Override
    public synchronized FacebookPhotos getFacebook() {
        if (mFacebook == null) {
            // The cast relies on the AccountManager keeping only FacebookAccount objects under
            // this source; with no usable saved account the API object is built around a new,
            // empty FacebookAccount.
            Account account = getSavedAccount(PhotoSource.Facebook);
            mFacebook = new FacebookPhotos(mApp,
                    account != null ? (FacebookAccount) account : new FacebookAccount());
        }
        return mFacebook;
    }

    @Override
    public synchronized InstagramPhotos getInstagram() {
        if (mInstagram == null) {
            Account account = getSavedAccount(PhotoSource.Instagram);
            // Same steps as getFacebook, plus the client id and redirect address; each keyed
            // getter below follows this pattern with its own account class and three keys.
            mInstagram = new InstagramPhotos(mApp,
                    account != null ? (InstagramAccount) account : new InstagramAccount(),
                    INSTAGRAM_CLIENT_ID, INSTAGRAM_REDIRECT_URI);
        }
        return mInstagram;
    }

    @Override
    public synchronized TumblrPhotos getTumblr() {
        if (mTumblr == null) {
            Account account = getSavedAccount(PhotoSource.Tumblr);
            mTumblr = new TumblrPhotos(mApp,
                    account != null ? (TumblrAccount) account : new TumblrAccount(),
                    TUMBLR_CONSUMER_KEY, TUMBLR_SECRET_KEY, TUMBLR_REDIRECT_URL);
        }
        return mTumblr;
    }

    @Override
    public synchronized FlickrPhotos getFlickr() {
        if (mFlickr == null) {
            Account account = getSavedAccount(PhotoSource.Flickr);
            mFlickr = new FlickrPhotos(mApp,
                    account != null ? (FlickrAccount) account : new FlickrAccount(),
                    FLICKR_API_KEY, FLICKR_TOKEN_SECRET, FLICKR_CALLBACK_URI);
        }
        return mFlickr;
    }

    @Override
    public synchronized DropboxPhotos getDropbox() {
        if (mDropbox == null) {
            Account account = getSavedAccount(PhotoSource.Dropbox);
            mDropbox = new DropboxPhotos(mApp,
                    account != null ? (DropboxAccount) account : new DropboxAccount(),
                    DROPBOX_APP_KEY, DROPBOX_APP_SECRET, DROPBOX_CALLBACK);
        }
        return mDropbox;
    }

    @Override
    public synchronized FiveHundredPxPhotos getFiveHundredPx() {
        if (mFiveHundredPx == null) {
            Account account = getSavedAccount(PhotoSource.FiveHundredPx);
            mFiveHundredPx = new FiveHundredPxPhotos(mApp,
                    account != null ? (FiveHundredPxAccount) account : new FiveHundredPxAccount(),
                    FIVEHUNDREDPX_CONSUMER_KEY, FIVEHUNDREDPX_CONSUMER_SECRET, FIVEHUNDREDPX_REDIRECT_URL);
        }
        return mFiveHundredPx;
    }

    @Override
    public synchronized GooglePlusPhotos getGooglePlus() {
        if (mGooglePlus == null) {
            Account account = getSavedAccount(PhotoSource.GooglePlus);
            mGooglePlus = new GooglePlusPhotos(mApp,
                    account != null ? (GooglePlusAccount) account : new GooglePlusAccount(),
                    GOOGLE_PLUS_CLIENT_ID, GOOGLE_PLUS_CLIENT_SECRET, GOOGLE_PLUS_REDIRECT_URI);
        }
        return mGooglePlus;
    }

    @Override
    public synchronized TwitterPhotos getTwitter() {
        if (mTwitter == null) {
            Account account = getSavedAccount(PhotoSource.Twitter);
            mTwitter = new TwitterPhotos(mApp,
                    account != null ? (TwitterAccount) account : new TwitterAccount(),
                    TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, TWITTER_CALLBACK_URI);
        }
        return mTwitter;
    }

    /**
     * The photos on the device; no account.
     */
    public synchronized GalleryPhotos getGallery() {
        // Built once and kept for the life of the instance, since onAccountsChanged has no branch
        // for it.
        if (mGallery == null) {
            mGallery = new GalleryPhotos();
        }
        return mGallery;
    }

    /**
     * Folders on the device; no account.
     */
    public synchronized FolderPhotos getFolder() {
        if (mFolder == null) {
            // Unlike the gallery object, this one is given the app.
            mFolder = new FolderPhotos(mApp);
        }
        return mFolder;
    }
}
