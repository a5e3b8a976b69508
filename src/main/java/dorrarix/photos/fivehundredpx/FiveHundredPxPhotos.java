/*
 * Talks to the 500px REST API. Each public method builds a URL from the templates below and often
 * signs it with the consumer key and secret through PhotoAPI helpers. It sends the request through
 * the base class's Volley-backed methods and turns the JSON reply into model objects handed to a
 * listener. Most calls hop onto mExecutor first, so results arrive through callbacks rather than
 * return values. Photo feeds and searches fetch one page per request: getPhotos and pollPhotos
 * call each other, appending to one shared list until a limit, MAX_RESULT or the reported totals
 * stop them. Login goes through authorizeUser or a login fragment, then processLoginBundle stores
 * the tokens and processUserDetail fetches and saves the signed-in user.
 */
package dorrarix.photos.fivehundredpx;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import dorrarix.photos.PhotoApp;
import dorrarix.photos.R;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.BooleanListener;
import dorrarix.photos.fivehundredpx.callback.CommentListener;
import dorrarix.photos.fivehundredpx.callback.PhotoListener;
import dorrarix.photos.fivehundredpx.callback.UserListener;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxAccount;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxComment;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxImage;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxPhoto;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxUser;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the consumer credentials and redirect URL for one app registration, while tokens and the
 * signed-in user are read back from the base class through getAccessToken, getTokenSecret and
 * getUser.
 */
public class FiveHundredPxPhotos extends PhotoAPI {

  /**
   * Sent both as the consumer_key query parameter of unsigned GET URLs and as the key for every
   * signed request.
   */
  protected String mConsumerKey;
  protected String mConsumerSecretKey;
  /**
   * Passed unchanged to the login dialog and the login fragment; nothing else here reads it.
   */
  protected String mRedirectUrl;

  protected static final String BASE_URL = "https://api.500px.com/v1";

  /**
   * Upper bound on how many photos pollPhotos gathers across pages; once the shared list holds
   * this many, no further page is requested.
   */
  public static final int MAX_RESULT = 500;

  /**
   * Limit used by the feed overloads that take no limit argument; it also becomes rpp=50 in the
   * request.
   */
  public static final int DEFAULT_LIMIT = 50;

  /**
   * Format arguments are the feature name, then the consumer key. getPhotos appends only, rpp and
   * username, and pollPhotos appends page on each request, so every later part starts with &.
   */
  protected static final String PHOTOS = BASE_URL
      + "/photos?feature=%s&consumer_key=%s&image_size[]=1&image_size[]=2&image_size[]=3&image_size[]=4&include_states=1";
  /**
   * Unlike PHOTOS, the search term comes first and the consumer key second, so the String.format
   * arguments must follow that order.
   */
  protected static final String PHOTOS_SEARCH = BASE_URL
      + "/photos/search?term=%s&image_size[]=1&image_size[]=2&image_size[]=3&image_size[]=4&include_states=1&consumer_key=%s";

  /**
   * Fetched in processUserDetail with a request signed by the access token; the reply is read by
   * processUser, which looks for a "user" object.
   */
  protected static final String USERS = BASE_URL + "/users";

  /**
   * Takes the encoded search term and the consumer key; getUsers adds page and rpp after it.
   */
  protected static final String USERS_SEARCH = BASE_URL + "/users/search?term=%s&consumer_key=%s";
  /**
   * Takes the user id and consumer key; used by the unsigned getUser lookup.
   */
  protected static final String USER_INFO = BASE_URL + "/users/show?id=%s&consumer_key=%s";
  /**
   * Filled with a numeric user id. The same path serves listing friends (a GET with the signed-in
   * user's id), following (a POST) and unfollowing (a DELETE), the last two with the target user's
   * id.
   */
  protected static final String USER_FRIENDS = BASE_URL + "/users/%s/friends";

  /**
   * The read path carries the consumer key in the query, while the write path below is formatted
   * with the photo id alone because its POST is signed.
   */
  protected static final String GET_COMMENTS = BASE_URL + "/photos/%s/comments?consumer_key=%s";
  protected static final String POST_COMMENTS = BASE_URL + "/photos/%s/comments";

  /**
   * Shared by postFavorite (POST) and deleteFavorite (DELETE); only the HTTP method differs.
   */
  protected static final String POST_FAVORITE = BASE_URL + "/photos/%s/favorite";
  /**
   * Formatted with a photo id; getFavorites signs a GET to it and reads the "users" array from the
   * reply.
   */
  protected static final String GET_FAVOURITES = BASE_URL + "/photos/%s/favorites";

  /**
   * Codes passed as the first argument of each listener's onFailure, paired with the MSG_ strings
   * below or with an exception's own message.
   */
  public static final int CODE_ZERO_PAGE = 0;
  public static final int CODE_AUTH_ERROR = 1;
  public static final int CODE_AUTH_CANCEL = 2;
  public static final int CODE_CONNECTION_ERROR = 3;
  public static final int CODE_EXCEPTION = 4;
  public static final int CODE_PARSING_ERROR = 5;

  /**
   * Messages paired with the codes above; CODE_EXCEPTION has no fixed message, so its paths pass
   * the exception's own message.
   */
  public static final String MSG_ZERO_PAGE = "Error, page is should be > 0!!";
  public static final String MSG_AUTH_ERROR = "Error in authentication";
  public static final String MSG_AUTH_CANCEL = "Authentication is cancel by user";
  public static final String MSG_CONNECTION_ERROR = "Connection Error in getting feed";
  public static final String MSG_PARSING_ERROR = "Error in parsing data";

