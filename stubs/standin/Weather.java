package standin;

import java.io.File;
import java.io.IOException;

/**
 * Part of the online services stand-in (ServicesServer): AccuWeather, WUnderground, WeatherBug and
 * OpenWeatherMap, computed from a file of observations.
 */
class Weather implements ServicesServer.Service {

	Weather(File observations) throws IOException {
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		call.status(404, "text/plain", "not served");
	}
}
