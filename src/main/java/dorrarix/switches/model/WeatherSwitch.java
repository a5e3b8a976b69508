/*
 * Shows the current weather as a switch whose icon and text come from the stored weather data.
 * Each display method builds a new WeatherModelManager and reads the current Weather. WeatherUtil
 * resolves the icon into a URI from the weather source and current conditions. Toggling opens the
 * weather screen, and getState always returns -1, so there is no on/off state. The text methods
 * return an empty string when there is no current data.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import dorrarix.util.Util;
import dorrarix.util.WidgetComponentUtil;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.model.Weather;

public class WeatherSwitch extends SwitchModel {
	
	// Class constants
	public static final String ID = "weather";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_WEATHER";
	/**
	 * The state-change action uses a different prefix from the toggle action.
	 */
	public static final String STATE_CHANGED = "dorrarix.hdwidgets.WEATHER_UPDATED";
	
	@Override
	public int getState(Context ctx, boolean checkFresh) {
		return -1;
	}
	
	@Override
	public boolean toggle(Context ctx) {
		openWeatherIntent(ctx);
		return true;
	}
	
	@Override
	public void setIcon(Context ctx, ImageView imageView, ImageView imageBgView, String theme, int drawableId, int ivAlpha, int iconColor){
		WeatherModelManager weatherManager = new WeatherModelManager(ctx);
	    Weather w = weatherManager.getCurrentWeather(ctx);
	    Uri imgUri = null;
	    try {
	    	// A null weather throws inside the try, so the catch leaves imgUri null and the view
	    	// is given a null URI.
	    	imgUri = WeatherUtil.getClimaconUriForWeather(ctx, w.source, w.current);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    imageView.setImageURI(imgUri);
	    imageView.setColorFilter(mIconColor);
	}
	
	@Override
	public void setWidgetButtonState(Context ctx, String hdwPkg, String theme, int state, RemoteViews remoteViews, View v, int drawableId, int iconId, int bgId){
		// The shared helper handles the button first; only when it returns false is the weather
		// icon drawn here.
		boolean returnValue = setSimpleSwitchState(ctx, hdwPkg, theme, state, remoteViews, v, drawableId, iconId, bgId);
		if(!returnValue){
			// Hides the drawable view and shows the icon view so the weather icon takes the place
			// of the usual switch drawable.
			WidgetComponentUtil.setViewVisibility(remoteViews, v, drawableId, View.INVISIBLE);
			WidgetComponentUtil.setViewVisibility(remoteViews, v, iconId, View.VISIBLE);
			WeatherModelManager weatherManager = new WeatherModelManager(ctx);
		    Weather w = weatherManager.getCurrentWeather(ctx);
		    Uri iconUri = null;
		    try {
		    	// As in setIcon, a null weather ends in the catch and leaves iconUri null.
		    	iconUri = WeatherUtil.getClimaconUriForWeather(ctx, w.source, w.current);
			} catch (Exception e) {
				e.printStackTrace();
			}
		    // The icon is set with alpha 255, fully opaque.
		    WidgetComponentUtil.setImageViewUri(remoteViews, v, iconId, iconUri, 255);
		    WidgetComponentUtil.setImageViewColorFilter(remoteViews, v, iconId, mIconColor);
		}
	}
	
	@Override
	public String getSwitchValueText(Context ctx, int state){
		WeatherModelManager weatherManager = new WeatherModelManager(ctx);
	    Weather w = weatherManager.getCurrentWeather(ctx);
	    String returnValue = "";
	    if(w != null && w.current != null){
	    	// Gives the formatted temperature, then " & ", then the description.
	    	returnValue = WeatherUtil.getTempString(ctx, w.current.temp) +" & "+ w.current.description;
	    }
		return returnValue;
	}
	
	@Override
	public String getSwitchShortText(Context ctx, int state){
		WeatherModelManager weatherManager = new WeatherModelManager(ctx);
	    Weather w = weatherManager.getCurrentWeather(ctx);
	    String returnValue = "";
	    if(w != null && w.current != null){
	    	returnValue = WeatherUtil.getTempString(ctx, w.current.temp);
	    }
		return returnValue;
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
	 * Also used by UvIndex. FLAG_ACTIVITY_NEW_TASK is set because the context passed in may not be
	 * an activity.
	 */
	public static void openWeatherIntent(Context content){
		Intent intent = Util.getWeatherIntent(content);
	      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      content.startActivity(intent);
	}
	
	
}
