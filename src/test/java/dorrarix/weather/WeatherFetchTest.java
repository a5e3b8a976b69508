/*
 * Runs a full weather refresh for each weather source against canned JSON served by
 * LocalWeatherService, then checks the stored Weather. Each test first sets a temperature-unit
 * preference and fills the service's routes. The refresh helper then selects the source, points
 * the app at the local service, starts WeatherManager's refresh and blocks until the update
 * broadcast. It then reads the current weather back from WeatherModelManager. setUp turns GPS off
 * and saves a last location, so every request carries those coordinates. The last test makes
 * WeatherBug fail and expects the result stored under WUnderground instead.
 */
package dorrarix.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import dorrarix.util.PrefsUtil;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The weather refresh the slideshow starts, for each weather source: WeatherManager fetches from
 * the chosen service (answered by a local server), the service's parser builds the Weather, it is
 * stored as the current weather and WEATHER_UPDATED is announced. Each payload also checks the
 * temperature unit rule of its parser.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherFetchTest {

	/**
	 * These coordinates appear verbatim in the request queries the tests look for, such as
	 * "q=47.606,-122.332".
	 */
	private static final double LAT = 47.606;
	private static final double LON = -122.332;

	private Context ctx;
	private LocalWeatherService service;
	private final long nowSec = System.currentTimeMillis() / 1000;
	/**
	 * Start of the current UTC day in epoch seconds, since a day has 86400 seconds; sun times are
	 * built as offsets from it.
	 */
	private final long dayStartSec = nowSec - nowSec % 86400;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		service = new LocalWeatherService(ctx);
		// Locating off: the refresh uses the saved location
		WeatherPrefsUtil.saveWeatherEnableGPS(false);
		// With GPS off, this saved location is the only location the refresh has, so it must be
		// stored before any refresh.
		new WeatherModelManager(ctx).saveLastLocation(LAT, LON);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/**
	 * The source must be saved and the service attached before the refresh starts. awaitUpdate
	 * returns the broadcast intent, which must be flagged as being for the default location.
	 */
	private Weather refresh(WeatherSource source) throws Exception {
		WeatherPrefsUtil.saveWeatherSource(source.getCode());
		service.useFor(ctx);
		WeatherManager.refreshWeatherForDefaultLocation(ctx);
		Intent update = service.awaitUpdate();
		assertTrue(update.getBooleanExtra(WeatherUtil.EXTRA_IS_DEFAULT_LOCATION, false));
		Weather weather = new WeatherModelManager(ctx).getCurrentWeather();
		assertNotNull("weather not stored as current", weather);
		return weather;
	}

	@Test
	public void accuWeatherRefreshInCelsius() throws Exception {
		PrefsUtil.saveTempUnit(ctx, "c");
		// The geoposition lookup answers with location key 331, which the next route uses in its
		// path.
		service.routes.put("/geoposition/search", "{\"Key\":\"331\"}");
		service.routes.put("/localweather/v1/331", String.format("{\"Location\":{\"LocalizedName\":\"Seattle\","
				+ "\"Country\":{\"LocalizedName\":\"Freedonia\"},\"TimeZone\":{\"GmtOffset\":1.0},"
				+ "\"GeoPosition\":{\"Latitude\":47.6,\"Longitude\":-122.3}},"
				+ "\"CurrentConditions\":{\"WeatherText\":\"Cloudy\",\"WeatherIcon\":7,\"EpochTime\":%d,"
				+ "\"Temperature\":{\"Value\":68.0},\"RelativeHumidity\":55},"
				+ "\"ForecastSummary\":{\"DailyForecasts\":[{\"EpochDate\":%d,\"Sun\":{\"EpochRise\":%d,\"EpochSet\":%d},"
				+ "\"Temperature\":{\"Maximum\":{\"Value\":77.0},\"Minimum\":{\"Value\":59.0}},"
				+ "\"Day\":{\"Icon\":6,\"LongPhrase\":\"Clouds\"}}]}}",
				nowSec, nowSec, dayStartSec + 5 * 3600 + 30 * 60, dayStartSec + 18 * 3600 + 45 * 60));

		Weather weather = refresh(WeatherSource.AccuWeather);

		assertNotNull(service.requested("q=47.606,-122.332"));
		assertEquals("aw", weather.getAbbreviatedServiceName());
		assertEquals("Seattle", weather.city);
		assertEquals("Cloudy", weather.current.description);
		assertEquals(7, weather.current.awConditionCode);
		// Fahrenheit from the service, Celsius by preference
		assertEquals(20f, weather.current.temp, 0.01f);
		assertEquals(25f, weather.current.tempHigh, 0.01f);
		assertEquals(15f, weather.current.tempLow, 0.01f);
		// sun times in the location's zone (GMT+1)
		assertEquals("6:30 AM", weather.current.sunrise);
		assertEquals("7:45 PM", weather.current.sunset);
		assertEquals(1, weather.forecast.size());
		assertEquals(6, weather.forecast.get(0).awConditionCode);
	}

	@Test
	public void openWeatherMapRefreshInFahrenheit() throws Exception {
		PrefsUtil.saveTempUnit(ctx, "f");
		// Sunrise is set at the UTC day start and sunset twelve hours later; the other two routes
		// supply the daily and hourly forecasts.
		service.routes.put("/data/2.5/weather?", String.format("{\"sys\":{\"sunrise\":%d,\"sunset\":%d},"
				+ "\"weather\":[{\"id\":500,\"main\":\"Rain\",\"description\":\"light rain\"}],"
				+ "\"main\":{\"temp\":293.15,\"temp_min\":288.15,\"temp_max\":298.15,\"humidity\":70},"
				+ "\"wind\":{\"speed\":10,\"deg\":90},\"dt\":%d,\"id\":5809844}", dayStartSec, dayStartSec + 43200, nowSec));
		service.routes.put("/forecast/daily?", String.format("{\"city\":{\"name\":\"Seattle\",\"country\":\"US\","
				+ "\"id\":5809844,\"coord\":{\"lat\":47.6,\"lon\":-122.3}},\"list\":[{\"dt\":%d,"
				+ "\"temp\":{\"day\":293.15,\"max\":298.15,\"min\":288.15},\"speed\":4.9,"
				+ "\"weather\":[{\"id\":800,\"description\":\"clear\"}]}]}",
				nowSec));
		service.routes.put("/forecast?", String.format("{\"list\":[{\"dt\":%d,\"main\":{\"temp\":293.15},"
				+ "\"wind\":{\"speed\":10,\"deg\":90}}]}", nowSec));

		Weather weather = refresh(WeatherSource.OpenWeather);

		assertNotNull(service.requested("lat=47.606&lon=-122.332"));
		assertEquals("ow", weather.getAbbreviatedServiceName());
		assertEquals("Seattle", weather.city);
		assertEquals("US", weather.country);
		assertEquals("Rain", weather.current.description);
		// Kelvin from the service: 293.15 K is 68 F
		assertEquals(68f, weather.current.temp, 0.01f);
		assertEquals(77f, weather.current.tempHigh, 0.01f);
		assertEquals(59f, weather.current.tempLow, 0.01f);
		// The feed's 10 m/s is about 22.4 mph, stored as 22.
		assertEquals(22, weather.current.windSpeed);
		assertEquals(1, weather.forecast.size());
		// The forecast icon is the condition id 800 kept as text.
		assertEquals("800", weather.forecast.get(0).owIcon);
		// 4.9 m/s is about 11 mph
		assertEquals(11, weather.forecast.get(0).windSpeed);
		// the hourly speed in mph too
		assertEquals(22, weather.hourlyForecast.get(0).windSpeed);
	}

	@Test
	public void weatherBugRefreshAsksForTheUserUnit() throws Exception {
		PrefsUtil.saveTempUnit(ctx, "c");
		// the time zone of the coordinates, as fetched earlier today
		PrefsUtil.saveGmtOffset(ctx, "GMT-0800", String.valueOf(LAT), String.valueOf(LON));
		PrefsUtil.saveGmtOffsetUpdatedDate(ctx, System.currentTimeMillis(), String.valueOf(LAT), String.valueOf(LON));
		// noon UT of today's local date: the parser reads the feed's times in UT
		Calendar today = Calendar.getInstance();
		Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		noon.clear();
		// Noon UTC on today's local date, with sunrise six hours before and sunset six hours
		// after, all in epoch milliseconds.
		noon.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 12, 0);
		long noonMs = noon.getTimeInMillis();
		service.routes.put("/DataService/GetData.ashx", String.format("{\"weather\":{"
				+ "\"LocationData\":{\"location\":{\"city\":\"Seattle\",\"state\":\"WA\",\"country\":\"United States\"}},"
				+ "\"ObsData\":{\"stationId\":\"KSEA\",\"temperature\":12.5,\"desc\":\"Cloudy\",\"icon\":\"cond007\","
				+ "\"dateTime\":%d,\"sunriseDateTime\":%d,\"sunsetDateTime\":%d},"
				+ "\"ForecastData\":{\"forecastList\":[{\"dateTime\":%d,\"dayTitle\":\"Monday\",\"dayDesc\":\"Cloudy\","
				+ "\"dayPred\":\"Cloudy all day\",\"dayIcon\":\"cond007\",\"nightDesc\":\"Clear\",\"nightPred\":\"Clear\","
				+ "\"nightIcon\":\"cond017\",\"high\":\"16\",\"low\":\"8\"}]}}}",
				noonMs, noonMs - 6 * 3600000L, noonMs + 6 * 3600000L, noonMs));

		Weather weather = refresh(WeatherSource.WeatherBug);

		// metric units asked of the service, which sends them ready to show
		assertTrue(service.requested("GetData.ashx").contains("&units=1"));
		assertTrue(weather.isWeatherBug());
		assertEquals("Seattle", weather.city);
		assertEquals("GMT-0800", weather.gmtOffset);
		assertEquals(12.5f, weather.current.temp, 0.01f);
		assertEquals(16f, weather.current.tempHigh, 0.01f);
		assertEquals(8f, weather.current.tempLow, 0.01f);
		// The forecast entry dated today is labelled "today" instead of its dayTitle "Monday".
		assertEquals("today", weather.forecast.get(0).dayOfWeek);
		// The condition code is the number in the icon name "cond007".
		assertEquals(7, weather.forecast.get(0).wbConditionCode);
	}

	@Test
	public void weatherBugErrorFallsBackToAnotherService() throws Exception {
		PrefsUtil.saveTempUnit(ctx, "f");
		WeatherPrefsUtil.saveWeatherSource(WeatherSource.WeatherBug.getCode());
		// no route for WeatherBug: its request is answered 404
		service.routes.put("/q/47.606,-122.332.json",
				LocalWeatherService.wundergroundAnswer("Seattle", "WA", "47.6", "-122.3", 12, "-0800"));
		service.useFor(ctx);

		WeatherManager.refreshWeatherForDefaultLocation(ctx);
		// The broadcast itself is not inspected here; only the stored fallback weather is checked.
		service.awaitUpdate();

		// The failed WeatherBug request must still have been made before the fallback.
		assertNotNull(service.requested("GetData.ashx"));
		// The fallback weather is stored under the WUnderground source code and is read back by
		// that code.
		Weather weather = new WeatherModelManager(ctx).getCurrentWeather(WeatherSource.WUnderground.getCode());
		assertNotNull("fallback weather not stored", weather);
		assertTrue(weather.isWunderGround());
		assertEquals("Seattle", weather.city);
	}
}
