/*
 * Sends JSON requests through an Apache HttpClient and parses each response body into a
 * JSONObject. The get, post and put methods build the request, add gzip and JSON headers plus
 * Basic credentials when set, and submit it to the threading service. The worker runs each request
 * while holding a lock on the HTTP client, so calls through one client run one at a time. Results
 * and failures reach the callback on that worker thread. The response stream and entity are closed
 * whether the call succeeds or not.
 */
package dorrarix.http;

import android.util.Log;

import dorrarix.async.AsyncCallback;
import dorrarix.async.ThreadingServices;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.json.JSONObject;

/**
 * HTTP client to perform JSON requests.
 */
public class JsonHttpClient
{

    private static final String LOG_TAG = JsonHttpClient.class.getSimpleName();

    final HttpClient httpClient;
    /**
     * Null until setCredentials runs, and while null no Authorization header is added; once set,
     * it applies to every later request from this client.
     */
    private UsernamePasswordCredentials credentials;

    public JsonHttpClient(HttpClient httpClient)
    {
	this.httpClient = httpClient;
    }

    /**
     * Consuming the entity lets the client release the connection; errors are only logged, so
     * cleanup in a finally block cannot replace the exception already in flight.
     */
    static void close(HttpResponse resp)
    {
	if (resp != null)
	{
	    HttpEntity entity = resp.getEntity();
	    if (entity != null)
	    {
		try
		{
		    entity.consumeContent();
		} catch (Exception e)
		{
		    Log.w(LOG_TAG, "Error while consuming HTTP response", e);
		}
	    }
	}
    }

    static void close(Closeable c)
    {
	try
	{
	    if (c != null)
		c.close();
	} catch (Exception e)
	{
	    Log.w(LOG_TAG, "Error during close", e);
	}
    }

    /**
     * Reads 1024-char chunks until read returns -1, appending only the chars actually read;
     * bytesRead counts chars, not bytes.
     */
    static String convertToString(InputStream in) throws IOException
    {
	StringBuilder content = new StringBuilder();

	// read contents of input stream
	InputStreamReader reader = new InputStreamReader(in);
	char[] buffer = new char[1024];
	int bytesRead;

	while ((bytesRead = reader.read(buffer)) != -1)
	{
	    content.append(buffer, 0, bytesRead);
	}

	return content.toString();
    }

    private JSONObject doRequest0(HttpRequestBase request)
	    throws Exception
    {
	if (Log.isLoggable(LOG_TAG, Log.INFO))
	{
	    Log.i(LOG_TAG, "JSON request: " + request.getMethod() + " "
		    + request.getURI().toString());
	}

	HttpResponse httpResponse = null;
	InputStream httpEntityInputStream = null;

	try
	{
	    httpResponse = httpClient.execute(request);

	    // Any status other than exactly 200, including 201 or 204, becomes an HttpClientException
	    // carrying the code and reason.
	    if (httpResponse.getStatusLine().getStatusCode() != 200)
	    {
		throw new HttpClientException(httpResponse.getStatusLine()
			.getStatusCode(), httpResponse.getStatusLine()
			.getReasonPhrase());
	    }

	    Header encoding = httpResponse.getFirstHeader("Content-Encoding");
	    httpEntityInputStream = httpResponse.getEntity().getContent();

	    // Only a Content-Encoding of gzip, in any letter case, wraps the stream in a decompressor;
	    // other bodies are read as they are.
	    if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip"))
	    {
		httpEntityInputStream = new GZIPInputStream(
			httpEntityInputStream);
	    }
	    String entityString = convertToString(httpEntityInputStream);
	    // A body that is not a JSON object, such as an array or empty text, makes the JSONObject
	    // constructor throw, and the call fails.
	    return new JSONObject(entityString);
	} catch (Exception e)
	{
	    Log.e(LOG_TAG, "Error during HTTP call", e);
	    // Logged and rethrown unchanged, so the runnable in doRequest hands the same exception to
	    // the callback.
	    throw e;
	} finally
	{
	    // close caller's input stream and HTTP response
	    close(httpEntityInputStream);
	    close(httpResponse);
	}
    }

    private void setRequestHeaders(HttpEntityEnclosingRequestBase request,
	    String entityString)
    {
	setRequestHeaders(request);

	// A null body sends the request with no entity.
	if (entityString != null)
	{
	    try
	    {
		request.setEntity(new StringEntity(entityString));
	    } catch (UnsupportedEncodingException e)
	    {
		// Turns StringEntity's checked exception into an unchecked one, so post and put need no
		// throws clause.
		throw new IllegalArgumentException("Error formatting POST body",
			e);
	    }
	}
    }

    private void setRequestHeaders(HttpRequestBase request)
    {
	// Asking for gzip is what lets the server send the compressed bodies that doRequest0 unwraps.
	request.addHeader("Accept-Encoding", "gzip");
	request.addHeader("Content-Type", "application/json");
	setCredentialsRequestHeaders(request);
    }

    protected void doRequest(final HttpRequestBase request,
	    final AsyncCallback<JSONObject> listener)
    {
	Runnable r = new Runnable()
	{
	    public void run()
	    {
		try
		{
		    JSONObject result = null;
		    // Locking on the client means one request per client at a time, even when the
		    // threading service runs several workers.
		    synchronized (httpClient)
		    {
			result = doRequest0(request);
		    }
		    if (listener != null)
		    {
			listener.onSuccess(result);
		    }
		} catch (Exception e)
		{
		    if (listener != null)
		    {
			listener.onFailure(e);
		    }
		}
	    }
	};

	ThreadingServices.get().submit(r);
    }

    public void get(String url, AsyncCallback<JSONObject> listener)
    {
	HttpGet get = new HttpGet(url);
	setRequestHeaders(get);
	doRequest(get, listener);
    }

    public void post(String url, String content,
	    AsyncCallback<JSONObject> listener)
    {
	HttpPost post = new HttpPost(url);
	setRequestHeaders(post, content);
	doRequest(post, listener);
    }

    public void put(String url, String content,
	    AsyncCallback<JSONObject> listener)
    {
	HttpPut put = new HttpPut(url);
	setRequestHeaders(put, content);
	doRequest(put, listener);
    }

    public void setCredentials(String username, String password)
    {
	this.credentials = new UsernamePasswordCredentials(username, password);
    }

    /**
     * Builds a preemptive Basic Authorization header from the stored credentials in UTF-8; the
     * false argument makes it a server header rather than a proxy header.
     */
    protected void setCredentialsRequestHeaders(HttpRequestBase request)
    {
	if (this.credentials != null)
	{
	    request.addHeader(BasicScheme.authenticate(credentials, "UTF-8",
		    false));
	}
    }

}
