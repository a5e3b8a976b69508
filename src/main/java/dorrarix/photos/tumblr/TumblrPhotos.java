/*
 * Wraps the Tumblr v2 REST API for the photo layer as a PhotoAPI subclass. Every authenticated
 * request is signed with signpost's CommonsHttpOAuthConsumer, which combines the app consumer key
 * and secret with the user's access token and token secret. Most user-level reads first pass
 * through authorizeUser, which succeeds at once when a token pair is stored and otherwise opens a
 * TumblrDialog whose result flows through processLoginBundle. Paged reads for the dashboard, likes
 * and blog posts run on mExecutor and call themselves again from each response with a larger
 * offset, filling one shared list until a limit, MAX_RESULT or an empty page ends the run. JSON
 * flows through processPhoto and getPhotolist into TumblrPhoto objects. Writes send form or JSON
 * bodies and turn meta.status from the reply into a boolean.
 */
package dorrarix.photos.tumblr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.BooleanListener;
import dorrarix.photos.callback.PostCommentListener;
import dorrarix.photos.model.Like;
import dorrarix.photos.tumblr.callback.BlogListener;
import dorrarix.photos.tumblr.callback.PhotoListener;
import dorrarix.photos.tumblr.callback.UserListener;
import dorrarix.photos.tumblr.model.TumblrAccount;
import dorrarix.photos.tumblr.model.TumblrBlogs;
import dorrarix.photos.tumblr.model.TumblrImage;
import dorrarix.photos.tumblr.model.TumblrPhoto;
import dorrarix.photos.tumblr.model.TumblrUser;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public operation reports through a listener instead of returning a value. Failures pass one
 * of the CODE_ constants below with a message; the exception argument is null in most failure
 * calls made by this class itself.
 */
public class TumblrPhotos extends PhotoAPI {
	// Error codes for callback
	public static final int CODE_AUTH_ERROR = 1;
	public static final int CODE_AUTH_CANCEL = 2;
	public static final int CODE_CONNECTION_ERROR = 3;
	public static final int CODE_EXCEPTION = 4;
	/**
	 * The dashboard and likes paging path reports every failure with CODE_PARSING_ERROR, Volley
	 * errors included, while the other paths use CODE_EXCEPTION or CODE_CONNECTION_ERROR.
	 */
	public static final int CODE_PARSING_ERROR = 5;
	
	// Messages for callback
	public static final String MSG_AUTH_ERROR = "Error in authentication";
	public static final String MSG_AUTH_CANCEL = "Authentication is cancel by user";
	public static final String MSG_CONNECTION_ERROR = "Connection Error in getting feed";
	public static final String MSG_PARSING_ERROR = "Error in parsing data";

	public static final int DEFAULT_LIMIT = 50;
	/**
	 * Hard cap on the photos one paging run gathers, whatever the caller asks for. With
	 * total_limit 800 the dashboard poll stops once it holds exactly 500. The blog poll stops
	 * requesting once it holds 500 or more, so it can go past 500 by part of a page.
	 */
	public static final int MAX_RESULT = 500;
	protected static final String BASE_URL = "https://api.tumblr.com/v2";
	protected static final String USER_URL = BASE_URL + "/user";
	/**
	 * The %s receives the blog host from blogUrl, so a blog name "kitten" yields
	 * .../blog/kitten.tumblr.com/post/reblog.
	 */
	protected static final String REBLOG_URL = BASE_URL + "/blog/%s/post/reblog";
	protected static final String USER_INFO_URL = USER_URL + "/info";
	protected static final String USER_FOLLOWING = USER_URL + "/following";
	protected static final String USER_UNFOLLOW = USER_URL + "/unfollow";
	protected static final String USER_FOLLOW = USER_URL + "/follow";
	/**
	 * Has no query string of its own; pollDashboardPhotos adds the '?' before attaching
	 * parameters.
	 */
	protected static final String DASHBOARD_URL = USER_URL + "/dashboard";
	protected static final String USER_LIKE_URL = USER_URL + "/like";
	/**
	 * getUserLikedPhotos passes this with '?' appended as the endpoint override, so the likes list
	 * pages through the same code as the dashboard. processPhoto then reads its liked_posts array.
	 */
	protected static final String USER_LIKES_URL = USER_URL + "/likes";
	protected static final String USER_UNLIKE_URL = USER_URL + "/unlike";
	protected static final String BLOG_URL = BASE_URL + "/blog";
	/**
	 * Takes the URL-encoded blog name, with .tumblr.com always appended, and the consumer key as
	 * api_key. Because a query string is already present, pollBlogPosts appends every later
	 * parameter with '&'.
	 */
	protected static final String BLOG_POSTS_URL = BLOG_URL + "/%s.tumblr.com/posts?api_key=%s";
	/**
	 * Takes the URL-encoded tag and the consumer key, so a search can be made without a user
	 * token.
	 */
	protected static final String TUMBLR_SEARCH_URL = BASE_URL + "/tagged?tag=%s&api_key=%s";

	/**
	 * App OAuth credentials, paired with the user's token pair to sign each authenticated request.
	 * mRedirectUrl is only passed on to the login dialog and the login fragment.
	 */
	protected String mConsumerKey;
	protected String mSecretKey;
	protected String mRedirectUrl;

	public TumblrPhotos(PhotoApp photoApp, TumblrAccount account, String consumerKey,
			String secretKey, String redirectUrl) {
		super(photoApp, account);
		this.mConsumerKey = consumerKey;
		this.mSecretKey = secretKey;
		this.mRedirectUrl = redirectUrl;
	}
	
	/**
	 * Appends .tumblr.com if it's not already part of a tumblr url to make it a valid url.
	 * @param blogName
	 * @return
	 */
	private static String blogUrl(String blogName) {
		// Any name without a dot counts as a bare blog name: "kitten" becomes "kitten.tumblr.com",
		// while "kitten.tumblr.com" or "kitten.example.org" pass through unchanged. A null name
		// throws NullPointerException.
		if (!blogName.contains(".")) {
			blogName = blogName + ".tumblr.com";
		}
		return blogName;
	}

