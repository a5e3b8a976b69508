/*
 * Stand-in for the in-app billing helper IabHelper (Google's billing sample code, not served by any
 * registry). It fronts Google Play billing, so it never charges and never reports a purchase of its
 * own: setup succeeds, the inventory holds no purchase and every purchase flow ends unpaid with a
 * cancelled result. Only a test may make it report a purchase, through setTestPurchase(Purchase);
 * no app code, setting or date calls that method.
 */
package com.android.vending.billing.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {
	// Result codes as in the billing sample
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final String TAG = "IabHelper";

	/**
	 * The purchase a test has put into the inventory, or null (the default: unpaid).
	 */
	private static Purchase sTestPurchase;

	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	private boolean mDisposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Both arguments are ignored; the sample keeps them for setup and verification.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * For tests only: puts a purchase into the inventory the helper reports, and lets a purchase
	 * flow for that purchase's SKU end paid with it. Null restores the unpaid default.
	 */
	public static void setTestPurchase(Purchase purchase) {
		sTestPurchase = purchase;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Like the sample, a second setup on the same helper throws IllegalStateException.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		logDebug("Starting in-app billing setup.");
		mSetupDone = true;
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}
	}

	/**
	 * Answers at once on the calling thread; the sample queries on a background thread.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		Inventory inv = new Inventory();
		if (sTestPurchase != null) {
			inv.addPurchase(sTestPurchase);
		}
		logDebug("Querying owned items: " + inv);
		if (listener != null) {
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		logDebug("Purchase flow for " + sku + ", request code " + requestCode);
		IabResult result;
		Purchase purchase = null;
		if (sTestPurchase != null && sTestPurchase.getSku().equals(sku)) {
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			purchase = sTestPurchase;
		} else {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	/**
	 * The purchase flow answers at once, so no activity result is ever pending for the helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The sample returns true for its own request code.
		return false;
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
