/*
 * Connects a Twitter client to the Photostream model. Each instance holds its client and a photo
 * callback that passes fetched items back through populatePhotos. Static helpers fetch the shared
 * client from PhotoAPIManager for sign-in, user lookup, favorite, unfavorite, follow and unfollow.
 * Each action wraps the caller's listener in a nested adapter that holds it weakly, so replies
 * that arrive after it is collected are dropped. For paging, getLastId reads the id of the last
 * loaded photo and getMaxCalls supplies a value that subclasses pass to the client with it.
 */
package dorrarix.dayframe.model.photostreams.twitter;

import android.content.Context;

import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.BooleanListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Like;
import dorrarix.photos.model.Photo;
import dorrarix.photos.model.User;
import dorrarix.photos.twitter.TwitterPhotos;
import dorrarix.photos.twitter.callback.PhotoListener;
import dorrarix.photos.twitter.model.TwitterPhoto;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TwitterPhotostream extends Photostream {
	protected TwitterPhotos mTwitter;
	/**
	 * Created in both constructors with this stream as its parent, so requests given this
	 * callback, such as the home timeline calls, update this instance.
	 */
	protected PhotoListener mProcessPhotosCallback;
	protected Integer mUserSequenceId;

	/**
	 * Calls the base no-argument constructor, so only the source, client and callback are set;
	 * init can later supply the rest and sets the source to Twitter again.
	 */
	public TwitterPhotostream(Context ctx, TwitterPhotos twitter) {
		mSource = PhotoSource.Twitter;
		mTwitter = twitter;
		mProcessPhotosCallback = new TwitterPhotoListener(ctx, this);
	}

	/**
	 * The client and callback are assigned after the base constructor returns, so they are null
	 * while it runs.
	 */
	public TwitterPhotostream(Context ctx, TwitterPhotos twitter, int oneOfResource, boolean authenticationRequired, boolean canPaginate,
			boolean isStatic, JSONObject dayframeJson) throws Exception {
		super(ctx, oneOfResource, authenticationRequired, canPaginate, isStatic, dayframeJson);
		mTwitter = twitter;
		mProcessPhotosCallback = new TwitterPhotoListener(ctx, this);
	}
	
	public static JSONObject getStreamJson(String id) {
		return getStreamBaseJson(id, PhotoSource.Twitter);
	}
	
	public static boolean isAuthenticated(PhotoApp app) {
		return PhotoAPIManager.getInstance(app)
				.getTwitter()
				.isAuthenticated();
	}

	/**
	 * The caller's listener is wrapped in AuthListener with the staff flag and user id before the
	 * shared client starts authorization.
	 */
	public static void authorizeUser(Context ctx, PhotoApp app, OnAuthorizeListener onAuthorize, boolean isStaff, String userId) {
		PhotoAPIManager.getInstance(app)
				.getTwitter()
				.authorizeUser(ctx, new AuthListener(ctx, onAuthorize, isStaff, userId));
	}

	public static User getUser(PhotoApp app) {
		TwitterPhotos twitter = PhotoAPIManager.getInstance(app)
				.getTwitter();
		return new User(twitter.getUser());
	}

	public static void logOut(PhotoApp app) {
		PhotoAPIManager.getInstance(app)
				.getTwitter()
				.logout();
	}

	/**
	 * Parses the id of the last photo in mPhotoList as a long; TwitterHome passes it with
	 * next-page requests. Returns 0 when the list is null or empty or the id is not a number: a
	 * last id of "12345" gives 12345, while "abc" is logged and gives 0.
	 */
	public long getLastId() {
		long lastId = 0;
		if (mPhotoList != null) {
			if (mPhotoList.size() > 0) {
				String id = mPhotoList.get(mPhotoList.size() - 1).id;
				try {
					lastId = Long.parseLong(id);
				}
				catch (Exception e) {
					ExceptionLogger.log(e);
					e.printStackTrace();
				}
			}
		}
		return lastId;
	}
	
	/**
	 * Fixed at 5 here; TwitterHome passes it with both of its timeline requests, and subclasses
	 * can override it.
	 */
	public int getMaxCalls() {
		return 5;
	}

	/**
	 * Holds the context and the stream weakly so a pending request keeps neither alive; results
	 * are discarded if either has gone.
	 */
	protected static class TwitterPhotoListener implements PhotoListener {
		protected WeakReference<Context> mmCtx;
		protected WeakReference<TwitterPhotostream> mmParent;

		public TwitterPhotoListener(Context ctx, TwitterPhotostream parent) {
			mmCtx = new WeakReference<Context>(ctx);
			mmParent = new WeakReference<TwitterPhotostream>(parent);
		}

		/**
		 * If the stream is still alive, the load listener hears of the failure before both loading
		 * flags are cleared; the error code and message are ignored.
		 */
		@Override
		public void onFailure(int error, String message, Exception ex) {
			L.d();
			TwitterPhotostream parent = mmParent.get();
			if (parent != null) {
				if (parent.mLoadListener != null) {
					parent.mLoadListener.onFailure();
				}
				parent.mLoading = false;
				parent.mIsNextPageLoading = false;
				ExceptionLogger.log(ex);
			}
		}

		/**
		 * Items reach populatePhotos only while both the stream and the context are reachable;
		 * otherwise the loading flags are left unchanged.
		 */
		@Override
		public void onSuccess(List<TwitterPhoto> items) {
			TwitterPhotostream parent = mmParent.get();
			if (parent != null) {
				Context ctx = mmCtx.get();
				if (ctx != null) {
					parent.populatePhotos(ctx, items);
				}
			}
		}
	}

	public void load(PhotoApp app) {
	}



	/**
	 * Fixes the source to Twitter, so callers pass only the id, name and flags.
	 */
	public void init(String id, int nameResource, boolean authenticationRequired, boolean canPaginate, boolean isStatic) {
		super.init(id, PhotoSource.Twitter, nameResource, authenticationRequired, canPaginate, isStatic);
	}

	@Override
	public void logout() {
		mTwitter.logout();
	}

	/**
	 * A like maps to the client's favorite call; the cast and call are inside the try, so
	 * synchronous errors, including a PhotoApp that is not a Context, go straight to the strongly
	 * held listener, while later results come through the weak TwitterPhotoLikeListener.
	 */
	public static void postPhotoLike(PhotoApp app, String photoId, OnLikeListener onLikeListener) {
		L.d("photoId: %s", photoId);
		TwitterPhotos twitter = PhotoAPIManager.getInstance(app)
				.getTwitter();
		try {

			twitter.postFavorite((Context) app, photoId, new TwitterPhotoLikeListener(onLikeListener));
		}
		catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			onLikeListener.onError(e.getMessage());
		}
	}

	/**
	 * Forwards the boolean result or the error message; the exception is logged only while the
	 * listener is still present.
	 */
	protected static class TwitterPhotoLikeListener implements BooleanListener {
		protected WeakReference<OnLikeListener> mmListener;

		public TwitterPhotoLikeListener(OnLikeListener listener) {
			mmListener = new WeakReference<Photostream.OnLikeListener>(listener);
		}

		@Override
		public void onFailure(int error, String message, Exception ex) {
			OnLikeListener listener = mmListener.get();
			if (listener != null) {
				listener.onError(message);
				ExceptionLogger.log(ex);
			}
		}

		@Override
		public void onSuccess(boolean isLiked) {
			OnLikeListener listener = mmListener.get();
			if (listener != null) {
				listener.onComplete(isLiked);
			}
		}
	}
	
	/**
	 * An unlike maps to deleteFavorite, with the same error routing as postPhotoLike.
	 */
	public static void postPhotoUnLike(PhotoApp app, String photoId, OnUnlikeListener onUnlikeListener) {
		L.d("photoId: %s", photoId);
		TwitterPhotos twitter = PhotoAPIManager.getInstance(app)
				.getTwitter();
		try {

			twitter.deleteFavorite((Context) app, photoId, new TwitterPhotoUnLikeListener(onUnlikeListener));
		}
		catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			onUnlikeListener.onError(e.getMessage());
		}
	}

	protected static class TwitterPhotoUnLikeListener implements BooleanListener {
		protected WeakReference<OnUnlikeListener> mmListener;

		public TwitterPhotoUnLikeListener(OnUnlikeListener listener) {
			mmListener = new WeakReference<Photostream.OnUnlikeListener>(listener);
		}

		@Override
		public void onFailure(int error, String message, Exception ex) {
			OnUnlikeListener listener = mmListener.get();
			if (listener != null) {
				listener.onError(message);
				ExceptionLogger.log(ex);
			}
		}

		@Override
		public void onSuccess(boolean isLiked) {
			OnUnlikeListener listener = mmListener.get();
			if (listener != null) {
				listener.onComplete(isLiked);
			}
		}
	}

	/**
	 * A follow maps to addFollow; synchronous failures go to the listener directly.
	 */
	public static void postFollow(PhotoApp app, String userId, OnFollowListener listener) {
		L.d("userID: %s", userId);
		TwitterPhotos twitter = PhotoAPIManager.getInstance(app)
				.getTwitter();
		try {
			twitter.addFollow((Context) app, userId, new TwitterFollowListener(listener));
		}
		catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			listener.onError(e.getMessage());
		}
	}

	protected static class TwitterFollowListener implements BooleanListener {
		protected WeakReference<OnFollowListener> mmListener;

		public TwitterFollowListener(OnFollowListener listener) {
			mmListener = new WeakReference<Photostream.OnFollowListener>(listener);
		}

		@Override
		public void onFailure(int error, String message, Exception ex) {
			OnFollowListener listener = mmListener.get();
			if (listener != null) {
				listener.onError(message);
				ExceptionLogger.log(ex);
			}
		}

		@Override
		public void onSuccess(boolean isFollowed) {
			OnFollowListener listener = mmListener.get();
			if (listener != null) {
				listener.onComplete(isFollowed);
			}
		}
	}

	/**
	 * Returns null when the shared client is not authenticated; the client is looked up first
	 * either way.
	 */
	public static Like getLikeUser(PhotoApp app) {
		TwitterPhotos twitter = PhotoAPIManager.getInstance(app)
				.getTwitter();
		return isAuthenticated(app) ? new Like(twitter.getUser()) : null;
	}

	/**
	 * An unfollow maps to removeFollow, with the same error routing as postFollow.
	 */
	public static void postUnfollow(PhotoApp app, String userId, OnUnfollowListener listener) {
		L.d("userID: %s", userId);
		TwitterPhotos twitter = PhotoAPIManager.getInstance(app)
				.getTwitter();
		try {
			twitter.removeFollow((Context) app, userId, new TwitterUnfollowListener(listener));
		}
		catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			listener.onError(e.getMessage());
		}
	}

	protected static class TwitterUnfollowListener implements BooleanListener {
		protected WeakReference<OnUnfollowListener> mmListener;

		public TwitterUnfollowListener(OnUnfollowListener listener) {
			mmListener = new WeakReference<Photostream.OnUnfollowListener>(listener);
		}

		@Override
		public void onFailure(int error, String message, Exception ex) {
			OnUnfollowListener listener = mmListener.get();
			if (listener != null) {
				listener.onError(message);
				ExceptionLogger.log(ex);

			}
		}

		@Override
		public void onSuccess(boolean isUnfollowed) {
			OnUnfollowListener listener = mmListener.get();
			if (listener != null) {
				listener.onComplete(isUnfollowed);
			}
		}
	}

	/**
	 * Items must be TwitterPhoto objects or the cast fails in the loop header, outside the
	 * per-item try. A photo whose conversion throws is logged and dropped, so four items with one
	 * bad one give three photos, sorted only after the loop.
	 */
	@Override
	public <T> List<Photo> convertToPhotos(List<T> items) {
		List<Photo> photos = new ArrayList<Photo>();
		for (TwitterPhoto item : (List<TwitterPhoto>) items) {
			try {
				photos.add(new Photo(item));
			}
			catch (Exception e) {
				ExceptionLogger.log(e);
			}
		}
		Photo.sortByCreateTime(photos);
		return photos;
	}

	/**
	 * Only the home timeline stream is offered, created fresh on each call.
	 */
	@Override
	public List<Photostream> getAuthDefaultStreams(PhotoApp app) {
		List<Photostream> photostreams = new ArrayList<Photostream>();
		photostreams.add(PhotostreamFactory.createPhotostream(app, TwitterHome.getJson()));
		return photostreams;
	}

	/**
	 * These instance methods use the client given to the constructor instead of looking one up
	 * through PhotoAPIManager.
	 */
	@Override
	public void authorize(Context ctx, AuthorizeListener listener) {
		mTwitter.authorizeUser(ctx, listener);
	}

	@Override
	public LoginFragment getLoginFragment(Context ctx, AuthorizeListener listener) {
		return mTwitter.createLoginFragment(ctx, listener);
	}

	@Override
	public boolean isAuthenticated() {
		return mTwitter.isAuthenticated();
	}

}
