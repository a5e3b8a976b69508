package dorrarix.dayframe.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import dorrarix.dayframe.model.datastores.PrimeDataStore;
import dorrarix.util.L;
import dorrarix.util.Util;

/**
 * Checks the prime licence: prime is licensed when the prime key package is installed and the
 * licence server confirms its licence. The result is recorded in PrimeDataStore, and a change is
 * announced with IAPHelper.PRIME_STATE_CHANGED.
 *
 * Stand-in: no licensing library is in the build, so the licence server is stood in for by
 * isLicenceConfirmed(), which always refuses.
 */
public class PrimeHelper {
	public static final String TAG = "PrimeHelper";
	public static final String PRIME_PACKAGE = "dorrarix.dayframe.prime";

	protected Context mCtx;
	protected PrimeDataStore mDataStore;

	public PrimeHelper(Context ctx) {
		mCtx = ctx;
		mDataStore = new PrimeDataStore(ctx);
	}

	public void checkPrime() {
		checkPrime(false);
	}

	/**
	 * Unless forced, checks at most once every 24 hours.
	 */
	public void checkPrime(boolean force) {
		// Once onFinish has cleared the context, checks do nothing.
		if (mCtx == null) {
			return;
		}

		long currTimestamp = System.currentTimeMillis();
		// 86400000 ms is 24 × 60 × 60 × 1000, one day.
		if (!force && currTimestamp - mDataStore.getLastPrimeCheckTime() < 86400000L) {
			L.d(TAG, "Skipping prime licence check because it's been less than 24hrs");
			return;
		}
		// Recorded before the check, so the next unforced check waits a day whatever the result.
		mDataStore.setLastPrimeCheckTime(currTimestamp);

		boolean licensed = isPrimePackageInstalled() && isLicenceConfirmed();
		boolean currentlyLicensed = mDataStore.isPrimeLicensed();
		// The stored state is written and the change announced only when the result differs from
		// the stored one.
		if (licensed != currentlyLicensed) {
			mDataStore.setIsPrimeLicensed(licensed);
			Util.announceLocalIntent(mCtx, IAPHelper.PRIME_STATE_CHANGED);
		}
	}

	/**
	 * Stand-in for the licence server: always refuses.
	 */
	protected boolean isLicenceConfirmed() {
		return false;
	}

	protected boolean isPrimePackageInstalled() {
		try {
			// Flags 0 ask only whether the package is present. NameNotFoundException means it is
			// not installed.
			mCtx.getPackageManager().getPackageInfo(PRIME_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void onFinish() {
		// Drops the context so that later checkPrime calls return at once.
		mCtx = null;
	}
}
