/*
 * Wraps the Flickr REST API for the app's photo layer. Each request URL is built from the format
 * templates below with the API key, and many calls also send a request signed with the key and
 * secret. The network methods queue a Runnable on the inherited executor, which calls
 * getStringObject. The response callbacks strip the JSONP wrapper and map the JSON through a
 * process* helper into model objects, then answer the caller's listener with a result or a CODE_*
 * and MSG_* pair. Methods gated by isAuthenticated fail with CODE_AUTH_ERROR until authorizeUser
 * or the login fragment has stored an account through processLoginBundle and saveAccount.
 */
package dorrarix.photos.flickr;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.PostCommentListener;
import dorrarix.photos.flickr.callback.CommentListener;
import dorrarix.photos.flickr.callback.ContactListener;
import dorrarix.photos.flickr.callback.GalleryListener;
import dorrarix.photos.flickr.callback.LikeListener;
import dorrarix.photos.flickr.callback.PhotoListener;
import dorrarix.photos.flickr.callback.PhotosetsListener;
import dorrarix.photos.flickr.callback.UserListener;
import dorrarix.photos.flickr.model.FlickrAccount;
import dorrarix.photos.flickr.model.FlickrComment;
import dorrarix.photos.flickr.model.FlickrContact;
import dorrarix.photos.flickr.model.FlickrGallery;
import dorrarix.photos.flickr.model.FlickrImage;
import dorrarix.photos.flickr.model.FlickrPhoto;
import dorrarix.photos.flickr.model.FlickrPhotosets;
import dorrarix.photos.flickr.model.FlickrUser;
import dorrarix.photos.model.Like;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrPhotos extends PhotoAPI {

    /**
     * These texts are the message argument of listener.onFailure. The same text is paired with
     * different CODE_* values depending on the method: MSG_PARSING_ERROR goes out with
     * CODE_AUTH_ERROR, CODE_EXCEPTION or CODE_PARSING_ERROR. Callers must branch on the code, not
     * on the text.
     */
    public static final String MSG_PAGE_ZERO = "Error page should be > 0";

    public static final String MSG_AUTH_ERROR = "Error in authentication";

    public static final String MSG_AUTH_CANCEL = "Authentication is cancel by user";

    public static final String MSG_CONNECTION_ERROR = "Connection Error in getting feed";

    public static final String MSG_PARSING_ERROR = "Error in parsing data";

    public static final int DEFAULT_PAGESIZE = 100;

    /**
     * Upper bound for each per_page value built from a caller's count. A request for 800 photos
     * sends per_page=500, while a count of 0 or less leaves per_page out of the URL entirely.
     */
    public static final int MAX_RESULT = 500;

    /**
     * Failure codes passed as the first argument of listener.onFailure. CODE_PAGE_ZERO is raised
     * only by getInterestingPhotos when page is 0 or less, before anything is queued.
     * CODE_AUTH_CANCEL is raised only when the login dialog reports failure.
     */
    public static int CODE_AUTH_ERROR = 1;

    public static int CODE_AUTH_CANCEL = 2;

    public static int CODE_CONNECTION_ERROR = 3;

    public static int CODE_EXCEPTION = 4;

    public static int CODE_PARSING_ERROR = 5;

    public static int CODE_PAGE_ZERO = 6;

    /**
     * Query suffix requesting the fields processPhotos reads: each url_X here pairs with its
     * url_X, height_X and width_X lookups, plus media, isfavorite and the owner and icon fields.
     * It begins with '&', so it has to follow a template's own parameters and must be appended
     * before the URL is signed.
     */
    protected static final String EXTRAS = "&extras=url_t,url_s,url_q,url_m,url_n,url_z,url_c,url_l,url_o,description,date_upload,date_taken,"
            + "owner_name,last_update,tags,isfavorite,media,icon_server,icon_farm";

    protected static final String BASE_URL = "https://api.flickr.com/services/rest";

    /**
     * Every template below starts from this prefix, so the method name follows '?method=' and each
     * further parameter begins with '&'. Each template also carries format=json, which makes
     * replies arrive wrapped as jsonFlickrApi(...). SEARCH_USER is the one template that adds
     * nojsoncallback=1. That wrapper is what the substring steps and trimJsonResponse remove.
     */
    protected static final String METHOD_URL = BASE_URL + "/?method=";

    /**
     * The %s slots are filled in order by String.format, with the API key first. A template with
     * two slots needs both arguments or String.format throws. Id values go in exactly as given,
     * without URL encoding.
     */
    protected static final String GET_CONTACT_LIST = METHOD_URL + "flickr.contacts.getPublicList&api_key=%s&user_id=%s&format=json";

    protected static final String GET_GALLERY_LIST = METHOD_URL + "flickr.galleries.getList&api_key=%s&user_id=%s&format=json";

    protected static final String GET_GALLERY_PHOTOS = METHOD_URL + "flickr.galleries.getPhotos&api_key=%s&gallery_id=%s&format=json";

    protected static final String GET_INTERESTING_PHOTOS = METHOD_URL + "flickr.interestingness.getList&api_key=%s&format=json";

    protected static final String GET_USER_INFO = METHOD_URL + "flickr.people.getInfo&api_key=%s&user_id=%s&format=json";

    protected static final String GET_USER_PHOTOS = METHOD_URL + "flickr.people.getPhotos&api_key=%s&user_id=%s&format=json";

    protected static final String GET_PHOTOSETS_LIST = METHOD_URL + "flickr.photosets.getList&api_key=%s&user_id=%s&format=json";

    protected static final String GET_PHOTOSETS_PHOTOS = METHOD_URL + "flickr.photosets.getPhotos&api_key=%s&photoset_id=%s&format=json";

    protected static final String GET_RECENT_PHOTOS = METHOD_URL + "flickr.photos.getRecent&api_key=%s&format=json";

    protected static final String GET_SEARCH_PHOTOS = METHOD_URL + "flickr.photos.search&api_key=%s&format=json";

    protected static final String ADD_COMMENTS = METHOD_URL + "flickr.photos.comments.addComment&api_key=%s&photo_id=%s&comment_text=%s&format=json";

    protected static final String GET_COMMENTS = METHOD_URL + "flickr.photos.comments.getList&api_key=%s&photo_id=%s&format=json";

    protected static final String GET_USER_FAVORITES = METHOD_URL + "flickr.favorites.getList&api_key=%s&format=json";

    protected static final String GET_CONTACTS_PHOTOS = METHOD_URL + "flickr.photos.getContactsPhotos&api_key=%s&format=json";

    /**
     * Same method and parameters as GET_USER_PHOTOS. getMyPhotos fills the user_id slot with the
     * stored account's id, while userPhotos takes any id from the caller.
     */
    protected static final String GET_MY_PHOTOS = METHOD_URL + "flickr.people.getPhotos&api_key=%s&user_id=%s&format=json";

    protected static final String GET_PHOTOS_FOR_LOCATION = METHOD_URL + "flickr.photos.geo.photosForLocation&api_key=%s&format=json";

    /**
     * Takes four values. getLikes passes page 1 and per_page 1 because it reads only the total
     * from the reply, not the list of users.
     */
    protected static final String GET_FAVORITE = METHOD_URL + "flickr.photos.getFavorites&api_key=%s&photo_id=%s&page=%s&per_page=%s&format=json";

    /**
     * The url slot receives a full profile address built in processUserDetail, inserted without
     * encoding.
     */
    protected static final String GET_USERNAME = METHOD_URL + "flickr.urls.lookupUser&api_key=%s&url=%s&format=json";

    /**
     * nojsoncallback=1 makes this the one template whose reply is bare JSON. getUserInfo therefore
     * parses the reply directly instead of cutting out a jsonFlickrApi(...) wrapper.
     */
    protected static final String SEARCH_USER = METHOD_URL + "flickr.people.findByUsername&api_key=%s&username=%s&format=json&nojsoncallback=1";

    /**
     * Add and remove are sent as signed POSTs by postLike and postUnLike. Their outcome is judged
     * only by the stat field, through isResponseOK.
     */
    protected static final String POST_ADD_FAVORITE = METHOD_URL + "flickr.favorites.add&api_key=%s&photo_id=%s&format=json";

    protected static final String POST_REMOVE_FAVORITE = METHOD_URL + "flickr.favorites.remove&api_key=%s&photo_id=%s&format=json";

    /**
     * API key used as the first format argument of every URL. It is also handed to the login
     * dialog, the login fragment and every signing call.
     */
    protected String mApiKey;

    /**
     * Secret handed to createSignedGetRequest, createSignedPostRequest and the login flow together
     * with the key. It is fixed at construction. The separate value checked by isAuthenticated
     * comes from getTokenSecret, which processLoginBundle stores through saveAccount.
     */
    protected String mTokenSecret;

    /**
     * Handed to FlickrDialog and FlickrLoginFragment together with the key and secret; nothing
     * else in this class reads it.
     */
    protected String mCallbackUri;

    /**
     * Keeps the key, secret and callback for later calls; the app and account go to PhotoAPI
     * unchanged.
     */
    public FlickrPhotos(PhotoApp photoApp, FlickrAccount account, String apiKey, String tokenSecret,
                        String callbackUri) {
        super(photoApp, account);
        mApiKey = apiKey;
        mTokenSecret = tokenSecret;
        mCallbackUri = callbackUri;
    }

    /**
     * Reads photo.total from the unwrapped getFavorites JSON and returns 0 when either the photo
     * object or its total is absent. For {"photo":{"total":12}} it returns 12. A total that is not
     * a number makes getInt throw, and getLikes reports that as CODE_EXCEPTION.
     */
    private int getTotal(String jsonResponse) throws Exception {
        JSONObject object = new JSONObject(jsonResponse);
        if (object.has("photo")) {
            JSONObject photoObject = object.getJSONObject("photo");
            if (photoObject.has("total")) {
                return photoObject.getInt("total");
            }
        }
        return 0;
    }

    /**
     * Maps each entry of comments.comment onto a new FlickrComment through mapJsonToObject,
     * keeping array order. A missing comments or comment key gives an empty list, never null, so
     * getComments calls onSuccess whenever parsing does not throw.
     */
    private List<FlickrComment> processComment(String jsonResponse)
            throws JSONException {
        JSONObject object = new JSONObject(jsonResponse);
        List<FlickrComment> comments = new ArrayList<FlickrComment>();
        if (object.has("comments")) {
            JSONObject jsonComments = object.getJSONObject("comments");
            if (jsonComments.has("comment")) {
                JSONArray arrayJsonComments = jsonComments
                        .getJSONArray("comment");
                for (int i = 0; i < arrayJsonComments.length(); i++) {
                    JSONObject jsonComment = arrayJsonComments.getJSONObject(i);
                    FlickrComment comment = new FlickrComment();
                    comment = (FlickrComment) mapJsonToObject(jsonComment, comment);
                    comments.add(comment);
                }
            }
        }

        return comments;
    }

    /**
     * If the account is already usable, it calls onSuccess(true) at once with no UI. Otherwise it
     * clears the stored account and all WebView cookies, so the web login starts without the
     * previous session's cookies. It then opens FlickrDialog with the key, secret and callback,
     * and the listener is answered from the dialog's callbacks.
     */
    public void authorizeUser(final Context ctx, final AuthorizeListener listener) {
        if (isAuthenticated()) {
            listener.onSuccess(true);
        } else {
            logout();
            // CookieSyncManager.createInstance has to run before CookieManager is used on older
            // Android versions. removeAllCookie then drops every WebView cookie in the app, not
            // only those for Flickr.
            CookieSyncManager.createInstance(ctx);
            CookieManager.getInstance().removeAllCookie();

            new FlickrDialog(ctx, new FlickrDialog.DialogListener() {
                @Override
                public void onFailure() {
                    // Any failure the dialog reports is mapped to CODE_AUTH_CANCEL, with no
                    // exception attached.
                    listener.onFailure(CODE_AUTH_CANCEL, MSG_AUTH_CANCEL, null);
                }

                @Override
                public void onComplete(Bundle values) {
                    // A completed dialog hands its result bundle to processLoginBundle, which
                    // stores the account and then answers this same listener.
                    processLoginBundle(ctx, values, listener);
                }
            }, mApiKey, mTokenSecret, mCallbackUri);
        }
    }

    /**
     * Embeddable alternative to the dialog in authorizeUser. It takes the same key, secret and
     * callback, and the caller's listener is wrapped by the inherited createLoginListener before
     * the fragment gets it.
     */
    public LoginFragment createLoginFragment(Context context, AuthorizeListener listener) {
        return new FlickrLoginFragment(mApiKey, mTokenSecret, mCallbackUri, createLoginListener(context, listener));
    }

    /**
     * Fetches one photo's comments without an authentication check and without a signed request.
     * The URL is formatted on the caller's thread, the request is started inside the queued
     * Runnable, and parsing runs in the response callback.
     */
    public void getComments(Context context, String photoId, final CommentListener listener) {
        final String url = String.format(GET_COMMENTS, mApiKey, photoId);
        L.d("url: %s", url);
        // The work is queued on the inherited mExecutor, so this method returns at once and the
        // listener is called later, from that work or from the response callbacks.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    // The null second argument means no prebuilt signed request is supplied,
                    // unlike the photo feeds, which pass the result of createSignedGetRequest.
                    getStringObject(url, null, new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    try {
                                        if (response != null) {
                                            // Cuts out the JSONP wrapper: start is just after the
                                            // first '(' and end drops the final character, the
                                            // closing ')'. For jsonFlickrApi({"stat":"ok"}) the
                                            // index of '(' is 13, so start is 14 and the slice is
                                            // {"stat":"ok"}. With no '(' at all, indexOf gives -1,
                                            // so start is 0 and only the last character is
                                            // dropped.
                                            int start = response.indexOf("(") + 1;
                                            int end = response.length() - 1;
                                            String jsonResponse = response
                                                    .substring(start, end);
                                            List<FlickrComment> comments = processComment(jsonResponse);
                                            listener.onSuccess(comments);
                                        } else {
                                            listener
                                                    .onFailure(
                                                            CODE_EXCEPTION,
                                                            MSG_PARSING_ERROR,
                                                            null
                                                    );
                                        }
                                    } catch (JSONException e) {
                                        // Malformed JSON is logged and reported as CODE_EXCEPTION
                                        // with the parser's message. A transport error from Volley
                                        // instead reaches the error listener below as
                                        // CODE_CONNECTION_ERROR.
                                        ExceptionLogger.log(e);
                                        listener.onFailure(CODE_EXCEPTION, e
                                                .getMessage(), null);
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError e) {
                                    listener.onFailure(CODE_CONNECTION_ERROR,
                                            e.getMessage(), null);
                                }
                            }
                    );
                } catch (Exception e) {
                    // Catches anything thrown while starting the request, such as from
                    // getStringObject, and reports it as CODE_EXCEPTION from inside the Runnable.
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                }
            }
        };
        mExecutor.execute(r);
    }

    /**
     * Lists the stored user's public contacts with an unsigned request, no paging parameters and
     * EXTRAS appended; the reply goes through processContact.
     */
    public void getConactList(final Context context,
                              final ContactListener listener) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // The authentication check runs when the Runnable executes, not when the method is
                // called. An account saved in between therefore still passes.
                if (isAuthenticated()) {
                    try {
                        String url = String.format(GET_CONTACT_LIST, mApiKey,
                                getUserId()) + EXTRAS;

                        L.d("url: %s", url);

                        getStringObject(url, null,
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            if (response != null) {
                                                int start = response
                                                        .indexOf("(") + 1;
                                                int end = response.length() - 1;

                                                String jsonResponse = response
                                                        .substring(start,
                                                                end);

                                                // processContact returns an empty list, not null,
                                                // when the contacts key is missing, so such a reply
                                                // reaches onSuccess with no items.
                                                List<FlickrContact> list = processContact(jsonResponse);
                                                if (list != null)
                                                    listener.onSuccess(list);
                                                else
                                                    listener.onFailure(
                                                            CODE_AUTH_ERROR,
                                                            MSG_PARSING_ERROR,
                                                            null
                                                    );
                                            } else {
                                                listener.onFailure(
                                                        CODE_EXCEPTION,
                                                        MSG_PARSING_ERROR, null);
                                            }
                                        } catch (JSONException e) {
                                            ExceptionLogger.log(e);
                                            listener.onFailure(CODE_EXCEPTION,
                                                    e.getMessage(), null);
                                        }
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                        listener.onFailure(
                                                CODE_CONNECTION_ERROR,
                                                e.getMessage(), null);
                                    }
                                }
                        );
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        // The empty-string prefix turns a null exception message into the text
                        // null rather than passing a null message to the listener.
                        listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                    }
                } else {
                    // When signed out, failure is reported without any network call and with a
                    // fresh Exception as the third argument. Most other failures here pass null
                    // instead.
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Fetches recent photos from the user's contacts with a signed GET but no isAuthenticated
     * check. count is sent as given in a count parameter, without the MAX_RESULT clamp.
     * just_friends is always sent, as 1 when justFriends is true and 0 otherwise.
     */
    public void getContactsPhotos(Context context, final PhotoListener listener, final int count,
                                  final boolean justFriends) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(GET_CONTACTS_PHOTOS, mApiKey);
                    if (count > 0) {
                        url += "&count=" + count;
                    }
                    if (justFriends) {
                        url += "&just_friends=1";
                    } else {
                        url += "&just_friends=0";
                    }
                    url += EXTRAS;

                    // The signed request is built from the finished URL, so every parameter has to
                    // be appended before this call. Anything added afterwards would not be in the
                    // URL passed for signing.
                    final HttpGet httpGet = createSignedGetRequest(url,
                            mApiKey, mTokenSecret
                    );
                    L.d("url: %s", url);
                    getStringObject(url, httpGet, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                L.d("response: %s", response);
                                int start = response.indexOf("(") + 1;
                                int end = response.length() - 1;
                                String jsonResponse = response.substring(start, end);
                                // This callback catches Exception rather than only JSONException,
                                // so any failure while slicing or parsing the reply is reported as
                                // CODE_EXCEPTION.
                                List<FlickrPhoto> photos = processPhotos(jsonResponse);
                                if (photos != null)
                                    listener.onSuccess(photos);
                                else
                                    listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR, null);
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError e) {
                            // Volley errors in this method are logged and reported as
                            // CODE_EXCEPTION, whereas most other feeds here use
                            // CODE_CONNECTION_ERROR for the same case.
                            ExceptionLogger.log(e);
                            listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                        }
                    });
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                }
            }
        };
        mExecutor.execute(r);
    }

    /**
     * Lists the stored user's galleries. It requires authentication but sends an unsigned request
     * and no EXTRAS, and the reply goes through processGallery.
     */
    public void getGalleryList(final Context context, final int perPage,
                               final int page, final GalleryListener listener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    try {
                        String url = String.format(GET_GALLERY_LIST, mApiKey,
                                getUserId()
                        );
                        // per_page is clamped to MAX_RESULT, so a perPage of 1000 sends 500, and
                        // it is omitted when perPage is 0 or less. page is likewise omitted unless
                        // it is positive.
                        if (perPage > 0) {
                            url += "&per_page=" + (perPage <= MAX_RESULT ? perPage : MAX_RESULT);
                        }
                        if (page > 0) {
                            url += "&page=" + page;
                        }

                        L.d("url: %s", url);

                        getStringObject(url, null,
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            if (response != null) {
                                                int start = response
                                                        .indexOf("(") + 1;
                                                int end = response.length() - 1;
                                                String jsonResponse = response
                                                        .substring(start, end);
                                                List<FlickrGallery> galleries = processGallery(jsonResponse);
                                                if (galleries != null)
                                                    listener.onSuccess(galleries);
                                                else
                                                    listener.onFailure(
                                                            CODE_PARSING_ERROR,
                                                            MSG_PARSING_ERROR,
                                                            null
                                                    );
                                            } else {
                                                listener.onFailure(
                                                        CODE_PARSING_ERROR,
                                                        MSG_PARSING_ERROR, null);
                                            }
                                        } catch (Exception e) {
                                            ExceptionLogger.log(e);
                                            listener.onFailure(CODE_EXCEPTION,
                                                    e.getMessage(), null);
                                        }
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                        listener.onFailure(CODE_EXCEPTION,
                                                e.getMessage(), null);
                                    }
                                }
                        );
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                    }
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(r);
    }

    /**
     * Fetches the photos of one gallery with a signed GET and no authentication check. Paging
     * follows the same clamp and omission rules as getGalleryList.
     */
    public void getGalleryPhotos(final Context context, final String galleryId,
                                 final int perPage, final int page, final PhotoListener listener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(GET_GALLERY_PHOTOS, mApiKey,
                            galleryId
                    );
                    if (perPage > 0) {
                        url += "&per_page=" + (perPage <= MAX_RESULT ? perPage : MAX_RESULT);
                    }
                    if (page > 0) {
                        url += "&page=" + page;
                    }
                    // EXTRAS is appended after paging and before signing, so the size and owner
                    // fields processPhotos reads are part of the signed URL.
                    url += EXTRAS;

                    L.d("url: %s", url);

                    final HttpGet httpGet = createSignedGetRequest(url,
                            mApiKey, mTokenSecret
                    );
                    getStringObject(url, httpGet,
                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {

                                    if (response != null) {
                                        try {
                                            int start = response
                                                    .indexOf("(") + 1;
                                            int end = response.length() - 1;
                                            String jsonResponse = response
                                                    .substring(start, end);
                                            List<FlickrPhoto> photos = processPhotos(jsonResponse);
                                            if (photos != null)
                                                listener.onSuccess(photos);
                                            else
                                                listener.onFailure(
                                                        CODE_PARSING_ERROR,
                                                        MSG_PARSING_ERROR, null
                                                );
                                        } catch (JSONException e) {
                                            ExceptionLogger.log(e);
                                            listener.onFailure(CODE_EXCEPTION,
                                                    e.getMessage(), null);
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError e) {
                                    listener.onFailure(CODE_CONNECTION_ERROR,
                                            e.getMessage(), null);
                                }
                            }
                    );

                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Packs one size variant into a FlickrImage. processPhotos passes optInt results, so a missing
     * height or width arrives here as 0.
     */
    protected FlickrImage getImage(String url, int height, int width) {
        FlickrImage image = new FlickrImage();
        image.url = url;
        image.height = height;
        image.width = width;
        return image;
    }

    /**
     * Paged entry point: a page of 0 or less is rejected with CODE_PAGE_ZERO on the caller's
     * thread before anything is queued. The argument order here is page then perPage, the reverse
     * of the five-argument overload.
     */
    public void getInterestingPhotos(Context context, int page, int perPage, final PhotoListener listener) {
        if (page <= 0) {
            listener.onFailure(CODE_PAGE_ZERO, MSG_PAGE_ZERO, null);
        } else {
            getInterestingPhotos(context, listener, null, perPage, page);
        }
    }

    /**
     * Passes a null date and page 0, which the five-argument overload turns into a URL with
     * neither a date nor a page parameter.
     */
    public void getInterestingPhotos(Context context, int perPage, PhotoListener listener) {
        getInterestingPhotos(context, listener, null, perPage, 0);
    }

    /**
     * Builds the interestingness URL with an optional date, clamped per_page and positive page,
     * then appends the extras, signs the URL and queues the request. A null or empty date is left
     * out, and a non-empty date is appended as given, without encoding.
     */
    public void getInterestingPhotos(Context context, final PhotoListener listener,
                                     final String date, final int perPage, final int page) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(GET_INTERESTING_PHOTOS, mApiKey);
                    if ((date != null) && (date.length() > 0)) {
                        url += "&date=" + date;
                    }
                    if (perPage > 0) {
                        url += "&per_page=" + (perPage <= MAX_RESULT ? perPage : MAX_RESULT);
                    }
                    if (page > 0) {
                        url += "&page=" + page;
                    }
                    url += EXTRAS;

                    L.d("url: %s", url);

                    final HttpGet httpGet = createSignedGetRequest(url, mApiKey, mTokenSecret);
                    getStringObject(url, httpGet, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                if (response != null) {
                                    int start = response.indexOf("(") + 1;
                                    int end = response.length() - 1;
                                    String jsonResponse = response.substring(start, end);
                                    List<FlickrPhoto> photos = processPhotos(jsonResponse);
                                    // processPhotos returns an empty list rather than null for a
                                    // reply without a photos container, so such a reply reaches
                                    // onSuccess with no items.
                                    if (photos != null) {
                                        listener.onSuccess(photos);
                                    } else
                                        listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR, null);
                                } else {
                                    listener.onFailure(CODE_EXCEPTION, MSG_PARSING_ERROR, null);
                                }
                            } catch (JSONException e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError e) {
                            listener.onFailure(CODE_CONNECTION_ERROR, e.getMessage(), null);
                        }
                    });
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Reads how many users have favorited a photo, for a signed-in account only, sending the query
     * as a signed POST. The count reaches the listener through onResponse, and the first argument
     * there is always false.
     */
    public void getLikes(Context ctx, final String photoId, final LikeListener listener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    try {
                        // The two trailing 1s fill the page and per_page slots. With one entry per
                        // page, the reply stays small while still carrying the total.
                        String url = String.format(GET_FAVORITE, mApiKey, photoId, 1, 1);
                        L.d("url: %s", url);

                        final HttpPost httpPost = createSignedPostRequest(url, mApiKey,
                                mTokenSecret);

                        // The six-argument getStringObject is used for POSTs. It takes the method,
                        // the URL, the signed HttpPost, a null fourth argument, then the two
                        // listeners.
                        getStringObject(Request.Method.POST, url, httpPost, null,
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            int start = response.indexOf("(") + 1;
                                            int end = response.length() - 1;
                                            String jsonResponse = response.substring(start, end);
                                            L.d("response: %s", jsonResponse);
                                            // A missing photo object or total yields 0, so such a
                                            // reply is indistinguishable from a photo that nobody
                                            // has favorited.
                                            int count = getTotal(jsonResponse);
                                            L.d("count: %s", count);
                                            listener.onResponse(false, count, null);
                                        } catch (Exception e) {
                                            ExceptionLogger.log(e);
                                            listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                        }
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                        ExceptionLogger.log(e);
                                        listener.onFailure(CODE_CONNECTION_ERROR, e.getMessage(), null);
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

        mExecutor.execute(r);
    }

    /**
     * Defaults to 20 photos and page 0, which leaves the page parameter out of the URL.
     */
    public void getMyPhotos(Context context, PhotoListener listener) {
        getMyPhotos(context, listener, 20, 0);
    }

    /**
     * getUserId is read once, on the caller's thread at call time, and that value is captured for
     * the queued request.
     */
    public void getMyPhotos(Context context, PhotoListener listener, int count, int page) {
        getPhotos(context, listener, GET_MY_PHOTOS, getUserId(), count, page);
    }

    /**
     * Shared worker for the user photo feeds. apiAddress must be a template with two %s slots, API
     * key then user id, such as GET_MY_PHOTOS or GET_USER_PHOTOS. It signs the GET but does not
     * check isAuthenticated. A count of 600 becomes per_page=500, and a count or page of 0 adds
     * nothing.
     */
    public void getPhotos(final Context context, final PhotoListener listener, final String apiAddress,
                          final String userId, final int count, final int page) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(apiAddress, mApiKey, userId);

                    if (count > 0) {
                        url += "&per_page=" + (count <= MAX_RESULT ? count : MAX_RESULT);
                    }
                    if (page > 0) {
                        url += "&page=" + page;
                    }
                    url += EXTRAS;

                    L.d("url: %s", url);

                    final HttpGet httpGet = createSignedGetRequest(url,
                            mApiKey, mTokenSecret
                    );
                    getStringObject(url, httpGet,
                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    try {
                                        if (response != null) {
                                            int start = response
                                                    .indexOf("(") + 1;
                                            int end = response.length() - 1;
                                            String jsonResponse = response
                                                    .substring(start, end);
                                            List<FlickrPhoto> photos = processPhotos(jsonResponse);
                                            if (photos != null)
                                                listener.onSuccess(photos);
                                            else
                                                listener.onFailure(
                                                        CODE_AUTH_ERROR,
                                                        MSG_PARSING_ERROR, null
                                                );
                                        } else {
                                            listener.onFailure(CODE_EXCEPTION,
                                                    MSG_PARSING_ERROR, null);
                                        }
                                    } catch (JSONException e) {
                                        ExceptionLogger.log(e);
                                        listener.onFailure(CODE_EXCEPTION, e
                                                .getMessage(), null);
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError e) {
                                    ExceptionLogger.log(e);
                                    listener.onFailure(CODE_CONNECTION_ERROR,
                                            e.getMessage(), null);
                                }
                            }
                    );
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Searches photos near a point with a signed GET, only for a signed-in account. Unlike the
     * other builders, it adds EXTRAS before per_page and page.
     */
    public void getPhotosForLocation(final Context context, final PhotoListener listener,
                                     final double lat, final double lon, final int perPage, final int page, final int accuracy) {

        Runnable r = new Runnable() {
            @Override
            public void run()

            {
                if (isAuthenticated()) {
                    try {
                        String url = String.format(GET_PHOTOS_FOR_LOCATION, mApiKey);
                        // Coordinates are sent unless both are exactly zero, so only the point
                        // 0,0 goes out without a location.
                        if (lat != 0 || lon != 0) {
                            url += "&lat=" + lat;
                            url += "&lon=" + lon;
                        }
                        // accuracy is sent only when it lies in 1 to 16 inclusive. For example 11
                        // is sent, while 0, negative values and 17 are left out.
                        if (accuracy > 0 && accuracy <= 16) {
                            url += "&accuracy=" + accuracy;
                        }
                        url += EXTRAS;
                        if (perPage > 0) {
                            url += "&per_page=" + (perPage <= MAX_RESULT ? perPage : MAX_RESULT);
                        }
                        if (page > 0) {
                            url += "&page=" + page;
                        }

                        final HttpGet httpGet = createSignedGetRequest(url,
                                mApiKey, mTokenSecret
                        );
                        L.d("url: %s", url);
                        getStringObject(url, httpGet,
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            int start = response
                                                    .indexOf("(") + 1;
                                            int end = response.length() - 1;
                                            String jsonResponse = response
                                                    .substring(start, end);
                                            List<FlickrPhoto> photos = processPhotos(jsonResponse);
                                            if (photos != null) {
                                                listener.onSuccess(photos);

                                            } else {
                                                listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR, null);
                                            }
                                        } catch (Exception e) {
                                            ExceptionLogger.log(e);
                                            listener.onFailure(CODE_EXCEPTION,
                                                    "" + e.getMessage(), null
                                            );
                                        }
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                        ExceptionLogger.log(e);
                                        listener.onFailure(CODE_CONNECTION_ERROR, e.getMessage(), null);
                                    }
                                }
                        );
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                    }
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Lists the stored user's photosets with a signed GET. processPhotosets returns an empty list
     * rather than null, so a reply without sets reaches onSuccess with no items.
     */
    public void getPhotosetsList(final Context context, final PhotosetsListener listener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    try {
                        String url = String.format(GET_PHOTOSETS_LIST, mApiKey,
                                getUserId()
                        );
                        L.d("url: %s", url);
                        final HttpGet httpGet = createSignedGetRequest(url,
                                mApiKey, mTokenSecret
                        );
                        getStringObject(url, httpGet,
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            if (response != null) {
                                                int start = response
                                                        .indexOf("(") + 1;
                                                int end = response.length() - 1;
                                                String jsonResponse = response
                                                        .substring(start, end);
                                                List<FlickrPhotosets> photosets = processPhotosets(jsonResponse);
                                                if (photosets != null)
                                                    listener.onSuccess(photosets);
                                                else
                                                    listener.onFailure(
                                                            CODE_AUTH_ERROR,
                                                            MSG_PARSING_ERROR,
                                                            null
                                                    );
                                            } else {
                                                listener.onFailure(
                                                        CODE_EXCEPTION,
                                                        MSG_PARSING_ERROR, null);
                                            }
                                        } catch (JSONException e) {
                                            ExceptionLogger.log(e);
                                            listener.onFailure(CODE_EXCEPTION,
                                                    e.getMessage(), null);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                        ExceptionLogger.log(e);
                                        listener.onFailure(
                                                CODE_CONNECTION_ERROR,
                                                e.getMessage(), null
                                        );
                                    }
                                }
                        );
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                    }
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Fetches the photos of one photoset with a signed GET and no authentication check.
     * processPhotos takes the owner for every photo from the set object, not from each item.
     */
    public void getPhotosetsPhotos(final Context context, final String photosetId,
                                   final int perPage, final int page, final PhotoListener listener) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(GET_PHOTOSETS_PHOTOS, mApiKey,
                            photosetId
                    );
                    if (perPage > 0) {
                        url += "&per_page=" + (perPage <= MAX_RESULT ? perPage : MAX_RESULT);
                    }
                    if (page > 0) {
                        url += "&page=" + page;
                    }
                    url += EXTRAS;

                    final HttpGet httpGet = createSignedGetRequest(url,
                            mApiKey, mTokenSecret
                    );
                    getStringObject(url, httpGet,
                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    L.i();
                                    if (response != null) {
                                        try {
                                            int start = response.indexOf("(") + 1;
                                            int end = response.length() - 1;
                                            String jsonResponse = response.substring(start, end);
                                            List<FlickrPhoto> photoSets = processPhotos(jsonResponse);
                                            if (photoSets != null)
                                                listener.onSuccess(photoSets);
                                            else
                                                listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR, null);
                                        } catch (JSONException e) {
                                            ExceptionLogger.log(e);
                                            listener.onFailure(CODE_EXCEPTION,
                                                    e.getMessage(), null);
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError e) {
                                    listener.onFailure(CODE_CONNECTION_ERROR,
                                            e.getMessage(), null);
                                }
                            }
                    );
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Fetches the recent-photos feed with a signed GET and the usual per_page clamp and page
     * rules. Volley errors here are reported as CODE_EXCEPTION.
     */
    public void getRecentPhotos(Context context, final PhotoListener listener, final int perPage,
                                final int page) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(GET_RECENT_PHOTOS, mApiKey);

                    if (perPage > 0) {
                        url += "&per_page=" + (perPage <= MAX_RESULT ? perPage : MAX_RESULT);
                    }
                    if (page > 0) {
                        url += "&page=" + page;
                    }
                    url += EXTRAS;

                    L.d("url: %s", url);

                    final HttpGet httpGet = createSignedGetRequest(url,
                            mApiKey, mTokenSecret
                    );
                    getStringObject(url, httpGet,
                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    try {
                                        if (response != null) {
                                            int start = response
                                                    .indexOf("(") + 1;
                                            int end = response.length() - 1;
                                            String jsonResponse = response
                                                    .substring(start, end);
                                            List<FlickrPhoto> photos = processPhotos(jsonResponse);
                                            if (photos != null)
                                                listener.onSuccess(photos);
                                            else
                                                listener.onFailure(
                                                        CODE_AUTH_ERROR,
                                                        MSG_PARSING_ERROR, null
                                                );
                                        } else {
                                            listener.onFailure(CODE_EXCEPTION,
                                                    MSG_PARSING_ERROR, null
                                            );
                                        }
                                    } catch (JSONException e) {
                                        ExceptionLogger.log(e);
                                        listener.onFailure(CODE_EXCEPTION,
                                                e.getMessage(), null
                                        );
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError e) {
                                    listener.onFailure(CODE_EXCEPTION,
                                            e.getMessage(), null
                                    );
                                }
                            }
                    );
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null
                    );
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Returns the top-level stat field, or null when the input is null, empty or has no stat key.
     * For {"stat":"fail"} it returns fail. Malformed text throws JSONException, and both callers
     * catch it and carry on with a null stat.
     */
    protected String getStat(String jsonResponse) throws JSONException {
        String stat = null;
        if ((jsonResponse != null) && (jsonResponse.length() > 0)) {
            JSONObject object = new JSONObject(jsonResponse);
            if (object.has("stat")) {
                stat = object.getString("stat");
            }
        }
        return stat;
    }

    /**
     * processLoginBundle and processUserDetail both save a FlickrUser, which this cast relies on.
     */
    @Override
    public FlickrUser getUser() {
        return (FlickrUser) super.getUser();
    }

    /**
     * Loads a user's profile by id with an unsigned request and no authentication check.
     * processUser always returns an object, so a reply without a person key still reaches
     * onSuccess with a FlickrUser whose fields this parse did not set.
     */
    public void getUser(final Context context, final UserListener listener,
                        final String userId) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(GET_USER_INFO, mApiKey, userId);
                    L.d("url: %s", url);

                    getStringObject(url, null, new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    try {
                                        if (response != null) {
                                            int start = response
                                                    .indexOf("(") + 1;
                                            int end = response.length() - 1;
                                            String jsonResponse = response
                                                    .substring(start, end);
                                            FlickrUser user = processUser(jsonResponse);
                                            if (user != null)
                                                listener.onSuccess(user);
                                            else
                                                listener.onFailure(
                                                        CODE_PARSING_ERROR,
                                                        MSG_PARSING_ERROR, null
                                                );
                                        } else {
                                            listener.onFailure(
                                                    CODE_PARSING_ERROR,
                                                    MSG_PARSING_ERROR, null
                                            );
                                        }
                                    } catch (JSONException e) {
                                        ExceptionLogger.log(e);
                                        listener.onFailure(CODE_EXCEPTION, e.getMessage(), null
                                        );
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError e) {
                                    listener.onFailure(CODE_CONNECTION_ERROR,
                                            e.getMessage(), null
                                    );
                                }
                            }
                    );
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null
                    );
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Shortcut with page 0 and no user or date filters, so no user_id, page or date parameters are
     * sent.
     */
    public void getUserFavoritesPhotos(Context ctx, final PhotoListener listener, final int count) {
        getUserFavoritesPhotos(ctx, listener, count, 0, null, null, null);
    }

    /**
     * Runs authorizeUser from the queued Runnable and builds the favorites request only inside its
     * onSuccess. A signed-out account therefore goes through the login dialog before any request
     * is made. An authorization failure or cancel is forwarded unchanged to the photo listener.
     */
    public void getUserFavoritesPhotos(final Context ctx, final PhotoListener listener, final int count,
                                       final int page, final String userId, final String min_fave_date, final String max_fave_date) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                authorizeUser(ctx, new AuthorizeListener() {
                    @Override
                    public void onFailure(int code, String message, Exception e) {
                        listener.onFailure(code, message, e);
                    }

                    @Override
                    public void onSuccess(boolean created) {

                        try {
                            String url = String.format(GET_USER_FAVORITES,
                                    mApiKey);

                            // After String.format the URL is never null or empty, so EXTRAS is
                            // always appended here.
                            if ((url != null) && (url.length() > 0)) {
                                url += EXTRAS;
                            }

                            // user_id, both favorite dates and the paging values are added only
                            // when present. The dates and user id are appended as given, without
                            // encoding.
                            if ((userId != null) && (userId.length() > 0)) {
                                url += "&user_id=" + userId;
                            }

                            if (count > 0) {
                                url += "&per_page=" + (count <= MAX_RESULT ? count : MAX_RESULT);
                            }
                            if (page > 0) {
                                url += "&page=" + page;
                            }

                            if ((min_fave_date != null)
                                    && (min_fave_date.length() > 0)) {
                                url += "&min_fave_date=" + min_fave_date;
                            }
                            if ((max_fave_date != null)
                                    && (max_fave_date.length() > 0)) {
                                url += "&max_fave_date=" + max_fave_date;
                            }

                            L.d("url: %s", url);

                            HttpGet httpGet = createSignedGetRequest(url, mApiKey, mTokenSecret);

                            getStringObject(url, httpGet, new Response.Listener<String>() {

                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                if (response != null) {
                                                    int start = response.indexOf("(") + 1;
                                                    int end = response.length() - 1;
                                                    String jsonResponse = response.substring(start, end);
                                                    List<FlickrPhoto> photos = processPhotos(jsonResponse);
                                                    // An empty list of favorites is reported as a
                                                    // failure with CODE_AUTH_ERROR and
                                                    // MSG_PARSING_ERROR, so only a non-empty list
                                                    // reaches onSuccess.
                                                    if ((photos.isEmpty()) || (photos.size() == 0))
                                                        listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR, null);
                                                    else
                                                        listener.onSuccess(photos);
                                                } else {
                                                    listener.onFailure(CODE_EXCEPTION,
                                                            MSG_PARSING_ERROR, null
                                                    );
                                                }
                                            } catch (JSONException e) {
                                                ExceptionLogger.log(e);
                                                listener.onFailure(CODE_EXCEPTION,
                                                        e.getMessage(), null
                                                );
                                            }
                                        }
                                    }, new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError e) {
                                            ExceptionLogger.log(e);
                                            listener.onFailure(CODE_EXCEPTION, e.getMessage(), null
                                            );
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            ExceptionLogger.log(e);
                            listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                        }
                    }
                });
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Looks up a user by username with an unsigned request and no authentication check.
     */
    public void getUserInfo(final Context context, final UserListener listener, final String userName) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // The name is URL-encoded as UTF-8, so spaces and symbols survive in the
                    // query: a name such as a b is sent as a+b.
                    String url = String.format(SEARCH_USER, mApiKey, URLEncoder.encode(userName, "UTF-8"));
                    L.d("url: %s", url);

                    getStringObject(url, null, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            if (response != null) {
                                String stat = null;
                                try {
                                    // The reply is parsed as it arrives because SEARCH_USER asks
                                    // for nojsoncallback=1, so there is no wrapper to cut. A parse
                                    // error is only logged; stat then stays null, and the branch
                                    // below reports the user as not found.
                                    stat = getStat(response);
                                    L.d("stat: %s", stat);
                                } catch (JSONException e) {
                                    ExceptionLogger.log(e);
                                }
                                // Any stat other than exactly ok, including a missing one, is
                                // reported as CODE_AUTH_ERROR with MSG_PARSING_ERROR.
                                if ((stat != null) && (stat.equals("ok"))) {
                                    L.d("User Found - stat: %s", stat);
                                    try {
                                        // processUserInfo reads the user object's id and its
                                        // username._content; other fields stay unset.
                                        FlickrUser user = processUserInfo(response);
                                        if (user != null) {
                                            L.d("user.id: %s", user.id);
                                            L.d("user.name: %s", user.name);

                                            listener.onSuccess(user);
                                        } else
                                            listener.onFailure(CODE_PARSING_ERROR, MSG_PARSING_ERROR, null);
                                    } catch (JSONException e) {
                                        ExceptionLogger.log(e);
                                        listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                    }
                                } else {
                                    L.d("User not Found - stat: %s", stat);
                                    listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR, null);
                                }
                            } else {
                                listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR, null);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError e) {
                            listener.onFailure(CODE_CONNECTION_ERROR, e.getMessage(), null);
                        }
                    });
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Adds a second condition to the base check: a token secret must also be present. An account
     * stored without one counts as signed out for every method gated here and for the shortcut in
     * authorizeUser.
     */
    @Override
    public boolean isAuthenticated() {
        return super.isAuthenticated() && (getTokenSecret() != null);
    }

    /**
     * Returns true only when the text, once the wrapper is removed, parses as a JSON object whose
     * stat equals ok in any letter case. Empty input, a missing stat or any parse error gives
     * false, and errors are logged rather than thrown. For jsonFlickrApi({"stat":"ok"}) the
     * trimmed text is {"stat":"ok"} and the result is true.
     */
    protected boolean isResponseOK(String jsonResponse) {
        boolean ok = false;
        jsonResponse = trimJsonResponse(jsonResponse);
        if (!TextUtils.isEmpty(jsonResponse)) {
            L.d("jsonResponse: %s", jsonResponse);
            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                if (jsonObject.has("stat")) {
                    ok = jsonObject.getString("stat").equalsIgnoreCase("ok");
                }
            } catch (Exception exception) {
                ExceptionLogger.log(exception);
            }
        }

        return ok;
    }

    /**
     * Adds a comment to a photo as a signed POST, for a signed-in account only. The comment text
     * is URL-encoded before it goes into the template, while photoId is inserted as given.
     */
    public void postComment(Context context, final String photoId, final String comment,
                            final PostCommentListener listener) {
        L.d();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    try {
                        // URLEncoder.encode with UTF-8 turns spaces into + and escapes reserved
                        // characters. A comment such as a&b is therefore sent as a%26b and stays a
                        // single parameter value.
                        final String encodedComment = URLEncoder.encode(comment, "UTF-8");
                        final String url = String.format(ADD_COMMENTS, mApiKey, photoId, encodedComment);
                        L.d("url: %s", url);

                        final HttpPost httpPost = createSignedPostRequest(url, mApiKey, mTokenSecret);

                        getStringObject(Request.Method.POST, url, httpPost, null,
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            L.d("response: %s", response);
                                            // A reply whose stat is not ok still goes to
                                            // onSuccess, with false as the first argument and a
                                            // null id. onFailure is left for exceptions, transport
                                            // errors and the signed-out case.
                                            boolean commentStat = isResponseOK(response);
                                            String commentId = null;
                                            // The reply is unwrapped again here to read
                                            // comment.id. The id stays null unless stat is ok and
                                            // the comment object carries an id.
                                            String jsonResponse = trimJsonResponse(response);
                                            if (commentStat && !TextUtils.isEmpty(jsonResponse)) {
                                                JSONObject jsonObject = new JSONObject(jsonResponse);
                                                if (jsonObject.has("comment")) {
                                                    JSONObject jsonComment = jsonObject.getJSONObject("comment");
                                                    if (jsonComment.has("id")) {
                                                        commentId = jsonComment.getString("id");
                                                    }
                                                }
                                            }
                                            L.d("commentStat: %s", commentStat);
                                            L.d("id: %s", commentId);
                                            listener.onSuccess(commentStat, commentId);
                                        } catch (Exception e) {
                                            ExceptionLogger.log(e);
                                            listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                        }
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                        ExceptionLogger.log(e);
                                        listener.onFailure(CODE_CONNECTION_ERROR, e.getMessage(), null);
                                    }
                                })
                        ;
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                    }
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Marks a photo as a favorite with a signed POST, for a signed-in account only. onResponse
     * receives whether stat was ok, a count of 0 and null; no count is read from the reply.
     */
    public void postLike(Context ctx, final String photoId, final LikeListener listener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    String url = String.format(POST_ADD_FAVORITE, mApiKey, photoId);
                    try {
                        HttpPost httpPost = createSignedPostRequest(url, mApiKey, mTokenSecret);
                        L.d("url: %s", url);
                        getStringObject(Request.Method.POST, url, httpPost, null, new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                try {
                                    L.d("response: %s", response);
                                    listener.onResponse(isResponseOK(response), 0, null);
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(
                                        CODE_CONNECTION_ERROR,
                                        e.getMessage(), null
                                );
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

        mExecutor.execute(r);
    }

    /**
     * Removes a favorite with the same contract as postLike. Any reply gives
     * onResponse(isResponseOK, 0, null), and exceptions, transport errors or a signed-out account
     * go to onFailure.
     */
    public void postUnLike(Context context, final String photoId, final LikeListener listener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    try {
                        String url = String.format(POST_REMOVE_FAVORITE,
                                mApiKey, photoId);
                        L.d("url: %s", url);
                        final HttpPost httpPost = createSignedPostRequest(url,
                                mApiKey, mTokenSecret
                        );
                        getStringObject(Request.Method.POST, url, httpPost, null,
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            L.d("response: %s", response);
                                            listener.onResponse(isResponseOK(response), 0, null);
                                        } catch (Exception e) {
                                            ExceptionLogger.log(e);
                                            listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                        }
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                        ExceptionLogger.log(e);
                                        listener.onFailure(CODE_CONNECTION_ERROR, e.getMessage(), null);
                                    }
                                }
                        );
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                    }
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Parses the text and delegates. Malformed text throws JSONException to the caller, which
     * getConactList reports as CODE_EXCEPTION.
     */
    protected List<FlickrContact> processContact(String jsonResponse) throws JSONException {
        return processContact(new JSONObject(jsonResponse));
    }

    /**
     * Maps each contacts.contact entry to a FlickrContact and stamps it with the reply's page
     * number, or 0 when page is absent. A missing container or array gives an empty list.
     */
    protected List<FlickrContact> processContact(JSONObject jsonPhotos) throws JSONException {
        List<FlickrContact> f = new ArrayList<FlickrContact>();

        if (jsonPhotos.has("contacts")) {
            JSONObject contactObject = jsonPhotos.getJSONObject("contacts");
            int page = 0;
            if (contactObject.has("page")) {
                page = contactObject.getInt("page");
            }
            if (contactObject.has("contact")) {
                JSONArray arrayJsonPhotos = contactObject.getJSONArray("contact");
                for (int i = 0; i < arrayJsonPhotos.length(); i++) {
                    JSONObject jsonPhoto = arrayJsonPhotos.getJSONObject(i);
                    FlickrContact contact = new FlickrContact();
                    contact = (FlickrContact) mapJsonToObject(jsonPhoto, contact);
                    contact.page = page;
                    f.add(contact);
                }
            }
        }

        return f;
    }

    /**
     * Builds one FlickrGallery per galleries.gallery entry, keeping array order. A missing
     * container gives an empty list.
     */
    protected List<FlickrGallery> processGallery(String jsonResponse) throws JSONException {
        List<FlickrGallery> f = new ArrayList<FlickrGallery>();
        JSONObject jsonGallery = new JSONObject(jsonResponse);
        if (jsonGallery.has("galleries")) {
            JSONObject object = jsonGallery.getJSONObject("galleries");

            if (object.has("gallery")) {

                JSONArray arrayJsonGallery = object.getJSONArray("gallery");

                for (int i = 0; i < arrayJsonGallery.length(); i++) {
                    JSONObject json = arrayJsonGallery.getJSONObject(i);
                    FlickrGallery gallery = new FlickrGallery();
                    gallery = (FlickrGallery) mapJsonToObject(json, gallery);
                    // Title and description arrive as objects holding a _content field, so they
                    // are unpacked after mapJsonToObject and overwrite any value it set for those
                    // names. A title that is a plain string rather than an object makes
                    // getJSONObject throw, failing the whole list.
                    if (json.has("title")) {
                        gallery.title = json.getJSONObject("title").optString("_content");
                    }

                    if (json.has("description")) {
                        gallery.description = json.getJSONObject("description").optString("_content");
                    }
                    f.add(gallery);
                }

            }
        }

        return f;
    }

    /**
     * Turns the login bundle into a stored account. The OAuth token, token secret, user id and
     * username are read from fixed keys and passed to saveAccount before onSuccess(true). A null
     * bundle stores nothing and answers onSuccess(false), not onFailure.
     */
    @Override
    protected void processLoginBundle(Context context, Bundle values, AuthorizeListener listener) {
        if (values != null) {
            String access_token = values.getString("OAUTH_TOKEN");
            String tokenSecret = values.getString("TOKEN_SECRET");
            FlickrUser user = new FlickrUser();
            user.id = values.getString("USER_ID");
            user.name = values.getString("USERNAME");
            L.d("User - user.id: %s, user.name: %s", user.id, user.name);

            saveAccount(access_token, tokenSecret, user);
            listener.onSuccess(true);
        } else {
            listener.onSuccess(false);
        }
    }

    /**
     * Parses and delegates; malformed text throws JSONException to the calling feed, which reports
     * it as CODE_EXCEPTION.
     */
    protected List<FlickrPhoto> processPhotos(String jsonResponse)
            throws JSONException {
        return processPhotos(new JSONObject(jsonResponse));
    }

    /**
     * Turns a photo list reply into FlickrPhoto objects in array order. It returns an empty list,
     * never null, when there is no container or no photo array.
     */
    protected List<FlickrPhoto> processPhotos(JSONObject jsonPhotos) throws JSONException {

        List<FlickrPhoto> f = new ArrayList<FlickrPhoto>();
        // Accepts either a photos container or a photoset container; when both keys are present,
        // photos wins. The check guarantees photosObject is set before it is read below.
        if (jsonPhotos.has("photos") || jsonPhotos.has("photoset")) {
            JSONObject photosObject = null;
            if (jsonPhotos.has("photos")) {
                photosObject = jsonPhotos.getJSONObject("photos");
            } else if (jsonPhotos.has("photoset")) {
                photosObject = jsonPhotos.getJSONObject("photoset");
            }

            int page = 0;
            if (photosObject.has("page")) {
                page = photosObject.getInt("page");
            }
            if (photosObject.has("photo")) {
                JSONArray arrayJsonPhotos = photosObject.getJSONArray("photo");
                for (int i = 0; i < arrayJsonPhotos.length(); i++) {
                    JSONObject jsonPhoto = arrayJsonPhotos.getJSONObject(i);
                    FlickrPhoto photo = new FlickrPhoto();
                    photo = (FlickrPhoto) mapJsonToObject(jsonPhoto, photo);

                    // For a photos reply, owner id, name and icon fields come from each item. For
                    // a photoset reply, every photo gets the set's owner id and name and no icon
                    // fields.
                    if (jsonPhotos.has("photos")) {
                        photo.photoOwner.id = jsonPhoto.optString("owner");
                        photo.photoOwner.name = jsonPhoto.optString("ownername");
                        photo.photoOwner.iconServer = jsonPhoto.optString("iconserver");
                        photo.photoOwner.iconFrame = jsonPhoto.optString("iconfarm");
                    } else if (jsonPhotos.has("photoset")) {
                        photo.photoOwner.id = photosObject.optString("owner");
                        photo.photoOwner.name = photosObject.optString("ownername");
                    }

                    // media must be present and equal photo in any letter case; every other item
                    // is dropped, including those without a media field. A page of 100 entries
                    // holding 3 videos therefore yields 97 photos.
                    if (jsonPhoto.has("media") && jsonPhoto.optString("media").equalsIgnoreCase("photo")) {

                        // Each url_X key present becomes one FlickrImage with its height_X and
                        // width_X, in the fixed order o, l, c, z, n, m, q, s, t. Absent sizes are
                        // skipped, so a photo holds between 0 and 9 images.
                        if (jsonPhoto.has("url_o")) {
                            FlickrImage image = getImage(jsonPhoto.optString("url_o"),
                                    jsonPhoto.optInt("height_o"),
                                    jsonPhoto.optInt("width_o")
                            );
                            photo.images.add(image);
                        }
                        if (jsonPhoto.has("url_l")) {
                            FlickrImage image = getImage(jsonPhoto.optString("url_l"),
                                    jsonPhoto.optInt("height_l"),
                                    jsonPhoto.optInt("width_l")
                            );
                            photo.images.add(image);
                        }
                        if (jsonPhoto.has("url_c")) {
                            FlickrImage image = getImage(jsonPhoto.optString("url_c"),
                                    jsonPhoto.optInt("height_c"),
                                    jsonPhoto.optInt("width_c")
                            );
                            photo.images.add(image);
                        }
                        if (jsonPhoto.has("url_z")) {
                            FlickrImage image = getImage(jsonPhoto.optString("url_z"),
                                    jsonPhoto.optInt("height_z"),
                                    jsonPhoto.optInt("width_z")
                            );
                            photo.images.add(image);
                        }
                        if (jsonPhoto.has("url_n")) {
                            FlickrImage image = getImage(jsonPhoto.optString("url_n"),
                                    jsonPhoto.optInt("height_n"),
                                    jsonPhoto.optInt("width_n")
                            );
                            photo.images.add(image);
                        }
                        if (jsonPhoto.has("url_m")) {
                            FlickrImage image = getImage(jsonPhoto.optString("url_m"),
                                    jsonPhoto.optInt("height_m"),
                                    jsonPhoto.optInt("width_m")
                            );
                            photo.images.add(image);
                        }
                        if (jsonPhoto.has("url_q")) {
                            FlickrImage image = getImage(jsonPhoto.optString("url_q"),
                                    jsonPhoto.optInt("height_q"),
                                    jsonPhoto.optInt("width_q")
                            );
                            photo.images.add(image);
                        }
                        if (jsonPhoto.has("url_s")) {
                            FlickrImage image = getImage(jsonPhoto.optString("url_s"),
                                    jsonPhoto.optInt("height_s"),
                                    jsonPhoto.optInt("width_s")
                            );
                            photo.images.add(image);
                        }

                        if (jsonPhoto.has("url_t")) {
                            FlickrImage image = getImage(jsonPhoto.optString("url_t"),
                                    jsonPhoto.optInt("height_t"),
                                    jsonPhoto.optInt("width_t")
                            );
                            photo.images.add(image);
                        }

                        // A photo whose isfavorite field is 1 gets a Like built from the current
                        // getUser(); any other value leaves like as it was after mapping.
                        if (photo.isfavorite == 1) {
                            photo.like = new Like(getUser());
                        }

                        // Every photo of one reply carries the same page value, 0 when the
                        // container has no page.
                        photo.page = page;
                        f.add(photo);
                    }
                }
            }
        }

        return f;
    }

    protected List<FlickrPhotosets> processPhotosets(String jsonResponse)
            throws JSONException {
        return processPhotosets(new JSONObject(jsonResponse));
    }

    /**
     * Builds each FlickrPhotosets through its JSONObject constructor, unpacks title and
     * description from their _content fields and stamps the page. A missing container gives an
     * empty list.
     */
    protected List<FlickrPhotosets> processPhotosets(JSONObject jsonPhotos) throws JSONException {

        List<FlickrPhotosets> f = new ArrayList<FlickrPhotosets>();

        if (jsonPhotos.has("photosets")) {
            JSONObject object = jsonPhotos.getJSONObject("photosets");
            int page = 0;
            if (object.has("page")) {
                page = object.getInt("page");
            }
            if (object.has("photoset")) {
                JSONArray arrayJsonPhotos = object.getJSONArray("photoset");
                for (int i = 0; i < arrayJsonPhotos.length(); i++) {
                    JSONObject jsonPhoto = arrayJsonPhotos.getJSONObject(i);

                    FlickrPhotosets photo;
                    // Each set is parsed in its own try block, so an item that throws is skipped
                    // while the rest of the list is still returned.
                    try {
                        photo = new FlickrPhotosets(jsonPhoto);
                        if (jsonPhoto.has("title")) {
                            photo.title = jsonPhoto.getJSONObject("title").optString("_content");
                        }
                        if (jsonPhoto.has("description")) {
                            photo.description = jsonPhoto.getJSONObject("description").optString("_content");
                        }
                        photo.page = page;
                        f.add(photo);
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        if (jsonPhoto != null) {
                            ExceptionLogger.log("json: ", jsonPhoto.toString());
                        }
                        ExceptionLogger.log(e);
                    }
                }
            }
        }

        return f;
    }

    /**
     * Reads person.id, person.username._content and the two icon fields from a people.getInfo
     * reply. It returns a FlickrUser even when the person key is missing, with only the fields it
     * found set.
     */
    protected FlickrUser processUser(String jsonResponse) throws JSONException {
        FlickrUser user = new FlickrUser();
        JSONObject jsonCategory = new JSONObject(jsonResponse);
        if (jsonCategory.has("person")) {
            JSONObject object = jsonCategory.getJSONObject("person");
            user.id = object.optString("id");
            if (object.has("username")) {
                user.name = object.getJSONObject("username").optString("_content");
            }
            if (object.has("iconserver")) {
                user.iconServer = object.optString("iconserver");
            }
            if (object.has("iconfarm")) {
                user.iconFrame = object.optString("iconfarm");
            }
        }
        return user;
    }

    /**
     * Refreshes the stored user's details, for a signed-in account only. It builds the profile
     * address from getUserId, asks the lookup method for the matching user, and then saves the
     * account again with the current access token and secret before calling onSuccess.
     */
    public void processUserDetail(final UserListener listener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    try {

                        String url = String.format(GET_USERNAME,
                                mApiKey,
                                "http://www.flickr.com/people/" + getUserId()
                        );

                        // String.format never yields null or an empty string here, so EXTRAS is
                        // always appended.
                        if ((url != null) && (url.length() > 0)) {
                            url += EXTRAS;
                        }

                        L.d("url: %s", url);

                        getStringObject(url, null,
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        if (response != null) {
                                            // Unlike SEARCH_USER, this template has no
                                            // nojsoncallback, so the wrapper is cut out before
                                            // reading stat.
                                            int start = response.indexOf("(") + 1;
                                            int end = response.length() - 1;
                                            String jsonResponse = response.substring(start, end);
                                            String stat = null;
                                            try {
                                                stat = getStat(jsonResponse);
                                            } catch (JSONException e) {
                                                ExceptionLogger.log(e);
                                            }
                                            if ((stat != null) && (stat.equals("ok"))) {
                                                L.d("User Found - stat: %s", stat);
                                                try {
                                                    FlickrUser user = processUserInfo(jsonResponse);
                                                    if (user != null) {
                                                        // The stored id replaces the parsed one, so the
                                                        // saved account keeps the id it was signed in with
                                                        // whatever the lookup returned.
                                                        user.id = getUserId();
                                                        saveAccount(getAccessToken(), getTokenSecret(), user);
                                                        L.d("user.name: %s", user.name);

                                                        listener.onSuccess(user);
                                                    } else {
                                                        listener.onFailure(CODE_PARSING_ERROR, MSG_PARSING_ERROR, null);
                                                    }
                                                } catch (JSONException e) {
                                                    ExceptionLogger.log(e);
                                                    listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                                }
                                            } else {
                                                listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR,
                                                        null
                                                );
                                            }
                                        } else {
                                            listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR, null);
                                        }
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                        listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                    }
                                }
                        );
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                    }
                } else {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }
            }
        };
        mExecutor.execute(r);
    }

    /**
     * Reads user.id and user.username._content; it is used for both the SEARCH_USER and
     * GET_USERNAME replies. It always returns an object, with nothing set when the user key is
     * missing.
     */
    protected FlickrUser processUserInfo(String jsonResponse) throws JSONException {

        L.d("response: %s", jsonResponse);
        FlickrUser user = new FlickrUser();
        JSONObject jsonCategory = new JSONObject(jsonResponse);
        if (jsonCategory.has("user")) {
            JSONObject object = jsonCategory.getJSONObject("user");
            user.id = object.optString("id");
            if (object.has("username")) {
                user.name = object.getJSONObject("username").optString("_content");
            }
        }
        return user;
    }

    /**
     * Text search with page 0 and no tags; count and the media flag are forwarded as given.
     */
    public void searchPhotos(Context context, PhotoListener listener, int count, String text, boolean restrictToMedia) {
        searchPhotos(context, listener, null, false, text, count, 0, restrictToMedia);
    }

    /**
     * Same as the shorter form but with an explicit page. The argument order is text, page, count
     * here, against count then text in the shorter form.
     */
    public void searchPhotos(Context context, PhotoListener listener, String text, int page, int count, boolean restrictToMedia) {
        searchPhotos(context, listener, null, false, text, count, page, restrictToMedia);
    }

    /**
     * Full search builder: sort=relevance is always sent, per_page is clamped to MAX_RESULT, and
     * tags, text and the media flag are added only when given. The request is signed, but no
     * authentication check is made.
     */
    public void searchPhotos(final Context context, final PhotoListener listener,
                             final String tags[], final boolean tagAny, final String text, final int count,
                             final int page, final boolean media) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(GET_SEARCH_PHOTOS, mApiKey) + "&sort=relevance";

                    if (count > 0) {
                        url += "&per_page=" + (count <= MAX_RESULT ? count : MAX_RESULT);
                    }
                    if (page > 0) {
                        url += "&page=" + page;
                    }
                    // Tags are joined with commas and no encoding, so {"cat","dog"} gives
                    // &tags=cat,dog. That is followed by tag_mode=any when tagAny is true and
                    // tag_mode=all otherwise. With no tags, neither parameter is sent and tagAny
                    // has no effect.
                    if ((tags != null) && (tags.length > 0)) {
                        String strTag = "&tags=";
                        for (int i = 0; i < tags.length; i++) {

                            strTag += tags[i];
                            strTag += (i < tags.length - 1 ? "," : "");
                        }

                        url += strTag;

                        if (tagAny) {
                            url += "&tag_mode=any";
                        } else {
                            url += "&tag_mode=all";
                        }
                    }

                    // Only the free text is URL-encoded: red car is sent as red+car.
                    if ((text != null) && (text.length() > 0)) {
                        url += "&text=" + URLEncoder.encode(text, "UTF-8");
                    }

                    // A true media flag adds is_commons=true; a false flag adds nothing.
                    if (media) {
                        url += "&is_commons=true";
                    }

                    url += EXTRAS;

                    L.d("url: %s", url);

                    final HttpGet httpGet = createSignedGetRequest(url, mApiKey, mTokenSecret);
                    getStringObject(url, httpGet, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                if (response != null) {
                                    int start = response.indexOf("(") + 1;
                                    int end = response.length() - 1;
                                    String jsonResponse = response.substring(start, end);
                                    List<FlickrPhoto> photos = processPhotos(jsonResponse);
                                    if (photos != null)
                                        listener.onSuccess(photos);
                                    else
                                        listener.onFailure(CODE_AUTH_ERROR, MSG_PARSING_ERROR, null);
                                } else {
                                    listener.onFailure(CODE_EXCEPTION, MSG_PARSING_ERROR, null);
                                }
                            } catch (JSONException e) {
                                ExceptionLogger.log(e);
                                listener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError e) {
                            ExceptionLogger.log(e);
                            listener.onFailure(CODE_CONNECTION_ERROR, e.getMessage(), null);
                        }
                    });
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    listener.onFailure(CODE_EXCEPTION, "" + e.getMessage(), null);
                }
            }
        };

        mExecutor.execute(r);
    }

    /**
     * Passes every argument straight to searchPhotos, which already queues its own Runnable, so
     * both entry points behave the same way on threads.
     */
    public void searchPhotosThread(Context context, final PhotoListener listener,
                                   final String tags[], final boolean tagAny,
                                   final String text, final int count, final int page, final boolean media) {
        searchPhotos(context, listener, tags, tagAny, text, count, page, media);
    }

    /**
     * Removes every occurrence of jsonFlickrApi( and every ')' character; null and empty input
     * come back unchanged. For jsonFlickrApi({"stat":"ok"}) it returns {"stat":"ok"}.
     */
    protected String trimJsonResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            String jsonArgument = "jsonFlickrApi(";
            String close = ")";
            response = response.replace(jsonArgument, "").replace(close, "");
        }
        return response;
    }

    /**
     * Defaults to 20 photos and no page parameter for the given user.
     */
    public void userPhotos(Context context, PhotoListener listener, String userId) {
        userPhotos(context, listener, userId, 20, 0);
    }

    /**
     * Same flow as getMyPhotos but for any user id, which getPhotos inserts without a sign-in
     * check.
     */
    public void userPhotos(Context context, PhotoListener listener, String userId, int count, int page) {
        getPhotos(context, listener, GET_USER_PHOTOS, userId, count, page);
    }
}
