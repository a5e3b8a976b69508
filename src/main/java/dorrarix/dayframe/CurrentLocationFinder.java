package dorrarix.dayframe;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

/**
 * Finds the device's location once: it asks the network provider first and, when allowed, falls
 * back to GPS. The listener gets the first fix, or null when none came in time.
 */
public class CurrentLocationFinder {
	/**
	 * How long each provider is given, per attempt.
	 */
	public static final int NETWORK_LOCATION_TIMEOUT = 15000;
	/**
	 * Milliseconds. Each is multiplied by the attempt count: 3 attempts wait 45 s on network and
	 * 75 s on GPS.
	 */
	public static final int GPS_LOCATION_TIMEOUT = 25000;

	public interface CurrentLocationListener {
		/**
		 * @param location the fix, or null when none was obtained
		 */
		public void onLocation(Location location);

		public void onProviderDisabled(String provider);
	}

	protected CurrentLocationListener mListener;
	protected LocationManager mLocationManager;
	protected Handler mTimeoutHandler;
	protected Runnable mTimeoutRunnable;
	/**
	 * Set once a result has been delivered, so a late fix or timeout cannot report a second time.
	 */
	protected boolean mDone;
	protected boolean mUseGps;
	protected int mAttempts;

	protected LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// The first fix from either provider ends the lookup; finish() drops any later ones.
			finish(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (!mDone && mListener != null) {
				mListener.onProviderDisabled(provider);
			}
		}
	};

	public CurrentLocationFinder(Context context, CurrentLocationListener listener) {
		mListener = listener;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The timeout handler is bound to the main looper, whatever thread builds the finder.
		mTimeoutHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Starts the lookup; call it on a thread with a looper (the main one).
	 *
	 * @param useGps whether GPS may be asked when the network provider gives nothing
	 * @param attempts how many times the usual wait each provider is given
	 */
	public void getCurrentLocation(Context context, boolean useGps, int attempts) {
		mUseGps = useGps;
		// Fewer than one attempt counts as one, so the wait is never zero.
		mAttempts = attempts < 1 ? 1 : attempts;
		// Cleared so the same finder can run another lookup.
		mDone = false;

		if (isEnabled(LocationManager.NETWORK_PROVIDER)) {
			request(LocationManager.NETWORK_PROVIDER, NETWORK_LOCATION_TIMEOUT);
		} else if (mUseGps && isEnabled(LocationManager.GPS_PROVIDER)) {
			request(LocationManager.GPS_PROVIDER, GPS_LOCATION_TIMEOUT);
		} else {
			// No provider can be asked, so the lookup ends here. Only onProviderDisabled is
			// called, never onLocation.
			mDone = true;
			if (mListener != null) {
				// Names GPS when GPS was allowed, because it was the last provider tried.
				mListener.onProviderDisabled(mUseGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
			}
		}
	}

	protected boolean isEnabled(String provider) {
		try {
			// A missing location service, or a provider check that throws, counts as disabled.
			return mLocationManager != null && mLocationManager.isProviderEnabled(provider);
		} catch (Exception e) {
			ExceptionLogger.log(e);
			return false;
		}
	}

	protected void request(final String provider, int timeout) {
		L.d("provider: %s", provider);
		try {
			// Updates arrive on the main looper, the same thread as the timeout, so mDone needs no
			// locking.
			mLocationManager.requestLocationUpdates(provider, 0, 0F, mLocationListener, Looper.getMainLooper());
		} catch (Exception e) {
			// A failed request is only logged; the timeout below still fires and either moves on
			// to GPS or reports null.
			ExceptionLogger.log(e);
		}

		mTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				if (mDone) {
					return;
				}
				// Stops the provider that timed out before the next one is tried.
				mLocationManager.removeUpdates(mLocationListener);
				// Only the network provider falls back to GPS; a GPS timeout ends the lookup with
				// null.
				if (LocationManager.NETWORK_PROVIDER.equals(provider) && mUseGps && isEnabled(LocationManager.GPS_PROVIDER)) {
					request(LocationManager.GPS_PROVIDER, GPS_LOCATION_TIMEOUT);
				} else {
					finish(null);
				}
			}
		};
		// Cast to long before multiplying so a large attempt count cannot overflow int; 15000 ms
		// times 2 attempts waits 30 s.
		mTimeoutHandler.postDelayed(mTimeoutRunnable, (long) timeout * mAttempts);
	}

	protected void finish(Location location) {
		if (mDone) {
			return;
		}
		mDone = true;
		if (mTimeoutRunnable != null) {
			// Drops the pending timeout so that it does not run after the result is in.
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		}
		try {
			mLocationManager.removeUpdates(mLocationListener);
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		if (mListener != null) {
			mListener.onLocation(location);
		}
	}
}
