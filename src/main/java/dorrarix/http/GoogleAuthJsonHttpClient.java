/*
 * Adds Google account authentication to the JSON client. Each request first fetches a token for
 * the configured account and scope on a new thread. It then stores Basic credentials made of the
 * package name and that token, adds the header, and hands the request to the parent's asynchronous
 * path. Token failures go to the callback instead. Some of them also start recovery when the
 * context is an activity.
 */
package dorrarix.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dorrarix.async.AsyncCallback;
import dorrarix.errors.ErrorListeners;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

/**
 * JSON HTTP client with Google authentication.
 */
public class GoogleAuthJsonHttpClient extends JsonHttpClient
{

    private static final String LOG_TAG = GoogleAuthJsonHttpClient.class
	    .getSimpleName();

    private final String username;
    private final Context applicationContext;

    private final String scope;
    private final String accountName;
    /**
     * Off by default; when true and the context is an activity, a Play services availability error
     * also shows the platform error dialog.
     */
    boolean showDialog = false;

    public GoogleAuthJsonHttpClient(Context applicationContext,
	    HttpClient httpClient, String scope, String accountName)
    {
	super(httpClient);
	this.applicationContext = applicationContext;
	this.scope = scope;
	this.accountName = accountName;

	// the package name serves as the username; the token is the password
	this.username = applicationContext.getPackageName();
    }

    @Override
    protected void doRequest(final HttpRequestBase request,
	    final AsyncCallback<JSONObject> listener)
    {
	// Both callbacks run on the token thread; success continues into the parent's queued request,
	// failure never sends the request.
	getToken(accountName, new AsyncCallback<String>()
	{

	    @Override
	    public void onSuccess(String result)
	    {
		setCredentials(username, result);
		// The token is only known at this point, so the Authorization header is added here rather
		// than when get, post or put built the request.
		setCredentialsRequestHeaders(request);
		GoogleAuthJsonHttpClient.super.doRequest(request, listener);
	    }

	    @Override
	    public void onFailure(Throwable error)
	    {
		if (listener != null)
		{
		    listener.onFailure(error);
		}
	    }
	});
    }

    protected void getToken(final String accountName,
	    final AsyncCallback<String> listener)
    {

	// Recovery needs an activity; with an application context this is null and both the error
	// dialog and the recovery intent are skipped.
	Activity activity = applicationContext instanceof Activity ? (Activity) applicationContext
		: null;

	new Thread()
	{

	    public void run()
	    {
		try
		{
		    // GoogleAuthUtil.getToken blocks on network and account work, which is why it runs on
		    // its own thread rather than the caller's.
		    String token = GoogleAuthUtil.getToken(applicationContext,
			    accountName, scope);

		    if (listener != null)
		    {
			listener.onSuccess(token);
		    }
		} catch (final GooglePlayServicesAvailabilityException envioEx)
		{

		    // This catch must stay ahead of the UserRecoverableAuthException and
		    // GoogleAuthException catches, because it is a subclass of both.
		    Log.e(LOG_TAG, "Google play services not available", envioEx);
		    
		    if (listener != null)
		    {
			listener.onFailure(envioEx);
		    }

		    // Dialogs must be shown on the UI thread, hence runOnUiThread; request code 1 comes
		    // back to the activity's result handler.
		    if (showDialog && activity != null)
		    {
			// show a dialog
			activity.runOnUiThread(new Runnable()
			{
			    public void run()
			    {
				GooglePlayServicesUtil
					.getErrorDialog(envioEx.getConnectionStatusCode(), // code
						activity,
						1) // requestCode
					.show();

			    }
			});
		    }
		}catch(UserRecoverableAuthException unEx)
		{
		    try
		    {
			// Recover
			if (listener != null)
			{
			    listener.onFailure(unEx);
			}

			    // The listener has already been failed; the recovery intent, such as an account
			    // consent screen, is started for result with request code 0 when an activity
			    // exists.
			    Intent recoveryIntent = unEx.getIntent();
			    if (activity != null)
				activity.startActivityForResult(recoveryIntent, 0);
			    
			
		    } catch (Exception ex)
		    {
			ErrorListeners.handleSilentException(applicationContext, ex);
		    }
		} catch (final GoogleAuthException authEx)
		{
		    Log.e(LOG_TAG, "Error authenticating with Google", authEx);
		    if (listener != null)
		    {
			listener.onFailure(authEx);
		    }
		} catch (final IOException transientEx)
		{
		    // An IOException counts as transient: it is logged at info level and passed on with no
		    // retry.
		    Log.i(LOG_TAG, "transient error encountered: "
			    + transientEx.getMessage());
		    if (listener != null)
		    {
			listener.onFailure(transientEx);
		    }
		} 
		catch (Exception ex)
		{
		    // Other exceptions are reported silently and passed to the listener.
		    ErrorListeners.handleSilentException(applicationContext, ex);
		    if (listener != null)
		    {
			listener.onFailure(ex);
		    }
		}
	    }
	}.start();

    }

}
