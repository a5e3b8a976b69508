/*
 * Wraps the Facebook Android SDK session and the Graph and FQL endpoints so the photo app can read
 * albums, photo feeds, tagged photos, friends, comments and likes, and can post comments and
 * likes. Read requests are sent from inside the success callback of authorizeUser, which either
 * answers at once or opens a session whose LoginStatusCallback loads the user and saves the
 * account first. Requests go out either as SDK Request objects run asynchronously or as raw GETs
 * of formatted URLs on new threads, and the process methods turn the JSON into model objects. FQL
 * feed pages then get author names and larger images through further FQL calls. Paging uses either
 * Graph after cursors or the created time of the last photo kept, and the two status-callback
 * fields are reused across calls with their listener swapped each time.
 */
package dorrarix.photos.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.PostCommentListener;
import dorrarix.photos.facebook.callback.AlbumListener;
import dorrarix.photos.facebook.callback.CommentListener;
import dorrarix.photos.facebook.callback.FriendListListener;
import dorrarix.photos.facebook.callback.LikeListener;
import dorrarix.photos.facebook.callback.PhotoImagesListener;
import dorrarix.photos.facebook.callback.PhotosListener;
import dorrarix.photos.facebook.callback.UserListener;
import dorrarix.photos.facebook.callback.UsersListener;
import dorrarix.photos.facebook.callback.WallPostListener;
import dorrarix.photos.facebook.model.FacebookAccount;
import dorrarix.photos.facebook.model.FacebookAlbum;
import dorrarix.photos.facebook.model.FacebookComment;
import dorrarix.photos.facebook.model.FacebookComments;
import dorrarix.photos.facebook.model.FacebookFriendList;
import dorrarix.photos.facebook.model.FacebookImage;
import dorrarix.photos.facebook.model.FacebookLikes;
import dorrarix.photos.facebook.model.FacebookPhoto;
import dorrarix.photos.facebook.model.FacebookPhotoImages;
import dorrarix.photos.facebook.model.FacebookUser;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.VolleyError;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listeners are called from different threads depending on the path. Raw-HTTP methods call them
 * from the worker thread they start, SDK requests call them from the SDK's async callback, and
 * postComment and postLike hand their results to the main looper through a Handler.
 */
@SuppressLint("ParserError")
public class FacebookPhotos extends PhotoAPI {

	/**
	 * Version string passed to the SDK Request for album feeds and the self feed; getUserFeedV2
	 * passes its own version string to getFeedV2 instead.
	 */
	protected static final String API_VERSION = "v2.7";
	protected static final String BASE_URL = "https://graph.facebook.com/" + API_VERSION;
	protected static final String USER_URL = BASE_URL + "/%s";
	/**
	 * Placeholders are filled in order: user id, access token, page size, offset. getAlbums steps
	 * the offset by the page size, so with its size of 25 the requests use offsets 0, 25, 50 and
	 * so on.
	 */
	protected static final String ALBUM_URL = BASE_URL + "/%s/albums?access_token=%s&limit=%s&offset=%s";
	/**
	 * Offset-based photo listing used by getPhotos; the offset is the caller's startIndex and no
	 * page size is sent.
	 */
	protected static final String PHOTOS_URL = BASE_URL + "/%s/photos?access_token=%s&offset=%s";
	protected static final String COMMENT_URL = BASE_URL + "/%s/comments?access_token=%s";
	protected static final String POST_COMMENT_URL = BASE_URL + "/%s/comments?access_token=%s&message=%s";
	protected static final String LIKES_URL = BASE_URL + "/%s/f?access_token=%s";
	protected static final String FRIENDS_URL = BASE_URL + "/%s/friends?access_token=%s";
	/**
	 * FQL endpoint that asks for JSON. The query text must already have its spaces turned into
	 * '+', which each caller does before formatting, and the process methods parse a successful
	 * body as a JSON array.
	 */
	protected static final String FQL_BASE_QUERY = "https://api.facebook.com/method/fql.query?query=%s&access_token=%s&format=json";

	/**
	 * The one placeholder goes inside quotes as a single friend list id. The resulting sub-select
	 * of uids is used as the actor filter in getPhotosFeed or as the subject list in
	 * getTaggedPhotos.
	 */
	protected static final String QUERY_FRIEND_LISTS_FEEDS_PHOTOS =
			"SELECT uid from user WHERE uid IN (SELECT uid FROM friendlist_member WHERE flid IN ('%s'))";

	/**
	 * The placeholder is a friend list type such as close_friends or family, matched against the
	 * lists owned by the signed-in user; as with the query above, the text becomes a nested uid
	 * sub-select inside another query.
	 */
	protected static final String QUERY_CLOSE_FRIEND_FEED = "SELECT uid from user WHERE uid IN (SELECT uid FROM friendlist_member WHERE flid IN (SELECT flid FROM friendlist WHERE owner=me() AND type='%s'))";
	/**
	 * Hard cap on the photos gathered by the accumulating loops in getPhotosFeed, getTaggedPhotos
	 * and loadNewsFeed, whatever limit the caller passes.
	 */
	public static final int MAX_RESULT = 500;

	/**
	 * The placeholder takes a profile id; getFamilyTaggedPhoto passes the signed-in user's id.
	 */
	protected static final String QUERY_FAMILY_LIST = "SELECT uid from family where profile_id = '%s'";

	/**
	 * Has no placeholder, so the user id that getFriendListType formats into it is dropped and
	 * only lists owned by me() are returned.
	 */
	protected static final String QUERY_FRIEND_LIST_TYPE = "SELECT type, flid, name FROM friendlist WHERE owner = me()";

	/**
	 * The placeholder receives the parenthesised uid OR-clause built by getUserFromIds.
	 */
	protected static final String QUERY_USERS = "SELECT uid, name, first_name, last_name,  sex, locale, profile_url FROM user WHERE %s";

	/**
	 * The placeholder is a post id; the rows come back in the shape processUsersFromJson reads.
	 */
	protected static final String QUERY_LIKE_USERS = "SELECT uid, name, first_name, last_name, username, sex, locale FROM user WHERE uid in (SELECT user_id FROM like WHERE post_id='%s')";

	/**
	 * The first placeholder takes the extra AND clauses from getPhotoFeedQuery (types, time
	 * cursor, actor filter) and the second takes the row limit. Results come newest first, which
	 * is why the created time of the last photo kept works as the cursor for the next page.
	 */
	protected static final String QUERY_PHOTOS_FEED = "SELECT post_id, actor_id, message, type, permalink, attachment, likes, comments, description, updated_time, created_time " + 
			"FROM stream " +
			"WHERE filter_key in (SELECT filter_key FROM stream_filter WHERE uid=me() AND type='newsfeed')  %s " + 
			"ORDER BY created_time desc " +
			"LIMIT %s";

	/**
	 * loadNewsFeed fills this with the source id (unquoted), the type and time clauses, and the
	 * row limit; rows come newest first as in the feed query above.
	 */
	protected static final String QUERY_NEWS_FEED = "SELECT post_id, actor_id, message, type, permalink, attachment, likes, comments, description, updated_time, created_time " + 
			"FROM stream " +
			"WHERE source_id = %s %s " +
			"Order by created_time desc " +
			"LIMIT %s";

	/**
	 * The placeholder takes the pid OR-clause built by getPhotosFromIds; setFeedImageAsLarge
	 * copies the returned images onto the feed photos.
	 */
	protected static final String QUERY_PHOTOS = "select object_id, pid, caption, images from photo where %s";

	/**
	 * Placeholders are the subject list (an id or a uid sub-select), the created-time clause and
	 * the row limit. Rows come newest first, so the last photo kept gives the next cursor.
	 */
	protected static final String QUERY_TAGGED_PHOTOS = "SELECT object_id, pid, aid, owner, src, created, caption, like_info, comment_info, modified, place_id FROM photo WHERE object_id IN (SELECT object_id FROM photo_tag WHERE subject IN(%s)) %s ORDER BY created desc LIMIT %s";

	/**
	 * The placeholder takes the page_id OR-clause built by getPageInfoFromIds.
	 */
	protected static final String QUERY_PAGES = "SELECT page_id, name FROM page WHERE %s";

	/**
	 * Page size for the overloads that take no limit.
	 */
	public final static int DEFAULT_LIMIT = 50;

	protected static final String AUTH_CANCEL = "Authentication cancel";

	protected static final String AUTHENTICATION_ERROR = "Error on Authentication";

	public static final String PERMISSION_PUBLISH_ACTIONS = "publish_actions";

	public static final String PERMISSION_USER_PHOTOS = "user_photos";

	public static final String PERMISSION_USER_RELATIONSHIPS = "user_relationships";

	public static final String PERMISSION_READ_FRIENDS = "user_friends";

	/**
	 * Requested when authorizeUser opens a session for reading. WRITE_PERMISSIONS is the list that
	 * hasPublishPermission checks and requestWritePermission asks for.
	 */
	public static final List<String> READ_PERMISSIONS = Arrays.asList(PERMISSION_USER_PHOTOS, PERMISSION_USER_RELATIONSHIPS, PERMISSION_READ_FRIENDS);
	public static final List<String> WRITE_PERMISSIONS = Arrays.asList(PERMISSION_PUBLISH_ACTIONS);

	public static final String PERMISSION_PUBLISH_STREAM = "publish_stream";
	public static final int FACEBOOK_AUTHORIZE_REQUESTCODE = 199;

	/**
	 * One login callback instance is kept and reused, and authorizeUser only swaps its listener.
	 * If two logins overlap, only the most recent caller's listener receives the result.
	 */
	protected LoginStatusCallback mLoginStatusCallback;
	/**
	 * requestWritePermission reuses this one the same way as the login callback.
	 */
	protected WritePermissionStatusCallback mWritePermissionStatusCallback;
	protected final String CONNECTION_ERROR = "Connection error, Error in ";

	/**
	 * PhotoAPI stores the account, and getAccount reads it back with a cast to FacebookAccount.
	 */
	public FacebookPhotos(PhotoApp app, FacebookAccount account) {
		super(app, account);
	}

