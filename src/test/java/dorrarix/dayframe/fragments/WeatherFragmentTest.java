/*
 * Tests the drawer's weather entry for paid and free users. Before each test the singletons are
 * cleared, and after it the test purchase is removed. openMenu turns onboarding off, builds the
 * menu and idles it. The Prime test saves AccuWeather as the source and opens the menu twice. It
 * then picks OpenWeather from the source dialog and checks the saved preference and the title.
 */
package dorrarix.dayframe.fragments;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.android.vending.billing.library.IabHelper;
import com.android.vending.billing.library.Purchase;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.weather.WeatherPrefsUtil;
import dorrarix.weather.constant.WeatherSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The weather screen of the left drawer: a Prime user picks the weather source there; the drawer
 * keeps it locked for a free user.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {

	@Before
	public void newProcess() throws Exception {
		NewProcess.reset();
	}

	@After
	public void unpaid() {
		// Clears the test purchase so that later tests start unpaid; NewProcess.reset clears the
		// same field as well.
		IabHelper.setTestPurchase(null);
	}

	private DayFrameMenuActivity openMenu() {
		DayFramePrefsUtil.setShowOnBoardingPref(RuntimeEnvironment.getApplication(), false);
		DayFrameMenuActivity activity = Robolectric.buildActivity(DayFrameMenuActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void primeUserPicksTheWeatherSource() {
		// A purchase of the dayframe_prime item makes this user Prime.
		IabHelper.setTestPurchase(new Purchase("dayframe_prime", ""));
		WeatherPrefsUtil.saveWeatherSource(WeatherSource.AccuWeather.getCode());
		// a returning Prime user: the first start records the purchase
		openMenu().finish();
		// The second menu is the one the test drives.
		DayFrameMenuActivity activity = openMenu();
		activity.findViewById(R.id.weather).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof WeatherFragment);

		activity.findViewById(R.id.weatherSource).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// AccuWeather, saved above, is expected as the checked item at position 1.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		// Clicks position 3 with id 3, which is expected to select OpenWeather.
		dialog.getListView().performItemClick(null, 3, 3);
		ShadowLooper.idleMainLooper();

		assertEquals(WeatherSource.OpenWeather, WeatherPrefsUtil.getSelectedWeatherSource());
		assertEquals("OpenWeather", ((TextView) activity.findViewById(R.id.statusNavTitle)).getText().toString());
		// Picking an item also dismisses the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void freeUserCannotOpenIt() {
		// No test purchase is set, so this user is free.
		DayFrameMenuActivity activity = openMenu();
		activity.findViewById(R.id.weather).performClick();
		ShadowLooper.idleMainLooper();
		// For a free user the weather click leaves some other fragment in the main frame.
		assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof WeatherFragment);
	}
}
