/*
 * Shows the next sunrise or sunset time from the cached current weather as a stateless switch that
 * opens the weather screen when tapped. shouldShowSunrise picks the event: sunset while the
 * current time is past the sunrise (or the sunrise is unknown) and not yet past the sunset,
 * sunrise otherwise. getNextSunriseSunsetTitle formats today's upcoming sunrise or sunset, and
 * once both have passed it computes tomorrow's sunrise from the weather's default location. Times
 * are compared through isCurrentTimeAfter in the weather's offset zone, or in the device zone when
 * no offset is stored.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import dorrarix.switches.R;
import dorrarix.switches.SwitchIcons;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.PrefsUtil;
import dorrarix.util.WidgetComponentUtil;
import dorrarix.weather.SunriseSunset;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.model.Weather;

import java.util.Calendar;
import java.util.TimeZone;

public class NextSunriseSunset extends SwitchModel {
	public static final String ID = "next_sunrise_sunset";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_NEXT_SUNRISE_SUNSET";
	public static final String STATE_CHANGED = "dorrarix.switches.NEXT_SUNRISE_SUNSET_STATE_CHANGED";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getState(Context ctx, boolean force) {
		// State is irrelevant for this switch        
		return -1;
	}

	@Override
	public boolean toggle(Context ctx) {
		WeatherSwitch.openWeatherIntent(ctx);
		return true;
	}

	@Override
	public void setIcon(Context ctx, ImageView iv, ImageView ivBg, String theme, int state, int curInAlpha, int curOutAlpha) {

		// hide background 
		ivBg.setVisibility(View.INVISIBLE);

		// The icon view is made visible even if an earlier state hid it, and the loaded asset
		// follows shouldShowSunrise.
		iv.setVisibility(View.VISIBLE);            

		int id;
		if(shouldShowSunrise(ctx)) 
			id = SwitchIcons.getIconResource(ctx, ctx.getPackageName(), theme, "sunrise");
		else
			id = SwitchIcons.getIconResource(ctx, ctx.getPackageName(), theme, "sunset");
		iv.setImageResource(id);

		// apply icon color
		iv.setColorFilter(mIconColor);
	}

	@Override
	public void setWidgetButtonState(Context ctx, String pkg, String theme, int state, RemoteViews views, View mockView, int b_out, int img_in, int img_out) {

		// A nonzero img_out means the layout has a separate indicator image, so both the sun icon
		// and the indicator are drawn; otherwise the outer button is hidden and only the inner
		// icon is drawn and tinted with mIconColor.
		if(img_out != 0) {
			if(shouldShowSunrise(ctx)) 
				WidgetComponentUtil.setImageViewDrawable(ctx, pkg, views, mockView, img_in, "switch_"+theme+"_sunrise", 125);
			else
				WidgetComponentUtil.setImageViewDrawable(ctx, pkg, views, mockView, img_in, "switch_"+theme+"_sunset", 125);
			WidgetComponentUtil.setImageViewDrawable(ctx, pkg, views, mockView, img_out, "switch_indicator", 125);
		} else {
			WidgetComponentUtil.setViewVisibility(views, mockView, b_out, View.INVISIBLE);
			WidgetComponentUtil.setViewVisibility(views, mockView, img_in, View.VISIBLE);

			if(shouldShowSunrise(ctx)) 
				WidgetComponentUtil.setImageViewDrawable(ctx, pkg, views, mockView, img_in, "switch_"+theme+"_sunrise", 255);
			else
				WidgetComponentUtil.setImageViewDrawable(ctx, pkg, views, mockView, img_in, "switch_"+theme+"_sunset", 255);
			WidgetComponentUtil.setImageViewColorFilter(views, mockView, img_in, mIconColor);
		}
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		return getSunriseSunsetTitle(ctx);
	}
	@Override
	public String getSwitchShortText(Context ctx, int state) {
		return getNextSunriseSunsetTitleShort(ctx);
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}

	public static String getSunriseSunsetTitle(Context ctx) {
		// Puts the localized sunrise or sunset label on its own line above the time;
		// shouldShowSunrise and the time lookup each load the weather separately.
		String title = shouldShowSunrise(ctx) ?
				ctx.getResources().getString(R.string.sunrise)+"\n"+getNextSunriseSunsetTitle(ctx) : ctx.getResources().getString(R.string.sunset)+"\n"+getNextSunriseSunsetTitle(ctx);

				return title;
	}

	public static String getNextSunriseSunsetTitleShort(Context ctx) {
		return getNextSunriseSunsetTitle(ctx);
	}

	public static String getNextSunriseSunsetTitle(Context ctx) {
		String title = ctx.getResources().getString(R.string.not_available);

		WeatherModelManager wmm = new WeatherModelManager(ctx);
		Weather weath = wmm.getCurrentWeather(ctx);
		// TZO stays null when there is no weather, and isCurrentTimeAfter then compares in the
		// device's default zone.
		String TZO = null;
		if (weath != null) {
			if (weath.gmtOffset != null) {
				TZO = weath.gmtOffset;
			} else {
				TZO = TimeZone.getDefault().getID();
			}
		}
		// An upcoming sunrise is checked before an upcoming sunset, so the sunrise is shown before
		// dawn and the sunset between sunrise and sunset.
		if((weath != null) && (weath.current != null) && (weath.current.sunrise != null) && (!isCurrentTimeAfter(weath.current.sunrise, TZO))) {
			title = DateTimeUtil.getTimeString(weath.current.sunrise, PrefsUtil.isClockType12Hour(ctx));
		} else if((weath != null) && (weath.current != null) && (weath.current.sunset != null) && (!isCurrentTimeAfter(weath.current.sunset, TZO))) {
			title = DateTimeUtil.getTimeString(weath.current.sunset, PrefsUtil.isClockType12Hour(ctx));
		} else {

			//for next day's sunrise 
			try{
				// Reached when neither time is upcoming. Only a sunset that has passed starts the
				// next-day computation, so missing weather or a missing sunset leaves the not
				// available text.
				if((weath != null) && (weath.current != null) && (weath.current.sunset != null) && (isCurrentTimeAfter(weath.current.sunset, TZO))){
					//next day calendar
					Calendar nextday = Calendar.getInstance();
					nextday.add(Calendar.DAY_OF_YEAR, 1);
					SunriseSunset sunrise = new SunriseSunset();
					String new_tZO = TZO;
					TimeZone calTZone;
					calTZone = TimeZone.getTimeZone(new_tZO);
					double lati, longi;
					lati=weath.getDefaultLocation().getLatitude();
					longi=weath.getDefaultLocation().getLongitude();
					// getSunrise is given the date one day ahead and the weather's zone, and its
					// result replaces nextday; a null result keeps the title at not available.
					nextday = sunrise.getSunrise(lati, longi, nextday.getTime(), calTZone);
					//Here we get the next day's value of sunrise.
					String nextDaySunrise="";
					if(nextday!=null ) {
						if(nextday.get(Calendar.AM_PM) == Calendar.AM) {
							// Calendar.HOUR gives 0 to 11 and AM_PM gives the half of the day,
							// building for example "6:05 AM". That string is passed with the
							// 12-hour clock preference to DateTimeUtil.getTimeString.
							nextDaySunrise = nextday.get(Calendar.HOUR)+":"+String.format("%02d", nextday.get(Calendar.MINUTE))+" AM";
						}else {
							nextDaySunrise = nextday.get(Calendar.HOUR)+":"+String.format("%02d", nextday.get(Calendar.MINUTE))+" PM";
						}
						title=DateTimeUtil.getTimeString(nextDaySunrise, PrefsUtil.isClockType12Hour(ctx));	
					}

				}
			}catch(Exception e){
				e.printStackTrace();
			}		
		}
		return title;
	}

	public static boolean shouldShowSunrise(Context ctx) {

		// Defaults to true, so the sunrise is chosen when there is no weather, no current
		// conditions or no sunset.
		boolean toggleManually = true;

		WeatherModelManager wmm = new WeatherModelManager(ctx);
		Weather weath = wmm.getCurrentWeather(ctx);
		String TZO = null;
		if (weath != null) {
			if (weath.gmtOffset != null) {
				TZO = weath.gmtOffset;
			} else {
				TZO = TimeZone.getDefault().getID();
			}
		}
		// show sunset only between a passed (or unknown) sunrise and an upcoming sunset
		if((weath != null) && (weath.current != null) && ((weath.current.sunrise == null) || isCurrentTimeAfter(weath.current.sunrise, TZO))
				&& (weath.current.sunset != null) && (!isCurrentTimeAfter(weath.current.sunset, TZO))) {
			toggleManually = false;
		}

		return toggleManually;		
	}

	/**
	 * Parses times such as "6:45 PM" into hour 18 and minute 45; at 19:10 in that zone the result
	 * is true, while at exactly 18:45 it is false. A null or unparseable time returns false.
	 */
	public static boolean isCurrentTimeAfter(String time, String TZone) {

		Calendar nextDay = Calendar.getInstance();
		if (TZone != null) {
			TimeZone calTZone = TimeZone.getTimeZone(TZone);
			nextDay.setTimeZone(calTZone);
		}
		int currHour = nextDay.get(Calendar.HOUR_OF_DAY);
		int currMinutes = nextDay.get(Calendar.MINUTE);

		try {

			int colonIdx = 0;
			int spaceIdx = 0; 
			int hour = 0; 
			int min = 0;

			if(time != null) {
				colonIdx = time.indexOf(":");
				spaceIdx = time.indexOf(" ");
				hour = Integer.parseInt(time.substring(0, colonIdx));
				min = Integer.parseInt(time.substring(colonIdx + 1, spaceIdx));
				if(time.substring(spaceIdx + 1).equalsIgnoreCase("pm")) {
					hour += 12;
				}
				if((currHour > hour) || ((currHour == hour) && (currMinutes > min))) {
					return true;
				} else {
					return false;
				}
			} 
		} catch(Exception e) {
			e.printStackTrace();
		}		
		return false;
	}

}
