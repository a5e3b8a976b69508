/*
 * Creates an HTTP client as an AndroidHttpClient with the user agent string "Android".
 */
package dorrarix.http;

import android.net.http.AndroidHttpClient;

import org.apache.http.client.HttpClient;

public class HttpClientBuilder
{
    public static HttpClient buildClient()
    {
	return AndroidHttpClient.newInstance("Android");
    }

}
