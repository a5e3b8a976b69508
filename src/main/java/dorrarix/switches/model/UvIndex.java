/*
 * Shows the current UV index from the stored weather data as a read-only switch. getState always
 * returns -1, and toggling opens the weather screen through WeatherSwitch. Each text method builds
 * a new WeatherModelManager and reads the current Weather. A missing weather object, a missing
 * current block or a null uvIndex gives a "not available" label or "--".
 */
package dorrarix.switches.model;

import android.content.Context;

import dorrarix.switches.R;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.model.Weather;

public class UvIndex extends SwitchModel {
	
	// Class constants
	public static final String ID = "uv_index";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_UV_INDEX";
	public static final String STATE_CHANGED = "dorrarix.switches.UV_INDEX_STATE_CHANGED";
	
	@Override
	public int getState(Context ctx, boolean checkFresh) {
		return -1;
	}
	
	@Override
	public boolean toggle(Context ctx) {
		WeatherSwitch.openWeatherIntent(ctx);
		// Returns false even though the weather screen was opened.
		return false;
	}
	
	@Override
	public String getSwitchValueText(Context ctx, int state){
		return getUVIndexTitle(ctx);
	}
	
	@Override
	public String getSwitchShortText(Context ctx, int state){
		return getUVIndexTitleShort(ctx);
	}
	
	@Override
	public String getId(){
		return ID;
	}
	
	@Override
	public String getToggleIntent(){
		return TOGGLE;
	}
	
	@Override
	public String getStateIntent(){
		return STATE_CHANGED;
	}
	
	
	/**
	 * Returns 1 only when a UV index value is present and -1 otherwise; the value itself is never
	 * examined.
	 */
	public static int getUVIndexState(Context ctx){
		int returnValue = -1;
		WeatherModelManager weatherManager = new WeatherModelManager(ctx);
	    Weather w = weatherManager.getCurrentWeather(ctx);
	    // A weather object without current data is treated as having no UV index.
	    if(w != null && w.current != null && w.current.uvIndex != null){
	    	returnValue = 1;
	    }  
		return returnValue;
	}
	
	public static String getUVIndexTitle(Context ctx){
		String returnValue = null;
		WeatherModelManager weatherManager = new WeatherModelManager(ctx);
	    Weather w = weatherManager.getCurrentWeather(ctx);
	    if(w != null && w.current != null && w.current.uvIndex != null){
	    	// The label and value sit on two lines: the label, a newline, then the value with a
	    	// leading space, e.g. " 7".
	    	returnValue = ctx.getResources().getString(R.string.uv_index)+"\n";
	    	returnValue += " "+w.current.uvIndex;
	    }  else {
	    	returnValue = ctx.getResources().getString(R.string.uv_index)+ "\n" +ctx.getResources().getString(R.string.not_available);
	    }
		return returnValue;
	}
	
	public static String getUVIndexTitleShort(Context ctx){
		String returnValue = null;
		WeatherModelManager weatherManager = new WeatherModelManager(ctx);
	    Weather w = weatherManager.getCurrentWeather(ctx);
	    if(w != null && w.current != null && w.current.uvIndex != null){
	    	returnValue = w.current.uvIndex;
	    }  else {
	    	// "--" keeps the short text non-empty when no value is available.
	    	returnValue = "--";
	    }
		return returnValue;
	}
}
