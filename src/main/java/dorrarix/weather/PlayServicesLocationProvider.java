package dorrarix.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

import java.util.List;

/**
 * Location for the weather from the fused location provider.
 *
 * Stand-in: the Play Services location API (FusedLocationProviderClient, play-services-location)
 * is not on the class path; only play-services-base/basement/cast/auth-base are. This class keeps
 * the names WeatherManager calls and asks android.location.LocationManager for its "fused"
 * provider instead. isAvailable reports false where the device has no fused provider, and
 * WeatherManager then uses its own network/GPS path.
 */
public class PlayServicesLocationProvider {

	protected LocationManager mLocationManager;

	protected LocationListener mLocationListener;

	protected Handler mTimeoutHandler;

	protected Runnable mOnTimeoutRunnable;

	/**
	 * The last fix this provider delivered; a new fix that rounds to the same coordinates does not
	 * count as a location change.
	 */
	protected Location mLastLocation;

	public PlayServicesLocationProvider(Context ctx) {
		mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		mTimeoutHandler = new Handler(Looper.getMainLooper());
	}

	public static boolean isAvailable(Context ctx) {
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return false;
		}
		List<String> providers = locationManager.getAllProviders();
		return providers != null && providers.contains(LocationManager.FUSED_PROVIDER);
	}

	/**
	 * Asks for one fix and gets the weather for it, the way WeatherManager's own location path
	 * does. A failed request throws, and WeatherManager then falls back to its own path.
	 */
	public void updateLocation(final Context ctx, final boolean forceWeatherRefresh, final int retries,
			final boolean forceLocationUpdate) {
		// Re-arm the sunrise/sunset alarm from cached weather before any new location request.
		WeatherManager.setSunriseOrSunsetAlarm(ctx);

		if (!Util.isNetworkAvailable(ctx)) {
			L.w("Can't get weather because network isn't available");
			return;
		}

		final SharedPrefDataStore prefs = new SharedPrefDataStore(ctx, WeatherManager.PREF_NAME_WEATHER_MANAGER);
		if (!WeatherPrefsUtil.getWeatherEnableGPS() || !forceLocationUpdate) {
			// Locating is off: use the saved location
			WeatherManager.updateLastSavedLocation(ctx);
			prefs.putBoolean(WeatherManager.PREF_KEY_GOT_GPS_SIGNAL, false);
			return;
		}

		disconnect();

		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				disconnect();
				// The weather work runs off the thread that delivers the location callback.
				new Thread() {
					@Override
					public void run() {
						onLocation(ctx, location, forceWeatherRefresh);
					}
				}.start();
			}

			@Override
			public void onProviderDisabled(String provider) {
				L.d();
				disconnect();
				prefs.putBoolean(WeatherManager.PREF_KEY_GOT_GPS_SIGNAL, false);
			}

			@Override
			public void onProviderEnabled(String provider) {
				L.d();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				L.d();
			}
		};

		mOnTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				L.d();
				disconnect();
				if (retries < WeatherManager.MAX_LOCATION_RETRIES) {
					updateLocation(ctx, forceWeatherRefresh, retries + 1, forceLocationUpdate);
				} else {
					final Location location = mLocationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
					if (location != null) {
						L.d("Using lastKnown location to get weather - location.getLatitude(): %s / location.getLongitude(): %s", location.getLatitude(), location.getLongitude());
						new Thread() {
							@Override
							public void run() {
								onLocation(ctx, location, forceWeatherRefresh);
							}
						}.start();
					} else {
						WeatherManager.updateLastSavedLocation(ctx);
						prefs.putBoolean(WeatherManager.PREF_KEY_GOT_GPS_SIGNAL, false);
					}
				}
			}
		};

		new WeatherModelManager(ctx).saveLastLocationRequestTime();
		L.d("Requesting location update from fused provider");
		mLocationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 0, 0F, mLocationListener,
				Looper.getMainLooper());
		mTimeoutHandler.postDelayed(mOnTimeoutRunnable, WeatherManager.GPS_LOCATION_TIMEOUT * (retries + 1));
	}

	/**
	 * Stops listening for fixes and drops a pending timeout.
	 */
	public void disconnect() {
		if (mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationListener = null;
		}
		if (mOnTimeoutRunnable != null) {
			mTimeoutHandler.removeCallbacks(mOnTimeoutRunnable);
		}
	}

	protected void onLocation(Context ctx, Location location, boolean forceWeatherRefresh) {
		int updateThreshold = 1000;
		// Changed when there is no previous fix or a coordinate differs after rounding to three
		// decimals, as in WeatherManager.
		boolean locationUpdated = mLastLocation == null
				|| Math.round(location.getLatitude() * updateThreshold) != Math.round(mLastLocation.getLatitude() * updateThreshold)
				|| Math.round(location.getLongitude() * updateThreshold) != Math.round(mLastLocation.getLongitude() * updateThreshold);
		mLastLocation = location;

		if (WeatherManager.isWeatherReadyForUpdate(ctx) || locationUpdated || forceWeatherRefresh) {
			new WeatherModelManager(ctx).saveLastManualLocation(null, null, null, null, null,
					String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
			WeatherManager.getWeatherForDefaultLocation(ctx, location);
		}
		new SharedPrefDataStore(ctx, WeatherManager.PREF_NAME_WEATHER_MANAGER).putBoolean(WeatherManager.PREF_KEY_GOT_GPS_SIGNAL, true);
	}
}
