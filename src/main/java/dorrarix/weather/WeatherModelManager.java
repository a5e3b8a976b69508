/*
 * Keeps the user's saved weather locations and the last fetched weather for each location and each
 * weather source. Saved locations are stored as one "#"-joined string of serialized entries under
 * the "locations" key. Weather is stored as JSON under "weather-default-<source>" for the current
 * location and "weather-<location hash>-<source>" for saved ones. Two static maps sit in front of
 * those preferences, are shared by every instance and are accessed inside blocks synchronized on
 * the class. Reads try the map and then preferences, saves write to both, and the dirty-bit
 * setters rewrite stored weather on background threads.
 */
package dorrarix.weather;

import android.content.Context;

import dorrarix.DorrarixAppImpl;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;
import dorrarix.weather.constant.WeatherConstant;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherLocation;
import dorrarix.weather.openweathermap.OpenWeatherMap;
import dorrarix.weather.openweathermap.OpenWeatherMapLocationModelManager;
import dorrarix.weather.wunderground.WUnderGround;
import dorrarix.weather.wunderground.WUnderGroundLocationModelManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WeatherModelManager implements WeatherConstant {

	/**
	 * Static, so each constructor overwrites it and every instance uses the context set by the
	 * most recent one.
	 */
	private static Context mAppCtx;

	/**
	 * Weather for the current location, keyed by source code. It is null until the first
	 * getCurrentWeather(String) call and is reset to null by setCurrentLocationWeatherDirtyBit.
	 */
	private static HashMap<String, Weather> mCurrentWeather;
	/**
	 * Weather for saved locations, keyed first by WeatherLocation.hashCode() and then by service
	 * name. It is created lazily and set to null by setManualLocationDirtyBit, which forces a
	 * reload from preferences.
	 */
	private static HashMap<Integer, HashMap<String, Weather>> mWeatherMap;

	
	private SharedPrefDataStore mDataStore;

	public static int INVALID_WEATHER_SOURCE = -9999;
	
	public WeatherModelManager(){
		mAppCtx = DorrarixAppImpl.getAppContext();
		mDataStore = new SharedPrefDataStore(mAppCtx, "weather");
	}

	public WeatherModelManager(Context ctx){
		// Keeping the application context rather than ctx stops the static field from referencing
		// a shorter-lived context.
		mAppCtx = ctx.getApplicationContext();
		mDataStore = new SharedPrefDataStore(mAppCtx, "weather");
	}
	
	/**
	 * Compares only the latitude and longitude strings; names and other fields are ignored. It
	 * returns true when exactly one list is null, false when both are null, and true when the
	 * sizes differ.
	 */
	public static boolean areLocationsDifferent(List<WeatherLocation> l1,List<WeatherLocation> l2){
		
		if(l1==null && l2!=null || l1!=null && l2==null)
			return true;
		
		if(l1==null && l2==null)
			return false;
		
		if(l1.size() != l2.size()){
			return true;
		}
		
		// Each l1 entry needs some l2 entry with equal coordinates. An entry with a null latitude
		// never matches, so a list holding one is reported as different even when compared with
		// itself.
		for(WeatherLocation loc1 : l1){
			
			boolean foundLoc = false;
			for(WeatherLocation loc2 : l2){
				
				if(loc1.latitude!=null && loc2.latitude!=null && loc1.latitude.equals(loc2.latitude) && loc1.longitude.equals(loc2.longitude)){
					foundLoc = true;
					break;
				}
				
			}
			
			if(!foundLoc){
				return true;
			}
			
		}

		// Reached only when every l1 entry has a coordinate match. The method returns true as soon
		// as any index holds different coordinates in the two lists, so a change of order counts
		// as a difference.
		for(int i=0; i< l1.size(); i++){
			
			WeatherLocation loc1 = l1.get(i);
			WeatherLocation loc2 = l2.get(i);
			if(!(loc1.latitude!=null && loc2.latitude!=null && loc1.latitude.equals(loc2.latitude) && loc1.longitude.equals(loc2.longitude))){
				return true;
			}
				
		}
		
		return false;
		
	}
	
	/**
	 * Appends to the stored string and adds the "#" separator only when that string is already
	 * non-empty. For example "" becomes "A", and "A" becomes "A#B". No check is made for an equal
	 * entry that is already stored.
	 */
	public void addWeatherLocation(WeatherLocation wLocation) {

		L.d("newLocation :%s",wLocation.serialize());
		
		String weatherLocationsInPrefs = mDataStore.getString( "locations","");
		
		if(weatherLocationsInPrefs.length()>0)
			weatherLocationsInPrefs+= "#";
		
		mDataStore.putString( "locations", weatherLocationsInPrefs + wLocation.serialize());
		
	}
	
    /**
     * Compares the given list with the current default location followed by the saved locations,
     * position by position, using equals. A null list or a size mismatch returns true, and any
     * pair where either element is null is skipped.
     */
    public boolean areLocationDifferent(List<WeatherLocation> valuelocationList) {

        List<WeatherLocation> defaultLocationList = getAllLocationsWithDefault();

        if (defaultLocationList == null || valuelocationList == null || defaultLocationList.size()!= valuelocationList.size()) {
            return true;
        }
        
        for (int x = 0; x < defaultLocationList.size(); x++) {
            if (defaultLocationList.get(x)!=null && valuelocationList.get(x)!=null && !defaultLocationList.get(x).equals(valuelocationList.get(x))) {
                return true;
            }
        }
        
        return false;
        
    }

	/**
	 * List.remove relies on WeatherLocation.equals to find the entry. The shortened list is
	 * written back before the weather key is removed.
	 */
	public void deleteWeatherLocation(WeatherLocation wLocation) {

		
		List<WeatherLocation> locationList = getAllLocation();
		
		locationList.remove(wLocation);
		
		update(locationList);
		
		mDataStore.remove("weather-" + wLocation.hashCode());	
		
	}
	
	/**
	 * Builds a new mutable list on every call by parsing each "#"-separated piece with
	 * WeatherLocation.getInstance. The list is empty when nothing is stored, and changing it does
	 * not affect storage until update is called.
	 */
	public List<WeatherLocation> getAllLocation() {

        List<WeatherLocation> list= new ArrayList<WeatherLocation>();

        String weatherLocationsInPrefs = mDataStore.getString( "locations", "");

        if(weatherLocationsInPrefs.length()>0){

            String [] val= weatherLocationsInPrefs.split("#");

            for (String loc : val) {
                list.add(WeatherLocation.getInstance(loc));
            }

        }

        L.d("Current Locations - weatherLocationsInPrefs: %s, list.size(): %s", weatherLocationsInPrefs, list.size());

        return list;

    }

    /**
     * Index 0 always holds the current location, with saved locations following in stored order.
     * Without cached current weather, a placeholder with the localized default name and isDefault
     * set stands in for it.
     */
    public List<WeatherLocation> getAllLocationsWithDefault() {

    	List<WeatherLocation> sortableList = new ArrayList<WeatherLocation>();

    	Weather weather = getCurrentWeather();

    	List<WeatherLocation> weatherLocations = getAllLocation();

    	if(weather!=null){
    		//Add current location
    		weatherLocations.add(0, weather.getDefaultLocation());
    	} else {
    		//Add current location with no city name instead default
    		WeatherLocation defaultLoc = new WeatherLocation();
    		defaultLoc.name = mAppCtx.getString(R.string.default_location);
    		defaultLoc.isDefault = true;
    		weatherLocations.add(0, defaultLoc);
    	}

    	sortableList = weatherLocations;

    	return sortableList;
    	
    }

    protected Weather getCachedWeather(String weatherKey) {

    	String defaultWeatherSourceCode = WeatherPrefsUtil.getWeatherSourceCode();

        return getCachedWeather(weatherKey, defaultWeatherSourceCode);

    }
    
    /**
     * Reads "<weatherKey>-<source>" first and falls back to the bare weatherKey. For example, key
     * "weather-default" with source s is read as "weather-default-s". A parse failure logs the raw
     * string and the exception, then returns null, the same result as a missing entry.
     */
    protected Weather getCachedWeather(String weatherKey, String defaultWeatherSourceCode) {

        Weather currentWeather = null;
        String weatherKeyWithSource = getWeatherKeyWithSource(weatherKey, defaultWeatherSourceCode);
        String lastWeatherStr = mDataStore.getString(weatherKeyWithSource, null);
        if (lastWeatherStr == null) {
            lastWeatherStr = mDataStore.getString(weatherKey, null);
        }

        if (lastWeatherStr != null)
            try
            {
                currentWeather = new Weather(lastWeatherStr);
            }
            catch (Exception e)
            {
               ExceptionLogger.log("lastWeatherStr", lastWeatherStr);
               ExceptionLogger.log(e);
            }

        return currentWeather;
    }

    /**
     * Uses the source code currently selected in the weather preferences.
     */
    public Weather getCurrentWeather() {

        return getCurrentWeather(WeatherPrefsUtil.getWeatherSourceCode());

    }

    public Weather getCurrentWeather(Context ctx) {

        return getCurrentWeather(WeatherPrefsUtil.getWeatherSourceCode(ctx));

    }

    /**
     * ctx is not used; the result depends only on weatherSourceCode.
     */
    public Weather getCurrentWeather(Context ctx, String weatherSourceCode) {

        return getCurrentWeather(weatherSourceCode);

    }

    /**
     * A null or default location is answered from the current-location weather. Any other location
     * is looked up in mWeatherMap by its hash and the selected source, then in preferences. A
     * non-null result from preferences is put into the map.
     */
    public Weather getCurrentWeather(WeatherLocation wLocation) {
    	synchronized (WeatherModelManager.class) {

    	Weather currentWeather = null;
    	
         if(wLocation==null ){
        	 
        	 currentWeather=getCurrentWeather();
        	 
         } else if(wLocation.isDefault) {
        	 
        	 currentWeather=getCurrentWeather();
        	 
         } else {
        	 if(mWeatherMap!=null){

        		if(mWeatherMap.containsKey(wLocation.hashCode())){
        			String sourceCode = WeatherPrefsUtil.getWeatherSourceCode();
      	 			HashMap<String, Weather> weatherMap = mWeatherMap.get(wLocation.hashCode());
      	 			if(weatherMap.containsKey(sourceCode)){
      	 				return weatherMap.get(sourceCode);
      	 			}
        		}
        		
        	 } else {
   	 			// The map must exist before putLocationInWeatherMap below, which dereferences it
   	 			// without a null check.
   	 			mWeatherMap = new HashMap<Integer, HashMap<String,Weather>>();
        	 }

        	 L.d("Getting weather from cache");
        	 
        	 currentWeather=getCachedWeather( "weather-"+wLocation.hashCode());
        	 
        	if(currentWeather!=null && wLocation!=null)
				putLocationInWeatherMap(wLocation, currentWeather);
        	 
         }
         
         return currentWeather;
    	}
         
    }

	/**
	 * Answers from mCurrentWeather when the code is present; otherwise it reads
	 * "weather-default-<code>" from preferences.
	 */
	public Weather getCurrentWeather(String code) {
		synchronized (WeatherModelManager.class) {

		Weather weather = null;
		if(mCurrentWeather==null){
			
			mCurrentWeather = new HashMap<String, Weather>();
			
		}
		
		if(mCurrentWeather.containsKey(code)){
			
			weather = mCurrentWeather.get(code);
			
		} else {
			
			weather = getCachedWeather("weather-default", code);
			// The result is stored even when it is null, so later calls with the same code return
			// null without reading preferences again. That lasts until the map is reset or
			// saveCurrentWeather stores a value.
			mCurrentWeather.put(code, weather);
			
		}
		
        return weather;
		}

	}

    /**
     * Returns null when no current weather is cached for the selected source.
     */
    public WeatherLocation getDefaultLocation() {

        WeatherLocation currentLocation = null;

        Weather currentWeather = getCurrentWeather();
        if (currentWeather != null) {
            currentLocation = currentWeather.getDefaultLocation();
        }
        return currentLocation;
    }

    /**
     * Any field with no stored value is null. The name, country and state come from the
     * manual-location keys.
     */
    public WeatherLocation getLastCurrentLocation(){

        WeatherLocation weatherLoc = new WeatherLocation();
        weatherLoc.latitude = mDataStore.getString("location-default-latitude", null);
        weatherLoc.longitude = mDataStore.getString("location-default-longitude", null);
        weatherLoc.name = mDataStore.getString("location-default-city-manual",null);
        weatherLoc.country = mDataStore.getString("location-default-city-manual-country", null);
        weatherLoc.state = mDataStore.getString("location-default-state-manual", null);
        return weatherLoc;

    }

    /**
     * Returns [latitude, longitude], with 0.0 for a missing value. Double.parseDouble throws
     * NumberFormatException on a malformed string.
     */
    public double[] getLastLocation(){

        String currentLatitude = mDataStore.getString("location-default-latitude", null);
        String currentLongitude = mDataStore.getString("location-default-longitude", null);
        double lLatitude=  0.0;
        double lLongitude= 0.0;
        if (currentLatitude != null)
            lLatitude = Double.parseDouble(currentLatitude);
        if (currentLongitude != null)
            lLongitude = Double.parseDouble(currentLongitude);
        double[] output = new double[2];
        output[0]=lLatitude;
        output[1]=lLongitude;

        return output;

    }

    /**
     * Returns 0 when no request time has ever been saved.
     */
    public long getLastLocationRequestTime() {

        return mDataStore.getLong("last-location-request-time", 0);
    }

    public String getLastManualAcLocation() {

        return mDataStore.getString("location-default-ac-location-manual",null);

    }

    public String getLastManualCity() {

        return mDataStore.getString("location-default-city-manual",null);

    }
    
    public String getLastManualCountry() {

        return mDataStore.getString("location-default-city-manual-country",null);

    }

    public String getLastManualCountryCode() {

        return mDataStore.getString("location-default-country-code",null);

    }

    public String getLastManualState() {

        return mDataStore.getString("location-default-state-manual",null);

    }
    
    /**
     * Parses the stored coordinate strings and compares them exactly with the Double arguments. A
     * stored "40.0" matches 40.0, but "40.00001" does not. The first match gives its
     * offsetInMinutes, and 0 is returned when none matches.
     */
    public Integer getOffsetFromLocation(double lat, double lng){
    	
    	List<WeatherLocation> list = getAllLocation();
    	Integer output = 0;
    	for(WeatherLocation loc: list){
    		if(Double.valueOf(loc.latitude).equals(lat) && Double.valueOf(loc.longitude).equals(lng)){
    			output = loc.offsetInMinutes;
    			break;
    		}
    	}
    	return output;
    }

    /**
     * For example, "weather-default" with source s gives "weather-default-s".
     */
    protected String getWeatherKeyWithSource(String weatherKey, String sourceCode) {

    	return weatherKey+"-"+sourceCode;

    }

    /**
     * Retrieves the weather location based on lat/lng
     * 
     * @param latitude
     * @param longitude
     * @return the saved location with these coordinates, or null
     */
	public WeatherLocation getWeatherLocation(String latitude, String longitude) {

       WeatherLocation location = null;
       
        List<WeatherLocation> list = getAllLocation();
        
        for (WeatherLocation weatherlocation : list) {
        	
            // Plain string comparison, so "40.0" and "40.00" are treated as different coordinates;
            // the first match wins.
            if (weatherlocation.latitude.equals(latitude) && weatherlocation.longitude.equals(longitude)) {
            	
                location = weatherlocation;
                break;
                
            }
            
        }
        
        return location;
        
	}

	/**
	 * Uses WeatherLocation.equals against each saved location; a null argument gives false.
	 */
	public boolean hasLocation(WeatherLocation wLocation) {

        boolean hasLocation = false;

        if (wLocation != null) {

            List<WeatherLocation> locationList = getAllLocation();

            for (WeatherLocation location : locationList) {
                if (location.equals(wLocation)) {
                    hasLocation = true;
                    break;
                }
            }
        }

        return hasLocation;
        
    }

    /**
     * context is not used; the result is true when weather is cached for the selected source.
     */
    public boolean hasWeatherInCache(Context context) {

        Weather currentWeather = getCurrentWeather();
        boolean result = false;
        if (currentWeather != null) {
            result = true;
        }

        return result;
    }

    /**
     * A missing cache entry counts as dirty.
     */
    public boolean isCurrentWeatherDirty() {
    	
		Weather currentWeather = getCurrentWeather(WeatherPrefsUtil.getWeatherSourceCode());
        
		if(currentWeather!=null)
			return currentWeather.isDirty;
		else
			return true;
		
    }
    
    /**
     * Precondition: mWeatherMap is non-null. The inner map is keyed by the weather's abbreviated
     * service name, so a second save from the same service replaces the first.
     */
    protected void putLocationInWeatherMap(WeatherLocation wLocation, Weather weather) {
    	synchronized (WeatherModelManager.class) {

    	HashMap<String, Weather> map;
    	
    	if(mWeatherMap.containsKey(wLocation.hashCode())) {
    		
        	map = mWeatherMap.get(wLocation.hashCode());
        	
    	} else {
    		
    		map = new HashMap<String, Weather>();
    		
    	}
    	
    	
    	map.put(weather.getAbbreviatedServiceName(),weather);
    	mWeatherMap.put(wLocation.hashCode(), map);
    	}
    	
	}

	/**
	 * Stamps lastUpdated, replaces the in-memory entry for the weather's service and persists it
	 * under "weather-default-<service>". A null weather is ignored.
	 */
	public void saveCurrentWeather(Weather weather) {

        if (weather != null) {

            weather.lastUpdated = new Date();

            String source = weather.getAbbreviatedServiceName();

            synchronized (WeatherModelManager.class) {
                mCurrentWeather.put(source, weather);
            }

            saveWeather(mAppCtx, "weather-default", weather);
        }
    }
    
	
	/**
	 * Stamps lastUpdated, caches the weather under the location's hash and persists it under
	 * "weather-<hash>-<service>".
	 */
	public void saveCurrentWeather(WeatherLocation wLocation, Weather weather){
		synchronized (WeatherModelManager.class) {

		if(mWeatherMap==null)
			mWeatherMap = new HashMap<Integer, HashMap<String,Weather>>();
	
        if (weather != null) {

            weather.lastUpdated = new Date();
            
            //Keep the current weather's alert for the same city when the new weather has none
            if(weather.alert==null && getCurrentWeather()!=null && weather.city.equals(getCurrentWeather().city)){
            	// getCurrentWeather() takes the same class lock, and Java monitors are reentrant,
            	// so these nested calls do not block.
            	weather.alert = getCurrentWeather().alert;
            }

        	putLocationInWeatherMap(wLocation,weather);
            
            saveWeather(mAppCtx, "weather-"+wLocation.hashCode(), weather);
            
        }
		}
        
    }
    
    /**
     * The values are stored as Double.toString text, which getLastLocation parses back.
     */
    public void saveLastLocation(double lLatitude, double lLongitude) {

        mDataStore.putString("location-default-latitude", lLatitude + "");
        mDataStore.putString("location-default-longitude", lLongitude + "");

    }

    /**
     * Overwrites the coordinates read by getLastLocation and getLastCurrentLocation.
     */
    public void saveLastLocation(String strCity, String lLatitude, String lLongitude) {
        mDataStore.putString("location-default-city", strCity);
        mDataStore.putString("location-default-latitude", lLatitude);
        mDataStore.putString("location-default-longitude", lLongitude);
    }

    public void saveLastLocationRequestTime() {
        mDataStore.putLong("last-location-request-time", new Date().getTime());
    }

    public void saveLastLocationRequestTime(long timeInMillis) {
        mDataStore.putLong("last-location-request-time", timeInMillis);
    }

    /**
     * Manual and automatic locations share the same coordinate keys, so this also replaces the
     * last automatic coordinates.
     */
    public void saveLastManualLocation(String strCity, String country, String lLatitude, String lLongitude) {
        mDataStore.putString("location-default-city-manual", strCity);
        mDataStore.putString("location-default-city-manual-country", country);
        saveLastLocation(strCity, lLatitude, lLongitude);

    }

    /**
     * Stores the three extra manual fields, then delegates to the four-argument version for the
     * city, country and coordinates.
     */
    public void saveLastManualLocation(String strCity,String state,String AcLocation,String Country, String countryCode , String lLatitude, String lLongitude){

        mDataStore.putString("location-default-state-manual",state);
        mDataStore.putString("location-default-ac-location-manual",AcLocation);
        mDataStore.putString("location-default-country-code",countryCode);
        saveLastManualLocation(strCity,Country,lLatitude, lLongitude);

    }
	
    /**
     * context is not used. The key is suffixed with the weather's own service name, and a null
     * toJSON() result only logs a warning and stores nothing.
     */
    protected void saveWeather(Context context, String key, Weather weather) {

        JSONObject serializedWeather = weather.toJSON();

        if (serializedWeather != null) {

            String serializedWeatherJson = serializedWeather.toString();

            String weatherKeyWithSource = getWeatherKeyWithSource(key, weather.getAbbreviatedServiceName());

            mDataStore.putString(weatherKeyWithSource, serializedWeatherJson);
            
        } else {
        	
            L.w("Could not save last weather");
            
        }
        
    }

    /**
     * Runs on a background thread and holds the class lock while it uses the shared static map. Clearing the
     * map first makes each source reload from preferences, and each source is then re-saved with
     * the new flag.
     */
    public void setCurrentLocationWeatherDirtyBit(final boolean isDirty){

    	Thread t = new Thread( new Runnable(){
			
    		@Override
			public void run() {
    			
    			// The source list is read before the lock is taken.
    			String [] sourceSet = mAppCtx.getResources().getStringArray(R.array.weather_source_values);
    	    	
    			synchronized (WeatherModelManager.class) {
    			mCurrentWeather = null;
    			
				for(String source : sourceSet){
					
					Weather currentWeather = getCurrentWeather(source);

			        if (currentWeather != null) {
			            currentWeather.isDirty = isDirty;
			            // Saving puts the flagged weather back into the map. It also restamps
			            // lastUpdated, so changing the flag changes the saved update time too.
			            saveCurrentWeather(currentWeather);
			        }

				}
    			}
				
			}
    		
    	});
    	
    	t.start();
    	
	}
	
    /**
     * Runs on a background thread. It drops the location map under the lock, then goes through
     * every saved location and every configured source outside the lock. For each pair it reloads
     * the stored weather, sets the flag and writes the weather back with saveWeather, leaving
     * lastUpdated unchanged.
     */
    public void setManualLocationDirtyBit(final boolean isDirty){

    	Thread t = new Thread( new Runnable(){
			
    		@Override
			public void run() {
    			
    			String [] sourceSet = mAppCtx.getResources().getStringArray(R.array.weather_source_values);
    	    	
    			synchronized (WeatherModelManager.class) {
    				mWeatherMap = null;
    			}
    			
    			List<WeatherLocation> wLocationList = getAllLocation();
    			
    			for(WeatherLocation wLocation : wLocationList){
    			
					for(String source : sourceSet){
						
						Weather currentWeather = getCachedWeather("weather-"+wLocation.hashCode(), source);

				        if (currentWeather != null) {
				            currentWeather.isDirty = isDirty;
				            saveWeather(mAppCtx, "weather-"+wLocation.hashCode(), currentWeather);
				        }

					} 
    			
    			}
				
			}
    		
    	});
    	
    	t.start();
    	
	}
    
    /**
     * Each part starts its own thread, so the two run concurrently and this method returns before
     * either finishes.
     */
    public void setWeatherDirtyBit(boolean isDirty){
    	
    	setCurrentLocationWeatherDirtyBit(isDirty);
    	setManualLocationDirtyBit(isDirty);
    	
    }
    
	/**
	 * Rewrites the whole "locations" value. For example, [A,B,C] is stored as "A#B#C" with no
	 * trailing separator. A null or empty list stores "", which getAllLocation reads as no
	 * locations.
	 */
	public void update(List<WeatherLocation> weatherLocations) {
		
	    StringBuilder sb = null;
	    sb = new StringBuilder();
	    
	    if(weatherLocations!=null && weatherLocations.size()>0){
	    	
	    	for(int i=0; i< weatherLocations.size(); i++){
	    		WeatherLocation wLoc = weatherLocations.get(i);
	            sb.append(wLoc.serialize());
	            if(i<weatherLocations.size()-1)
	            	sb.append("#");
	    	}
	    	
	    }
	    
		mDataStore.putString("locations", sb.toString());

	}

	public void updateLocationIsVerified(WeatherLocation wLocation) {
		updateLocationIsVerified(wLocation,true);
	}

	/**
	 * A match needs the same name ignoring case, the same country and exactly the same coordinate
	 * strings. Each matching entry is replaced by wLocation itself, with isVerified set to true,
	 * and list order is kept.
	 */
	public void updateLocationIsVerified(WeatherLocation wLocation, boolean verifiedValue) {
		
		List<WeatherLocation> locationList = getAllLocation();
		
		List<WeatherLocation> updatedLocationList = new ArrayList<WeatherLocation>();
		
		for(WeatherLocation loc : locationList) {
			
			if(loc.name.equalsIgnoreCase(wLocation.name) && loc.country.equals(wLocation.country) && loc.latitude.equals(wLocation.latitude) && loc.longitude.equals(wLocation.longitude)){
				wLocation.isVerified = true;
				updatedLocationList.add(wLocation);
			} else {   
				updatedLocationList.add(loc);
			}
	
		}
		
		update(updatedLocationList);
		
	}

	/**
	 * Starts location lookups at two services that share one listener, so onComplete can run once
	 * for each reply.
	 */
	public void verifiyAndSaveWeatherLocationData(final WeatherLocation wLocation) {

		L.d("City: %s", wLocation.name);

        //Looks the location up at each weather service and saves what is found
        final WeatherLocationModelManager.WLocationListener wLocListener = new WeatherLocationModelManager.WLocationListener() {

            @Override
            public void onComplete(WeatherLocation location, WeatherSource weatherSource) {

                // A null location skips the service-specific save but still marks wLocation
                // verified and sends both update broadcasts.
                if(location!=null){
                    if (WeatherSource.WUnderground.equals(weatherSource)){

                        WUnderGroundLocationModelManager wUndergroundLocationMod = new WUnderGroundLocationModelManager(mAppCtx);
                        wUndergroundLocationMod.addWeatherLocation(mAppCtx, location);

                    } else if (WeatherSource.OpenWeather.equals(weatherSource)){

                        OpenWeatherMapLocationModelManager openWeatherMapLocationModelManager = new OpenWeatherMapLocationModelManager(mAppCtx);
                        openWeatherMapLocationModelManager.addWeatherLocation(mAppCtx, location);

                    }
                }

                updateLocationIsVerified(wLocation);

                Util.announceIntent(mAppCtx, "dorrarix.hdwidgets.ACTION_LOCATIONS_UPDATE");
                
                WeatherUtil.announceWeatherUpdate(mAppCtx, wLocation);
                
            }

			@Override
			public void onFailure() {

		    }

        };

		WUnderGround wUnderGround = new WUnderGround();
		wUnderGround.getWeatherLocation(mAppCtx, wLocation, wLocListener);

        OpenWeatherMap openWeatherMap = new OpenWeatherMap();
        openWeatherMap.getWeatherLocation(mAppCtx, wLocation, wLocListener);

    }

}
