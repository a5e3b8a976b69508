/*
 * Wraps the Twitter REST API v1.1 for a photo app. Each request is signed with OAuth, using the
 * consumer key and secret held here plus the stored access token and secret, and is then handed to
 * the inherited getStringObject; the JSON answer is turned into TwitterPhoto or TwitterUser
 * objects for a listener. Each network request is built and sent inside a Runnable on mExecutor,
 * so results and failures arrive through callbacks rather than return values. Login runs through
 * authorizeUser or createLoginFragment, then processLoginBundle stores the token pair with
 * setAccount, and processUserDetail fetches the user and saves the account. Home, user and search
 * timelines all funnel into pollTimeline, which pages backwards by max_id and keeps adding photos
 * to one list across repeated requests.
 */
package dorrarix.photos.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.BooleanListener;
import dorrarix.photos.model.Like;
import dorrarix.photos.model.User;
import dorrarix.photos.twitter.callback.PhotoListener;
import dorrarix.photos.twitter.callback.UserListener;
import dorrarix.photos.twitter.callback.UsersListener;
import dorrarix.photos.twitter.model.TwitterAccount;
import dorrarix.photos.twitter.model.TwitterImage;
import dorrarix.photos.twitter.model.TwitterPhoto;
import dorrarix.photos.twitter.model.TwitterUser;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of PhotoAPI; the account, mExecutor, the token getters and getStringObject are
 * inherited from that base rather than declared here.
 */
public class TwitterPhotos extends PhotoAPI {
    /**
     * Constants with %s are templates for String.format; pollTimeline and searchUser append
     * further parameters with '&', which relies on each template already carrying a '?' query.
     */
    protected static final String BASE_URL = "https://api.twitter.com/1.1";
    protected static final String STATUSES_URL = BASE_URL + "/statuses";
        protected static final String HOME_TIMELINE_URL = BASE_URL + "/statuses/home_timeline.json?include_entities=true";
        /**
         * Takes two values in order, user id then screen name, as getUserTimeLine passes them.
         */
        protected static final String USER_PHOTOS_URL = BASE_URL + "/statuses/user_timeline.json?user_id=%s&screen_name=%s";
        protected static final String SEARCH_TIMELINE_URL = BASE_URL + "/search/tweets.json?q=%s&result_type=recent&include_entities=true";
    protected static final String USER_SEARCH_URL = BASE_URL + "/users/search.json?q=%s";
    protected static final String USER_INFO_URL = BASE_URL + "/users/lookup.json?user_id=%s";
    protected static final String USER = BASE_URL + "/users/show.json?user_id=%s";
    protected static final String FRIENDSHIP_LOOKUP = BASE_URL + "/friendships/lookup.json?user_id=%s";
    /**
     * The create, destroy and favorite endpoints are used as POST targets with a form-encoded body
     * instead of query parameters.
     */
    protected static final String FRIENDSHIP_CREATE = BASE_URL + "/friendships/create.json";
    protected static final String FRIENDSHIP_DESTROY = BASE_URL + "/friendships/destroy.json";
    protected static final String FRIEND_LIST = BASE_URL + "/friends/list.json?screen_name=%s";
    protected static final String DELETE_FAVORITE_URL = BASE_URL + "/favorites/destroy.json";
    protected static final String POST_FAVORITE_URL = BASE_URL + "/favorites/create.json";

        /**
         * Failure codes handed to listener.onFailure; getSearchTimeLine also reports 8 and
         * authorizeUser 9 as plain literals alongside these.
         */
        public static final int CODE_CONNECTION_ERROR = 3;
    public static final int CODE_AUTH_ERROR = 1;
    public static final int CODE_AUTH_CANCEL = 2;
    public static final int CODE_EXCEPTION = 4;
    public static final int CODE_PARSING_ERROR = 5;

    public static final String MSG_CONNECTION_ERROR = "Connection Error in getting feed";
    public static final String MSG_AUTH_CANCEL = "Authentication is cancel by user";
    public static final String MSG_PARSING_ERROR = "Error in parsing data";
    public static final String MSG_AUTH_ERROR = "Error in authentication";

        public static final int DEFAULT_COUNT = 20;
    public static final int DEFAULT_LIMIT = 200;
    /**
     * Hard cap on photos gathered by one pollTimeline chain, checked before each request and after
     * each added photo; the growing pageSize is clamped to it too.
     */
    public static final int MAX_RESULT = 800;

    /**
     * Consumer credentials used to sign every request here and passed to the login dialog and
     * fragment; they stay fixed for the life of the object.
     */
    protected String mConsumerKey;
    protected String mSecretKey;
    protected String mCallbackUri;

