package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the online photo and weather services the app calls, which can't be reached here:
 * one server on 127.0.0.1, plain HTTP on port 80 and TLS on port 443 with the self-signed
 * certificate in standin.p12 (it names every host below), that picks the service by the request's
 * Host header. The tests' JVM finds these hosts on this machine through the hosts file beside
 * this class (surefire's argLine). Every service answers from one photo library folder
 * (PhotoLibrary); the weather services from a file of observations.
 *
 * Start: ServicesServer PHOTO_FOLDER [WEATHER_FILE]
 */
public class ServicesServer {

	/** One online service: answers the calls made to its hosts. */
	public interface Service {
		void handle(Call call) throws IOException;
	}

	private static final ObjectMapper JSON = new ObjectMapper();
	private final Map<String, Service> hosts = new HashMap<String, Service>();
	private final PhotoLibrary library;

	ServicesServer(PhotoLibrary library) {
		this.library = library;
	}

	void serve(Service service, String... names) {
		for (String name : names) {
			hosts.put(name, service);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: ServicesServer PHOTO_FOLDER [WEATHER_FILE]");
			System.exit(2);
		}
		PhotoLibrary library = new PhotoLibrary(new File(args[0]));
		ServicesServer server = new ServicesServer(library);
		server.serve(new Flickr(library), "api.flickr.com", "www.flickr.com", "farm1.staticflickr.com",
				"farm2.staticflickr.com", "farm3.staticflickr.com", "farm4.staticflickr.com", "farm5.staticflickr.com",
				"farm6.staticflickr.com", "farm7.staticflickr.com", "farm8.staticflickr.com", "farm9.staticflickr.com");
		server.serve(new FiveHundredPx(library), "api.500px.com");
		server.serve(new Tumblr(library), "api.tumblr.com", "www.tumblr.com");
		server.serve(new DropboxContent(library), "api.dropbox.com", "api-content.dropbox.com");
		server.serve(new Instagram(library), "api.instagram.com");
		server.serve(new Twitter(library), "api.twitter.com");
		server.serve(new Facebook(library), "graph.facebook.com", "api.facebook.com", "m.facebook.com");
		server.serve(new Google(library), "picasaweb.google.com", "www.googleapis.com", "accounts.google.com");
		if (args.length > 1) {
			Weather weather = new Weather(new File(args[1]));
			server.serve(weather, "api.accuweather.com", "apidev.accuweather.com", "api.wunderground.com",
					"direct.weatherbug.com", "api.openweathermap.org");
		}
		server.start();
		System.out.println("Services stand-in: " + library.photos().size() + " photos from " + args[0]
				+ (args.length > 1 ? ", weather from " + args[1] : "") + "; on 127.0.0.1 ports 80 and 443");
	}

	void start() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/standin/standin.p12")) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::dispatch);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		Call call = new Call(exchange);
		try {
			Service service = hosts.get(call.host);
			if (call.path.startsWith("/img/")) {
				// every service's image URLs: /img/ID.EXT, with an optional ":size" after it
				String id = call.path.substring(5).replaceAll("[.:].*", "");
				call.photo(library.photo(id));
			} else if (service == null) {
				call.status(404, "text/plain", "no service at " + call.host);
			} else {
				service.handle(call);
			}
		} catch (Exception e) {
			e.printStackTrace();
			call.status(500, "text/plain", String.valueOf(e));
		} finally {
			System.out.println(call.method + " " + call.host + exchange.getRequestURI() + " -> " + call.code);
			exchange.close();
		}
	}

	/** A JSON object of the keys and values given in turn, in that order. */
	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	public static String toJson(Object value) throws IOException {
		return JSON.writeValueAsString(value);
	}

	/** The time in the pattern given, in UTC. */
	public static String time(long ms, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(ms));
	}

	/** One request and its answer. Parameters are the query's and a form body's, decoded. */
	public static class Call {
		public final String method;
		public final String host;
		public final String path;
		public final String body;
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		final HttpExchange exchange;
		int code;

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			String h = exchange.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
			path = exchange.getRequestURI().getRawPath();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(bytes);
			body = bytes.toString(StandardCharsets.UTF_8);
			parse(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(body);
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		/** The parameter's first value, or null. */
		public String param(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		public int intParam(String name, int otherwise) {
			String value = param(name);
			try {
				return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return otherwise;
			}
		}

		/** The path's segments after the prefix, decoded; null if the path doesn't start with it. */
		public String[] segments(String prefix) {
			if (!path.startsWith(prefix)) {
				return null;
			}
			String rest = path.substring(prefix.length()).replaceAll("^/+|/+$", "");
			String[] parts = rest.isEmpty() ? new String[0] : rest.split("/");
			for (int i = 0; i < parts.length; i++) {
				parts[i] = decode(parts[i]);
			}
			return parts;
		}

		/** The https or http base of this host, for URLs that point back at the stand-in. */
		public String base() {
			return (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host;
		}

		public void json(Object value) throws IOException {
			status(200, "application/json", toJson(value));
		}

		public void text(String type, String text) throws IOException {
			status(200, type, text);
		}

		public void status(int code, String type, String text) throws IOException {
			send(code, type, text.getBytes(StandardCharsets.UTF_8));
		}

		public void photo(PhotoLibrary.Photo photo) throws IOException {
			if (photo == null) {
				status(404, "text/plain", "no such photo");
			} else {
				send(200, photo.type(), Files.readAllBytes(photo.file.toPath()));
			}
		}

		void send(int code, String type, byte[] bytes) throws IOException {
			this.code = code;
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.getResponseHeaders().set("Cache-Control", "no-cache");
			exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}
}