  /**
   * Stores the app credentials; the account goes to PhotoAPI, from which the token state is read
   * later through getAccessToken and getTokenSecret.
   */
  public FiveHundredPxPhotos(PhotoApp app, FiveHundredPxAccount account, String consumerKey,
      String consumerSecretKey, String redirectUrl) {

    super(app, account);
    this.mConsumerKey = consumerKey;
    this.mConsumerSecretKey = consumerSecretKey;
    mRedirectUrl = redirectUrl;
  }

  /**
   * When isAuthenticated already holds, onSuccess(true) is called at once on the caller's thread
   * with no network work. Otherwise logout runs and a FiveHundredPxDialog is created with the
   * credentials. Completion passes the returned bundle to processLoginBundle, and failure reports
   * CODE_AUTH_ERROR. Callers such as getFollowing and deleteFollow therefore continue either
   * synchronously or after the dialog finishes.
   */
  public void authorizeUser(final Context ctx, final AuthorizeListener listener) {

    if (isAuthenticated()) {

      listener.onSuccess(true);
    } else {

      logout();

      new FiveHundredPxDialog(ctx, new FiveHundredPxDialog.DialogListener() {

        @Override
        public void onFailure() {
          listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
        }

        @Override
        public void onComplete(Bundle bundle) {
          processLoginBundle(ctx, bundle, listener);
        }
      }, mConsumerKey, mConsumerSecretKey, mRedirectUrl);
    }
  }

  /**
   * Alternative to the dialog: the fragment gets the same credentials, and createLoginListener
   * from the base class wraps the listener that receives the login result.
   */
  public LoginFragment createLoginFragment(Context ctx, AuthorizeListener listener) {

    return new FiveHundredPxLoginFragment(mConsumerKey, mConsumerSecretKey, mRedirectUrl,
        createLoginListener(ctx, listener));
  }

  /**
   * Maps a zero-based index onto the fivehundredpx_categories string array; an index outside the
   * array throws ArrayIndexOutOfBoundsException.
   */
  public String getCategoryName(int index) {

    return getContext().getResources().getStringArray(R.array.fivehundredpx_categories)[index];
  }

  /**
   * Narrows the base class user to FiveHundredPxUser; a null from the base passes through the cast
   * as null.
   */
  @Override
  public FiveHundredPxUser getUser() {

    return (FiveHundredPxUser) super.getUser();
  }

  // ====================================================================================================
  // 500px API Photos information ..
  // ===================================================================================================

  public void getUpcomingPhotos(Context ctx, String only, int limit, PhotoListener listener) {

    // Upcoming feed starting at page 1; only is passed through unchanged, so null selects only=All
    // and "" adds no category filter.
    getPhotos(ctx, "upcoming", only, limit, null, listener);
  }

  public void getUpcomingPhotos(
      Context ctx, String only, int page, int limit, PhotoListener listener) {

    // Same feed from a chosen page; a page of 0 or less is rejected in pollPhotos with
    // CODE_ZERO_PAGE.
    getPhotos(ctx, "upcoming", only, limit, null, page, listener);
  }

  public void getPopularPhotos(Context ctx, String only, PhotoListener listener) {

    // DEFAULT_LIMIT becomes rpp=50, so collection normally ends once the first page has filled the
    // list to 50.
    getPhotos(ctx, "popular", only, DEFAULT_LIMIT, null, listener);
  }

  public void getPopularPhotos(Context ctx, String only, int limit, PhotoListener listener) {

    getPhotos(ctx, "popular", only, limit, null, listener);
  }

  public void getPopularPhotos(Context ctx, String only, int page, int limit, PhotoListener listener) {

    getPhotos(ctx, "popular", only, limit, null, page, listener);
  }

  public void getWeekPhotos(Context ctx, PhotoListener listener) {

    // An empty only adds no only parameter at all, unlike null, which would request only=All.
    getPhotos(ctx, "week", "", DEFAULT_LIMIT, null, listener);
  }

  public void getWeekPhotos(Context ctx, int limit, PhotoListener listener) {

    getPhotos(ctx, "week", "", limit, null, listener);
  }

  public void getTodayPhotos(Context ctx, PhotoListener listener) {

    getPhotos(ctx, "today", "", DEFAULT_LIMIT, null, listener);
  }

  public void getTodayPhotos(Context ctx, int limit, PhotoListener listener) {

    getPhotos(ctx, "today", "", limit, null, listener);
  }

  public void getYesterdayPhotos(Context ctx, PhotoListener listener) {

    getPhotos(ctx, "yesterday", "", DEFAULT_LIMIT, null, listener);
  }

  public void getYesterdayPhotos(Context ctx, int limit, PhotoListener listener) {

    getPhotos(ctx, "yesterday", "", limit, null, listener);
  }

  public void getEditorsPhotos(Context ctx, String only, int limit, PhotoListener listener) {

    getPhotos(ctx, "editors", only, limit, null, listener);
  }

  public void getEditorsPhotos(Context ctx, String only, int page, int limit, PhotoListener listener) {

    getPhotos(ctx, "editors", only, limit, null, page, listener);
  }

  /**
   * Starts at page 1 for the named user.
   */
  public void getUsersPhotos(Context ctx, int limit, PhotoListener listener, String username) {

    getUsersPhotos(ctx, 1, limit, listener, username);
  }

