/*
 * Connects a Tumblr client to the app's Photostream model. Each instance keeps its client and a
 * photo callback that hands fetched items back to the stream through populatePhotos. Static
 * helpers fetch the shared client from PhotoAPIManager for sign-in, user lookup, like, unlike,
 * reblog, follow and unfollow. Each action wraps the caller's listener in a nested adapter that
 * holds it only weakly, so a reply that arrives after that listener has been collected is dropped
 * without notice or logging. convertToPhotos turns raw Tumblr items into Photo objects sorted by
 * creation time and skips any item whose conversion throws.
 */
package dorrarix.dayframe.model.photostreams.tumblr;

import android.content.Context;

import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.BooleanListener;
import dorrarix.photos.callback.PostCommentListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Like;
import dorrarix.photos.model.Photo;
import dorrarix.photos.model.User;
import dorrarix.photos.tumblr.TumblrPhotos;
import dorrarix.photos.tumblr.callback.PhotoListener;
import dorrarix.photos.tumblr.model.TumblrPhoto;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TumblrPhotostream extends Photostream {
	protected TumblrPhotos mTumblr;
	/**
	 * Built in both constructors with this stream as its parent, so any request given this
	 * callback updates this instance when it returns.
	 */
	protected PhotoListener mProcessPhotosCallback;

	/**
	 * Calls the base no-argument constructor, so only the source, client and callback are set
	 * here; init can later supply the id, name and flags, and it sets the source to Tumblr again.
	 */
	public TumblrPhotostream(Context ctx, TumblrPhotos tumblr) {
		mSource = PhotoSource.Tumblr;
		mTumblr = tumblr;
		mProcessPhotosCallback = new TumblrPhotoListener(ctx, this);
	}

	/**
	 * The client and callback are assigned only after the base constructor returns, so they are
	 * still null while it runs; an exception from it aborts construction.
	 */
	public TumblrPhotostream(Context ctx, TumblrPhotos tumblr, int oneOfResource, boolean authenticationRequired, boolean canPaginate,
			boolean isStatic, JSONObject dayframeJson) throws Exception {
		super(ctx, oneOfResource, authenticationRequired, canPaginate, isStatic, dayframeJson);
		mTumblr = tumblr;
		mProcessPhotosCallback = new TumblrPhotoListener(ctx, this);
	}

	public static JSONObject getStreamJson(String id) {
		return getStreamBaseJson(id, PhotoSource.Tumblr);
	}

	public static boolean isAuthenticated(PhotoApp app) {
		return PhotoAPIManager.getInstance(app)
				.getTumblr()
				.isAuthenticated();
	}

	/**
	 * The caller's listener is wrapped in AuthListener together with the staff flag and user id
	 * before the shared client starts authorization.
	 */
	public static void authorizeUser(Context ctx, PhotoApp app, OnAuthorizeListener onAuthorize, boolean isStaff, String userId) {
		PhotoAPIManager.getInstance(app)
				.getTumblr()
				.authorizeUser(ctx, new AuthListener(ctx, onAuthorize, isStaff, userId));
	}

	/**
	 * Unlike getLikeUser, this does no authentication check before wrapping the client's user.
	 */
	public static User getUser(PhotoApp app) {
		TumblrPhotos tumblr = PhotoAPIManager.getInstance(app)
				.getTumblr();
		return new User(tumblr.getUser());
	}

	public static void logOut(PhotoApp app) {
		PhotoAPIManager.getInstance(app)
				.getTumblr()
				.logout();
	}

	/**
	 * The unchecked cast means items must hold TumblrPhoto objects; anything else fails with
	 * ClassCastException in the loop header, outside the per-item try. An item whose Photo
	 * constructor throws is logged and left out, so three items with one bad one give two photos.
	 * The list is sorted after the loop, so input order does not matter, and an empty list gives
	 * an empty result.
	 */
	@Override
	public <T> List<Photo> convertToPhotos(List<T> items) {
		List<Photo> photos = new ArrayList<Photo>();
		for (TumblrPhoto item : (List<TumblrPhoto>) items) {
			try {
				Photo photo = new Photo(item);
				photos.add(photo);
			}
			catch (Exception e) {
				ExceptionLogger.log(e);
			}
		}
		Photo.sortByCreateTime(photos);
		return photos;
	}

	/**
	 * Holds both the context and the stream weakly so an outstanding request does not keep either
	 * alive; if either is gone when results arrive, they are discarded.
	 */
	public static class TumblrPhotoListener implements PhotoListener {
		protected WeakReference<Context> mmCtx;
		protected WeakReference<TumblrPhotostream> mmParent;

		public TumblrPhotoListener(Context ctx, TumblrPhotostream parent) {
			mmCtx = new WeakReference<Context>(ctx);
			mmParent = new WeakReference<TumblrPhotostream>(parent);
		}

		/**
		 * The load listener is told of the failure before both loading flags are cleared, so it
		 * still sees them set; the error code and message are not used, and once the stream has
		 * been collected nothing happens, not even logging.
		 */
		@Override
		public void onFailure(int error, String message, Exception ex) {
			TumblrPhotostream parent = mmParent.get();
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
		 * Items reach populatePhotos only when both the stream and the context are still
		 * reachable; otherwise the loading flags stay as they are.
		 */
		@Override
		public void onSuccess(List<TumblrPhoto> items) {
			TumblrPhotostream parent = mmParent.get();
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
	 * Fixes the source to Tumblr, so callers pass only the id, name and flags.
	 */
	public void init(String id, int nameResource, boolean authenticationRequired, boolean canPaginate, boolean isStatic) {
		super.init(id, PhotoSource.Tumblr, nameResource, authenticationRequired, canPaginate, isStatic);
	}

	/**
	 * Adapts reblog results to an OnCommentListener, holding it weakly.
	 */
	public static class TumblrPostCommentListener implements PostCommentListener {
		protected WeakReference<OnCommentListener> mmlistener;

		public TumblrPostCommentListener(OnCommentListener listener) {
			mmlistener = new WeakReference<Photostream.OnCommentListener>(listener);
		}

		/**
		 * onComplete always gets null as its second argument; the response text is only seen here
		 * and is not passed on.
		 */
		@Override
		public void onSuccess(boolean isPosted, String postCommentResponse) {
			OnCommentListener listener = mmlistener.get();
			if (listener != null) {
				L.d("isPosted: %s", isPosted);
				listener.onComplete(isPosted, null);
			}
		}

		@Override
		public void onFailure(int error, String message, Exception ex) {
			OnCommentListener listener = mmlistener.get();
			if (listener != null) {
				listener.onError(message);
				ExceptionLogger.log(ex);
			}
		}
	}

	@Override
	public void logout() {
		mTumblr.logout();
	}

	/**
	 * The cast and the client call sit inside the try, so a synchronous error, including a
	 * PhotoApp that is not a Context, goes straight to onLikeListener, which is held strongly
	 * here; errors reported later by the client reach it only through the weak adapter.
	 */
	public static void postPhotoLike(PhotoApp app, String photoId, String reblogKey, OnLikeListener onLikeListener) {
		L.d("photoId: %s", photoId);
		TumblrPhotos tumblr = PhotoAPIManager.getInstance(app)
				.getTumblr();
		try {

			tumblr.postLike((Context) app, photoId, reblogKey, new TumblrPhotoLikeListener(onLikeListener));
		}
		catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			onLikeListener.onError(e.getMessage());
		}
	}

	/**
	 * Forwards the client's boolean result or its error message to a weakly held like listener;
	 * the exception is logged only while that listener is still present.
	 */
	protected static class TumblrPhotoLikeListener implements BooleanListener {
		protected WeakReference<OnLikeListener> mmListener;

		public TumblrPhotoLikeListener(OnLikeListener listener) {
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
	 * Same flow as postPhotoLike, calling the client's unlike with the photo id and reblog key.
	 */
	public static void postPhotoUnLike(PhotoApp app, String photoId, String reblogKey, OnUnlikeListener onUnlikeListener) {
		L.d("photoId: %s", photoId);
		TumblrPhotos tumblr = PhotoAPIManager.getInstance(app)
				.getTumblr();
		try {

			tumblr.postUnLike((Context) app, photoId, reblogKey, new TumblrPhotoUnLikeListener(onUnlikeListener));
		}
		catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			onUnlikeListener.onError(e.getMessage());
		}
	}

	protected static class TumblrPhotoUnLikeListener implements BooleanListener {
		protected WeakReference<OnUnlikeListener> mmListener;

		public TumblrPhotoUnLikeListener(OnUnlikeListener listener) {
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
	 * Unlike the other post helpers this has no try, so a synchronous exception reaches the caller
	 * instead of the listener; the client takes the text first, then the id, reblog key and
	 * comment.
	 */
	public static void postReblog(PhotoApp app, String id, String reblogKey, String text, String comment, OnCommentListener onCommentListener) {
		TumblrPhotos tumblr = PhotoAPIManager.getInstance(app)
				.getTumblr();
		tumblr.postReblog((Context) app, text, id, reblogKey, comment, new TumblrPostCommentListener(onCommentListener));
	}

	/**
	 * Synchronous failures go to the listener directly; later results arrive through
	 * TumblrFollowListener.
	 */
	public static void postUserFollow(PhotoApp app, String userId, OnFollowListener listener) {
		TumblrPhotos tumblr = PhotoAPIManager.getInstance(app)
				.getTumblr();
		try {
			tumblr.postFollow((Context) app, userId, new TumblrFollowListener(listener));
		}
		catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			listener.onError(e.getMessage());
		}
	}

	protected static class TumblrFollowListener implements BooleanListener {
		protected WeakReference<OnFollowListener> mmListener;

		public TumblrFollowListener(OnFollowListener listener) {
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
		TumblrPhotos tumblr = PhotoAPIManager.getInstance(app)
				.getTumblr();
		return isAuthenticated(app) ? new Like(tumblr.getUser()) : null;
	}

	/**
	 * Tumblr streams never show the comment button, whatever the app state.
	 */
	@Override
	public boolean showCommentButton(PhotoApp app) {
		return false;
	}

	public static void postUserUnfollow(PhotoApp app, String userId, OnUnfollowListener listener) {
		TumblrPhotos tumblr = PhotoAPIManager.getInstance(app)
				.getTumblr();
		try {
			tumblr.postUnFollow((Context) app, userId, new TumblrUnfollowListener(listener));
		}
		catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			listener.onError(e.getMessage());
		}
	}

	/**
	 * Builds fresh dashboard and liked-photos streams, in that order, on every call.
	 */
	@Override
	public List<Photostream> getAuthDefaultStreams(PhotoApp app) {
		List<Photostream> photostreams = new ArrayList<Photostream>();
		photostreams.add(PhotostreamFactory.createPhotostream(app, TumblrDashboard.getJson()));
		photostreams.add(PhotostreamFactory.createPhotostream(app, TumblrLikedPhotos.getJson()));
		return photostreams;
	}

	protected static class TumblrUnfollowListener implements BooleanListener {
		protected WeakReference<OnUnfollowListener> mmListener;

		public TumblrUnfollowListener(OnUnfollowListener listener) {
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
	 * This and the following instance methods use the client given to the constructor instead of
	 * looking one up through PhotoAPIManager.
	 */
	@Override
	public void authorize(Context ctx, AuthorizeListener listener) {
		mTumblr.authorizeUser(ctx, listener);
	}

	@Override
	public LoginFragment getLoginFragment(Context ctx, AuthorizeListener listener) {
		return mTumblr.createLoginFragment(ctx, listener);
	}

	@Override
	public boolean isAuthenticated() {
		return mTumblr.isAuthenticated();
	}
}
