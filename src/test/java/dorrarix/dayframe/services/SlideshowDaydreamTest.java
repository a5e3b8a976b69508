/*
 * Runs the daydream's handoff to the slideshow one stage at a time under Robolectric. The daydream
 * service starts the unlocker activity, the unlocker starts the slideshow after its delay, and the
 * paused slideshow finishes after the off delay. Each stage is built from the intent that the
 * stage before it started, taken from the shadows, so the steps must run in this order.
 */
package dorrarix.dayframe.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import dorrarix.dayframe.SlideshowCastFixtures;
import dorrarix.dayframe.activities.SlideshowActivity;
import dorrarix.dayframe.activities.SlideshowUnlockerActivity;
import dorrarix.dayframe.slideshow.SlideshowContainer;
import dorrarix.photos.PhotoApp;

/**
 * The daydream hands the screen to the slideshow (through the unlocker, which wakes the screen);
 * a slideshow started so ends a while after it stops being shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowDaydreamTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        SlideshowCastFixtures.freshManagers();
        app = RuntimeEnvironment.getApplication();
        // The slideshow built later needs a playable stream, so PNGs are written into the
        // temporary folder and activated as a folder stream before any activity exists.
        SlideshowCastFixtures.activateFolderStream((PhotoApp) app, SlideshowCastFixtures.writePngs(tmp.getRoot(), 2, 4, 4));
    }

    @Test
    public void daydreamStartsTheSlideshowWhichEndsWhenLeft() {
        SlideshowDaydream dream = Robolectric.buildService(SlideshowDaydream.class).create().get();
        // The daydream only records its start intent on the application shadow, so the unlocker
        // has to be built by hand from that intent.
        dream.onDreamingStarted();
        Intent unlock = shadowOf(app).getNextStartedActivity();
        assertEquals(SlideshowUnlockerActivity.class.getName(), unlock.getComponent().getClassName());
        assertTrue(unlock.getBooleanExtra("LAUNCHED_BY_DAYDREAM", false));

        SlideshowUnlockerActivity unlocker = Robolectric.buildActivity(SlideshowUnlockerActivity.class, unlock).setup().get();
        // Advancing the main looper by exactly SLIDESHOW_DELAY fires the unlocker's delayed
        // launch; with less time no activity is started and getNextStartedActivity returns null.
        ShadowLooper.idleMainLooper(SlideshowUnlockerActivity.SLIDESHOW_DELAY, TimeUnit.MILLISECONDS);
        Intent start = shadowOf(unlocker).getNextStartedActivity();
        assertEquals(SlideshowActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("LAUNCHED_BY_DAYDREAM", false));
        assertEquals(0, start.getIntExtra("photoIndex", -1));

        ActivityController<SlideshowActivity> slideshow = Robolectric.buildActivity(SlideshowActivity.class, start).setup();
        // Pausing stands for the slideshow no longer being shown; the off delay is counted from
        // here.
        slideshow.pause();
        // The clock stops one second short of SLIDESHOW_OFF_DELAY, so the slideshow is still
        // running; the next two seconds move it to one second past the delay, when it must be
        // finishing.
        ShadowLooper.idleMainLooper(SlideshowContainer.SLIDESHOW_OFF_DELAY - 1000, TimeUnit.MILLISECONDS);
        assertFalse(slideshow.get().isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(slideshow.get().isFinishing());
    }
}
