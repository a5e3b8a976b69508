/*
 * Signs a user in to Google, keeps an OAuth token with its expiry on the shared account object,
 * and fetches photos, albums, comments, activities and people, returning parsed results through
 * listener callbacks. Sign-in works either through a web dialog or through an on-device account
 * picked from a list. The list path gets its token from GoogleAuthUtil and ends in
 * processUserDetail, which loads the profile and persists account and user together. Each fetch
 * method queues a Runnable on mExecutor and builds a URL from one of the patterns below. Calls
 * that need a token first go through getRefereshedAccessToken, which renews the token once its
 * stored expiry has passed. The process* methods turn JSON responses into GooglePlusPhoto and
 * GooglePlusUser objects; failures reach onFailure with one of the CODE_ constants.
 */
package dorrarix.photos.googleplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import dorrarix.photos.PhotoApp;
import dorrarix.photos.R;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.PostCommentListener;
import dorrarix.photos.callback.UserListener;
import dorrarix.photos.googleplus.callback.PhotoListener;
import dorrarix.photos.googleplus.callback.UsersListener;
import dorrarix.photos.googleplus.model.GooglePlusAccount;
import dorrarix.photos.googleplus.model.GooglePlusCaption;
import dorrarix.photos.googleplus.model.GooglePlusImage;
import dorrarix.photos.googleplus.model.GooglePlusPhoto;
import dorrarix.photos.googleplus.model.GooglePlusUser;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends PhotoAPI and relies on its mAccount, mAccountManager, mExecutor and mApp. mAccount is
 * cast to GooglePlusAccount throughout, which matches the GooglePlusAccount the constructor passes
 * to the base class.
 */
public class GooglePlusPhotos extends PhotoAPI {
    /**
     * Request code used when getToken starts the consent screen after a user-recoverable auth
     * error, so the hosting Activity or Fragment can recognise that result in onActivityResult.
     */
    public static final int ACTIVITYS_AUTH_REQUEST_CODE = 222;
    
    
    /**
     * Scope for all the user permissions represented through a space seperated string.
     * E.g. https://www.googleapis.com/auth/userinfo.email
     * https://www.googleapis.com/auth/userinfo.profile
     */
    public static final String SCOPE =
            "http://picasaweb.google.com/data/ "
            + "https://www.googleapis.com/auth/userinfo.profile "
            + "https://www.googleapis.com/auth/plus.login";
    
    /**
     * Sent as the key parameter on the Google+ people and activities URLs (home feed, people
     * search, person lookup). The photo feed URLs do not carry it.
     */
    public static final String API_KEY = "YOUR_GOOGLE_API_KEY";
    
    /**
     * Comma-separated sizes sent as the thumbsize parameter of the featured and album feeds, so
     * one entry can come back with several thumbnails. processPhoto gathers them into the photo's
     * images list.
     */
    protected static final String IMAGE_SIZE_PARAM_VALUES = "94,110,128,200,220,288," +
            "320,400,512,576,640,720,800,912,1024,1152,1280,1440";
    
    /**
     * The base path for the picasa feed service.
     */
    protected static final String URL_BASE = "http://picasaweb.google.com/data";
    /**
     * The url path to get the user info. It will need an access token appended as its url param.
     */
    protected static final String URL_USER_INFO = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=";
    
    /**
     * The url pattern to get a user's photos. It takes the user id/name as its url parameter.
     */
    protected static final String URL_USER_PHOTOS =
            URL_BASE + "/feed/api/user/%s?kind=photo&alt=json";
            
    /**
     * The url pattern to get the home feed. It takes the user id and the API key as its url parameters.
     */
    protected static final String URL_HOME_FEED = "https://www.googleapis.com/plus/v1/people/%s/activities/public?key=%s";
    
    /**
     * The url pattern to search users. It takes the search query and the API key as its url parameters.
     */
    protected static final String URL_USERS = "https://www.googleapis.com/plus/v1/people?query=%s&key=%s";
    
    /**
     * The url pattern to get a user info. It takes the user id and the API key as its url parameters.
     */
    protected static final String URL_USERS_INFO = "https://www.googleapis.com/plus/v1/people/%s?key=%s";
    
    /**
     * The url of the featured photos feed.
     */
    protected static final String URL_FEATURED =
            URL_BASE + "/feed/api/featured?alt=json&imgmax=1600&thumbsize="
                    + IMAGE_SIZE_PARAM_VALUES;
                    
    /**
     * The url pattern to get details of the access token. It takes the access token as its url parameter.
     */
    protected static final String URL_TOKEN_INFO =
            "https://www.googleapis.com/oauth2/v1/tokeninfo?access_token=%s";
            
    /**
     * The url pattern to get details of an album. It takes the user id/name, album id and token as
     * its url parameters.
     */
    protected static final String URL_ALBUM =
            URL_BASE + "/feed/api/user/%s/albumid/%s?alt=json&imgmax=1600&&access_token=%s&thumbsize="
                    + IMAGE_SIZE_PARAM_VALUES;
                    
    /**
     * The url pattern to get the available albums of the current user.
     */
    protected static final String URL_ALBUMS = URL_BASE + "/feed/api/user/%s?alt=json&imgmax=1600&thumbsize="
            + IMAGE_SIZE_PARAM_VALUES;
            
    /**
     * The default limit of a feed.
     */
    protected static final int DEFAULT_LIMIT = 50;
    
    /**
     * The maximum limit of a feed.
     */
    protected static final int MAX_RESULT = 500;
    
    /**
     * Search across all photos. Takes the URL-encoded term and the result count; getPhotoSearch
     * appends start-index when paging.
     */
    protected static final String URL_SEARCH = URL_BASE
            + "/feed/api/all?q=%s&max-results=%s&alt=json";
            
    /**
     * The URL for Comment
     */
    protected static final String URL_COMMENT = URL_BASE+"/feed/api/user/%s/albumid/%s/photoid/%s?alt=json&kind=comment";
    
    /**
     * The URL for Post Comment or Post on Wall
     */
    protected static final String URL_POST_COMMENT = URL_BASE+"/feed/api/user/%s/albumid/%s/photoid/%s?alt=json";
    
    /**
     * Message texts given to listeners together with the CODE_ constants. MSG_TOKEN is the one
     * sent whenever a token refresh yields null.
     */
    public static final String MSG_CONNECTION_ERROR = "Connection Error in getting feed";
    public static final String MSG_PARSING_ERROR = "Error in parsing data";
    public static final String MSG_TOKEN = "Token error";
    public static final String MSG_AUTH_ERROR = "Error in authentication";
    public static final String MSG_AUTH_CANCEL = "Authentication is cancel by user";
    
    /**
     * Codes passed as the first argument of the onFailure calls in this class.
     * CODE_CONNECTION_ERROR mostly accompanies Volley error callbacks, CODE_EXCEPTION parse and
     * token failures, and CODE_AUTH_ERROR a failed isAuthenticated check or login step.
     */
    public static final int CODE_AUTH_ERROR = 1;
    public static final int CODE_AUTH_CANCEL = 2;
    public static final int CODE_CONNECTION_ERROR = 3;
    public static final int CODE_EXCEPTION = 4;
    public static final int CODE_PARSING_ERROR = 5;
    public static final int CODE_TOKEN_ERROR = 6;
      
    /**
     * OAuth client settings handed unchanged to GooglePlusDialog and GooglePlusLoginFragment. The
     * account-list login does not use them, because GoogleAuthUtil issues that token.
     */
    protected String mClientId;
    protected String mClientSecret;
    protected String mRedirectUri;
    
    /**
     * Callback for getRefereshedAccessToken. It runs on an mExecutor thread and receives either
     * the current or renewed token, or null when renewal threw.
     */
    protected interface RefreshTokenListener {
        public void onTokenRefreshed(String accessToken);
    }

    /**
     * Stores the client settings. The account goes to PhotoAPI and is read back later through
     * mAccount and getAccount().
     */
    public GooglePlusPhotos(PhotoApp photoApp, GooglePlusAccount account, String clientId, String clientSecret, String redirectUri) {
        super(photoApp, account);
        mClientId = clientId;
        mClientSecret = clientSecret;
        mRedirectUri = redirectUri;
    }
    
