package dorrarix.weather;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

/**
 * Test helper: a server on the loopback address that stands in for the weather services. The
 * service clients WeatherManager keeps are pointed at it as their HTTP proxy, so the app builds
 * and sends its own URLs and gets the payload whose key is the longest part of the URL it matches.
 * It also collects the WEATHER_UPDATED broadcasts.
 */
class LocalWeatherService {

	/**
	 * Maps a URL part to a response body. The server thread reads it while the test writes, hence
	 * a concurrent map.
	 */
	final Map<String, String> routes = new ConcurrentHashMap<String, String>();
	/**
	 * Written on the server thread and read from the test thread.
	 */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	final List<Intent> updates = new CopyOnWriteArrayList<Intent>();
	private final HttpServer server;

	LocalWeatherService(Context ctx) throws IOException {
		// Port 0 lets the system pick a free port; binding to loopback keeps the server off other
		// interfaces.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			requests.add(uri);
			String body = null;
			int matched = 0;
			for (Map.Entry<String, String> route : routes.entrySet()) {
				// The longest matching key wins: for ".../conditions/q/CA/x.json",
				// "conditions/q/CA" beats "conditions".
				if (uri.contains(route.getKey()) && route.getKey().length() > matched) {
					body = route.getValue();
					matched = route.getKey().length();
				}
			}
			byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
			// Unmatched URLs get a 404. A length of -1 sends no body, whereas 0 would mean a
			// chunked body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) {
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		server.start();
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates.add(intent);
			}
		}, new IntentFilter(WeatherManager.WEATHER_UPDATED), Context.RECEIVER_NOT_EXPORTED);
	}

	/** Sends the requests of WeatherManager's service clients to this server. */
	void useFor(Context ctx) throws Exception {
		// init first, so the four service clients exist before their fields are read.
		WeatherManager.init(ctx);
		// As a proxy the server receives the full request URL, so routes can match the host as
		// well as the path.
		HttpHost proxy = new HttpHost(server.getAddress().getAddress().getHostAddress(), server.getAddress().getPort());
		for (WeatherAPI api : new WeatherAPI[] { WeatherManager.mAccuweather, WeatherManager.mOpenWeather,
				WeatherManager.mWeatherBug, WeatherManager.mWUnderground }) {
			// The client field is private; reflection sets the proxy on the client the API already
			// holds.
			Field client = api.getClass().getDeclaredField("mClient");
			client.setAccessible(true);
			((HttpClient) client.get(api)).getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
	}

	/** Runs the main looper until a WEATHER_UPDATED broadcast has arrived (at most 20 s). */
	Intent awaitUpdate() throws InterruptedException {
		// A wall-clock deadline is used because the requests run off the main thread; idling runs
		// the main-thread posts that lead to the broadcast.
		long end = System.currentTimeMillis() + 20000;
		while (updates.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertFalse("no WEATHER_UPDATED; requests: " + requests, updates.isEmpty());
		// Returns the first update; later ones stay in the list.
		return updates.get(0);
	}

	/**
	 * Returns the first recorded request URL containing part, or null if none does.
	 */
	String requested(String part) {
		for (String uri : requests) {
			if (uri.contains(part)) {
				return uri;
			}
		}
		return null;
	}

	void stop() {
		server.stop(0);
	}

	/**
	 * A WUnderground answer for the place: rain at 50F now (the place's hour:10), sunrise 6:30,
	 * sunset 19:45, and today's forecast of 61F/45F with a 60% chance of rain.
	 */
	static String wundergroundAnswer(String city, String state, String lat, String lon, int hour, String tzOffset) {
		// The forecast carries today's date, epoch and day, so it falls on the current day.
		Calendar today = Calendar.getInstance();
		return String.format("{"
				+ "\"location\":{\"city\":\"%s\",\"state\":\"%s\",\"country\":\"US\",\"lat\":\"%s\",\"lon\":\"%s\"},"
				+ "\"moon_phase\":{\"sunrise\":{\"hour\":\"6\",\"minute\":\"30\"},\"sunset\":{\"hour\":\"19\",\"minute\":\"45\"},"
				+ "\"current_time\":{\"hour\":\"%d\",\"minute\":\"10\"}},"
				+ "\"current_observation\":{\"temp_f\":50,\"weather\":\"Rain\",\"icon\":\"rain\",\"local_tz_offset\":\"%s\"},"
				+ "\"forecast\":{\"simpleforecast\":{\"forecastday\":[{\"date\":{\"epoch\":\"%d\",\"day\":%d,\"month\":%d,"
				+ "\"year\":%d,\"weekday\":\"Monday\"},\"high\":{\"fahrenheit\":\"61\"},\"low\":{\"fahrenheit\":\"45\"},"
				+ "\"maxwind\":{\"mph\":10},\"icon\":\"chancerain\",\"conditions\":\"Chance of Rain\",\"pop\":60}]}}}",
				city, state, lat, lon, hour, tzOffset, System.currentTimeMillis() / 1000,
				today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR));
	}
}
