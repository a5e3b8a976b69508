/*
 * Drives the 1x1 cast widget the way the launcher would: ShadowAppWidgetManager creates the
 * widget, an update broadcast lets the provider set up its views, and the cast button is then
 * clicked. After each click the main looper is idled so the work the click posted runs before the
 * asserts. The shared cast manager is disconnected in tearDown so that a cast left connected does
 * not reach the next test.
 */
package dorrarix.dayframe.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.SlideshowCastFixtures;
import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.cast.CastManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;

/**
 * The 1x1 cast widget: a tap casts the selected playlist to the first cast device found, the next
 * tap ends the cast.
 */
@RunWith(RobolectricTestRunner.class)
public class CastAppWidgetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private CastManager cast;

    @Before
    public void setUp() throws Exception {
        SlideshowCastFixtures.freshManagers();
        app = RuntimeEnvironment.getApplication();
        cast = DayFrameAppImpl.getStaticCastManager(app);
    }

    @After
    public void tearDown() {
        cast.disconnect();
    }

    @Test
    public void widgetTapCastsTheSelectedPlaylistAndTheNextTapStops() throws Exception {
        Photostream stream = SlideshowCastFixtures.loadedFolderStream((PhotoApp) app, SlideshowCastFixtures.writePngs(tmp.getRoot(), 2, 4, 4));
        SlideshowCastFixtures.addCastRoute(app, "TV");

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Inflates widget_1x1 for the provider and returns the new widget's id, which the update
        // broadcast must carry.
        int id = widgets.createWidget(CastAppWidgetProvider.class, R.layout.widget_1x1);
        // Calling onReceive with ACTION_APPWIDGET_UPDATE and this id takes the place of the
        // system's update broadcast, which would otherwise never reach the provider under the test
        // runner.
        new CastAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // The same button view is clicked twice, so the second tap acts on the cast state the
        // first tap left.
        View button = widgets.getViewFor(id).findViewById(R.id.cast_btn);

        button.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cast.isConnected());
        assertEquals("TV", cast.getDeviceName());
        // The cast starts on the first photo of the loaded stream.
        assertEquals(stream.getPhotoList().get(0), cast.getCurrentPhoto());

        button.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(cast.isConnected());
    }

    @Test
    public void widgetTapWithoutACastDeviceDoesNothing() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(CastAppWidgetProvider.class, R.layout.widget_1x1);
        new CastAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));

        // No cast route was added in this test, so the tap finds no device and the manager stays
        // disconnected.
        widgets.getViewFor(id).findViewById(R.id.cast_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(cast.isConnected());
    }
}
