/*
 * Launches SlideshowActivity under Robolectric over a five-photo folder stream built by
 * SlideshowCastFixtures. It checks how pages advance, how a repeated photo is drawn, how taps
 * change control visibility, casting from the media-route menu item, and that a stopped activity
 * ignores prime-state broadcasts. setUp gives each test fresh managers and new PNG files. tearDown
 * disconnects the shared cast manager so a connection cannot leak into the next test. launch
 * returns only after polling, with real sleeps and main-looper idling, until the current photo
 * view reports loaded or the poll limit runs out.
 */
package dorrarix.dayframe.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.SlideshowCastFixtures;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.SlideshowActivity;
import dorrarix.dayframe.helper.IAPHelper;
import dorrarix.dayframe.managers.cast.CastManager;
import dorrarix.dayframe.managers.cast.CastPlayState;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.view.PhotoView;
import dorrarix.photos.PhotoApp;

/**
 * The slideshow screen over a playlist with a folder photostream: it shows the photos one after
 * the other, a tap shows and hides its controls, and its cast button casts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PhotoApp app;
    private Photostream stream;

    @Before
    public void setUp() throws Exception {
        // Runs before the application's managers are read, so every test begins from the same
        // manager state.
        SlideshowCastFixtures.freshManagers();
        app = (PhotoApp) RuntimeEnvironment.getApplication();
        // five photos, each larger than 1.5 screens, so every page of the slideshow holds its own
        stream = SlideshowCastFixtures.activateFolderStream(app, SlideshowCastFixtures.writePngs(tmp.getRoot(), 5, 640, 960));
    }

    @After
    public void tearDown() {
        // Called after every test, including those that never connect a cast.
        DayFrameAppImpl.getStaticCastManager(RuntimeEnvironment.getApplication()).disconnect();
    }

    /**
     * setup() takes the activity through create, start and resume. The loop then polls at most 500
     * times, sleeping 20 ms of real time per pass, so it waits about 500 x 20 ms = 10 s at most.
     * It returns the activity even if no photo loaded, and leaves the check to the caller's
     * assertions.
     */
    private SlideshowActivity launch(Intent intent) throws Exception {
        SlideshowActivity activity = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
        SlideshowSwipeView view = slideshow(activity);
        // the folder is read on a worker thread, the photo then drawn on the main thread
        for (int i = 0; i < 500 && (view.getCurrentPhotoView() == null || !view.getCurrentPhotoView().isLoaded()); i++) {
            // The real sleep lets the worker thread progress, and idling the looper runs whatever
            // that thread posted to the main thread.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        return activity;
    }

    private static SlideshowSwipeView slideshow(SlideshowActivity activity) {
        // Assumes the view with id slideshow is a SlideshowSwipeView.
        return (SlideshowSwipeView) activity.findViewById(R.id.slideshow);
    }

    private static Intent slideshowIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), SlideshowActivity.class).putExtra("LAUNCHED_BY_USER", true);
    }

    /**
     * Sends a down and an up event 50 ms apart at (10, 10) straight to the photo's onTouch,
     * without normal view dispatch. It then idles one second so any posted visibility change has
     * run before the caller asserts.
     */
    private static void tap(PhotoView photo) {
        long t = SystemClock.uptimeMillis();
        photo.onTouch(photo, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.onTouch(photo, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void showsTheFolderPhotosOneAfterTheOther() throws Exception {
        SlideshowSwipeView view = slideshow(launch(slideshowIntent()));

        String first = view.getCurrentPhoto().getUniqueId();
        assertEquals(stream.getPhotoList().get(0).getUniqueId(), first);
        assertTrue(view.getCurrentPhotoView().isLoaded());

        // Advances the looper one second past the configured per-photo duration, so the page timer
        // has fired. For example, with a duration of 10 the looper idles 11 seconds. Photos are
        // compared by unique id, and the new one must still come from the stream and be loaded.
        ShadowLooper.idleMainLooper(DayFramePrefsUtil.getSlideshowImageDurationPref(app.getApplicationContext()) + 1, TimeUnit.SECONDS);
        assertNotEquals(first, view.getCurrentPhoto().getUniqueId());
        assertTrue(stream.getPhotoList().contains(view.getCurrentPhoto()));
        assertTrue(view.getCurrentPhotoView().isLoaded());
    }

    @Test
    public void aPhotoOnSeveralPagesIsDrawnOnEach() throws Exception {
        // two photos fill the five pages, so each stands on more than one
        for (String name : new String[] { "c.png", "d.png", "e.png" }) {
            // Each delete must succeed, so the fixture must have written files with these names.
            // Only a.png and b.png remain.
            assertTrue(new java.io.File(tmp.getRoot(), name).delete());
        }
        SlideshowSwipeView view = slideshow(launch(slideshowIntent()));
        // An extra second of idling lets the pages beyond the current one finish drawing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Checks every child page, not just the current one.
        for (int i = 0; i < view.getChildContainer().getChildCount(); i++) {
            assertTrue("page " + i, view.getPhotoView(i).isLoaded());
        }
    }

    @Test
    public void aTapShowsAndHidesTheControls() throws Exception {
        // playing: a tap hides the clock header and footer, the next shows them
        SlideshowActivity playing = launch(slideshowIntent());
        // While playing, the header starts out visible.
        View header = playing.findViewById(R.id.header);
        assertEquals(View.VISIBLE, header.getVisibility());
        tap(slideshow(playing).getCurrentPhotoView());
        assertEquals(View.GONE, header.getVisibility());
        tap(slideshow(playing).getCurrentPhotoView());
        assertEquals(View.VISIBLE, header.getVisibility());

        // browsing (not auto playing): shuffle, loop-single and zoom are in the action bar's menu,
        // so their buttons stay hidden through taps
        SlideshowActivity browsing = launch(slideshowIntent().putExtra("autoPlay", false));
        // In browsing mode the menu's loopSingle item is visible while the controls view is GONE,
        // both before and after a tap.
        View controls = browsing.findViewById(R.id.controls);
        assertTrue(shadowOf(browsing).getOptionsMenu().findItem(R.id.loopSingle).isVisible());
        assertEquals(View.GONE, controls.getVisibility());
        tap(slideshow(browsing).getCurrentPhotoView());
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void theCastButtonCastsTheSlideshow() throws Exception {
        SlideshowActivity activity = launch(slideshowIntent());
        MenuItem castItem = shadowOf(activity).getOptionsMenu().findItem(R.id.media_route_menu_item);
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(castItem);
        // With no cast route known, the provider stays hidden. Adding a route below makes it
        // visible.
        assertFalse(provider.isVisible());

        SlideshowCastFixtures.addCastRoute(app.getApplicationContext(), "Living room TV");
        assertTrue(provider.isVisible());
        // Clicking the action view opens the route chooser. After idling, it is the latest dialog,
        // its content's first child is the route list, and item 0 is the single route that was
        // added.
        provider.onCreateActionView().performClick();
        ShadowLooper.idleMainLooper();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView routes = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(routes).performItemClick(0);
        ShadowLooper.idleMainLooper();

        // Picking the route connects the shared cast manager, which starts playing from the
        // slideshow's current photo.
        CastManager cast = DayFrameAppImpl.getStaticCastManager(app.getApplicationContext());
        assertTrue(cast.isConnected());
        assertEquals(CastPlayState.Playing, cast.getPlayState());
        assertEquals(slideshow(activity).getCurrentPhoto(), cast.getCurrentPhoto());
        TextView castMessage = (TextView) activity.mActionBarIconTitle.findViewById(R.id.castMessage);
        assertEquals(View.VISIBLE, castMessage.getVisibility());
        // The cast message shows the route's name.
        assertEquals("Living room TV", castMessage.getText().toString());

        // the cast ends: the message goes, and a user without prime is offered the upgrade
        cast.disconnect();
        ShadowLooper.idleMainLooper();
        // The message becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, castMessage.getVisibility());
        // The latest alert dialog must be showing and titled with the chromecast-disconnected
        // string.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals(app.getApplicationContext().getString(R.string.chromecast_disconnected_title),
                shadowOf(offer).getTitle().toString());
    }

    @Test
    public void aStoppedSlideshowNoLongerHearsPrimeChanges() throws Exception {
        // Stopped right after setup, without waiting for any photo to load.
        ActivityController<SlideshowActivity> controller = Robolectric.buildActivity(SlideshowActivity.class, slideshowIntent()).setup();
        controller.pause().stop();
        // The broadcast is sent after stop. Reading the private container field by reflection
        // shows that its prime-change flag was never set.
        LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(new Intent(IAPHelper.PRIME_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        Field container = SlideshowActivity.class.getDeclaredField("mSlideshowContainer");
        container.setAccessible(true);
        assertFalse(((SlideshowContainer) container.get(controller.get())).mIsPrimeStateChanged);
    }
}
