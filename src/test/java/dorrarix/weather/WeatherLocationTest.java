/*
 * Robolectric tests for places the user adds: resolving one through Weather Underground against a
 * LocalWeatherService on the loopback address, matching saved locations in the Weather Underground
 * and OpenWeatherMap location managers, and reading stored weather back. Each test gets the
 * application context and a newly started server in setUp, and the server is stopped in tearDown.
 * The first test runs the whole path in order: save the preferences and the place, point the
 * service clients at the server, register the answer for the lookup, resolve and save, then
 * register the forecast answer, fetch, and check the broadcast and the stored Weather.
 */
package dorrarix.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import dorrarix.util.PrefsUtil;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherHour;
import dorrarix.weather.model.WeatherLocation;
import dorrarix.weather.openweathermap.OpenWeatherMapLocationModelManager;
import dorrarix.weather.wunderground.WUnderGroundLocationModelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A place the user added: Weather Underground resolves it, the resolved location is saved and
 * matched, and the weather for the place is fetched through it, stored under the place and
 * announced.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherLocationTest {

	private Context ctx;
	private LocalWeatherService service;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// The server binds a free loopback port and registers the WEATHER_UPDATED receiver, so it
		// must exist before any fetch whose broadcast a test waits for.
		service = new LocalWeatherService(ctx);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@Test
	public void addedPlaceIsResolvedSavedAndFetched() throws Exception {
		PrefsUtil.saveTempUnit(ctx, "f");
		WeatherPrefsUtil.saveWeatherSource(WeatherSource.WUnderground.getCode());
		final WeatherLocation place = new WeatherLocation("Springfield", "IL", "USA");
		place.latitude = "39.8";
		place.longitude = "-89.65";
		place.isVerified = true;
		new WeatherModelManager(ctx).addWeatherLocation(place);
		// After this the four service clients send their requests through the local server, which
		// answers with the route whose key is the longest part of the URL it contains, and with
		// 404 when no key matches.
		service.useFor(ctx);

		// resolve the place at the service and save what it answers
		service.routes.put("/geolookup/q/Springfield.json", "{\"response\":{\"results\":["
				+ "{\"city\":\"Springfield\",\"state\":\"MO\",\"country_name\":\"USA\",\"l\":\"/q/zmw:65801.1.99999\"},"
				+ "{\"city\":\"Springfield\",\"state\":\"IL\",\"country_name\":\"USA\",\"l\":\"/q/zmw:62701.1.99999\"}]}}");
		final WUnderGroundLocationModelManager wuLocations = new WUnderGroundLocationModelManager(ctx);
		final CountDownLatch resolved = new CountDownLatch(1);
		// onFailure does nothing, so a failed lookup shows up only as the await below returning
		// false after 20 seconds.
		WeatherManager.mWUnderground.getWeatherLocation(ctx, place, new WeatherLocationModelManager.WLocationListener() {
			@Override
			public void onComplete(WeatherLocation location, WeatherSource weatherSource) {
				wuLocations.addWeatherLocation(ctx, location);
				resolved.countDown();
			}

			@Override
			public void onFailure() {
			}
		});
		assertEquals(true, resolved.await(20, TimeUnit.SECONDS));
		// City and country are given in lower case and still match; the state IL selects the
		// second of the two lookup results, so its l value is the one saved.
		WeatherLocation saved = wuLocations.getLocation("springfield", "IL", "usa");
		assertNotNull(saved);
		assertEquals("/q/zmw:62701.1.99999", saved.l);

		// fetch the place's weather: the request goes by the saved query
		service.routes.put("/q/zmw:62701.1.99999.json",
				LocalWeatherService.wundergroundAnswer("Springfield", "IL", "39.8", "-89.65", 22, "-0500"));
		// The request is built from the saved l value, so it only matches the route above if the
		// lookup was saved under this place.
		WeatherManager.getWeather(ctx, place);
		// Idles the main looper until the broadcast arrives, failing with the list of requested
		// URLs if none comes within 20 seconds.
		Intent update = service.awaitUpdate();

		assertEquals(place.serialize(), update.getStringExtra(WeatherUtil.EXTRA_WEATHER_LOCATION));
		Weather weather = new WeatherModelManager(ctx).getCurrentWeather(place);
		assertNotNull(weather);
		assertEquals("Springfield", weather.city);
		assertEquals(50f, weather.current.temp, 0.01f);
		assertEquals(61f, weather.current.tempHigh, 0.01f);
		// The answer's local_tz_offset of -0500 is kept with a GMT prefix.
		assertEquals("GMT-0500", weather.gmtOffset);
		// 22:10 is after the 19:45 sunset: night icons, and today's entry is "tonight"
		assertEquals("6:30 AM", weather.current.sunrise);
		assertEquals("7:45 PM", weather.current.sunset);
		assertEquals(40, weather.current.awConditionCode);
		assertEquals("tonight", weather.forecast.get(0).dayOfWeek);
		// The forecast's chancerain also maps to 40 because the 22:10 local time is past sunset.
		assertEquals(40, weather.forecast.get(0).awConditionCode);
		assertEquals(60, weather.forecast.get(0).precipitationProbability);
	}

	@Test
	public void savedLocationsAreMatchedByPlace() {
		WUnderGroundLocationModelManager wu = new WUnderGroundLocationModelManager(ctx);
		WeatherLocation paris = new WeatherLocation("Paris", "IDF", "France");
		paris.l = "/q/old";
		wu.addWeatherLocation(ctx, paris);
		WeatherLocation parisAgain = new WeatherLocation("Paris", "IDF", "France");
		parisAgain.l = "/q/zmw:00000.1.07150";
		wu.addWeatherLocation(ctx, parisAgain);
		WeatherLocation parisTexas = new WeatherLocation("Paris", "TX", "USA");
		wu.addWeatherLocation(ctx, parisTexas);

		// the same place is replaced, not added twice
		assertEquals(2, wu.getAllLocations().size());
		// The second add replaced the first, so the newer query is returned; an empty state is not
		// compared.
		assertEquals("/q/zmw:00000.1.07150", wu.getLocation("PARIS", "", "france").l);
		// a state is compared only when both sides have one
		assertEquals("TX", wu.getLocation("Paris", null, "USA").state);
		// Both sides have a state here, and KY differs from TX.
		assertNull(wu.getLocation("Paris", "KY", "USA"));

		OpenWeatherMapLocationModelManager ow = new OpenWeatherMapLocationModelManager(ctx);
		WeatherLocation noCode = new WeatherLocation("Austin", "TX", "USA");
		ow.addWeatherLocation(ctx, noCode);
		WeatherLocation austin = new WeatherLocation("Austin", "TX", "USA");
		austin.countryCode = "US";
		austin.cityId = "4671654";
		ow.addWeatherLocation(ctx, austin);
		// without a country code a location is not kept; the match needs name, state and code
		assertEquals(1, ow.getAllLocations().size());
		// The city matches in lower case, and the cityId comes from the second add, the only one
		// with a country code.
		assertEquals("4671654", ow.getLocation(ctx, "austin", "TX", "US").cityId);
		assertNull(ow.getLocation(ctx, "Austin", "MN", "US"));
		// The country code is compared too, so CA finds nothing even with the same city and state.
		assertNull(ow.getLocation(ctx, "Austin", "TX", "CA"));
	}

	@Test
	public void storedWeatherKeepsStateCountryAndHourValues() {
		WeatherPrefsUtil.saveWeatherSource(WeatherSource.WUnderground.getCode());
		WeatherLocation place = new WeatherLocation("Springfield", "IL", "USA");
		Weather weather = new Weather();
		weather.source = Weather.WEATHER_UNDERGROUND;
		weather.city = "Springfield";
		weather.state = "IL";
		weather.country = "US";
		WeatherHour hour = new WeatherHour();
		hour.dewPoint = 12.5f;
		hour.fctCode = 3;
		hour.windChill = -4;
		hour.heatIndex = 90;
		weather.hourlyForecast = new ArrayList<WeatherHour>(Arrays.asList(hour));
		WeatherModelManager mgr = new WeatherModelManager(ctx);
		// Stores the weather under the key "weather-" plus the place's hash code, the same key the
		// read below uses.
		mgr.saveCurrentWeather(place, weather);

		// read back from the stored copy, as after a restart
		Weather stored = mgr.getCachedWeather("weather-" + place.hashCode());
		assertNotNull(stored);
		assertEquals("IL", stored.getDefaultLocation().state);
		assertEquals("US", stored.getDefaultLocation().country);
		// The dew point, code, wind chill and heat index of the single hourly entry must survive
		// the round trip through storage.
		WeatherHour storedHour = stored.hourlyForecast.get(0);
		assertEquals(12.5f, storedHour.dewPoint, 0.01f);
		assertEquals(3, storedHour.fctCode);
		assertEquals(-4, storedHour.windChill);
		assertEquals(90, storedHour.heatIndex);
	}
}
