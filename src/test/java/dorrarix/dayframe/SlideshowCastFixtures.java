package dorrarix.dayframe;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import dorrarix.dayframe.dialogs.CastDisconnectAlertDialog;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.managers.cast.CastManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.folder.FolderPhotostream;
import dorrarix.photos.PhotoApp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * Test set-up shared by the slideshow, cast and file server tests (not itself under test).
 */
public final class SlideshowCastFixtures {

    private SlideshowCastFixtures() {
    }

    /**
     * The app's process-wide managers outlive a Robolectric test (and hold its application), so
     * each test starts from new ones; a cast left connected is disconnected first.
     */
    public static void freshManagers() throws Exception {
        CastManager old = DayFrameAppImpl.getStaticCastManager();
        if (old != null && old.isConnected()) {
            // The listeners are dropped first, so disconnecting does not call back into an earlier
            // test's objects.
            old.setListener(null);
            old.setWidgetListener(null);
            old.disconnect();
        }
        // The reset comes after the disconnect, because the static field is the only way to reach
        // the old manager.
        NewProcess.reset();
        // Back to 0, so a value set by an earlier test does not carry over.
        setStatic(CastDisconnectAlertDialog.class, "mLastShow", 0L);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Writes count small PNGs (a.png, b.png, ...) of the given size into dir. */
    public static File writePngs(File dir, int count, int width, int height) throws Exception {
        for (int i = 0; i < count; i++) {
            // Black images named from 'a' upward. Beyond 26 the names run past 'z' into other
            // characters.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png",
                    new File(dir, (char) ('a' + i) + ".png"));
        }
        return dir;
    }

    /** A folder photostream over dir, activated and loaded (waits for the folder read). */
    public static Photostream loadedFolderStream(PhotoApp app, File dir) throws Exception {
        Photostream stream = activateFolderStream(app, dir);
        PlaylistManager.getInstance(app).load(stream);
        // The folder is read asynchronously. await runs the main looper for at most 10 s.
        CannedNetwork.await(stream::isLoaded);
        return stream;
    }

    /** Makes a cast device known to the (stand-in) media router, as discovery would. */
    public static MediaRouter.RouteInfo addCastRoute(Context ctx, String name) {
        // The id is "route-" plus the name, so distinct names give distinct routes. Extras are
        // empty.
        MediaRouter.RouteInfo route = new MediaRouter.RouteInfo("route-" + name, name, "Chromecast", new Bundle());
        MediaRouter.getInstance(ctx).addRoute(route);
        return route;
    }

    /**
     * A folder photostream over dir, activated in the photostreams playlist the way the folder
     * picker does it (without loading it).
     */
    public static Photostream activateFolderStream(PhotoApp app, File dir) throws Exception {
        Photostream stream = PhotostreamFactory.createPhotostream(app, FolderPhotostream.getJson(dir.getPath()));
        PlaylistManager.getInstance(app).activateStream(stream, 0);
        return stream;
    }
}
