/*
 * Drives the app's start through Robolectric. Each test first clears the app's singletons.
 * startFromLauncher resolves the package's launch intent, runs the splash until its sync text is
 * set, and returns the intent the splash started. The tests then build the menu activity from that
 * intent: on a first run it moves on to onboarding, and with a stream already in the playlist it
 * shows the gallery. snap renders each screen off-screen at a fixed 480x800 and dumps the texts of
 * its visible views beside the image.
 */
package dorrarix.dayframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.activities.OnboardingActivity;
import dorrarix.dayframe.activities.SplashActivity;
import dorrarix.dayframe.fragments.GalleryFragment;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.folder.FolderPhotostream;
import dorrarix.photos.PhotoApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start as a user makes it: the launcher intent opens the splash, the stores sync, and the
 * menu activity takes over. Each screen is written to target/start/ as a PNG and its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/**
	 * Runs before every test, so the managers each test reaches are made anew from that test's
	 * application.
	 */
	@Before
	public void newProcess() throws Exception {
		NewProcess.reset();
	}

	@Test
	public void firstRunGoesFromSplashToOnboarding() throws Exception {
		// On a first run the playlist holds no streams; the splash is snapped as 1-splash.
		Intent menu = startFromLauncher("1-splash");

		// Only create() is run, and that is enough for the menu to hand over to onboarding; the
		// hand-over is read from the shadow's started intents, so nothing is actually launched.
		Activity menuActivity = Robolectric.buildActivity(DayFrameMenuActivity.class, menu).create().get();
		Intent onboarding = shadowOf(menuActivity).getNextStartedActivity();
		assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

		// setup() runs create, start and resume and makes the activity visible, so its views exist
		// and can be drawn.
		OnboardingActivity onboardingActivity = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
		assertNotNull(onboardingActivity.findViewById(R.id.swiper));
		snap(onboardingActivity, "2-onboarding");
	}

	@Test
	public void withStreamsInThePlaylistTheMenuShowsTheGallery() throws Exception {
		// Writes a 1200x1600 opaque blue PNG into a photos folder in the cache dir, then puts a
		// folder stream over that folder into the photostreams playlist, so the playlist is not
		// empty.
		PhotoApp app = (PhotoApp) RuntimeEnvironment.getApplication();
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
		folder.mkdirs();
		Bitmap photo = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "blue.png"))) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PlaylistManager playlists = PlaylistManager.getInstance(app);
		playlists.addStream(playlists.getPhotostreamsPlaylist(),
				PhotostreamFactory.createPhotostream(app, FolderPhotostream.getJson(folder.getPath())));
		// the playlist was saved by an earlier run; this run starts a new process
		NewProcess.reset();

		// null skips the splash shot, which the first test already takes.
		Intent menu = startFromLauncher(null);

		DayFrameMenuActivity menuActivity = Robolectric.buildActivity(DayFrameMenuActivity.class, menu).setup().get();
		// The half-second sleep gives work off the main thread time to finish; idling afterwards
		// runs whatever it posted to the main looper.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertFalse(menuActivity.isFinishing());
		// With a stream in the playlist, the main frame holds a GalleryFragment rather than the
		// menu finishing or switching to onboarding.
		assertTrue(menuActivity.getSupportFragmentManager().findFragmentById(menuActivity.getMainFrameLayout()) instanceof GalleryFragment);
		snap(menuActivity, "3-menu-coachmark");

		// Dismisses the side menu coachmark and then the gallery launching one, running the main
		// looper after each click so the hide takes effect.
		menuActivity.findViewById(R.id.side_menu_coachmark).findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper();
		menuActivity.findViewById(R.id.gallery_launching_coachmark).findViewById(R.id.ok).performClick();
		// Advances the looper clock by one second around a real sleep, so delayed posts and
		// background results both land before the final shot.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Thread.sleep(500);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		snap(menuActivity, "4-menu-gallery");
	}

	/** Launcher intent, splash until the stores report their sync; returns the menu intent. */
	private Intent startFromLauncher(String shot) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		assertTrue(ctx instanceof DayFrameAppImpl);

		// The manifest's launcher activity has to be the splash, or the rest of the start path
		// would not be exercised.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

		// setup() shows the splash; idling the main looper then lets the store sync report back
		// and the splash react to it.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
		TextView text = (TextView) splash.get().findViewById(R.id.splash_text);
		ShadowLooper.idleMainLooper();

		// The splash text reads the sync-done string once the stores have reported.
		assertEquals(ctx.getString(R.string.splash_syncing_done), text.getText().toString());
		if (shot != null) {
			snap(splash.get(), shot);
		}
		// Having started the menu activity, the splash finishes itself; the menu intent is
		// returned so each test can build the activity it needs from it.
		Intent menu = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(DayFrameMenuActivity.class.getName(), menu.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		return menu;
	}

	/** Writes the screen to target/start/NAME.png and its visible texts to NAME.txt. */
	private static void snap(Activity activity, String name) throws Exception {
		// The decor view is measured and laid out at exactly 480x800 and then drawn into a bitmap
		// of the same size, so every shot has one fixed size.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory of the test run.
		File dir = new File("target/start");
		dir.mkdirs();
		try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		// Texts are written one per line, in the depth-first order collectTexts found them.
		try (PrintWriter txt = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
			for (String t : texts) {
				txt.println(t);
			}
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		// A view that is not VISIBLE is skipped together with all its children, so hidden
		// coachmarks and screens leave no text.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextViews with empty text are left out; any other view only matters for its children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
