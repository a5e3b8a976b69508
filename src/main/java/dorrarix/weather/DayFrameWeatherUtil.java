/*
 * Maps a weather code, after getAccuCode adjusts it for the given day, to the drawable
 * ic_climacon_ followed by the code padded to at least two digits. The result is returned either
 * as a resource id or as an android.resource URI.
 */
package dorrarix.weather;

import android.content.Context;
import android.net.Uri;

import dorrarix.weather.model.WeatherDay;

public class DayFrameWeatherUtil extends WeatherUtil {
	public static int getIconResourceForWeather(Context ctx, int code,
			WeatherDay day) throws Exception {
		code = getAccuCode(code, day);
		String analogCode = String.valueOf(code);
		// Codes below 10 get a leading zero: 7 becomes ic_climacon_07, while 12 stays
		// ic_climacon_12.
		if (code < 10) {
			analogCode = "0" + analogCode;
		}
		String resourceId = "ic_climacon_" + analogCode;
		return ctx.getResources().getIdentifier(resourceId, "drawable",
				ctx.getPackageName());
	}

	public static Uri getIconUriForWeather(Context ctx, int code, WeatherDay day)
			throws Exception {
		code = getAccuCode(code, day);
		String analogCode = String.valueOf(code);
		if (code < 10) {
			analogCode = "0" + analogCode;
		}
		String resourceId = "ic_climacon_" + analogCode;
		// getIdentifier returns 0 when no drawable has that name, so the URI then ends in "/0",
		// which WidgetComponentUtil.setImageViewUri refuses.
		int resId = ctx.getResources().getIdentifier(resourceId, "drawable",
				ctx.getPackageName());
		// The URI uses the fixed package "dorrarix.dayframe" with a resource id looked up in ctx's
		// package.
		String uri = "android.resource://" + "dorrarix.dayframe" + "/" + resId;
		return Uri.parse(uri);
	}
}
