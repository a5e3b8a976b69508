/*
 * Serves as the shared base for Flickr photostreams. It holds the Flickr client and one photo
 * callback that every subclass passes to its fetch calls. That callback holds its stream weakly
 * and, on success, hands the results to populatePhotos. On failure it clears the loading flag and
 * notifies the load listener. Static helpers for login, comments, likes and the current user each
 * fetch the client from the PhotoAPIManager instance for the given app. They then wrap the
 * caller's listener in an adapter that converts Flickr model objects into the app's own Comment,
 * Like and Photo types. Every adapter holds its listener through a WeakReference. Callers must
 * therefore keep their own strong reference until the reply arrives, or the reply is silently
 * dropped.
 */
package dorrarix.dayframe.model.photostreams.flickr;

import android.content.Context;

import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.PostCommentListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.flickr.FlickrPhotos;
import dorrarix.photos.flickr.callback.CommentListener;
import dorrarix.photos.flickr.callback.LikeListener;
import dorrarix.photos.flickr.callback.PhotoListener;
import dorrarix.photos.flickr.model.FlickrComment;
import dorrarix.photos.flickr.model.FlickrPhoto;
import dorrarix.photos.flickr.model.FlickrUser;
import dorrarix.photos.model.Comment;
import dorrarix.photos.model.Like;
import dorrarix.photos.model.Photo;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FlickrPhotostream extends Photostream { 

	/**
	 * This is the client used by the instance methods. The static helpers do not use this field;
	 * they look the client up again from PhotoAPIManager.
	 */
	protected FlickrPhotos mFlickr;
	/**
	 * A single callback instance is created per stream and reused for every page request the
	 * subclasses make.
	 */
	protected PhotoListener mProcessPhotosCallback;
	
	/**
	 * This constructor sets only the source, client and callback. It takes no JSON, so no id, name
	 * or flags are configured here.
	 */
	public FlickrPhotostream(Context context, FlickrPhotos flickr) {
		mSource = PhotoSource.Flickr;
		this.mFlickr = flickr;
		mProcessPhotosCallback = new FlickrPhotoListener(context, this);
	}
	/**
	 * The base constructor reads the shared stream settings from the JSON before the client and
	 * callback are assigned.
	 */
	public FlickrPhotostream(Context context, FlickrPhotos flickr, int nameRes, boolean authenticationRequired, boolean canPaginate, boolean staticStream, JSONObject json) throws Exception {
		super(context, nameRes, authenticationRequired, canPaginate, staticStream, json);
		this.mFlickr = flickr;
		mProcessPhotosCallback = new FlickrPhotoListener(context, this);
	}
	
	public static void authorizeUser(Context context, PhotoApp ctx,
			OnAuthorizeListener listener, boolean force, String userName) {
		final FlickrPhotos flickr = PhotoAPIManager.getInstance(ctx).getFlickr();
		// The caller's listener is wrapped together with the force flag and user name before being
		// handed to the client's authorization flow.
		flickr.authorizeUser(context, new AuthListener(context, listener, force, userName));
	}

	public static void getComments(PhotoApp ctx, String photoId,
			onListCommentsListener listener, int page) {
		L.d();
		final FlickrPhotos flickr = PhotoAPIManager.getInstance(ctx).getFlickr();
		// The requested page is not sent to Flickr. It is stored in the adapter and echoed back to
		// the listener with the results.
		flickr.getComments((Context) ctx, photoId, new FlickerGetCommentListener(listener, page));
	}

	public static void getLikeList(PhotoApp ctx, String photoId, OnListLikesListener onListLikesListener) {
		L.d("photoId: %s", photoId);
		FlickrPhotos flickr = PhotoAPIManager.getInstance(ctx)
			.getFlickr();
		// An exception thrown synchronously while starting the request is logged and reported
		// through the same onError path as a failed response.
		try {
			flickr.getLikes((Context) ctx, photoId, new FlickrLikeListListener(onListLikesListener));
		} catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			onListLikesListener.onError(e.getMessage());
		}
	}
	
	public static Like getLikeUser(PhotoApp ctx) {
		FlickrPhotos flickr = PhotoAPIManager.getInstance(ctx).getFlickr();
		// The method returns null when no Flickr user is logged in, so callers must handle a
		// missing Like.
		if(isAuthenticated(ctx)) {
			return new Like(flickr.getUser());
		}
		return null;
	}
	
	public static JSONObject getStreamJson(String subStreamId) {
		JSONObject json = Photostream.getStreamBaseJson(subStreamId, PhotoSource.Flickr);
		return json;
	}
	
	public static User getUser(PhotoApp ctx) {
		FlickrPhotos flickr = PhotoAPIManager.getInstance(ctx).getFlickr();
		return new User(flickr.getUser());
	}
	
	public static boolean isAuthenticated(PhotoApp ctx) {
		return PhotoAPIManager.getInstance(ctx).getFlickr().isAuthenticated();
	}
	
	public static void logOut(PhotoApp ctx) {
		PhotoAPIManager.getInstance(ctx).getFlickr().logout();
	}

	public static void postComment(PhotoApp ctx, String photoId,
			String message, OnCommentListener onCommentListener) {
		L.d();
		final FlickrPhotos flickr = PhotoAPIManager.getInstance(ctx).getFlickr();
		flickr.postComment((Context) ctx, photoId, message, new FlickrPostCommentListener(onCommentListener));
	}

	public static void postPhotoLike(PhotoApp ctx, String photoId,
			OnLikeListener onLikeListener) {
		L.d("photoId: %s", photoId);
		final FlickrPhotos flickr = PhotoAPIManager.getInstance(ctx).getFlickr();
		try {
			flickr.postLike((Context) ctx, photoId, new FlickrPostLikeListener(onLikeListener));
		} catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			onLikeListener.onError(e.getMessage());
		}
	}
	
	public static void postUnLike(PhotoApp ctx, String photoId,
			OnUnlikeListener listener) {
		L.d("photoId: %s", photoId);
		final FlickrPhotos flickr = PhotoAPIManager.getInstance(ctx).getFlickr();
		try {
			flickr.postUnLike((Context) ctx, photoId, new FlickrPostUnLikeListener(listener));
		} catch (Exception e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
			listener.onError(e.getMessage());
		}
	}
	
	@Override
	public void authorize(Context context, AuthorizeListener listener) {
		mFlickr.authorizeUser(context, listener);
	}
	
	@Override
	public <T> List<Photo> convertToPhotos(List<T> photoList) {
		List<Photo> convertedList = new ArrayList<Photo>();
		// The unchecked cast means each element must be a FlickrPhoto. The element cast happens in
		// the loop header, outside the try block, so a wrong element type is not caught here.
		for(FlickrPhoto flickrPhoto : (List<FlickrPhoto>) photoList) {
			try {
				Photo photo = new Photo(flickrPhoto);
				convertedList.add(photo);
			} catch (Exception e) {
				ExceptionLogger.log(e);
			}
		}
		return convertedList;
	}
	
	@Override
	public List<Photostream> getAuthDefaultStreams(PhotoApp app) {
		List<Photostream> streams = new ArrayList<Photostream>();
		// A failure building the contacts stream is logged and skipped, leaving the favorites
		// stream as the only entry.
		try {
			streams.add(PhotostreamFactory.createPhotostream(app, FlickrContactsPhotos.getJson()));
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		streams.add(PhotostreamFactory.createPhotostream(app, FlickrFavoritePhotos.getJson()));
		return streams;
	}
	
	@Override
	public LoginFragment getLoginFragment(Context context, AuthorizeListener listener) {
		return mFlickr.createLoginFragment(context, listener);
	}
	
	/**
	 * The next page is derived from the page field of the last loaded photo. A last photo with
	 * page 4 gives 5, and a null or empty list gives 1.
	 */
	public int getNextPage() {
		return mPhotoList != null && mPhotoList.size() > 0 ? 
				mPhotoList.get(mPhotoList.size() - 1).page + 1 :
		               	1;
	}
	
	public void init(String id, int nameRes,
			boolean authenticationRequired, boolean canPaginate, boolean staticStream) {
		// The source is fixed to Flickr, so subclasses supply only their own id, name and flags.
		super.init(id, PhotoSource.Flickr, nameRes, authenticationRequired, canPaginate, staticStream);
	}
	
	@Override
	public boolean isAuthenticated() {
		return mFlickr.isAuthenticated();
	}
	
	public void load(PhotoApp ctx) {
		
	}
	
	@Override
	public void logout() {
		mFlickr.logout();
	}
	
	/**
	 * The page is carried from the request to the reply because the Flickr comment call takes no
	 * page of its own.
	 */
	protected static class FlickerGetCommentListener implements CommentListener {
		protected WeakReference<onListCommentsListener> mmListener;  
		protected int mmCount;
		
		public FlickerGetCommentListener(onListCommentsListener listener, int page) {
			mmListener = new WeakReference<Photostream.onListCommentsListener>(listener);
			mmCount = page;
		}
		
		@Override
		public void onFailure(int status, String errMsg, Exception exception) {
			onListCommentsListener listener = mmListener.get();
			if(listener != null) {
				listener.onError(errMsg);
				ExceptionLogger.log(exception);
			}
		}

		@Override
		public void onSuccess(List<FlickrComment> resultList) {
			onListCommentsListener listener = mmListener.get();
			int page = mmCount;
			if(listener != null) {
				// Each FlickrComment is converted in order, and the stored page number is passed
				// along with the list.
				L.d("Comment response: %d", resultList.size());
				List<Comment> comments = new ArrayList<Comment>();
				for(FlickrComment flickrComment : resultList) {
					Comment comment = new Comment(flickrComment);
					comments.add(comment);
				}
				listener.onComplete(comments, page);
			}
		}
	}
	
	protected static class FlickrLikeListListener implements LikeListener {
		protected WeakReference<OnListLikesListener> mmListener;
		
		public FlickrLikeListListener(OnListLikesListener listener) {
			mmListener = new WeakReference<OnListLikesListener>(listener);
		}

		@Override
		public void onFailure(int status, String errMsg, Exception exception) {
			OnListLikesListener listener = mmListener.get();
			if(listener != null) {
				listener.onError(errMsg);
				ExceptionLogger.log(exception);
			}
		}

		@Override
		public void onResponse(boolean success,	int likesCount,	List<FlickrUser> resultList) {
			// The success flag is ignored. A null result list is passed on as null, but likesCount
			// is still delivered.
			OnListLikesListener listener = mmListener.get();
			if(listener != null) {
				List<Like> convertedList = null;
				if(resultList != null) {
					convertedList = new ArrayList<Like>();
					for(FlickrUser flickrUser : resultList) {
						Like like = new Like(flickrUser);
						convertedList.add(like);
					}
				}
				listener.onComplete(convertedList, likesCount);
			}
		}
		
	}
	
	/**
	 * Holding both the stream and the context weakly means a pending request does not keep either
	 * one alive. A reply that arrives after either is gone is dropped.
	 */
	protected static class FlickrPhotoListener implements PhotoListener {
		protected WeakReference<FlickrPhotostream> mmParent;
		protected WeakReference<Context> mmCtx;
		
		public FlickrPhotoListener(Context context, FlickrPhotostream parent) {
			mmCtx = new WeakReference<Context>(context);
			mmParent = new WeakReference<FlickrPhotostream>(parent);
		}
		
		@Override
		public void onFailure(int status, String errMsg, Exception exception) {
			// On failure, the loading flag is cleared and the update time is stamped, so the
			// stream is no longer marked as loading. The load listener is notified only if one is
			// set.
			FlickrPhotostream parent = mmParent.get();
			if(parent != null) {
				if(parent.mLoadListener != null) {
					parent.mLoadListener.onFailure();
				}
				parent.mLoading = false;
				parent.mLastUpdated = new Date();
				ExceptionLogger.log(exception);
			}
		}

		@Override
		public void onSuccess(List<FlickrPhoto> photoList) {
			FlickrPhotostream parent = mmParent.get();
			if(parent != null) {
				Context context = mmCtx.get();
				// Both the stream and the context must still exist for the results to be
				// populated. Otherwise the reply is dropped without touching the loading flag.
				if(context != null) {
					L.d("photoList.size(): %d", photoList.size());
					parent.populatePhotos(context, photoList);
				}
			}
		}
	}
	
	protected static class FlickrPostCommentListener implements PostCommentListener {
		protected WeakReference<OnCommentListener> mmListener;
		
		public FlickrPostCommentListener(OnCommentListener listener) {
			mmListener = new WeakReference<OnCommentListener>(listener);
		}

		@Override
		public void onFailure(int status, String errMsg, Exception exception) {
			OnCommentListener listener = mmListener.get();
			if(listener != null) {
				listener.onError(errMsg);
				ExceptionLogger.log(exception);
			}
		}

		@Override
		public void onSuccess(boolean success, String commentId) {
			OnCommentListener listener = mmListener.get();
			if(listener != null) {
				// Both the success flag and the new comment id are passed through unchanged.
				listener.onComplete(success, commentId);
			}
		}
	}

	protected static class FlickrPostLikeListener implements LikeListener {
		
		protected WeakReference<OnLikeListener> mmListener;
		
		public FlickrPostLikeListener(OnLikeListener onLikeListener) {
			mmListener = new WeakReference<OnLikeListener>(onLikeListener);
		}

		/**
		 * Unlike the comment and like-list adapters, this adapter does not log the exception on
		 * failure.
		 */
		@Override
		public void onFailure(int status, String errMsg, Exception exception) {
			OnLikeListener listener = mmListener.get();
			if(listener != null) {
				listener.onError(errMsg);
			}
		}

		@Override
		public void onResponse(boolean success, int likesCount, List<FlickrUser> resultList) {
			OnLikeListener listener = mmListener.get();
			if(listener != null) {
				listener.onComplete(success);
			}
		}
		
	}
	
	protected static class FlickrPostUnLikeListener implements LikeListener {
		
		protected WeakReference<OnUnlikeListener> mmListener;
		
		public FlickrPostUnLikeListener(OnUnlikeListener listener) {
			mmListener = new WeakReference<OnUnlikeListener>(listener);
		}
		
		@Override
		public void onFailure(int status, String errMsg, Exception exception) {
			OnUnlikeListener listener = mmListener.get();
			if(listener != null) {
				listener.onError(errMsg);
			}
		}

		/**
		 * This mirrors the like adapter: only the success flag reaches the listener, and the
		 * failure path does not log.
		 */
		@Override
		public void onResponse(boolean success, int likesCount, List<FlickrUser> resultList) {
			OnUnlikeListener listener = mmListener.get();
			if(listener != null) {
				listener.onComplete(success);
			}
		}
		
	}
}
