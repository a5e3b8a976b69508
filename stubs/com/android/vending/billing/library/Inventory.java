/*
 * Stand-in for the billing sample's Inventory (not served by any registry): the purchases the
 * IabHelper stand-in reports as owned, which is none unless a test put one in.
 */
package com.android.vending.billing.library;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/**
	 * Returns null when the SKU is not owned.
	 */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	@Override
	public String toString() {
		return "Inventory: " + mPurchaseMap.keySet();
	}
}
