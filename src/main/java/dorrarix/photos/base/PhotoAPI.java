/*
 * Base for platform-specific photo API clients. It holds the app, the current Account (which may
 * be null), the shared account manager and thread pool, and gives subclasses two request paths.
 * The first sends Volley requests on queues taken from the app: getJsonObject for JSON, and
 * getStringObject, which wraps a PhotoAPIRequest. The second runs blocking calls on a lazily built
 * Apache HttpClient through the make*Request methods, with the request optionally OAuth-signed
 * first by signRequest. Login results reach processLoginBundle through createLoginListener, and
 * subclasses then record tokens in memory with setAccount or persist them with saveAccount.
 */
package dorrarix.photos.base;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import dorrarix.photos.AccountManager;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.PhotosThreadPoolExecutor;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.googleplus.model.GooglePlusAccount;
import dorrarix.photos.model.Account;
import dorrarix.photos.volley.JsonObjectRequestAsUTF8;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class could be extended by user to fetch, wall post and such in various
 * sims/platforms
 */
public abstract class PhotoAPI {

    /**
     * Each CODE_ constant pairs with the MSG_ string that follows it, and the pair is handed to
     * failure listeners. Within this class only CODE_AUTH_ERROR is sent, from createLoginListener.
     */
    public static final int CODE_AUTH_ERROR = 1;
    public static final String MSG_AUTH_ERROR = "Error in authentication";

    public static final int CODE_AUTH_CANCEL = 2;
    public static final String MSG_AUTH_CANCEL = "Authentication is cancel by user";

    public static final int CODE_CONNECTION_ERROR = 3;
    public static final String MSG_CONNECTION_ERROR = "Connection Error in getting feed";

    public static final int CODE_EXCEPTION = 4;
    public static final String MSG_EXCEPTION = "Exception while processing";

    public static final int CODE_WALL_POST_ERROR = 5;
    public static final String MSG_WALL_POST_ERROR = "Error in wall post";

    public static final int CODE_PASSWORD_CHANGED = 6;
    public static final String MSG_PASSWORD_CHANGED = "Error! Your account password has been changed";

    public static final int CODE_UNCONFIRMED_USER = 7;
    public static final String MSG_UNCONFIRMED_USER = "Error! Unconfirmed User";

    public static final int CODE_SERVER_ERROR = 8;
    public static final String MSG_SERVER_ERROR = "Error from the server";
    
    public static final int CODE_INVALID_CONTEXT = 9;
    public static final String MSG_INVALID_CONTEXT = "Error invalid context: context must be an activity";
    
    public static final int CODE_USER_NOT_AUTHENTICATED = 10;
    public static final String MSG_USER_NOT_AUTHENTICATED = "User is not authenticated";
    
    /**
     * Shared by every method that touches stored accounts; logout removes accounts through it and
     * saveAccount persists them through it.
     */
    protected AccountManager mAccountManager;
    /**
     * Null until createClient first runs, then reused by every make*Request call on this instance.
     */
    protected HttpClient mClient;
    protected PhotosThreadPoolExecutor mExecutor;
    /**
     * Null when the one-argument constructor is used. The getters check for null, but saveAccount
     * and setAccount write into it directly and need it to be set first.
     */
    protected Account mAccount;
    protected PhotoApp mApp;

    /**
     * Leaves every field null, so a subclass must assign mApp and mAccountManager before using the
     * queue helpers, getContext or logout.
     */
    public PhotoAPI() {
    }
    
    public PhotoAPI(PhotoApp app) {
        this(app, null);
    }
    
    /**
     * The account manager is looked up from the app, so instances built with the same app share
     * whatever getInstance returns for it.
     */
    public PhotoAPI(final PhotoApp app, final Account account) {
        mApp = app;
        mAccount = account;

        mAccountManager = AccountManager.getInstance(mApp);
        mExecutor = PhotosThreadPoolExecutor.get();
    }

