package dorrarix.dayframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.activities.OnboardingActivity;
import dorrarix.dayframe.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start as a user makes it: the launcher intent opens the splash, the stores sync, and the
 * menu activity takes over.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunGoesFromSplashToOnboarding() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertTrue(ctx instanceof DayFrameAppImpl);

		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
		TextView text = (TextView) splash.get().findViewById(R.id.splash_text);
		ShadowLooper.idleMainLooper();

		assertEquals(ctx.getString(R.string.splash_syncing_done), text.getText().toString());
		Intent menu = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(DayFrameMenuActivity.class.getName(), menu.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());

		Activity menuActivity = Robolectric.buildActivity(DayFrameMenuActivity.class, menu).create().get();
		Intent onboarding = shadowOf(menuActivity).getNextStartedActivity();
		assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

		OnboardingActivity onboardingActivity = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
		assertNotNull(onboardingActivity.findViewById(R.id.swiper));
	}
}
