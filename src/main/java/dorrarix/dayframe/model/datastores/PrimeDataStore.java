/*
 * Persists premium-licence state in the "prime" shared-preferences store: two boolean flags, each
 * paired with a timestamp of its last check, under fixed keys. Setting either flag also reports
 * that value to analytics as the global premium state. Both setters write the same analytics
 * value, so whichever ran last decides what analytics sees.
 */
package dorrarix.dayframe.model.datastores;

import android.content.Context;

import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.util.SharedPrefDataStore;

public class PrimeDataStore extends SharedPrefDataStore {
	public static final String PREF_NAME = "prime";

	public PrimeDataStore(Context ctx) {
		super(ctx, PREF_NAME);
	}

	public void setIsPrimeLicensed(boolean isPrimeLicensed) {
		putBoolean("isPrimeLicensed", isPrimeLicensed);
		DayframeAnalyticsUtil.setGlobalPrime(mCtx, isPrimeLicensed);
	}

	public boolean isPrimeLicensed() {
		return getBoolean("isPrimeLicensed", false);
	}

	public void setLastPrimeCheckTime(long timestmap) {
		putLong("lastPrimeCheckTime", timestmap);
	}

	public long getLastPrimeCheckTime() {
		// Returns 0 until a check time has been stored.
		return getLong("lastPrimeCheckTime", 0);
	}

	public void setIsPrimeUpgraded(boolean isPrimeUpgraded) {
		putBoolean("isPrimeUpgraded", isPrimeUpgraded);
		DayframeAnalyticsUtil.setGlobalPrime(mCtx, isPrimeUpgraded);
	}

	public boolean isPrimeUpgraded() {
		return getBoolean("isPrimeUpgraded", false);
	}

	public void setLastPrimeIAPCheckTime(long timestmap) {
		putLong("lastPrimeIAPCheckTime", timestmap);
	}

	public long getLastPrimeIAPCheckTime() {
		return getLong("lastPrimeIAPCheckTime", 0);
	}
}