    /**
     * Web-dialog login. An already authenticated account reports success at once. Otherwise the
     * method signs out, clears cookies and opens GooglePlusDialog, whose result bundle goes to the
     * inherited processLoginBundle together with the listener.
     */
    public void authorizeUser(final Context ctx, final AuthorizeListener listener) {
        L.d();
        if (this.isAuthenticated()) {
            listener.onSuccess(true);
        } else {
            logout();
            // Creating the CookieSyncManager and then removing every WebView cookie means the
            // login dialog opens with no session left over from an earlier sign-in.
            CookieSyncManager.createInstance(ctx);
            CookieManager.getInstance().removeAllCookie();
            
            new GooglePlusDialog(ctx, new GooglePlusDialog.DialogListener() {
                @Override
                public void onFailure() {
                    listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
                }
                
                @Override
                public void onComplete(Bundle values) {
                    processLoginBundle(ctx, values, listener);
                }
            },
            mClientId, mClientSecret, mRedirectUri
            );
        }
        
    }
    
    /**
     * Same account list, without the extra different-account row.
     */
    public AlertDialog.Builder createLoginDialog(Activity activity, Fragment fragment, AuthorizeListener listener) {
        return createLoginDialog(activity, fragment, listener, null);
    }
    
    /**
     * Builds, but does not show, a single-choice list of the device's account names; the caller
     * must call show() on the returned builder. Picking a name dismisses the list and starts
     * getAccessToken for that name. When a different-account listener is supplied, one extra row
     * with the sign_in_with_different_account text is appended and goes to that listener instead.
     */
    public AlertDialog.Builder createLoginDialog(Activity activity, Fragment fragment, AuthorizeListener listener, OnSignInWithDifferentAccountListener signInWithDifferentAccountListener) {
        
        String [] playstoreAccountNames = Util.getPlaystoreAccountNames(activity);
        // Arrays.asList returns a fixed-size list, so the names are copied into an ArrayList
        // before the optional extra row is added.
        List<String> arrayList = new ArrayList<String>(Arrays.asList(playstoreAccountNames));
        if (null != signInWithDifferentAccountListener) {
            arrayList.add(activity.getString(R.string.sign_in_with_different_account));
        }
        final String [] arrGoogleAccounts = arrayList.toArray(new String[arrayList.size()]);
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.choose_account);
        // Passing -1 means no row starts checked, so even a tap on the first row fires onClick.
        builder.setSingleChoiceItems(arrGoogleAccounts, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String account = arrGoogleAccounts[which];
                dialog.dismiss();
                // The extra row is recognised by comparing its text, ignoring case, with the same
                // string resource that was appended above.
                if (null != signInWithDifferentAccountListener && activity.getString(R.string.sign_in_with_different_account).equalsIgnoreCase(account)) {
                    signInWithDifferentAccountListener.signInWithDifferentUser();
                } else {
                    getAccessToken(activity, fragment, account, listener);
                }
            }
        });
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder;
    }
    
    /**
     * Embedded alternative to authorizeUser. The fragment receives the client settings plus a
     * listener wrapped by createLoginListener from the base class.
     */
    public LoginFragment createLoginFragment(Context ctx, AuthorizeListener listener) {
        GooglePlusLoginFragment fragment = new GooglePlusLoginFragment(mClientId, mClientSecret, mRedirectUri, createLoginListener(ctx, listener));
        return fragment;
    }
    
    /**
     * Obtains a GoogleAuthUtil token for the chosen account on mExecutor, then loads the profile.
     * The progress dialog is created and shown on the calling thread, which must therefore be the
     * UI thread. It is closed by getToken when consent is needed, by processUserDetail when that
     * finishes, or by the catch below.
     */
    protected void getAccessToken(final Context ctx, final Fragment fragment, final String email, final AuthorizeListener listener) {
        L.d();
        final ProgressDialog dlgProgress = new ProgressDialog(ctx);
        dlgProgress.setMessage(ctx.getString(R.string.loading));
        dlgProgress.show();
        Runnable task = new Runnable() {
            public void run() {
                try {
                    String accessToken = getToken(ctx, email, fragment, dlgProgress);
                    // getToken returns null after it has launched the consent screen. Throwing
                    // here routes that case into the catch, so the listener receives
                    // CODE_EXCEPTION, and the consent result has to be handled through the
                    // activity result.
                    if(accessToken == null) {
                        throw new NullPointerException("Getting access token is null.");
                    }
                    // By now getToken has stored the token, email and expiry on the account in
                    // memory. processUserDetail checks the expiry again, fetches the profile and
                    // persists everything.
                    processUserDetail(listener, dlgProgress);
                } catch (Exception ex) {
                    // Catches the GoogleAuthUtil errors rethrown by getToken as well as the
                    // null-token case. Unlike most callers here, a null listener is tolerated.
                    ExceptionLogger.log(ex);
                    dismissDialog(dlgProgress);
                    if(null != listener) {
                        listener.onFailure(CODE_EXCEPTION, ex.getLocalizedMessage(), ex);
                    }
                }
            }
        };
        mExecutor.execute(task);
    }
    
    /**
     * Fetches the first page: a startIndex of 0 adds no start-index parameter.
     */
    public void getAlbum(final Context ctx, final String albumId, int limit, final PhotoListener photoListener) {
        getAlbum(ctx, albumId, limit, 0, photoListener);
    }
    
    /**
     * Loads the photos of one album owned by the signed-in user. The task checks authentication
     * first. It then waits for getRefereshedAccessToken, which queues a second task on mExecutor,
     * before issuing the request. Each stage that can fail reports its own code.
     */
    public void getAlbum(final Context ctx, final String albumId, final int limit, final int startIndex, final PhotoListener photoListener) {        
        
        Runnable task = new Runnable() {
            public void run() {
                if (isAuthenticated()) {
                    getRefereshedAccessToken(new RefreshTokenListener() {
                        @Override
                        public void onTokenRefreshed(String accessToken) {
                            if (accessToken != null) {
                                // The token placed in the URL is read back through getAccessToken,
                                // not taken from the callback argument. The user id comes from the
                                // stored profile.
                                String url = String.format(URL_ALBUM, getUser().id, albumId, getAccessToken());
                                // Limits above MAX_RESULT are clamped: 800 becomes
                                // max-results=500, 50 stays 50, and zero or a negative value adds
                                // nothing.
                                if (limit > 0) {
                                    url += "&max-results=" + (limit <= MAX_RESULT ? limit : MAX_RESULT);
                                }
                                
                                // start-index is appended only for a positive value, so 0 and any
                                // negative number request from the feed's beginning.
                                if (startIndex > 0) {
                                    url += "&start-index=" + startIndex;
                                }
                                                                
                                getJsonObject(url, 
                                        new Response.Listener<JSONObject>() {
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    // processUserAlbumPhotos parses entries the same way
                                                    // processPhotos does, but sets each owner to the
                                                    // signed-in user.
                                                    List<GooglePlusPhoto> listPhotos = processUserAlbumPhotos(response);
                                                    photoListener.onSuccess(listPhotos);
                                                } catch (Exception e) {
                                                    ExceptionLogger.log(e);
                                                    photoListener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                                }
                                            }
                                        }, 
                                        new Response.ErrorListener() {
                                            public void onErrorResponse(VolleyError error) {
                                                photoListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                                            }
                                        }
                                );
                            } else {
                                photoListener.onFailure(CODE_EXCEPTION, MSG_TOKEN, null);
                            }
                        }
                    });                    
                } else {
                    photoListener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }                
            }
        };
        mExecutor.execute(task);        
    }  
    
    /**
     * Lists the signed-in user's albums. Album entries go through the same processPhotos parser,
     * so each album arrives as a GooglePlusPhoto with albumId and, where present, noOfPhotos
     * filled in.
     */
    public void getAlbums(final Context ctx, final PhotoListener photoListener) {
        L.d();
        Runnable task = new Runnable() {
            public void run() {
                if (isAuthenticated()) {
                    getRefereshedAccessToken(new RefreshTokenListener() {
                        @Override
                        public void onTokenRefreshed(String accessToken) {
                            if (accessToken != null) {
                                String url = String.format(URL_ALBUMS, getUserId());
                                // The token is appended after formatting because URL_ALBUMS has
                                // only one placeholder, the user id.
                                url+="&access_token="+getAccessToken();
                                
                                getJsonObjectOnThread(url, 
                                        new Response.Listener<JSONObject>() {
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    List<GooglePlusPhoto> listPhotos = processPhotos(response);
                                                    photoListener.onSuccess(listPhotos);
                                                } catch (Exception e) {
                                                    ExceptionLogger.log(e);
                                                    photoListener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                                }
                                            }
                                        }, 
                                        new Response.ErrorListener() {
                                            public void onErrorResponse(VolleyError error) {
                                                photoListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                                            }
                                        }
                                );
                            } else {
                                photoListener.onFailure(CODE_EXCEPTION, MSG_TOKEN, null);
                            }
                        }
                    });                    
                } else {
                    photoListener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, new Exception());
                }                
            }
        };
        mExecutor.execute(task);        
    }
    
    /**
     * Fetches the comment feed of one photo, with no token and no authentication check. The
     * entries go through processPhotos, so each comment arrives as a GooglePlusPhoto whose content
     * and owner come from the entry's content and author.
     */
    public void getCommments(final Context ctx, final String photoOwner, final String parentPhotoId, final String photoId, final PhotoListener photoListener){
        L.d("userId: %s, albumId: %s, photoId: %s", photoOwner, parentPhotoId, photoId);
        Runnable task = new Runnable() {
            public void run() {
                
                // Placeholders in order: the owner's user id, the album id (the parentPhotoId
                // argument), then the photo id.
                String url = String.format(URL_COMMENT, photoOwner, parentPhotoId, photoId);                
                
                getJsonObject(url, 
                        new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        try {
                            List<GooglePlusPhoto> listPhotos = processPhotos(response);
                            photoListener.onSuccess(listPhotos);
                        } catch (Exception e) {
                            ExceptionLogger.log(e);
                            photoListener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                        }
                    }
                }, 
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        photoListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                    }
                }
                        );
                        
            }
        };
        mExecutor.execute(task);
        
    }
    
    /**
     * First page only; the four-argument form handles paging.
     */
    public void getFeaturedPhotos(Context ctx, int limit, final PhotoListener photoListener) {
        getFeaturedPhotos(ctx, limit, 0, photoListener);
    }
    
    /**
     * Reads the featured feed, which needs no account or token. Limits are clamped and start-index
     * appended exactly as in getAlbum.
     */
    public void getFeaturedPhotos(Context ctx, final int limit, final int startIndex, final PhotoListener photoListener) {
        
        Runnable task = new Runnable() {
            // url is a field of this anonymous Runnable, so the appends in run() change only this
            // task's copy. Repeated calls never pile parameters onto the constant.
            String url = URL_FEATURED;
            
            public void run() {
                if (limit > 0) {
                    url += "&max-results=" + (limit <= MAX_RESULT ? limit : MAX_RESULT);
                }
                
                if (startIndex > 0) {
                    url += "&start-index=" + startIndex;
                }
                
                L.d("url: %s", url);
                getJsonObject(url,
                        new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                try {
                                    List<GooglePlusPhoto> listImages = processPhotos(response);
                                    photoListener.onSuccess(listImages);
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    photoListener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                photoListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                            }
                        });                        
                    }
        };
        mExecutor.execute(task);        
    }
    
    /**
     * Home feed of the signed-in user, first page.
     */
    public void getHomeFeedPhotos(Context ctx, int limit, final PhotoListener photoListener) {
        getHomeFeedPhotos(ctx, limit, (String) null, photoListener);
    }
    
    /**
     * First page of the given user's public activities.
     */
    public void getHomeFeedPhotos(Context ctx, int limit, final PhotoListener photoListener, String loggedInUserId) {
        getHomeFeedPhotos(ctx, limit, (String) null, photoListener, loggedInUserId);
    }
    
    /**
     * Reads the user id from the stored profile. With no stored user, the listener gets
     * CODE_CONNECTION_ERROR and no request is made. The API key is the only credential sent, and
     * the URL names the public activities collection.
     */
    public void getHomeFeedPhotos(Context ctx, final int limit, final String nextPageToken, final PhotoListener photoListener) {
        
        Runnable task = new Runnable() {
            public void run() {
                final GooglePlusUser userInfo = getUser();
                if (userInfo == null) {
                    photoListener.onFailure(CODE_CONNECTION_ERROR, "Couldn't find logged user details", null);
                    return;
                }
                String url = String.format(URL_HOME_FEED, userInfo.id, API_KEY);
                
                if (limit > 0) {
                    // The Google+ API pages with maxResults and pageToken, not the photo feeds'
                    // max-results and start-index. The same clamp applies: 600 becomes 500.
                    url += "&maxResults=" + (limit <= MAX_RESULT ? limit : MAX_RESULT);
                }
                
                // The token comes from an earlier response. processHomeFeed copies it onto every
                // returned photo, so passing any photo's nextPageToken fetches the following page.
                // A null or empty token requests the first page.
                if (!TextUtils.isEmpty(nextPageToken)) {
                    url += "&pageToken=" + nextPageToken;
                }
                
                L.d("url: %s", url);
                getJsonObject(url,
                        new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                try {
                                    // processHomeFeed keeps only activities with attachments, and
                                    // an album attachment expands to one photo per thumbnail. A
                                    // page can therefore yield fewer photos than limit, or more.
                                    List<GooglePlusPhoto> listImages = processHomeFeed(response);
                                    photoListener.onSuccess(listImages);
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    photoListener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                photoListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                            }
                        });                        
                    }
        };
        mExecutor.execute(task);        
    }
    
    /**
     * Same as the four-argument form, except the caller supplies the user id, so no stored profile
     * is needed.
     */
    public void getHomeFeedPhotos(Context ctx, final int limit, final String nextPageToken, final PhotoListener photoListener, final String loggedInUserId) {
        
        Runnable task = new Runnable() {
            public void run() {
                String url = String.format(URL_HOME_FEED, loggedInUserId, API_KEY);
                
                if (limit > 0) {
                    url += "&maxResults=" + (limit <= MAX_RESULT ? limit : MAX_RESULT);
                }
                
                if (!TextUtils.isEmpty(nextPageToken)) {
                    url += "&pageToken=" + nextPageToken;
                }
                
                L.d("url: %s", url);
                getJsonObject(url,
                        new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                L.d("jsonResponse - response.toString(): %s", response.toString());
                                try {
                                    List<GooglePlusPhoto> listImages = processHomeFeed(response);
                                    photoListener.onSuccess(listImages);
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    photoListener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                photoListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                            }
                        });                        
                    }
        };
        mExecutor.execute(task);        
    }
    
    /**
     * Searches photos by term, paged by startIndex. limit goes into max-results as given, with no
     * clamp to MAX_RESULT here.
     */
    public void getPhotoSearch( final Context ctx, final String term, final int limit, final int startIndex, final PhotoListener photoListener) {
        
        Runnable task = new Runnable() {
            public void run() {
                String queryTerm = term;
                
                try {
                    // UTF-8 is a charset every Java platform must support, so the catch, which
                    // would keep the raw term, is not expected to run. Example: "cats & dogs" is
                    // sent as cats+%26+dogs.
                    queryTerm = URLEncoder.encode(term, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ExceptionLogger.log(e);
                }
                String url = String.format(URL_SEARCH, queryTerm, limit);
                if (startIndex > 0) {
                    url += "&start-index=" + startIndex;
                }                
                
                L.d("url: %s", url);
                
                getJsonObject(url,
                        new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                try {
                                    List<GooglePlusPhoto> listImages = processPhotos(response);
                                    photoListener.onSuccess(listImages);
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    photoListener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                photoListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                            }
                        });
                    }
        };
        mExecutor.execute(task);
    }
    
    /**
     * Hands the listener a token that has not reached its stored expiry. Both tokenExpiry and the
     * current time are milliseconds since the epoch, so diff is in milliseconds. An expiry of 0,
     * which getTokenExpiration returns when it cannot read the lifetime, always forces renewal.
     * Renewal calls getToken without a fragment, so if consent is required the listener receives
     * null.
     */
    protected void getRefereshedAccessToken(final RefreshTokenListener listener) {
        Runnable task = new Runnable() {
            public void run() {
                // The shared account is read on every run, so a token stored by an earlier renewal
                // is picked up here.
                final GooglePlusAccount account = (GooglePlusAccount) getAccount();
                String accessToken = account.accessToken;
                String email = account.email;
                
                long expire = account.tokenExpiry;
                L.d("expire: %s", expire);
                
                long curDate = (new Date()).getTime();
                
                long diff = expire - curDate;
                L.d("diff in seconds: %s", diff);
                
                // Example: an expiry 1,000 ms in the past gives diff -1000 and a new token is
                // requested. An expiry equal to now gives diff 0 and also renews.
                if (diff <= 0) {
                    try {
                        L.d("Request new token");
                        // getToken also writes the new token, email and expiry onto the account
                        // through setAccount, in memory only; nothing here persists them.
                        accessToken = getToken(getContext(), email);
                    } catch (Exception ex) {
                        ExceptionLogger.log(ex);
                        if (null != listener) {
                            listener.onTokenRefreshed(null);
                        }
                        return;
                    }
                }
                
                if (null != listener) {
                    listener.onTokenRefreshed(accessToken);
                }
            }
        };
        mExecutor.execute(task);
    }
    
    /**
     * Search starting at the first result.
     */
    public void getSearchPhotos(Context ctx, String term, int limit, final PhotoListener photoListener) {
        getPhotoSearch(ctx, term, limit, 0, photoListener);
    }
    
    /**
     * Retrieve the auth token using GoogleAuthUtil. If this is successful, update the access
     * token associated with the account.
     * 
     * This method should be called in a background thread as it blocks.
     * @param context
     * @param email - Email id selected by the User from the Choose account dialog
     * @return String
     * @throws Exception
     */
    protected String getToken(Context context, String email) throws Exception {
        // With no fragment and no dialog, a consent requirement can open a screen only when
        // context is an Activity.
        return getToken(context, email, null, null);
    }
    
    /**
     * Retrieve the auth token using GoogleAuthUtil. If this is successful, update the access
     * token associated with the account. If the user has to grant access, the recovery intent
     * is started and null is returned.
     * 
     * This method should be called in a background thread as it blocks.
     * @param context
     * @param email - Email id selected by the User from the Choose account dialog
     * @param fragment
     * @param dialog
     * @return String
     * @throws Exception
     */
    protected String getToken(Context context, String email, Fragment fragment, Dialog dialog) throws Exception {
        
        // Stays null when the user must consent first. All other GoogleAuthUtil errors are logged
        // and rethrown unchanged.
        String token = null;
        try {
            // GoogleAuthUtil expects the scope as "oauth2:" followed by the space-separated
            // scopes.
            String scope = "oauth2:" + SCOPE;
            token = GoogleAuthUtil.getToken(context, email, scope);
            // The expiry lookup is a blocking HTTP call, another reason this method must stay off
            // the UI thread. setAccount changes the account in memory only.
            setAccount(token, email, getTokenExpiration(token));
        } catch (GooglePlayServicesAvailabilityException playEx) {
            // GooglePlayServicesAvailabilityException is a subclass of
            // UserRecoverableAuthException, so it must be caught first. Java rejects the reverse
            // order, and this case is rethrown instead of starting a recovery intent.
            ExceptionLogger.log(playEx);
            throw playEx;
        } catch (UserRecoverableAuthException userAuthEx) {
            ExceptionLogger.log(userAuthEx);
            
            // The progress dialog is closed first so it does not stay over the consent screen.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            
            Intent intent = userAuthEx.getIntent();
            // The fragment is preferred so that its own onActivityResult receives the result. With
            // neither a fragment nor an Activity context, no screen opens, yet null is still
            // returned.
            if (fragment != null) {
                fragment.startActivityForResult(intent, ACTIVITYS_AUTH_REQUEST_CODE);
            } else if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.startActivityForResult(intent, ACTIVITYS_AUTH_REQUEST_CODE);
            }
            token = null;
        } catch (GoogleAuthException e) {
            // GoogleAuthException is the parent of both types caught above, so this branch
            // receives only the remaining auth errors.
            ExceptionLogger.log(e);
            throw e;
        } catch (IOException e) {
            ExceptionLogger.log(e);
            throw e;
        }
        
        return token;
    }
    
    /**
     * Make a HTTPS call to get details of the access token from Google. Retrieve the expires_in
     * value and compute the time at which the token expires.
     * @param token
     * @return
     */
    protected long getTokenExpiration(String token) {
        // url to get token details
        String url = String.format(URL_TOKEN_INFO, token);
        
        // makeGetRequest from the base class returns the response body as text. TextUtils.isEmpty
        // also accepts null, so a missing or empty body falls through to the 0 return.
        String result = makeGetRequest(url);
        
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jobj = new JSONObject(result);
                // A response without expires_in also falls through to 0.
                if (jobj.has("expires_in")) {
                    int expireInSec = jobj.getInt("expires_in");
                    L.d("expiresInSeconds: %s", expireInSec);
                    // Example: expires_in 3600 read at time T gives T + 3,600,000 - 500 ms. The
                    // 500 ms margin makes the token count as expired slightly before the reported
                    // lifetime ends.
                    long expire = (new Date()).getTime() + (expireInSec) * 1000 - 500;
                    L.d("expire: %s", expire);
                    return expire;
                }
            } catch (Exception ex) {
                ExceptionLogger.log("Unable to get token expiration time in GooglePlusPhotos.getTokenExpiration");
                ExceptionLogger.log(ex);
            }
        }
        // 0 marks an unknown expiry. getRefereshedAccessToken treats it as already passed, so the
        // next authenticated call renews the token.
        return 0;
        
    }
    
    /**
     * Narrowing cast of the base-class user. getHomeFeedPhotos checks the result for null before
     * using it.
     */
    @Override
    public GooglePlusUser getUser() {
        return (GooglePlusUser)super.getUser();
    }
    
    /**
     * Looks up any person by id using only the API key. The parsed GooglePlusUser is wrapped in
     * the app's User type before it reaches the listener. Unlike most callbacks here, failures
     * pass the exception or VolleyError on.
     */
    public void getUser(final Context ctx, final String userId, final UserListener userListener) {
        L.d();
        Runnable task = new Runnable() {
            public void run() {
                String url = String.format(URL_USERS_INFO, userId, API_KEY);
                L.d("url: %s", url);
                getJsonObject(url, 
                        new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                try {
                                    GooglePlusUser user = processUser(response);
                                    User user1 = new User(user);
                                    userListener.onSuccess(user1);
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    userListener.onFailure(CODE_EXCEPTION, e.getMessage(), e);
                                }
                            }
                        }, 
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                userListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), error);
                            }
                        }
                );
            }
        };
        mExecutor.execute(task);
    }
    
    /**
     * Loads a user's photo feed by email or user name, with no token. limit goes into max-results
     * unclamped, and zero or a negative value omits it. processUserPhotos writes the feed's
     * nickname and thumbnail onto every photo owner.
     */
    public void getUserPhotos(final Context ctx, final String userEmail, final PhotoListener photoListener, final int limit) {
        
        Runnable task = new Runnable() {
            
            public void run() {
                String email = userEmail;
                try {
                    // Encoding turns characters such as @ into %40, so the email fits into the URL
                    // path.
                    email = URLEncoder.encode(userEmail, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ExceptionLogger.log(e);
                }
                String url = String.format(URL_USER_PHOTOS, email);
                
                if (limit > 0) {
                    url += "&max-results=" + limit;
                }
                
                L.d("url: %s", url);
                
                getJsonObject(url, 
                        new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        try {
                            List<GooglePlusPhoto> listPhotos = processUserPhotos(response);
                            for (int i = 0; i < listPhotos.size(); i++) {
                            }
                            photoListener.onSuccess(listPhotos);
                        } catch (Exception e) {
                            ExceptionLogger.log(e);
                            photoListener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                        }
                    }
                }, 
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        photoListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                    }
                }
                        );				
            }
        };
        mExecutor.execute(task);
    }
    
    /**
     * First page of people matching searchUsername.
     */
    public void getUsers(final Context ctx, final int limit, final UsersListener userListener, final String searchUsername) {
        getUsers(ctx, limit, (String) null, userListener, searchUsername);
    }
    
    /**
     * Searches people by name with the API key. Paging works like the home feed: processUsers
     * copies nextPageToken onto each returned user.
     */
    public void getUsers(final Context ctx, final int limit, final String nextPageToken, final UsersListener userListener, final String searchUsername) {
        
        Runnable task = new Runnable() {
            public void run() {
                String searchName = searchUsername;
                try {
                    // Encoded the same way as the photo search term, so spaces become +.
                    searchName = URLEncoder.encode(searchName.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ExceptionLogger.log(e);
                }
                String url = String.format(URL_USERS, searchName, API_KEY);
                
                if (limit > 0) {
                    url += "&maxResults=" + (limit <= MAX_RESULT ? limit : MAX_RESULT);
                }
                
                if (!TextUtils.isEmpty(nextPageToken)) {
                    url += "&pageToken=" + nextPageToken;
                }
                
                L.d("url: %s", url);
                getJsonObject(url,
                        new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                try {
                                    List<GooglePlusUser> listUsers = processUsers(response);
                                    L.d("User's list - list.size(): %s", listUsers.size());
                                    userListener.onSuccess(listUsers);
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    userListener.onFailure(CODE_EXCEPTION, e.getMessage(), null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                userListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                            }
                        });                        
                    }
        };
        mExecutor.execute(task);        
    }
    
    /**
     * Completes a login from a token and email supplied by the caller. It looks up the token's
     * expiry, stores token, email and expiry in memory, then hands over to processUserDetail,
     * which checks freshness, loads the profile and persists. The progress dialog is shown on the
     * calling thread, which must be the UI thread.
     */
    public void handleActivityResult(Context context, final String accessToken, final String email, final AuthorizeListener listener) {
        final ProgressDialog dlgProgress = new ProgressDialog(context);
        dlgProgress.setMessage(context.getString(R.string.loading));
        dlgProgress.show();
        
        Runnable task = new Runnable() {
            public void run() {
                // This is a blocking HTTP call, so it runs on mExecutor. A failed lookup yields 0,
                // which makes processUserDetail request a fresh token through getToken before
                // loading the profile.
                long expire = getTokenExpiration(accessToken);
                
                setAccount(accessToken, email, expire);
                processUserDetail(listener, dlgProgress);
            }
        };
        mExecutor.execute(task);
    }
    
    /**
     * Also requires a stored email, because getRefereshedAccessToken asks GoogleAuthUtil for a new
     * token by that email.
     */
    @Override
    public boolean isAuthenticated() {
        return super.isAuthenticated() && getEmail() != null;
    }
    
    /**
     * Posts a comment on a photo as the signed-in user. It checks authentication, refreshes the
     * token, then sends an Atom entry by POST. The response is read as JSON because the URL asks
     * for alt=json. Success requires an entry object with an id, which is passed to onSuccess.
     */
    public void postCommments(final Context ctx, final String photoOwner, final String parentPhotoId, final String photoId, final String addComment, final PostCommentListener commentListener){
        Runnable task = new Runnable() {
            public void run() {
                if (isAuthenticated()) {
                    getRefereshedAccessToken(new RefreshTokenListener() {
                        @Override
                        public void onTokenRefreshed(String accessToken) {
                            if (accessToken != null) {
                                try {
                                    L.d("albumId: %s",parentPhotoId);
                                    String url = String.format(URL_POST_COMMENT, photoOwner, parentPhotoId, photoId);
                                    url+="&access_token="+getAccessToken();
                                    HttpPost post = new HttpPost(url);
                                    // The comment is HTML-encoded before it goes into the content
                                    // element. For example, a<b&c is sent as a&lt;b&amp;c and
                                    // cannot break the entry markup.
                                    String content ="<entry xmlns='http://www.w3.org/2005/Atom'><content>"+TextUtils.htmlEncode(addComment)+"</content><category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#comment'/></entry>";
                                    StringEntity stringEntity = new StringEntity(content);
                                    // Declares the body as an Atom entry; the category element in
                                    // the body marks the entry's kind as comment.
                                    stringEntity.setContentType(new BasicHeader("Content-Type", "application/atom+xml"));
                                    post.setEntity(stringEntity);
                                    // The POST object, its entity and mApp's Volley queue all go
                                    // to the base-class getStringObject, which reports through the
                                    // two listeners given here.
                                    getStringObject(Request.Method.POST, url, false, post, null, stringEntity, 
                                            new Response.Listener<String>() {
                                        public void onResponse(String response) {
                                            L.d("response: %s", response);
                                            try {
                                                JSONObject obj  = new JSONObject(response);
                                                if(obj.has("entry")){
                                                    JSONObject entryObj = obj.getJSONObject("entry");
                                                    if(entryObj.has("id")){
                                                        commentListener.onSuccess(true, entryObj.getString("id"));
                                                    }else{
                                                        commentListener.onFailure(CODE_PARSING_ERROR, "Error in wall post", null);
                                                    }
                                                    
                                                }else{
                                                    commentListener.onFailure(CODE_PARSING_ERROR, "Error in wall post", null);
                                                }
                                            }catch (Exception je){
                                                ExceptionLogger.log(je);
                                                // Any error while reading the response reports
                                                // CODE_AUTH_ERROR, as does the request-building
                                                // catch below. CODE_PARSING_ERROR is used only for a
                                                // missing entry or id.
                                                commentListener.onFailure(CODE_AUTH_ERROR, je.getMessage(), null);
                                            }
                                        }
                                    }, mApp.getRequestQueue(), 
                                    new Response.ErrorListener() {
                                        public void onErrorResponse(VolleyError error) {
                                            L.d("ErrorMsg - error.getMessage(): %s", error.getMessage());
                                            ExceptionLogger.log(error);
                                            commentListener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), null);
                                        }
                                    }
                                            );
                                            
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    commentListener.onFailure(CODE_AUTH_ERROR, e.getMessage(), null);
                                }
                                
                            } else {
                                commentListener.onFailure(CODE_EXCEPTION, MSG_TOKEN,null);
                            }
                        }
                    });                    
                } else {
                    commentListener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR,new Exception());
                }                
            }
        };
        mExecutor.execute(task);                        
    }
    
    /**
     * Turns one activities page into photos. The page's nextPageToken is read once (an empty
     * string when absent) and copied to every photo. Only items whose object carries attachments
     * are expanded by processHomeFeedPhoto. A page without items gives an empty list.
     */
    protected List<GooglePlusPhoto> processHomeFeed(JSONObject feedJsonObject) throws JSONException {
        L.d();
        
        List<GooglePlusPhoto> listPhotos = new ArrayList<GooglePlusPhoto>();
        
        String nextPageToken = "";
        if (feedJsonObject.has("nextPageToken")) {
            nextPageToken = feedJsonObject.getString("nextPageToken");
        }
        
        if (feedJsonObject.has("items")) {
            JSONArray itemsArray = feedJsonObject.getJSONArray("items");
            L.d("items.length(): %s", itemsArray.length());
            
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject itemsJson = itemsArray.getJSONObject(i);
                                
                if (itemsJson.has("object")) {
                    JSONObject objectJson = itemsJson.getJSONObject("object");
                    if (objectJson.has("attachments")) {
                        L.d("has a attachments");
                        listPhotos.addAll(processHomeFeedPhoto(itemsJson, nextPageToken));
                    }
                }
            }
        }
        return listPhotos;
    }
    
    /**
     * Builds at most one image from a thumbnail's image object and enlarges it. A height or width
     * below 379 is raised to 379, both in the fields and in the URL, by replacing every occurrence
     * of h or w followed by the old number. Example: height 200 turns each h200 in the URL into
     * h379, while a height of 400 is kept. Nothing is added without a url.
     */
    protected List<GooglePlusImage> processHomeFeedAlbumImages(JSONObject objectImages) throws JSONException {
        List<GooglePlusImage> listImages = new ArrayList<GooglePlusImage>();
        
        if (objectImages.has("image")) {
            JSONObject imageJson = objectImages.getJSONObject("image");
            
            final GooglePlusImage imageLarger = new GooglePlusImage();
            
            if (imageJson.has("url")) {
                imageLarger.url = imageJson.getString("url");
                
                if (imageJson.has("height")) {
                    int height = imageJson.getInt("height");
                    if (height < 379) {
                        imageLarger.url = imageLarger.url.replace("h"+height, "h"+379);
                        imageLarger.height = 379;
                    } else {
                        imageLarger.height = height;
                    }
                }
                
                if (imageJson.has("width")) {
                    int width = imageJson.getInt("width");				
                    if (width < 379) {
                        imageLarger.url = imageLarger.url.replace("w"+width, "w"+379);
                        imageLarger.width = 379;
                    } else {
                        imageLarger.width = width;
                    }
                }
                L.d("Old Image url: %s", imageJson.getString("url"));
                L.d("Updated Image url: %s", imageLarger.url);
                listImages.add(imageLarger);
            }
        }
        return listImages;
    }
    
    /**
     * Returns up to two images in a fixed order, image first and fullImage second, each only when
     * it has a url. Missing height or width fields are left unset.
     */
    protected List<GooglePlusImage> processHomeFeedImages(JSONObject objectImages) throws JSONException {
        List<GooglePlusImage> listImages = new ArrayList<GooglePlusImage>();
        
        if (objectImages.has("image")) {
            JSONObject imageJson = objectImages.getJSONObject("image");
            
            final GooglePlusImage largerImage = new GooglePlusImage();
            
            if (imageJson.has("url")) {
                largerImage.url = imageJson.getString("url");
                
                if (imageJson.has("height")) {
                    largerImage.height = imageJson.getInt("height");
                }
                
                if (imageJson.has("width")) {
                    largerImage.width = imageJson.getInt("width");
                }
                
                listImages.add(largerImage);
            }
        }
        
        if (objectImages.has("fullImage")) {
            JSONObject fullImageJson = objectImages.getJSONObject("fullImage");
            
            final GooglePlusImage fullImage = new GooglePlusImage();
            
            if (fullImageJson.has("url")) {
                fullImage.url = fullImageJson.getString("url");
                
                if (fullImageJson.has("height")) {
                    fullImage.height = fullImageJson.getInt("height");
                }
                
                if (fullImageJson.has("width")) {
                    fullImage.width = fullImageJson.getInt("width");
                }
                listImages.add(fullImage);
                
            }
        }
        
        return listImages;
    }
    
    /**
     * Expands one activity into photos. A template photo collects the id, the title (also used as
     * caption text), the published and updated times and the actor as owner. Each attachment that
     * has an objectType then refines the ids. A non-album attachment adds the template with its
     * images; an album attachment adds one photo per thumbnail.
     */
    protected List<GooglePlusPhoto> processHomeFeedPhoto(JSONObject itemsJson,
            String nextPageToken) throws JSONException {
        
        List<GooglePlusPhoto> listPhotos = new ArrayList<GooglePlusPhoto>();		
        
        GooglePlusPhoto googlePlusPhoto = new GooglePlusPhoto();
        // Every photo produced from this activity carries the page token, so the caller can
        // request the next page.
        googlePlusPhoto.nextPageToken = nextPageToken;
        
        GooglePlusCaption caption = new GooglePlusCaption();
        googlePlusPhoto.caption = caption;
        
        if (itemsJson.has("id")) {
            googlePlusPhoto.id = itemsJson.getString("id");
        }
        
        if (itemsJson.has("title")) {
            googlePlusPhoto.title = itemsJson.getString("title");
            caption.text = itemsJson.getString("title");
        }
        
        if (itemsJson.has("published")) {
            googlePlusPhoto.published = itemsJson.getString("published");
        }
        
        if (itemsJson.has("updated")) {
            caption.updatedTime = itemsJson.getString("updated");
        }
        
        // Without an actor, the owner stays as GooglePlusPhoto created it.
        if (itemsJson.has("actor")) {
            googlePlusPhoto.owner = processHomeFeedUser(itemsJson.getJSONObject("actor"));
        }
        L.d("Photo owner - photo.owner.name: %s", googlePlusPhoto.owner.name);
        
        if (itemsJson.has("object")) {
            JSONObject objectJson = itemsJson.getJSONObject("object");
            
            // When present, annotation takes precedence over content as the photo's text.
            if (objectJson.has("annotation")) {
                googlePlusPhoto.content = objectJson.getString("annotation");
            } else if(objectJson.has("content")) {
                googlePlusPhoto.content = objectJson.getString("content");
            }
            
            if (objectJson.has("attachments")) {
                JSONArray arrayAttachments = objectJson.getJSONArray("attachments");
                
                for (int k = 0; k < arrayAttachments.length(); k++) {
                    JSONObject attachmentJson = arrayAttachments.getJSONObject(k);				
                    
                    // optString with a null fallback means attachments without an objectType are
                    // skipped entirely.
                    String objectType = attachmentJson.optString("objectType", null);
                    if (objectType != null) {
                        
                        L.d("attachment.has(id): %s, objectType: %s", attachmentJson.has("id"),objectType);
                        if (attachmentJson.has("id")) {
                            final String id = attachmentJson.getString("id");
                            L.d("id: %s", id);
                            
                            // Attachment ids are split on dots, and only the two-part form is
                            // used. Example: "111.222" sets owner id 111 and then album id 222 for
                            // an album, or photo id 222 otherwise. "111" or "1.2.3" leaves all ids
                            // unchanged.
                            String[] splitIds = id.split("\\.");
                            
                            L.d("splitIds.length: %s", splitIds.length);
                            
                            if (splitIds.length == 2) {
                                googlePlusPhoto.owner.id = splitIds[0];
                                L.d("photo.owner.id: %s", googlePlusPhoto.owner.id);
                                
                                if (objectType.equals("album")) {
                                    googlePlusPhoto.albumId = splitIds[1];
                                } else {									
                                    googlePlusPhoto.id = splitIds[1];
                                    L.d("photo.id: %s", googlePlusPhoto.id);
                                }
                            }
                        }
                        
                        // Albums are excluded because their album id already came from the split
                        // id above.
                        if (attachmentJson.has("url") && !objectType.equals("album")) {
                            final String url = attachmentJson.getString("url");
                            L.d("url: %s", url);
                            // The album id is the path segment after albums/ in the attachment
                            // URL. Example: .../albums/555/666 gives 555. .../albums/555 has no
                            // later slash, so the segment runs to the end and also gives 555.
                            int start = url.indexOf("albums/") + "albums/".length();
                            int end = url.indexOf("/", start);
                            L.d("start: %s, end: %s", start, end);
                            if (end == -1) {
                                end = url.length();
                            }
                            
                            googlePlusPhoto.albumId = url.substring(start, end);
                            L.d("photo.albumId: %s", googlePlusPhoto.albumId);
                            
                        }
                        
                        // An album attachment produces photos only through its thumbnails; without
                        // them it adds nothing.
                        if (objectType.equals("album")) {
                            
                            if (attachmentJson.has("thumbnails")) {
                                final JSONArray thumbnails = attachmentJson.optJSONArray("thumbnails");
                                // Example: three thumbnails give photos for j=0 and j=1 from fresh
                                // clones, and for j=2 from the template itself. The template is
                                // therefore changed only on the final pass, after every clone has
                                // been taken from it.
                                for (int j = 0; j < thumbnails.length(); j++) {
                                    // every thumbnail but the last gets its own copy of the photo
                                    GooglePlusPhoto tempPhoto = googlePlusPhoto;
                                    if (j + 1 < thumbnails.length()) {
                                        try {
                                            tempPhoto = googlePlusPhoto.clone();
                                        } catch (CloneNotSupportedException e) {
                                            e.printStackTrace();
                                            ExceptionLogger.log(e);
                                        }
                                    }
                                    
                                    if (tempPhoto == null) {
                                        tempPhoto = googlePlusPhoto;
                                    }
                                    
                                    JSONObject aThumbnail = thumbnails.getJSONObject(j);
                                    final String desc = aThumbnail.optString("description", null);
                                    if (!TextUtils.isEmpty(desc)) {												
                                        tempPhoto.caption.text = desc;
                                    } 
                                    final String photoUrl = aThumbnail.optString("url", null);
                                    if (!TextUtils.isEmpty(photoUrl)) {
                                        // The photo id is the last path segment of the thumbnail
                                        // URL; for example, .../abc/def.jpg gives def.jpg.
                                        tempPhoto.id = photoUrl.substring(photoUrl.lastIndexOf("/")+ 1);
                                        L.d("AlbumId: %s, photo id: %s", tempPhoto.albumId, tempPhoto.id);
                                    }
                                    tempPhoto.images = processHomeFeedAlbumImages(aThumbnail);
                                    listPhotos.add(tempPhoto);	
                                    
                                }						
                            }
                            
                        } else {							
                            // A non-album attachment adds the template itself, carrying the image
                            // and fullImage entries.
                            googlePlusPhoto.images = processHomeFeedImages(attachmentJson);
                            listPhotos.add(googlePlusPhoto);					
                        }
                    }
                }
            }
        }
        return listPhotos;
    }
    
    /**
     * Reads the Google+ person shape (id, displayName, url, image.url), which both activity actors
     * and people search items use. displayName goes into nickName, and name is left unset.
     */
    protected GooglePlusUser processHomeFeedUser(JSONObject itemsUserJson) throws JSONException {
        GooglePlusUser tmpUser = new GooglePlusUser();
        
        if (itemsUserJson.has("id")) {
            tmpUser.id = itemsUserJson.getString("id");				
        }
        if (itemsUserJson.has("displayName")) {
            tmpUser.nickName = itemsUserJson.getString("displayName");
        }
        if (itemsUserJson.has("url")) {
            tmpUser.uri = itemsUserJson.getString("url");
        }
        if (itemsUserJson.has("image")) {
            JSONObject imageJson =itemsUserJson.getJSONObject("image");
            if (imageJson.has("url")) {
                tmpUser.tumbnail = imageJson.getString("url");
            }
        }
        
        return tmpUser;
    }
    
    /**
     * Parses one feed entry, where each scalar value sits under a $t key. gphoto$id is required:
     * if it is missing, getJSONObject throws and the whole list fails. A summary without an
     * updated object fails the same way.
     */
    protected GooglePlusPhoto processPhoto(JSONObject objJson) throws JSONException {
        GooglePlusPhoto tmpPhoto = new GooglePlusPhoto();
        
        tmpPhoto.id = objJson.getJSONObject("gphoto$id").optString("$t");
        
        if (objJson.has("published")) {
            tmpPhoto.published = objJson.getJSONObject("published").optString("$t");
        }
        if (objJson.has("gphoto$commentCount")) {
            tmpPhoto.commentCount = objJson.getJSONObject("gphoto$commentCount").optInt("$t");
        }
        if (objJson.has("content")) {
            tmpPhoto.content = objJson.getJSONObject("content").optString("$t");
        }
        if (objJson.has("title")) {
            tmpPhoto.title = objJson.getJSONObject("title").getString("$t");
        }
        if (objJson.has("summary")) {
            JSONObject caption = objJson.getJSONObject("summary");
            tmpPhoto.caption.text = caption.optString("$t");
            tmpPhoto.caption.updatedTime = objJson.getJSONObject("updated").optString("$t");					        	
        }
        if (objJson.has("author")) {
            JSONArray authorArray = objJson.getJSONArray("author");
            if (authorArray.length() > 0) {
                GooglePlusUser tmpUser = new GooglePlusUser();
                JSONObject authorJSON = authorArray.getJSONObject(0);
                if (authorJSON.has("name")) {
                    tmpUser.name = authorJSON.getJSONObject("name").optString("$t");
                }
                if (authorJSON.has("uri")) {
                    tmpUser.uri = authorJSON.getJSONObject("uri").optString("$t");
                }
                if (authorJSON.has("email")) {
                    tmpUser.email = authorJSON.getJSONObject("email").optString("$t");
                }
                if (authorJSON.has("gphoto$nickname")) {
                    tmpUser.nickName = authorJSON.getJSONObject("gphoto$nickname").optString("$t");
                }
                if (authorJSON.has("gphoto$thumbnail")) {
                    tmpUser.tumbnail = authorJSON.getJSONObject("gphoto$thumbnail").optString("$t");
                }
                tmpPhoto.owner = tmpUser;
            }
        }			
        
        // An entry without a usable author still gets an empty owner, so later code can set fields
        // on photo.owner.
        if (null == tmpPhoto.owner) {
            tmpPhoto.owner = new GooglePlusUser();
        }
        // A missing or empty author email is replaced by getUserId(), so the owner email is empty
        // only when getUserId() is.
        if (tmpPhoto.owner.email == null || tmpPhoto.owner.email.length() == 0) {
            tmpPhoto.owner.email = getUserId();
        }
        
        if (objJson.has("gphoto$albumid")) {
            tmpPhoto.albumId = objJson.getJSONObject("gphoto$albumid").optString("$t");
        }
        
        if (objJson.has("media$group")) {
            JSONObject mediaObjJson =  objJson.getJSONObject("media$group");
            if (mediaObjJson.has("media$content")) {
                JSONArray mediaJsonArray = mediaObjJson.getJSONArray("media$content");
                // Only the first media$content entry becomes the full image, and it is placed
                // first in images.
                if (mediaJsonArray.length() > 0) {
                    String url = mediaJsonArray.getJSONObject(0).optString("url");
                    final GooglePlusImage fullImage = new GooglePlusImage();
                    fullImage.url = url;
                    fullImage.height = mediaJsonArray.getJSONObject(0).optInt("height");
                    fullImage.width = mediaJsonArray.getJSONObject(0).optInt("width");
                    tmpPhoto.images.add(fullImage);
                }
            }
            
            if (mediaObjJson.has("media$thumbnail")) {
                JSONArray thumbJsonArray = mediaObjJson.getJSONArray("media$thumbnail");					
                // Thumbnails are appended after the full image in reverse feed order. Example:
                // content A with thumbnails t1, t2, t3 gives images A, t3, t2, t1.
                for (int k = thumbJsonArray.length() - 1; k  >= 0 ; k-- ) {
                    JSONObject thumbJsonArrayJson = thumbJsonArray.getJSONObject(k);
                    String url = thumbJsonArrayJson.optString("url");
                    final GooglePlusImage imageThumb = new GooglePlusImage();
                    imageThumb.url = url;
                    imageThumb.height = thumbJsonArrayJson.optInt("height");
                    imageThumb.width = thumbJsonArrayJson.optInt("width");
                    tmpPhoto.images.add(imageThumb);
                }
            }
            
            if (mediaObjJson.has("media$description")) {
                tmpPhoto.mediaDesc = mediaObjJson.getJSONObject("media$description").optString("$t");
            }
            // noOfPhotos is set only inside the media$group branch, so an entry with
            // gphoto$numphotos but no media$group keeps the default.
            if (objJson.has("gphoto$numphotos")) {
                tmpPhoto.noOfPhotos = objJson.getJSONObject("gphoto$numphotos").getInt("$t");
            }
        }			
        
        return tmpPhoto;
    }
    
    /**
     * Maps every entry of feed.entry through processPhoto, in order. A missing feed or entry gives
     * an empty list, and a parse error in any one entry aborts the whole list.
     */
    protected List<GooglePlusPhoto> processPhotos(JSONObject jobj) throws JSONException {
        List<GooglePlusPhoto> list = new ArrayList<GooglePlusPhoto>();
        if (jobj.has("feed")) {
            JSONObject feed = jobj.getJSONObject("feed");
            if (feed.has("entry")) {
                JSONArray array = feed.getJSONArray("entry");
                
                for (int i = 0; i < array.length(); i++) {
                    JSONObject objJson = array.getJSONObject(i);
                    GooglePlusPhoto tmpPhoto = processPhoto(objJson);
                    list.add(tmpPhoto);
                }
            }
        }
        
        return list;
    }
    
    /**
     * Parses the OAuth2 userinfo response, whose keys are snake_case. optString turns each missing
     * key into an empty string, not null.
     */
    protected GooglePlusUser processUser(String response) throws JSONException {
        GooglePlusUser user = new GooglePlusUser();
        
        JSONObject json = new JSONObject(response);
        
        user.id = json.optString("id");
        user.name = json.optString("name");
        user.givenName = json.optString("given_name");
        user.familyName = json.optString("family_name");
        user.uri = json.optString("link");
        user.tumbnail = json.optString("picture");
        user.gender = json.optString("gender");
        user.locale = json.optString("locale");
        
        return user;
    }
    
    /**
     * Parses a Google+ person resource. displayName becomes name, the nested name object supplies
     * the family and given names, and image.url the thumbnail. Fields not set here keep their
     * defaults.
     */
    protected GooglePlusUser processUser(JSONObject json) throws JSONException {
        GooglePlusUser user = new GooglePlusUser();
        
        user.id = json.optString("id");
        user.name = json.optString("displayName");
        
        if (json.has("name")) {
            JSONObject name = json.getJSONObject("name");
            user.familyName = name.optString("familyName");
            user.givenName = name.optString("givenName");
        }
        
        user.gender = json.optString("gender");
        
        if (json.has("image")) {
            JSONObject image = json.getJSONObject("image");
            user.tumbnail = image.optString("url");
        }
        
        user.uri = json.optString("url");
        
        return user;
    }
    
    /**
     * Walks the entries like processPhotos, but replaces every owner parsed from an entry with the
     * signed-in user from getUser().
     */
    protected List<GooglePlusPhoto> processUserAlbumPhotos(JSONObject jobj) throws JSONException {
        List<GooglePlusPhoto> list = new ArrayList<GooglePlusPhoto>();
        if (jobj.has("feed")) {
            JSONObject feed = jobj.getJSONObject("feed");
            if (feed.has("entry")) {
                JSONArray array = feed.getJSONArray("entry");
                
                for (int i = 0; i < array.length(); i++) {
                    JSONObject objJson = array.getJSONObject(i);
                    GooglePlusPhoto tmpPhoto = processPhoto(objJson);
                    tmpPhoto.owner = getUser();
                    list.add(tmpPhoto);
                }
            }
        }
        return list;
    }
    
    /**
     * Final step of the device-account login. It confirms a fresh token, then passes the token,
     * the email and the expiry now on the account to the five-argument form. A null token closes
     * the dialog and reports CODE_TOKEN_ERROR.
     */
    public void processUserDetail(final AuthorizeListener listener, final ProgressDialog dlgProgress) {
        getRefereshedAccessToken(new RefreshTokenListener() {
            @Override
            public void onTokenRefreshed(String accessToken) {
                if (accessToken != null) {
                    // The expiry is read from the account after the refresh, because a renewal
                    // through getToken has just rewritten it.
                    processUserDetail(accessToken, getEmail(), getAccount().tokenExpiry,  dlgProgress, listener);
                } else {
                    dismissDialog(dlgProgress);
                    if (null != listener) {
                        listener.onFailure(CODE_TOKEN_ERROR, MSG_TOKEN, new Exception("Exception while processing"));
                    }
                }
            }
        });
    }
    
    
    /**
     * Fetches the userinfo profile for accessToken. On success it persists token, email, expiry
     * and user with saveAccount, then calls onSuccess(true). The email saved is whatever
     * getEmail() returns when the task runs. If the request cannot even be set up, the listener
     * gets onSuccess(false) instead of onFailure.
     */
    public void processUserDetail(final String accessToken, final String selectedEmailAccount, final long expire, 
            final ProgressDialog dlgProgress,  final AuthorizeListener listener) {
        Runnable task = new Runnable() {
            public void run() {
                String email = getEmail();
                String url = URL_USER_INFO + accessToken;
                
                HttpGet get = new HttpGet(url);
                
                try {
                    getStringObject(url, get,
                            new Response.Listener<String>() {
                                public void onResponse(String result) {
                                    try {
                                        L.d("response: %s",result);
                                        
                                        GooglePlusUser user = processUser(result);
                                        
                                        // Token, email, expiry and profile are persisted in a
                                        // single save before the listener hears of success, so the
                                        // listener can read the stored user at once.
                                        saveAccount(accessToken, email, expire, user);
                                        
                                        listener.onSuccess(true);
                                        
                                        if (dlgProgress != null) {
                                            dismissDialog(dlgProgress);
                                        }					
                                    } catch (Exception e) {
                                        ExceptionLogger.log(e);
                                        listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, e);
                                        if (dlgProgress != null) {
                                            dismissDialog(dlgProgress);
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                public void onErrorResponse(VolleyError error) {
                                    ExceptionLogger.log(error);
                                    listener.onFailure(CODE_CONNECTION_ERROR, error.getMessage(), new Exception("Error getting user details"));
                                    if (dlgProgress != null) {
                                        dismissDialog(dlgProgress);
                                    }
                                }
                            }
                            );
                } catch (Exception ex) {
                    ExceptionLogger.log(ex);
                    dismissDialog(dlgProgress);
                    listener.onSuccess(false);					
                }
            }
        };
        mExecutor.execute(task);		
    }
    
    /**
     * Parses a user's photo feed. The feed-level nickname and thumbnail are read once and written
     * onto every photo's owner, overwriting what processPhoto found; they become null when the
     * feed lacks them.
     */
    protected List<GooglePlusPhoto> processUserPhotos(JSONObject jobj) throws JSONException {
        List<GooglePlusPhoto> list = new ArrayList<GooglePlusPhoto>();
        String nickName = null, tumbnail = null;
        
        if (jobj.has("feed")) {
            JSONObject feed = jobj.getJSONObject("feed");
            if (feed.has("gphoto$nickname")) {
                nickName = feed.getJSONObject("gphoto$nickname").optString("$t");
            }
            if (feed.has("gphoto$thumbnail")) {
                tumbnail = feed.getJSONObject("gphoto$thumbnail").optString("$t");
                L.d("thumbnail: %s", tumbnail);
            }
            
            if (feed.has("entry")) {
                JSONArray array = feed.getJSONArray("entry");
                
                for (int i = 0; i < array.length(); i++) {
                    JSONObject objJson = array.getJSONObject(i);
                    GooglePlusPhoto tmpPhoto = processPhoto(objJson);
                    L.d("in processUserPhotos entry first photos details - photo.owner.name: %s, photo.owner.uri: %s",tmpPhoto.owner.name,tmpPhoto.owner.uri);
                    tmpPhoto.owner.nickName = nickName;
                    tmpPhoto.owner.tumbnail = tumbnail;				
                    list.add(tmpPhoto);								
                }
            }
        }
        
        return list;
    }
    
    /**
     * Builds users from one page of people search results. Only items that have a kind key are
     * kept, and each carries the page's nextPageToken (empty when absent) for the next getUsers
     * call.
     */
    protected List<GooglePlusUser> processUsers(JSONObject response) throws JSONException {
        L.d();
        
        List<GooglePlusUser> listUsers = new ArrayList<GooglePlusUser>();
        
        String nextPageToken = "";
        
        if (response.has("nextPageToken")) {
            nextPageToken = response.getString("nextPageToken");
        }
        
        if (response.has("items")) {
            JSONArray itemsArray = response.getJSONArray("items");
            L.d("items.length(): %s", itemsArray.length());
            
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject itemJson = itemsArray.getJSONObject(i);
                
                if (itemJson.has("kind")) {
                    GooglePlusUser tmpUser = processHomeFeedUser(itemJson);
                    tmpUser.nextPageToken = nextPageToken;
                    listUsers.add(tmpUser);
                }
            }
        }
        
        return listUsers;
    }
    
    /**
     * Updates token and expiry on the shared account and persists it through mAccountManager;
     * email and user stay as they are.
     */
    protected void saveAccount(final String accessToken, final long expire) {
        ((GooglePlusAccount)mAccount).accessToken = accessToken;
        ((GooglePlusAccount)mAccount).tokenExpiry = expire;
        mAccountManager.save((GooglePlusAccount)mAccount);
    }
    
    /**
     * Like the two-argument form, but also records the email.
     */
    protected void saveAccount(final String accessToken, final String email, final long expire) {
        ((GooglePlusAccount)mAccount).accessToken = accessToken;
        ((GooglePlusAccount)mAccount).email = email;
        ((GooglePlusAccount)mAccount).tokenExpiry = expire;
        mAccountManager.save((GooglePlusAccount)mAccount);
    }
    
    /**
     * Writes all four account fields and persists them in one save.
     */
    protected void saveAccount(final String accessToken, final String email, final long expire, final GooglePlusUser user) {
        ((GooglePlusAccount)mAccount).accessToken = accessToken;
        ((GooglePlusAccount)mAccount).email = email;
        ((GooglePlusAccount)mAccount).tokenExpiry = expire;
        ((GooglePlusAccount)mAccount).user = user;
        mAccountManager.save((GooglePlusAccount)mAccount);
    }
    
    /**
     * Updates the account in memory only. Nothing reaches mAccountManager until a saveAccount
     * call, such as the one in processUserDetail.
     */
    protected void setAccount(final String accessToken, final String email, final long expire) {
        ((GooglePlusAccount)mAccount).accessToken = accessToken;
        ((GooglePlusAccount)mAccount).email = email;
        ((GooglePlusAccount)mAccount).tokenExpiry = expire;
    }
    
    /**
     * Called when the user picks the extra row that createLoginDialog appends whenever this
     * listener is supplied.
     */
    public interface OnSignInWithDifferentAccountListener {
        public void signInWithDifferentUser();
    }
}
