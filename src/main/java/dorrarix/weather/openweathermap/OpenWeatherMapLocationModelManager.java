/*
 * Stores OpenWeatherMap locations as one preference string under its own key, on top of the shared
 * location manager. addWeatherLocation appends serialized entries, getIndex matches by name and
 * country code, and getLocation searches the stored entries by city, state and country code.
 */
package dorrarix.weather.openweathermap;

import android.content.Context;

import dorrarix.util.L;
import dorrarix.weather.WeatherLocationModelManager;
import dorrarix.weather.model.WeatherLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OpenWeatherMapLocationModelManager extends WeatherLocationModelManager {
	
	/**
	 * Passed to the superclass and also used directly in addWeatherLocation.
	 */
	private static String PREF_KEY = "OWLocation";
	
	public OpenWeatherMapLocationModelManager(Context ctx) {
		super(ctx, PREF_KEY);
	}

	@Override
	public void addWeatherLocation(Context ctx, WeatherLocation location) {
		L.d();
		// Entries without a name or country code are skipped; there is no duplicate check, so
		// adding the same location twice stores it twice, joined by '#'.
		if (location != null && location.name != null && location.countryCode != null) {
			String data = mDataStore.getString(PREF_KEY, "");
			if (data.length() > 0) {
				data = data + "#";
			}
			mDataStore.putString(PREF_KEY, data + location.serialize());
		}
	}
	
	@Override
	protected int getIndex(List<WeatherLocation> locations, WeatherLocation location) {
		// -1 when nothing matches; the first match wins.
		int index = -1;

		for (int i = 0; i < locations.size(); i++) {
			WeatherLocation loc = locations.get(i);
			// An entry with no country code never matches a query, so it is skipped.
			if (loc.countryCode != null
					&& (loc.name.equalsIgnoreCase(location.name) && loc.countryCode.equals(location.countryCode))) {
				index = i;
				break;
			}
		}
		return index;
	}

	public WeatherLocation getLocation(Context ctx, String city, String state, String cc) {
		WeatherLocation location;
		ArrayList<WeatherLocation> invalidList = new ArrayList<WeatherLocation>();
		List<WeatherLocation> locations = getAllLocations();
		Iterator<WeatherLocation> iterator = locations.iterator();
		while (iterator.hasNext()) {
			location = iterator.next();
			L.d("Location :%s", location.toString());

            // Entries lacking a country code or state can never match; they are gathered in
            // invalidList, which is only logged.
            if(location.countryCode == null || location.state == null || location.state.length() == 0)
            {
            	invalidList.add(location);
            }
            else
            {
				// City is compared ignoring case, country and state exactly; a null state argument
				// matches nothing.
				if (location.name.equalsIgnoreCase(city) && location.countryCode != null
						&& location.countryCode.equals(cc) && state != null
						&& location.state.equals(state)) {
					return location;
				}
            }
		}
		
		for(WeatherLocation locTemp : invalidList)
		{
			L.d("Delete location :%s", locTemp.toString());
		}
		
		return null;
	}
	
}