    /**
     * Form-encodes with UTF-8, so "a b&c" becomes "a+b%26c". UTF-8 is a standard charset on every
     * Java platform, so the checked exception is rethrown as an AssertionError with the original
     * as its cause.
     */
    protected static String encode(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AssertionError error = new AssertionError("UTF-8 isn't available");
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Builds the client only once, so getDefaultHttpParams is read only at first creation. Later
     * calls reuse the same client and its connections.
     */
    protected void createClient() {
        if (mClient == null) {
            mClient = new DefaultHttpClient(getDefaultHttpParams());
        }
    }

    /**
     * Adapts the login screen's callbacks to an AuthorizeListener. A failure maps to
     * CODE_AUTH_ERROR and MSG_AUTH_ERROR. Success goes to processLoginBundle, which is empty here,
     * so the listener hears nothing on success unless a subclass overrides it.
     */
    protected LoginFragment.LoginListener createLoginListener(final Context ctx,
            final AuthorizeListener listener) {
        return new LoginFragment.LoginListener() {
            @Override
            public void onFailure(final Exception e) {
                listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, e);
            }

            @Override
            public void onComplete(final Bundle bundle) {
                processLoginBundle(ctx, bundle, listener);
            }
        };
    }

    /**
     * The cast holds because signRequest signs the request it is given in place and returns that
     * same object; the GET and POST variants below rely on the same fact.
     */
    protected HttpDelete createSignedDeleteRequest(String url,
            String consumerKey, String consumerSecret)
                    throws OAuthMessageSignerException,
                    OAuthExpectationFailedException, OAuthCommunicationException {

        return (HttpDelete) signRequest(new HttpDelete(url), consumerKey, consumerSecret);
    }

    protected HttpGet createSignedGetRequest(String url, String consumerKey, String consumerSecret)
            throws OAuthMessageSignerException, OAuthExpectationFailedException,
            OAuthCommunicationException {

        return (HttpGet) signRequest(new HttpGet(url), consumerKey, consumerSecret);
    }

    protected HttpPost createSignedPostRequest(String url, String consumerKey, String consumerSecret)
            throws OAuthMessageSignerException, OAuthExpectationFailedException,
            OAuthCommunicationException {

        return (HttpPost) signRequest(new HttpPost(url), consumerKey, consumerSecret);
    }

    /**
     * Dismisses only a dialog that is showing. Any exception from isShowing or dismiss is logged
     * and swallowed, so callers need no guard of their own.
     */
    public void dismissDialog(final Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }

    protected String getAccessToken() {
        return mAccount != null ? mAccount.accessToken : null;
    }

    public Account getAccount() {
        return mAccount;
    }

    /**
     * Requires mApp to be an Application instance; otherwise the cast throws ClassCastException.
     */
    public Context getContext() {
        return (Application) mApp;
    }

    /**
     * Settings used when createClient first builds mClient: HTTP/1.1, an 8 KB socket buffer,
     * TCP_NODELAY on, and a 50,000 ms limit on both connecting and each wait for data.
     */
    protected HttpParams getDefaultHttpParams() {
        final HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // Disable expect-continue
        HttpProtocolParams.setUseExpectContinue(params, false);

        // Default charset applied to entity content whose type declares none.
        HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);

        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Set timeout for establishing a connection
        HttpConnectionParams.setConnectionTimeout(params, 50000);

        // Set timeout for retrieving data on the http client,
        // the time limit for waiting for data which is
        // the time limit between each tcp packet while
        // receiving data
        HttpConnectionParams.setSoTimeout(params, 50000);

