/*
 * Wraps the Instagram v1 REST API for the app's PhotoAPI base class. Each call fills one of the
 * URL templates below with ids, the client id or the access token, queues a Runnable on mExecutor,
 * and sends the request through getJsonObject or getStringObject. The reply is parsed into
 * Instagram model objects and reported through a callback's onSuccess or onFailure with one of the
 * CODE_ values. All feed-style calls share the private getUsersFeed pager, which follows
 * pagination.next_url and gathers photos into one list until it reaches the requested count,
 * MAX_RESULT or the last page. Login runs createLoginFragment, then processLoginBundle stores the
 * token, then processUserDetail fetches and saves the logged-in profile.
 */
package dorrarix.photos.instagram;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.BooleanListener;
import dorrarix.photos.callback.PostCommentListener;
import dorrarix.photos.instagram.callback.CommentListener;
import dorrarix.photos.instagram.callback.LikesListener;
import dorrarix.photos.instagram.callback.LocationListener;
import dorrarix.photos.instagram.callback.PhotoListener;
import dorrarix.photos.instagram.callback.TagListener;
import dorrarix.photos.instagram.callback.UserListener;
import dorrarix.photos.instagram.callback.UsersListener;
import dorrarix.photos.instagram.model.InstagramAccount;
import dorrarix.photos.instagram.model.InstagramCaption;
import dorrarix.photos.instagram.model.InstagramComment;
import dorrarix.photos.instagram.model.InstagramComments;
import dorrarix.photos.instagram.model.InstagramImages;
import dorrarix.photos.instagram.model.InstagramImages.InstagramImage;
import dorrarix.photos.instagram.model.InstagramLikes;
import dorrarix.photos.instagram.model.InstagramLocation;
import dorrarix.photos.instagram.model.InstagramPhoto;
import dorrarix.photos.instagram.model.InstagramTag;
import dorrarix.photos.instagram.model.InstagramUser;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on PhotoAPI's isAuthenticated, getAccessToken, getUser, mExecutor and request helpers.
 * Methods that touch the network return void, so their results arrive only through the listener
 * passed in, after the queued task has run.
 */
public class InstagramPhotos extends PhotoAPI{

    /*
     * instance variables
     */
    protected String mClientId;
    /**
     * mClientId above goes to the login fragment and, as client_id, into the popular-media URL. It
     * is the only credential getMediaPopular sends when no user is logged in. mRedirectUri is used
     * only by createLoginFragment.
     */
    protected String mRedirectUri;

    /*
     * keys
     */

    public static final int DEFAULT_COUNT = 20;
    /**
     * DEFAULT_COUNT above is the photo count used when a caller gives none. MAX_RESULT is a hard
     * ceiling for the pager: once 500 or more photos have been collected, no further page is
     * requested, whatever count was asked for.
     */
    public static final int MAX_RESULT = 500;

    /**
     * Every endpoint template below is this root plus a path, built by string concatenation, so
     * the API version is set in this one place.
     */
    protected static final String BASE_URL = "https://api.instagram.com/v1";

    protected static final String LOCATIONS_URL = BASE_URL + "/locations";
    protected static final String MEDIA_URL = BASE_URL + "/media";
    protected static final String TAGS_URL = BASE_URL + "/tags";
    protected static final String USERS_URL = BASE_URL + "/users";

    /*
     * Locations
     */
    protected static final String LOCATIONS_MEDIA_RECENT_URL = LOCATIONS_URL + "/%s/media/recent?access_token=%s";
    /**
     * String.format fills the placeholders in order. The coordinates are doubles passed to %s,
     * which prints them through their string form, so latitude 40.5 becomes lat=40.5.
     */
    protected static final String SEARCH_LOCATIONS_URL = LOCATIONS_URL + "/search?lat=%s&lng=%s&access_token=%s";

    /*
     * Media
     */
    protected static final String MEDIA_POPULAR_URL = MEDIA_URL + "/popular?client_id=%s";
    /**
     * Templates that already hold a query string get extra parameters appended with '&' by their
     * callers, for example &count=20 or &max_timestamp=... after the access token.
     */
    protected static final String SEARCH_MEDIA_URL = MEDIA_URL + "/search?scope=public_content&lat=%s&lng=%s&access_token=%s";
    protected static final String GET_COMMENT_URL = MEDIA_URL + "/%s/comments?access_token=%s";
    /**
     * POST_COMMENT_URL and POST_LIKE_URL carry no token because postComment and postLike send it
     * as a form parameter. getLikeUsers reuses POST_LIKE_URL for a GET and therefore appends
     * '?access_token=' itself.
     */
    protected static final String POST_COMMENT_URL = MEDIA_URL + "/%s/comments";
    protected static final String POST_LIKE_URL = MEDIA_URL + "/%s/likes";
    /**
     * Unlike is sent as a DELETE with no parameter map, so its token has to travel in the query
     * string.
     */
    protected static final String POST_UNLIKE_URL = MEDIA_URL + "/%s/likes?access_token=%s";

    /*
     * Tags
     */
    protected static final String TAGS_MEDIA_RECENT_URL = TAGS_URL + "/%s/media/recent?access_token=%s";
    /**
     * Callers URL-encode the tag or query before it goes into these templates: getTagsMediaRecent
     * for the tag name and searchTag for the search term.
     */
    protected static final String TAGS_SEARCH_URL = TAGS_URL + "/search?q=%s&access_token=%s";

    /*
     * Users
     */

    protected static final String USER_INFO_URL = USERS_URL + "/%s/?access_token=%s";
    /**
     * USER_INFO_URL takes a user id and then a token, so "123" gives BASE_URL +
     * "/users/123/?access_token=" + token. USER_PROFILE_URL fills only the token and asks for
     * /users/self, the account the token belongs to.
     */
    protected static final String USER_PROFILE_URL = USERS_URL + "/self?access_token=%s";

    /**
     * The recent feed of any user id, used by getUsersRecentFeed. The self feed and the liked list
     * below take only the token.
     */
    protected static final String USERS_RECENT_FEED_URL = USERS_URL + "/%s/media/recent/?scope=public_content&access_token=%s";
    protected static final String USERS_SELF_FEED_URL = USERS_URL + "/self/media/recent/?access_token=%s";
    protected static final String USERS_SELF_LIKED_URL = USERS_URL + "/self/media/liked?scope=public_content&access_token=%s";

    protected static final String USERS_SEARCH_URL = USERS_URL + "/search?scope=public_content&q=%s&access_token=%s";

