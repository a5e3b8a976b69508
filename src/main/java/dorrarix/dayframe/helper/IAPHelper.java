package dorrarix.dayframe.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dorrarix.dayframe.model.datastores.PrimeDataStore;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.vending.billing.library.IabHelper;
import com.android.vending.billing.library.IabResult;
import com.android.vending.billing.library.Inventory;
import com.android.vending.billing.library.Purchase;
import com.crashlytics.android.Crashlytics;

/**
 * Wraps the billing helper to check for and buy the prime upgrade. The result is cached in
 * PrimeDataStore, and PRIME_STATE_CHANGED is broadcast only when the cached flag actually flips.
 */
public class IAPHelper {
	public static final String PRIME_STATE_CHANGED = "dorrarix.dayframe.PRIME_STATE_CHANGED";
	public static final int LVL_LOG_LEVEL = 0;
	/**
	 * SKU for our main upgrade
	 */
	private static final String PRODUCT_PRIME = "dayframe_prime";

	/**
	 * (arbitrary) request code for the purchase flow
	 */
	private static final int RC_REQUEST = 10001;

	// The helper object
	private IabHelper mHelper;
	protected Context mCtx;
	protected PrimeDataStore mDataStore;
	public static final String TAG = "IAPHelper";

	public IAPHelper(Context ctx) {
		this.mCtx = ctx;
		mDataStore = new PrimeDataStore(mCtx);
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(mCtx, base64EncodedPublicKey);

		// enable debug logging only in development mode
		mHelper.enableDebugLogging(Util.isInDevelopmentMode(mCtx));
	}

	public void checkPrimeIAP() {
		checkPrimeIAP(false);
	}

	/**
	 * With ignoreTimer false, checks are throttled to one per 86400000 ms (24 h), measured from
	 * the stored last-check time.
	 */
	public void checkPrimeIAP(boolean ignoreTimer) {
		L.d(TAG, LVL_LOG_LEVEL, "Checking for prime...", new Object[0]);
		long currTimestamp = System.currentTimeMillis();
		if (!ignoreTimer) {
			long lastTimestamp = mDataStore.getLastPrimeIAPCheckTime();
			// check at most once every 24 hours
			if (currTimestamp - lastTimestamp < 86400000L) {
				L.d(TAG,"Skipping prime check because it's been less than 24hrs");
				return;
			}
		} 
		
		// Stored before setup starts, so a failed setup or query still counts as a check and the
		// next attempt waits another 24 h.
		mDataStore.setLastPrimeIAPCheckTime(currTimestamp);


		L.d(TAG, "Starting setup.");
		try {
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					L.e("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				L.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
		} catch(IllegalStateException ie ){
			Crashlytics.logException(ie);
			L.e(ie.getMessage());
			ie.printStackTrace();
			// If startSetup throws IllegalStateException, for example because this helper was
			// already set up, the inventory query is tried directly. Any failure here is only
			// logged.
			try {
				mHelper.queryInventoryAsync(mGotInventoryListener);
			} catch(Exception e ) {
				Crashlytics.logException(e);
				L.e(e.getMessage());
				e.printStackTrace();
			}
	
			
			
			
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// The store's answer replaces the cached flag, so a missing purchase clears prime as well
		// as setting it.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			L.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				L.e("Failed to query inventory: " + result);
				return;
			}

			L.d(TAG, "Query inventory was successful.");

			/*
			 * Check for items we own. Notice that for each purchase, we check the developer payload to see
			 * if it's correct! See verifyDeveloperPayload().
			 */


			Purchase primeUpgrade = inventory.getPurchase(PRODUCT_PRIME);
			boolean upgradedToPrime = primeUpgrade != null
					&& verifyDeveloperPayload(primeUpgrade);
			// Read before the write so a change can be detected. The broadcast and analytics
			// update run only on a real change.
			boolean currentlyPrime = mDataStore.isPrimeUpgraded();
			mDataStore.setIsPrimeUpgraded(upgradedToPrime);
			if( currentlyPrime != mDataStore.isPrimeUpgraded() ) {
					Util.announceLocalIntent(mCtx, PRIME_STATE_CHANGED);
					DayframeAnalyticsUtil.setGlobalPrime(mCtx, mDataStore.isPrimeUpgraded());
			}


			L.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};



	/**
	 * mCtx must be an Activity, or nothing is launched. The outcome reaches
	 * mPurchaseFinishedListener only if the Activity forwards onActivityResult to
	 * handleActivityResult.
	 */
	public void upgradeToPrime() {
		L.d(TAG, "launching purchase flow for upgrade prime");
		// the developer payload is left empty
		String payload = "";

		if (mCtx instanceof Activity) {
			try {
				mHelper.launchPurchaseFlow((Activity) mCtx, PRODUCT_PRIME,
						RC_REQUEST, mPurchaseFinishedListener, payload);
			} catch(Exception e) {
				Crashlytics.logException(e);
				L.e(e.getMessage());
				e.printStackTrace();	
			}
		} else {
			L.e("Couldn't launch purchase flow need activity instance");
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// This path only ever sets prime to true, never clears it. Purchases of any other SKU are
		// ignored after verification.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			L.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				L.e("Error purchasing: " + result);
				return;
			}

			if (!verifyDeveloperPayload(purchase)) {
				L.e("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			if (purchase.getSku().equals(PRODUCT_PRIME)) {
				// bought prime upgrade
				L.d(TAG, "Thank you for upgrading to prime!");
				boolean currentlyPrime = mDataStore.isPrimeUpgraded();
				mDataStore.setIsPrimeUpgraded(true);
				if( currentlyPrime != mDataStore.isPrimeUpgraded() ) {
					Util.announceLocalIntent(mCtx, PRIME_STATE_CHANGED);
					DayframeAnalyticsUtil.setGlobalPrime(mCtx, mDataStore.isPrimeUpgraded());
				}
			}

		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		// the payload is not checked; every purchase is accepted
		return true;
	}

	/**
	 * Must not be called after onFinish, which sets mHelper to null.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The listeners check for a null mHelper to drop callbacks that arrive after disposal. Calling
	 * this twice does nothing the second time.
	 */
	public void onFinish() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}

	}

}
