/*
 * Starts the local file server by casting a folder stream, then requests files over loopback with
 * HttpURLConnection. The tests check full and ranged reads, the refusal of paths outside the
 * played folder or of the wrong type, and that the server is gone after disconnect. A cast route
 * is added and selected, and the main looper is idled, before play is called. Each test uses the
 * fixed start port, so the disconnect in tearDown matters for the test that follows.
 */
package dorrarix.dayframe.services.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.SlideshowCastFixtures;
import dorrarix.dayframe.managers.cast.CastManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.playmode.PlayModeFactory;
import dorrarix.dayframe.slideshow.playmode.PlayModeState;
import dorrarix.photos.PhotoApp;

/**
 * The local file server a cast receiver fetches the device's photos from; the cast manager starts
 * it when it plays local photos and stops it when the cast ends.
 */
@RunWith(RobolectricTestRunner.class)
public class FileServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CastManager cast;

    @Before
    public void setUp() throws Exception {
        SlideshowCastFixtures.freshManagers();
        Application app = RuntimeEnvironment.getApplication();
        cast = DayFrameAppImpl.getStaticCastManager(app);
    }

    @After
    public void tearDown() {
        // Disconnecting here stops the server even when an assertion fails partway, so a later
        // test can bind the same port.
        cast.disconnect();
    }

    @Test
    public void castingServesThePlayedFolderOnly() throws Exception {
        File photos = tmp.newFolder("photos");
        Photostream stream = SlideshowCastFixtures.loadedFolderStream((PhotoApp) RuntimeEnvironment.getApplication(),
                SlideshowCastFixtures.writePngs(photos, 2, 4, 4));
        // A file that exists beside the played folder, not inside it, so a refusal shows the
        // folder check and not a missing file.
        File secret = tmp.newFile("secret.png");
        Files.write(secret.toPath(), new byte[] {1, 2, 3});
        SlideshowCastFixtures.addCastRoute(RuntimeEnvironment.getApplication(), "TV");
        cast.getMediaRouteWatcher().selectRoute("TV");
        // Runs the work that selecting the route posted to the main looper, so the route is in
        // place before play.
        ShadowLooper.idleMainLooper();
        cast.play(PlayModeFactory.getPlayMode(PlayModeState.Sequential, Collections.singletonList(stream), 0, 0, null, null));

        File a = new File(photos, "a.png");
        byte[] bytes = Files.readAllBytes(a.toPath());
        // The URL is "/file" followed by the absolute path of the file, for example
        // /file/tmp/junit1/photos/a.png.
        HttpURLConnection get = open("/file" + a.getPath(), null);
        assertEquals(200, get.getResponseCode());
        assertEquals("image/png", get.getContentType());
        assertArrayEquals(bytes, read(get.getInputStream()));

        // A Range of bytes=2-5 is inclusive and covers 4 bytes, indices 2 to 5. That is
        // copyOfRange(bytes, 2, 6) with its exclusive end, and the total length follows the slash
        // in Content-Range.
        HttpURLConnection range = open("/file" + a.getPath(), "bytes=2-5");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 2-5/" + bytes.length, range.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 2, 6), read(range.getInputStream()));

        assertEquals(403, open("/file" + secret.getPath(), null).getResponseCode());
        // A path that climbs out with ".." toward the secret file is refused, not served.
        assertEquals(403, open("/file" + photos.getPath() + "/../secret.png", null).getResponseCode());
        // Appending "x" names a sibling folder such as photosx whose name begins with the played
        // folder's name, so a bare string-prefix match is not enough to pass.
        assertEquals(403, open("/file" + photos.getPath() + "x/a.png", null).getResponseCode());
        // A missing file inside the folder gets 404, not 403, so an .mp4 name passes the refusal
        // checks and fails only on existence.
        assertEquals(404, open("/file" + photos.getPath() + "/missing.mp4", null).getResponseCode());
        // notes.txt was never written, yet it gets 403 and not 404: the file type is refused
        // before existence is checked.
        assertEquals(403, open("/file" + photos.getPath() + "/notes.txt", null).getResponseCode());
        assertEquals(404, open("/other" + a.getPath(), null).getResponseCode());

        cast.disconnect();
        try {
            // With the server stopped the connection is refused, and getResponseCode throws
            // IOException and does not return a code.
            open("/file" + a.getPath(), null).getResponseCode();
            fail("the server stops with the cast");
        } catch (IOException expected) {
        }
    }

    @Test
    public void castingServesAPhotoInAFolderWhosePathHoldsFiles() throws Exception {
        // The folder is named "files", so the request path holds "/file" followed by a path that
        // itself contains "files"; the file must still be found.
        File photos = tmp.newFolder("files");
        Photostream stream = SlideshowCastFixtures.loadedFolderStream((PhotoApp) RuntimeEnvironment.getApplication(),
                SlideshowCastFixtures.writePngs(photos, 2, 4, 4));
        SlideshowCastFixtures.addCastRoute(RuntimeEnvironment.getApplication(), "TV");
        cast.getMediaRouteWatcher().selectRoute("TV");
        ShadowLooper.idleMainLooper();
        cast.play(PlayModeFactory.getPlayMode(PlayModeState.Sequential, Collections.singletonList(stream), 0, 0, null, null));

        File a = new File(photos, "a.png");
        HttpURLConnection get = open("/file" + a.getPath(), null);
        assertEquals(200, get.getResponseCode());
        assertArrayEquals(Files.readAllBytes(a.toPath()), read(get.getInputStream()));
    }

    /**
     * openConnection does not connect; the request goes out when getResponseCode or getInputStream
     * is first called. The 5-second timeouts make a server that hangs fail the test and not block
     * it.
     */
    private static HttpURLConnection open(String path, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CastManager.FILE_SERVER_START_PORT
                + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    /**
     * Reads the whole body into memory in 4096-byte chunks until read reports the end of the
     * stream, then closes the stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
