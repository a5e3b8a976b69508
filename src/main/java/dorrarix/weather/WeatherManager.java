/*
 * Fetches weather for the default location and for saved locations from whichever service the
 * preferences select. A device position comes from a Play services provider when init enables it;
 * otherwise it comes from LocationManager requests, network first, then GPS after a timeout, then
 * cached positions. All state is static and shared: the lazily built service clients, the active
 * LocationManager and listener, two timeout Handlers and Runnables, the last position and its
 * timestamp, and the retry and poll counters. Default-location results go through
 * mWeatherListener, which saves and announces them and, on error, tries one alternate service.
 * start, stop, pause and setAlarm manage a repeating ATTEMPT_WEATHER_UPDATE broadcast alarm.
 */
package dorrarix.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.PrefsUtil;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;
import dorrarix.weather.accuweather.NewAccuweather;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherLocation;
import dorrarix.weather.openweathermap.OpenWeatherMap;
import dorrarix.weather.openweathermap.OpenWeatherMapLocationModelManager;
import dorrarix.weather.weatherbug.WeatherBug;
import dorrarix.weather.weatherbug.WeatherBugLocationModelManager;
import dorrarix.weather.wunderground.WUnderGround;
import dorrarix.weather.wunderground.WUnderGroundLocationModelManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeatherManager
{
	public static final String ATTEMPT_WEATHER_UPDATE = "dorrarix.hdwidgets.ATTEMPT_WEATHER_UPDATE";
    /**
     * Milliseconds before giving up on GPS; it is multiplied by retries + 1 when posted, so the
     * first attempt waits 25000 ms.
     */
    public static final int GPS_LOCATION_TIMEOUT = 25000;
    public static final String PREF_KEY_GOT_GPS_SIGNAL = "got-gps-signal";
    public static final String PREF_NAME_WEATHER_MANAGER = "weather-manager";
    /**
     * Checked as retries < MAX_LOCATION_RETRIES in the GPS timeout; at 0 the first timeout never
     * restarts the search and goes straight to the last-known fallbacks.
     */
    public static final int MAX_LOCATION_RETRIES = 0;
    public static final int MAX_WEATHER_REQUEST_RETRIES = 10;
    /**
     * Milliseconds to wait for a network position before moving to GPS, also scaled by retries +
     * 1.
     */
    public static final int NETWORK_LOCATION_TIMEOUT = 6000;
    public static final String SUNRISE_SUNSET_CHANGE = "dorrarix.hdwidgets.SUNRISE_SUNSET_CHANGE";
    public static final String WEATHER_UPDATED = "dorrarix.hdwidgets.WEATHER_UPDATED";

    /**
     * Minutes added to the parsed sunrise or sunset time when scheduling the SUNRISE_SUNSET_CHANGE
     * alarm.
     */
    public static final int SUNSET_SUNRISE_BUFFER = 15;

    /**
     * Built only while null, so each timeout Runnable keeps the ctx, force flags and retries
     * captured by the call that first created it; later calls with other arguments reuse it.
     */
    protected static Runnable mOnGpsTimeoutRunnable;

    protected static Runnable mOnNetworkTimeoutRunnable;

    /**
     * Registered for network and then GPS updates by the same search; it is replaced each time a
     * new search starts.
     */
    protected static LocationListener mLocationListener;

    /**
     * Created with the looper of the thread that posts the GPS timeout, unlike the network
     * handler, which always uses the main looper.
     */
    protected static Handler mGpsTimeoutHandler;

    protected static Handler mNetworkTimeoutHandler;

    protected static LocationManager mLocationService;

    /**
     * Non-null only while init finds the preference on and Play services available; while set,
     * location lookups are handed to it and the LocationManager path is skipped.
     */
    protected static PlayServicesLocationProvider mPlayServicesLocationProvider;

    protected static WeatherBug mWeatherBug;

    protected static NewAccuweather mAccuweather;

    protected static WUnderGround mWUnderground;
    
    protected static OpenWeatherMap mOpenWeather;

	/**
	 * Shared result handler for the default location: it overwrites the weather's coordinates with
	 * the last device position when one exists, saves it as current weather and announces the
	 * update.
	 */
	private static WeatherRequestListener mWeatherListener = new WeatherRequestListener() {
		@Override
		public void onComplete(Context ctx, Weather weather) {
			L.d("Successfully got weather from - weather.getAbbreviatedServiceName(): %s, weather.current.temp: %s F and weather.current.description: %s in weather.city: %s", weather.getAbbreviatedServiceName(), weather.current.temp, weather.current.description, weather.city);
			if (mLastLocation != null) {
				weather.latitude = mLastLocation.getLatitude();
				weather.longitude = mLastLocation.getLongitude();
			}
			new WeatherModelManager().saveCurrentWeather(weather);
			L.d("LocationWeatherRequestListener - Default location");
			WeatherUtil.announceWeatherUpdate(ctx, weather.getDefaultLocation().isDefault);
		}

		@Override
		public void onError(Context ctx, double latitude, double longitude) {
			L.e("There was a problem getting weather");
			getWeatherFromAlternateWeatherService(ctx, latitude, longitude);
		}
	};
    
    /**
     * Last accepted device position; new readings are compared against it to decide whether the
     * user moved.
     */
    private static Location mLastLocation;
    
    /**
     * Time in ms of the last accepted position; -1 means none, so isWeatherReadyForUpdate returns
     * true as soon as the refresh interval is above zero.
     */
    protected static long mLastTimeLocationUpdated = -1;

	protected static boolean mRunning = false;

	protected static boolean mPaused = false;

	/**
	 * Count of successful responses in the current getWeatherFromSelectedServices batch; it is
	 * reset at the start of every batch.
	 */
	protected static int mPollCounter = 0;

	/**
	 * Alternate-service attempts since the last reset; once it reaches 1, further errors are only
	 * logged until a new location or preferred request sets it back to 0.
	 */
	private static int mAlternateRetries = 0;

    /**
     * Reads the flag written by the location callbacks: true after a position arrives, false after
     * a GPS timeout, a disabled provider or GPS being off; false if never written.
     */
    public static boolean canGetGpsSignal(Context ctx) {
        SharedPrefDataStore prefs = new SharedPrefDataStore(ctx, PREF_NAME_WEATHER_MANAGER);
        return prefs.getBoolean(PREF_KEY_GOT_GPS_SIGNAL, false);
    }

	/**
	 * Prefers a saved location stored under these exact coordinates; failing that, it fills a
	 * blank WeatherLocation from the last manual fields only when the stored last location matches
	 * exactly, and returns its location field.
	 */
	private static String getAccuweatherLocationId(Context ctx, double lat, double lon) {
		WeatherLocation manLoc = getManualLocation(ctx, lat, lon);
		if (manLoc == null) {
			WeatherModelManager mgr = new WeatherModelManager();
			manLoc = new WeatherLocation();
			try {
				// pull a last known location and see if the requested lat/lon
				// values match
				double[] latlon = mgr.getLastLocation();
				double currLat = latlon[0];
				double currLon = latlon[1];
				// Exact double equality holds when the caller passes back the same values that
				// were saved, as the default-location path does after rounding and saving them.
				if (currLat == lat && currLon == lon) {
					manLoc.name = mgr.getLastManualCity();
					manLoc.state = mgr.getLastManualState();
					manLoc.country = mgr.getLastManualCountry();
					manLoc.location = mgr.getLastManualAcLocation();
				}
			} catch (Exception e) {
				ExceptionLogger.log(e);
			}
		}
		return manLoc != null ? manLoc.location : null;
	}

	/**
	 * Targets every listed service at the last current location, so all results are compared
	 * against and saved for that same position.
	 */
	public static void getCurrentWeatherFromSelectedServices(Context ctx,
			ArrayList<WeatherSource> serviceList, WeatherPollListener listener) {
		WeatherModelManager mgr = new WeatherModelManager();
		WeatherLocation loc = mgr.getLastCurrentLocation();
		getWeatherFromSelectedServices(ctx, serviceList, loc, listener);
	}

	/**
	 * Saved locations are keyed by String.valueOf of each coordinate, so a lookup succeeds only
	 * when the doubles print the same as they did when stored.
	 */
	private static WeatherLocation getManualLocation(Context ctx, double lat, double lon) {
		return new WeatherModelManager().getWeatherLocation(String.valueOf(lat),
				String.valueOf(lon));
	}

	/**
	 * Resolves the OpenWeatherMap location from a saved location's name, state and country code.
	 * Otherwise it uses the last manual fields when the stored coordinates match exactly and both
	 * city and country code exist. It returns null if neither applies.
	 */
	private static WeatherLocation getOpenWeatherLocation(Context ctx, double lat, double lon) {
		WeatherLocation manLoc = getManualLocation(ctx, lat, lon);
		WeatherLocation loc = null;

		if (manLoc != null) {
			loc = new OpenWeatherMapLocationModelManager(ctx).getLocation(ctx, manLoc.name, manLoc.state, manLoc.countryCode);
		} else {
			WeatherModelManager mgr = new WeatherModelManager();
			try {
				// pull a last known location and see if the requested lat/lon
				// values match
				double[] latlon = mgr.getLastLocation();
				double currLat = latlon[0];
				double currLon = latlon[1];
				if (currLat == lat && currLon == lon) {
					String city = mgr.getLastManualCity();
					String country = mgr.getLastManualCountryCode();
					String state = mgr.getLastManualState();

					// if the location is good, go ahead and return it
					if (city != null && country != null) {
                        loc = new OpenWeatherMapLocationModelManager(ctx).getLocation(ctx, city, state, country);
					}
				}
			} catch (Exception e) {
				ExceptionLogger.log(e);
			}
		}
		return loc;
	}

	/**
	 * Same lookup order as the OpenWeatherMap variant, but it passes the country name rather than
	 * the country code.
	 */
	private static WeatherLocation getWUndergroundLocation(Context ctx, double lat, double lon) {
		WeatherLocation manLoc = getManualLocation(ctx, lat, lon);
		WeatherLocation loc = null;
		if (manLoc != null) {
			loc = new WUnderGroundLocationModelManager(ctx).getLocation(manLoc.name, manLoc.state,
					manLoc.country);
		} else {
			WeatherModelManager mgr = new WeatherModelManager();
			try {
				// pull a last known location and see if the requested lat/lon
				// values match
				double[] latlon = mgr.getLastLocation();
				double currLat = latlon[0];
				double currLon = latlon[1];
				if (currLat == lat && currLon == lon) {
					String city = mgr.getLastManualCity();
					String state = mgr.getLastManualState();
					String country = mgr.getLastManualCountry();

					// if the location is good, go ahead and return it
					if (city != null && country != null) {
						loc = new WUnderGroundLocationModelManager(ctx).getLocation(city, state,
								country);
					}
				}
			} catch (Exception e) {
				ExceptionLogger.log(e);
			}
		}

		return loc;
	}

	public static void getWeather(Context ctx, WeatherLocation loc) {
		getWeather(ctx, loc, null);
	}

	/**
	 * Wraps the caller's listener so the result is saved under loc rather than as default weather;
	 * errors go only to the caller, with no alternate-service attempt.
	 */
	public static void getWeather(Context ctx, WeatherLocation loc, WeatherRequestListener listener) {
    	WeatherSource source = WeatherPrefsUtil.getSelectedWeatherSource();
    	LocationWeatherRequestListener locListener = new LocationWeatherRequestListener(ctx, loc, listener);
		getWeatherFromWeatherService(ctx, source, loc.getLatitude(), loc.getLongitude(), locListener);
	}

	/**
	 * Looks up the WeatherBug location using the stringified coordinates.
	 */
	private static WeatherLocation getWeatherBugLocation(Context ctx, double lat, double lon) {
		return new WeatherBugLocationModelManager(ctx).getWeatherBugLocation(String.valueOf(lat),
				String.valueOf(lon));
	}

    /**
     * Requests weather for a fixed coordinate pair so a first result can be cached quickly, then
     * forces a full refresh for the real default location whether that request succeeds or fails.
     */
    public static void getWeatherFirstTime(final Context ctx) {
        getWeatherFromWeatherService(ctx, WeatherPrefsUtil.getSelectedWeatherSource(), 37.38, -122.08, new WeatherRequestListener() {
            @Override
            public void onComplete(final Context ctx, Weather weather) {
                mWeatherListener.onComplete(ctx, weather);
                // Posts the refresh to the main looper so the Handlers created inside it are bound
                // to a thread that has a Looper; the error path instead calls it directly on the
                // delivering thread.
                Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// make the call up on the UI thread
						refreshWeatherForDefaultLocation(ctx);
					}
				});

            }
            @Override
            public void onError(Context ctx, double latitude, double longitude) {
                refreshWeatherForDefaultLocation(ctx);
            }
        });
    }

    public static void getWeatherForDefaultLocation(Context ctx) {
        // Not a forced weather refresh, but it does start a new position search when GPS use is
        // enabled.
        getWeatherForDefaultLocation(ctx, false, true);
    }

    public static void getWeatherForDefaultLocation(Context ctx, double lat, double lon) {
        // Skips any position search; the coordinates are validated, and saved or replaced, in
        // getWeatherFromPreferredWeatherService.
        getWeatherFromPreferredWeatherService(ctx, lat, lon, mWeatherListener);
    }

    /**
     * Accepts a device position, records it and its time, and rounds each coordinate to three
     * decimals before saving. For example, 37.38749 becomes 37.387 and -122.0816 becomes -122.082.
     * If parsing fails, the raw values are kept.
     */
    protected static void getWeatherForDefaultLocation(Context ctx, Location location) {
        mAlternateRetries = 0;
        mLastLocation = location;
        mLastTimeLocationUpdated = (new Date()).getTime();
        WeatherModelManager mgr = new WeatherModelManager();
        double defLat = location.getLatitude();
        double defLon = location.getLongitude();
        L.d("getWeatherFromPreferredWeatherService --> \n got lat/lon - lat: %s/lon: %s", defLat, defLon);
        try {
            // Locale.ENGLISH makes the formatted string use a dot, which Double.parseDouble
            // requires.
            defLat = Double.parseDouble(String.format(Locale.ENGLISH, "%.3f", defLat).replaceAll(",", "."));
            defLon = Double.parseDouble(String.format(Locale.ENGLISH, "%.3f", defLon).replaceAll(",", "."));
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        L.d("got lat/lon - %s/%s ", defLat, defLon);
        //update the location if it has changed.
        if (Util.isLatitudeValid(defLat) && Util.isLongitudeValid(defLon)) {
            mgr.saveLastLocation(defLat, defLon);
        } else {
            // Invalid coordinates are replaced by the stored pair; the call below validates and
            // saves them again.
            double[] latlon = mgr.getLastLocation();
            defLat = latlon[0];
            defLon = latlon[1];
        }

        getWeatherForDefaultLocation(ctx, defLat, defLon);
    }
    
	/**
	 * Main position search. Play services is tried first and returns early. Otherwise, while
	 * online and with GPS use enabled and forced, it registers a one-shot listener, asks the
	 * network provider, moves to GPS after NETWORK_LOCATION_TIMEOUT, and falls back to cached
	 * positions after GPS_LOCATION_TIMEOUT.
	 */
	protected static void getWeatherForDefaultLocation(final Context ctx,
			final boolean forceWeatherRefresh, final int retries, final boolean forceLocationUpdate)
			throws Exception 
	{
		L.d("(mPlayServicesLocationProvider != null): %s", (mPlayServicesLocationProvider != null));
		
		// If the Play provider throws, control continues into the LocationManager path below
		// instead of returning.
		if (mPlayServicesLocationProvider != null) 
		{
			try {
				mPlayServicesLocationProvider.updateLocation(ctx, forceWeatherRefresh, retries, forceLocationUpdate);
				return;
			} catch (Exception e) {
				L.e();
				ExceptionLogger.log(e);
			}
		}

		L.d("getWetaherData - location by GPS and network locations");
		// init can disconnect and null the Play provider when the preference is off, and it
		// creates the service clients used later.
		init(ctx);

		final SharedPrefDataStore prefs = new SharedPrefDataStore(ctx, PREF_NAME_WEATHER_MANAGER);
		// The sunrise/sunset alarm is rescheduled before the network check, so it runs even when
		// offline.
		setSunriseOrSunsetAlarm(ctx);
		final WeatherModelManager wmm = new WeatherModelManager();
		// See if we have a valid internet connection
		if (Util.isNetworkAvailable(ctx)) {
            final boolean autoLocate = WeatherPrefsUtil.getWeatherEnableGPS();
			// make sure network location sniffing is cleared up before moving
			// on
			if (mLocationService != null && mLocationListener != null) {
				mLocationService.removeUpdates(mLocationListener);
				mLocationListener = null;
				mLocationService = null;
			}
			// We want geopositioning
			if (autoLocate && (forceLocationUpdate)) {
				L.d("Searching for location");
				mLocationListener = new LocationListener() {
					@Override
					public void onLocationChanged(final Location location) {

						// Moves saving and service requests off the location callback onto a new
						// thread.
						new Thread() {
							@Override
							public void run() {
								L.d();
								// Stops further updates and cancels both timeouts, so the first
								// position wins and no fallback fires afterwards.
								killLocationService();
								if (mNetworkTimeoutHandler != null) {
									mNetworkTimeoutHandler.removeCallbacks(mOnNetworkTimeoutRunnable);
								}
								if (mGpsTimeoutHandler != null) {
									mGpsTimeoutHandler.removeCallbacks(mOnGpsTimeoutRunnable);
								}

                                int updateThreshold = 1000;

                                // True when there is no previous position or either coordinate
                                // differs after rounding to thousandths. For example, 37.3871 and
                                // 37.3869 both give 37387, so no move is seen, while 37.3880 gives
                                // 37388, which counts as moved.
                                boolean locationUpdated = (mLastLocation != null && (Math.round(location.getLatitude() * updateThreshold) == Math.round(mLastLocation.getLatitude() * updateThreshold)) && (Math.round(location.getLongitude() * updateThreshold) == Math.round(mLastLocation.getLongitude() * updateThreshold))) ? false : true;

								// we got locations from one of the geo
								// providers, ensure that we want to schedule
								// the weather update
								if (isWeatherReadyForUpdate(ctx) || locationUpdated || forceWeatherRefresh) {
									// good to go, save the lastLocation to the
									// model and call getWeather
									if (autoLocate) {
										// Stores the coordinates as the last manual location with
										// null name fields, so later exact-match lookups find no
										// city.
										wmm.saveLastManualLocation(null, null, null, null, null,
												String.valueOf(location.getLatitude()),
												String.valueOf(location.getLongitude()));
									}

									getWeatherForDefaultLocation(ctx, location);
								}
								prefs.putBoolean(PREF_KEY_GOT_GPS_SIGNAL, true);
							}
						}.start();
					}

					@Override
					public void onProviderDisabled(String provider) {
						L.d();
						killLocationService();
						prefs.putBoolean(PREF_KEY_GOT_GPS_SIGNAL, false);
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

				// Fast path: only when no weather is cached, the network provider's last known
				// position is used at once. The assignment into mLastLocation happens inside the
				// condition, and a zero latitude or longitude rejects it.
				mLocationService = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
				// Check to see if we have any coordinates already saved to do
				// fast weather updates
				if (wmm.getCurrentWeather() == null
						&& (mLastLocation = mLocationService
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)) != null
						&& (mLastLocation.getLatitude() != 0 && mLastLocation.getLongitude() != 0)) {

					getWeatherForDefaultLocation(ctx, mLastLocation);
					prefs.putBoolean(PREF_KEY_GOT_GPS_SIGNAL, true);
				}

				if (mOnGpsTimeoutRunnable == null) {
					mOnGpsTimeoutRunnable = new Runnable() {
						@Override
						public void run() {
							L.d();
							killLocationService();
							// With MAX_LOCATION_RETRIES at 0, this branch is never taken. The
							// order then is: GPS last known, then the stored pair if both values
							// are non-zero, then a toast only if nothing is cached. The flag is
							// set false on every path.
							if (retries < MAX_LOCATION_RETRIES) {
								try {
									getWeatherForDefaultLocation(ctx, forceWeatherRefresh,
											retries + 1, forceLocationUpdate);
								} catch (Exception e) {
									ExceptionLogger.log(e);
								}
							} else {
								mLocationService = (LocationManager) ctx
										.getSystemService(Context.LOCATION_SERVICE);
								Location location = mLocationService
										.getLastKnownLocation(LocationManager.GPS_PROVIDER);

								if (location != null) {
									L.d("Using lastKnown location to get weather - location.getLatitude(): %s / location.getLongitude(): %s", location.getLatitude(), location.getLongitude());
									WeatherSource source = WeatherPrefsUtil.getSelectedWeatherSource();
									// The last known GPS position goes straight to the selected
									// service, without rounding, saving or resetting
									// mAlternateRetries.
									getWeatherFromWeatherService(ctx, source, location.getLatitude(), location.getLongitude(), mWeatherListener);
								} else {
									double[] latlon = wmm.getLastLocation();
									double lat = latlon[0];
									double lon = latlon[1];
									// Can't get location from GPS, log error and
									// return last location
									if (lat != 0 && lon != 0) {
										L.d("Using last location to get weather - lat: %s / lon: %s", lat, lon);
										getWeatherForDefaultLocation(ctx, lat, lon);
									} else {
										if (!wmm.hasWeatherInCache(ctx)) {
											Util.makeToast(ctx, R.string.error_location,
													Toast.LENGTH_LONG);
										}
									}
								}
							}

							prefs.putBoolean(PREF_KEY_GOT_GPS_SIGNAL, false);
						}
					};
				}

				if (mOnNetworkTimeoutRunnable == null) {
					mOnNetworkTimeoutRunnable = new Runnable() {
						@Override
						public void run() {
                            long currTime = (new Date()).getTime();
							// Moves to GPS only if an update is due or forced and the last
							// accepted position is older than the scaled timeout. For example,
							// with retries 0 and a position accepted 4000 ms ago, 4000 is below
							// 6000, so nothing happens and no fallback runs.
							if ((isWeatherReadyForUpdate(ctx) || forceWeatherRefresh)
									&& ((mLastTimeLocationUpdated + (NETWORK_LOCATION_TIMEOUT * (retries + 1))) < currTime)) {
								L.d("Requesting location updates from GPS provider");
								killLocationService();

								// Under the no-GPS preference, the GPS timeout body runs
								// immediately, going straight to the cached fallbacks.
								if (PrefsUtil.isNoGPS(ctx)) {
									L.d("Skipping because of battery pref");
									// go ahead and run the next one
									mOnGpsTimeoutRunnable.run();
								} else {
									mLocationService = (LocationManager) ctx
											.getSystemService(Context.LOCATION_SERVICE);

									try {
										wmm.saveLastLocationRequestTime();
										L.d("requestLocationUpdates via GPS");
										// Zero minimum time and distance asks for every update;
										// the listener unregisters after the first one.
										mLocationService.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
												0F, mLocationListener);
									} catch (Exception e) {
										// No gps provider, just log this
										ExceptionLogger.log("no gps provider");
										ExceptionLogger.log(e);
									}

		
									// Remove any stale callbacks
									if (mGpsTimeoutHandler != null) {
										mGpsTimeoutHandler.removeCallbacks(mOnGpsTimeoutRunnable);
										mGpsTimeoutHandler = null;
									}
									mGpsTimeoutHandler = new Handler();
									L.d("post handler $gpsTimeout: %s",
											GPS_LOCATION_TIMEOUT * (retries + 1));
									mGpsTimeoutHandler.postDelayed(mOnGpsTimeoutRunnable,
											GPS_LOCATION_TIMEOUT * (retries + 1));
								}
							}
						}
					};
				}

				// Cancels a network timeout left pending by an earlier search before posting a new
				// one.
				if (mNetworkTimeoutHandler != null) {
					mNetworkTimeoutHandler.removeCallbacks(mOnNetworkTimeoutRunnable);
					mNetworkTimeoutHandler = null;
				}

				// See if we have a network location provider available
				mNetworkTimeoutHandler = new Handler(Looper.getMainLooper());
				// A null provider list shows the no-location-service toast. With a network
				// provider, it requests updates and posts the timeout; if that request throws, no
				// timeout is posted and GPS is never tried. Without one, it goes straight to the
				// GPS step.
				List<String> providers = mLocationService.getAllProviders();
				boolean hasNetworkLocationProvider = false;
				if (providers != null) {
					for (String provider : providers) {
						if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
							hasNetworkLocationProvider = true;
							break;
						}
					}

					if (hasNetworkLocationProvider) {
						L.d("Requesting location update from network provider");
						try {
							wmm.saveLastLocationRequestTime();
							mLocationService.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
									0, 0F, mLocationListener);
							mNetworkTimeoutHandler.postDelayed(mOnNetworkTimeoutRunnable,
									NETWORK_LOCATION_TIMEOUT * (retries + 1));
						} catch (Exception e) {
							ExceptionLogger.log(e);
						}
					} else {
						// No network location provider, go straight on to GPS
						mOnNetworkTimeoutRunnable.run();
					}
				} else {
					Util.makeToast(ctx, R.string.error_no_lbs, Toast.LENGTH_LONG);
				}
			} else {
				// GPS is turned off, just try to pull cached location
				updateLastSavedLocation(ctx);
				prefs.putBoolean(PREF_KEY_GOT_GPS_SIGNAL, false);
			}
		} else {
			L.w("Can't get weather because network isn't available");
		}
	}

    /**
     * Starts at retry 0 and logs any exception instead of propagating it.
     */
    public static void getWeatherForDefaultLocation(Context ctx, boolean force, boolean forceLocationUpdate) {
    	try {
			getWeatherForDefaultLocation(ctx, force, 0, forceLocationUpdate);
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
    }

	/**
	 * One fallback per cycle: WUnderground unless it is already the selected source, in which case
	 * AccuWeather. Results and errors return through mWeatherListener, and the counter increment
	 * after dispatch stops a second attempt.
	 */
	private static void getWeatherFromAlternateWeatherService(final Context ctx,
			final double latitude, final double longitude) {

		if (mAlternateRetries > 0) {
			L.e("Could not get weather, max retries met for: %s", WeatherPrefsUtil.getWeatherSourceCode());
		} else {
			init(ctx);

			// If NOT using one of these services already ... try them
			if (!WeatherSource.WUnderground
					.equals(WeatherPrefsUtil.getSelectedWeatherSource())) {
				WeatherLocation wundLoc = getWUndergroundLocation(ctx, latitude, longitude);
				WeatherLocation manLoc = getManualLocation(ctx, latitude, longitude);
				WeatherRequestListener listener = mWeatherListener;
				mWUnderground.getWeatherData(ctx, latitude, longitude, wundLoc, manLoc, listener);
			} else {
				mAccuweather.getWeather(ctx, latitude, longitude,
						getAccuweatherLocationId(ctx, latitude, longitude), mWeatherListener);
			}

            mAlternateRetries++;
        }
    }

    /**
     * Resets the alternate counter, saves valid coordinates or substitutes the stored pair, then
     * asks the selected source.
     */
    protected static void getWeatherFromPreferredWeatherService(Context ctx, double lat, double lon, WeatherRequestListener listener) {
        mAlternateRetries = 0;
        double latitude = lat;
        double longitude = lon;

        WeatherModelManager mgr = new WeatherModelManager();

        if (Util.isLatitudeValid(latitude) && Util.isLongitudeValid(longitude)) {
            mgr.saveLastLocation(latitude, longitude);
        } else {
            double[] latlon = mgr.getLastLocation();
            latitude = latlon[0];
            longitude = latlon[1];
        }

        WeatherSource source = WeatherPrefsUtil.getSelectedWeatherSource();
        getWeatherFromWeatherService(ctx, source, latitude, longitude, listener);
    }

	public static void getWeatherFromSelectedServices(final Context ctx,
			final ArrayList<WeatherSource> serviceList, final WeatherLocation location,
			final WeatherPollListener listener) {

		// The counter is shared by all listeners in the batch. Only successes increment it, so if
		// any service fails, the poll listener's onComplete is never called for that batch.
		mPollCounter = 0;
		for (WeatherSource weatherSrc : serviceList) {
			WeatherRequestListener requestListener = new WeatherRequestListener() {
				@Override
				public void onError(Context ctx, double lat, double lon) {
					if (listener != null) {
						listener.onError(ctx, location);
					}
				}

				@Override
				public void onComplete(Context ctx, Weather weather) {
					WeatherModelManager mgr = new WeatherModelManager();
					WeatherLocation loc = mgr.getLastCurrentLocation();
					double currLat = loc.getLatitude();
					double currLon = loc.getLongitude();

					// test to see if the location is the currently set
					// if so, set the currWeather to the result
					if (location.getLatitude() == currLat && location.getLongitude() == currLon) {
						mgr.saveCurrentWeather(weather);
					} else {
						mgr.saveCurrentWeather(location, weather);
					}
					mPollCounter++;
					if (listener != null) {
						listener.onUpdate(ctx, weather);
						if (mPollCounter == serviceList.size()) {
							listener.onComplete(ctx);
						}
					}
				}
			};
			getWeatherFromWeatherService(ctx, weatherSrc, location.getLatitude(),
					location.getLongitude(), requestListener);
		}
	}

	/**
	 * Dispatches by source, building each service's location inputs first. A source matching none
	 * of the four constants does nothing, and the listener is never called.
	 */
	public static void getWeatherFromWeatherService(Context ctx, WeatherSource source,
			double latitude, double longitude, WeatherRequestListener listener) {

		L.d("getting weather from preferred service :%s, %s", latitude, longitude);
		init(ctx);

		if (WeatherSource.WeatherBug.equals(source)) {
			WeatherLocation wbLoc = getWeatherBugLocation(ctx, latitude, longitude);
			WeatherLocation manLoc = getManualLocation(ctx, latitude, longitude);
			mWeatherBug.getWeather(ctx, latitude, longitude, wbLoc, manLoc, listener);
		} else if (WeatherSource.AccuWeather.equals(source)) {
			mAccuweather.getWeather(ctx, latitude, longitude, getAccuweatherLocationId(ctx, latitude, longitude), listener);
		} else if (WeatherSource.WUnderground.equals(source)) {
			WeatherLocation wundLoc = getWUndergroundLocation(ctx, latitude, longitude);
			WeatherLocation manLoc = getManualLocation(ctx, latitude, longitude);
			mWUnderground.getWeatherData(ctx, latitude, longitude, wundLoc, manLoc, listener);
        } else if (WeatherSource.OpenWeather.equals(source)) {
            WeatherLocation loc = getOpenWeatherLocation(ctx, latitude, longitude);
            WeatherLocation manLoc = getManualLocation(ctx, latitude, longitude);
            mOpenWeather.getWeather(ctx, latitude, longitude, loc, manLoc, listener);
        }
    }

	/**
	 * Each client is created once and reused. The Play provider is re-evaluated on every call, so
	 * turning the preference off disconnects it at the next init.
	 */
	public static void init(Context ctx) {

		if (mWeatherBug == null) {
			mWeatherBug = new WeatherBug();
		}
		if (mAccuweather == null) {
			mAccuweather = new NewAccuweather();
		}
		if (mWUnderground == null) {
			mWUnderground = new WUnderGround();
		}
        if (mOpenWeather == null) {
            mOpenWeather = new OpenWeatherMap();
        }
		// try using the FusedLocationProvider
		boolean enabled = WeatherPrefsUtil.isPlayLocationProviderEnabled();
		if (enabled && PlayServicesLocationProvider.isAvailable(ctx)) {
			L.d("Starting WeatherManager with play location service");
			if (mPlayServicesLocationProvider == null) {
				mPlayServicesLocationProvider = new PlayServicesLocationProvider(ctx);
			}
		} else {
			if (mPlayServicesLocationProvider != null) {
				mPlayServicesLocationProvider.disconnect();
			}
			mPlayServicesLocationProvider = null;
		}
	}

	public static boolean isRunning() {
		return mRunning;
	}

	/**
	 * For example, with a 30-minute interval and the last update at T, this is ready once now
	 * passes T + 1,800,000 - 60,000, that is 29 minutes after T. An interval of 0 or less is never
	 * ready.
	 */
	public static boolean isWeatherReadyForUpdate(Context ctx) {
		long currTime = (new Date()).getTime();
		int interval = WeatherPrefsUtil.getWeatherRefreshInterval();
		// ready one minute before the refresh interval has fully passed
		return interval > 0
				&& ((mLastTimeLocationUpdated + (interval * 60 * 1000) - 60000L) < currTime);
	}

	/**
	 * Clears only the manager and keeps mLocationListener, so the network timeout can register the
	 * same listener for GPS.
	 */
	private static void killLocationService() {
		L.d();
		if (mLocationService != null && mLocationListener != null) {
			L.d("Removed update listener");
			mLocationService.removeUpdates(mLocationListener);
		}
		mLocationService = null;
	}

	/**
	 * stop clears mPaused, so the flag must be set afterwards; setAlarm reads it to decide whether
	 * to request an update right away.
	 */
	public static void pause(Context ctx) {
		stop(ctx);
		mPaused = true;
	}

	/**
	 * Checks the cache on a background thread and posts the first-time request to the main looper
	 * only when the cache is empty.
	 */
	public static void populateCache(final Context ctx) {
		L.d();
		new Thread() {
			@Override
			public void run() {
				WeatherModelManager mgr = new WeatherModelManager();
				if (!mgr.hasWeatherInCache(ctx)) {
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// make the call up on the UI thread
							getWeatherFirstTime(ctx);
						}
					});
				}
			}
		}.start();
	}

	public static void refreshWeatherForDefaultLocation(Context ctx) {
		getWeatherForDefaultLocation(ctx, true, true);
	}

	/**
	 * Resetting the timestamp to -1 makes the next readiness check pass. The old alarm is
	 * cancelled, then a repeating one first fires one interval from now; for example, a 15-minute
	 * interval gives 900000 ms. When paused, cached weather older than one interval triggers an
	 * immediate broadcast.
	 */
	public static void setAlarm(Context ctx) {
		L.d();
		mLastTimeLocationUpdated = -1;
		int interval = WeatherPrefsUtil.getWeatherRefreshInterval();
		Intent myIntent = new Intent(ATTEMPT_WEATHER_UPDATE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, myIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		if (interval > 0) {
			L.d("setting repeating alarm:%s interval:%s", mPaused, interval);
			alarmManager.setRepeating(1, (System.currentTimeMillis() + ((interval) * 60 * 1000)),
					interval * 60 * 1000, pendingIntent);

			if (mPaused) {
				// if we were paused, then restart the weather alarm and exit
				// out ? If more than the $interval has passed, then make a
				// Intent to query for info right away
				WeatherModelManager mgr = new WeatherModelManager();
				Weather weather = mgr.getCurrentWeather();
				long currentTime = (new Date()).getTime();
				if (weather != null
						&& (weather.lastUpdated.getTime() + (interval * 60 * 1000) < currentTime)) {
					// start the service
					Util.announceIntent(ctx, WeatherManager.ATTEMPT_WEATHER_UPDATE);
				}
				mPaused = false;
			}
		}
	}
	
	/**
	 * Resets the sunrise/sunset alarm based on the current day's weather
	 */
	protected static void setSunriseOrSunsetAlarm(Context ctx) {
		// Parses today's sunrise and sunset and targets whichever comes next plus the buffer. For
		// example, with sunrise at S and the time now S + 10 min, the alarm is set for S + 15 min.
		// Once both buffered times have passed, no alarm is set, and an interval of 0 still
		// qualifies.
		WeatherModelManager mgr = new WeatherModelManager();
		Weather weather = mgr.getCurrentWeather();
		if (weather != null && weather.current != null) {
			// Set the sunrise/sunset alarm if the weather is current
			int refreshInterval = WeatherPrefsUtil.getWeatherRefreshInterval();
			if (refreshInterval >= 0) {
				long nextWeatherRefreshTime = System.currentTimeMillis()
						+ (refreshInterval * 60 * 1000);

				long currentTime = (new Date()).getTime();
				Date sunrise = DateTimeUtil.getDateFromTimeString(weather.current.sunrise);
				Date sunset = DateTimeUtil.getDateFromTimeString(weather.current.sunset);
				Intent myIntent = new Intent(WeatherManager.SUNRISE_SUNSET_CHANGE);

				PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, myIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
				if (sunrise != null && currentTime < (sunrise.getTime() + (1000 * 60 * SUNSET_SUNRISE_BUFFER))) {
					// The alarm needs to be set on the sunrise time
					alarmManager.set(1, (sunrise.getTime() + (1000 * 60 * SUNSET_SUNRISE_BUFFER)),
							pendingIntent);
				} else if (sunset != null && currentTime < (sunset.getTime() + (1000 * 60 * SUNSET_SUNRISE_BUFFER))) {
					// The alarm needs to be set on the sunset time
					alarmManager.set(1, (sunset.getTime() + (1000 * 60 * SUNSET_SUNRISE_BUFFER)),
							pendingIntent);
				}
			}
		}
	}

    /**
     * setAlarm runs first so the timestamp is reset before the immediate ATTEMPT_WEATHER_UPDATE
     * broadcast.
     */
    public static void start(Context ctx) {
        L.d();
        init(ctx);
        setAlarm(ctx);
        Util.announceAlarmIntent(ctx, ATTEMPT_WEATHER_UPDATE);
        mRunning = true;
    }

    public static void stop(Context ctx) {
        L.d();
        Intent myIntent = new Intent(ATTEMPT_WEATHER_UPDATE);
        // Builds a matching PendingIntent for the same action so cancel removes the repeating
        // alarm; it also disconnects the Play provider, which the next init recreates.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        mRunning = false;
        mPaused = false;

        if (mPlayServicesLocationProvider != null) {
            mPlayServicesLocationProvider.disconnect();
            mPlayServicesLocationProvider = null;
        }
    }

	/**
	 * Uses the stored pair only when both values are non-zero; otherwise it just logs a warning
	 * and makes no request.
	 */
	public static void updateLastSavedLocation(Context ctx) {
		WeatherModelManager mgr = new WeatherModelManager();
		double[] latlon = mgr.getLastLocation();
		double lat = latlon[0];
		double lon = latlon[1];
		// Can't get location from GPS, return last location if it exists
		if (lat != 0 && lon != 0) {
			L.d("Using last location to get weather - lat: %s / lon: %s", lat, lon);
			getWeatherForDefaultLocation(ctx, lat, lon);
		} else {
			L.w("Can't get weather. GPS is off and there is no saved location.");
		}
	}

	/**
	 * Saves results under the given location instead of as default weather and forwards them to
	 * the wrapped listener. It announces using the constructor's ctx rather than the callback's.
	 * Errors are only forwarded, with no alternate service.
	 */
	private static class LocationWeatherRequestListener implements WeatherRequestListener {
		private Context ctx;
		private WeatherLocation location;
		private WeatherRequestListener listener;

		public LocationWeatherRequestListener(Context ctx, WeatherLocation location,
				WeatherRequestListener listener) {
			this.ctx = ctx;
			this.location = location;
			this.listener = listener;
		}

		@Override
		public void onComplete(final Context ctx2, final Weather weather) {
			L.d("Successfully got weather from - weather.getAbbreviatedServiceName(): %s, weather.current.temp: %s and weather.current.description: %s in weather.city: %s",
					weather.getAbbreviatedServiceName(), weather.current.temp,
					weather.current.description, weather.city);

			WeatherModelManager mgr = new WeatherModelManager();
			mgr.saveCurrentWeather(location, weather);
            if (listener != null) {
                listener.onComplete(ctx2, weather);
            }
            L.d("LocationWeatherRequestListener - Added location");
            WeatherUtil.announceWeatherUpdate(ctx, location);
        }

        @Override
        public void onError(Context ctx, double latitude, double longitude) {
            if (listener != null) {
                listener.onError(ctx, latitude, longitude);
            }
        }
	}
}
