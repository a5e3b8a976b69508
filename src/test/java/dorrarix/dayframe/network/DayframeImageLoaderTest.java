/*
 * Drives a PhotoApiNetworkImageView through the app's image loader and checks which load-listener
 * callback arrives. Every test goes through show: it resets process state, attaches an Outcome
 * listener, sets the URL with the loader and the PhotoAPIManager, lays the view out, runs the main
 * looper, then waits until a success or an error has been recorded. Local photos are blank PNGs
 * written to a temporary folder. The remote failure comes from an in-process HTTP server that
 * answers every path with 404.
 */
package dorrarix.dayframe.network;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.CannedNetwork;
import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.volley.DorrarixLocalEnabledImageLoader;
import dorrarix.photos.volley.PhotoApiNetworkImageView;

/**
 * The app's image loader behind a photo view, as the slideshow's PhotoView uses it: a local photo
 * is shown from its thumbnail, and a photo that cannot be loaded, local or remote, is reported to
 * the view's load listener.
 */
@RunWith(RobolectricTestRunner.class)
public class DayframeImageLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Records what the view reports. The fields are volatile so that a write made off the test
	 * thread is seen by the polling condition in show.
	 */
	static class Outcome implements NetworkImageView.OnImageLoadListener {
		volatile boolean loaded;
		volatile VolleyError error;

		@Override
		public void onImageLoaded() {
			loaded = true;
		}

		@Override
		public void onError(VolleyError e) {
			error = e;
		}

		/**
		 * A removed image counts as neither outcome, so it does not end the wait in show.
		 */
		@Override
		public void onImageRemoved() {
		}
	}

	private Outcome show(String url, PhotoSource source) throws Exception {
		return show(url, source, false);
	}

	/**
	 * With laidOutFirst true, the view already has a 100x100 size when the URL is set. Otherwise
	 * it gets that size only from the layout call after setImageUrl. It returns once loaded is
	 * true or error is non-null.
	 */
	private Outcome show(String url, PhotoSource source, boolean laidOutFirst) throws Exception {
		// Runs at each call, so the second show within one test starts from the same reset state
		// as the first.
		NewProcess.reset();
		Context ctx = RuntimeEnvironment.getApplication();
		PhotoApp app = (PhotoApp) ctx;
		Outcome outcome = new Outcome();
		PhotoApiNetworkImageView view = new PhotoApiNetworkImageView(ctx);
		view.setOnImageLoadedListener(outcome);
		if (laidOutFirst) {
			view.layout(0, 0, 100, 100);
		}
		// Both casts assume the application is a DayFrameAppImpl whose loader is a
		// DorrarixLocalEnabledImageLoader. Any other setup throws ClassCastException here.
		view.setImageUrl(url, (DorrarixLocalEnabledImageLoader) ((DayFrameAppImpl) app).getImageLoader(), source,
				PhotoAPIManager.getInstance(app));
		view.layout(0, 0, 100, 100);
		// Lets main-thread work posted by setImageUrl and layout run before the wait begins.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		CannedNetwork.await(() -> outcome.loaded || outcome.error != null);
		return outcome;
	}

	@Test
	public void localPhotoLoadsAndAMissingOneFails() throws Exception {
		File big = new File(tmp.getRoot(), "big.png");
		// A 1200x1600 photo, larger than the 800x600 ones in the tests below.
		ImageIO.write(new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB), "png", big);
		assertTrue(show(big.getAbsolutePath(), PhotoSource.Folder).loaded);

		// The file is never written, so loading must fail. Note that it uses the Gallery source
		// rather than Folder.
		Outcome missing = show(new File(tmp.getRoot(), "gone.jpg").getAbsolutePath(), PhotoSource.Gallery);
		assertEquals("Couldn't create local thumbnail", missing.error.getMessage());
	}

	@Test
	public void localPhotoSmallerThanTheSlideshowThumbnailLoadsFromTheOriginal() throws Exception {
		File small = new File(tmp.getRoot(), "small.png");
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", small);
		assertTrue(show(small.getAbsolutePath(), PhotoSource.Folder).loaded);
	}

	@Test
	public void aViewAlreadyLaidOutLoadsTheLocalPhotoFromItsSource() throws Exception {
		// as a recycled row does: the load starts inside setImageUrl
		File photo = new File(tmp.getRoot(), "row.png");
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", photo);
		assertTrue(show(photo.getAbsolutePath(), PhotoSource.Folder, true).loaded);
	}

	@Test
	public void remotePhotoFailureReachesTheView() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress() to build
		// the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The declared length of 4 matches the four bytes of the body.
			exchange.sendResponseHeaders(404, 4);
			exchange.getResponseBody().write("gone".getBytes());
			exchange.close();
		});
		server.start();
		try {
			Outcome outcome = show("http://127.0.0.1:" + server.getAddress().getPort() + "/p.jpg", PhotoSource.Flickr);
			assertTrue(outcome.error != null);
			// The VolleyError carries the server's response, so its status code is the 404 sent
			// above.
			assertEquals(404, outcome.error.networkResponse.statusCode);
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}
}