        return params;
    }

    /**
     * Returns an email only for a GooglePlusAccount. With no account, or any other account type,
     * it returns null.
     */
    protected String getEmail() {
        if (mAccount != null && mAccount instanceof GooglePlusAccount) {
            GooglePlusAccount gpAccount = (GooglePlusAccount) mAccount;
            return gpAccount.email;
        }

        return null;
    }

    /**
     * Uses the app's default queue with caching on; Volley delivers the parsed object to listener,
     * or the error to errorListener.
     */
    protected void getJsonObject(final String url,
            final Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {
        getJsonObject(url, true, mApp.getRequestQueue(), listener, errorListener);
    }

    /**
     * The cache flag decides whether Volley may store this response and answer later identical
     * GETs from its cache.
     */
    protected void getJsonObject(final String url,
            final boolean cache,
            final RequestQueue queue,
            final Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {
        JsonObjectRequestAsUTF8 jsObjRequest = new JsonObjectRequestAsUTF8(
            Method.GET, url, null, listener, errorListener);

        jsObjRequest.setShouldCache(cache);

        queue.add(jsObjRequest);
    }

    /**
     * Passes the same queue and caching flag as the three-argument getJsonObject above.
     */
    protected void getJsonObjectOnThread(final String url,
            final Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {
        getJsonObject(url, true, mApp.getRequestQueue(), listener, errorListener);
    }

    /**
     * The caller must show and dismiss the dialog. requestWindowFeature must run before the
     * dialog's content is created, which happens on first show, so the title removal has to stay
     * here before the dialog is returned.
     */
    public ProgressDialog getProgressDialog(Context context) {
        ProgressDialog progressDlg = new ProgressDialog(context);
        progressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDlg.setMessage("Fetching user details, please wait...");

        return progressDlg;
    }

    /**
     * Sends with caching on, on the app's default queue and with no entity, so any body comes from
     * params.
     */
    public void getStringObject(final int httpMethod, final String requestUrl,
            final HttpRequest httpRequest,
            final Map<String, String> params,
            final Response.Listener<String> listener,
            final Response.ErrorListener errorListener) {
        getStringObject(httpMethod, requestUrl, true, httpRequest, params, null, listener, mApp.getRequestQueue(), errorListener);
    }

    /**
     * Central builder for string requests. PhotoAPIRequest copies only the Authorization header
     * from httpRequest, and it uses entity as the body when one is given, otherwise the params
     * encoded as form fields.
     */
    public void getStringObject(final int httpMethod, final String requestUrl,
            final boolean cache,
            final HttpRequest httpRequest,
            final Map<String, String> params,
            final HttpEntity entity,
            final Response.Listener<String> listener,
            final RequestQueue requestQueue,
            final Response.ErrorListener errorListener) {

        PhotoAPIRequest stringRequest = new PhotoAPIRequest(httpMethod,
                requestUrl, listener, errorListener, httpRequest, params, entity);

        stringRequest.setShouldCache(cache);
        requestQueue.add(stringRequest);
    }

    /**
     * A plain GET whose only use of httpRequest is its Authorization header, typically set by one
     * of the createSigned*Request helpers.
     */
    public void getStringObject(final String requestUrl,
            final HttpRequest httpRequest,
            final Response.Listener<String> listener,
            final Response.ErrorListener errorListener) {
        getStringObject(Method.GET, requestUrl, true,
                httpRequest, null, null, listener,
                mApp.getRequestQueue(), errorListener);
    }

    /**
     * Same as the GET overload above, but enqueued on the app's threaded request queue instead of
     * the default one.
     */
    public void getStringObjectOnThread(final String requestUrl,
            final HttpRequest httpRequest,
            final Response.Listener<String> listener,
            final Response.ErrorListener errorListener) {
        getStringObject(Method.GET, requestUrl, true,
                httpRequest, null, null, listener,
                mApp.getThreadedRequestQueue(), errorListener);
    }

    protected String getTokenSecret() {
        return mAccount != null ? mAccount.tokenSecret : null;
    }

    protected PhotoAPIUser getUser() {
        return mAccount != null ? mAccount.getUser() : null;
    }

    /**
     * Null when there is no account or the account has no user; otherwise the user's GUID.
     */
    protected String getUserId() {
        return mAccount != null && mAccount.getUser() != null
                ? mAccount.getUser().getGUID() : null;
    }

    /**
     * An empty access token still counts as authenticated; only null fails the check. signRequest
     * uses this result to decide whether to attach the token.
     */
    public boolean isAuthenticated() {
        return getAccount() != null && getAccessToken() != null
                && getAccount().getUser() != null;
    }

    /**
     * Overridable function, removes the current account
     */
    public void logout() {
        // Only the stored copy is removed; mAccount keeps its values, so isAuthenticated can still
        // return true afterwards on this instance.
        mAccountManager.remove(getAccount());
    }

    /**
     * Blocking call on the shared client. The status code is only logged, so an error body is
     * returned just like a success body. It returns "" when the response has no entity, and I/O
     * failures propagate to the caller.
     */
    protected String makeDeleteRequest(HttpDelete deleteRequest)
            throws ClientProtocolException, IOException {
        L.d();
        HttpResponse response;
        String data = "";
        createClient();
        response = mClient.execute(deleteRequest);
        final int statusCode = response.getStatusLine().getStatusCode();
        L.d("statusCode: %s", statusCode);

        if (response.getEntity() == null) {
            return data;
        }

        // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent()), 8192);
        final StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        data = sb.toString();

        return data;
    }

    /**
     * Synchronized on this instance, so GETs made through these two methods run one at a time; the
     * other request methods are not synchronized.
     */
    protected synchronized String makeGetRequest(final String requestUrl) {
        HttpGet httpRequest = new HttpGet(requestUrl);
        return makeGetRequest(httpRequest);
    }

    /**
     * Unlike the DELETE and POST helpers, this one returns null rather than throwing. That happens
     * on any status other than 200 and on any exception, which is logged.
     */
    protected synchronized String makeGetRequest(final HttpGet httpRequest) {
        HttpResponse response;
        String data = null;

        try {
            createClient();

            response = mClient.execute(httpRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            L.d("statusCode: %s", statusCode);

            if (statusCode != HttpStatus.SC_OK) {
                // Reading the rest of the entity lets the client reuse the connection for the next
                // request.
                response.getEntity().consumeContent();
            } else {
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity()
                                .getContent()), 8192);

                final StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                data = sb.toString();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }

        return data;
    }

    /**
     * Same flow as makeDeleteRequest: status is logged but not checked, "" is returned when there
     * is no entity, line breaks are dropped, and exceptions propagate. It also logs the URI and
     * the full response body.
     */
    protected String makePostRequest(final HttpPost httpPostRequest)
            throws ClientProtocolException, IOException {
        HttpResponse responseGraphApi;
        String data = "";
        createClient();

        L.d("httpPostRequest: %s", httpPostRequest.getURI());
        responseGraphApi = mClient.execute(httpPostRequest);

        final int responsecode = responseGraphApi.getStatusLine()
                .getStatusCode();
        L.d("responsecode: %s", responsecode);

        if (responseGraphApi.getEntity() == null) {
            return data;
        }

        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(responseGraphApi.getEntity()
                        .getContent()), 8192);

        final StringBuilder sb = new StringBuilder();
        String line = null;

        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        data = sb.toString();

        L.d("response: %s", data);

        return data;
    }

    /**
     * Each element gets a fresh instance of the template's class, and only the class is used; the
     * template object itself is not filled. An empty array gives an empty list. A non-object
     * element, or a null array, makes the whole result null. An element whose mapping fails is
     * added as null.
     */
    protected ArrayList<Object> mapJsonToArray(JSONArray jsonArray, Object objectTemplate) {
        ArrayList<Object> objectList = null;

        try {
            int numElements = jsonArray.length();

            objectList = new ArrayList<Object>();
            for(int i = 0; i < numElements; i++) {
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);

                objectList.add(mapJsonToObject(jsonObj, newObject(objectTemplate)));
            }
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
            objectList = null;
        }

        return objectList;
    }

    /**
     * Fills the given template in place and returns it. Only public fields are set, matched by
     * name; JSON objects, arrays and nulls are skipped. For example, {"title":" abc "} sets title
     * to "abc". If any set fails, for example a value whose type does not suit the field, it
     * returns null, yet fields already set keep their values.
     */
    protected Object mapJsonToObject(JSONObject jsonObject, Object objectTemplate) {
        Field fields[]; 
        Object retObj = null;
        
        try {
            retObj = objectTemplate;
            fields = objectTemplate.getClass().getFields();
            
            for (Field field: fields) {
                if (jsonObject.has(field.getName())) {
                    Object field_value = jsonObject.get(field.getName());
                    
                    //Populate the string field values
                    if (field_value instanceof String) {
                        String value = jsonObject.optString(field.getName());
                        value = value.trim();
                        objectTemplate.getClass().getField(field.getName()).set(objectTemplate, value);
                    } else if (field_value instanceof Double) {
                        double value = jsonObject.optDouble(field.getName());
                        objectTemplate.getClass().getField(field.getName()).set(objectTemplate, value);
                    } else if (field_value instanceof Long) {
                        long value = jsonObject.optLong(field.getName());
                        objectTemplate.getClass().getField(field.getName()).set(objectTemplate, value);
                    } else if (field_value instanceof Integer) {
                        int value = jsonObject.optInt(field.getName());
                        objectTemplate.getClass().getField(field.getName()).set(objectTemplate, value);
                    } else if (field_value instanceof Boolean) {
                        boolean value = jsonObject.optBoolean(field.getName());
                        objectTemplate.getClass().getField(field.getName()).set(objectTemplate, value);
                    }                                                 
                }
            }
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
            retObj = null;
        }

        return retObj;
    }
    
    /**
     * Needs an accessible no-argument constructor; otherwise the failure is logged and null is
     * returned.
     */
    protected Object newObject(Object objectTemplate) {
        Class objClass = null;
        Object retObj = null;
        
        try {
            objClass = objectTemplate.getClass();
            retObj = objClass.newInstance();
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }
        
        return retObj;
    }

    /**
     * Hook called with the login result bundle. Subclasses read their tokens here and report to
     * listener.
     */
    protected void processLoginBundle(final Context ctx, final Bundle values,
                                      final AuthorizeListener listener) {
        // handled by subclasses
    }

    /**
     * Updates mAccount and then persists it through the manager, so mAccount must be non-null.
     */
    protected void saveAccount(final String accessToken, final long tokenExpiry, PhotoAPIUser user) {
        mAccount.accessToken = accessToken;
        mAccount.tokenExpiry = tokenExpiry;
        mAccount.user = user;

        mAccountManager.save(mAccount);
    }

    /**
     * Stores a tokenExpiry of 0.
     */
    protected void saveAccount(final String accessToken,
            PhotoAPIUser user) {
        saveAccount(accessToken, 0, user);
    }
    
    /**
     * Leaves tokenExpiry as it was and sets the secret that signRequest uses.
     */
    protected void saveAccount(final String accessToken, final String tokenSecret,
            PhotoAPIUser user) {
        mAccount.accessToken = accessToken;
        mAccount.tokenSecret = tokenSecret;
        mAccount.user = user;

        mAccountManager.save(mAccount);
    }

    /**
     * These setters change only the in-memory account; nothing is persisted until a saveAccount
     * call.
     */
    protected void setAccount(final String accessToken) {
        mAccount.accessToken = accessToken;
    }

    protected void setAccount(final String accessToken, final long tokenExpiry) {
        mAccount.accessToken = accessToken;
        mAccount.tokenExpiry = tokenExpiry;
    }
    
    protected void setAccount(final String accessToken, final String tokenSecret) {
        mAccount.accessToken = accessToken;
        mAccount.tokenSecret = tokenSecret;
    }

    /**
     * OAuth-signs the request in place. The token and secret are added only when isAuthenticated
     * is true; otherwise only the consumer key and secret sign it. Signpost's default places the
     * signature in an Authorization header, which is the header PhotoAPIRequest forwards.
     */
    protected HttpRequest signRequest(HttpRequest httpRequest,
            String consumerKey, String consumerSecret)
            throws OAuthMessageSignerException,
                    OAuthExpectationFailedException,
                    OAuthCommunicationException {
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
            consumerKey, consumerSecret);

        if (isAuthenticated()) {
            L.d("Auth token - getAccessToken() is null: %s",
                    getAccessToken() == null);
            L.d("Auth token Secret - getTokenSecret() is null: %s",
                    getTokenSecret() == null);

            consumer.setTokenWithSecret(getAccessToken(), getTokenSecret());
        }

        consumer.sign(httpRequest);

        return httpRequest;
    }

    /**
     * Signs with the tokens passed in, whatever the state of the current account.
     */
    protected HttpRequest signRequest(HttpRequest httpRequest,
            String consumerKey, String consumerSecret,
            String accessToken, String tokenSecret)
            throws OAuthMessageSignerException,
                    OAuthExpectationFailedException,
                    OAuthCommunicationException {
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
                consumerKey, consumerSecret);

        L.d("Auth token - accessToken is null: %s", accessToken == null);
        L.d("Auth token Secret - tokenSecret is null: %s", tokenSecret == null);

        consumer.setTokenWithSecret(accessToken, tokenSecret);

        consumer.sign(httpRequest);

        return httpRequest;
    }
}