	/**
	 * Polls the dashboard on the executor to avoid blocking the main/UI thread.
	 * @param ctx
	 * @param total_limit
	 * @param offset
	 * @param type
	 * @param since_id
	 * @param reblog_info
	 * @param notes_info
	 * @param listener
	 * @param accesstoken
	 * @param secretki
	 * @param ur
	 * @param userPhotoList
	 */
	private void dashboardPhotosThread(final Context ctx, final int total_limit,
			final String offset, final String type, final String since_id, final String reblog_info,
			final String notes_info, final PhotoListener listener, final String accesstoken,
			final String secretki, final String ur, final List<TumblrPhoto> userPhotoList) {
		// Only the first poll is scheduled on mExecutor, so the initial request is built and
		// signed off the calling thread. Each later page is requested from inside the previous
		// page's response callback.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				pollDashboardPhotos(ctx, total_limit, offset, type, since_id, reblog_info,
						notes_info, listener, accesstoken, secretki, ur, userPhotoList);
			}
		};
		// polls the dashboard until total_limit or MAX_RESULT records are collected
		// or no more records are returned by the server
		mExecutor.execute(runnable);
	}
	
	/**
	 * Get the users's dashboard photos page by page.
	 * 
	 * @param ctx
	 * @param total_limit
	 * @param offset
	 * @param type
	 * @param since_id
	 * @param reblog_info
	 * @param notes_info
	 * @param listener
	 * @param accesstoken
	 * @param secretki
	 * @param ur
	 * @param userPhotoList
	 */
	private void pollDashboardPhotos(final Context ctx, final int total_limit,
			String offset, String type, String since_id, String reblog_info,
			String notes_info, final PhotoListener listener, final String accesstoken,
			final String secretki, String ur, final List<TumblrPhoto> userPhotoList) {
		L.i("Executor count - mExecutor.getActiveCount(): %s", mExecutor.getActiveCount());
		final HttpGet dashboard;
		// The size check runs before any request. Once the list holds total_limit or MAX_RESULT
		// items, it is delivered as is. With total_limit 0 or negative the check fails at once, so
		// the caller gets an empty list without the server being contacted.
		if (userPhotoList.size() < total_limit && userPhotoList.size() < MAX_RESULT) {
			try {
				String url;
				// A non-null ur replaces the dashboard endpoint. It must already end in '?' or
				// carry a query string, because each parameter below is attached according to the
				// URL's last character.
				if (ur != null) {
					url = ur;
				} else {
					url = DASHBOARD_URL + "?";
				}
				if (total_limit > 0) {
					// Right after '?' a parameter is appended bare, otherwise with '&'. For
					// example, DASHBOARD_URL plus '?' with total_limit 20 and type photo becomes
					// .../dashboard?limit=20&type=photo. The whole total_limit goes out as the
					// page limit, and the server decides how many posts a page actually holds.
					String last = url.substring(url.length() - 1, url.length());
					url = url + (last.equals("?") ? "limit=" + total_limit : "&limit=" + total_limit);
				}
				// need to ensure that the offset field is not empty
				if (offset != null && offset.length() > 0) {
					String last = url.substring(url.length() - 1, url.length());
					url = url + (last.equals("?") ? "offset=" + offset : "&offset=" + offset);
				}
				// need to ensure that the type field is not empty
				if (type != null && type.length() > 0) {
					String last = url.substring(url.length() - 1, url.length());
					url = url + (last.equals("?") ? "type=" + type : "&type=" + type);
				}
				// need to ensure that the since_id field is not empty
				if (since_id != null && since_id.length() > 0) {
					String last = url.substring(url.length() - 1, url.length());
					url = url + (last.equals("?") ? "since_id=" + since_id : "&since_id=" + since_id);
				}
				// need to ensure that the reblog_info is not empty
				if (reblog_info != null && reblog_info.length() > 0) {
					String last = url.substring(url.length() - 1, url.length());
					url = url + (last.equals("?") ? "reblog_info=" + reblog_info : "&reblog_info=" + reblog_info);
				}
				// need to ensure that the notes_info is not empty
				if (notes_info != null && notes_info.length() > 0) {
					String last = url.substring(url.length() - 1, url.length());
					url = url + (last.equals("?") ? "notes_info=" + notes_info : "&notes_info=" + notes_info);
				}
				// need to ensure that the '?' is not used at the end of the url if available
				String end = url.substring(url.length() - 1, url.length());
				if (end.equals("?")) {
					url.replace("?", "");
				}
				L.d("url: %s", url);
				dashboard = new HttpGet(url);
				// The token pair passed in is used, not necessarily the stored one. Signing adds
				// the OAuth authorization to this HttpGet, and the same URL string is handed to
				// getStringObjectOnThread with it.
				CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
				consumer.setTokenWithSecret(accesstoken, secretki);
				consumer.sign(dashboard);
				// get dashboard stuffs here
				getStringObjectOnThread(url, dashboard, new Response.Listener<String>() {
					@Override
					public void onResponse(String json) {
						try {
							// process response here
							List<TumblrPhoto> photolist = processPhoto(json);
							// this will be use order for pollDashboardPhotos paging through
							int photolist_size = userPhotoList.size();
							// need to ensure that the limit is not exceeded while adding to the photo list
							if (photolist != null && photolist.size() != 0) {
								// Items are added one by one so the run can stop in the middle of
								// a page. With total_limit 30, 20 already held and a page of 20,
								// the tenth item brings the count to 30; onSuccess fires and the
								// other ten are never added.
								for (TumblrPhoto photoitem : photolist) {
									userPhotoList.add(photoitem);
									photolist_size++;
									// check if we have the total or MAX_RESULT photos back send them and quit
									if (photolist_size == total_limit || photolist_size == MAX_RESULT) {
										L.d("Total Photos - allPhotoList.size(): %s", userPhotoList.size());
										listener.onSuccess(userPhotoList);
										return;
									}
								}
								// increase the offset value
								int reset_offset = nextOffset(offset, photolist.size());
								// poll the dashboard for more photos for the default offset
								pollDashboardPhotos(ctx, total_limit, reset_offset + "", type,
										since_id, reblog_info, notes_info, listener, accesstoken,
										secretki, ur, userPhotoList);
							} else {
								// the {response : photos } key in our case will be null when there
								// are no items left, so this now satisifies the listener correctly
								// we need to ensure we give the user what we got back
								L.d("Total Photos - allPhotoList.size(): %s", userPhotoList.size());
								listener.onSuccess(userPhotoList);
							}
						} catch (Exception e) {
							// Any exception thrown while parsing, or by the listener itself, ends
							// the run with CODE_PARSING_ERROR. The photos gathered so far are not
							// delivered.
							ExceptionLogger.log(e);
							listener.onFailure(CODE_PARSING_ERROR, e.getMessage(), null);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						ExceptionLogger.log(volleyError);
						listener.onFailure(CODE_PARSING_ERROR, volleyError.getMessage(), null);
					}
				});
			} catch (Exception e) {
				ExceptionLogger.log(e);
				listener.onFailure(CODE_PARSING_ERROR, e.getMessage(), null);
			}
		} else {
			L.d("Total Photos - allPhotoList.size(): %s", userPhotoList.size());
			listener.onSuccess(userPhotoList);
		}
	}
	
	/**
	 * Authorize app rights which includes dialog to sign in or do congnitive security stuff with
	 * OAuth
	 */
	public void authorizeUser(final Context ctx, final AuthorizeListener listener) {
		// With a stored access token and token secret (see isAuthenticated), this reports success
		// at once and shows no UI. Each guarded read below goes through this check first.
		if (isAuthenticated()) {
			listener.onSuccess(true);
		} else {
			// The login dialog needs an Activity. Any other Context fails with code 9 before
			// stored login state or cookies are touched.
			if (!(ctx instanceof Activity)) {
				L.e("Tumblr auth context is not an activity");
				listener.onFailure(9, "Error invalid context: context must be an activity", null);
				return;
			}
			// The stored login and all WebView cookies are cleared before the dialog opens, so the
			// web login does not reuse an earlier session.
			logout();
			CookieSyncManager.createInstance(ctx);
			CookieManager.getInstance().removeAllCookie();
			// A failed or cancelled dialog maps to CODE_AUTH_CANCEL. A completed one hands its
			// Bundle to processLoginBundle, which stores and checks the tokens before the listener
			// hears success.
			new TumblrDialog(ctx, new TumblrDialog.DialogListener() {

				@Override
				public void onFailure() {
					listener.onFailure(CODE_AUTH_CANCEL, MSG_AUTH_CANCEL, null);
				}

				@Override
				public void onComplete(Bundle values) {
					processLoginBundle(ctx, values, listener);
				}
			}, mConsumerKey, mSecretKey, mRedirectUrl);
		}
	}
	
	public LoginFragment createLoginFragment(Context context, AuthorizeListener listener) {
		// Gives the same credentials as TumblrDialog, with the caller's listener wrapped by
		// createLoginListener.
		return new TumblrLoginFragment(mConsumerKey, mSecretKey, mRedirectUrl, createLoginListener(context, listener));
	}

	/**
	 * Get current user
	 * 
	 * @param ctx
	 * @param access_token
	 * @param secret_key
	 * @param listener
	 */
	public void getAppUser(Context ctx, String access_token, String secret_key, final UserListener listener) {
		// Signs with the token pair passed in rather than the stored one, so processLoginBundle
		// can load the user before it calls saveAccount. A reply without response.user still
		// reaches onSuccess, with a TumblrUser whose fields are unset.
		L.d();
		try {
			CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
			HttpGet get = new HttpGet(USER_INFO_URL);
			consumer.setTokenWithSecret(access_token, secret_key);
			consumer.sign(get);
			getStringObject(USER_INFO_URL, get, new Listener<String>() {
	
				@Override
				public void onResponse(String json) {
					try {
						L.d("response: %s", json);
						TumblrUser user = processUser(json);
						if (user != null) {
							listener.onSuccess(user);
						} else {
							listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR, null);
						}
					} catch (Exception e) {
						ExceptionLogger.log(e);
						listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
					}
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					ExceptionLogger.log(volleyError);
					listener.onFailure(CODE_EXCEPTION, "" + volleyError.getMessage(), null);
				}
			});
		} catch (Exception e) {
			ExceptionLogger.log(e);
			listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
		}
	}
	
	/**
	 * Authorizes the user first and then gets the list of the user's blogs.
	 */
	public void getBlogList(Context ctx, final BlogListener listener) {
		// Reads the blog list from the same user info endpoint as getAppUser, through
		// processBlogs. Authorization failures are passed to the listener with their original code
		// and message.
		authorizeUser(ctx, new AuthorizeListener() {
			@Override
			public void onSuccess(boolean success) {
				if (success) {
					try {
						HttpPost get = new HttpPost(USER_INFO_URL);
						CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
						consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
						consumer.sign(get);
						getStringObject(USER_INFO_URL, get, new Listener<String>() {
							@Override
							public void onResponse(String json) {
								try {
									L.d("response: %s", json);
									List<TumblrBlogs> bloglists = processBlogs(json);
									if (bloglists != null) {
										listener.onSuccess(bloglists);
									} else {
										listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR, null);
									}
								} catch (Exception e) {
									ExceptionLogger.log(e);
									listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
								}
							}
						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								listener.onFailure(CODE_EXCEPTION, "" + volleyError.getMessage(), null);
							}
						});
					} catch (Exception e) {
						ExceptionLogger.log(e);
						listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
					}
				} else {
					listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
				}
			}
			@Override
	        public void onFailure(int code, String source, Exception e) {
				listener.onFailure(code, source, e);
	        }
		});
	}

	/**
	 * Gets the photo posts of the specified blog
	 * 
	 * @param ctx
	 * @param blogName
	 * @param listener
	 * @param limit
	 */
	public void getBlogPhotosPosts(Context ctx, String blogName, PhotoListener listener, int limit) {
		// Requests only photo posts and starts at the first post with a fresh accumulator. limit
		// serves both as the page size sent to the server and as the total to collect.
		getBlogPosts(ctx, blogName, "photo", limit, listener, null, new ArrayList<TumblrPhoto>());
	}

	/**
	 * Gets the photo posts of the specified blog
	 * 
	 * @param ctx
	 * @param blogName
	 * @param listener
	 * @param limit
	 * @param offset
	 */
	public void getBlogPhotosPosts(Context ctx, String blogName, PhotoListener listener, int limit,
			int offset) {
		// The int offset is sent as its decimal string, so 0 produces offset=0 in the query.
		getBlogPosts(ctx, blogName, "photo", limit, listener, offset + "", new ArrayList<TumblrPhoto>());
	}
	
	/**
	 * Get the specified Tumblr blog Posts
	 * 
	 * @param ctx
	 * @param blogName
	 * @param type
	 * @param limit
	 * @param listener
	 */
	public void getBlogPosts(final Context ctx, final String blogName, final String type,
			final int limit, final PhotoListener listener, final String offset, final List<TumblrPhoto> allPhotoList) {
		// Blog reads skip authorizeUser: the URL carries the consumer key as api_key, and OAuth
		// signing is added only when a user is already authenticated. allPhotoList belongs to this
		// run and grows across every page, so callers pass a fresh list.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				pollBlogPosts(ctx, blogName, type, limit, listener, offset, allPhotoList);
			}
		};
		mExecutor.execute(runnable);
	}
	
	/**
	 * Gets the user's dashboard posts, which has been authorized
	 * 
	 * @param ctx
	 * @param total_limit
	 * @param offset
	 * @param listener
	 */
	public void getDashboard(Context ctx, int offset, int total_limit, PhotoListener listener) {
		// This overload takes offset before total_limit, the reverse of the overload below. Both
		// are ints, so a swapped call still compiles.
		getDashboard(ctx, total_limit, offset + "", null, null, null, null, listener);
	}

	/**
	 * Gets the user's dashboard posts, which has been authorized
	 * 
	 * @param ctx
	 * @param total_limit
	 * @param listener
	 */
	public void getDashboard(Context ctx, int total_limit, PhotoListener listener) {
		getDashboard(ctx, total_limit, null, null, null, null, null, listener);
	}

	/**
	 * Gets the user's dashboard posts with the current access token and token secret.
	 */
	public void getDashboard(Context ctx, int total_limit, String offset,
			String type, String since_id, String reblog_info, String notes_info, PhotoListener listener) {
		// Uses the token pair stored at the moment of this call.
		getDashboard(ctx, total_limit, offset, type, since_id, reblog_info, notes_info, listener, getAccessToken(),
				getTokenSecret());
	}
	
	/**
	 * Authorizes the user first and then polls the dashboard photos on the executor.
	 */
	void getDashboard(final Context ctx, final int total_limit, final String offset,
			final String type, final String since_id, final String reblog_info, final String notes_info,
			final PhotoListener listener, final String accesstoken, final String secretki) {
		// Runs the dashboard poll only after authorization succeeds, always on the default
		// dashboard endpoint (ur null) with a new list.
		authorizeUser(ctx, new AuthorizeListener() {
			@Override
			public void onSuccess(boolean success) {
				if (success) {
					// getDashboard the photos
					dashboardPhotosThread(ctx, total_limit, offset, type, since_id, reblog_info,
							notes_info, listener, accesstoken, secretki, null, new ArrayList<TumblrPhoto>());
				} else {
					listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
				}
			}
			@Override
	        public void onFailure(int code, String source, Exception e) {
				listener.onFailure(code, source, e);
	        }
		});
	}
	
	/**
	 * Gets the users photo posted on their dashboard, must be authorized
	 * 
	 * @param ctx
	 * @param listener
	 */
	public void getDashboardPhotos(Context ctx, PhotoListener listener) {
		// set limit to 50 records
		getDashboard(ctx, 50, null, "photo", null, null, null, listener);
	}
	
	/**
	 * Get the list of blogs the logged in user is following
	 * 
	 * @param ctx
	 * @param listener
	 */
	public void getFollowingList(Context ctx, final BlogListener listener) {
		// No offset or limit is sent, so the result is whatever single list the following endpoint
		// returns. A reply without response.blogs gives an empty list rather than a failure.
		authorizeUser(ctx, new AuthorizeListener() {
			@Override
			public void onSuccess(boolean success) {
				if (success) {
					try {
						CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
						HttpGet get = new HttpGet(USER_FOLLOWING);
						consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
						consumer.sign(get);
						getStringObject(USER_FOLLOWING, get, new Listener<String>() {
							@Override
							public void onResponse(String json) {
								try {
									L.d("response: %s", json);
									List<TumblrBlogs> blogLists = processFollowing(json);
									listener.onSuccess(blogLists);
								} catch (Exception e) {
									ExceptionLogger.log(e);
									listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
								}
							}
						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								ExceptionLogger.log(volleyError);
								listener.onFailure(CODE_EXCEPTION, volleyError.getMessage(), null);
							}
						});
					} catch (Exception e) {
						ExceptionLogger.log(e);
						listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
					}
				} else {
					listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
				}
			}
			@Override
	        public void onFailure(int code, String source, Exception e) {
				listener.onFailure(code, source, e);
	        }
		});
	}

	/**
	 * Builds each TumblrPhoto in stages: generic fields through mapJsonToObject, then caption and
	 * timestamp into captionDetails, then image sizes from the first entry of the post's photos
	 * array. Posts with no photos key, or an empty photos array, are skipped, so the result can be
	 * shorter than posts.length().
	 */
	public List<TumblrPhoto> getPhotolist(JSONArray posts) throws JSONException {
		List<TumblrPhoto> photolists = new ArrayList<TumblrPhoto>();
		for (int i = 0; i < posts.length(); i++) {
			TumblrPhoto post = new TumblrPhoto();
			JSONObject data = posts.getJSONObject(i);
			// add contents to the item
			post = (TumblrPhoto) mapJsonToObject(data, post);
			if (data.has("caption")) {
				post.captionDetails.text = data.optString("caption");
			}
			if (data.has("timestamp")) {
				// The timestamp is stored both as a string inside captionDetails and as a long. A
				// non-numeric value yields 0 from optLong.
				post.captionDetails.createdTime = String.valueOf(data.optLong("timestamp"));
				post.timestamp = data.optLong("timestamp");
			}
			if (data.has("photos")) {
				// get the photo url
				JSONArray photosObj = data.getJSONArray("photos");
				if (photosObj.length() > 0) {
					// data now points at the first photo, so the caption and timestamp must be
					// read before this line. Any further photos of a multi-photo post are ignored.
					data = photosObj.getJSONObject(0);
					if (data.has("original_size")) {
						JSONObject imageItem = data.getJSONObject("original_size");
						TumblrImage originalSize = new TumblrImage();
						originalSize.width = imageItem.optInt("width");
						originalSize.height = imageItem.optInt("height");
						originalSize.url = imageItem.optString("url");
						post.originalSize = originalSize;
					}
					if (data.has("alt_sizes")) {
						JSONArray altsizes = data.getJSONArray("alt_sizes");
						if (altsizes.length() > 0) {
							// Every alt size is appended in server order, and post.photoList must
							// be non-null for this to work. A missing width or height reads as 0
							// and a missing url as an empty string.
							for (int index = 0; index < altsizes.length(); ++index) {
								JSONObject imageItem = altsizes.getJSONObject(index);
								TumblrImage originalSize = new TumblrImage();
								originalSize.width = imageItem.optInt("width");
								originalSize.height = imageItem.optInt("height");
								originalSize.url = imageItem.optString("url");
								post.photoList.add(originalSize);
							}
						}
					}
					// liked is set by mapJsonToObject. A liked post gets a Like built from the
					// user returned by getUser.
					if (post.liked) {
						post.like = new Like(getUser());
					}
				} else {
					continue;
				}
			} else {
				continue;
			}
			photolists.add(post);
		}
		return photolists;
	}

	/**
	 * Get the posts tagged with the search term
	 */
	public void getPhotosSearch(final Context ctx, final String search, final PhotoListener listener, final String timestamp) {
		// Runs one search request on mId executor rather than the calling thread. A non-empty
		// timestamp is sent as the before parameter.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				pollPhotosSearch(ctx, search, listener, timestamp);
			}
		};
		mExecutor.execute(runnable);
	}
	
	/**
	 * Reads meta.status from the reply envelope, so {"meta":{"status":200},...} gives 200. Empty
	 * text, invalid JSON, or a missing meta or status all give -1, which callers comparing with
	 * 200 or 201 treat as failure.
	 */
	protected int getResponseCode(String json) {
		int responseCode = -1;
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				if (jsonObject.has("meta")) {
					jsonObject = jsonObject.getJSONObject("meta");
					// {"status":200}
					if (jsonObject.has("status")) {
						responseCode = jsonObject.getInt("status");
					}
				}
			} catch (Exception e) {
				ExceptionLogger.log(e);
			}
		}
		return responseCode;
	}

	/**
	 * Get the user's dashboard photos
	 * 
	 * @param ctx
	 * @param listener
	 * @param access_token
	 * @param secret_key
	 * @param limit
	 */
	public void getTumblrDashbordPhotos(final Context ctx, final PhotoListener listener,
			final String access_token, final String secret_key, final int limit) {
		// Skips authorizeUser and signs with the tokens given. It fetches dashboard photo posts
		// from the start, and limit also caps the total collected.
		List<TumblrPhoto> allPhotoList = new ArrayList<TumblrPhoto>();
		dashboardPhotosThread(ctx, limit, null, "photo", null, null, null, listener, access_token,
				secret_key, null, allPhotoList);
	}

	/**
	 * Get the user's dashboard photos, make sure the authorization call is done first
	 * 
	 * @param ctx
	 * @param listener
	 * @param offset
	 * @param total_limit
	 */
	public void getTumblrDashbordPhotos(Context ctx, final PhotoListener listener,
			final String access_token, final String secret_key, final int offset, final int total_limit) {
		// Same request, but starting from the given offset, sent as its decimal string.
		List<TumblrPhoto> allPhotoList = new ArrayList<TumblrPhoto>();
		dashboardPhotosThread(ctx, total_limit, offset + "", "photo", null, null, null, listener,
				access_token, secret_key, null, allPhotoList);
	}
	
	@Override
	public TumblrUser getUser() {
		// Narrows the base class user. If a stored user of another type is present, the cast
		// throws ClassCastException.
		return (TumblrUser) super.getUser();
	}

	/**
	 * Gets the photos the user liked.
	 */
	public void getUserLikedPhotos(Context ctx, int total_limit, PhotoListener listener) {
		// A null offset starts at the first post, because nextOffset and the URL builder both
		// treat null as no offset.
		getUserLikedPhotos(ctx, total_limit, null, listener);
	}

	/**
	 * Gets the photos the user liked, starting at the given offset.
	 */
	public void getUserLikedPhotos(Context ctx, int offset, int total_limit,
			PhotoListener listener) {
		// Takes offset before total_limit, then forwards them in the reverse order.
		getUserLikedPhotos(ctx, total_limit, offset + "", listener);
	}

	/**
	 * Gets the photos the user liked with the current access token and token secret.
	 */
	public void getUserLikedPhotos(Context ctx, int total_limit, String offset, PhotoListener listener) {
		getUserLikedPhotos(ctx, total_limit, offset, listener, getAccessToken(), getTokenSecret());
	}
	
	/**
	 * Reuses the dashboard paging with the likes endpoint as ur, with '?' appended so the first
	 * parameter attaches without '&'. No type filter is sent, yet getPhotolist still keeps only
	 * posts that have photos.
	 */
	public void getUserLikedPhotos(final Context ctx, final int total_limit, final String offset,
			final PhotoListener listener, final String accesstoken, final String secretki) {
		authorizeUser(ctx, new AuthorizeListener() {
			@Override
			public void onSuccess(boolean success) {
				if (success) {
					dashboardPhotosThread(ctx, total_limit, offset, null, null, null, null, listener,
							accesstoken, secretki, USER_LIKES_URL + "?", new ArrayList<TumblrPhoto>());
				} else {
					listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
				}
			}
			@Override
	        public void onFailure(int code, String source, Exception e) {
				listener.onFailure(code, source, e);
	        }
		});
	}
	
	@Override
	public boolean isAuthenticated() {
		// Check if user authorization was granted or not as well as the token_secret
		return super.isAuthenticated() && getTokenSecret() != null;
	}
	
	/**
	 * Get a list of user to check if you already follow this user
	 * @param ctx
	 * @param username
	 * @param listener
	 */
	public void isUserFollow (Context ctx, final String username, final BooleanListener listener) {
		// Compares username case-sensitively with each blog name in the single following reply. A
		// blog whose name is null throws inside the loop, and the call ends in onFailure.
		authorizeUser(ctx, new AuthorizeListener() {
			@Override
			public void onSuccess(boolean success) {
				if (success) {
					try {
						CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
						HttpGet get = new HttpGet(USER_FOLLOWING);
						consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
						consumer.sign(get);
						getStringObject(USER_FOLLOWING, get, new Listener<String>() {
							@Override
							public void onResponse(String json) {
								try {
									L.d("response: %s", json);
									List<TumblrBlogs> bloglists = processFollowing(json);
									boolean isfollow = false;
									if (bloglists != null) {
										for (TumblrBlogs item : bloglists) {
											if (item.name.equals(username)) {
												isfollow = true;
											}
										}
									}
									listener.onSuccess(isfollow);
								} catch (Exception e) {
									ExceptionLogger.log(e);
									listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
								}
							}
						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								ExceptionLogger.log(volleyError);
								listener.onFailure(CODE_EXCEPTION, volleyError.getMessage(), null);
							}
						});
					} catch (Exception e) {
						ExceptionLogger.log(e);
						listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
					}
				} else {
					listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
				}
			}
			@Override
	        public void onFailure(int code, String source, Exception e) {
				listener.onFailure(code, source, e);
	        }
		});
	}
	
	public void pollBlogPosts(final Context ctx, final String blogName, final String type,
			final int limit, final PhotoListener listener, final String offset,
			final List<TumblrPhoto> allPhotoList) {
		L.i("Executor count -  mExecutor.getActiveCount(): %s", mExecutor.getActiveCount());
		try {
			// The URL is rebuilt on every call from the encoded blog name and the consumer key.
			// type and limit are appended first and the offset last, so each page request stands
			// on its own.
			String url = String.format(BLOG_POSTS_URL, URLEncoder.encode(blogName, "UTF-8"), mConsumerKey);
			if (type != null) {
				url = url + "&type=" + type;
			}
			if (limit > 0) {
				url = url + "&limit=" + limit;
			}
			// Once allPhotoList holds limit or MAX_RESULT items, the list is delivered with no
			// further request. With limit 0 the check fails at once, and an empty list is reported
			// as success.
			if (url != null && allPhotoList.size() < limit && allPhotoList.size() < MAX_RESULT) {
				// need to ensure that the offset field is not empty
				if (offset != null && offset.length() > 0) {
					url = url + "&offset=" + offset;
				}
				L.d("url: %s", url);
				HttpGet get = null;
				// Without an authenticated user, get stays null and only the api_key in the URL
				// identifies the app. With one, the same URL is OAuth-signed.
				if (isAuthenticated()) {
					get = new HttpGet(url);
					CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
					consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
					consumer.sign(get);
				}
				L.d("isOnMainThread: %s", Looper.getMainLooper() == Looper.myLooper());
				getStringObjectOnThread(url, get, new Listener<String>() {
					@Override
					public void onResponse(String json) {
						try {
							L.d("isOnMainThread: %s", Looper.getMainLooper() == Looper.myLooper());
							L.d("response: %s", json);
							// process response here
							List<TumblrPhoto> photolist = processPhoto(json);
							// Whole pages are added at once, so the final size can exceed limit.
							// With limit 20 and pages of 15, the run holds 15 and then 30, and
							// only the third call stops and delivers 30.
							if (photolist != null && photolist.size() != 0) {
								for (TumblrPhoto photoitem : photolist) {
									allPhotoList.add(photoitem);
								}
								L.d("allPhotoList.size(): %s", allPhotoList.size());
								// increase the offset value
								int reset_offset = nextOffset(offset, photolist.size());
								// poll the blog for more photos from the new offset
								pollBlogPosts(ctx, blogName, type, limit, listener, reset_offset + "", allPhotoList);
							} else if (allPhotoList.size() > 0) {
								listener.onSuccess(allPhotoList);
							} else {
								listener.onFailure(CODE_EXCEPTION, "Exception while processing", new Exception("No more photos"));
							}
						} catch (Exception e) {
							ExceptionLogger.log(e);
							listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						ExceptionLogger.log(volleyError);
						listener.onFailure(CODE_EXCEPTION, "" + volleyError.getMessage(), null);
					}
				});
			} else {
				L.d("Total - allPhotoList.size(): %s", allPhotoList.size());
				listener.onSuccess(allPhotoList);
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);
			listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
		}
	}
	
	public void pollPhotosSearch(Context ctx, String tag, final PhotoListener listener, String timestamp) {
		L.i("Executor count - mExecutor.getActiveCount(): %s", mExecutor.getActiveCount());
		// Only a leading '#' is removed, so "#cats" and "cats" search the same tag.
		if (!tag.isEmpty() && tag != null && tag.charAt(0) == '#') {
			tag = tag.replaceFirst("#", "");
		}
		try {
			String url = String.format(TUMBLR_SEARCH_URL, URLEncoder.encode(tag, "UTF-8"), mConsumerKey);
			if (timestamp != null && timestamp.length() > 0) {
				url = url + "&before=" + timestamp;
			}
			// This list belongs to a single request. There is no paging loop here, and at most 50
			// photos are kept from the reply.
			final List<TumblrPhoto> allPhotoList = new ArrayList<TumblrPhoto>();
			L.d("url: %s", url);
			HttpGet get = null;
			if (isAuthenticated()) {
				get = new HttpGet(url);
				CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
				consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
				consumer.sign(get);
			}
			getStringObjectOnThread(url, get, new Listener<String>() {
				@Override
				public void onResponse(String json) {
					try {
						L.d("response: %s", json);
						List<TumblrPhoto> photolist = processSearchPhoto(json);
						// processSearchPhoto returns an empty list rather than null when response
						// is absent, so an empty result still reaches onSuccess.
						if (photolist != null) {
							int photolist_size = allPhotoList.size();
							for (TumblrPhoto photoitem : photolist) {
								allPhotoList.add(photoitem);
								photolist_size++;
								// check to see if we already have the record so we can stop adding
								if (photolist_size == 50 || photolist_size == MAX_RESULT) {
									break;
								}
							}
							listener.onSuccess(allPhotoList);
						}
					} catch (Exception e) {
						ExceptionLogger.log(e);
						listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
					}
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					listener.onFailure(CODE_EXCEPTION, "" + volleyError.getMessage(), null);
				}
			});
		} catch (Exception e) {
			ExceptionLogger.log(e);
			listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
		}
	}
	
	
	/**
	 * Follow the url for the blog the user wants to follow
	 * 
	 * @param ctx
	 * @param blogUrl
	 * @param listener
	 */
	public void postFollow(Context ctx, final String blogUrl, final BooleanListener listener) {
		// The write methods do not call authorizeUser and sign with whatever tokens are stored, so
		// a user must already be logged in. The same parameters go both into the signed
		// form-encoded entity and, as a map, to getStringObject.
		try {
			String url = USER_FOLLOW;
			L.d("url: %s, blogUrl: %s", url, blogUrl);
			Map<String, String> params = new HashMap<String, String>();
			params.put("url", blogUrl);
			HttpPost dashboard = new HttpPost(USER_FOLLOW);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Set<Entry<String, String>> entrySet = params.entrySet();
			for (Entry<String, String> entry : entrySet) {
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			dashboard.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
			consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
			consumer.sign(dashboard);
			// dashboard follow user here
			getStringObject(Method.POST, USER_FOLLOW, dashboard, params, new Listener<String>() {
				@Override
				public void onResponse(String json) {
					L.d("response: %s", json);
					int responsecode = getResponseCode(json);
					L.d("responsecode: %s", responsecode);
					// Success is judged from meta.status in the body. A reply that parses but
					// carries another status, or has no meta at all (-1), is reported as
					// onSuccess(false) rather than onFailure.
					listener.onSuccess(responsecode == 200);
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError exception) {
					ExceptionLogger.log(exception);
					listener.onFailure(CODE_CONNECTION_ERROR, exception.getMessage(), null);
				}
			});
		} catch (Exception e) {
			ExceptionLogger.log(e);
			listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
		}
	}
	
	/**
	 * Like the post id specified with the reblog key, the previous two can be gotten from the user
	 * likes or dashboard
	 * 
	 * @param ctx
	 * @param postid
	 * @param reblogkey
	 * @param listener
	 */
	public void postLike(Context ctx, String postid, String reblogkey, final BooleanListener listener) {
		// Same request shape as postFollow, sending id and reblog_key as form fields. The HashMap
		// does not keep insertion order, so the order of the form fields is not fixed.
		try {
			String url = USER_LIKE_URL;
			L.d("url: %s, id: %s, reblogkey: %s", url, postid, reblogkey);
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", postid);
			params.put("reblog_key", reblogkey);
			HttpPost dashboard = new HttpPost(USER_LIKE_URL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Set<Entry<String, String>> entrySet = params.entrySet();
			for (Entry<String, String> entry : entrySet) {
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			dashboard.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
			consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
			consumer.sign(dashboard);
			// like the post here
			getStringObject(Method.POST, USER_LIKE_URL, dashboard, params, new Listener<String>() {
				@Override
				public void onResponse(String json) {
					L.d("response: %s", json);
					int responsecode = getResponseCode(json);
					L.d("responsecode: %s", responsecode);
					listener.onSuccess(responsecode == 200);
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError exception) {
					ExceptionLogger.log(exception);
					listener.onFailure(CODE_CONNECTION_ERROR, exception.getMessage(), null);
				}
			});
		} catch (Exception e) {
			ExceptionLogger.log(e);
			listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
		}
	}

	/**
	 * Reblog a post on behalf of the blogname you're authorized with
	 * 
	 * @param ctx
	 * @param blogName
	 * @param postId
	 * @param reblogKey
	 * @param comment
	 * @param listener
	 */
	public void postReblog(final Context ctx, final String blogName, final String postId,
			final String reblogKey, final String comment, final PostCommentListener listener) {
		// Authorization runs first. The post is then sent on a new Thread through makePostRequest,
		// whose returned text is parsed right away, so the listener is called from that thread.
		authorizeUser(ctx, new AuthorizeListener() {
			@Override
			public void onSuccess(boolean success) {
				if (success) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// blogUrl turns a bare name such as "kitten" into the host
								// "kitten.tumblr.com" inside the reblog path.
								String url = String.format(REBLOG_URL, blogUrl(blogName));
								L.d("url: %s", url);
								L.d("reblogkey: %s", reblogKey);
								L.d("postid: %s", postId);
								L.d("consumerKey: %s", mConsumerKey);
								List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
								nvps.add(new BasicNameValuePair("id", postId));
								nvps.add(new BasicNameValuePair("reblog_key", reblogKey));
								nvps.add(new BasicNameValuePair("api_key", mConsumerKey));
								// Each value goes through encode before it is placed inside the
								// quotes of the JSON text, and the body is sent with content type
								// text/json.
								String parameters = String.format("{\"id\":\"%s\",\"reblog_key\":\"%s\",\"comment\":\"%s\",\"api_key\":\"%s\"}",
										encode(postId), encode(reblogKey), encode(comment), encode(mConsumerKey));
								L.d("parameters: %s", parameters);
								StringEntity postentity = new StringEntity(parameters);
								postentity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"text/json"));
								HttpPost reblog = new HttpPost(url);
								reblog.setEntity(postentity);
								// sign the request with the user's OAuth token
								CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
								consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
								consumer.sign(reblog);
								// Get POST OAuth authorization header after getting signature
								if (reblog != null) {
									Header authHeader[] = reblog.getAllHeaders();
									L.d("authHeader is null: %s", authHeader == null);
									if (authHeader != null) {
										for (Header header : authHeader) {
											L.d("name: %s", header.getName());
										}
									}
								}
								String json = makePostRequest(reblog);
								L.d("response: %s", json);
								int responsecode = getResponseCode(json);
								L.d("responseCode: %s", responsecode);
								// A reblog counts as successful only when meta.status is 201,
								// unlike the 200 expected by follow, unfollow, like and unlike.
								listener.onSuccess(responsecode == 201, null);
							} catch (Exception e) {
								ExceptionLogger.log(e);
								listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
							}
						}
					}).start();
				} else {
					listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
				}
			}
			@Override
	        public void onFailure(int code, String source, Exception e) {
				listener.onFailure(code, source, e);
	        }
		});
	}

	/**
	 * Mirrors postFollow against the unfollow endpoint, with blogUrl sent as the url form field.
	 * meta.status 200 means success.
	 */
	public void postUnFollow(Context ctx, String blogUrl, final BooleanListener listener) {
		try {
			String url = USER_UNFOLLOW;
			L.d("url: %s", url);
			Map<String, String> params = new HashMap<String, String>();
			params.put("url", blogUrl);
			HttpPost getlike = new HttpPost(USER_UNFOLLOW);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Set<Entry<String, String>> entrySet = params.entrySet();
			for (Entry<String, String> entry : entrySet) {
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			getlike.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
			consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
			consumer.sign(getlike);
			// unfollow the blog here
			getStringObject(Method.POST, USER_UNFOLLOW, getlike, params, new Listener<String>() {
				@Override
				public void onResponse(String json) {
					L.d("response: %s", json);
					int responsecode = getResponseCode(json);
					L.d("responsecode: %s", responsecode);
					listener.onSuccess(responsecode == 200);
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError exception) {
					ExceptionLogger.log(exception);
					listener.onFailure(CODE_CONNECTION_ERROR, exception.getMessage(), null);
				}
			});
		} catch (Exception e) {
			ExceptionLogger.log(e);
			listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
		}
	}
	
	/**
	 * Unlike the specified post id with the reblog key
	 * 
	 * @param ctx
	 * @param postid
	 * @param reblogkey
	 * @param listener
	 */
	public void postUnLike(Context ctx, final String postid, final String reblogkey, final BooleanListener listener) {
		// Mirrors postLike against the unlike endpoint. A connection error maps to
		// CODE_CONNECTION_ERROR, and a failure while building or signing the request maps to
		// CODE_EXCEPTION.
		try {
			String url = USER_UNLIKE_URL;
			L.d("url: %s", url);
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", postid);
			params.put("reblog_key", reblogkey);
			HttpPost getlike = new HttpPost(USER_UNLIKE_URL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Set<Entry<String, String>> entrySet = params.entrySet();
			for (Entry<String, String> entry : entrySet) {
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			getlike.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
			consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
			consumer.sign(getlike);
			// unlike the post here
			getStringObject(Method.POST, USER_UNLIKE_URL, getlike, params, new Listener<String>() {
				@Override
				public void onResponse(String json) {
					L.d("response: %s", json);
					int responsecode = getResponseCode(json);
					L.d("responsecode: %s", responsecode);
					listener.onSuccess(responsecode == 200);
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError exception) {
					ExceptionLogger.log(exception);
					listener.onFailure(CODE_CONNECTION_ERROR, exception.getMessage(), null);
				}
			});
		} catch (Exception e) {
			ExceptionLogger.log(e);
			listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
		}
	}

	/**
	 * Process the blogs list from the JSON
	 * 
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	protected List<TumblrBlogs> processBlogs(String json) throws JSONException {
		// Walks response.user.blogs. A missing level yields an empty list, not null or an error,
		// while a level present with the wrong JSON type throws JSONException.
		L.d("Blog response: %s", json);
		JSONObject jsonObject = new JSONObject(json);
		List<TumblrBlogs> blogList = new ArrayList<TumblrBlogs>();
		if (jsonObject.has("response")) {
			jsonObject = jsonObject.getJSONObject("response");
			if (jsonObject.has("user")) {
				jsonObject = jsonObject.getJSONObject("user");
				if (jsonObject.has("blogs")) {
					JSONArray blogs = jsonObject.getJSONArray("blogs");
					for (int i = 0; i < blogs.length(); i++) {
						final TumblrBlogs blog = (TumblrBlogs) mapJsonToObject(blogs.getJSONObject(i), new TumblrBlogs());
						blogList.add(blog);
					}
				}
			}
		}
		return blogList;
	}
	
	protected List<TumblrBlogs> processFollowing(String json) throws JSONException {
		// Like processBlogs, but the blogs array sits directly under response, as in the following
		// endpoint's reply.
		JSONObject jObj = new JSONObject(json);
		List<TumblrBlogs> blogList = new ArrayList<TumblrBlogs>();
		if (jObj.has("response")) {
			jObj = jObj.getJSONObject("response");
			if (jObj.has("blogs")) {
				JSONArray blogs = jObj.getJSONArray("blogs");
				for (int i = 0; i < blogs.length(); i++) {
					TumblrBlogs blog = (TumblrBlogs) mapJsonToObject(blogs.getJSONObject(i), new TumblrBlogs());
					blogList.add(blog);
				}
			}
		}
		return blogList;
	}

	@Override
	protected void processLoginBundle(Context context, Bundle values, final AuthorizeListener listener) {
		// Reads the token pair under the keys ACCESS_TOKEN and TOKEN_SECRET and installs it with
		// setAccount so getAppUser can use it. Only after the user loads is the account saved with
		// that user and success reported. The progress dialog is dismissed on both outcomes, and a
		// null Bundle reports onSuccess(false) with no dialog.
		L.d("values is null: %s", values == null);
		if (values != null) {
			final Dialog dialog = getProgressDialog(context);
			dialog.show();
			String accessToken = values.getString("ACCESS_TOKEN");
			String secretToken = values.getString("TOKEN_SECRET");
			setAccount(accessToken, secretToken);
			getAppUser(context, accessToken, secretToken, new UserListener() {
				@Override
				public void onSuccess(TumblrUser user) {
					L.d();
					saveAccount(accessToken, secretToken, user);
					listener.onSuccess(true);
					dismissDialog(dialog);
				}
				@Override
		        public void onFailure(int code, String source, Exception e) {
					L.d();
					listener.onFailure(code, source, e);
					dismissDialog(dialog);
		        }
			});
		} else {
			listener.onSuccess(false);
		}
	}

	/**
	 * The offset of the page after one that was asked for at the given offset (empty or null for
	 * the start) and held pageCount posts.
	 */
	protected static int nextOffset(String offset, int pageCount) {
		// nextOffset(null, 20) is 20 and nextOffset("40", 18) is 58. A non-numeric offset throws
		// NumberFormatException, which the paging callbacks catch and report as a failure.
		return (offset != null && offset.length() > 0 ? Integer.parseInt(offset) : 0) + pageCount;
	}

	protected List<TumblrPhoto> processPhoto(String json) throws Exception {
		// Invalid JSON raises JSONException here; the paging callbacks catch it and report a
		// failure.
		return processPhoto(new JSONObject(json));
	}

	protected List<TumblrPhoto> processPhoto(JSONObject jObj) throws JSONException {
		List<TumblrPhoto> photolists = new ArrayList<TumblrPhoto>();
		// (key = response) and (value = {posts: [item: ...]})
		if (jObj.has("response")) {
			jObj = jObj.getJSONObject("response");
			// liked_posts takes priority: a reply that has it uses that array, otherwise posts. No
			// response key, or an empty array, gives an empty list, which ends the paging loops.
			if (jObj.has("posts") || jObj.has("liked_posts")) {
				JSONArray posts;
				if (jObj.has("liked_posts")) {
					posts = jObj.getJSONArray("liked_posts");
				} else {
					posts = jObj.getJSONArray("posts");
				}
				for (int i = 0; i < posts.length(); i++) {
					photolists = getPhotolist(posts);
				}
			}
		}
		return photolists;
	}

	protected List<TumblrPhoto> processSearchPhoto(String json) throws JSONException {
		return processSearchPhoto(new JSONObject(json));
	}

	protected List<TumblrPhoto> processSearchPhoto(JSONObject jObj) throws JSONException {
		List<TumblrPhoto> results = new ArrayList<TumblrPhoto>();
		if (jObj.has("response")) {
			// The tagged endpoint puts the post array directly under response, so no posts key is
			// read. A response that is not an array throws JSONException.
			JSONArray posts = jObj.getJSONArray("response");
			results = getPhotolist(posts);
		}
		return results;
	}

	/**
	 * Parse the user details from the user info JSON
	 * 
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	protected TumblrUser processUser(String json) throws JSONException {
		L.d("Blog User response: %s", json);
		JSONObject jObj = new JSONObject(json);
		TumblrUser user = new TumblrUser();
		if (jObj.has("response")) {
			jObj = jObj.getJSONObject("response");
			if (jObj.has("user")) {
				jObj = jObj.getJSONObject("user");
				// The user's name is also used as its id. Missing fields fall back to an empty
				// string or 0, and a reply without response.user returns a TumblrUser with unset
				// fields instead of null.
				user.name = jObj.optString("name");
				user.id = user.name;
				user.likes = jObj.optInt("likes");
				user.following = jObj.optInt("following");
				user.defaultPostFormat = jObj.optString("default_post_format");
			}
		}
		return user;
	}

	/**
	 * Reloads the current user and reports whether the user name differs from the stored one.
	 */
	public void processUserDetail(Context context, final AuthorizeListener listener) {
		// Reports true when the freshly loaded name differs from the stored user's name. It
		// reports false when the names match or nobody is authenticated, and the stored user is
		// not replaced here.
		if (isAuthenticated()) {
			getAppUser(context, getAccessToken(), getTokenSecret(), new UserListener() {
				@Override
				public void onSuccess(TumblrUser user) {
					L.d();
					if (!TumblrPhotos.this.getUser().name.equals(user.name)) {
						listener.onSuccess(true);
					} else {
						listener.onSuccess(false);
					}
					L.d("new username - user.name: %s", user.name);
					L.d("old username - getUser().name: %s", TumblrPhotos.this.getUser().name);
				}
				@Override
		        public void onFailure(int code, String source, Exception e) {
					L.d();
					listener.onFailure(code, source, e);
		        }
			});
		} else {
			listener.onSuccess(false);
		}
	}
}
