/*
 * Keeps Weather Underground locations under their own preference key through the base manager, and
 * finds a saved one by name, state and country.
 */
package dorrarix.weather.wunderground;

import android.content.Context;

import dorrarix.weather.WeatherLocationModelManager;
import dorrarix.weather.model.WeatherLocation;

public class WUnderGroundLocationModelManager extends WeatherLocationModelManager{
	private static String PREF_KEY = "WULocation";
	
	public WUnderGroundLocationModelManager(Context context) {
		super(context, PREF_KEY);
	}
	
	public WeatherLocation getLocation(String name, String state, String country){
		WeatherLocation l = null;
        for (WeatherLocation lt : getAllLocations()){	//look for duplicates
        	// Name and country match ignoring case. State must match exactly only when both sides
        	// have a non-empty state. The first match is returned, or null.
        	boolean stm = true; //some locations do not have states where others do
        	if (lt.state != null && lt.state.length() > 0 && state != null && state.length() > 0)
        		stm = (lt.state.equals(state));
			if (lt.name.equalsIgnoreCase(name) && lt.country.equalsIgnoreCase(country) && stm){
    			l = lt;
    			break;
    		}				
        }
        
        return l;
	}
}