    /**
     * getFollowFeed chooses between these two with its isFollow flag: true uses the follows path,
     * false uses the followed-by path.
     */
    protected static final String USERS_FOLLOWED_BY_URL = USERS_URL + "/%s/followed-by?access_token=%s";
    protected static final String USERS_FOLLOW_URL = USERS_URL + "/%s/follows?access_token=%s";

    /**
     * GET_RELATIONSHIP is read by getRelationship. POST_RELATIONSHIP has no token because
     * postRelationship sends the token together with the action in the request body.
     */
    protected static final String GET_RELATIONSHIP = USERS_URL + "/%s/relationship?access_token=%s";
    protected static final String POST_RELATIONSHIP = USERS_URL + "/%s/relationship";

    /*
     * Error Code block
     */
    public static final int CODE_AUTH_ERROR = 1;
    /**
     * These values are the first argument of listener.onFailure. getLocationMediaRecent and the
     * three-argument getUser report an unauthenticated state with the literal code 10 and their
     * own message instead of CODE_AUTH_ERROR.
     */
    public static final int CODE_AUTH_CANCEL = 2;
    public static final int CODE_CONNECTION_ERROR = 3;
    public static final int CODE_WALL_POST_ERROR = 5;
    public static final int CODE_EXCEPTION = 4;
    public static final int CODE_URL_NULL = 6;

    /*
     * msg block
     */
    public static final String MSG_AUTH_ERROR = "Error in authentication";
    /**
     * These messages are paired with the codes above. Many error paths pass the exception or
     * VolleyError message instead, often prefixed with "" + so that a null message becomes the
     * text "null".
     */
    public static final String MSG_AUTH_CANCEL = "Authentication is cancel by user";
    public static final String MSG_CONNECTION_ERROR = "Connection Error in getting feed";
    public static final String MSG_WALL_POST_ERROR = "Error in wall post";
    public static final String MSG_URL_NULL = "Error, URL is null!";

    /**
     * constructor
     *
     * @param iphotoApp
     * @param account
     * @param clientId
     * @param redirectUri
     */
    public InstagramPhotos(PhotoApp iphotoApp, InstagramAccount account, String clientId, String redirectUri) {
        // The account goes to PhotoAPI. The client id and redirect URI are kept here for login and
        // for the popular feed.
        super(iphotoApp, account);
        mRedirectUri = redirectUri;
        mClientId = clientId;
    }

    /**
     * This implementation return Instagram LoginFragment
     */
    public LoginFragment createLoginFragment(Context context, AuthorizeListener listener) {
        // Wraps the caller's listener with PhotoAPI's createLoginListener, then hands it to the
        // fragment together with the stored client id and redirect URI.
        return new InstagramLoginFragment(mClientId, mRedirectUri, createLoginListener(context, listener));
    }

    /**
     * This implementation return account's user
     *
     * @see dorrarix.photos.base.PhotoAPI#getUser()
     */
    @Override
    public InstagramUser getUser() {
        // The cast requires the account's stored user to be an InstagramUser. Any other type
        // raises ClassCastException.
        return (InstagramUser) super.getUser();
    }

    /**
     * This implementation processing JsonObject
     *
     * @see dorrarix.photos.base.PhotoAPI#processLoginBundle(android.content.Context, android.os.Bundle, dorrarix.photos.callback.AuthorizeListener)
     */
    @Override
    protected void processLoginBundle(Context context, Bundle values, final AuthorizeListener listener) {
        // A null bundle means no token came back. This is reported as onSuccess(false), not
        // through onFailure.
        if (values != null) {
            // The dialog shown here is dismissed inside processUserDetail on both outcomes, so
            // showing and dismissing must stay paired across the two methods.
            final Dialog dialog = getProgressDialog(context);
            dialog.show();
            String token = values.getString("ACCESS_TOKEN");
            // The token is stored before processUserDetail runs, because that method builds its
            // request and saves the account from getAccessToken.
            setAccount(token);

            processUserDetail(context, listener, dialog);
        } else {
            // Error
            listener.onSuccess(false);
        }
    }

