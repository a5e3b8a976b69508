package dorrarix.weather;

import android.content.Context;

import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.weather.constant.WeatherConstant;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.WeatherLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the locations a weather service has resolved, one list per service. The list lives in the
 * "weather" preferences under the key the subclass passes in, as serialized locations joined by
 * "#".
 */
public class WeatherLocationModelManager implements WeatherConstant {

	/**
	 * Reports the result of a location lookup at a weather service.
	 */
	public interface WLocationListener {
		/**
		 * Called when the service answered; location is null when nothing matched.
		 */
		void onComplete(WeatherLocation location, WeatherSource weatherSource);

		void onFailure();
	}

	protected SharedPrefDataStore mDataStore;

	protected String mPrefKey;

	/**
	 * The key selects the list of one service, while all services share the PREF_NAME_WEATHER
	 * preferences.
	 */
	public WeatherLocationModelManager(Context context, String prefKey) {
		mDataStore = new SharedPrefDataStore(context, PREF_NAME_WEATHER);
		mPrefKey = prefKey;
	}

	public List<WeatherLocation> getAllLocations() {
		List<WeatherLocation> list = new ArrayList<WeatherLocation>();
		// Entries for which WeatherLocation.getInstance returns null are skipped, so they do not
		// fail the whole list.
		String data = mDataStore.getString(mPrefKey, DEFAULT_VALUE);
		if (data.length() > 0) {
			for (String loc : data.split(PREF_LOCATION_SEPERATOR)) {
				WeatherLocation location = WeatherLocation.getInstance(loc);
				if (location != null) {
					list.add(location);
				}
			}
		}
		return list;
	}

	/**
	 * Replaces the stored entry for the same place, found by getIndex, or appends the location.
	 */
	public void addWeatherLocation(Context ctx, WeatherLocation location) {
		L.d();
		if (location != null) {
			List<WeatherLocation> locations = getAllLocations();
			int index = getIndex(locations, location);
			if (index >= 0) {
				// Replacing the entry in place keeps its position in the list.
				locations.set(index, location);
			} else {
				locations.add(location);
			}
			save(locations);
		}
	}

	/**
	 * Returns the position of the stored entry for the same place (name, state and country as
	 * WeatherLocation.equals compares them), or -1.
	 */
	protected int getIndex(List<WeatherLocation> locations, WeatherLocation location) {
		for (int i = 0; i < locations.size(); i++) {
			if (locations.get(i).equals(location)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Countries match when they are equal ignoring case, or when either side has none. The
	 * callers pass the two values in either order.
	 */
	public boolean isCountryMatched(String country1, String country2) {
		return isMatched(country1, country2);
	}

	/**
	 * States match when they are equal ignoring case, or when either side has none, since some
	 * places have no state.
	 */
	public boolean isStateMatched(String state1, String state2) {
		return isMatched(state1, state2);
	}

	private boolean isMatched(String value1, String value2) {
		// A value that is null, empty or only whitespace matches anything. So null matches "US"
		// and " us " matches "US", but "US" does not match "CA".
		if (value1 == null || value2 == null || value1.trim().length() == 0 || value2.trim().length() == 0) {
			return true;
		}
		return value1.trim().equalsIgnoreCase(value2.trim());
	}

	private void save(List<WeatherLocation> locations) {
		StringBuilder sb = new StringBuilder();
		// The separator goes only between entries, with none at the end.
		for (int i = 0; i < locations.size(); i++) {
			sb.append(locations.get(i).serialize());
			if (i < locations.size() - 1) {
				sb.append(PREF_LOCATION_SEPERATOR);
			}
		}
		mDataStore.putString(mPrefKey, sb.toString());
	}
}
