package dorrarix.weather;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import org.apache.http.HttpResponse;

/**
 * Base class of the weather service clients (NewAccuweather, OpenWeatherMap, WeatherBug,
 * WUnderGround). Each client builds and runs its own requests; this class only holds what they
 * share.
 */
public abstract class WeatherAPI {

	/**
	 * Logs a request that came back with a status other than 200, together with its URL and the
	 * body of the response. Callers run this on their worker threads after telling the listener.
	 */
	protected void logRequestError(String url, int statusCode, HttpResponse response) {
		// body stays null when reading fails, so the failure is still logged with its URL and
		// status.
		String body = null;
		try {
			body = Util.getHttpResponseBody(response);
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		L.e("Weather request failed - url: %s, statusCode: %s, response: %s", url, statusCode, body);
		ExceptionLogger.log("url", url);
		ExceptionLogger.log("statusCode", statusCode);
		ExceptionLogger.log("response", body);
		// A new exception carries the failure to ExceptionLogger after the url, statusCode and
		// response values set above.
		ExceptionLogger.log(new Exception("Weather request failed with status " + statusCode));
	}
}
