/*
 * Turns a TimerType into the matching Timer subclass, either as a fresh default timer or restored
 * from a JSON object. It returns null for an unmatched type. getBasicTimers and getTimers build
 * one default timer per type in enum declaration order. The private constructor leaves only the
 * static methods.
 */
package dorrarix.dayframe.model.timers;

import dorrarix.photos.PhotoApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *         A factory to create any Timer subclass.
 */
public class TimerFactory {

	private TimerFactory() {}
	
	/**
	 * Switching on an enum throws NullPointerException when timerType is null.
	 */
	public static Timer createTimer(PhotoApp photoApp, TimerType timerType){
				
		Timer t = null;
		
		switch(timerType){
		
		case BRIGHTNESS:
			t = new BrightnessTimer(photoApp, timerType);			
			break;
		case SCREENSAVER:			
			t = new ScreensaverTimer(photoApp, timerType);	
			break;			
		case LAUNCH_AN_APP:			
			t = new AppTimer(photoApp, timerType);	
			break;
			
		case STOP_DEVICE:
			t = new StopDeviceTimer(photoApp, timerType);
			break;
		
		default:				
		}
		
		return t;
	}
	
	public static Timer createTimer(PhotoApp photoApp, JSONObject json){
		
		Timer t = null;
		// optString yields an empty string for a missing key. getTimerType then finds no match, so
		// the result is null.
		TimerType timerType = TimerType.getTimerType(json.optString("timer_type"));
		if(timerType != null){
			switch(timerType){
			
			case BRIGHTNESS:
				t = new BrightnessTimer(photoApp, json);			
				break;
			case SCREENSAVER:			
				t = new ScreensaverTimer(photoApp, json);	
				break;			
			case LAUNCH_AN_APP:			
				t = new AppTimer(photoApp, json);	
				break;
				
			case STOP_DEVICE:
				t = new StopDeviceTimer(photoApp, json);
				break;
				
			default:					
			}
		}		 
		return t;
	}
	

	/**
	 * In enum order this yields LAUNCH_AN_APP, BRIGHTNESS and STOP_DEVICE.
	 */
	public static List<Timer> getBasicTimers(PhotoApp photoApp) {

		List<Timer> list = new ArrayList<Timer>();

		for (TimerType timerType : TimerType.values()) {

			if (timerType.isBasic()) {
				list.add(TimerFactory.createTimer(photoApp, timerType));
			}
		}
		return list;
	}
	
	/**
	 * The switch covers all four types, so every entry is non-null.
	 */
	public static List<Timer> getTimers(PhotoApp photoApp) {

		List<Timer> list = new ArrayList<Timer>();

		for (TimerType timerType : TimerType.values()) {

			list.add(TimerFactory.createTimer(photoApp, timerType));			
		}
		return list;
	}
}