  /**
   * The username is URL-encoded here because getPhotos appends it verbatim; if UTF-8 encoding were
   * unavailable, the raw name would be used after logging.
   */
  public void getUsersPhotos(Context ctx, int page, int limit, PhotoListener listener, String username) {

    try {
      username = URLEncoder.encode(username, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      ExceptionLogger.log(e);
    }

    getPhotos(ctx, "user", "", limit, username, page, listener);
  }

  public void getUsersPhotos(Context ctx, int limit, PhotoListener listener) {

    getUsersPhotos(ctx, 1, limit, listener);
  }

  /**
   * Uses the signed-in user's username without encoding it. getUser() must be non-null, so call
   * this only after authorization has stored a user.
   */
  public void getUsersPhotos(Context ctx, int page, int limit, PhotoListener listener) {

    getPhotos(ctx, "user", "", limit, getUser().username, page, listener);
  }

  /**
   * One step of the paging loop, run on mExecutor by getPhotos. It rejects page <= 0 and reports
   * success once photoList holds limit or MAX_RESULT entries. Otherwise it fetches the given page,
   * appends its photos and schedules the next page. Whole pages are appended, so the list can pass
   * limit: with limit 120 and rpp 100, page 1 brings 100 items and page 2 up to 100 more. The
   * third call then sees 200 >= 120 and reports all 200.
   */
  public void pollPhotos(Context ctx, final PhotoListener listener, int page, String url, int limit,
      final List<FiveHundredPxPhoto> photoList) {

    // Logs only whether each token is present, never the token values.
    L.d("AccessToken set:%s - TokenSecret set:%s", getAccessToken() != null, getTokenSecret() != null);

    if (page <= 0) {

      // photoList is left untouched, so a caller that passed page 0 receives no items.
      listener.onFailure(CODE_ZERO_PAGE, MSG_ZERO_PAGE, null);
    } else {

      // Checked before any request, so this is where a loop that has gathered enough ends.
      if (photoList.size() < limit) {

        if (photoList.size() < MAX_RESULT) {

          try {
            // url never carries a page. Each call appends its own, and the next call receives the
            // same base url, so page parameters do not pile up.
            String requestUrl = url + "&page=" + page;
            L.d("requestUrl: %s", requestUrl);

            // Signed with the consumer key and secret; an exception while signing or dispatching
            // is caught below and reported as CODE_AUTH_ERROR.
            HttpGet oAuthGet = createSignedGetRequest(requestUrl, mConsumerKey, mConsumerSecretKey);

            // Local copy captured by the callback, which reads it after this method has returned.
            int currentPage = page;

            getStringObjectOnThread(requestUrl, oAuthGet, new Response.Listener<String>() {

              @Override
              public void onResponse(String response) {

                L.d(" ---- Response :%s", response);

                try {
                  int nextPage = currentPage;
                  JSONObject object = new JSONObject(response);
                  // processPhoto stamps every photo with the reply's current_page, so callers can
                  // tell which page each item came from.
                  List<FiveHundredPxPhoto> list = processPhoto(object);

                  // An empty page ends the loop with whatever was gathered so far, including an
                  // empty list when the first page has no photos.
                  if (list.size() == 0) {

                    listener.onSuccess(photoList);
                  } else {
                    L.d("list.size(): %s", list.size());

                    int i = list.size();

                    if (list != null && list.size() > 0) {
                      for (FiveHundredPxPhoto entry : list) {
                        photoList.add(entry);

                        i++;
                        if (i == limit && i == MAX_RESULT) {
                          listener.onSuccess(photoList);
                          return;
                        }
                      }
                    }

                    // keep requesting the following pages until all items are collected
                    if (currentPage <= getTotalPages(object) && photoList.size() != getTotalItems(object)) {

                      // With total_pages 3 and total_items 250 after page 1 brought 100 items, 1
                      // <= 3 and 100 != 250, so page 2 is requested. Missing totals read as 0 and
                      // end the loop.
                      ++nextPage;
                      // Going through getPhotos runs the next pollPhotos on mExecutor with the
                      // same photoList. It starts only after this page's items were added, so one
                      // request at a time touches the list.
                      getPhotos(ctx, listener, nextPage, url, limit, photoList);
                    } else {

                      // Reached when currentPage exceeds total_pages or the list size equals
                      // total_items.
                      listener.onSuccess(photoList);
                    }
                  }
                } catch (Exception e) {

                  ExceptionLogger.log(e);
                  // A parse failure drops the items gathered on earlier pages; the listener gets
                  // only the exception message.
                  listener.onFailure(CODE_PARSING_ERROR, e.getMessage(), null);
                }
              }
            }, new Response.ErrorListener() {

              @Override
              public void onErrorResponse(VolleyError error) {
                ExceptionLogger.log(error);
                // Transport errors from Volley are reported here with CODE_PARSING_ERROR and the
                // error's message.
                listener.onFailure(CODE_PARSING_ERROR, error.getMessage(), null);
              }
            });
          } catch (Exception e) {
            ExceptionLogger.log(e);
            listener.onFailure(CODE_AUTH_ERROR, e.getMessage(), null);
          }
        } else {

          L.d("Total - photoList.size(): %s", photoList.size());

          // photoList already holds MAX_RESULT or more items.
          listener.onSuccess(photoList);
        }
      } else {

        L.d("Total - photoList.size(): %s", photoList.size());

        // The limit has been reached. With limit 0 this branch fires on the first call, and an
        // empty list is returned without any request.
        listener.onSuccess(photoList);
      }
    }
  }

  /**
   * Defers pollPhotos to mExecutor so signing and dispatch stay off the caller's thread; it starts
   * the first page and each later one.
   */
  public void getPhotos(
      final Context ctx,
      final PhotoListener listener,
      final int page,
      String url,
      final int limit,
      final List<FiveHundredPxPhoto> photoList) {

    Runnable runnable = new Runnable() {

      public void run() {

        pollPhotos(ctx, listener, page, url, limit, photoList);
      }
    };

    mExecutor.execute(runnable);
  }

  /**
   * Builds the feed URL, then starts paging with a new empty list. For example, feature "popular",
   * only null, limit 250, username null and page 1 give the PHOTOS URL with feature=popular plus
   * &only=All&rpp=100, and pollPhotos adds &page=1.
   */
  public void getPhotos(
      Context ctx,
      String feature,
      String only,
      int limit,
      String username,
      int page,
      PhotoListener listener) {

    String url = String.format(PHOTOS, feature, mConsumerKey);

    try {
      // null asks for all categories explicitly, "" leaves the filter out, and any other value is
      // URL-encoded before appending.
      if (only == null) {

        url += "&only=All";
      } else if (only.length() > 0) {

        only = URLEncoder.encode(only, "UTF-8");

        url += "&only=" + only;
      }
    } catch (UnsupportedEncodingException e) {
      ExceptionLogger.log(e);
    }

    if (limit > 0) {

      // The API page size is capped at 100 while limit keeps the full count for pollPhotos; limit
      // 30 gives rpp=30, and limit 0 or less adds no rpp.
      int rpp = limit > 100 ? 100 : limit;

      url += "&rpp=" + rpp;
    }

    if (username != null) {
      // Appended as given, so callers must encode it first, as the getUsersPhotos overload taking
      // a username does.
      url += "&username=" + username;
    }

    // A new list per query means separate calls never share results.
    List<FiveHundredPxPhoto> photoList = new ArrayList<FiveHundredPxPhoto>();
    getPhotos(ctx, listener, page, url, limit, photoList);
  }

  public void getPhotos(
      Context ctx,
      String feature,
      String only,
      int limit,
      String username,
      PhotoListener listener) {

    // Starts at page 1.
    getPhotos(ctx, feature, only, limit, username, 1, listener);
  }

  public void getSearchPhotos(
      Context context, String query, int page, int limit, PhotoListener listener) {

    // Argument order differs from getPhotosSearch, which takes limit before the term.
    getPhotosSearch(context, limit, query, page, listener);
  }

  public void getSearchPhotos(Context context, String query, int limit, PhotoListener listener) {

    getPhotosSearch(context, limit, query, 1, listener);
  }

  /**
   * Same paging as the feeds but on the search endpoint; the term is URL-encoded and limit becomes
   * rpp capped at 100. Only URL building and enqueuing happen in the try block, so their errors
   * report CODE_CONNECTION_ERROR. Request and parse errors come back later through pollPhotos.
   */
  public void getPhotosSearch(Context context, int limit, String term, int page, PhotoListener listener) {

    try {
      term = URLEncoder.encode(term, "UTF-8");
    } catch (UnsupportedEncodingException e) {

      ExceptionLogger.log(e);
    }

    try {

      List<FiveHundredPxPhoto> photoList = new ArrayList<FiveHundredPxPhoto>();

      String url = String.format(PHOTOS_SEARCH, term, mConsumerKey);

      if (limit > 0) {

        int rpp = limit > 100 ? 100 : limit;

        url += "&rpp=" + rpp;
      }

      getPhotos(context, listener, page, url, limit, photoList);
    } catch (Exception e) {

      ExceptionLogger.log(e);
      listener.onFailure(CODE_CONNECTION_ERROR, e.getMessage(), null);
    }
  }

  /**
   * Converts one feed or search reply into photos. A missing current_page leaves 0 on each photo,
   * and a missing "photos" array yields an empty list, which pollPhotos treats as the end of
   * paging.
   */
  protected List<FiveHundredPxPhoto> processPhoto(JSONObject from) throws JSONException {

    List<FiveHundredPxPhoto> photoList = new ArrayList<FiveHundredPxPhoto>();

    int currentPage = 0;

    if (from.has("current_page")) {
      currentPage = from.getInt("current_page");
    }

    if (from.has("photos")) {

      JSONArray ph = from.getJSONArray("photos");
      for (int i = 0; i < ph.length(); i++) {

        JSONObject e = ph.getJSONObject(i);

        FiveHundredPxPhoto users = new FiveHundredPxPhoto();
        // The result of mapJsonToObject is cast back to FiveHundredPxPhoto, so it must return an
        // instance of that type.
        users = (FiveHundredPxPhoto) mapJsonToObject(e, users);

        if (e.has("images")) {

          JSONArray jsonImages = e.getJSONArray("images");

          // Walks the images from last to first, so for a reply listing sizes 1, 2, 3 and 4, the
          // photo's images list ends up 4, 3, 2, 1.
          for (int image = jsonImages.length() - 1; image >= 0; image -= 1) {

            JSONObject object = jsonImages.getJSONObject(image);

            FiveHundredPxImage m = new FiveHundredPxImage();

            // optInt gives 0 when size is absent, while getString throws JSONException when url is
            // absent, failing the whole page.
            m.size = object.optInt("size");
            m.url = object.getString("url");

            users.images.add(m);
          }
        }

        if (e.has("user")) {

          JSONObject object = e.getJSONObject("user");
          // The nested author is mapped into its own FiveHundredPxUser; photos without a "user"
          // object keep their default user field.
          users.user = (FiveHundredPxUser) mapJsonToObject(object, new FiveHundredPxUser());
        }

        users.page = currentPage;

        photoList.add(users);
      }
    }

    return photoList;
  }

  /**
   * optInt returns 0 when total_pages is missing, which stops pollPhotos after the current page.
   */
  protected int getTotalPages(JSONObject from) throws JSONException {

    return from.optInt("total_pages");
  }

  /**
   * Returns 0 when absent; the comparison in pollPhotos then matches only an empty list, so paging
   * is decided by total_pages.
   */
  protected int getTotalItems(JSONObject from) throws JSONException {

    return from.optInt("total_items");
  }

  /**
   * Reads the "status" field from the reply body, not the HTTP status. {"status":200} gives 200,
   * while null, empty, non-JSON or status-less replies give -1, which the write methods treat as
   * failure.
   */
  protected int getResponseCode(String from) {

    int code = -1;

    if (!TextUtils.isEmpty(from)) {
      try {
        JSONObject object = new JSONObject(from);
        if (object.has("status")) {
          code = object.getInt("status");
        }
      } catch (Exception e) {
        ExceptionLogger.log(e);
      }
    }
    return code;
  }

  /**
   * Requires stored tokens; the check runs on mExecutor, and a failed check reports
   * CODE_AUTH_ERROR with a fresh Exception. The comment list itself is fetched unsigned, with the
   * consumer key in the URL.
   */
  public void getComment(Context ctx, final long photoId, final CommentListener listener) {

    Runnable runnable = new Runnable() {

      public void run() {

        if (isAuthenticated()) {

          // %s with a long photo id formats it as decimal digits.
          String url = String.format(GET_COMMENTS, photoId, mConsumerKey);

          getJsonObject(url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject from) {

              try {
                List<FiveHundredPxComment> list = processComment(from);

                listener.onSuccess(list);
              } catch (Exception e) {

                ExceptionLogger.log(e);
                // Any parse error becomes a fixed CODE_PARSING_ERROR message; the cause is only
                // logged.
                listener.onFailure(CODE_PARSING_ERROR, MSG_PARSING_ERROR, null);
              }
            }
          }, new Response.ErrorListener() {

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
   * Builds comments field by field with the opt getters, so missing numbers become 0 and missing
   * strings become "" rather than failing. parent_id is kept as a string.
   */
  protected List<FiveHundredPxComment> processComment(JSONObject from) throws JSONException {

    List<FiveHundredPxComment> list = new ArrayList<FiveHundredPxComment>();

    if (from.has("comments")) {

      JSONArray jsonArray = from.getJSONArray("comments");

      for (int i = 0; i < jsonArray.length(); i++) {

        JSONObject object = jsonArray.getJSONObject(i);

        FiveHundredPxComment comment = new FiveHundredPxComment();

        comment.id = object.optLong("id");
        comment.user_id = object.optLong("user_id");
        comment.to_whom_user_id = object.optLong("to_whom_user_id");
        comment.body = object.optString("body");
        comment.created_at = object.optString("created_at");
        comment.parent_id = object.optString("parent_id");

        if (object.has("user")) {
          // Only comments carrying a "user" object get an author; the others keep the model's
          // default.
          JSONObject obj1 = object.getJSONObject("user");

          FiveHundredPxUser user = new FiveHundredPxUser();
          user = (FiveHundredPxUser) mapJsonToObject(obj1, user);

          comment.user = user;
        }

        list.add(comment);
      }
    }
    return list;
  }

  // ===============================================
  // Post Comment
  // ===============================================
  public void postComment(
      Context ctx, final long photoId, final String body, final BooleanListener listener) {

    // The work runs on mExecutor; without both tokens it fails with CODE_AUTH_ERROR and a fresh
    // Exception, making no request.
    Runnable runnable = new Runnable() {

      public void run() {

        if (isAuthenticated()) {

          try {
            // POST_COMMENTS has a single %s, so only the photo id is formatted in.
            String url = String.format(POST_COMMENTS, photoId);

            Map<String, String> params = new HashMap<String, String>();
            params.put("id", photoId + "");
            // Concatenating with "" turns a null body into the text "null" rather than throwing.
            params.put("body", body + "");

            // The same form fields go both into the signed HttpPost entity and, as the params map,
            // into getStringObject.
            HttpPost postReq = new HttpPost(url);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> e : params.entrySet()) {
              nvps.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
            // UrlEncodedFormEntity can throw UnsupportedEncodingException; like a signing failure,
            // it lands in the catch below as CODE_AUTH_ERROR.
            postReq.setEntity(new UrlEncodedFormEntity(nvps));

            HttpPost oAuthPost = (HttpPost) signRequest(postReq, mConsumerKey, mConsumerSecretKey);

            // 1 equals Volley's Request.Method.POST.
            getStringObject(1, url, oAuthPost, params, new Response.Listener<String>() {

              @Override
              public void onResponse(String from) {

                L.d("resposne: %s", from);
                boolean result = false;

                int responseCode = getResponseCode(from);
                L.d("responseCode: %s", responseCode);

                // Success is taken from the reply's status field, so a reply without status 200
                // reaches onSuccess(false) rather than onFailure.
                if (responseCode == 200) {
                  result = true;
                }

                listener.onSuccess(result);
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
            listener.onFailure(CODE_AUTH_ERROR, e.getMessage(), null);
          }
        } else {

          listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
        }
      }
    };

    mExecutor.execute(runnable);
  }

  // ===============================================
  // Get Who user following
  // ===============================================
  public void getFollowing(final Context ctx, final UserListener listener) {

    // The whole chain starts on mExecutor: authorizeUser is called from that thread, and when
    // login is needed the dialog is created there too. On success it lists the signed-in user's
    // friends with a signed GET and passes the parsed list on.
    Runnable runnable = new Runnable() {
      public void run() {

        authorizeUser(ctx, new AuthorizeListener() {

          @Override
          public void onSuccess(boolean result) {

            if (result) {

              try {
                // Relies on getUser() being set; a null user throws inside this try and is
                // reported as CODE_CONNECTION_ERROR.
                String url = String.format(USER_FRIENDS, getUser().id);
                L.d("url: %s, mConsumerKey: %s", url, mConsumerKey);

                HttpGet next = createSignedGetRequest(url, mConsumerKey, mConsumerSecretKey);

                getStringObject(url, next, new Response.Listener<String>() {

                  @Override
                  public void onResponse(String response) {

                    try {
                      L.d("response: %s", response);

                      List<FiveHundredPxUser> list = processFriends(response);

                      if (list != null) {

                        listener.onSuccess(list);
                      } else {

                        listener.onFailure(CODE_PARSING_ERROR, "Error in parsing data", null);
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
                listener.onFailure(CODE_CONNECTION_ERROR, e.getMessage(), null);
              }
            } else {

              // authorizeUser reported false, which processLoginBundle does for a missing bundle
              // or a failure while storing tokens.
              listener.onFailure(CODE_CONNECTION_ERROR, MSG_AUTH_ERROR, null);
            }
          }

          @Override
          public void onFailure(int code, String message, Exception e) {
            // Authorization errors pass through with their own code and exception.
            listener.onFailure(code, message, e);
          }
        });
      }
    };
    mExecutor.execute(runnable);
  }

  // ===============================================
  // Check whether the logged in user follows the given user
  // ===============================================
  public void isUserFollow(Context ctx, final String userId, final BooleanListener listener) {

    // Authorization runs on the caller's thread, and the friends request is then made from a new
    // Thread rather than mExecutor. The answer is true when any friend's id equals userId parsed
    // as a long.
    authorizeUser(ctx, new AuthorizeListener() {

      @Override
      public void onSuccess(boolean result) {

        if (result) {

          new Thread(new Runnable() {

            @Override
            public void run() {

              try {
                String url = String.format(USER_FRIENDS, getUser().id);
                L.d("url: %s, mConsumerKey: %s", url, mConsumerKey);

                HttpGet next = createSignedGetRequest(url, mConsumerKey, mConsumerSecretKey);

                getStringObject(url, next, new Response.Listener<String>() {

                  @Override
                  public void onResponse(String response) {

                    try {
                      L.d("response: %s", response);

                      List<FiveHundredPxUser> list = processFriends(response);

                      if (list != null) {

                        boolean following = false;
                        // A non-numeric userId throws NumberFormatException, which is caught below
                        // and reported as CODE_EXCEPTION.
                        long id = Long.parseLong(userId);

                        // Linear scan over the friends in this one reply; the first match ends it.
                        for (FiveHundredPxUser user : list) {
                          if (user.id == id) {
                            following = true;
                            break;
                          }
                        }

                        listener.onSuccess(following);
                        return;
                      }

                      listener.onFailure(CODE_PARSING_ERROR, MSG_PARSING_ERROR, null);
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
                listener.onFailure(CODE_CONNECTION_ERROR, e.getMessage(), null);
              }
            }
          }).start();
        } else {

          listener.onFailure(CODE_CONNECTION_ERROR, MSG_AUTH_ERROR, null);
        }
      }

      @Override
      public void onFailure(int code, String message, Exception e) {
        listener.onFailure(code, message, e);
      }
    });
  }

  /**
   * Parses the "friends" array; a reply without it gives an empty list, and invalid JSON throws to
   * the caller's catch.
   */
  protected List<FiveHundredPxUser> processFriends(String response) throws JSONException {

    List<FiveHundredPxUser> list = new ArrayList<FiveHundredPxUser>();

    JSONObject object = new JSONObject(response);

    if (object.has("friends")) {

      JSONArray jsonArray = object.getJSONArray("friends");

      for (int i = 0; i < jsonArray.length(); i++) {

        JSONObject jObj = jsonArray.getJSONObject(i);

        FiveHundredPxUser users = new FiveHundredPxUser();
        users = (FiveHundredPxUser) mapJsonToObject(jObj, users);

        list.add(users);
      }
    }
    return list;
  }

  // ===============================================
  // Delete the Follow User
  // ===============================================
  public void deleteFollow(Context ctx, final long userId, final BooleanListener listener) {

    // Unfollows the given user. When already authenticated, authorizeUser calls back at once, so
    // signing and dispatch run on the caller's thread, as in addFollow.
    authorizeUser(ctx, new AuthorizeListener() {

      @Override
      public void onSuccess(boolean result) {

        if (result) {

          try {
            // Here the path holds the target user's id, not the signed-in user's.
            String url = String.format(USER_FRIENDS, userId);
            L.d("url: %s", url);

            HttpDelete next = createSignedDeleteRequest(url, mConsumerKey, mConsumerSecretKey);

            // 3 equals Volley's Request.Method.DELETE; no form parameters are sent.
            getStringObject(3, url, next, null, new Response.Listener<String>() {

              @Override
              public void onResponse(String response) {
                L.d("response: %s", response);

                int responseCode = getResponseCode(response);
                L.d("responseCode: %s", responseCode);

                // Same rule as the other writes: only a body status of 200 counts as done.
                boolean result = false;

                if (responseCode == 200) {

                  result = true;
                }

                listener.onSuccess(result);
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
            // Signing failures before dispatch report CODE_AUTH_ERROR.
            listener.onFailure(CODE_AUTH_ERROR, e.getMessage(), null);
          }
        } else {

          listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
        }
      }

      @Override
      public void onFailure(int code, String message, Exception e) {
        listener.onFailure(code, message, e);
      }
    });
  }

  // ===============================================
  // Following user (send request using user)
  // ===============================================
  public void addFollow(Context ctx, final long userId, final BooleanListener listener) {

    // Follows the given user with a signed, bodiless POST to USER_FRIENDS; the result follows the
    // body's status field.
    authorizeUser(ctx, new AuthorizeListener() {

      @Override
      public void onSuccess(boolean result) {

        if (result) {

          try {

            String url = String.format(USER_FRIENDS, userId);
            L.d("url: %s", url);

            HttpPost next = createSignedPostRequest(url, mConsumerKey, mConsumerSecretKey);

            // 1 equals Volley's Request.Method.POST, and params is null because the signed request
            // carries no form body.
            getStringObject(1, url, next, null, new Response.Listener<String>() {

              @Override
              public void onResponse(String response) {
                L.d("response: %s", response);

                boolean result = false;

                int responseCode = getResponseCode(response);
                L.d("responseCode: %s", responseCode);

                if (responseCode == 200) {

                  result = true;
                }

                listener.onSuccess(result);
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
            listener.onFailure(CODE_AUTH_ERROR, e.getMessage(), null);
          }
        } else {

          listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
        }
      }

      @Override
      public void onFailure(int code, String message, Exception e) {
        listener.onFailure(code, message, e);
      }
    });
  }

  // ===============================================
  // Get the users who favorited a photo
  // ===============================================
  public void getFavorites(Context ctx, final long photoId, final UserListener listener) {

    // Unlike the other favorite calls, no token check runs first. The signed GET is sent
    // regardless, and the listener gets the users from the reply's "users" array.
    Runnable runnable = new Runnable() {

      public void run() {
        try {

          String url = String.format(GET_FAVOURITES, photoId);
          L.d("url: %s", url);
          HttpGet get = createSignedGetRequest(url, mConsumerKey, mConsumerSecretKey);

          getStringObject(url, get, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

              try {

                // An empty reply is reported as a failure with the zero-page code and message, not
                // as an empty list.
                if (!TextUtils.isEmpty(response)) {

                  List<FiveHundredPxUser> list = processUsers(response);

                  if (list != null) {
                    listener.onSuccess(list);
                  } else {
                    listener.onFailure(CODE_PARSING_ERROR, MSG_PARSING_ERROR, null);
                  }
                } else {

                  listener.onFailure(CODE_ZERO_PAGE, "Error, page is should be > 0!!", null);
                }
              } catch (JSONException e) {

                ExceptionLogger.log(e);
                // Only JSONException is caught here; other exceptions thrown in this callback are
                // not handled in it.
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
      }
    };

    mExecutor.execute(runnable);
  }

  // ===============================================
  // Delete Favorite
  // ===============================================
  public void deleteFavorite(Context ctx, final long id, final BooleanListener listener) {
    // Removes a favorite with a signed DELETE to the photo's favorite path; both tokens are
    // required, checked on mExecutor.
    Runnable runnable = new Runnable() {

      @Override
      public void run() {

        if (isAuthenticated()) {

          try {

            String url = String.format(POST_FAVORITE, id);

            HttpDelete oAuthDelete = createSignedDeleteRequest(url, mConsumerKey, mConsumerSecretKey);

            // 3 equals Volley's Request.Method.DELETE.
            getStringObject(3, url, oAuthDelete, null, new Response.Listener<String>() {

              @Override
              public void onResponse(String from) {
                L.d("response: %s", from);
                int responseCode = getResponseCode(from);
                L.d("responseCode: %s", responseCode);

                boolean result = false;

                if (responseCode == 200) {

                  result = true;
                }

                listener.onSuccess(result);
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
            listener.onFailure(CODE_AUTH_ERROR, e.getMessage(), null);
          }
        } else {

          listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
        }
      }
    };
    mExecutor.execute(runnable);
  }

  // ===============================================
  // Give the Favorite
  // ===============================================
  public void postFavorite(Context ctx, final long id, final BooleanListener listener) {

    // Adds a favorite with a signed, bodiless POST. It uses the same token check, threading and
    // status-200 rule as deleteFavorite.
    Runnable runnable = new Runnable() {

      @Override
      public void run() {

        if (isAuthenticated()) {

          try {

            String url = String.format(POST_FAVORITE, id);
            L.d("url: %s", url);

            HttpPost oAuthPost = createSignedPostRequest(url, mConsumerKey, mConsumerSecretKey);

            getStringObject(1, url, oAuthPost, null, new Response.Listener<String>() {

              @Override
              public void onResponse(String from) {

                L.d("response: %s", from);

                int responseCode = getResponseCode(from);
                L.d("responseCode: %s", responseCode);

                boolean result = false;

                if (responseCode == 200) {

                  result = true;
                }

                listener.onSuccess(result);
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
            listener.onFailure(CODE_AUTH_ERROR, e.getMessage(), null);
          }
        } else {

          listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
        }
      }
    };
    mExecutor.execute(runnable);
  }

  /**
   * Looks up any user by id without signing and without mExecutor, dispatching straight from the
   * caller's thread. The result is wrapped in the app-wide User model, and the callback is the
   * app-wide UserListener rather than the 500px one that takes lists.
   */
  public void getUser(Context ctx, String userId, final dorrarix.photos.callback.UserListener callback) {
    L.d();

    String url = String.format(USER_INFO, userId, mConsumerKey);
    L.d("url: %s", url);

    getJsonObject(url, new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject from) {

        try {

          // The already-parsed object is turned back into text because processUser accepts a
          // string.
          FiveHundredPxUser fPxUser = processUser(from.toString());

          User userInfo = new User(fPxUser);
          callback.onSuccess(userInfo);
        } catch (Exception e) {

          ExceptionLogger.log(e);
          callback.onFailure(CODE_PARSING_ERROR, MSG_PARSING_ERROR, e);
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {

        // Unlike most paths here, the VolleyError itself goes along as the exception argument.
        callback.onFailure(CODE_EXCEPTION, error.getMessage(), error);
      }
    });
  }

  /**
   * Returns an empty FiveHundredPxUser, not null, when the reply has no "user" object, so callers
   * may get a user with unset fields.
   */
  protected FiveHundredPxUser processUser(String from) throws JSONException {

    FiveHundredPxUser fiveHundredPxUser = new FiveHundredPxUser();
    JSONObject object = new JSONObject(from);

    if(object.has("user")) {
      fiveHundredPxUser = (FiveHundredPxUser) mapJsonToObject(object.getJSONObject("user"), fiveHundredPxUser);
    }
    return fiveHundredPxUser;
  }

  // ===============================================
  // User Search
  // ===============================================

  public void getUsers(
      final Context ctx, String query, final UserListener listener, final int limit) {

    // Starts at page 1.
    getUsers(ctx, query, listener, 1, limit);
  }

  /**
   * Searches users; the query is URL-encoded, and page and limit are each appended only when
   * positive. The limit goes straight into rpp with no 100 cap, and there is no paging loop: one
   * reply is delivered.
   */
  public void getUsers(
      Context ctx, String query, final UserListener listener, final int page, final int limit) {

    try {
      query = URLEncoder.encode(query.toString(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      ExceptionLogger.log(e);
    }

    String url = String.format(USERS_SEARCH, query, mConsumerKey);
    if (page > 0) {

      url += "&page=" + page;
    }

    if (limit > 0) {
      url += "&rpp=" + limit;
    }

    L.d("url: %s", url);

    getJsonObject(url, new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject from) {

        try {

          // Uses the JSONObject overload, which also maps a nested "user" object into each entry.
          List<FiveHundredPxUser> list = processUsers(from);
          L.d("list size of user's - list.size(): %s", list.size());
          listener.onSuccess(list);
        } catch (Exception e) {

          ExceptionLogger.log(e);
          listener.onFailure(CODE_PARSING_ERROR, MSG_PARSING_ERROR, null);
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {

        listener.onFailure(CODE_EXCEPTION, error.getMessage(), null);
      }
    });
  }

  /**
   * Flat variant for string replies, used by getFavorites: each element of "users" maps straight
   * to a user, and a missing array gives an empty list.
   */
  protected List<FiveHundredPxUser> processUsers(String from) throws JSONException {

    List<FiveHundredPxUser> list = new ArrayList<FiveHundredPxUser>();

    JSONObject object = new JSONObject(from);

    if (object.has("users")) {

      JSONArray array = object.getJSONArray("users");

      for (int i = 0; i < array.length(); i++) {

        JSONObject jObj = array.getJSONObject(i);

        FiveHundredPxUser entry = new FiveHundredPxUser();
        entry = (FiveHundredPxUser) mapJsonToObject(jObj, entry);

        list.add(entry);
      }
    }

    return list;
  }

  /**
   * Each element is mapped first from its own fields. When it holds a "user" object, that nested
   * object is mapped again into the same entry, after the top-level fields.
   */
  protected List<FiveHundredPxUser> processUsers(JSONObject from) throws JSONException {

    List<FiveHundredPxUser> list = new ArrayList<FiveHundredPxUser>();

    if (from.has("users")) {

      JSONArray array = from.getJSONArray("users");

      for (int i = 0; i < array.length(); i++) {

        JSONObject jObj = array.getJSONObject(i);

        FiveHundredPxUser entry = new FiveHundredPxUser();

        entry = (FiveHundredPxUser) mapJsonToObject(jObj, entry);

        if (jObj.has("user")) {

          JSONObject object = jObj.getJSONObject("user");

          entry = (FiveHundredPxUser) mapJsonToObject(object, entry);

          L.d("User - mUser.id: %s, mUser.username: %s", entry.id, entry.username);
        }

        list.add(entry);
      }
    }

    return list;
  }

  /**
   * Handles the bundle from the login dialog, and a null bundle means onSuccess(false). Otherwise
   * a progress dialog is shown and the tokens under ACCESS_TOKEN and TOKEN_SECRET are stored with
   * setAccount. processUserDetail then finishes the login and dismisses the dialog, while a
   * failure while storing reports false and dismisses it here.
   */
  @Override
  protected void processLoginBundle(Context ctx, Bundle bundle, AuthorizeListener listener) {

    if (bundle != null) {

      ProgressDialog dialog = getProgressDialog(ctx);
      dialog.show();

      try {
        // Tokens must be stored before processUserDetail, which signs its request with
        // getAccessToken and getTokenSecret.
        setAccount(bundle.getString("ACCESS_TOKEN"), bundle.getString("TOKEN_SECRET"));
        L.d("authorizeUser - url: %s", USERS);

        processUserDetail(listener, dialog);
      } catch (Exception e) {
        ExceptionLogger.log(e);
        listener.onSuccess(false);
        dismissDialog(dialog);
      }
    } else {

      listener.onSuccess(false);
    }
  }

  // ===============================================
  // Load the logged in user's details and store them with the account
  // ===============================================
  public void processUserDetail(final AuthorizeListener listener, final Dialog dialog) {

    // Signs a GET to USERS with both consumer and access credentials on mExecutor, parses the
    // returned user, saves it with the tokens, then reports true. saveAccount runs before
    // onSuccess, so the listener already sees the saved user. Each response and error callback
    // dismisses the dialog after informing the listener.
    Runnable runnable = new Runnable() {

      @Override
      public void run() {

        try {
          HttpGet get = (HttpGet) signRequest(new HttpGet(USERS), mConsumerKey, mConsumerSecretKey,
              getAccessToken(), getTokenSecret());

          getStringObject(USERS, get, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

              try {
                L.d("authorizeUser - response: %s", response);

                FiveHundredPxUser user = processUser(response);
                // Persists the tokens together with the fetched user; later calls such as
                // getFollowing read it through getUser().
                saveAccount(getAccessToken(), getTokenSecret(), user);

                listener.onSuccess(true);

                if (dialog != null) {
                  dismissDialog(dialog);
                }
              } catch (Exception e) {
                ExceptionLogger.log(e);
                listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);

                if (dialog != null) {
                  dismissDialog(dialog);
                }
              }
            }
          }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
              ExceptionLogger.log(error);
              listener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);

              if (dialog != null) {
                dismissDialog(dialog);
              }
            }
          });
        } catch (Exception e) {
          ExceptionLogger.log(e);
          // A failure to sign or dispatch reports false rather than an error code.
          listener.onSuccess(false);
        }
      }
    };

    mExecutor.execute(runnable);
  }

  /**
   * Adds a non-null token secret to the base class condition, so a stored access token alone is
   * not enough and authorizeUser starts a new login.
   */
  @Override
  public boolean isAuthenticated() {

    return super.isAuthenticated() && getTokenSecret() != null;
  }
}