    /**
     * The account goes to PhotoAPI; the three strings are kept as given and reused for every
     * signature and login screen.
     */
    public TwitterPhotos(PhotoApp application, TwitterAccount account, String consumerKey, String consumerSecret,
            String callbackUri) {
        super(application, account);
        mConsumerKey = consumerKey;
        mSecretKey = consumerSecret;
        mCallbackUri = callbackUri;
    }

    /**
     * Follows the user with the given id through a signed POST of user_id and follow=true; any
     * response that reaches the success listener counts as success, and its body is only logged.
     */
    public void addFollow(final Context context, final String id, final BooleanListener listener) {
        // The inner Runnable reaches the stored token pair through this reference.
        final TwitterPhotos self = this;
                Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    L.d("url: %s", FRIENDSHIP_CREATE);

                    // The same map fills the form body that is signed below and is also passed to
                    // getStringObject, so both carry identical pairs.
                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", id);
                    params.put("follow", "true");
                    HttpPost httpPost = new HttpPost(FRIENDSHIP_CREATE);
                    List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);
                    for (Entry<String, String> entry : params.entrySet())
                        urlParameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
                    // Signing comes after setEntity because, with a form-encoded entity, the
                    // signpost consumer folds the body parameters into the signature; setting the
                    // body later would leave the signature covering different data.
                    CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
                    consumer.setTokenWithSecret(self.getAccessToken(), self.getTokenSecret());
                    consumer.sign(httpPost);
                    getStringObject(Method.POST, FRIENDSHIP_CREATE, httpPost, params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            L.d("response: %s", response);
                            listener.onSuccess(true);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ExceptionLogger.log(error);
                            listener.onFailure(CODE_EXCEPTION, error.getMessage(), null);
                        }
                    });

                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                }
            }
        };
        // Only schedules the work; the method returns before the request is sent.
        mExecutor.execute(runnable);

    }

    /**
     * An account that is already authenticated succeeds at once with no dialog; otherwise a fresh
     * login needs an Activity, because the dialog is built on that context.
     */
    public void authorizeUser(final Context ctx, final AuthorizeListener listener) {
        if (isAuthenticated()) {
            listener.onSuccess(true);
        } else if (ctx instanceof Activity) {
                        // After logout(), all WebView cookies are removed so the dialog starts
                        // with no cookies left from an earlier sign-in.
                        logout();

                        // Older Android releases need a CookieSyncManager instance before
                        // CookieManager may be used.
                        CookieSyncManager.createInstance(ctx);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            // The dialog gets the consumer credentials and callback URI; onComplete forwards its
            // bundle to processLoginBundle, and onCancel reports CODE_AUTH_CANCEL.
            new TwitterDialog(ctx, new TwitterDialog.DialogListener() {
                @Override
                public void onComplete(Bundle values) {
                    processLoginBundle(ctx, values, listener);
                }

                @Override
                public void onCancel() {
                    listener.onFailure(CODE_AUTH_CANCEL, MSG_AUTH_CANCEL, null);
                }

            }, mConsumerKey, mSecretKey, mCallbackUri);
        } else {
            L.e("Twitter auth context is not an activity");
            // A non-Activity context ends with code 9, and no dialog is built.
            listener.onFailure(9, "Error invalid context: context must be an activity", null);
        }
    }

    /**
     * Builds the fragment form of login with the same consumer credentials; the fragment reports
     * to the listener returned by the inherited createLoginListener.
     */
    public LoginFragment createLoginFragment(Context ctx, AuthorizeListener listener) {
        return new TwitterLoginFragment(mConsumerKey, mSecretKey, mCallbackUri, createLoginListener(ctx,
                listener));
    }

    /**
     * Removes a favorite through a signed POST of the status id; as with addFollow, any delivered
     * response means success.
     */
    public void deleteFavorite(final Context context, final String id, final BooleanListener listener) {
        final TwitterPhotos self = this;
                Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    L.d("url: %s", DELETE_FAVORITE_URL);

                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("id", id);
                    HttpPost httpPost = new HttpPost(DELETE_FAVORITE_URL);
                    List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);
                    for (Entry<String, String> entry : params.entrySet())
                        urlParameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
                    CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
                    consumer.setTokenWithSecret(self.getAccessToken(), self.getTokenSecret());
                    consumer.sign(httpPost);
                    getStringObject(Method.POST, DELETE_FAVORITE_URL, httpPost, params,
                            new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            L.d("response: %s", response);
                            listener.onSuccess(true);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ExceptionLogger.log(error);
                            listener.onFailure(CODE_EXCEPTION, error.getMessage(), null);
                        }
                    });

                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                }
            }
        };
        mExecutor.execute(runnable);

    }

        /**
         * Pulls the message of the first entry in an errors array, so {"errors":[{"message":"m"}]}
         * gives m. With no errors key or an empty array it returns null, and a body that is not a
         * JSON object throws JSONException.
         */
        protected String getErrorMsg(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        String msg = null;
        if (jsonObject.has("errors")) {
            JSONArray jsonArr = jsonObject.getJSONArray("errors");
            if (jsonArr.length() > 0) {
                jsonObject = jsonArr.getJSONObject(0);
                // getString throws if the first error has no message key.
                msg = jsonObject.getString("message");
            }
        }
        return msg;
    }

    /**
     * Asks friendships/lookup about one user id and reports true when the first entry's
     * connections value, read as text, contains following.
     */
    public void getFollow(final Context context, final String id, final BooleanListener listener) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    final String url = String.format(FRIENDSHIP_LOOKUP, id);
                    HttpGet httpGet = new HttpGet(url);
                    L.d("url: %s", url);
                    CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
                    consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
                    consumer.sign(httpGet);
                    getStringObject(url, httpGet, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                L.d("response: %s", response);
                                JSONArray jsonArray = new JSONArray(response);
                                // An empty array throws here and is reported as CODE_EXCEPTION
                                // with the exception attached.
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                // connections is an array, but getString returns its JSON text,
                                // for example ["following","followed_by"], so a substring test
                                // stands in for checking the elements.
                                String string = jsonObject.getString("connections");
                                boolean follow = string.contains("following");
                                listener.onSuccess(follow);
                            } catch (Exception e) {
                                L.d("Exception - e: %s", e.toString());
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "Exception while processing", e);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ExceptionLogger.log(error);
                            L.d("error: %s", error);
                            // Transport errors here use CODE_CONNECTION_ERROR with the fixed
                            // message, not the Volley message.
                            listener.onFailure(CODE_CONNECTION_ERROR, MSG_CONNECTION_ERROR, null);
                        }
                    });

                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "Exception while processing", e);
                }
            }
        };
        mExecutor.execute(runnable);
    }

        /**
         * Zero for both ids leaves since_id and max_id off the URL, so the first request returns
         * the newest statuses.
         */
        public void getHomeTimeLine(Context context, int pageSize, int pollSize, PhotoListener listener) {
        getHomeTimeLine(context, listener, pageSize, 0, 0, pollSize);
    }

    public void getHomeTimeLine(Context context, long fromId, int pageSize, int pollSize, PhotoListener listener) {
        getHomeTimeLine(context, listener, pageSize, 0, fromId, pollSize);
    }

    /**
     * The minId argument is sent as minId (since_id) and fromId as maxId (max_id). Each overload
     * starts a fresh result list and sets the failure and poll counters to zero.
     */
    public void getHomeTimeLine(Context context, PhotoListener listener, int pageSize, long minId, long fromId,
            int pollSize) {
        pollTimeline(context, HOME_TIMELINE_URL, listener, pageSize, minId, fromId, 0, 0, pollSize,
                new ArrayList<TwitterPhoto>());
    }

    /**
     * Builds a TwitterImage for one named size of a media entity, or returns null when the sizes
     * key or that size is absent. The URL is media_url with :size appended, so a media_url ending
     * in a.jpg with size thumb gives a.jpg:thumb; h and w fall back to 0 through optInt.
     */
    protected TwitterImage getImageFromSize(JSONObject imageJsonObject, String size) throws JSONException {
        if (imageJsonObject.has("sizes")) {
            JSONObject jsonObject = imageJsonObject.getJSONObject("sizes");
            if (jsonObject.has(size)) {
                jsonObject = jsonObject.getJSONObject(size);
                TwitterImage image = new TwitterImage();
                image.type = size;
                image.height = jsonObject.optInt("h");
                image.width = jsonObject.optInt("w");
                image.resize = jsonObject.optString("resize");
                image.url = imageJsonObject.optString("media_url") + ":" + size;
                return image;
            }
        }
        return null;
    }

    /**
     * Returns the id of the last status in the array, which pollTimeline pages back from, or 0 for
     * an empty array, which pollTimeline reads as having no further page.
     */
    protected long getMaxId(JSONArray jsonArr) throws JSONException {
        L.d();
        long id = 0;
        if (jsonArr.length() > 0) {
            L.d("jsonArr.length() > 0: %s", jsonArr.length());
            JSONObject jsonObject = jsonArr.getJSONObject(jsonArr.length() - 1);
            id = jsonObject.getLong("id");
        }
        return id;
    }

    protected long getMaxId(String response) throws JSONException {
        JSONArray jsonArr = new JSONArray(response);
        return getMaxId(jsonArr);
    }

    /**
     * Search responses wrap the statuses in an object, so the array is taken from statuses before
     * the same last-element rule applies; a missing statuses key throws.
     */
    protected long getSearchMaxId(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        JSONArray jsonArr = json.getJSONArray("statuses");
        return getMaxId(jsonArr);
    }

        public void getSearchTimeLine(Context ctx, String searchString, int pageSize, int pollSize,
            PhotoListener listener) {
        getSearchTimeLine(ctx, searchString, listener, pageSize, 0, 0, pollSize);
    }

    public void getSearchTimeLine(Context ctx, String searchString, long maxId, int pageSize, int pollSize,
            PhotoListener listener) {
        getSearchTimeLine(ctx, searchString, listener, pageSize, 0, maxId, pollSize);
    }

    public void getSearchTimeLine(Context ctx, String searchString, PhotoListener listener, int pageSize,
            long minId, long maxId, int pollSize) {
        try {
            // The search is always for the hashtag form of the term, URL-encoded once.
            searchString = URLEncoder.encode("#" + searchString, "UTF-8");
            // For example, cats is sent as q=%23cats, since URLEncoder turns # into %23.
            String url = String.format(SEARCH_TIMELINE_URL, searchString);
            pollTimeline(ctx, url, listener, pageSize, minId, maxId, 0, 0, pollSize,
                    new ArrayList<TwitterPhoto>());
        } catch (UnsupportedEncodingException e) {
            ExceptionLogger.log(e);
            // Encoding failure is reported with code 8 on the caller's thread, before any request
            // is made.
            listener.onFailure(8, "Error from the server", e);
        }
    }

    /**
     * Narrows the base class's user to TwitterUser; a stored user of another type would fail the
     * cast.
     */
    @Override
    public TwitterUser getUser() {
        return (TwitterUser) super.getUser();
    }

    /**
     * Fetches users/show for one id, signed with the token pair passed in rather than the stored
     * one; processUserDetail calls it to get the account's own user during login.
     */
    public void getUser(final Context context, final long userId, final String token, final String tokenSecret,
            final UserListener listener) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    final String url = String.format(USER, userId);
                    HttpGet httpGet = new HttpGet(url);
                    CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
                    consumer.setTokenWithSecret(token, tokenSecret);
                    consumer.sign(httpGet);
                    getStringObject(url, httpGet, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                L.d("response: %s", response);
                                JSONObject jsonObject = new JSONObject(response);
                                TwitterUser newUser = processUser(jsonObject);
                                listener.onSuccess(newUser);
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "Exception while processing", e);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ExceptionLogger.log(error);
                            L.d("error: %s", error);
                            listener.onFailure(CODE_CONNECTION_ERROR, MSG_CONNECTION_ERROR, null);
                        }
                    });

                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "Exception while processing", e);
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Looks a user up through users/lookup, which answers with an array, and reports it wrapped in
     * the generic User type; without authentication it fails with CODE_AUTH_ERROR and makes no
     * request.
     */
    public void getUser(Context context, final String userId,
            final dorrarix.photos.callback.UserListener userListener) {
        L.d();
        Runnable runnable = new Runnable() {
            public void run() {
                if (isAuthenticated()) {
                    final String url = String.format(USER_INFO_URL, userId);
                    try {
                        L.d("url: %s", url);
                        HttpGet httpGet = new HttpGet(url);
                        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
                        consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
                        consumer.sign(httpGet);
                        getStringObject(url, httpGet, new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                try {
                                    // An array is a normal answer; anything else is read as an
                                    // error object, and its first message, possibly null, is
                                    // passed on with a placeholder exception.
                                    if (response.startsWith("[")) {
                                        TwitterUser newUser = processUserInfo(response);
                                        userListener.onSuccess(new User(newUser));
                                    } else {
                                        String msg = getErrorMsg(response);
                                        userListener.onFailure(CODE_EXCEPTION, msg, new Exception("Exception"));
                                    }
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    userListener.onFailure(CODE_EXCEPTION, e.getMessage(), e);
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ExceptionLogger.log(error);
                                userListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), error);
                            }
                        });
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        userListener.onFailure(CODE_EXCEPTION, e.getMessage(), e);
                    }
                } else {
                    userListener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Loads friends/list for a screen name with one request and no cursor parameter, so the result
     * holds only the users in that single response.
     */
    public void getUserFriendList(Context context, final String screenName, final UsersListener listener) {
        Runnable runnable = new Runnable() {
            // Each call builds a new Runnable, so this list starts empty for every request and is
            // handed to the listener as is.
            final List<TwitterUser> allUserList = new ArrayList<TwitterUser>();

            @Override
            public void run() {
                if (isAuthenticated()) {
                    String url = String.format(FRIEND_LIST, screenName);
                    try {
                        L.d("url: %s", url);
                        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
                        consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
                        HttpGet httpGet = new HttpGet(url);
                        consumer.sign(httpGet);
                        getStringObject(url, httpGet, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    // A users key with an empty array still ends in onSuccess with
                                    // an empty list; only a body without users counts as failure.
                                    if (json.has("users")) {
                                        JSONArray arr = json.getJSONArray("users");
                                        if (arr.length() > 0) {
                                            for (int i = 0; i < arr.length(); i++) {
                                                final JSONObject jsonObject2 = arr.getJSONObject(i);
                                                final TwitterUser newUser = processUser(jsonObject2);
                                                allUserList.add(newUser);
                                            }
                                        }
                                    } else {
                                        String msg = getErrorMsg(response);
                                        listener.onFailure(CODE_EXCEPTION, msg, null);
                                        return;
                                    }
                                    L.d("UserList Size - allUserList.size(): %s", allUserList.size());
                                    listener.onSuccess(allUserList);
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    listener.onFailure(CODE_EXCEPTION, "Exception while processing", e);
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ExceptionLogger.log(error);
                                listener.onFailure(CODE_EXCEPTION, "Exception while processing", new Exception(
                                        error.getMessage()));
                            }
                        });
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                    }
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(runnable);
    }

        /**
         * Both ids are zero, so polling starts at that user's newest status.
         */
        public void getUserTimeLine(Context context, String userId, String userName, int pageSize,
            int pollSize, PhotoListener listener) {
        getUserTimeLine(context, userId, userName, listener, pageSize, 0, 0, pollSize);
    }

    /**
     * The maxId argument is sent as maxId here, not minId.
     */
    public void getUserTimeLine(Context context, String userId, String userName, long maxId, int pageSize,
            int pollSize, PhotoListener listener) {
        getUserTimeLine(context, userId, userName, listener, pageSize, 0, maxId, pollSize);
    }

    /**
     * userId and userName go straight into user_id and screen_name; String.format adds no
     * encoding.
     */
    public void getUserTimeLine(Context context, String userId, String userName, PhotoListener listener,
            int pageSize, long minId, long maxId, int pollSize) {
        String url = String.format(USER_PHOTOS_URL, userId, userName);
        pollTimeline(context, url, listener, pageSize, minId, maxId, 0, 0, pollSize,
                new ArrayList<TwitterPhoto>());
    }

    /**
     * Needs the base check and also a token secret, so an account holding only an access token
     * still goes through login in authorizeUser.
     */
    @Override
    public boolean isAuthenticated() {
        return super.isAuthenticated() && (getTokenSecret() != null);
    }

    /**
     * Gathers photos through repeated signed GETs of one timeline URL; each result schedules the
     * next call with the same allPhotoList, a larger pageSize, and max_id set just below the last
     * status seen. Polling ends with onSuccess when the list reaches pageSize or MAX_RESULT,
     * pollSize requests have been made, three empty batches arrive in a row, the last id is 0, or
     * the body is neither an array nor an object.
     */
    protected void pollTimeline(final Context ctx, final String url, final PhotoListener listener,
            final int pageSize, final long minId, final long maxId, final int failureCount,
            final int pollCount, final int pollSize, final List<TwitterPhoto> allPhotoList) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked before any request, so a pollSize or pageSize of 0 returns the empty
                // list at once.
                if (allPhotoList.size() >= pageSize || allPhotoList.size() >= MAX_RESULT
                        || pollCount >= pollSize) {
                    listener.onSuccess(allPhotoList);
                } else {
                    try {
                        // Rebuilt from url on every poll so ids from earlier polls do not stack
                        // up; since_id and max_id are added only when positive, and count only
                        // when pageSize is positive.
                        String newUrl = url;
                        if (minId > 0)
                            newUrl += "&since_id=" + minId;
                        if (maxId > 0)
                            newUrl += "&max_id=" + maxId;
                        if (pageSize > 0)
                            newUrl += "&count=" + pageSize;

                        L.d("Url - newUrl: %s", newUrl);
                        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
                        consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
                        HttpGet httpGet = new HttpGet(newUrl);
                        consumer.sign(httpGet);
                        getStringObject(newUrl, httpGet, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    L.d("response: %s", response);
                                    List<TwitterPhoto> newList;
                                    // Timeline endpoints return an array and search returns an
                                    // object with statuses, so the first character picks the
                                    // parser; an error body in object form fails inside
                                    // processSearchPhotos and ends in onFailure.
                                    if (response.startsWith("[")) {
                                        newList = processPhotos(response);
                                    } else if (response.startsWith("{")) {
                                        newList = processSearchPhotos(response);
                                    } else {
                                        listener.onSuccess(allPhotoList);
                                        return;
                                    }

                                    L.d("Photos Size - list.size(): %s", newList.size());
                                    // Counts consecutive polls that yielded no photos, such as
                                    // batches of statuses without media; a non-empty batch resets
                                    // it to 0, and the third empty poll in a row (counts 1, 2, 3)
                                    // ends polling with what was collected.
                                    int newFailure = failureCount;
                                    if (newList.size() == 0) {
                                        newFailure++;
                                        if (newFailure == 3) {
                                            listener.onSuccess(allPhotoList);
                                            return;
                                        }
                                    } else {
                                        newFailure = 0;
                                    }
                                    long newMaxId = maxId;
                                    if (newList != null) {
                                        // Adding stops inside the batch once the list reaches
                                        // pageSize or MAX_RESULT: with pageSize 20, 18 collected
                                        // and a batch of 5, two are added and the call returns,
                                        // and the other three are not added.
                                        int size = allPhotoList.size();
                                        for (TwitterPhoto photo : newList) {
                                            allPhotoList.add(photo);
                                            size++;
                                            if (size == pageSize || size == MAX_RESULT) {
                                                listener.onSuccess(allPhotoList);
                                                return;
                                            }
                                        }

                                        // The next max_id comes from the raw statuses, not the
                                        // photos, so paging moves on even when a batch had no
                                        // media; subtracting one keeps the next request from
                                        // returning that last status again.
                                        long lastId = 0;
                                        if (response.startsWith("["))
                                            lastId = getMaxId(response);
                                        else if (response.startsWith("{"))
                                            lastId = getSearchMaxId(response);
                                        // A lastId of 0 means the response held no statuses, so
                                        // there is nothing older to ask for.
                                        if (lastId > 0) {
                                            newMaxId = lastId - 1;
                                        } else {
                                            listener.onSuccess(allPhotoList);
                                            return;
                                        }
                                    }

                                    L.d("allPhotoList.size(): %s", allPhotoList.size());
                                    // pageSize is the stop target and the count sent, and it
                                    // doubles each round until it reaches MAX_RESULT: 20, 40, 80,
                                    // 160, 320, 640, then 1280, and the round after that it is set
                                    // to 800.
                                    int rPageSize = pageSize;
                                    if (rPageSize < MAX_RESULT)
                                        rPageSize += pageSize;
                                    else
                                        rPageSize = MAX_RESULT;

                                    // The recursion goes through a new Runnable, so each poll runs
                                    // as its own executor task and only one request of a chain is
                                    // in flight at a time.
                                    int rPollCount = pollCount + 1;
                                    pollTimeline(ctx, url, listener, rPageSize, minId, newMaxId, newFailure, rPollCount,
                                            pollSize, allPhotoList);

                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ExceptionLogger.log(error);
                                listener.onFailure(CODE_EXCEPTION, error.getMessage(), null);
                            }
                        });
                    } catch (Exception e) {
                        // Failures while building or signing the request are reported as
                        // connection errors, unlike failures inside the response handler.
                        ExceptionLogger.log(e);
                        listener.onFailure(CODE_CONNECTION_ERROR, MSG_CONNECTION_ERROR, null);
                    }
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Marks a status as a favorite through a signed POST of its id; Volley errors here use
     * CODE_CONNECTION_ERROR rather than CODE_EXCEPTION.
     */
    public void postFavorite(final Context context, final String id, final BooleanListener listener) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {

                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("id", id);
                    HttpPost httpPost = new HttpPost(POST_FAVORITE_URL);
                    L.d("url: %s", POST_FAVORITE_URL);
                    List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);

                    for (Entry<String, String> entry : params.entrySet())
                        urlParameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));

                    httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
                    CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
                    consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
                    consumer.sign(httpPost);

                    getStringObject(Method.POST, POST_FAVORITE_URL, httpPost, params,
                            new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            L.d("response: %s", response);
                            listener.onSuccess(true);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ExceptionLogger.log(error);
                            listener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                        }
                    });
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                }
            }
        };
        mExecutor.execute(runnable);
    }

    /**
     * Turns a login result into a saved account. A null bundle means no login and reports
     * onSuccess(false); otherwise a progress dialog stays up until processUserDetail finishes.
     */
    @Override
    protected void processLoginBundle(Context ctx, Bundle values, final AuthorizeListener listener) {
        if (values != null) {
            final Dialog dialog = getProgressDialog(ctx);
            dialog.show();
            final String token = values.getString("TwitterToken");

            final String secretToken = values.getString("TwitterSecretKey");
            // Bundle.getLong yields 0 when UserId is absent.
            long userId = values.getLong("UserId");

            // Must run before processUserDetail, which reads the token pair back through
            // getAccessToken and getTokenSecret.
            setAccount(token, secretToken);

            processUserDetail(ctx, userId, listener, dialog);
        } else {
            listener.onSuccess(false);
        }
    }

    protected List<TwitterPhoto> processPhotos(String result) throws JSONException {
        JSONArray mediaJsonArr = new JSONArray(result);
        return processPhotos(mediaJsonArr);
    }

    /**
     * Expands statuses into photos, one TwitterPhoto per media entity, each made by the
     * TwitterPhoto copy constructor from the status mapped through mapJsonToObject. A status with
     * two media gives two entries, and one with no media gives none.
     */
    protected List<TwitterPhoto> processPhotos(JSONArray jsonArr) throws JSONException {
        List<TwitterPhoto> list = new ArrayList<TwitterPhoto>();
        JSONObject jsonObject;
        for (int i = 0; i < jsonArr.length(); i++) {
            jsonObject = jsonArr.getJSONObject(i);
            TwitterPhoto newPhoto = (TwitterPhoto) mapJsonToObject(jsonObject, new TwitterPhoto());
            if (jsonObject.has("user")) {
                newPhoto.twitterUser = (TwitterUser) mapJsonToObject(jsonObject.getJSONObject("user"),
                        new TwitterUser());
            }

            // A favorited status gets a Like attributed to the current user from getUser.
            if (newPhoto.favorited) {
                newPhoto.like = new Like(getUser());
            }

            if (jsonObject.has("entities")) {
                jsonObject = jsonObject.getJSONObject("entities");
                if (jsonObject.has("media")) {
                    JSONArray imageArr = jsonObject.getJSONArray("media");
                    for (int j = 0; j < imageArr.length(); j++) {
                        JSONObject imageJsonObject = imageArr.getJSONObject(j);
                        TwitterPhoto newImage = new TwitterPhoto(newPhoto);
                        // photoList receives four entries in the order large, medium, small,
                        // thumb; a size missing from the media entity puts null in its slot.
                        newImage.photoList.add(getImageFromSize(imageJsonObject, "large"));
                        newImage.photoList.add(getImageFromSize(imageJsonObject, "medium"));
                        newImage.photoList.add(getImageFromSize(imageJsonObject, "small"));
                        newImage.photoList.add(getImageFromSize(imageJsonObject, "thumb"));

                        L.d("newPhoto.text: %s", newImage.text);
                        list.add(newImage);
                    }
                }
            }
        }
        return list;
    }

    protected List<TwitterPhoto> processSearchPhotos(String result) throws JSONException {
        JSONObject jsonObject = new JSONObject(result);
        JSONArray jsonArray = jsonObject.getJSONArray("statuses");
        return processPhotos(jsonArray);
    }

    /**
     * Every field is read with a get method, so a user object missing any of these keys throws
     * JSONException, which aborts the whole response being parsed.
     */
    protected TwitterUser processUser(JSONObject mediaJsonObject) throws JSONException {
        final TwitterUser newUser = new TwitterUser();
        newUser.id = mediaJsonObject.getLong("id");
        newUser.name = mediaJsonObject.getString("name");
        newUser.screen_name = mediaJsonObject.getString("screen_name");
        newUser.location = mediaJsonObject.getString("location");
        newUser.description = mediaJsonObject.getString("description");
        newUser.url = mediaJsonObject.getString("url");
        newUser.followers_count = mediaJsonObject.getInt("followers_count");
        newUser.friends_count = mediaJsonObject.getInt("friends_count");
        newUser.profile_image_url = mediaJsonObject.getString("profile_image_url");
        newUser.profile_image_url_https = mediaJsonObject.getString("profile_image_url_https");
        return newUser;
    }

    /**
     * Shares a name with the JSONObject form but parses a JSON array of users and returns all of
     * them through processUsers.
     */
    protected List<TwitterUser> processUser(String result) throws JSONException {
        JSONArray arr = new JSONArray(result);
        return processUsers(arr);
    }

    /**
     * Fetches the signed-in user's profile with the stored token pair. On success the account is
     * saved with that user before the listener hears of it, and in both outcomes the dialog, if
     * any, is dismissed after the listener runs.
     */
    public void processUserDetail(Context ctx, long userId, final AuthorizeListener listener,
            final Dialog dialog) {
        getUser(ctx, userId, getAccessToken(), getTokenSecret(), new UserListener() {
            @Override
            public void onFailure(int code, String msg, Exception e) {
                listener.onFailure(code, msg, e);
                if (dialog != null)
                    dismissDialog(dialog);
            }

            @Override
            public void onSuccess(TwitterUser user) {
                saveAccount(getAccessToken(), getTokenSecret(), user);
                listener.onSuccess(true);
                if (dialog != null)
                    dismissDialog(dialog);
            }
        });
    }

    protected TwitterUser processUserInfo(String result) throws JSONException {
        JSONArray arr = new JSONArray(result);
        return processUserInfo(arr);
    }

    /**
     * Each element overwrites newUser, so the last user in the array is returned; an empty array
     * returns a TwitterUser fresh from the no-argument constructor.
     */
    protected TwitterUser processUserInfo(JSONArray userJsonArr) throws JSONException {
        TwitterUser newUser = new TwitterUser();
        JSONObject userJsonObject;
        for (int i = 0; i < userJsonArr.length(); i++) {
            userJsonObject = userJsonArr.getJSONObject(i);
            newUser = processUser(userJsonObject);
        }
        return newUser;
    }

    protected List<TwitterUser> processUsers(JSONArray userJsonArr) throws JSONException {
        List<TwitterUser> list = new ArrayList<TwitterUser>();
        JSONObject userJsonObject;
        for (int i = 0; i < userJsonArr.length(); i++) {
            userJsonObject = userJsonArr.getJSONObject(i);
            TwitterUser newUser = processUser(userJsonObject);
            list.add(newUser);
        }
        return list;
    }

    /**
     * Unfollows through a signed POST of user_id to friendships/destroy, with the same handling as
     * addFollow.
     */
    public void removeFollow(final Context context, final String id, final BooleanListener listener) {
        final TwitterPhotos self = this;
                Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    L.d("url: %s", FRIENDSHIP_DESTROY);

                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", id);
                    HttpPost httpPost = new HttpPost(FRIENDSHIP_DESTROY);
                    List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);
                    for (Entry<String, String> entry : params.entrySet())
                        urlParameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
                    CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
                    consumer.setTokenWithSecret(self.getAccessToken(), self.getTokenSecret());
                    consumer.sign(httpPost);
                    getStringObject(Method.POST, FRIENDSHIP_DESTROY, httpPost, params,
                            new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            L.d("response: %s", response);
                            listener.onSuccess(true);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ExceptionLogger.log(error);
                            listener.onFailure(CODE_EXCEPTION, error.getMessage(), null);
                        }
                    });

                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                }
            }
        };
        mExecutor.execute(runnable);

    }

    /**
     * Starts at page 0, which leaves the page parameter off the URL.
     */
    public void searchUser(Context ctx, String user, final UsersListener listener) {
        searchUser(ctx, user, listener, 0);
    }

    /**
     * Searches users/search and reports the parsed array; without authentication it fails with
     * CODE_AUTH_ERROR and sends nothing.
     */
    public void searchUser(Context context, final String searchUser, final UsersListener listener, final int page) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    // The callers (AddUserDialog, AddUserDialogFragment) pass the name already
                    // URL-encoded, so it goes into the url as it is.
                    String userSearchUrl = String.format(USER_SEARCH_URL, searchUser);
                    // Only a positive page adds the parameter, so 0 and negative values ask for
                    // the default first page.
                    if (page > 0)
                        userSearchUrl += "&page=" + page;

                    try {
                        L.d("url: %s", userSearchUrl);
                        HttpGet httpGet = new HttpGet(userSearchUrl);
                        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
                        consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
                        consumer.sign(httpGet);
                        getStringObject(userSearchUrl, httpGet, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // A non-array answer is treated as an error object, and its
                                    // first message, possibly null, goes to onFailure.
                                    if (response.startsWith("[")) {
                                        List<TwitterUser> allUserList = processUser(response);
                                        L.d("UserList Size - allUserList.size(): %s", allUserList.size());
                                        listener.onSuccess(allUserList);
                                    } else {
                                        String msg = getErrorMsg(response);
                                        listener.onFailure(CODE_EXCEPTION, msg, null);
                                    }
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ExceptionLogger.log(error);
                                listener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                            }
                        });

                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                    }
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(runnable);
    }
}