	/**
	 * True when the active session's granted permissions contain every entry of WRITE_PERMISSIONS;
	 * a session holding only some of them counts as lacking publish permission.
	 */
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		List<String> permissions = session.getPermissions();
		return session != null && session.getPermissions().containsAll(WRITE_PERMISSIONS);
	}

	/**
	 * Checks only that an active session exists and is open; isAuthenticated separately checks
	 * whether the account has a loaded user.
	 */
	private boolean isSessionValid() {
		return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
	}

	/**
	 * Gateway for authenticated reads. An instance that is already authenticated answers
	 * onSuccess(true) at once on the caller's thread. Otherwise the context must be an Activity,
	 * because the SDK login needs one to show its UI; any other context fails with code 1 and no
	 * session work is done. On success the login callback loads the user and calls saveAccount
	 * before the listener hears success.
	 */
	public void authorizeUser(Context context, final AuthorizeListener listener) {
		boolean isAuthenticated = isAuthenticated();
		L.d("isAuthenticated: %s", isAuthenticated);
		if (isAuthenticated) {
			listener.onSuccess(isAuthenticated);
		} else {
			if (!(context instanceof Activity)) {
				L.e("Facebook auth context is not an activity");
				listener.onFailure(1, "Error in authentication", null);
			} else {
				Session session = Session.getActiveSession();
				// The callback is built once. On later calls its listener is replaced and it is
				// first detached from the current session, so the addCallback below does not
				// register it twice and deliver each state change twice.
				if (mLoginStatusCallback == null) {
					mLoginStatusCallback = new LoginStatusCallback(this, listener);
				} else {
					mLoginStatusCallback.setListener(listener);
					if (session != null) {
						session.removeCallback(mLoginStatusCallback);
					}
				}
				Activity act = (Activity) context;
				// A session that exists but is neither opened nor closed can be opened in place
				// with the read permissions. A missing or closed session cannot be reopened, so
				// openActiveSession builds a new active session with the login UI allowed and
				// attaches the callback.
				if (session != null && !session.isOpened() && !session.isClosed()) {
					L.d("openForRead");
					session.addCallback(mLoginStatusCallback);
					session.openForRead(new Session.OpenRequest(act).setPermissions(READ_PERMISSIONS));
				} else {
					L.d("openActiveSession");
					Session.openActiveSession(act, true, mLoginStatusCallback);
				}
			}
		}
	}

	/**
	 * The account passed to the constructor is expected to be a FacebookAccount; any other type
	 * fails here with a ClassCastException.
	 */
	@Override
	public FacebookAccount getAccount() {
		return (FacebookAccount)this.mAccount;
	}


	/**
	 * Reads paging.cursors.after from a Graph response. It returns null when paging or cursors is
	 * missing, but optString gives an empty string when cursors exists without an after key, so
	 * callers can see either value at the end. A body that is not a JSON object throws
	 * JSONException.
	 */
	protected String getAfterKey(String rawResponse) throws JSONException {
		JSONObject json = new JSONObject(rawResponse);
		if(json.has("paging")) {
			JSONObject paging = json.getJSONObject("paging");
			if(paging.has("cursors")){
				JSONObject cursors = paging.getJSONObject("cursors");
				return cursors.optString("after");
			}
		}
		return null;
	}
	/**
	 * Requests the first page, so no after cursor is sent.
	 */
	public void getAlbumFeedV2(final Context context, final int limit, final String albumId, final PhotosListener listener) {
		L.d();
		getAlbumFeedV2(context, limit, albumId, null, listener);
	}

	/**
	 * Builds the Graph path <albumId>/photos with the shared field list and the page size, and
	 * adds the after cursor only when one is given. It hands off to getFeedV2 with type album, so
	 * processPhotosFeedV2 parses the result. The returned photos carry the page's cursors in their
	 * before and after fields, which is where a caller finds the key for the next page.
	 */
	public void getAlbumFeedV2(final Context context, final int limit, final String albumId, final String afterKey,	final PhotosListener listener) {
		L.d("Polling album feed:%s",albumId);
		final String graphUrl = albumId+"/photos";
		Bundle params = new Bundle();
		String fields = getFieldValues();
		params.putString("fields", fields);
		params.putInt("limit", limit);
		if(afterKey != null) {
			L.d("AfterKey :%s",afterKey);
			params.putString("after", afterKey);
		}
		getFeedV2(context, graphUrl, API_VERSION, params, "album", listener);
	}
	/**
	 * A null cursor is reported as failure code 3 instead of fetching the first page again. In
	 * this method afterKey comes before albumId in the argument order, unlike getAlbumFeedV2.
	 */
	public void getAlbumFeedV2NextPage(final Context context, final int limit, final String afterKey , final String albumId, final PhotosListener listener) {
		L.d();
		if(afterKey == null) {
			listener.onFailure(3, "Connection Error in getting feed", new Exception());
		} else {
			getAlbumFeedV2(context, limit, albumId, afterKey, listener);
		}
	}
	/**
	 * Collects all albums of a user by offset paging over raw GETs on a new thread, 25 per
	 * request. It stops at the first page that parses to no albums and delivers the whole list in
	 * one onSuccess. For example, 30 albums take three requests, at offsets 0, 25 and 50, which
	 * return 25, 5 and 0 albums, and the listener receives 30.
	 */
	public void getAlbums(final Context context, final String userId, final AlbumListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							String userIds = userId;
							// userId must not be null; an empty string selects the signed-in
							// user's id.
							if(userIds.equals("")) {
								userIds = getUserId();
							}

							boolean isDone = false;
							int limit = 25;
							int offset = 0;
							String url;
							List<FacebookAlbum> albums = new ArrayList<FacebookAlbum>();
							while (!isDone) {
								url = String.format(ALBUM_URL, userIds, getAccessToken(), limit, offset);
								L.d("url: %s", url);
								String rawResponse = makeGetRequest(url);
								if (rawResponse == null) {
									isDone = true;
									listener.onFailure(3, "Connection Error in getting feed", null);
								}

								try {
									List<FacebookAlbum> tempAlbums = processAlbums(rawResponse);
									if (tempAlbums != null && tempAlbums.size() > 0) {
										for (FacebookAlbum album : tempAlbums) {
											albums.add(album);
										}
									} else {
										isDone = true;
									}
									// Advances by the page size, so the next request starts right
									// after the albums already read.
									offset += limit;
								} catch (Exception e) {
									ExceptionLogger.log(e);
									listener.onFailure(4, "" + e.getMessage(), null);
									return;
								}
							}
							listener.onSuccess(albums);
						}
					}).start();
				} else {
					listener.onFailure(1, "Error in authentication", null);
				}
			}
		});
	}


	/**
	 * Starts the cursor recursion with the sentinel start, which means the first page without an
	 * after parameter, and with a fresh list that each step appends to.
	 */
	public void getAlbumsV2(final Context context, final String userId, final AlbumListener listener) {
		getAlbumsV2(context, userId, "start", new ArrayList<FacebookAlbum>(), listener);
	}

	/**
	 * Walks the album list one Graph page per call. Each completed request appends its albums to
	 * the shared list and calls this method again with the after cursor read from the same
	 * response; a null cursor ends the walk and delivers the list. Each step goes through
	 * authorizeUser again.
	 */
	public void getAlbumsV2(final Context context, final String userId, final String afterKey, final List<FacebookAlbum> albums, final AlbumListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					if(afterKey != null ) {
						Session session = Session.getActiveSession();

						Bundle params = new Bundle();
						// Only the name field is requested for each album.
						String fields = "name";
						params.putString("fields", fields);
						if(afterKey != null && !afterKey.equals("start")) {
							params.putString("after", afterKey);
						}

						String userIds = userId;
						// A null or empty userId falls back to the signed-in user's id.
						if(userId == null || userId.equals("")) {
							userIds = "" + getUserId();
						}

						String graphUrl = userIds+"/albums";
						L.d("GraphUrl:%s",graphUrl);
						Request albumGraphRequest = new Request(session, graphUrl, params, HttpMethod.GET, new Request.Callback() {

							@Override
							public void onCompleted(Response response) {
								L.d("Albums Response : %s",response.getRawResponse());

								try {
									List<FacebookAlbum> albumList = processAlbums(response.getRawResponse());
									// processAlbums returns null only for a null or empty body,
									// and that case is reported as connection error code 3.
									if(albumList != null) {
										for (FacebookAlbum facebookAlbum : albumList) {
											albums.add(facebookAlbum);
										}
										// The next cursor comes from the same raw response. The
										// recursion ends only when this is null, that is, when the
										// response has no paging.cursors object.
										String aftereKey = getAfterKey(response.getRawResponse());
										getAlbumsV2(context, userId , aftereKey ,albums, listener);
									} else {
										listener.onFailure(3, "Connection Error in getting feed", null);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									listener.onFailure(4, "" + e.getMessage(), null);
								}

							}
						});
						albumGraphRequest.executeAsync();
					} else {
						// Reached once the cursor is null: the list accumulated from all pages is
						// delivered in one call.
						L.d("Got %s albums",albums.size());
						listener.onSuccess(albums);
					}
				}
			}
		});
	}

	/**
	 * Returns photos posted by members of the user's close_friends lists, limited to a fixed set
	 * of stream type codes and starting from the current time. This type-code set differs from the
	 * one getExpandPhotosFeed uses.
	 */
	public void getCloseFriendsPhoto(final Context context, final int limit, final PhotosListener listener) {
		int[] types = new int[] { 247, 65, 373, 60 };
		final String friendListType = "close_friends";
		String friendListIds = String.format(QUERY_CLOSE_FRIEND_FEED, friendListType);
		getPhotosFeed(context, System.currentTimeMillis(), types, limit, friendListIds, listener);

	}

	/**
	 * Same query, limited to posts older than the caller's timestamp, for fetching the next, older
	 * batch.
	 */
	public void getCloseFriendsPhoto(final Context context, final long oldestTimestamp, final int limit, final PhotosListener listener) {
		int[] types = new int[] { 247, 65, 373, 60 };
		final String friendListType = "close_friends";
		String friendListIds = String.format(QUERY_CLOSE_FRIEND_FEED, friendListType);
		getPhotosFeed(context, oldestTimestamp, types, limit, friendListIds, listener);
	}


	/**
	 * Returns photos in which close_friends members are tagged, through getTaggedPhotos with the
	 * uid sub-select as the subject list, starting from now.
	 */
	public void getCloseFriendsTaggedPhoto(final Context context, final int limit, final PhotosListener listener) {
		final String friendListType = "close_friends";
		String friendListIds = String.format(QUERY_CLOSE_FRIEND_FEED, friendListType);
		getTaggedPhotos(context, System.currentTimeMillis(), limit, friendListIds, listener);
	}

	/**
	 * Fetches the next, older batch of the same tagged photos.
	 */
	public void getCloseFriendsTaggedPhoto(final Context context, final long oldestDate, final int limit, final PhotosListener listener) {
		final String friendListType = "close_friends";
		String friendListIds = String.format(QUERY_CLOSE_FRIEND_FEED, friendListType);
		getTaggedPhotos(context, oldestDate, limit, friendListIds, listener);
	}



	/**
	 * Fetches a post's comments with a raw GET on a worker thread and parses the data array
	 * through processComment. Any exception while reading or parsing the body is logged and
	 * reported as code 4 with the exception's message.
	 */
	public void getComments(final Context context, final String postId, final CommentListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, e);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							String url = String.format(COMMENT_URL, postId, getAccessToken());
							L.d("url: %s", url);
							String rawResponse = makeGetRequest(url);
							try {
								L.d("response: %s", rawResponse);
								JSONObject jsonObj = new JSONObject(rawResponse);
								ArrayList<FacebookComment> commentList = processComment(jsonObj);
								listener.onSuccess(commentList);
							} catch (Exception e) {
								ExceptionLogger.log(e);
								listener.onFailure(4, e.getMessage(), null);
							}
						}
					}).start();
				} else {
					listener.onFailure(1, "Error in authentication", null);
				}
			}
		});
	}

	/**
	 * Uses the expand type-code set and delegates to the five-argument getPhotosFeed, which
	 * refuses a timestamp of zero or less.
	 */
	public void getExpandPhotosFeed(final Context context, final long oldestTimestamp, final int limit,
			final PhotosListener listener) {
		int[] types = new int[] { 65, 373, 60, 80 };
		getPhotosFeed(context, oldestTimestamp, types, limit, listener);
	}

	/**
	 * Same, with DEFAULT_LIMIT as the page size.
	 */
	public void getExpandPhotosFeed(Context context, long oldestTimestamp, PhotosListener listener) {
		int[] types = new int[] { 65, 373, 60, 80 };
		getPhotosFeed(context, oldestTimestamp, types, DEFAULT_LIMIT, listener);

	}

	/**
	 * Goes through getTaggedPhotos with the family list-type sub-select, so it returns photos in
	 * which those friends are tagged, starting from now.
	 */
	public void getFamilyFeedPhoto(Context context, int limit, PhotosListener listener) {
		final String friendListType = "family";
		String friendListIds = String.format(QUERY_CLOSE_FRIEND_FEED, friendListType);
		getTaggedPhotos(context, System.currentTimeMillis(), limit, friendListIds, listener);


	}


	/**
	 * Fetches the older batch of the same photos.
	 */
	public void getFamilyFeedPhoto(Context context, long oldestTimestamp, int limit, PhotosListener listener) {
		final String friendListType = "family";
		String friendListIds = String.format(QUERY_CLOSE_FRIEND_FEED, friendListType);
		getTaggedPhotos(context, oldestTimestamp, limit, friendListIds, listener);
	}

	/**
	 * Starts from the current time.
	 */
	public void getFamilyTaggedPhoto(Context context, int limit, PhotosListener listener) {
		getFamilyTaggedPhoto(context, System.currentTimeMillis(), limit, listener);
	}

	/**
	 * Uses the FQL family table for the signed-in user as the subject list of the tagged-photos
	 * query.
	 */
	public void getFamilyTaggedPhoto(Context context, long oldestTimeStamp, int limit, PhotosListener listener) {
		String query = String.format(QUERY_FAMILY_LIST, getUserId());
		getTaggedPhotos(context, oldestTimeStamp, limit, query, listener);
	}

	/**
	 * Runs one Graph GET for the given path, parameters and API version after authorization. A
	 * null raw body is delivered as an empty list. An error object is only logged, and any body
	 * that came with it is still parsed. type self selects processSelfFeedV2 and any other value
	 * selects processPhotosFeedV2; any exception during parsing is logged and reported as code 1.
	 */
	public void getFeedV2(final Context context, final String graphUrl, final String version, final Bundle params, final String type, final PhotosListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					Session session = Session.getActiveSession();
					L.d("Graph url: ", graphUrl);
					Request request = new Request(session, graphUrl, params, HttpMethod.GET, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							String rawResponse = response.getRawResponse();
							if(response.getError() != null) {
								FacebookRequestError error = response.getError();
								L.d("Error code %s msg:%s", error.getErrorCode()+"",error.getErrorMessage()+"");
							}
							if(rawResponse == null) {
								listener.onSuccess(new ArrayList<FacebookPhoto>());
							} else {
								L.d("response :%s",rawResponse);
								try {
									List<FacebookPhoto> photos = null;
									if(type.equals("self")) {
										photos = processSelfFeedV2(context, rawResponse);
									} else {
										photos = processPhotosFeedV2(context, rawResponse);
									}
									L.d("Photos :%s",photos.size());
									listener.onSuccess(photos);
								} catch (Exception e) {
									ExceptionLogger.log(e);
									listener.onFailure(1, "Error in authentication", e);
								}
							}
						}
					}, version);
					request.executeAsync();
				}
			}
		});
	}

	/**
	 * Field list shared by the album and user photo feeds. It nests subattachments under
	 * attachments, which processSelfData turns into separate photos, and asks for like and comment
	 * summaries; parseLikes prefers the like total from the summary over the count of listed
	 * likers.
	 */
	public String getFieldValues() {
		String fields = "attachments{subattachments},object_id,post_id,comments.summary(true),likes.summary(true),images,source,from,link,picture,updated_time,created_time,icon";
		L.d("Fields: ",fields);
		return fields;
	}

	public void getFriendListType(final Context context, final FriendListListener listener) {
		getFriendListType(context, getUserId(), listener);
	}

	/**
	 * Reads friend lists through FQL on a worker thread. The query has no placeholder, so the
	 * lists returned are those of the signed-in user whatever userId is passed.
	 */
	public void getFriendListType(final Context context, final String userId, final FriendListListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					String queryRow = String.format(QUERY_FRIEND_LIST_TYPE, userId);
					L.d("Query: %s", queryRow);

					// Spaces become '+' so the query text survives as a URL parameter.
					final String url = String.format(FQL_BASE_QUERY, queryRow.replaceAll(" ", "+"), getAccessToken());
					L.d("url: %s", url);
					new Thread(new Runnable() {
						@Override
						public void run() {
							String rawResponse = makeGetRequest(url);
							// A null body is reported as connection error code 3, and parse
							// failures as code 4.
							if (rawResponse == null) {
								listener.onFailure(3, "Connection Error in getting feed", null);
							} else {
								try {
									List<FacebookFriendList> friendLists = processFriendListType(rawResponse);
									listener.onSuccess(friendLists);
								} catch (Exception e) {
									ExceptionLogger.log(e);
									listener.onFailure(4, "" + e.getMessage(), null);
								}
							}
						}
					}).start();
				} else {
					listener.onFailure(1, "Error in authentication", null);
				}
			}
		});
	}

	/**
	 * The friendListOwnerId string goes into the flid IN ('...') clause, so it is matched as a
	 * friend list id. The resulting uid sub-select filters the stream feed by actor.
	 */
	public void getFriendListsFeedPhoto(Context context, long oldestTimestamp, int[] types, int limit, String friendListOwnerId, PhotosListener listener) {
		String friendListIds = String.format(QUERY_FRIEND_LISTS_FEEDS_PHOTOS, friendListOwnerId);
		getPhotosFeed(context, oldestTimestamp, types, limit, friendListIds, listener);
	}

	public void getFriendListsFeedPhoto(Context context, int[] types, int limit, String friendListOwnerId, PhotosListener listener) {
		String friendListIds = String.format(QUERY_FRIEND_LISTS_FEEDS_PHOTOS, friendListOwnerId);
		L.d(friendListIds);
		getPhotosFeed(context, System.currentTimeMillis(), types, limit, friendListIds, listener);
	}

	public void getFriendListsTaggedPhoto(Context context, int limit, String friendListOwnerId, PhotosListener listener) {
		String friendListIds = String.format(QUERY_FRIEND_LISTS_FEEDS_PHOTOS, friendListOwnerId);
		L.d(friendListIds);
		getTaggedPhotos(context, System.currentTimeMillis(), limit, friendListIds, listener);
	}


	public void getFriendListsTaggedPhoto(Context context, long oldestTimeStamp, int limit, String friendListOwnerId, PhotosListener listener) {
		String friendListIds = String.format(QUERY_FRIEND_LISTS_FEEDS_PHOTOS, friendListOwnerId);
		getTaggedPhotos(context, oldestTimeStamp, limit, friendListIds, listener);
	}

	/**
	 * Uses the signed-in user's id.
	 */
	public void getFriendsList(final Context context, final UsersListener listener) {
		getFriendsList(getUserId(), context, listener);
	}

	/**
	 * Raw GET of the friends edge on a worker thread. processFriendList maps each entry of the
	 * data array onto a FacebookUser and throws when the body has no data array, which surfaces as
	 * code 4.
	 */
	public void getFriendsList(final String userId, final Context context, final UsersListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					final String url = String.format(FRIENDS_URL, userId, getAccessToken());
					L.d("url: %s", url);
					new Thread(new Runnable() {
						@Override
						public void run() {
							String rawResponse = makeGetRequest(url);
							if (rawResponse == null) {
								listener.onFailure(3, "Connection Error in getting feed", null);
							}
							try {
								List<FacebookUser> users = processFriendList(rawResponse);
								listener.onSuccess(users);
							} catch (Exception e) {
								ExceptionLogger.log(e);
								listener.onFailure(4, "" + e.getMessage(), null);
							}
						}
					}).start();

				} else {
					listener.onFailure(1, "Error in authentication", null);
				}
			}
		});
	}


	/**
	 * Passes the signed-in user's id, although the V2 request itself does not use it.
	 */
	public void getFriendsListV2(final Context context, final UsersListener listener) {
		getFriendsListV2(getUserId(), context, listener);
	}

	/**
	 * Graph request for the signed-in user's friends. The path is fixed to me/friends and no
	 * parameters are sent, so userId has no effect on the result. A body is parsed with
	 * processFriendList, and parse failures are reported as code 4.
	 */
	public void getFriendsListV2( final String userId, final Context context, final UsersListener listener) {
		L.d();
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					Session session = Session.getActiveSession();
					Bundle params = new Bundle();

					String graphUrl = "me/friends";
					L.d("Graph url: ", graphUrl);
					Request friendsGraphRequest = new Request(session, graphUrl, null, HttpMethod.GET, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							if(response == null || response.getRawResponse() == null) {
								listener.onFailure(3, "Connection Error in getting feed", null);
							}
							try {
								L.d("Response:%s",response.getRawResponse());
								if(response.getRawResponse() != null) {
									List<FacebookUser> users = processFriendList(response.getRawResponse());
									listener.onSuccess(users);
								} else {
									listener.onSuccess(new ArrayList<FacebookUser>());
								}
							} catch (Exception e) {
								ExceptionLogger.log(e);
								listener.onFailure(4, "" + e.getMessage(), null);
							}

						}
					});

					friendsGraphRequest.executeAsync();
				}
			}
		});
	}
	
	/**
	 * Looks up the users who liked a post through FQL on a worker thread. processUsersFromJson
	 * expects the JSON array form of an FQL result, so an error object in place of the array fails
	 * parsing and is reported as code 4.
	 */
	public void getLikeUsers(final Context context, final String postId, final UsersListener listener) {
		authorizeUser(context, new AuthorizeListener() {
			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							String queryRow = String.format(QUERY_LIKE_USERS, postId);
							L.d("queryRow: %s", queryRow);
							final String baseQuery = String.format(FQL_BASE_QUERY, queryRow.replaceAll(" ", "+"), getAccessToken());
							L.d("baseQuery: %s", baseQuery);
							String rawResponse = makeGetRequest(baseQuery);
							try {
								List<FacebookUser> users = processUsersFromJson(rawResponse);
								listener.onSuccess(users);
							} catch (Exception e) {
								ExceptionLogger.log(e);
								listener.onFailure(4, e.getMessage(), null);
							}
						}
					}).start();
				} else {
					listener.onFailure(1, "Error in authentication", null);
				}
			}
		});
	}

	/**
	 * Authorizes, then starts loadNewsFeed with an empty accumulator. When createdTime is given it
	 * serves as the starting cursor, so the first page holds posts older than that time.
	 */
	public void getNewsFeed(final Context context, final String userId, final long oldestTimestamp, final int[] types, final int limit, final String createdTime, final PhotosListener listener) {
		L.d();
		authorizeUser(context, new AuthorizeListener() {
			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					loadNewsFeed(context, userId, oldestTimestamp, types, limit, listener, createdTime , new ArrayList<FacebookPhoto>());
				} else {
					listener.onFailure(1, "Error in authentication", null);
				}
			}
		});
	}

	/**
	 * Fetches the first page for a source id with a fixed type-code set and 50 rows;
	 * oldestTimestamp 0 adds no time filter to the first request.
	 */
	public void getNewsFeed(Context context, String sourceId, PhotosListener listener) {
		int[] types = new int[] { 65, 373, 60, 80 };
		getNewsFeed(context, sourceId, 0, types, 50, null, listener);
	}

	/**
	 * Gets the page names from the Page Ids found in the post feeds.
	 * Uses the page_id field in the page table of fql.
	 * 
	 * @param context
	 *            - Context
	 * @param pageIds
	 *            - the page IDs extracted from the post feeds
	 * @return a list of FacebookUsers with pages names and IDs
	 * @throws JSONException
	 *             - from failing to create the JSONArray from the HTTP response
	 */
	protected List<FacebookUser> getPageInfoFromIds(Context context, List<String> pageIds) throws JSONException {
		// Returns null for an empty id list. Otherwise it sends one FQL request whose clause for
		// ids 11 and 12 reads (page_id='11' OR page_id='12'), and each returned row becomes a
		// FacebookUser whose id is the page id.
		List<FacebookUser> pageList = null;
		if (pageIds.size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("(");
			for (int i = 0; i < pageIds.size(); i++) {
				String id = pageIds.get(i);
				sb.append("page_id=" + "'");
				sb.append(id);
				sb.append("'");
				if (i < (pageIds.size() - 1)) {
					sb.append(" OR ");
				}
			}
			sb.append(")");
			String queryRow = String.format(QUERY_PAGES, sb.toString());
			L.d("Query: %s", queryRow);
			String url = String.format(FQL_BASE_QUERY, queryRow.replaceAll(" ", "+"), getAccessToken());
			String rawResponse = makeGetRequest(url);
			// The body must be a JSON array. An FQL error object makes this throw JSONException to
			// the caller, which aborts the whole page being processed.
			JSONArray jArray = new JSONArray(rawResponse);
			pageList = new ArrayList<FacebookUser>();
			for (int j = 0; j < jArray.length(); j++) {
				JSONObject json = jArray.getJSONObject(j);
				FacebookUser user = new FacebookUser();
				user.id = json.optString("page_id");
				user.name = json.optString("name");
				pageList.add(user);
			}
		}
		return pageList;
	}

	/**
	 * Builds the full feed query, ready for the URL. For types {65, 60}, no page token,
	 * oldestTimestamp 1000 and actor sub-select S, the clause reads AND (type=65 OR type=60) AND
	 * (created_time%3C1000) AND (actor_id in (S)) and goes into QUERY_PHOTOS_FEED with the limit;
	 * %3C is the URL-encoded less-than sign.
	 */
	protected String getPhotoFeedQuery(long oldestTimestamp, int[] types, String friendListIds, String nextPageToken,
			int limit) {
		StringBuffer sb = new StringBuffer();
		if (types.length > 0) {
			sb.append("AND (");
			for (int j = 0; j < types.length; j++) {
				sb.append("type=" + types[j]);
				if (j < (types.length - 1)) {
					sb.append(" OR ");
				}
			}
			sb.append(")");
		}

		// Add the pageToken
		if (nextPageToken != null && nextPageToken.length() > 0) {
			// A page token, which is the created time of the last photo kept, takes precedence
			// over oldestTimestamp, so later pages move strictly older than what has already been
			// returned.
			sb.append(" AND (created_time%3C" + nextPageToken + ")");
		} else {
			// With no token, a positive oldestTimestamp sets the upper bound; zero or less adds no
			// time filter.
			if (oldestTimestamp > 0) {
				sb.append(" AND (created_time%3C" + oldestTimestamp + ")");
			}
		}

		if (friendListIds != null && friendListIds.length() > 0) {
			sb.append(" AND (actor_id in (" + friendListIds + "))");
		}

		String queryRow = String.format(QUERY_PHOTOS_FEED, sb.toString(), limit);

		// Spaces are replaced here, so callers must not replace them again; getPhotosFeed formats
		// the result straight into FQL_BASE_QUERY.
		return queryRow.replaceAll(" ", "+");
	}

	/**
	 * Offset-paged photo listing by raw GET on a worker thread, starting at startIndex. The body
	 * is checked for an error first, and isErrorResponse also counts a null body as an error, so a
	 * null body goes through handleError. When handleError cannot parse the body, the outer catch
	 * reports code 4.
	 */
	public void getPhotos(final Context context, final String id, final int startIndex, final PhotosListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					final String url = String.format(PHOTOS_URL, id, getAccessToken(), startIndex);
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								String rawResponse = makeGetRequest(url);
								if (isErrorResponse(rawResponse)) {
									handleError(context, rawResponse, listener);
								} else {
									if (rawResponse == null) {
										listener.onFailure(3, "Connection Error in getting feed", null);
									}

									try {
										List<FacebookPhoto> photos = processPhoto(rawResponse);
										listener.onSuccess(photos);
									} catch (Exception e) {
										ExceptionLogger.log(e);
										listener.onFailure(4, "" + e.getMessage(), null);
									}
								}
							} catch (Exception e) {
								ExceptionLogger.log(e);
								listener.onFailure(4, "Exception while processing", e);
							}

						}
					}).start();
				} else {
					listener.onFailure(1, "Error in authentication", null);
				}
			}
		});

	}

	/**
	 * Starts at offset 0.
	 */
	public void getPhotos(Context context, final String userId, PhotosListener listener) {
		getPhotos(context, userId, 0, listener);
	}

	/**
	 * Refuses a timestamp of zero or less with code 4 before any request; a positive one runs the
	 * feed without an actor filter.
	 */
	public void getPhotosFeed(final Context context, final long oldestTimestamp, final int[] types, final int limit, final PhotosListener listener) {
		if (oldestTimestamp > 0) {
			getPhotosFeed(context, oldestTimestamp, types, limit, null, listener);
		} else {
			listener.onFailure(4, "Error in authentication", null);
		}
	}

	/**
	 * Fills up to limit photos, capped by MAX_RESULT, by repeating FQL feed queries on a worker
	 * thread, each older than the created time of the last photo kept. Processing can shrink a
	 * page, because media without photos, duplicates and authors without names are dropped. So an
	 * empty page is retried once over the same window with a larger LIMIT before the loop gives
	 * up. An error response goes to handleError and ends the call without onSuccess.
	 */
	public void getPhotosFeed(final Context context, final long oldestTimestamp, final int[] types, final int limit, final String friendListId, final PhotosListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							List<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();
							// gotTotal is the LIMIT that is sent. It grows on a retry and is never
							// reset, so later requests keep the larger value.
							int gotTotal = limit;
							boolean hasRetried = false;
							String createdTime = null;
							String rawResponse = null;
							// Ends when enough photos are gathered, or through the break below
							// after two empty pages in a row.
							while (photos.size() < limit && photos.size() < MAX_RESULT) {
								try {
									String queryRow = getPhotoFeedQuery(oldestTimestamp, types, friendListId, createdTime, gotTotal);
									final String baseQuery = String.format(FQL_BASE_QUERY, queryRow, getAccessToken());
									L.d("baseQuery: %s", baseQuery);
									rawResponse = makeGetRequest(baseQuery);
									L.d("response: %s", rawResponse);
									if (isErrorResponse(rawResponse)) {
										handleError(context, rawResponse, listener);
										return;
									}
									List<FacebookPhoto> tmpPhotoList = processPhotosFeed(context, rawResponse);
									if (tmpPhotoList != null && tmpPhotoList.size() > 0) {
										int total = photos.size();
										for (FacebookPhoto photo : tmpPhotoList) {
											photos.add(photo);
											total++;
											// Stops adding partway through a page at the limit or
											// the cap. For example, with limit 20, a first page
											// keeping 12 photos and a second keeping 10, only 8
											// photos of the second page are added and the loop
											// ends with 20.
											if (total == limit || total == MAX_RESULT) {
												break;
											}
										}
										// The created time of the last photo kept, taken from the
										// stream row, becomes the next cursor. Because results are
										// newest first, the next query returns only older posts.
										createdTime = photos.get(photos.size() - 1).caption.createdTime;
										hasRetried = false;
									} else {
										// On the first empty page, LIMIT grows by the original
										// limit (20 becomes 40) and the same window is queried
										// again; a second empty page in a row breaks out and
										// delivers what was gathered.
										if (!hasRetried) {
											hasRetried = true;
											gotTotal += limit;
											continue;
										}
										break;
									}
								} catch (Exception e) {
									ExceptionLogger.log(e);
									listener.onFailure(4, "Exception while processing", e);
									return;
								}
							}
							listener.onSuccess(photos);
						}
					}).start();
				} else {
					listener.onFailure(1, "Error in authentication", null);
				}
			}
		});
	}

	/**
	 * Uses DEFAULT_LIMIT.
	 */
	public void getPhotosFeed(Context context, long oldestTimestamp, int[] types, PhotosListener listener) {
		getPhotosFeed(context, oldestTimestamp, types, DEFAULT_LIMIT, listener);
	}

	/**
	 * Starts from the current time with no actor filter.
	 */
	public void getPhotosFeed(Context context, int[] types, int limit, PhotosListener listener) {
		getPhotosFeed(context, System.currentTimeMillis(), types, limit, null, listener);
	}

	/**
	 * Looks up the full image lists for photo pids with one FQL request on the calling thread,
	 * returning only when it is done. For pids a and b the clause reads (pid='a' OR pid='b'); an
	 * empty list returns null without a request.
	 */
	protected List<FacebookPhotoImages> getPhotosFromIds(Context context, List<String> photoIds) throws JSONException {
		L.d();
		List<FacebookPhotoImages> photoList = null;
		if (photoIds.size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("(");
			for (int i = 0; i < photoIds.size(); i++) {
				String id = photoIds.get(i);
				sb.append("pid=" + "'");
				sb.append(id);
				sb.append("'");
				if (i < (photoIds.size() - 1)) {
					sb.append(" OR ");
				}
			}
			sb.append(")");
			String queryRow = String.format(QUERY_PHOTOS, sb.toString());
			String query = String.format(FQL_BASE_QUERY, queryRow.replaceAll(" ", "+"), getAccessToken());
			String rawResponse = makeGetRequest(query);
			photoList = processPhotosFromIds(rawResponse);
		}
		return photoList;
	}

	/**
	 * Async wrapper that runs the lookup on a worker thread after authorization; the listener
	 * receives null when photoIds is empty.
	 */
	public void getPhotosFromIds(final Context context, final List<String> photoIds, final PhotoImagesListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								listener.onSuccess(getPhotosFromIds(context, photoIds));
							} catch (Exception e) {
								ExceptionLogger.log(e);
								listener.onFailure(4, "" + e.getMessage(), null);
							}
						}
					}).start();
				} else {
					listener.onFailure(1, "Error in authentication", null);
				}
			}
		});
	}

	/**
	 * Takes the id of the user stored with the account and runs the offset-paged getPhotos from
	 * offset 0.
	 */
	public void getPhotosOfUser(final Context context, final PhotosListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					FacebookUser user = getUser();
					getPhotos(context, user.id, listener);
				}
			}
		});
	}

	/**
	 * Accumulates the self feed across Graph pages by calling itself until photoArray holds at
	 * least defaultLimit photos or attempt reaches 3. attempt grows only on pages with no photos,
	 * and such a page keeps the same after cursor, so the same request is repeated. For example,
	 * starting at attempt 0 with defaultLimit 30, pages of 25 and 10 end the walk with 35 photos,
	 * more than defaultLimit. attempt should start below 3, since the stop test checks for
	 * equality.
	 */
	public void getSelfFeedV2(final Context context, final String graphUrl,	final Bundle params, final int attempt, final List<FacebookPhoto> photoArray, final int defaultLimit,	final PhotosListener listener) {
		L.d("Attempt :%s",attempt);
		if(photoArray == null || (attempt != 3 && photoArray.size() < defaultLimit)) {
			authorizeUser(context, new AuthorizeListener() {

				@Override
				public void onFailure(int errorCode, String errorMsg, Exception e) {
					listener.onFailure(errorCode, errorMsg, null);
				}

				@Override
				public void onSuccess(boolean isAuthenticated) {
					if (isAuthenticated) {
						Session session = Session.getActiveSession();
						L.d("Graph url: ", graphUrl);
						Request request = new Request(session, graphUrl, params, HttpMethod.GET, new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								String rawResponse = response.getRawResponse();
								if(response.getError() != null) {
									FacebookRequestError error = response.getError();
									L.d("Error code %s msg:%s", error.getErrorCode()+"",error.getErrorMessage()+"");
								}
								if(rawResponse == null) {
									listener.onSuccess(new ArrayList<FacebookPhoto>());
								} else {
									L.d("response :%s",rawResponse);
									try {
										List<FacebookPhoto> photos = null;
										photos = processSelfFeedV2(context, rawResponse);

										int newAttempt = attempt;
										// A page without photos counts as another attempt
										String after = params.getString("after");
										if(photos.size() > 0) {
											for (FacebookPhoto photo : photos) {
												photoArray.add(photo);
											}
											// The next cursor is the paging after cursor copied
											// onto every photo of the page, so reading it from the
											// first photo is enough.
											after = photos.get(0).after;
										} else {
											newAttempt++;
										}
										// params is the caller's Bundle, reused and changed at
										// each recursive step; its after value holds the cursor
										// for the next request.
										params.putString("after", after);
										L.d("Total Photos :%s",photoArray.size());
										getSelfFeedV2(context, graphUrl, params, newAttempt, photoArray, defaultLimit, listener);
									} catch (Exception e) {
										ExceptionLogger.log(e);
										listener.onFailure(1, "Error in authentication", e);
									}
								}
							}
						}, API_VERSION);
						request.executeAsync();
					}
				}
			});

		} else {
			L.d("Finally GOT :%s",photoArray.size());
			listener.onSuccess(photoArray);
		}

	}

	/**
	 * Uses the significant_other id that getUser parsed into the account's user as the subject for
	 * tagged photos. Without an account, a user or that field, it fails with code 4 before any
	 * request.
	 */
	public void getSignificantOtherPhotos(final Context context, final int limit, final PhotosListener listener) {
		if (getAccount() != null && getAccount().getUser() != null && getAccount().getUser().significant_other != null) {
			getTaggedPhotos(context, System.currentTimeMillis(), limit, getAccount().getUser().significant_other.id, listener);
		} else {
			listener.onFailure(4, "Exception while processing", new Exception("Account or User is null"));
		}
	}

	public void getSignificantOtherPhotos(final Context context, final long oldestDate, final int limit, final PhotosListener listener) {
		if (getAccount() != null && getAccount().getUser() != null && getAccount().getUser().significant_other != null) {
			getTaggedPhotos(context, oldestDate, limit, getAccount().getUser().significant_other.id, listener);
		} else {
			listener.onFailure(4, "Exception while processing", new Exception("Account or User is null"));
		}
	}

	/**
	 * Reads a top-level error_subcode from a JSON object body and returns -1 when it is absent; a
	 * body that is not a JSON object throws JSONException.
	 */
	protected int getSubErrorCode(String rawResponse) throws JSONException {
		JSONObject json = new JSONObject(rawResponse);
		int errorCode = -1;
		if (json.has("error_subcode")) {
			errorCode = json.getInt("error_subcode");
		}
		return errorCode;
	}

	public void getTaggedPhotos(Context context, int limit, PhotosListener listener) {
		getTaggedPhotos(context, System.currentTimeMillis(), limit, listener);
	}

	public void getTaggedPhotos(Context context, int limit, String userId, PhotosListener listener) {
		getTaggedPhotos(context, System.currentTimeMillis(), limit, userId, listener);
	}

	/**
	 * Needs an account, whose user id becomes the subject; without one it fails with code 4.
	 */
	public void getTaggedPhotos(Context context, long oldestDate, int limit, PhotosListener listener) {
		if (getAccount() != null)
			getTaggedPhotos(context, oldestDate, limit, getUserId(), listener);
		else
			listener.onFailure(4, "Exception while processing", new Exception("Tumblr account is null"));
	}

	/**
	 * Runs the same accumulate-and-retry loop as the five-argument getPhotosFeed, but builds the
	 * query here. userId goes inside subject IN(...) as given, so it may be a single id or a uid
	 * sub-select, and the cursor uses the photo table's created field.
	 */
	public void getTaggedPhotos(final Context context, final long oldestDate, final int limit, final String userId,
			final PhotosListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							List<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();
							int gotTotal = limit;
							boolean hasRetried = false;
							String createdTime = null;
							while (photos.size() < limit && photos.size() < MAX_RESULT) {
								try {

									StringBuffer sb = new StringBuffer();

									// Add the pageToken
									if (createdTime != null && createdTime.length() > 0) {
										// The cursor from the last photo kept takes precedence
										// over oldestDate; both use %3C, the URL-encoded
										// less-than.
										sb.append(" AND (created%3C" + createdTime + ")");
									} else {
										if (oldestDate > 0) {
											sb.append(" AND (created%3C" + oldestDate + ")");
										}
									}

									// Spaces are replaced after formatting here, unlike
									// getPhotosFeed, where getPhotoFeedQuery has already done it.
									String queryRow = String.format(QUERY_TAGGED_PHOTOS, userId, sb.toString(), gotTotal);
									L.d("queryRow: %s", queryRow);
									final String baseQuery = String.format(FQL_BASE_QUERY, queryRow.replaceAll(" ", "+"), getAccessToken());
									L.d("baseQuery: %s", baseQuery);
									String rawResponse = makeGetRequest(baseQuery);
									// An error response ends the loop through handleError without
									// onSuccess.
									if (isErrorResponse(rawResponse)) {
										handleError(context, rawResponse, listener);
										return;
									}
									List<FacebookPhoto> tmpPhotoList = processTaggedPhoto(context, rawResponse);

									if (tmpPhotoList != null && tmpPhotoList.size() > 0) {
										int total = photos.size();
										for (FacebookPhoto photo : tmpPhotoList) {
											photos.add(photo);
											total++;
											if (total == limit || total == MAX_RESULT) {
												break;
											}
										}
										// A null or empty page goes to the retry branch, so at
										// least one photo is here when photos.get(size - 1)
										// runs.
										createdTime = photos.get(photos.size() - 1).caption.createdTime;
										hasRetried = false;
									} else {
										if (!hasRetried) {
											hasRetried = true;
											// The first empty page grows LIMIT by limit and
											// repeats the same window; a second empty page in a
											// row ends with what was gathered.
											gotTotal += limit;
											continue;
										}
										break;
									}
								} catch (Exception e) {
									ExceptionLogger.log(e);
									listener.onFailure(4, "Exception while processing", e);
									// Once we have a failure lets get out
									return;
								}
							}
							listener.onSuccess(photos);
						}
					}).start();
				} else {
					listener.onFailure(1, "Error in authentication", null);
				}
			}
		});
	}
	/**
	 * Loads the first page of the photos edge for userId through getUserFeedV2.
	 */
	public void getTaggedUserFeedV2(final Context context, final String userId, final int limit,

			final PhotosListener listener) {
		getUserFeedV2(context, userId, limit, null, listener);
	}
	/**
	 * A null after string fails with code 3 instead of loading the first page again.
	 */
	public void getTaggedUserFeedV2NextPage(final Context context, final String userId, final int limit, final String afterString,

			final PhotosListener listener) {  
		if(afterString == null) {
			listener.onFailure(3, "Connection Error in getting feed", new Exception());
		} else {
			getUserFeedV2(context, userId, limit, afterString, listener);
		}
	}
	/**
	 * Expects the stored user to be a FacebookUser, which is the type getUser(Session,
	 * AuthorizeListener) saves with the account.
	 */
	@Override
	public FacebookUser getUser() {
		return (FacebookUser) super.getUser();
	}

	/**
	 * Loads the signed-in user with the SDK me request and stores the user with the session's
	 * token and expiry before reporting success. A reply for a session that is no longer the
	 * active one is ignored, so an old login cannot overwrite the account. A response error is
	 * reported as code 2.
	 */
	public void getUser(final Session session, final AuthorizeListener listener) {
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (session == Session.getActiveSession()) {
					if (user != null) {
						FacebookUser facebookUser = new FacebookUser();
						facebookUser = (FacebookUser) mapJsonToObject(user.getInnerJSONObject(), facebookUser);
						// significant_other is read as a nested object and parsed separately;
						// getSignificantOtherPhotos uses its id.
						JSONObject spouseObject = (JSONObject) user.getProperty("significant_other");
						if (spouseObject != null)
							facebookUser.fromSignificantJson(spouseObject);
						// saveAccount runs before onSuccess, so the account is updated before the
						// listener, and the request waiting on it, continues.
						saveAccount(session.getAccessToken(), session.getExpirationDate().getTime(), facebookUser);
						listener.onSuccess(true);
					}
				}

				if(response.getError() != null) {
					listener.onFailure(2, "Authentication is cancel by user", null);
				}
			}
		});
		request.executeAsync();
	}
	/**
	 * Loads the first page of the signed-in user's photos edge, me/photos.
	 */
	public void getUserFeedV2(final Context context, final int limit, final PhotosListener listener) {
		getUserFeedV2(context, "me", limit, null, listener);
	}
	/**
	 * Builds <userId>/photos with the shared field list and page size, and adds the after cursor
	 * when one is given. It runs getFeedV2 with its own version string and type user, so
	 * processPhotosFeedV2 parses the result.
	 */
	public void getUserFeedV2(final Context context, final String userId, final int limit, final String afterString,	final PhotosListener listener) {
		final String graphUrl = userId+"/photos";
		Bundle params = new Bundle();
		params.putInt("limit", limit);
		params.putString("fields", getFieldValues());
		if(afterString != null) {
			L.d("AfterKey :%s",afterString);
			params.putString("after", afterString);
		}
		getFeedV2(context, graphUrl, "v2.3", params, "user", listener);
	}
	/**
	 * A null after string fails with code 3; otherwise the next page of me/photos is fetched.
	 */
	public void getUserFeedV2NextPage(final Context context, final int limit, final String afterString,	final PhotosListener listener) {
		if(afterString == null) {
			listener.onFailure(3, "Connection Error in getting feed", new Exception());
		} else {
			getUserFeedV2(context, "me", limit, afterString, listener);
		}
	}
	
	/**
	 * Raw GET of the user object for an id on a worker thread, mapped onto FacebookUser with
	 * mapJsonToObject. The URL carries only the id and no access token. A null body gives code 3
	 * and parse failures give code 4.
	 */
	public void getUserFromID(final Context context, final String userId, final UserListener listener) {
		authorizeUser(context, new AuthorizeListener() {

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				listener.onFailure(errorCode, errorMsg, null);
			}

			@Override
			public void onSuccess(boolean isAuthenticated) {
				if (isAuthenticated) {
					final String url = String.format(USER_URL, userId);
					L.d("url: %s", url);
					new Thread(new Runnable() {

						@Override
						public void run() {
							String rawResponse = makeGetRequest(url);
							if (rawResponse == null) {
								listener.onFailure(3, "Connection Error in getting feed", null);
							} else {
								try {
									JSONObject json = new JSONObject(rawResponse);
									FacebookUser user = new FacebookUser();
									user = (FacebookUser) mapJsonToObject(json, user);
									listener.onSuccess(user);
								} catch (Exception e) {
									ExceptionLogger.log(e);
									listener.onFailure(4, "" + e.getMessage(), null);
								}
							}
						}
					}).start();
				} else {
					listener.onFailure(1, "Error in authentication", null);
				}
			}
		});
	}

	/**
	 * Gets only the User Id and names of the person who created the post. Uses
	 * the actor ids extracted from the feed to get the UserId and User name
	 * using a fql query to the user table.
	 * 
	 * @param context
	 *            - Context
	 * @param actorIds
	 *            - the actor Ids extracted from the feed
	 * @return A list of facebookUsers found for the given ids.
	 * @throws JSONException
	 */
	protected List<FacebookUser> getUserFromIds(Context context, List<String> actorIds) throws JSONException {
		// Returns null for an empty list. Otherwise it sends one FQL request with a clause such as
		// (uid='1' OR uid='2'). Duplicate ids are sent as they come, because callers pass one id
		// per photo.
		L.d();
		List<FacebookUser> userList = null;
		if (actorIds.size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("(");
			for (int i = 0; i < actorIds.size(); i++) {
				String id = actorIds.get(i);
				sb.append("uid=" + "'");
				sb.append(id);
				sb.append("'");
				if (i < (actorIds.size() - 1)) {
					sb.append(" OR ");
				}
			}
			sb.append(")");
			String queryRow = String.format(QUERY_USERS, sb.toString());
			L.d("Users From Ids Query: %s", queryRow);
			String query = String.format(FQL_BASE_QUERY, queryRow.replaceAll(" ", "+"), getAccessToken());
			String rawResponse = makeGetRequest(query);
			userList = processUsersFromJson(rawResponse);
		}
		return userList;
	}

	/**
	 * Graph field list that asks for the photo's images and links, plus its likes and comments as
	 * nested objects limited to the listed sub-fields.
	 */
	public String getUserPhotosFields() {
		String fields = "id,created_time,images,picture,link,icon,from,likes{id,name},comments{id,can_remove,user_likes,created_time,message,like_count,from,comment_count}";
		L.d("User Photos Fields: ",fields);
		return fields;
	}

	/**
	 * Maps the error sub-code to a listener code. Sub-code 460 gives 6 and 464 gives 7, and each
	 * is followed by logout, which drops the session and account. Any other sub-code, including a
	 * missing one read as -1, gives 8. The listener is told before logout runs, and a body that is
	 * not a JSON object throws to the caller's catch.
	 */
	protected void handleError(Context context, String rawResponse, PhotosListener listener) throws JSONException {
		L.d("error - response: %s", rawResponse);
		int subErrorCode = getSubErrorCode(rawResponse);
		if (subErrorCode == 460) {
			listener.onFailure(6, "Error! Your account password has been changed", null);
			logout();
		} else if (subErrorCode == 464) {
			listener.onFailure(7, "Error! Unconfirmed User", null);
			logout();
		} else {
			listener.onFailure(8, "Error from the server", null);

		}
	}

	/**
	 * Requires an open session and a saved account whose user has an id. The user part comes
	 * through the account, which getUser(Session, AuthorizeListener) saves after login.
	 */
	@Override
	public boolean isAuthenticated() {
		return isSessionValid() && getAccount() != null && getAccount().getUser() != null && getAccount().getUser().id != null;
	}

	/**
	 * A null body counts as an error. A body starting with { or error is parsed as an object and
	 * counts as an error when it has error_code. A body starting with [, the array form the FQL
	 * parsers expect, counts as success without parsing. An object body without error_code also
	 * counts as success, and a body starting with error that is not JSON throws JSONException.
	 */
	protected boolean isErrorResponse(String rawResponse) throws JSONException {
		boolean answer = true;
		if (rawResponse == null || ((rawResponse.startsWith("error") || rawResponse.startsWith("{")) && (new JSONObject(rawResponse).has("error_code")))) {
			answer = true;
		} else {
			answer = false;
		}
		return answer;
	}

	/**
	 * Asynchronous version of the feed loop. Each call sends one FQL request through the base
	 * class's Volley string request, and the response listener appends the page and calls
	 * loadNewsFeed again with the last photo's created time. It continues until limit or
	 * MAX_RESULT is reached or a page processes to nothing, with no retry on an empty page. For
	 * example, with limit 50, pages keeping 30 and then 25 photos end after 20 photos of the
	 * second page, and onSuccess receives 50.
	 */
	protected void loadNewsFeed(final Context context, final String userId, final long oldestTimestamp, final int[] types, final int limit, final PhotosListener listener,

			final String createdTime, final List<FacebookPhoto> totalPhotos) {
		// Guard for the recursion: an accumulator that is already full is delivered without a
		// request.
		if (totalPhotos.size() < limit && totalPhotos.size() < MAX_RESULT) {
			try {
				StringBuffer sb = new StringBuffer();
				if (types.length > 0) {
					sb.append("AND (");
					for (int j = 0; j < types.length; j++) {
						sb.append("type=" + types[j]);
						if (j < (types.length - 1)) {
							sb.append(" OR ");
						}
					}
					sb.append(")");
				}

				String createdTimeStr = "";
				// Add the pageToken
				if (createdTime != null && createdTime.length() > 0) {
					// Later pages use the cursor with %3C, meaning older than. Only the first
					// page, which has no cursor, uses oldestTimestamp, and it does so with %3E, so
					// it asks for posts newer than that time.
					createdTimeStr = " AND (created_time%3C" + createdTime + ")";
				} else {
					if (oldestTimestamp > 0) {
						createdTimeStr = " AND (created_time%3E" + oldestTimestamp + ")";
					}
				}

				// userId goes in as source_id without quotes.
				String queryRow = String.format(QUERY_NEWS_FEED, userId, sb.toString() + createdTimeStr, limit);
				L.d("Url - queryRow: %s", queryRow);
				String url = String.format(FQL_BASE_QUERY, queryRow.replaceAll(" ", "+"), getAccessToken());

				com.android.volley.Response.Listener<String> responseListener = new com.android.volley.Response.Listener<String>() {

					@Override
					public void onResponse(String rawResponse) {
						try {
							List<FacebookPhoto> tmpPhotoList = processPhotosFeed(context, rawResponse);
							// A null or empty processed page ends the recursion and delivers what
							// has been gathered so far.
							if (tmpPhotoList != null && tmpPhotoList.size() > 0) {
								int total = totalPhotos.size();
								for (FacebookPhoto photo : tmpPhotoList) {
									totalPhotos.add(photo);
									total++;
									// Reaching the limit or the cap partway through a page
									// delivers at once and returns, skipping the recursion.
									if (total == limit || total == MAX_RESULT) {
										listener.onSuccess(totalPhotos);
										return;
									}
								}
								L.d("Total size - totalPhotos.size(): %s", totalPhotos.size());
								// Because of the newest-first order, the created time of the last
								// accumulated photo is the cursor for the next, older page.
								FacebookPhoto lastPhoto = totalPhotos.get(totalPhotos.size()-1);
								String orderString = lastPhoto.caption.createdTime;
								loadNewsFeed(context, userId, oldestTimestamp, types, limit, listener, orderString,totalPhotos);	
							} else {
								listener.onSuccess(totalPhotos);
							}
						} catch (Exception e) {
							ExceptionLogger.log(e);
							listener.onFailure(4, "Exception while processing", e);
						}
					}
				};

				// Volley errors are reported as code 4, with the error's message wrapped in a new
				// exception.
				com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onFailure(4, "Exception while processing", new Exception(error.getMessage()));
						ExceptionLogger.log(error);
					}
				};

				// The base class's getStringObject receives the URL and both listeners; a page is
				// handled in responseListener and a failure in errorListener.
				getStringObject(url, null, responseListener, errorListener);
			} catch (Exception e) {
				ExceptionLogger.log(e);
				listener.onFailure(4, "Exception while processing", e);
			}
		} else {
			listener.onSuccess(totalPhotos);
		}
	}	

	/**
	 * Runs the base logout first, then closes the active session and clears its cached token
	 * unless it is already closed, so the next authorizeUser has to open a new session. An active
	 * session must exist when this is called.
	 */
	@Override
	public void logout() {
		super.logout();
		Session session = Session.getActiveSession();
		if (!session.isClosed())
			session.closeAndClearTokenInformation();
	}

	/**
	 * count is the number of comments in the data array, not a total from the server. A comment
	 * missing its id makes getString throw and aborts the whole parse; the other fields fall back
	 * to defaults through the opt methods.
	 */
	protected FacebookComments parseComments(JSONObject json) throws JSONException {
		FacebookComments comments = new FacebookComments();
		if (json.has("data")) {
			JSONArray commentsArray = json.getJSONArray("data");
			comments.count = commentsArray.length();
			for (int i = 0; i < commentsArray.length(); i++) {
				JSONObject obj = commentsArray.getJSONObject(i);
				FacebookComment comment = new FacebookComment();
				comment.id = obj.getString("id");
				comment.can_remove = obj.optBoolean("can_remove");
				comment.user_likes = obj.optBoolean("user_likes");
				comment.created_time = obj.optString("created_time");
				comment.message = obj.optString("message");
				comment.like_count = obj.optInt("like_count");
				if (obj.has("from")) {
					comment.from = parseUser(obj.getJSONObject("from"));
				}
				comments.commentList.add(comment);
			}
		}
		return comments;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so a new one is built on each call; the result is in
	 * milliseconds.
	 */
	protected long parseDateTime(String date) {
		//2012-08-16T16:26:25+0000
		long stamp = 0;
		// The hour field uses "HH" (0-23) to match the 24-hour created_time; on any parse failure
		// the current time is returned instead of 0, so a bad date sorts as newest.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			Date d = sdf.parse(date);
			stamp = d.getTime();
		}catch(Exception e) {
			ExceptionLogger.log(e);
			stamp = System.currentTimeMillis();
		}
		return stamp;
	}

	/**
	 * count starts as the number of likers listed and is replaced by summary.total_count when
	 * present. For example, 25 listed likers with a total of 140 leave 25 users and a count of
	 * 140.
	 */
	protected FacebookLikes parseLikes(JSONObject json) throws JSONException {
		FacebookLikes likes = new FacebookLikes();
		if (json.has("data")) {
			JSONArray likesArray = json.getJSONArray("data");
			likes.count = likesArray.length();
			for (int i = 0; i < likesArray.length(); i++) {
				FacebookUser user = parseUser(likesArray.getJSONObject(i));
				likes.users.add(user);
			}
		}

		if(json.has("summary")) {
			JSONObject summaryObject = json.getJSONObject("summary");
			if(summaryObject.has("total_count")) {
				likes.count = summaryObject.optInt("total_count");
			}
		}

		return likes;
	}

	/**
	 * Keeps only id and name; first_name is also set to the full name.
	 */
	protected FacebookUser parseUser(JSONObject json) throws JSONException {
		FacebookUser user = new FacebookUser();
		user.id = json.optString("id");
		user.name = json.optString("name");
		user.first_name = user.name;

		return user;
	}

	/**
	 * Needs publish permission first, and requestWritePermission grants it either at once or after
	 * the permission dialog. Then a worker thread POSTs the message to <id>/comments, using postId
	 * and falling back to objectId when postId is null or empty. executeBatchAndWait blocks that
	 * worker while the request runs. The request callback posts result handling to the main
	 * looper, and an exception while building or running the request is reported from the worker
	 * with code 4.
	 */
	public void postComment(final Context context, final String postId, final String objectId, final String message, final PostCommentListener listener) {
		L.d("postId: %s", postId);

		requestWritePermission(context, new AuthorizeListener() {
			@Override
			public void onSuccess(boolean isAuthenticated) {
				L.d("we have write permissions, continuing...");

				final Looper looper = context.getMainLooper();
				final Handler handler = new Handler(looper);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String id = !TextUtils.isEmpty(postId) ? postId : objectId;

							Bundle postParams = new Bundle();
							postParams.putString("message", message);

							Session session = Session.getActiveSession();
							String graphUrl = String.format("/%s/comments", id);
							Request request = new Request(session, graphUrl, postParams, HttpMethod.POST, new Request.Callback() {
								@Override
								public void onCompleted(final Response response) {
									L.d("Comment response :%s", response.getRawResponse());

									handler.post(new Runnable() {

										@Override
										public void run() {
											try {
												if (response.getRawResponse() != null) {
													JSONObject jsonResponse = new JSONObject(response.getRawResponse());
													// A reply with an id carries the new comment's id
													// and counts as success; any other JSON reply
													// reports onSuccess(false, -1).
													if (jsonResponse != null && jsonResponse.has("id")) {
														listener.onSuccess(true, jsonResponse.getString("id"));
													} else {
														listener.onSuccess(false, "-1");
													}
												} else {
													listener.onFailure(8, "Error from the server", null);
												}
											} catch (Exception e) {
												ExceptionLogger.log(e);
												listener.onFailure(8, "Error from the server", e);
											}

										}
									});

								}
							});
							Request.executeBatchAndWait(request);

						} catch (Exception e) {
							ExceptionLogger.log(e);
							listener.onFailure(4, "" + e.getMessage(), null);
						}

					}
				}).start();
			}

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				L.e("failure to get write permission - errorCode: %s, errorMsg: %s",errorCode+"",errorMsg);
				listener.onFailure(errorCode, errorMsg, e);
			}
		});


	}

	public void postLike(final Context context, final String postId, final String objectId, final LikeListener listener) {
		postLike(context, postId, objectId, HttpMethod.POST, listener);
	}

	/**
	 * Likes (POST) or unlikes (DELETE) through <id>/likes with no parameters, after making sure
	 * publish permission is granted. It uses the same worker thread and main-looper hand-off as
	 * postComment. The reply's success flag, read by processLikeResponse, decides between
	 * onSuccess(true) and onSuccess(false).
	 */
	public void postLike(final Context context, final String postId, final String objectId, final HttpMethod httpMethod, final LikeListener listener) {
		L.d("postId: %s", postId);

		requestWritePermission(context, new AuthorizeListener() {
			@Override
			public void onSuccess(boolean isAuthenticated) {
				L.d("we have write permissions, continuing...");

				final Looper looper = context.getMainLooper();
				final Handler handler = new Handler(looper);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String id = !TextUtils.isEmpty(postId) ? postId : objectId;

							String graphUrl = id+"/likes";
							Session session = Session.getActiveSession();
							Request request = new Request(session, graphUrl, null, httpMethod, new Request.Callback() {
								@Override
								public void onCompleted(final Response response) {
									L.d("Like rawResponse :%s response:%s",response.getRawResponse(),response.toString());

									handler.post(new Runnable() {

										@Override
										public void run() {
											try {
												if (response.getRawResponse() != null) {
													if (processLikeResponse(response.getRawResponse())) {
														listener.onSuccess(true);
													} else {
														listener.onSuccess(false);
													}
												} else {
													listener.onFailure(8, "Error from the server", null);
												}
											} catch (Exception e) {
												ExceptionLogger.log(e);
												listener.onFailure(8, "Error from the server", e);
											}
										}
									});

								}
							});
							Request.executeBatchAndWait(request);

						} catch (Exception e) {
							ExceptionLogger.log(e);
							listener.onFailure(4, "" + e.getMessage(), null);
						}

					}
				}).start();
			}

			@Override
			public void onFailure(int errorCode, String errorMsg, Exception e) {
				L.e("failed to get write permission - errorCode: %s, errorMsg: %s",errorCode+"",errorMsg);
				listener.onFailure(errorCode, errorMsg, e);
			}
		});

	}

	public void postOnWall(Context context, String text, WallPostListener listener) {

		L.d();
	}

	/**
	 * Same request as postLike, sent with DELETE.
	 */
	public void postUnLike(final Context context, final String postId, final String objectId, final LikeListener listener) {
		L.d("postId: %s", postId);
		postLike(context, postId, objectId, HttpMethod.DELETE, listener);
	}

	/**
	 * Returns null for a null or empty body, which getAlbums reads as the end of paging and
	 * getAlbumsV2 as an error. The from, likes and comments parts are filled into the album first,
	 * and then mapJsonToObject runs over the whole album object. A body without a data array
	 * throws JSONException.
	 */
	protected List<FacebookAlbum> processAlbums(String rawResponse) throws JSONException {
		List<FacebookAlbum> albums = null;
		if (rawResponse != null && !TextUtils.isEmpty(rawResponse)) {
			albums = new ArrayList<FacebookAlbum>();
			JSONObject responseObject = new JSONObject(rawResponse);
			JSONArray albumsJSONArray = responseObject.getJSONArray("data");
			for (int z = 0; z < albumsJSONArray.length(); z++) {
				JSONObject albumObject = albumsJSONArray.getJSONObject(z);

				FacebookAlbum album = new FacebookAlbum();
				if (albumObject.has("from")) {
					JSONObject fromObject = albumObject.getJSONObject("from");
					album.from.id = fromObject.optString("id");
					album.from.name = fromObject.optString("name");
				}

				if (albumObject.has("likes")) {
					JSONObject likesObject = albumObject.getJSONObject("likes");
					if (likesObject.has("data")) {
						JSONArray likesArray = likesObject.getJSONArray("data");
						List likes = mapJsonToArray(likesArray, new FacebookLikes());
						List<FacebookLikes> facebookLikes = new ArrayList<FacebookLikes>();
						for (FacebookLikes facebookLike : (List<FacebookLikes>) likes) {
							facebookLikes.add(facebookLike);
						}
						album.likes = facebookLikes;
					}

					// When the signed-in user likes the album, an entry holding only that user's
					// id is added to userLikes.
					if (likesObject.has("user_likes") && likesObject.getBoolean("user_likes")) {
						FacebookUser userLike = new FacebookUser();
						userLike.id = getUser().id;
						album.userLikes.add(userLike);
					}
				}

				if (albumObject.has("comments")) {
					JSONObject commentsObject = albumObject.getJSONObject("comments");
					if (commentsObject.has("data")) {
						JSONArray commentArray = commentsObject.getJSONArray("data");
						for (int i = 0; i < commentArray.length(); i++) {
							JSONObject commentObj = (JSONObject) commentArray.get(i);

							FacebookComment comment = (FacebookComment) mapJsonToObject(commentObj, new FacebookComment());
							if (commentObj.has("from")) {
								JSONObject fromObject = commentObj.getJSONObject("from");
								comment.from.id = fromObject.getString("id");
								comment.from.name = fromObject.getString("name");
							}

							album.comments.add(comment);
						}
					}
				}

				album = (FacebookAlbum) mapJsonToObject(albumObject, album);
				albums.add(album);
			}
		}

		return albums;
	}

	/**
	 * Lets FacebookAlbum parse each album object itself; a body without data gives an empty list.
	 */
	protected List<FacebookAlbum> processAlbumsV2(Context context, String rawResponse) throws JSONException {
		List<FacebookAlbum> albums = new ArrayList<FacebookAlbum>();

		JSONObject responseObject = new JSONObject(rawResponse);
		if (responseObject.has("data")) {
			JSONArray albumsJSONArray = responseObject.getJSONArray("data");
			for (int z = 0; z < albumsJSONArray.length(); z++) {
				JSONObject albumObject = albumsJSONArray.getJSONObject(z);
				FacebookAlbum album = new FacebookAlbum(albumObject);
				albums.add(album);
			}
		}

		return albums;
	}

	/**
	 * Maps each comment with mapJsonToObject and then sets the from id and name explicitly; a from
	 * object missing either key makes getString throw and the whole parse fails. A JSON object
	 * without data gives an empty list.
	 */
	public ArrayList<FacebookComment> processComment(JSONObject json) throws JSONException {
		ArrayList<FacebookComment> commentList = new ArrayList<FacebookComment>();
		if (json.has("data")) {
			JSONArray commentArray = json.getJSONArray("data");

			for (int i = 0; i < commentArray.length(); i++) {
				JSONObject commentObj = (JSONObject) commentArray.get(i);

				FacebookComment comment = (FacebookComment) mapJsonToObject(commentObj, new FacebookComment());
				if (commentObj.has("from")) {
					JSONObject fromObject = commentObj.getJSONObject("from");
					comment.from.id = fromObject.getString("id");
					comment.from.name = fromObject.getString("name");
				}

				commentList.add(comment);
			}
		}
		return commentList;
	}

	/**
	 * Turns a Graph photo data array into FacebookPhoto objects, one per JSON object entry; other
	 * entries are logged and skipped. parseDateTime turns created_time into a millisecond string,
	 * and each photo gets the page's before and after cursors, so callers can read the next page's
	 * cursor from any photo.
	 */
	protected List<FacebookPhoto> processData(JSONArray dataArray, String before, String after) throws JSONException {
		List<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();
		L.d("   Data length:%s",dataArray.length());
		List<String> photoIds = new ArrayList<String>();
		List<String> actorIds = new ArrayList<String>();
		for (int i = 0; i < dataArray.length(); i++) {
			Object val = dataArray.get(i);
			if (val instanceof JSONObject) {
				L.d("i:%s",i);
				JSONObject feedObj = (JSONObject) val;
				FacebookPhoto photo = new FacebookPhoto();
				photo.id = feedObj.optString("id");
				photo.postId = photo.id;

				long unixTimestamp = parseDateTime(feedObj.optString("created_time"));

				photo.caption.createdTime = unixTimestamp +"";
				photo.name = feedObj.optString("name");
				if (feedObj.has("images")) {
					JSONArray imagesArray = feedObj.getJSONArray("images");
					for (int j = 0; j < imagesArray.length(); j++) {
						JSONObject imgObj = imagesArray.getJSONObject(j);
						FacebookImage image = new FacebookImage();
						image.width = imgObj.optInt("width");
						image.height = imgObj.optInt("height");
						image.source = imgObj.optString("source");
						photo.images.add(image);
					}
				}
				photo.picture = feedObj.optString("picture");

				photo.link = feedObj.optString("link");
				photo.icon = feedObj.optString("icon");

				if (feedObj.has("from")) {
					photo.from =  parseUser(feedObj.getJSONObject("from"));
				}

				if (feedObj.has("likes")) {
					photo.likes = parseLikes(feedObj.getJSONObject("likes"));
				}

				if (feedObj.has("comments")) {
					photo.comments = parseComments(feedObj.getJSONObject("comments"));
				}


				photo.before = before;
				photo.after = after;
				photos.add(photo);
			} else {
				L.e("not adding:%s",i);
			}
		}
		return photos;
	}

	/**
	 * Needs a top-level data array; a body without one throws JSONException, which callers report
	 * as code 4.
	 */
	protected List<FacebookUser> processFriendList(String rawResponse) throws JSONException {
		List<FacebookUser> usersList = new ArrayList<FacebookUser>();
		JSONObject jsonObject = new JSONObject(rawResponse);
		JSONArray dataArray = jsonObject.getJSONArray("data");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject userJson = dataArray.getJSONObject(i);
			FacebookUser user = new FacebookUser();
			user = (FacebookUser) mapJsonToObject(userJson, user);
			usersList.add(user);
		}
		return usersList;
	}

	/**
	 * Parses the FQL array of friend lists; optString turns missing fields into empty strings.
	 */
	protected List<FacebookFriendList> processFriendListType(String rawResponse) throws JSONException {
		List<FacebookFriendList> friendLists = new ArrayList<FacebookFriendList>();
		JSONArray array = new JSONArray(rawResponse);
		JSONObject jsonObject = null;
		for (int i = 0; i < array.length(); i++) {
			jsonObject = array.getJSONObject(i);
			FacebookFriendList friendlistObj = new FacebookFriendList();
			friendlistObj.type = jsonObject.optString("type");
			friendlistObj.flid = jsonObject.optString("flid");
			friendlistObj.name = jsonObject.optString("name");
			friendLists.add(friendlistObj);
		}
		return friendLists;
	}

	/**
	 * Works like processFriendList, but each entry goes through parseUser, which keeps only id and
	 * name.
	 */
	protected List<FacebookUser> processFriendListV2(String rawResponse)	throws JSONException {
		List<FacebookUser> usersList = new ArrayList<FacebookUser>();
		JSONObject jsonObject = new JSONObject(rawResponse);
		JSONArray dataArray = jsonObject.getJSONArray("data");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject userJson = dataArray.getJSONObject(i);
			FacebookUser user = parseUser(userJson);
			usersList.add(user);
		}
		return usersList;
	}

	/**
	 * Never throws: a body that is not a JSON object, or that has no success flag, yields false.
	 */
	public boolean processLikeResponse(String rawResponse) {
		boolean success = false;
		try {
			JSONObject jsonObj = new JSONObject(rawResponse);
			if (jsonObj != null)
				success = jsonObj.optBoolean("success");
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}

		return success;
	}

	/**
	 * Parses the Graph photos listing used by getPhotos. postId is the photo id unless a from
	 * object is present, in which case it becomes <fromId>_<photoId>, so from id 10 and photo id
	 * 55 give 10_55. created_time is converted to seconds, and the original string is kept when
	 * the date cannot be parsed. Likes are counted from the listed likers, plus one entry for the
	 * signed-in user when user_likes is true on the photo.
	 */
	protected List<FacebookPhoto> processPhoto(String rawResponse) throws JSONException {
		List<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();
		JSONObject responseObj = new JSONObject(rawResponse);
		JSONArray photosJSONArray = responseObj.getJSONArray("data");
		for (int i = 0; i < photosJSONArray.length(); i++) {
			Object object = photosJSONArray.get(i);
			if (object instanceof JSONObject) {
				JSONObject photoObj = (JSONObject) object;
				FacebookPhoto photo = new FacebookPhoto();
				photo = (FacebookPhoto) mapJsonToObject(photoObj, photo);
				photo.postId = photo.id;
				photo.caption.createdTime = photoObj.optString("created_time");
				// The Z in this pattern reads the "+0000" offset, so the time does not depend on
				// the device's zone; the result is stored in seconds (ms / 1000), unlike
				// parseDateTime, which yields milliseconds.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
				dateFormat.setLenient(true);

				try {
					Date dateFB = dateFormat.parse(photo.caption.createdTime);
					Timestamp ts = new Timestamp(dateFB.getTime());
					photo.caption.createdTime = String.valueOf(ts.getTime() / 1000);
				} catch (ParseException e) {
					ExceptionLogger.log(e);
				}

				if (photoObj.has("from")) {
					photo.from = (FacebookUser) mapJsonToObject(photoObj.getJSONObject("from"), new FacebookUser());
					photo.postId = photo.from.id + "_" + photo.id;
				}

				if (photoObj.has("images")) {
					JSONArray imagesJSONArray = photoObj.getJSONArray("images");
					for (int j = 0; j < imagesJSONArray.length(); j++) {
						JSONObject imageJson = imagesJSONArray.getJSONObject(j);
						FacebookImage image = new FacebookImage();
						image = (FacebookImage) mapJsonToObject(imageJson, image);
						photo.images.add(image);
					}
				}

				if (photoObj.has("comments")) {
					JSONObject commentsObject = photoObj.getJSONObject("comments");
					photo.comments.commentList = processComment(commentsObject);
					photo.comments.count = photo.comments.commentList.size();
				}

				if (photoObj.has("likes")) {
					JSONObject likesObj = photoObj.getJSONObject("likes");
					if (likesObj.has("data")) {
						JSONArray likedData = likesObj.getJSONArray("data");
						for (int l = 0; l < likedData.length(); l++) {
							JSONObject likeObj = likedData.getJSONObject(l);
							FacebookUser like = new FacebookUser();
							like.id = likeObj.optString("id");
							like.name = likeObj.optString("name");
							photo.likes.users.add(like);
						}
						if (photoObj.has("user_likes") && photoObj.getBoolean("user_likes")) {
							FacebookUser userLike = new FacebookUser();
							userLike.id = getUser().id;
							if (photo.likes == null) {
								photo.likes = new FacebookLikes();
							}
							photo.likes.users.add(userLike);
						}
						photo.likes.count = photo.likes.users.size();
					}
				}

				photos.add(photo);
			}
		}
		return photos;
	}

	/**
	 * Parses an FQL stream page into one FacebookPhoto per attachment media item that has a photo,
	 * copying the post's author, times, likes and comments into each. Each pid is kept once per
	 * page. If any photos remain, two more FQL lookups follow: setUserName fills author names and
	 * drops photos whose author has no name, and setFeedImageAsLarge fills the full image lists.
	 * Returns null when no photo remains, which the feed loops treat as an empty page.
	 */
	protected List<FacebookPhoto> processPhotosFeed(Context context, String rawResponse) throws JSONException, UnsupportedEncodingException {
		List<FacebookPhoto> list = new ArrayList<FacebookPhoto>();
		JSONArray photosArray = new JSONArray(rawResponse);
		List<String> photoIds = new ArrayList<String>();
		List<String> actorIds = new ArrayList<String>();
		for (int i = 0; i < photosArray.length(); i++) {
			Object object = photosArray.get(i);
			if (object instanceof JSONObject) {
				JSONObject photoObj = (JSONObject) object;
				FacebookPhoto facebookPhoto = new FacebookPhoto();
				facebookPhoto.postId = photoObj.optString("post_id");
				facebookPhoto.from.id = photoObj.optString("actor_id");
				actorIds.add(facebookPhoto.from.id);
				facebookPhoto.caption.createdTime = photoObj.optString("created_time");
				facebookPhoto.updated_time = photoObj.optString("updated_time");

				if (photoObj.has("likes")) {
					JSONObject likeJsonObj = photoObj.getJSONObject("likes");
					if (likeJsonObj.has("count")) {
						facebookPhoto.likes.count = likeJsonObj.getInt("count");
					} else {
						facebookPhoto.likes.count = 0;
					}

					if (likeJsonObj.has("sample")) {
						JSONArray likeArray = likeJsonObj.getJSONArray("sample");
						for (int l = 0; l < likeArray.length(); l++) {
							FacebookUser like = new FacebookUser();
							// Like samples are read as numbers and stored as id strings.
							like.id = likeArray.getInt(l) + "";
							facebookPhoto.likes.users.add(like);
						}
					}

					if (likeJsonObj.has("user_likes") && likeJsonObj.getBoolean("user_likes")) {
						FacebookUser userLike = new FacebookUser();
						userLike.id = getUser().id;
						if (facebookPhoto.likes == null) {
							facebookPhoto.likes = new FacebookLikes();
						}
						facebookPhoto.likes.users.add(userLike);
					}

				}

				if (photoObj.has("comments")) {
					JSONObject commentJsonObj = photoObj.getJSONObject("comments");
					facebookPhoto.comments.count = commentJsonObj.optInt("count");
					if (commentJsonObj.has("comment_list")) {
						JSONArray commentArray = commentJsonObj.getJSONArray("comment_list");
						for (int c = 0; c < commentArray.length(); c++) {
							JSONObject commentObj = commentArray.getJSONObject(c);
							FacebookComment comment = new FacebookComment();
							comment.from.id = commentObj.optString("fromid");
							comment.message = commentObj.optString("text");
							comment.created_time = commentObj.optString("time");
							comment.like_count = commentObj.optInt("likes");
							comment.id = commentObj.optString("id");
							comment.user_likes = commentObj.optBoolean("user_likes");
							facebookPhoto.comments.commentList.add(comment);
						}
					}
				}

				if (photoObj.has("attachment")) {
					JSONObject attachmentJsonObj = photoObj.getJSONObject("attachment");
					facebookPhoto.name = attachmentJsonObj.optString("name");
					// object_id starts as null and is set from fbid only when the attachment holds
					// more than one media item; setFeedImageAsLarge later fills it from the pid
					// lookup when it finds a match.
					facebookPhoto.object_id = null;
					if (attachmentJsonObj.has("media")) {
						JSONArray mediaArray = attachmentJsonObj.getJSONArray("media");
						for (int j = 0; j < mediaArray.length(); j++) {
							JSONObject mediaObj = mediaArray.getJSONObject(j);
							FacebookPhoto photo = new FacebookPhoto(facebookPhoto);
							photo.picture = mediaObj.optString("src");
							photo.link = mediaObj.optString("href");
							photo.icon = mediaObj.optString("icon");
							photo.caption.captionText = mediaObj.optString("caption");
							// Media without a photo object are skipped, and the copy made above is
							// dropped.
							if (!mediaObj.has("photo")) {
								continue;
							}
							JSONObject photoJsonObj = mediaObj.getJSONObject("photo");
							photo.id = photoJsonObj.optString("pid");
							photo.width = photoJsonObj.optInt("width");
							photo.height = photoJsonObj.optInt("height");
							if (mediaArray.length() > 1) {
								photo.object_id = String.valueOf(photoJsonObj.getLong("fbid"));
							}

							// A pid already seen on this page is not added again, so a photo that
							// appears in two posts is kept once, with the first post's data.
							String id = new String(photo.id);
							if (!photoIds.contains(id)) {
								photoIds.add(id);
								list.add(photo);
							}
						}
					}
				}
			}
		}

		// Both lookups run on the calling thread, each as one FQL request covering the whole page.
		if (list != null && list.size() > 0) {
			List<FacebookPhoto> namedList = setUserName(context, list, getUserFromIds(context, actorIds));
			List<FacebookPhotoImages> fullPhotoImages = getPhotosFromIds(context, photoIds);
			L.d("Images size - list.size(): %s",fullPhotoImages == null ? "null" : fullPhotoImages.size());

			return setFeedImageAsLarge(namedList, fullPhotoImages);
		}
		return null;

	}

	/**
	 * Accepts either a response with a top-level data array, as from an edge such as /photos, or
	 * an object holding a nested photos connection with its own data and paging. The cursors come
	 * from the matching paging.cursors object, and the result is null when neither shape is found.
	 */
	protected List<FacebookPhoto> processPhotosFeedV2(Context context, String rawResponse) throws JSONException, UnsupportedEncodingException {
		L.d();
		JSONObject response = new JSONObject(rawResponse);
		String before = null;
		String after = null;

		List<FacebookPhoto> photos = null;
		if (response.has("data")) {
			if(response.has("paging")) {
				JSONObject paging = response.getJSONObject("paging");
				if(paging.has("cursors")) {
					JSONObject cursors = paging.getJSONObject("cursors");
					before = cursors.optString("before");
					after = cursors.optString("after");
				}
			}
			JSONArray dataArray = response.getJSONArray("data");
			photos = processData(dataArray,before,after);
		} else if(response.has("photos")) {
			JSONObject photoObject = response.getJSONObject("photos");
			if(photoObject.has("paging")) {
				JSONObject paging = photoObject.getJSONObject("paging");
				if(paging.has("cursors")) {
					JSONObject cursors = paging.getJSONObject("cursors");
					before = cursors.optString("before");
					after = cursors.optString("after");
				}
			}
			if(photoObject.has("data")) {
				JSONArray dataArray = photoObject.getJSONArray("data");
				photos = processData(dataArray,before,after);
			}
		}
		return photos;
	}

	/**
	 * Maps each FQL photo row to its pid, caption, object id and image list in the order the
	 * server returned them; setFeedImageAsLarge uses the first image of that list as the picture.
	 */
	protected List<FacebookPhotoImages> processPhotosFromIds(String rawResponse) throws JSONException {
		JSONArray responseArray = new JSONArray(rawResponse);
		List<FacebookPhotoImages> facebookPhotos = new ArrayList<FacebookPhotoImages>();
		for (int i = 0; i < responseArray.length(); i++) {
			JSONObject photoObj = responseArray.getJSONObject(i);
			FacebookPhotoImages images = new FacebookPhotoImages();
			images.pid = photoObj.optString("pid");
			images.caption = photoObj.optString("caption");
			images.objectId = photoObj.optString("object_id");
			if (photoObj.has("images")) {
				JSONArray imagesJSONArray = photoObj.getJSONArray("images");
				for (int j = 0; j < imagesJSONArray.length(); j++) {
					JSONObject imageJson = imagesJSONArray.getJSONObject(j);
					FacebookImage image = new FacebookImage();
					image = (FacebookImage) mapJsonToObject(imageJson, image);
					images.images.add(image);
				}
			}
			facebookPhotos.add(images);
		}
		return facebookPhotos;
	}

	/**
	 * Turns self-feed posts into photos. Each attachment whose media has an image gives one photo,
	 * and each subattachment with an image gives another; each one is a copy of the post's data
	 * with a single-image list. Subattachment copies get their index appended to the id as text,
	 * so post id 77 with two subattachments gives 770 and 771, while the top attachment's copy
	 * keeps 77. A post without attachments gives no photo.
	 */
	protected List<FacebookPhoto> processSelfData(JSONArray photosArray, String before , String after) throws JSONException {
		List<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();
		L.d("   Data length:%s",photosArray.length());
		List<String> photoIds = new ArrayList<String>();
		List<String> actorIds = new ArrayList<String>();
		for (int i = 0; i < photosArray.length(); i++) {
			Object object = photosArray.get(i);
			if (object instanceof JSONObject) {
				JSONObject photoObj = (JSONObject) object;
				FacebookPhoto facebookPhoto = new FacebookPhoto();
				facebookPhoto.id = photoObj.optString("object_id");
				facebookPhoto.postId = facebookPhoto.id;
				facebookPhoto.picture = photoObj.optString("picture");
				facebookPhoto.link = photoObj.optString("link");
				facebookPhoto.icon = photoObj.optString("icon");

				long unixTimestamp = parseDateTime(photoObj.optString("created_time"));
				facebookPhoto.caption.createdTime = unixTimestamp+"";

				facebookPhoto.name = photoObj.optString("name");
				if (photoObj.has("from")) {
					facebookPhoto.from =  parseUser(photoObj.getJSONObject("from"));
				}
				facebookPhoto.before = before;
				facebookPhoto.after = after;

				if (photoObj.has("attachments")) {
					JSONObject attachmentJsonObj = photoObj.getJSONObject("attachments");
					if (attachmentJsonObj.has("data")) {
						JSONArray attachmentsArray = attachmentJsonObj.getJSONArray("data");

						for (int j = 0; j < attachmentsArray.length(); j++) {
							JSONObject attachmentObject = attachmentsArray.getJSONObject(j);
							// Build the image entry from the attachment's media
							if (attachmentObject.has("media")) {
								JSONObject mediaObject = attachmentObject.getJSONObject("media");

								//Get the parent media object
								if (mediaObject.has("image")) {
									FacebookImage image = new FacebookImage();
									JSONObject imageObject = mediaObject.getJSONObject("image");
									image.width = imageObject.optInt("width");
									image.height = imageObject.optInt("height");
									image.source = imageObject.optString("src");

									FacebookPhoto photo = new FacebookPhoto(facebookPhoto);
									photo.images = new ArrayList<FacebookImage>();
									photo.images.add(image);
									photos.add(photo);
								}
							}

							//Now get the sub attachments
							if (attachmentObject.has("subattachments")) {
								JSONObject subAttachments = attachmentObject.getJSONObject("subattachments");

								if (subAttachments.has("data")) {
									JSONArray subatachmentsArray = subAttachments.getJSONArray("data");

									for (int k = 0; k < subatachmentsArray.length(); k++) {
										JSONObject subAttachment = subatachmentsArray.getJSONObject(k);

										if (subAttachment.has("media")) {
											JSONObject subAttachmentMediaObject = subAttachment.getJSONObject("media");
											if (subAttachmentMediaObject.has("image")) {

												FacebookImage image = new FacebookImage();
												JSONObject imageObject = subAttachmentMediaObject.getJSONObject("image");
												image.width = imageObject.optInt("width");
												image.height = imageObject.optInt("height");
												image.source = imageObject.optString("src");

												FacebookPhoto photo = new FacebookPhoto(facebookPhoto);
												photo.id+=k;
												photo.images = new ArrayList<FacebookImage>();
												photo.images.add(image);
												photos.add(photo);
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				L.e("not adding:%s",i);
			}
		}
		return photos;
	}

	/**
	 * Reads the page cursors and hands the data array to processSelfData; a body without data
	 * returns null.
	 */
	protected List<FacebookPhoto> processSelfFeedV2(Context context, String rawResponse) throws JSONException, UnsupportedEncodingException {
		JSONObject response = new JSONObject(rawResponse);
		String before = null;
		String after = null;

		List<FacebookPhoto> photos = null;
		if (response.has("data")) {
			if(response.has("paging")) {
				JSONObject paging = response.getJSONObject("paging");
				if(paging.has("cursors")) {
					JSONObject cursors = paging.getJSONObject("cursors");
					before = cursors.optString("before");
					after = cursors.optString("after");
				}
			}
			JSONArray dataArray = response.getJSONArray("data");
			photos = processSelfData(dataArray,before,after);
		}
		return photos;
	}

	/**
	 * Parses FQL tagged-photo rows. postId is <owner>_<object_id>, created and modified are kept
	 * as returned, and only the like and comment counts are read. Each pid is kept once, then
	 * names and full images are filled in as in processPhotosFeed; the result is null when no
	 * photo was parsed.
	 */
	protected List<FacebookPhoto> processTaggedPhoto(Context context, String rawResponse) throws JSONException {
		List<FacebookPhoto> list = new ArrayList<FacebookPhoto>();
		JSONArray photosArray = new JSONArray(rawResponse);
		List<String> photoIds = new ArrayList<String>();
		List<String> ownerIds = new ArrayList<String>();
		for (int i = 0; i < photosArray.length(); i++) {
			Object object = photosArray.get(i);
			if (object instanceof JSONObject) {
				JSONObject photoObj = (JSONObject) object;
				FacebookPhoto facebookPhoto = new FacebookPhoto();
				facebookPhoto.id = photoObj.optString("pid");
				String postId = photoObj.optString("owner")+"_"+photoObj.optString("object_id");
				facebookPhoto.postId = postId;
				facebookPhoto.from.id = photoObj.optString("owner");
				ownerIds.add(facebookPhoto.from.id);

				facebookPhoto.updated_time = photoObj.optString("modified");
				facebookPhoto.caption.createdTime = photoObj.optString("created");
				facebookPhoto.caption.captionText = photoObj.optString("caption");


				if (photoObj.has("like_info")) {
					JSONObject likeJsonObj = photoObj.getJSONObject("like_info");
					if (likeJsonObj.has("like_count")) {
						facebookPhoto.likes.count = likeJsonObj.getInt("like_count");
					} else {
						facebookPhoto.likes.count = 0;
					}
				}
				if (photoObj.has("comment_info")) {
					JSONObject commentJsonObj = photoObj.getJSONObject("comment_info");
					facebookPhoto.comments.count = commentJsonObj.optInt("comment_count");
				}

				if (!photoIds.contains(facebookPhoto.id)) {
					photoIds.add(facebookPhoto.id);
					list.add(facebookPhoto);
				}
			}
		}

		if (list != null && list.size() > 0) {
			List<FacebookPhoto> namedList = setUserName(context, list, getUserFromIds(context, ownerIds));
			List<FacebookPhotoImages> fullPhotoImages = getPhotosFromIds(context, photoIds);
			L.d("Images size - list.size(): %s",fullPhotoImages == null ? "null" : fullPhotoImages.size());

			return setFeedImageAsLarge(namedList, fullPhotoImages);
		}
		return null;

	}

	/**
	 * Maps FQL user rows: uid becomes id and sex becomes gender, and any missing field becomes an
	 * empty string.
	 */
	protected List<FacebookUser> processUsersFromJson(String rawResponse) throws JSONException {
		JSONArray usersArray = new JSONArray(rawResponse);
		List<FacebookUser> users = new ArrayList<FacebookUser>();
		for (int i = 0; i < usersArray.length(); i++) {

			JSONObject userObj = usersArray.getJSONObject(i);
			FacebookUser user = new FacebookUser();
			user.id = userObj.optString("uid");
			user.name = userObj.optString("name");
			user.first_name = userObj.optString("first_name");
			user.last_name = userObj.optString("last_name");
			user.username = userObj.optString("username");
			user.gender = userObj.optString("sex");
			user.locale = userObj.optString("locale");
			user.profile_url = userObj.optString("profile_url");
			users.add(user);
		}
		return users;
	}

	/**
	 * Answers onSuccess(true) at once when publish permission is already held. Otherwise, with an
	 * open session and an Activity context, it detaches the login callback so that callback does
	 * not react to the token update. It then registers the write callback once with the current
	 * listener and asks for WRITE_PERMISSIONS. The write callback later reports onSuccess(false)
	 * when the token is updated; postComment and postLike do not read the boolean.
	 */
	protected void requestWritePermission(final Context context, final AuthorizeListener listener) {
		L.d();
		Session session = Session.getActiveSession();
		if (session != null) {

			if (hasPublishPermission()) {
				L.d("write permission already granted, continuing...");
				listener.onSuccess(true);
			} else {
				// New permission request
				if (session != null && session.isOpened()) {
					if (!(context instanceof Activity)) {
						L.e("Facebook auth context is not an activity");
						// A context that is not an Activity fails with code 9, because the
						// permission dialog needs an Activity.
						listener.onFailure(9, "Error invalid context: context must be an activity", null);
					} else {
						Activity act = (Activity) context;
						L.d("session is open, requesting write permission...");
						if (mLoginStatusCallback != null) {
							session.removeCallback(mLoginStatusCallback);
						}
						if (mWritePermissionStatusCallback == null) {
							mWritePermissionStatusCallback = new WritePermissionStatusCallback(this, listener);
						} else {
							mWritePermissionStatusCallback.setListener(listener);
							session.removeCallback(mWritePermissionStatusCallback);
						}
						session.addCallback(mWritePermissionStatusCallback);
						
						List<String> permissions = session.getPermissions();
						// Only request the publish permissions when they are not granted yet
						if (!permissions.containsAll(WRITE_PERMISSIONS)) {
							try {
								session.requestNewPublishPermissions(new Session.NewPermissionsRequest(act, WRITE_PERMISSIONS));
							} catch (Exception e) {
								ExceptionLogger.log(e);
								ExceptionLogger.log(new Exception("FacebookPhotos.requestWritePermission : an attempt was made to request new permissions for a session that has a pending request."));
							}
						}
					}
				} else {
					L.e("problem with session: %s",session);
				}
			}
		}

	}

	/**
	 * For each feed photo, finds the lookup entry with the same pid and copies over its images,
	 * caption and object id, using the first image's source as the picture, so each match needs at
	 * least one image. A null lookup list leaves the photos unchanged, and the work grows with the
	 * product of the two list sizes.
	 */
	protected List<FacebookPhoto> setFeedImageAsLarge(List<FacebookPhoto> photoList, List<FacebookPhotoImages> fullImagesList) {
		// Loop through the feed list
		L.d();
		if(fullImagesList != null) {
			for (FacebookPhoto facebookPhoto : photoList) {
				// Loop through the Fql list
				for (FacebookPhotoImages fqlObj : fullImagesList) {
					// Found a match between them, now set the large image back in the feed list
					if (facebookPhoto.id.equals(fqlObj.pid)) {
						facebookPhoto.picture = fqlObj.images.get(0).source;
						facebookPhoto.images = fqlObj.images;
						facebookPhoto.caption.captionText = fqlObj.caption;
						facebookPhoto.object_id = fqlObj.objectId;
						break;
					}
				}
			}
		}


		return photoList;
	}

	/**
	 * Names each photo's author from the user rows. Authors with no matching row are looked up as
	 * pages in a single request, and photos still without a name are dropped. For example, with
	 * authors A (a user), P (a page) and X (neither), A is named in the first pass, P and X are
	 * queried as pages, P gets its name, and X's photo is left out of the returned list.
	 */
	protected List<FacebookPhoto> setUserName(Context context, List<FacebookPhoto> photoList,List<FacebookUser> userFromIds) throws JSONException {
		L.d();
		List<String> missingPageInfoActorIds = new ArrayList<String>();
		// Loops through the actor list according to Actor id
		for (FacebookPhoto photo : photoList) {
			// foundMatch starts true and is cleared when a user row matches, so true after the
			// loop means no user row was found.
			boolean foundMatch = true;

			for (FacebookUser user : userFromIds) {
				if (photo.from.id.equals(user.id)) {
					foundMatch = false;
					photo.from.name = user.name;
				}
			}

			if (foundMatch) {
				missingPageInfoActorIds.add(photo.from.id);
			}
		}

		if (missingPageInfoActorIds.size() > 0) {
			List<FacebookUser> pageUsers = getPageInfoFromIds(context, missingPageInfoActorIds);
			for (FacebookPhoto photo : photoList) {
				for (FacebookUser user : pageUsers) {
					if (photo.from.id.equals(user.id)) {
						photo.from.name = user.name;
					}
				}
			}
		}
		List<FacebookPhoto> newPhotoList = new ArrayList<FacebookPhoto>();
		for (FacebookPhoto photo : photoList) {
			// A photo whose author has a null or empty name is skipped.
			if(photo.from.name == null || photo.from.name.length()  <= 0 || photo.from.name == "") {
				continue;
				
			} else {
				newPhotoList.add(photo);
			}
			
		}



		return newPhotoList;
	}
	/**
	 * Session status callback used for the read login. It holds its owner through a WeakReference,
	 * so a session that outlives the owner does not keep it alive, and it does nothing once the
	 * owner is gone. Each state change writes the session's token and expiry into the account. An
	 * opened session then triggers getUser, which calls the listener, and CLOSED_LOGIN_FAILED
	 * reports code 2. In either of those cases the callback removes itself from the session; other
	 * states leave it registered.
	 */
	protected static final class LoginStatusCallback implements Session.StatusCallback {
		protected WeakReference<FacebookPhotos> mmParent;
		protected AuthorizeListener mmListener;

		public LoginStatusCallback(FacebookPhotos parent, AuthorizeListener listener) {
			this.mmParent = new WeakReference<FacebookPhotos>(parent);
			this.mmListener = listener;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			L.d("LoginStatusCallback - state: %s", state.toString());
			FacebookPhotos me = mmParent.get();
			if (me != null) {
				L.d("LoginStatusCallback - state: %s got weak refrence", state.toString());
				boolean hasCleaned = false;
				// Runs on each state change before the state is examined, so the account also
				// records intermediate token and expiry values.
				me.setAccount(session.getAccessToken(), session.getExpirationDate().getTime());
				if (session.isOpened()) {
					me.getUser(session, mmListener);
					hasCleaned = true;
				} else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
					mmListener.onFailure(2, "Authentication is cancel by user", null);
					hasCleaned = true;
				}
				if(hasCleaned) {
					if(me.mLoginStatusCallback != null ) {
						session.removeCallback(me.mLoginStatusCallback);
					}
				}
			}
		}
		public void setListener(AuthorizeListener listener) {
			this.mmListener = listener;
		}
	}
	/**
	 * Session status callback used while publish permission is requested, held through a
	 * WeakReference like the login callback. A cancel exception reports code 2, an authorization
	 * exception reports code 1, and an OPENED_TOKEN_UPDATED state with no exception reports
	 * onSuccess(false). After any of these it removes itself; other states and other exception
	 * types leave it registered.
	 */
	protected static final class WritePermissionStatusCallback implements Session.StatusCallback {
		protected WeakReference<FacebookPhotos> mmParent;
		protected AuthorizeListener mmListener;

		public WritePermissionStatusCallback(FacebookPhotos parent, AuthorizeListener listener) {
			this.mmParent = new WeakReference<FacebookPhotos>(parent);
			this.mmListener = listener;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			FacebookPhotos me = mmParent.get();
			if (me != null) {
				L.d("WritePermissionStatusCallback - state: %s", state.toString());
				boolean hasCleaned =false;
				if (exception != null) {
					if (exception instanceof FacebookOperationCanceledException) {
						if (mmListener != null) {
							mmListener.onFailure(2, "Authentication is cancel by user", null);
						}
						hasCleaned = true;
					} else if (exception instanceof FacebookAuthorizationException) {
						if (mmListener != null) {
							mmListener.onFailure(1, "Authentication is cancel by user", null);
						}
						hasCleaned = true;
					}
				} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
					if (mmListener != null) {
						mmListener.onSuccess(false);
					}
					hasCleaned = true;
				}
				if(hasCleaned) {
					if(me.mWritePermissionStatusCallback != null ) {
						session.removeCallback(me.mWritePermissionStatusCallback);
					}
				}
			}
		}
		public void setListener(AuthorizeListener listener) {
			this.mmListener = listener;
		}
	}
}
