/*
 * Drives the cast manager that DayFrameAppImpl hands out: a route added through the fixtures is
 * selected by name, and the test listener records each callback as a word in events, in arrival
 * order. The second test builds the notification service from the start intent casting sent, plays
 * a folder stream sequentially, then toggles playback through CastIntentReceiver, the service's
 * own onStartCommand and a media-button key, feeds a "next" message from the cast receiver, and
 * stops. setUp registers the listener through onResume, and tearDown clears it before
 * disconnecting.
 */
package dorrarix.dayframe.managers.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;

import com.google.android.gms.cast.ApplicationMetadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.SlideshowCastFixtures;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.playmode.PlayModeFactory;
import dorrarix.dayframe.slideshow.playmode.PlayModeState;
import dorrarix.photos.PhotoApp;

/**
 * Casting through the app's cast manager, against the stand-in media router and cast device: a
 * device found is selected and connected, its notification and the media button control it, and
 * the app follows the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class CastManagerTest {

    /**
     * Holds the PNG files that the second test's folder stream plays.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private CastManager cast;
    private final List<String> events = new ArrayList<String>();

    /**
     * Only these five callbacks are recorded; the strings are exactly what the assertions compare,
     * and onNext keeps the image id.
     */
    private final DayframeCastListener listener = new DayframeCastListener() {
        public void onApplicationConnected(ApplicationMetadata m, String status, String sessionId, boolean launched) {
            events.add("appConnected");
        }
        public void onConnected() {
            events.add("connected");
        }
        public void onDisconnected() {
            events.add("disconnected");
        }
        public void onApplicationDisconnected() {
            events.add("appDisconnected");
        }
        public void onNext(String imgId) {
            events.add("next " + imgId);
        }
    };

    @Before
    public void setUp() throws Exception {
        SlideshowCastFixtures.freshManagers();
        app = RuntimeEnvironment.getApplication();
        cast = DayFrameAppImpl.getStaticCastManager(app);
        // From here on every callback the manager makes lands in events.
        cast.onResume(listener);
    }

    @After
    public void tearDown() {
        // Cleared first, so tearDown's disconnect adds nothing to events and the manager keeps no
        // reference to this test's listener.
        cast.setListener(null);
        cast.disconnect();
    }

    @Test
    public void aFoundDeviceIsSelectedConnectedAndDisconnected() {
        MediaRouter.RouteInfo route = SlideshowCastFixtures.addCastRoute(app, "Living room TV");
        // The watcher already lists the added route before anything is selected.
        assertTrue(cast.getMediaRouteWatcher().getRouteInfos().contains(route));

        // isConnected and the device name are checked right after selection; the callbacks are
        // checked only after the main looper has idled.
        cast.getMediaRouteWatcher().selectRoute("Living room TV");
        assertTrue(cast.isConnected());
        assertEquals("Living room TV", cast.getDeviceName());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("connected", "appConnected"), events);

        // getNextStartedService takes the start intent Robolectric recorded when casting began.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("casting starts the cast notification", service);
        assertEquals(CastNotificationService.class.getName(), service.getComponent().getClassName());

        cast.disconnect();
        assertFalse(cast.isConnected());
        // Disconnecting reports the application before the device, and stops the notification
        // service that connecting started.
        assertEquals(Arrays.asList("connected", "appConnected", "appDisconnected", "disconnected"), events);
        assertEquals(CastNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationAndMediaButtonControlTheCast() throws Exception {
        Photostream stream = SlideshowCastFixtures.loadedFolderStream((PhotoApp) app, SlideshowCastFixtures.writePngs(tmp.getRoot(), 2, 4, 4));
        SlideshowCastFixtures.addCastRoute(app, "TV");
        cast.getMediaRouteWatcher().selectRoute("TV");
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        // The service is built from the same intent casting sent, so it follows this cast session.
        CastNotificationService service = Robolectric.buildService(CastNotificationService.class, start).create().get();

        // Sequential play over the one stream; the first photo becomes current, as asserted below.
        cast.play(PlayModeFactory.getPlayMode(PlayModeState.Sequential, Collections.singletonList(stream), 0, 0, null, null),
                CastPlayState.Playing);
        // The service's play state follows the manager's, here and after each toggle.
        assertEquals(CastPlayState.Playing, service.mPlayState);
        assertEquals(stream.getPhotoList().get(0), cast.getCurrentPhoto());

        new CastIntentReceiver().onReceive(app, new Intent(CastNotificationService.ACTION_TOGGLE_PLAYBACK));
        assertEquals(CastPlayState.Paused, cast.getPlayState());
        assertEquals(CastPlayState.Paused, service.mPlayState);

        // The same toggle action sent straight to the service resumes playback, so both paths
        // drive the manager.
        service.onStartCommand(new Intent(CastNotificationService.ACTION_TOGGLE_PLAYBACK), 0, 1);
        assertEquals(CastPlayState.Playing, cast.getPlayState());

        // A play/pause key-down, through the same receiver, toggles back to paused.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        new CastIntentReceiver().onReceive(app, button);
        assertEquals(CastPlayState.Paused, cast.getPlayState());

        // the receiver moved on by itself: the app follows it
        String second = stream.getPhotoList().get(1).getUniqueId();
        // Fed as the cast receiver would send it on the app's namespace; the id is the second
        // photo's, so the app must find that photo in the stream.
        cast.mCastConsumer.onMessageReceived(null, CastChannel.DAYFRAME_NAMESPACE,
                "{\"event\":\"next\",\"image\":{\"id\":\"" + second + "\"}}");
        assertEquals(second, cast.getCurrentPhoto().getUniqueId());
        assertTrue(events.contains("next " + second));

        // Stopping disconnects, marks the service Stopped and clears the current photo.
        new CastIntentReceiver().onReceive(app, new Intent(CastNotificationService.ACTION_STOP));
        assertFalse(cast.isConnected());
        assertEquals(CastPlayState.Stopped, service.mPlayState);
        assertNull(cast.getCurrentPhoto());
    }
}
