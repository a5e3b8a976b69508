/*
 * Stand-in for the billing sample's Purchase (not served by any registry): an owned item. The
 * IabHelper stand-in never makes one itself; only a test builds one and hands it to
 * IabHelper.setTestPurchase.
 */
package com.android.vending.billing.library;

public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * The sample parses purchase JSON instead.
	 */
	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "PurchaseInfo: " + mSku;
	}
}
