package dorrarix.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherDay;
import dorrarix.weather.wunderground.WUnderGroundIconMapper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sunrise from place and date, and the weather icon the slideshow shows for a source's condition.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

	/**
	 * Passes 12:00 local time of the date, so the day is the one asked for in any zone. A null
	 * result means the sun does not rise that day.
	 */
	private static Calendar sunrise(double lat, double lon, String zone, int year, int month, int day) {
		TimeZone tz = TimeZone.getTimeZone(zone);
		Calendar noon = new GregorianCalendar(tz);
		noon.clear();
		// month is zero-based, as the Calendar constants are.
		noon.set(year, month, day, 12, 0);
		return new SunriseSunset().getSunrise(lat, lon, noon.getTime(), tz);
	}

	private static void assertLocalTime(int day, int hour, int minute, Calendar actual) {
		// The local day is checked, so a sunrise on the neighbouring date fails.
		assertEquals(day, actual.get(Calendar.DAY_OF_MONTH));
		int minutes = actual.get(Calendar.HOUR_OF_DAY) * 60 + actual.get(Calendar.MINUTE);
		// Allows 3 minutes either way around the expected local time.
		assertEquals(hour * 60 + minute, minutes, 3);
	}

	@Test
	public void sunriseForPlaceAndDate() {
		// London, midsummer, British summer time: 04:43
		assertLocalTime(21, 4, 43, sunrise(51.5074, -0.1278, "Europe/London", 2024, Calendar.JUNE, 21));
		// New York, midwinter: 07:16
		assertLocalTime(21, 7, 16, sunrise(40.7128, -74.0060, "America/New_York", 2023, Calendar.DECEMBER, 21));
		// Tokyo: 04:25 local is the previous day in UT, yet falls on the asked date
		assertLocalTime(21, 4, 25, sunrise(35.6762, 139.6503, "Asia/Tokyo", 2024, Calendar.JUNE, 21));
		// Tromso at midsummer: the sun does not set, so there is no sunrise
		assertNull(sunrise(69.6492, 18.9553, "Europe/Oslo", 2024, Calendar.JUNE, 21));
	}

	private static int icon(int source, WeatherDay day) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		return DayFrameWeatherUtil.getIconResourceForWeather(ctx, source, day);
	}

	@Test
	public void weatherIconForEachSourcesCondition() throws Exception {
		WeatherDay day = new WeatherDay();
		day.awConditionCode = 7;
		assertEquals(R.drawable.ic_climacon_07, icon(Weather.ACCUWEATHER, day));
		day.awConditionCode = 30;
		// For Weather Underground, awConditionCode 30 gives icon 01, not 30.
		assertEquals(R.drawable.ic_climacon_01, icon(Weather.WEATHER_UNDERGROUND, day));
		// WeatherBug codes are mapped: 17 is a clear night
		day.wbConditionCode = 17;
		assertEquals(R.drawable.ic_climacon_33, icon(Weather.WEATHERBUG, day));
		// OpenWeatherMap ids with the night suffix the parser adds after sunset
		day.owIcon = "500";
		// Id 500 gives icon 13 by day and icon 40 with the "n" suffix.
		assertEquals(R.drawable.ic_climacon_13, icon(Weather.OPEN_WEATHER, day));
		day.owIcon = "500n";
		assertEquals(R.drawable.ic_climacon_40, icon(Weather.OPEN_WEATHER, day));
		// Weather Underground: a name it does not know shows as sunny (clear at night)
		assertEquals(33, (int) WUnderGroundIconMapper.getImageMapperFromDescription("nosuch").getImageCode(false));

		day.awConditionCode = WeatherDay.INVALID_CODE;
		// Any exception passes; this test does not fix the type thrown for INVALID_CODE.
		try {
			icon(Weather.ACCUWEATHER, day);
			fail("no icon for a missing condition");
		} catch (Exception expected) {
		}
	}
}
