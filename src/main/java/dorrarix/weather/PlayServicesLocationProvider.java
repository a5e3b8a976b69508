package dorrarix.weather;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

/**
 * Location for the weather from the Play Services fused location provider. isAvailable reports
 * false where Play Services are missing, and WeatherManager then uses its own network/GPS path.
 */
public class PlayServicesLocationProvider {

	protected FusedLocationProviderClient mLocationClient;

	protected LocationCallback mLocationCallback;

	/**
	 * The timeout handler and the location callback both run on the main looper, so the timeout
	 * and a fix never run at the same time.
	 */
	protected Handler mTimeoutHandler;

	protected Runnable mOnTimeoutRunnable;

	/**
	 * The last fix this provider delivered; a new fix that rounds to the same coordinates does not
	 * count as a location change.
	 */
	protected Location mLastLocation;

	public PlayServicesLocationProvider(Context ctx) {
		mLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
		mTimeoutHandler = new Handler(Looper.getMainLooper());
	}

	public static boolean isAvailable(Context ctx) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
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
		// A call without forceLocationUpdate, or with GPS turned off in the weather settings,
		// reuses the saved location and clears the GPS-signal flag.
		if (!WeatherPrefsUtil.getWeatherEnableGPS() || !forceLocationUpdate) {
			// Locating is off: use the saved location
			WeatherManager.updateLastSavedLocation(ctx);
			prefs.putBoolean(WeatherManager.PREF_KEY_GOT_GPS_SIGNAL, false);
			return;
		}

		// Drops the callback and timeout of an earlier request, so a retry or a repeated call
		// never leaves two listeners or two timeouts armed.
		disconnect();

		mLocationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult result) {
				final Location location = result.getLastLocation();
				// Only one fix is wanted. Unsubscribing here stops later fixes from starting the
				// weather work again, and it also cancels the timeout.
				disconnect();
				// The weather work runs off the thread that delivers the location callback.
				new Thread() {
					@Override
					public void run() {
						onLocation(ctx, location, forceWeatherRefresh);
					}
				}.start();
			}
		};

		mOnTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				L.d();
				disconnect();
				// A retry goes back through updateLocation, which checks the network and settings
				// again and waits longer. After MAX_LOCATION_RETRIES it falls back to the last
				// known location, or to the saved location when there is none.
				if (retries < WeatherManager.MAX_LOCATION_RETRIES) {
					updateLocation(ctx, forceWeatherRefresh, retries + 1, forceLocationUpdate);
				} else {
					mLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(final Location location) {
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
					});
				}
			}
		};

		// The request time is saved before asking, so it is recorded even when no fix arrives.
		new WeatherModelManager(ctx).saveLastLocationRequestTime();
		L.d("Requesting location update from fused provider");
		mLocationClient.requestLocationUpdates(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
				mLocationCallback, Looper.getMainLooper());
		// The wait grows with each retry: retries 0, 1 and 2 wait 1, 2 and 3 times
		// GPS_LOCATION_TIMEOUT.
		mTimeoutHandler.postDelayed(mOnTimeoutRunnable, WeatherManager.GPS_LOCATION_TIMEOUT * (retries + 1));
	}

	/**
	 * Stops listening for fixes and drops a pending timeout.
	 */
	public void disconnect() {
		// Setting the callback to null makes a second disconnect skip the location client.
		if (mLocationCallback != null) {
			mLocationClient.removeLocationUpdates(mLocationCallback);
			mLocationCallback = null;
		}
		if (mOnTimeoutRunnable != null) {
			mTimeoutHandler.removeCallbacks(mOnTimeoutRunnable);
		}
	}

	protected void onLocation(Context ctx, Location location, boolean forceWeatherRefresh) {
		// Coordinates are rounded to 1/1000 degree. 52.52049 and 52.52031 both give 52520 and
		// count as the same place, while 52.5206 gives 52521.
		int updateThreshold = 1000;
		// Changed when there is no previous fix or a coordinate differs after rounding to three
		// decimals, as in WeatherManager.
		boolean locationUpdated = mLastLocation == null
				|| Math.round(location.getLatitude() * updateThreshold) != Math.round(mLastLocation.getLatitude() * updateThreshold)
				|| Math.round(location.getLongitude() * updateThreshold) != Math.round(mLastLocation.getLongitude() * updateThreshold);
		mLastLocation = location;

		// The fix is stored as the last manual location before the weather request.
		if (WeatherManager.isWeatherReadyForUpdate(ctx) || locationUpdated || forceWeatherRefresh) {
			new WeatherModelManager(ctx).saveLastManualLocation(null, null, null, null, null,
					String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
			WeatherManager.getWeatherForDefaultLocation(ctx, location);
		}
		// A GPS signal is marked as received even when the weather was not refreshed.
		new SharedPrefDataStore(ctx, WeatherManager.PREF_NAME_WEATHER_MANAGER).putBoolean(WeatherManager.PREF_KEY_GOT_GPS_SIGNAL, true);
	}
}
