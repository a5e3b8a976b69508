package dorrarix.dayframe;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host support (robolectric.properties): the Facebook SDK sets chunked streaming on every
 * connection, GETs included. A device's HttpURLConnection sends such a GET; the JDK's refuses it
 * ("cannot write to a URLConnection if doOutput=false"). Here the SDK's connection is made as the
 * SDK makes it, but without the chunking.
 */
@Implements(value = com.facebook.Request.class, isInAndroidSdk = false)
public class ShadowFacebookRequest {

	/**
	 * This static shadow replaces the SDK's method for every SDK request made in these tests.
	 */
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		// The headers match the SDK's connection. Only the chunked streaming is left out, so a GET
		// can go out on the JDK connection.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", "FBAndroidSDK.3.23.1");
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
