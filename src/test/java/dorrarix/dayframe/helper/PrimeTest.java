/*
 * Checks the paid-tier flag reported by DayFrameUtil.isPrimeEnabled along three paths: a purchase
 * made from the slideshow's locked shuffle offer, the inventory check that runs when a slideshow
 * screen opens, and the licence check started when a package is added. IabHelper's test purchase
 * is set through a static call before the step that should see it, and tearDown clears it so it
 * does not carry into the next test. Each test starts from the fixtures' managers and a folder
 * stream of generated PNGs, so the slideshow has photos to open with.
 */
package dorrarix.dayframe.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.MenuItem;

import com.android.vending.billing.library.IabHelper;
import com.android.vending.billing.library.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.CannedNetwork;
import dorrarix.dayframe.SlideshowCastFixtures;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.SlideshowActivity;
import dorrarix.dayframe.model.datastores.PrimeDataStore;
import dorrarix.dayframe.receivers.AppPackageUpdateReceiver;
import dorrarix.dayframe.services.PrimeIntentService;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.PhotoApp;

/**
 * Prime (the paid tier): unpaid by default; a Play purchase of "dayframe_prime", made in the
 * purchase flow or found by the inventory check, turns it on; the licence check never does.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimeTest {

    /**
     * Each test gets an empty directory, deleted afterwards, to hold the PNG files the folder
     * stream shows.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        SlideshowCastFixtures.freshManagers();
        app = RuntimeEnvironment.getApplication();
        // Writes PNG files into the temporary folder and activates a folder stream over them
        // before any slideshow is built.
        SlideshowCastFixtures.activateFolderStream((PhotoApp) app, SlideshowCastFixtures.writePngs(tmp.getRoot(), 2, 4, 4));
    }

    @After
    public void tearDown() {
        // Without this, the first purchase in the inventory test would not start from an unowned
        // state if a purchase were left set.
        IabHelper.setTestPurchase(null);
    }

    /** The slideshow screen, browsing (not auto playing); its action bar menu holds shuffle. */
    private SlideshowActivity slideshow() {
        Intent intent = new Intent(app, SlideshowActivity.class).putExtra("LAUNCHED_BY_USER", true)
                .putExtra("autoPlay", false);
        SlideshowActivity activity = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
        // setup() runs create, start and resume; idling then lets work posted to the main thread
        // during start-up finish before the caller asserts.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Reads the drawable resource the icon was inflated from, which tells apart the locked, off
     * and on shuffle icons.
     */
    private static int iconRes(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void buyingPrimeInTheSlideshowUnlocksShuffle() {
        SlideshowActivity activity = slideshow();
        assertFalse(DayFrameUtil.isPrimeEnabled(app));
        MenuItem shuffle = shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle);
        // The "_prime" drawable is the locked state shown while prime is off.
        assertEquals(R.drawable.ic_shuffle_inactive_prime, iconRes(shuffle));

        // a locked feature offers prime; a purchase flow the user cancels leaves it unpaid
        activity.onOptionsItemSelected(shuffle);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.prime_alert_title), shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(DayFrameUtil.isPrimeEnabled(app));

        activity.onOptionsItemSelected(shuffle);
        // The purchase is set before the second offer's button is clicked, so the flow that click
        // starts finds "dayframe_prime".
        IabHelper.setTestPurchase(new Purchase("dayframe_prime", ""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so anything the purchase flow posts to the main thread has run before prime is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(DayFrameUtil.isPrimeEnabled(app));
        // Unlocking swaps the locked icon for the plain inactive one; only the next selection
        // switches shuffle on.
        assertEquals(R.drawable.ic_shuffle_inactive, iconRes(shuffle));
        activity.onOptionsItemSelected(shuffle);
        assertEquals(R.drawable.ic_shuffle, iconRes(shuffle));
    }

    @Test
    public void theInventoryCheckRestoresAndWithdrawsThePurchase() {
        // An owned product other than "dayframe_prime" does not count, so prime stays off.
        IabHelper.setTestPurchase(new Purchase("other_item", ""));
        slideshow();
        assertFalse(DayFrameUtil.isPrimeEnabled(app));

        IabHelper.setTestPurchase(new Purchase("dayframe_prime", ""));
        // Each call opens a new slideshow screen; the assertions show its check sets prime from
        // whatever is owned at that moment, both ways.
        slideshow();
        assertTrue(DayFrameUtil.isPrimeEnabled(app));

        // no longer owned (refunded): the next check turns prime off again
        IabHelper.setTestPurchase(null);
        slideshow();
        assertFalse(DayFrameUtil.isPrimeEnabled(app));
    }

    @Test
    public void theLicenceCheckNeverGrantsPrime() throws Exception {
        PackageInfo key = new PackageInfo();
        key.packageName = PrimeHelper.PRIME_PACKAGE;
        // Installs the prime package into Robolectric's package manager so the receiver's
        // broadcast refers to a package that exists.
        shadowOf(app.getPackageManager()).installPackage(key);

        new AppPackageUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:" + PrimeHelper.PRIME_PACKAGE)));
        // Robolectric records started services without running them, so the intent is taken from
        // the queue and the service is run by hand with it.
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(PrimeIntentService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildService(PrimeIntentService.class, check).create().startCommand(0, 1);
        PrimeDataStore store = new PrimeDataStore(app);
        // Waits until the check has stored a time above zero, the sign used below that it ran at
        // all.
        CannedNetwork.await(() -> store.getLastPrimeCheckTime() > 0);

        assertTrue("the licence check ran", store.getLastPrimeCheckTime() > 0);
        // The package is present and the check ran, yet the licence flag and prime both stay off.
        assertFalse(store.isPrimeLicensed());
        assertFalse(DayFrameUtil.isPrimeEnabled(app));
    }
}