    /**
     * Queues a task that fetches the logged-in profile through getAppUser. On success it saves the
     * profile with the token through saveAccount and reports true. On failure it dismisses the
     * dialog first and forwards the code and message without an exception.
     */
    public void processUserDetail(final Context ctx, final AuthorizeListener listener, final Dialog dialog) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getAppUser(ctx, getAccessToken(), new UserListener() {
                    public void onSuccess(InstagramUser user) {
                        // saveAccount runs before the listener is told, and the debug line after
                        // it already reads the saved user back through getUser().
                        saveAccount(getAccessToken(), user);
                        L.d("user.toString(): %s", getUser().toString());
                        listener.onSuccess(true);
                        // On success the progress dialog is dismissed after the listener has
                        // run.
                        dismissDialog(dialog);
                    }

                    public void onFailure(int errorCode, String msg, Exception e) {
                        dismissDialog(dialog);
                        listener.onFailure(errorCode, msg, null);
                    }
                });
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * This is to get detail of current user
     *
     * @param ctx
     * @param listener
     */
    public void getAppUser(Context ctx, final String token, final UserListener listener) {
        L.d("storeCurrentUserDetails");
        // The token is a parameter rather than read from the account, so the profile can be
        // fetched before anything has been saved. The URL targets /users/self for whoever owns
        // that token.
        final String url = String.format(USER_PROFILE_URL, token);
        L.d("Current user url: %s", url);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The second argument is null, and the raw body text comes back as a String, which
                // processUser parses.
                getStringObject(url, null, new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null body is reported the same way as a Volley error:
                        // CODE_CONNECTION_ERROR with MSG_CONNECTION_ERROR and no exception.
                        if (response == null) {
                            listener.onFailure(CODE_CONNECTION_ERROR, MSG_CONNECTION_ERROR, null);
                        } else {
                            try {
                                // process the user
                                InstagramUser user = processUser(response);
                                listener.onSuccess(user);
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                            }
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailure(CODE_CONNECTION_ERROR, MSG_CONNECTION_ERROR, null);
                    }
                });

            }
        };
        mExecutor.execute(runnable);
    }



    /**
     * Continues a feed from a ready URL, for example a photo's nextUrl. A null or empty URL fails
     * at once with CODE_URL_NULL. Otherwise up to DEFAULT_COUNT (20) photos are collected,
     * possibly across pages.
     */
    public void getUsersFeed(final Context ctx, final PhotoListener listener, String url) {
        if (url == null || url.length() == 0) {
            listener.onFailure(CODE_URL_NULL, MSG_URL_NULL, null);
        } else {
            //default count 20
            getUsersFeed(ctx, listener, url, this.DEFAULT_COUNT);
        }
    }

    /**
     * Starts the pager with a new empty accumulator. The count limits the total collected across
     * pages, not the size of each page.
     */
    public void getUsersFeed(final Context ctx, final PhotoListener listener, String url, int count) {
        getUsersFeed(ctx, listener, count, url, new ArrayList<InstagramPhoto>());
    }

    /**
     * Builds the logged-in user's own feed URL inside the queued task and appends count, max_id
     * and min_id only when they are set. For example, count 10 and maxId "55" give
     * USERS_SELF_FEED_URL + "&count=10&max_id=55".
     */
    public void getUsersFeed(final Context ctx, final PhotoListener listener, final String maxId, final String minId, final int count) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    String url = String.format(USERS_SELF_FEED_URL, getAccessToken());
                    // A count of zero or less leaves the parameter off. The pager then makes no
                    // request at all, because an empty list is not smaller than that count, so the
                    // listener receives an empty list.
                    if (count > 0) {
                        url += "&count=" + count;
                    }
                    if (maxId != null && maxId.length() > 0) {
                        url += "&max_id=" + maxId;
                    }
                    if (minId != null && minId.length() > 0) {
                        url += "&min_id=" + minId;
                    }
                    getUsersFeed(ctx, listener, url, count);
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Defaults to no timestamp bounds and DEFAULT_COUNT photos.
     */
    public void getLocationMediaRecent(Context ctx, String locationID, PhotoListener listener) {
        getLocationMediaRecent(ctx, locationID, listener, null, null, DEFAULT_COUNT);
    }

    /**
     * Checks authentication on the calling thread, then pages through the location's recent media
     * with optional max_timestamp and min_timestamp bounds. No &count is added to the URL here, so
     * count only limits how many photos the pager gathers before it stops.
     */
    public void getLocationMediaRecent(final Context ctx, final String locationID, final PhotoListener listener, String maxTimeStamp, String minTimeStamp, int count) {
        if (isAuthenticated()) {
            String url = String.format(LOCATIONS_MEDIA_RECENT_URL, locationID, getAccessToken());
            if (maxTimeStamp != null && maxTimeStamp.length() > 0) {
                url += "&max_timestamp=" + maxTimeStamp;
            }
            if (minTimeStamp != null && minTimeStamp.length() > 0) {
                url += "&min_timestamp=" + minTimeStamp;
            }
            getUsersFeed(ctx, listener, count, url, new ArrayList<InstagramPhoto>());
        } else {
            listener.onFailure(10, "User is not authenticated", null);
        }
    }

    /**
     * Shortcut for the self feed with no id bounds. A count of 0 returns an empty list, as traced
     * above.
     */
    public void getUsersFeed(final Context ctx, final int count, final PhotoListener listener) {
        getUsersFeed(ctx, listener, null, null, count);
    }

    /**
     * Shortcut for the liked list starting from the newest like, with no max_like_id.
     */
    public void getUsersLikedPhotos(Context ctx, int count, PhotoListener listener) {
        getUsersLikedPhotos(ctx, listener, null, count);
    }

    /**
     * client_id is always sent, so the popular feed can be fetched without a login. The access
     * token is appended with '&' only when a user is authenticated.
     */
    public void getMediaPopular(final Context ctx, final PhotoListener listener) {
        String url = String.format(MEDIA_POPULAR_URL, mClientId);
        if (isAuthenticated()) {
            url += "&access_token=" + getAccessToken();
        }
        getMediaPopular(ctx, listener, url);
    }

    /**
     * Fetches exactly one page and does not follow pagination. Each photo still carries the page's
     * nextUrl from processPhotos, and a caller can pass that back into this method or the
     * url-taking getUsersFeed to go on.
     */
    public void getMediaPopular(final Context ctx, final PhotoListener listener, final String url) {
        L.d("url: %s", url);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (url != null && url.length() > 0) {
                    getJsonObject(url, new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                List<InstagramPhoto> photoList = processPhotos(response);
                                listener.onSuccess(photoList);
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a Volley failure the error's own message is forwarded. It may be
                            // null.
                            listener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                        }
                    });
                } else {
                    listener.onFailure(CODE_URL_NULL, MSG_URL_NULL, null);
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Pager shared by all feed-style methods. Each call queues one task, and that task fetches
     * mUrl only while the list is smaller than both count and MAX_RESULT. It then appends the
     * page's photos and calls itself with the page's next_url, passing the same totalPhotos list
     * along, so every page lands in one list that goes to onSuccess once. Example: with count 30
     * and pages of 20, the list holds 20 after page one and 40 after page two, and the third task
     * stops and returns all 40. The result can therefore exceed count by up to one page.
     */
    private void getUsersFeed(final Context ctx, final PhotoListener listener, final int count, String url, final List<InstagramPhoto> totalPhotos) {
        L.d("url: %s", url);
        // The URL is copied into a final local so that the anonymous task can capture it.
        final String mUrl = url;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A null URL also ends the chain with whatever has been collected. A first call
                // with a null URL therefore succeeds with an empty list instead of failing.
                if (mUrl != null && totalPhotos.size() < count && totalPhotos.size() < MAX_RESULT) {
                    getJsonObject(mUrl, new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // next_url is read before the photos are parsed. If parsing
                                // throws, the listener gets onFailure and never receives the
                                // photos gathered from earlier pages.
                                String nextUrl = getNextUrl(response);
                                List<InstagramPhoto> photoList = processPhotos(response);
                                L.d("photoList.size(): %s", photoList.size());
                                for (InstagramPhoto instagramPhoto : photoList) {
                                    totalPhotos.add(instagramPhoto);
                                }
                                // No next_url marks the last page, so the results are delivered
                                // here. The else branch below is reached only when count,
                                // MAX_RESULT or a null URL stops the chain first.
                                if (nextUrl == null) {
                                    listener.onSuccess(totalPhotos);
                                } else {
                                    // Each further page is fetched by a new task queued through
                                    // this same method, not by a loop, and totalPhotos is shared
                                    // by all of them.
                                    getUsersFeed(ctx, listener, count, nextUrl, totalPhotos);
                                }
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                                return;
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A Volley error anywhere in the chain is reported as CODE_EXCEPTION,
                            // not CODE_CONNECTION_ERROR. Photos from earlier pages are not
                            // delivered.
                            listener.onFailure(CODE_EXCEPTION, error.getMessage(), null);
                        }
                    });
                } else {
                    L.d("Total -  totalPhotos.size(): %s", totalPhotos.size());
                    listener.onSuccess(totalPhotos);
                }
            }
        };

        mExecutor.execute(runnable);
    }

    /**
     * Uses the stored token only after isAuthenticated succeeds. The explicit-token overloads skip
     * this check.
     */
    public void getTagsMediaRecent(Context ctx, String tagName, int count, PhotoListener listener) {
        if (isAuthenticated()) {
            getTagsMediaRecent(ctx, tagName, listener, count, getAccessToken());
        } else {
            listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
        }
    }


    /**
     * The getTagsMediaRecent overloads differ in argument order. Overloads that take a tag name
     * build the URL; overloads that take a ready URL go straight to the pager.
     */
    public void getTagsMediaRecent(Context ctx, String tagName, int count, String accessToken, PhotoListener listener) {
        getTagsMediaRecent(ctx, tagName, listener, count, accessToken);
    }

    /**
     * Takes a ready URL, such as a photo's nextUrl, and pages onward from it.
     */
    public void getTagsMediaRecent(Context ctx, PhotoListener listener, String url, int count) {
        getTagsMediaRecent(ctx, listener, count, url);
    }

    /**
     * Strips a leading '#', URL-encodes the tag, and appends &count only for a positive count.
     * String.replace removes every '#', so "#a#b" becomes "ab". URLEncoder turns a space into '+',
     * so "new york" is sent as "new+york".
     */
    public void getTagsMediaRecent(Context ctx, String mTagName, PhotoListener listener, int count, String accessToken) {
        //trim the # if it's there
        if(!mTagName.isEmpty() && mTagName != null && mTagName.charAt(0) == '#')
            mTagName = mTagName.replace("#", "");
        try {
            // If UTF-8 is reported as unsupported, the exception is logged and the name is used
            // unencoded.
            mTagName = URLEncoder.encode(mTagName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ExceptionLogger.log(e);
        }
        String url = String.format(TAGS_MEDIA_RECENT_URL, mTagName, accessToken);
        if (count > 0) {
            url += "&count=" + count;
        }
        L.d("url: %s", url);
        getTagsMediaRecent(ctx, listener, count, url);
    }

    /**
     * Runs the pager with a fresh accumulator. count is both the pager limit and, when positive,
     * the URL's count parameter.
     */
    public void getTagsMediaRecent(final Context ctx, final PhotoListener listener, final int count, String url) {
        getUsersFeed(ctx, listener, count, url, new ArrayList<InstagramPhoto>());
    }

    /**
     * Passes a distance of -1, which the full overload treats as no distance parameter.
     */
    public void getSearchMedia(Context ctx, double latitude, double longitude, PhotoListener listener, String maxTimestamp, int count, String minTimestamp) {
        getSearchMedia(ctx, latitude, longitude, listener, maxTimestamp, count, minTimestamp, -1);
    }

    /**
     * Reads the token through getAccessToken without checking isAuthenticated first.
     */
    public void getSearchMedia(Context ctx, double latitude, double longitude, PhotoListener listener,String maxTimestamp, int count, String minTimestamp, int distance) {
        getSearchMedia(ctx, latitude, longitude, listener, maxTimestamp, count, minTimestamp, distance, getAccessToken());
    }

    /**
     * Example: latitude 51.5 and longitude -0.12 produce lat=51.5&lng=-0.12. Each timestamp bound
     * is appended only when non-empty. A distance of 0 or more is sent; only negative values leave
     * it off. count limits the pager but is not added to the URL.
     */
    public void getSearchMedia(final Context ctx, final double latitude, final double longitude, final PhotoListener listener, String maxTimestamp, final int count, String minTimestamp, int distance, String accessToken) {
        String url = String.format(SEARCH_MEDIA_URL, latitude, longitude, accessToken);
        if (maxTimestamp != null && maxTimestamp.length() > 0) {
            url += "&max_timestamp=" + maxTimestamp;
        }
        if (minTimestamp != null && minTimestamp.length() > 0) {
            url += "&min_timestamp=" + minTimestamp;
        }
        if (distance > -1) {
            url += "&distance=" + distance;
        }
        L.d("url: %s", url);
        getUsersFeed(ctx, listener, count, url, new ArrayList<InstagramPhoto>());
    }

    /**
     * This overload takes the shared dorrarix.photos.callback.UserListener, not the Instagram
     * UserListener imported above. When the user is not authenticated it reports code 10 with an
     * exception carrying MSG_AUTH_ERROR.
     */
    public void getUser(final Context ctx, final dorrarix.photos.callback.UserListener listener, String userID) {
        if (isAuthenticated()) {
            getUser(ctx, listener, userID, getAccessToken());
        } else {
            listener.onFailure(10, "User is not authenticated", new Exception(MSG_AUTH_ERROR));
        }
    }

    /**
     * Fetches any user by id, then converts the parsed InstagramUser into the app-wide User model
     * before calling back. Unlike getAppUser, its failures pass the exception or VolleyError on to
     * the listener.
     */
    public void getUser(final Context ctx, final dorrarix.photos.callback.UserListener userListener, String userID, final String accessToken) {
        L.d();
        final String url = String.format(USER_INFO_URL, userID, accessToken);
        L.d("url: %s", url);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getStringObject(url, null, new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response == null) {
                            userListener.onFailure(CODE_CONNECTION_ERROR, MSG_CONNECTION_ERROR, new Exception(MSG_AUTH_ERROR));
                        } else {
                            try {
                                InstagramUser user = processUser(response);
                                // The conversion is inside the try, so an exception from the User
                                // constructor is also reported as CODE_EXCEPTION.
                                User dorrarixUser = new User(user);
                                userListener.onSuccess(dorrarixUser);
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                userListener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), e);
                            }
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        userListener.onFailure(CODE_CONNECTION_ERROR, MSG_CONNECTION_ERROR, error);
                    }
                });

            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * The default count is written as the literal 20, the same value as DEFAULT_COUNT.
     */
    public void getUsersRecentFeed(Context ctx, String userID, PhotoListener listener) {
        getUsersRecentFeed(ctx, userID, listener, 20);
    }

    /**
     * Checks authentication, then requests the feed with no id or timestamp bounds.
     */
    public void getUsersRecentFeed(Context ctx, String userID, PhotoListener listener, int count) {
        if (isAuthenticated()) {
            getUsersRecentFeed(ctx, userID, listener, null, null, null, null, count, getAccessToken());
        } else {
            listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
        }
    }

    /**
     * The explicit-token variants skip the isAuthenticated check and use the token as given.
     */
    public void getUsersRecentFeed(Context ctx, String userID, String accessToken, int count, PhotoListener listener) {
        getUsersRecentFeed(ctx, userID, listener, null, null, null, null, count, accessToken);
    }

    public void getUsersRecentFeed(Context ctx, String userID, String accessToken, PhotoListener listener) {
        getUsersRecentFeed(ctx, userID, accessToken, 20, listener);
    }

    /**
     * Appends each non-empty bound in a fixed order: count, max_id, min_id, max_timestamp,
     * min_timestamp. For example, count 5 and minId "9" add &count=5&min_id=9.
     */
    public void getUsersRecentFeed(final Context ctx, final String userID, final PhotoListener listener, String maxId, String minId, String maxTimeStamp, String minTimeStamp, final int count, String accessToken) {
        String url = String.format(USERS_RECENT_FEED_URL, userID, accessToken);
        if (count > 0) {
            url += "&count=" + count;
        }
        if (maxId != null && maxId.length() > 0) {
            url += "&max_id=" + maxId;
        }
        if (minId != null && minId.length() > 0) {
            url += "&min_id=" + minId;
        }
        if (maxTimeStamp != null && maxTimeStamp.length() > 0) {
            url += "&max_timestamp=" + maxTimeStamp;
        }
        if (minTimeStamp != null && minTimeStamp.length() > 0) {
            url += "&min_timestamp=" + minTimeStamp;
        }
        L.d("url: %s", url);
        getUsersFeed(ctx, listener, count, url, new ArrayList<InstagramPhoto>());
    }

    /**
     * Liked media page by max_like_id rather than max_id. The finished URL goes to the url-taking
     * getUsersFeed, which runs the pager with this same count.
     */
    public void getUsersLikedPhotos(final Context ctx, final PhotoListener listener, final String maxLikedID, final int count) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    String url = String.format(USERS_SELF_LIKED_URL, getAccessToken());
                    if (count > 0) {
                        url += "&count=" + count;
                    }
                    if (maxLikedID != null && maxLikedID.length() > 0) {
                        url += "&max_like_id=" + maxLikedID;
                    }
                    getUsersFeed(ctx, listener, url, count);
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Pages from a ready liked-media URL, such as a photo's nextUrl, with a fresh accumulator.
     */
    public void getUsersLikedPhotos(final Context ctx, final PhotoListener listener, final int count, String url) {
        getUsersFeed(ctx, listener, count, url, new ArrayList<InstagramPhoto>());
    }

    /**
     * Makes a single request with no paging, so only the first page of followed or following users
     * comes back, parsed by processFollowFeed. The user id is placed into the URL unencoded.
     */
    public void getFollowFeed(Context ctx, final UsersListener listener, final boolean isFollow, final String UserID) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    String url;
                    if (isFollow) {
                        url = String.format(USERS_FOLLOW_URL, UserID, getAccessToken());
                    } else {
                        url = String.format(USERS_FOLLOWED_BY_URL, UserID, getAccessToken());
                    }
                    L.d("url: %s", url);
                    getJsonObject(url, new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                List<InstagramUser> usersList = processFollowFeed(response);
                                listener.onSuccess(usersList);
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                        }
                    });

                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * The URL and token are built on the calling thread before the task is queued. The outer try
     * catches exceptions thrown while issuing the request; the inner one catches exceptions thrown
     * while reading the reply.
     */
    public void getRelationship(Context ctx, String userID, final BooleanListener listener) {
        final String url = String.format(GET_RELATIONSHIP, userID, getAccessToken());
        L.d("url: %s", url);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    getJsonObject(url, new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Defaults to false, so a reply without data or outgoing_status means
                            // not following. Any outgoing_status text containing "follows" counts
                            // as true: "follows" gives true and "none" gives false.
                            boolean isRelated = false;
                            try {
                                if (response.has("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    if (data.has("outgoing_status")) {
                                        String str = data.getString("outgoing_status");
                                        if (str.contains("follows")) {
                                            isRelated = true;
                                        }

                                    }
                                }
                                listener.onSuccess(isRelated);
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                        }
                    });

                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Sends access_token and text as POST form parameters. The token is read inside the task, when
     * the request is built.
     */
    public void postComment(Context ctx, String mediaID, final String messageToPost, final PostCommentListener listener) {
        final String url = String.format(POST_COMMENT_URL, mediaID);
        L.d("url: %s", url);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String accessToken = getAccessToken();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("access_token", accessToken);
                    params.put("text", messageToPost);
                    getStringObject(Method.POST, url, null, params, new Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                L.d("response: %s", response);
                                JSONObject respJson = new JSONObject(response);
                                // onSuccess is called only when the reply holds a data object, and
                                // it passes that object's id. A reply without an id throws and is
                                // reported as CODE_EXCEPTION.
                                if (respJson.has("data")) {
                                    JSONObject respData = respJson.getJSONObject("data");
                                    listener.onSuccess(true, respData.getString("id"));
                                }
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "Exception while processing", e);
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed request is reported as onSuccess(false, "") rather than
                            // through onFailure, so callers must check the boolean.
                            listener.onSuccess(false, "");
                        }
                    });
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                }
            }
        };
        mExecutor.execute(runnable);

    }

    /**
     * Checks authentication inside the task, then fetches the comments on one media item in a
     * single request.
     */
    public void getComments(Context ctx, final String mediaID, final CommentListener listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    String url = String.format(GET_COMMENT_URL, mediaID, getAccessToken());
                    L.d("url: %s", url);
                    getJsonObject(url, new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // processComment reads the reply's top-level data array. The same
                                // parser reads the comments block inside each photo in
                                // processComments.
                                ArrayList<InstagramComment> commentList = processComment(response);
                                listener.onSuccess(commentList);
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                        }
                    });
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Success is judged from meta.code in the body, not from the HTTP status: LikeResponse(true)
     * is sent only when getResponseCode returns 200.
     */
    public void postLike(Context ctx, String mediaID, final LikesListener listener) {
        final String url = String.format(POST_LIKE_URL, mediaID);
        L.d("url: %s", url);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String accessToken = getAccessToken();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("access_token", accessToken);
                    getStringObject(Method.POST, url, null, params, new Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            L.d("response: %s", response);
                            int responseCode = getResponseCode(response);
                            L.d("responseCode: %s", responseCode);
                            listener.LikeResponse(responseCode == 200);
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ExceptionLogger.log(error);
                            listener.onFailure(CODE_EXCEPTION, "" + error.getMessage(), null);
                        }
                    });
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * The token is read on the calling thread when the URL is formatted, because the DELETE
     * carries no parameters. As with likes, only a meta.code of 200 counts as success.
     */
    public void postUnLike(Context ctx, String mediaID, final LikesListener listener) {
        final String url = String.format(POST_UNLIKE_URL, mediaID, getAccessToken());
        L.d("url: %s", url);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getStringObject(Method.DELETE, url, null, null, new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        L.d("response: %s", response);
                        int responseCode = getResponseCode(response);
                        L.d("responseCode: %s", responseCode);
                        listener.LikeResponse(responseCode == 200);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ExceptionLogger.log(error);
                        listener.onFailure(CODE_EXCEPTION, "" + error.getMessage(), null);
                    }
                });
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * The mediaID argument fills the single placeholder of POST_RELATIONSHIP, between /users/ and
     * /relationship. The action string is sent unchanged next to the token.
     */
    public void postRelationship(Context ctx, String mediaID, final String action, final BooleanListener listener) {
        final String url = String.format(POST_RELATIONSHIP, mediaID);
        L.d("url: %s", url);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("access_token", getAccessToken());
                    params.put("action", action);
                    getStringObject(Method.POST, url, null, params, new Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            L.d("response: %s", response);
                            int responseCode = getResponseCode(response);
                            L.d("responseCode: %s", responseCode);
                            // Any code other than 200, including -1 for an empty or unparsable
                            // body, is reported as false.
                            listener.onSuccess(responseCode == 200);
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ExceptionLogger.log(error);
                            listener.onFailure(CODE_EXCEPTION, "" + error.getMessage(), null);
                        }
                    });
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Lists the users who liked one media item in a single request, parsed by processUsers.
     */
    public void getLikeUsers(Context ctx, final UsersListener listener, final String mediaID) {
        L.d();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    String url = String.format(POST_LIKE_URL, mediaID);
                    // POST_LIKE_URL has no query string, so the token starts one with '?' rather
                    // than '&'.
                    url += "?access_token=" + getAccessToken();
                    L.d("url: %s", url);
                    getJsonObject(url, new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                List<InstagramUser> usersList = processUsers(response);
                                listener.onSuccess(usersList);
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onFailure(CODE_EXCEPTION, error.getMessage(), null);
                        }
                    });
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Encodes the tag inside the queued task. If encoding is reported as unsupported, the raw tag
     * is used. The results are parsed by processSearchTag.
     */
    public void searchTag(Context ctx, final String tag, final TagListener listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    String encodedTag = tag;
                    try {
                        encodedTag = URLEncoder.encode(tag, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        ExceptionLogger.log(e);
                    }
                    String url = String.format(TAGS_SEARCH_URL, encodedTag, getAccessToken());
                    L.d("url: %s", url);
                    getJsonObject(url, new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                List<InstagramTag> tags = processSearchTag(response);
                                listener.onSuccess(tags);
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                        }
                    });
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Checks authentication and asks for 20 results with the stored token.
     */
    public void searchUser(Context ctx, String userName, UsersListener listener) {
        if (isAuthenticated()) {
            searchUser(ctx, userName, listener, 20, getAccessToken());
        } else {
            listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
        }

    }

    public void searchUser(final Context ctx, String userName, final UsersListener listener, int count, String accessToken) {
        try {
            // The search query is URL-encoded before formatting so that spaces and symbols survive
            // in the query string. The tag search in searchTag encodes the tag the same way.
            userName = URLEncoder.encode(userName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ExceptionLogger.log(e);
        }
        // A count of 20 gives &count=20. Zero or a negative count leaves the parameter off.
        String url = String.format(USERS_SEARCH_URL, userName, accessToken);
        if (count > 0) {
            url += "&count=" + count;
        }
        L.d("url: %s", url);
        final String mURL = url;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getJsonObject(mURL, new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            List<InstagramUser> searchUserList = processSearchUser(response);
                            listener.onSuccess(searchUserList);
                        } catch (Exception e) {
                            listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                    }
                });
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Explicit-token variant with the default of 20 results and no authentication check.
     */
    public void searchUser(Context ctx, String userName, UsersListener listener, String accessToken) {
        searchUser(ctx, userName, listener, 20, accessToken);
    }

    /**
     * Checks authentication inside the task, then searches for locations around the coordinates in
     * a single request, parsed by processLocationSearch.
     */
    public void searchLocation(Context ctx, final double latitude, final double longitude, final LocationListener listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    String url = String.format(SEARCH_LOCATIONS_URL, latitude, longitude, getAccessToken());
                    L.d("url: %s", url);
                    getJsonObject(url, new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                List<InstagramLocation> ResLoc = processLocationSearch(response);
                                listener.onSuccess(ResLoc);
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                        }
                    });
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Any parse failure yields null, which the pager treats as the last page.
     */
    protected String getNextUrl(String response) {
        String url = null;
        try {
            JSONObject respJson = new JSONObject(response);
            url = getNextUrl(respJson);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            url = null;
        }
        return url;
    }

    /**
     * A pagination value that is not a JSON object, a missing pagination key and any exception all
     * yield null.
     */
    protected String getNextUrl(JSONObject response) {
        String nextUrl = null;
        try {
            if (response.has("pagination")) {
                Object nextUrlObj = response.get("pagination");
                if (nextUrlObj instanceof JSONObject) {
                    JSONObject nextUrlJson = (JSONObject) nextUrlObj;
                    if (nextUrlJson.has("next_url") && !nextUrlJson.isNull("next_url")) {
                        // next_url is read only when present and not a JSON null, so a JSON null
                        // ends the paging.
                        nextUrl = nextUrlJson.optString("next_url");
                    }
                }
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        return nextUrl;
    }

    /**
     * Reads meta.code from a JSON body, so {"meta":{"code":200}} gives 200. An empty body, a body
     * without meta or code, or text that is not JSON gives -1.
     */
    protected int getResponseCode(String response) {
        int responseCode = -1;
        if (TextUtils.isEmpty(response)) {
            return responseCode;
        } else {
            try {
                JSONObject resJson = new JSONObject(response);
                if (resJson.has("meta")) {
                    JSONObject resJsonMeta = resJson.getJSONObject("meta");
                    if (resJsonMeta.has("code")) {
                        responseCode = resJsonMeta.getInt("code");
                    }
                }
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
            return responseCode;
        }
    }

    /**
     * Parses the text and delegates to the JSONObject overload. Malformed JSON throws to the
     * caller.
     */
    protected List<InstagramPhoto> processPhotos(String response) throws Exception {
        JSONObject resptJson = new JSONObject(response);
        return processPhotos(resptJson);
    }

    /**
     * Turns each element of the data array into an InstagramPhoto. created_time, id and link are
     * read with getString, so a missing key throws and fails the whole page. comments, likes,
     * images, caption and user are optional and are skipped when they are absent or JSON null.
     */
    protected List<InstagramPhoto> processPhotos(JSONObject response) throws Exception {
        List<InstagramPhoto> photos = new ArrayList<InstagramPhoto>();
        String nextUrl = null;
        // The page's next_url is copied into every photo below, so any photo can serve as the
        // starting point for fetching the following page.
        if (response.has("pagination")) {
            JSONObject pagination = response.getJSONObject("pagination");
            if (pagination.has("next_url")) {
                nextUrl = pagination.getString("next_url");
                L.d("nextUrl: %s", nextUrl);
            }
        }

        if (response.has("data")) {
            Object data = response.get("data");
            // A data value that is not an array, for example a single object, yields an empty
            // list.
            if (data instanceof JSONArray) {
                JSONArray dataArray = (JSONArray) data;
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataJSonObject = dataArray.getJSONObject(i);
                    InstagramPhoto photo = new InstagramPhoto();
                    if (dataJSonObject != null) {
                        photo.created_time = dataJSonObject.getString("created_time");
                        photo.id = dataJSonObject.getString("id");
                        photo.link = dataJSonObject.getString("link");
                        if (dataJSonObject.has("comments") && !dataJSonObject.isNull("comments")) {
                            InstagramComments comment = processComments(dataJSonObject.getJSONObject("comments"));
                            photo.comment = comment;
                        }
                        if (dataJSonObject.has("likes") && !dataJSonObject.isNull("likes")) {
                            photo.likes = processLike(dataJSonObject.getJSONObject("likes"));
                        }
                        if (dataJSonObject.has("images") && !dataJSonObject.isNull("images")) {
                            photo.images = processImage(dataJSonObject.getJSONObject("images"));
                        }
                        if (dataJSonObject.has("caption") && !dataJSonObject.isNull("caption")) {
                            JSONObject caption = dataJSonObject.getJSONObject("caption");
                            // The caption's author is built from its from object and attached
                            // first; mapJsonToObject then fills the rest of the caption from the
                            // same JSON. A caption without from throws.
                            if (caption != null) {
                                InstagramCaption instagramCaption = new InstagramCaption();
                                InstagramUser instagramUser = new InstagramUser();
                                instagramCaption.user = (InstagramUser) mapJsonToObject(caption.getJSONObject("from"), instagramUser);
                                InstagramCaption j = (InstagramCaption) mapJsonToObject(caption, instagramCaption);
                                photo.caption = j;
                            }
                        }
                        if (dataJSonObject.has("user") && !dataJSonObject.isNull("user")) {
                            InstagramUser instagramUser = (InstagramUser) mapJsonToObject(dataJSonObject.getJSONObject("user"), new InstagramUser());
                            photo.user = instagramUser;
                        }
                        // When the logged-in user has liked the photo, that user, taken from
                        // getUser(), is added to the like list. An empty InstagramLikes is created
                        // first if the reply had no likes block.
                        if (dataJSonObject.has("user_has_liked") && dataJSonObject.getBoolean("user_has_liked")) {
                            if (photo.likes == null) {
                                photo.likes = new InstagramLikes();
                            }
                            photo.likes.likeUser.add(getUser());
                        }
                        photo.nextUrl = nextUrl;

                        photos.add(photo);
                    }
                }

            }
        }
        return photos;

    }

    /**
     * count is read with optString, so a missing count becomes an empty string instead of an
     * error. The comments come from this block's own data array.
     */
    protected InstagramComments processComments(JSONObject comment) throws JSONException {
        InstagramComments instagramComments = new InstagramComments();
        instagramComments.count = comment.optString("count");
        instagramComments.data = processComment(comment);

        return instagramComments;
    }

    /**
     * A data value that is not an array yields an empty list. Each comment must hold a from
     * object, because getJSONObject throws otherwise and the whole parse fails.
     */
    protected ArrayList<InstagramComment> processComment(JSONObject response) throws JSONException {
        ArrayList<InstagramComment> commentList = new ArrayList<InstagramComment>();
        if (response.has("data")) {
            Object dataObj = response.get("data");
            if (dataObj instanceof JSONArray) {
                JSONArray dataArray = (JSONArray) dataObj;
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataJson = dataArray.getJSONObject(i);
                    InstagramComment instagramComment = new InstagramComment();
                    InstagramUser instagramUser = new InstagramUser();
                    instagramComment.from = (InstagramUser) mapJsonToObject(dataJson.getJSONObject("from"), instagramUser);
                    InstagramComment inst = (InstagramComment) mapJsonToObject(dataJson, instagramComment);
                    commentList.add(inst);
                }
            }
        }
        return commentList;
    }

    /**
     * count comes from optString as with comments. Each entry of data becomes an InstagramUser
     * through mapJsonToObject, and a non-array data value leaves likeUser as it was created.
     */
    protected InstagramLikes processLike(JSONObject like) throws JSONException {
        InstagramLikes instagramLikes = new InstagramLikes();
        instagramLikes.count = like.optString("count");
        if (like.has("data")) {
            Object Data = like.get("data");
            if (Data instanceof JSONArray) {
                JSONArray arrayData = (JSONArray) Data;
                for (int i = 0; i < arrayData.length(); i++) {
                    JSONObject arrayData1 = arrayData.getJSONObject(i);
                    InstagramUser instagramUser = (InstagramUser) mapJsonToObject(arrayData1, new InstagramUser());
                    instagramLikes.likeUser.add(instagramUser);
                }
            }
        }
        return instagramLikes;
    }

    /**
     * All three sizes, low_resolution, thumbnail and standard_resolution, must be present, because
     * getJSONObject throws on a missing key and the enclosing photo page fails. A null argument
     * returns null.
     */
    protected InstagramImages processImage(JSONObject images) throws Exception {
        InstagramImages iimages = null;
        if (images != null) {
            iimages = new InstagramImages();

            InstagramImage standardImage = (InstagramImage) mapJsonToObject(images.getJSONObject("low_resolution"), new InstagramImage());
            iimages.lowResolution = standardImage;
            InstagramImage thumbnail = (InstagramImage) mapJsonToObject(images.getJSONObject("thumbnail"), new InstagramImage());
            iimages.thumbnail = thumbnail;
            InstagramImage standardResolutionJsonObject = (InstagramImage) mapJsonToObject(images.getJSONObject("standard_resolution"), new InstagramImage());
            iimages.standardResolution = standardResolutionJsonObject;
        }
        return iimages;
    }

    /**
     * If data is missing or is not an object, an empty InstagramUser is returned rather than null,
     * so callers always receive an object. Malformed text throws JSONException.
     */
    protected InstagramUser processUser(String response) throws JSONException {
        JSONObject respJson = new JSONObject(response);
        InstagramUser instagramUser = new InstagramUser();
        if (respJson.has("data")) {
            Object userObj = respJson.get("data");
            if (userObj instanceof JSONObject) {
                JSONObject userJson = (JSONObject) userObj;
                instagramUser = (InstagramUser) mapJsonToObject(userJson, instagramUser);
            }
        }
        return instagramUser;
    }

    /**
     * Maps each element of the data array to an InstagramUser. A missing or non-array data value
     * gives an empty list.
     */
    protected List<InstagramUser> processFollowFeed(JSONObject response) throws JSONException {
        List<InstagramUser> followFeeds = new ArrayList<InstagramUser>();
        if (response.has("data")) {
            Object data = response.get("data");
            if (data instanceof JSONArray) {
                JSONArray dataArray = (JSONArray) data;
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataJSonObject = dataArray.getJSONObject(i);
                    InstagramUser commentUser = new InstagramUser();
                    commentUser = (InstagramUser) mapJsonToObject(dataJSonObject, commentUser);
                    followFeeds.add(commentUser);
                }
            }
        }
        return followFeeds;
    }

    /**
     * Parses the text and delegates to the JSONObject overload.
     */
    protected List<InstagramUser> processFollowFeed(String response) throws JSONException {
        JSONObject resptJson = new JSONObject(response);
        return processFollowFeed(resptJson);
    }

    /**
     * Parses the text and delegates to the JSONObject overload.
     */
    protected List<InstagramLocation> processLocationSearch(String response) throws JSONException {
        JSONObject respJson = new JSONObject(response);
        return processLocationSearch(respJson);
    }

    /**
     * id, name, latitude and longitude are all read with getString, so a location missing any of
     * them fails the whole search. Numeric coordinates come back in string form through
     * getString's coercion.
     */
    protected List<InstagramLocation> processLocationSearch(JSONObject respJson) throws JSONException {
        List<InstagramLocation> instagramLocationList = new ArrayList<InstagramLocation>();
        if (respJson.has("data")) {
            Object locationrespjsonobj = respJson.get("data");
            if (locationrespjsonobj instanceof JSONArray) {
                JSONArray locationresparray = (JSONArray) locationrespjsonobj;
                for (int i = 0; i < locationresparray.length(); i++) {
                    JSONObject locationrespjsonobject = locationresparray.getJSONObject(i);
                    InstagramLocation Instlocation = new InstagramLocation();
                    Instlocation.id = locationrespjsonobject.getString("id");
                    Instlocation.name = locationrespjsonobject.getString("name");
                    Instlocation.latitude = locationrespjsonobject.getString("latitude");
                    Instlocation.longitude = locationrespjsonobject.getString("longitude");
                    instagramLocationList.add(Instlocation);
                }

            }
        }
        return instagramLocationList;
    }

    /**
     * Parses the text and delegates to the JSONObject overload.
     */
    protected List<InstagramTag> processSearchTag(String response) throws JSONException {
        JSONObject respJson = new JSONObject(response);
        return processSearchTag(respJson);
    }

    /**
     * Both media_count and name are required for every tag. Android's getString coerces a numeric
     * media_count to its string form.
     */
    protected List<InstagramTag> processSearchTag(JSONObject respJson) throws JSONException {
        List<InstagramTag> instagramTagList = new ArrayList<InstagramTag>();
        if (respJson.has("data")) {
            Object respJsonObj = respJson.get("data");
            if (respJsonObj instanceof JSONArray) {
                JSONArray respJsonArray = (JSONArray) respJsonObj;
                for (int i = 0; i < respJsonArray.length(); i++) {
                    JSONObject respJsonObject = respJsonArray.getJSONObject(i);
                    InstagramTag instagramTag = new InstagramTag();
                    instagramTag.media_count = respJsonObject.getString("media_count");
                    instagramTag.name = respJsonObject.getString("name");
                    instagramTagList.add(instagramTag);
                }
            }

        }
        return instagramTagList;
    }

    /**
     * Parses the text and delegates to the JSONObject overload.
     */
    protected List<InstagramUser> processUsers(String response) throws JSONException {
        JSONObject respJson = new JSONObject(response);
        return processUsers(respJson);
    }

    /**
     * Maps each element of the data array to an InstagramUser. Used for the like list of a media
     * item.
     */
    protected List<InstagramUser> processUsers(JSONObject respJson) throws JSONException {
        List<InstagramUser> usersList = new ArrayList<InstagramUser>();
        if (respJson.has("data")) {
            Object respJsonObject = respJson.get("data");
            if (respJsonObject instanceof JSONArray) {
                JSONArray respJsonArray = (JSONArray) respJsonObject;
                for (int i = 0; i < respJsonArray.length(); i++) {
                    JSONObject json = respJsonArray.getJSONObject(i);
                    InstagramUser user = new InstagramUser();
                    user = (InstagramUser) mapJsonToObject(json, user);
                    usersList.add(user);
                }
            }
        }
        return usersList;
    }

    /**
     * Parses the text and delegates to the JSONObject overload.
     */
    protected List<InstagramUser> processSearchUser(String response) throws JSONException {
        JSONObject respJson = new JSONObject(response);
        return processSearchUser(respJson);
    }

    /**
     * Same shape as processUsers: each element of data becomes an InstagramUser, and a missing or
     * non-array data value gives an empty list.
     */
    protected List<InstagramUser> processSearchUser(JSONObject respJson) throws JSONException {
        List<InstagramUser> Searchusers = new ArrayList<InstagramUser>();
        if (respJson.has("data")) {
            Object respJsonObj = respJson.get("data");
            if (respJsonObj instanceof JSONArray) {
                JSONArray respJsonArray = (JSONArray) respJsonObj;
                for (int i = 0; i < respJsonArray.length(); i++) {
                    JSONObject json = respJsonArray.getJSONObject(i);
                    InstagramUser user = new InstagramUser();
                    user = (InstagramUser) mapJsonToObject(json, user);
                    Searchusers.add(user);
                }
            }
        }
        return Searchusers;
    }
}
