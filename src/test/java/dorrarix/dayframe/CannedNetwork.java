package dorrarix.dayframe;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.model.photostreams.Photostream;

/**
 * Test support: the app's Volley queues answer from canned bodies chosen by a URL fragment, so
 * the photo sources' own request listeners parse them; no request leaves the process. It also
 * starts a new process (NewProcess) so the API singletons bind to this test's application.
 */
public class CannedNetwork implements Network {
	public final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Fragments are tried in the order they were added, so when two of them match one URL the
	 * earlier one answers. The map is synchronized because Volley's network thread reads it while
	 * the test thread adds to it.
	 */
	private final Map<String, String> answers = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	public static CannedNetwork install() throws Exception {
		NewProcess.reset();
		CannedNetwork network = new CannedNetwork();
		DayFrameAppImpl app = (DayFrameAppImpl) RuntimeEnvironment.getApplication();
		// With no cache and a single network thread, every request reaches performRequest, one at
		// a time.
		app.mRequestQueue = new RequestQueue(new NoCache(), network, 1);
		app.mRequestQueue.start();
		// The threaded queue shares the canned network, so its requests get answers too.
		app.mThreadedRequestQueue = app.mRequestQueue;
		return network;
	}

	/** Answers every URL that contains the fragment with the body (status 200). */
	public CannedNetwork answer(String urlFragment, String body) {
		answers.put(urlFragment, body);
		return this;
	}

	@Override
	public NetworkResponse performRequest(Request<?> request) throws VolleyError {
		// Every URL is recorded, matched or not, so a test can check what was asked for.
		urls.add(request.getUrl());
		// Iterating a synchronized map needs its lock, or a concurrent answer() could break the
		// loop.
		synchronized (answers) {
			for (Map.Entry<String, String> e : answers.entrySet()) {
				if (request.getUrl().contains(e.getKey())) {
					return new NetworkResponse(200, e.getValue().getBytes(StandardCharsets.UTF_8),
							new HashMap<String, String>(), false);
				}
			}
		}
		// An unmatched URL fails as if there were no connection. It never hangs and never goes
		// out.
		throw new NoConnectionError();
	}

	/** Loads the stream and waits for its listener's answer. */
	public static Feed load(dorrarix.photos.PhotoApp app, Photostream stream) {
		Feed feed = new Feed();
		stream.load(app, feed);
		await(() -> feed.populated != null || feed.failed);
		return feed;
	}

	public static class Feed implements Photostream.OnPhotoFeedListener {
		/**
		 * Volatile, so a value set on another thread is seen by the polling loop in await.
		 */
		public volatile Photostream populated;
		public volatile boolean failed;

		@Override
		public void onPopulated(Photostream stream) {
			populated = stream;
		}

		@Override
		public void onNextPagePopulated(int imageCount) {
		}

		@Override
		public void onFailure() {
			failed = true;
		}
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	public static void await(BooleanSupplier done) {
		// Deadline of 10000 ms from now. Past it the test fails instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Volley delivers results through the main looper, which only runs when it is idled
			// here. The short sleep gives the network thread time to answer.
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
