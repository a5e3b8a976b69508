/*
 * Serves four weather APIs, picked in handle by host, from places read once from an observations
 * file in the constructor. Each place's current values, daily rows and alerts feed per-service
 * builders, which convert the stored °C and m/s into each service's units and times.
 */
package standin;

import static standin.ServicesServer.map;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the online services stand-in (ServicesServer): AccuWeather, WUnderground, WeatherBug and
 * OpenWeatherMap, computed from a file of observations (see weather.txt beside this class for its
 * form). Each service answers for the place nearest the asked coordinates (or the place of the asked
 * name or id) in its own format and units; the forecast's first day is the place's today.
 */
class Weather implements ServicesServer.Service {

	/** The condition words of the file, with each service's codes for them. */
	enum Sky {
		CLEAR("Clear", 1, 33, "clear", 0, 17, 800, "Clear", "clear sky", "01", 0),
		PARTLY_CLOUDY("Partly Cloudy", 3, 35, "partlycloudy", 3, 2, 802, "Clouds", "scattered clouds", "03", 40),
		CLOUDY("Cloudy", 7, 38, "cloudy", 1, 1, 804, "Clouds", "overcast clouds", "04", 90),
		FOG("Fog", 11, 11, "fog", 51, 51, 741, "Fog", "fog", "50", 100),
		SHOWERS("Showers", 12, 40, "chancerain", 45, 45, 521, "Rain", "shower rain", "09", 75),
		RAIN("Rain", 18, 18, "rain", 5, 5, 501, "Rain", "moderate rain", "10", 90),
		THUNDERSTORMS("Thunderstorms", 15, 15, "tstorms", 18, 18, 201, "Thunderstorm", "thunderstorm with rain", "11", 90),
		SNOW("Snow", 22, 22, "snow", 8, 8, 601, "Snow", "snow", "13", 90),
		SLEET("Sleet", 25, 25, "sleet", 21, 21, 611, "Snow", "sleet", "13", 90);

		final String word, wuIcon, owMain, owDescription, owIcon;
		/**
		 * Each condition carries one fixed cloud cover percentage that every service reports,
		 * rather than a measured one.
		 */
		final int awDay, awNight, wbDay, wbNight, owId, clouds;

		Sky(String word, int awDay, int awNight, String wuIcon, int wbDay, int wbNight, int owId, String owMain,
				String owDescription, String owIcon, int clouds) {
			this.word = word;
			this.awDay = awDay;
			this.awNight = awNight;
			this.wuIcon = wuIcon;
			this.wbDay = wbDay;
			this.wbNight = wbNight;
			this.owId = owId;
			this.owMain = owMain;
			this.owDescription = owDescription;
			this.owIcon = owIcon;
			this.clouds = clouds;
		}

		static Sky of(String word) {
			for (Sky sky : values()) {
				if (sky.word.replace(" ", "").equalsIgnoreCase(word.replace(" ", ""))
						|| sky == CLEAR && word.equalsIgnoreCase("Sunny")) {
					return sky;
				}
			}
			throw new IllegalArgumentException("unknown condition: " + word);
		}
	}

	static class Day {
		double high, low; // °C
		Sky sky;
		int pop;
	}

	static class Place {
		int id; // OpenWeatherMap city id, AccuWeather location key, WeatherBug station
		String name, state, country, code;
		double lat, lon;
		ZoneId zone;
		double temp, wind; // °C, m/s
		Sky sky;
		int humidity, windDeg;
		LocalTime sunrise = LocalTime.of(6, 0), sunset = LocalTime.of(18, 0);
		final List<Day> days = new ArrayList<Day>();
		final List<String> alerts = new ArrayList<String>();
	}

	private final List<Place> places = new ArrayList<Place>();

	Weather(File observations) throws IOException {
		Place place = null;
		for (String line : Files.readAllLines(observations.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int colon = line.indexOf(':');
			String key = line.substring(0, colon).trim().toLowerCase();
			String[] v = line.substring(colon + 1).split(";");
			for (int i = 0; i < v.length; i++) {
				v[i] = v[i].trim();
			}
			if (key.equals("place")) {
				place = new Place();
				// Ids run 1001, 1002, … in file order and serve as city id, location key and
				// station alike for all four services, where the real services each have their
				// own.
				place.id = 1001 + places.size();
				place.name = v[0];
				place.state = v[1];
				place.country = v[2];
				place.code = v[3];
				place.lat = Double.parseDouble(v[4]);
				place.lon = Double.parseDouble(v[5]);
				place.zone = ZoneId.of(v[6]);
				places.add(place);
			} else if (key.equals("now")) {
				place.temp = celsius(v[0]);
				place.sky = Sky.of(v[1]);
				place.humidity = Integer.parseInt(v[2].replace("%", "").trim());
				place.wind = metresPerSecond(v[3]);
				place.windDeg = Integer.parseInt(v[4]);
			} else if (key.equals("sun")) {
				place.sunrise = LocalTime.parse(v[0]);
				place.sunset = LocalTime.parse(v[1]);
			} else if (key.equals("day")) {
				Day day = new Day();
				day.high = celsius(v[0]);
				day.low = celsius(v[1]);
				day.sky = Sky.of(v[2]);
				day.pop = Integer.parseInt(v[3].replace("%", "").trim());
				place.days.add(day);
			} else if (key.equals("alert")) {
				place.alerts.add(line.substring(colon + 1).trim());
			}
		}
	}

	private static double celsius(String value) {
		String v = value.replace("°", "").replace(" ", "").toUpperCase();
		double number = Double.parseDouble(v.substring(0, v.length() - 1));
		return v.endsWith("F") ? (number - 32) * 5 / 9 : number;
	}

	private static double metresPerSecond(String value) {
		String v = value.replace(" ", "").toLowerCase();
		if (v.endsWith("mph")) {
			return Double.parseDouble(v.substring(0, v.length() - 3)) * 0.44704;
		} else if (v.endsWith("km/h")) {
			return Double.parseDouble(v.substring(0, v.length() - 4)) / 3.6;
		}
		return Double.parseDouble(v.replace("m/s", ""));
	}

	@Override
	public void handle(ServicesServer.Call call) throws IOException {
		if (call.host.endsWith("accuweather.com")) {
			accuWeather(call);
		} else if (call.host.equals("api.wunderground.com")) {
			wUnderground(call);
		} else if (call.host.equals("direct.weatherbug.com")) {
			weatherBug(call);
		} else if (call.host.equals("api.openweathermap.org")) {
			openWeatherMap(call);
		} else {
			call.status(404, "text/plain", "not served");
		}
	}

	// ---- the places, their times and their hours

	private Place nearest(String lat, String lon) {
		if (lat == null || lon == null) {
			return null;
		}
		double la = Math.toRadians(Double.parseDouble(lat.trim())), lo = Math.toRadians(Double.parseDouble(lon.trim()));
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place p : places) {
			double pla = Math.toRadians(p.lat), dla = pla - la, dlo = Math.toRadians(p.lon) - lo;
			double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la) * Math.cos(pla) * Math.pow(Math.sin(dlo / 2), 2);
			if (h < bestDistance) {
				bestDistance = h;
				best = p;
			}
		}
		return best;
	}

	private List<Place> named(String name) {
		List<Place> found = new ArrayList<Place>();
		for (Place p : places) {
			if (p.name.equalsIgnoreCase(name.trim())) {
				found.add(p);
			}
		}
		return found;
	}

	private Place byId(String id) {
		for (Place p : places) {
			if (String.valueOf(p.id).equals(id)) {
				return p;
			}
		}
		return null;
	}

	private static ZonedDateTime now(Place p) {
		return ZonedDateTime.now(p.zone);
	}

	/** Day i of the forecast (0 = the place's today) at the given local time. */
	private static ZonedDateTime at(Place p, int i, LocalTime time) {
		return LocalDate.now(p.zone).plusDays(i).atTime(time).atZone(p.zone);
	}

	private static Day day(Place p, ZonedDateTime time) {
		long i = ChronoUnit.DAYS.between(LocalDate.now(p.zone), time.toLocalDate());
		// Days past the file's last row repeat that row, and days before today use the first, so
		// forecasts never run out.
		return p.days.get((int) Math.max(0, Math.min(p.days.size() - 1, i)));
	}

	/** An hour's temperature (°C): lowest at 5:00 at the day's low, highest at 15:00 at its high. */
	private static double tempAt(Place p, ZonedDateTime time) {
		double h = time.getHour() + time.getMinute() / 60.0;
		Day today = day(p, time);
		if (h >= 5 && h <= 15) {
			// Hours are drawn on a cosine curve between the file's lows and highs instead of being
			// forecast; e.g. low 10 and high 20 give 15 at 10:00.
			return today.low + (today.high - today.low) * (1 - Math.cos(Math.PI * (h - 5) / 10)) / 2;
		}
		Day from = h > 15 ? today : day(p, time.minusDays(1)), to = h > 15 ? day(p, time.plusDays(1)) : today;
		double since = h > 15 ? h - 15 : h + 9;
		return from.high - (from.high - to.low) * (1 - Math.cos(Math.PI * since / 14)) / 2;
	}

	private static boolean isDay(Place p, ZonedDateTime time) {
		LocalTime t = time.toLocalTime();
		return t.isAfter(p.sunrise) && t.isBefore(p.sunset);
	}

	/** The next whole hours from now, count of them, step hours apart. */
	private static List<ZonedDateTime> hours(Place p, int count, int step) {
		List<ZonedDateTime> hours = new ArrayList<ZonedDateTime>();
		ZonedDateTime first = now(p).truncatedTo(ChronoUnit.HOURS).plusHours(1);
		for (int i = 0; i < count; i++) {
			hours.add(first.plusHours((long) i * step));
		}
		return hours;
	}

	private static double f(double celsius) {
		return round(celsius * 9 / 5 + 32);
	}

	private static double kelvin(double celsius) {
		return round(celsius + 273.15);
	}

	private static double mph(double metresPerSecond) {
		return round(metresPerSecond / 0.44704);
	}

	private static double round(double value) {
		return Math.round(value * 10) / 10.0;
	}

	private static String compass(int degrees) {
		String[] points = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };
		return points[(int) Math.round(((degrees % 360 + 360) % 360) / 22.5) % 16];
	}

	private static String weekday(ZonedDateTime time, TextStyle style) {
		return time.getDayOfWeek().getDisplayName(style, Locale.ENGLISH);
	}

	/** Dew point (°C) by the Magnus formula. */
	private static double dewPoint(double celsius, int humidity) {
		double g = Math.log(Math.max(1, humidity) / 100.0) + 17.62 * celsius / (243.12 + celsius);
		return round(243.12 * g / (17.62 - g));
	}

	// ---- AccuWeather: geoposition and name search, local weather (°F, mph, epoch seconds), alerts

	private void accuWeather(ServicesServer.Call call) throws IOException {
		String[] local = call.segments("/localweather/v1");
		String[] alerts = call.segments("/alerts/v1");
		if (call.path.equals("/locations/v1/cities/geoposition/search.json")) {
			String[] q = String.valueOf(call.param("q")).split(",");
			Place p = q.length == 2 ? nearest(q[0], q[1]) : null;
			if (p == null) {
				call.status(400, "application/json", "{\"Message\":\"Invalid location\"}");
			} else {
				call.json(awLocation(p));
			}
		} else if (call.path.equals("/locations/v1/search")) {
			List<Object> list = new ArrayList<Object>();
			for (Place p : named(String.valueOf(call.param("q")).split(",")[0])) {
				list.add(awLocation(p));
			}
			call.json(list);
		} else if (local != null && local.length == 1 && byId(local[0]) != null) {
			call.json(awLocalWeather(byId(local[0])));
		} else if (alerts != null && alerts.length == 1 && byId(alerts[0].replace(".json", "")) != null) {
			Place p = byId(alerts[0].replace(".json", ""));
			List<Object> list = new ArrayList<Object>();
			for (String alert : p.alerts) {
				list.add(map("Description", map("Localized", alert)));
			}
			call.json(list);
		} else {
			call.status(404, "application/json", "{\"Message\":\"not found\"}");
		}
	}

	private Map<String, Object> awLocation(Place p) {
		ZonedDateTime now = now(p);
		return map("Key", String.valueOf(p.id), "LocalizedName", p.name, "Country", map("ID", p.code, "LocalizedName", p.country),
				"AdministrativeArea", map("ID", p.state, "LocalizedName", p.state),
				"TimeZone", map("GmtOffset", now.getOffset().getTotalSeconds() / 3600.0,
						"IsDaylightSaving", p.zone.getRules().isDaylightSavings(now.toInstant())),
				"GeoPosition", map("Latitude", p.lat, "Longitude", p.lon));
	}

	private static Map<String, Object> awValue(double value, String unit) {
		return map("Value", value, "Unit", unit);
	}

	private Map<String, Object> awLocalWeather(Place p) {
		ZonedDateTime now = now(p);
		Map<String, Object> current = map("LocalObservationDateTime", now.truncatedTo(ChronoUnit.SECONDS)
				.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), "EpochTime", now.toEpochSecond(),
				"WeatherText", p.sky.word, "WeatherIcon", isDay(p, now) ? p.sky.awDay : p.sky.awNight,
				"Temperature", awValue(f(p.temp), "F"),
				"RelativeHumidity", p.humidity, "DewPoint", awValue(f(dewPoint(p.temp, p.humidity)), "F"),
				"Wind", map("Direction", map("Degrees", p.windDeg, "English", compass(p.windDeg), "Localized",
						compass(p.windDeg)), "Speed", awValue(mph(p.wind), "mi/h")),
				"CloudCover", p.sky.clouds);
		List<Object> daily = new ArrayList<Object>();
		for (int i = 0; i < p.days.size(); i++) {
			Day d = p.days.get(i);
			daily.add(map("EpochDate", at(p, i, LocalTime.of(7, 0)).toEpochSecond(),
					"Sun", map("EpochRise", at(p, i, p.sunrise).toEpochSecond(), "EpochSet", at(p, i, p.sunset).toEpochSecond()),
					"Temperature", map("Minimum", awValue(f(d.low), "F"), "Maximum", awValue(f(d.high), "F")),
					"Day", map("Icon", d.sky.awDay, "LongPhrase", d.sky.word, "PrecipitationProbability", d.pop),
					"Night", map("Icon", d.sky.awNight, "LongPhrase", d.sky.word, "PrecipitationProbability", d.pop)));
		}
		List<Object> hourly = new ArrayList<Object>();
		for (ZonedDateTime hour : hours(p, 36, 1)) {
			Day d = day(p, hour);
			// Humidity repeats the current observation for every hour, and cloud cover repeats the
			// day's condition.
			hourly.add(map("EpochDateTime", hour.toEpochSecond(), "IconPhrase", d.sky.word, "Temperature", awValue(f(tempAt(p, hour)), "F"),
					"PrecipitationProbability", d.pop, "RelativeHumidity", p.humidity, "CloudCover", d.sky.clouds));
		}
		return map("Location", awLocation(p), "CurrentConditions", current,
				"ForecastSummary", map("DailyForecasts", daily, "HourlyForecasts", hourly));
	}

	// ---- WUnderground: /api/KEY/FEATURES/q/QUERY.json, QUERY = LAT,LON or a name or zmw:ID (the
	// "l" of a place); °F and °C, mph, epoch seconds as text

	private void wUnderground(ServicesServer.Call call) throws IOException {
		int q = call.path.indexOf("/q/");
		String[] parts = call.segments("/api/");
		if (parts == null || q < 0) {
			call.status(404, "text/plain", "not found");
			return;
		}
		List<String> features = new ArrayList<String>();
		for (int i = 1; i < parts.length && !parts[i].equals("q"); i++) {
			// lang: segments are dropped, so answers stay in English whatever language
			// WUnderground is asked for.
			if (!parts[i].startsWith("lang:")) {
				features.add(parts[i]);
			}
		}
		String query = java.net.URLDecoder.decode(call.path.substring(q + 3), "UTF-8").replaceAll("\\.json$", "").replace('_', ' ');
		List<Place> found = new ArrayList<Place>();
		if (query.matches("-?[\\d.]+,-?[\\d.]+")) {
			Place p = nearest(query.split(",")[0], query.split(",")[1]);
			if (p != null) {
				found.add(p);
			}
		} else if (query.startsWith("zmw:") && byId(query.substring(4)) != null) {
			found.add(byId(query.substring(4)));
		} else {
			found = named(query.substring(query.lastIndexOf('/') + 1));
		}
		Map<String, Object> answer = map();
		if (found.isEmpty()) {
			answer.put("response", map("error", map("type", "querynotfound", "description", "No cities match your search query")));
		} else if (features.equals(List.of("geolookup")) && found.size() > 1) {
			List<Object> results = new ArrayList<Object>();
			for (Place p : found) {
				results.add(wuLocation(p));
			}
			answer.put("response", map("results", results));
		} else {
			Place p = found.get(0);
			for (String feature : features) {
				if (feature.equals("geolookup")) {
					answer.put("location", wuLocation(p));
				} else if (feature.equals("conditions")) {
					answer.put("current_observation", wuConditions(p));
				} else if (feature.equals("forecast10day") || feature.equals("forecast")) {
					answer.put("forecast", wuForecast(p));
				} else if (feature.equals("hourly")) {
					answer.put("hourly_forecast", wuHourly(p));
				} else if (feature.equals("astronomy")) {
					answer.put("moon_phase", wuAstronomy(p));
				} else if (feature.equals("alerts")) {
					List<Object> alerts = new ArrayList<Object>();
					for (String alert : p.alerts) {
						alerts.add(map("type", "WRN", "description", alert, "message", alert,
								"ZONES", List.of(map("state", p.state, "ZONE", String.format("%03d", p.id % 1000)))));
					}
					answer.put("alerts", alerts);
				}
			}
		}
		call.json(answer);
	}

	private static String offset(ZonedDateTime time) {
		int minutes = time.getOffset().getTotalSeconds() / 60;
		return String.format("%s%02d%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
	}

	private static Map<String, Object> wuLocation(Place p) {
		return map("country", p.code, "country_name", p.country, "state", p.state, "city", p.name, "lat", String.valueOf(p.lat),
				"lon", String.valueOf(p.lon), "zip", "", "l", "/q/zmw:" + p.id);
	}

	private static Map<String, Object> wuConditions(Place p) {
		ZonedDateTime now = now(p);
		double dew = dewPoint(p.temp, p.humidity);
		// Gusts are fixed at 0, UV at "-1", and feels-like copies the temperature, where
		// WUnderground reports observed values.
		return map("station_id", "STANDIN" + p.id,
				"observation_time", "Last Updated on " + now.format(DateTimeFormatter.ofPattern("MMMM d, h:mm a z", Locale.ENGLISH)),
				"local_epoch", String.valueOf(now.toEpochSecond()), "local_tz_offset", offset(now),
				"weather", p.sky.word, "temp_f", f(p.temp), "wind_dir", compass(p.windDeg), "wind_mph", mph(p.wind),
				"wind_gust_mph", 0, "dewpoint_f", f(dew), "feelslike_f", f(p.temp), "UV", "-1", "icon", p.sky.wuIcon);
	}

	private static Map<String, Object> wuAstronomy(Place p) {
		ZonedDateTime now = now(p);
		return map("current_time", map("hour", String.valueOf(now.getHour()), "minute", String.format("%02d", now.getMinute())),
				"sunrise", map("hour", String.valueOf(p.sunrise.getHour()), "minute", String.format("%02d", p.sunrise.getMinute())),
				"sunset", map("hour", String.valueOf(p.sunset.getHour()), "minute", String.format("%02d", p.sunset.getMinute())));
	}

	private static Map<String, Object> wuForecast(Place p) {
		List<Object> text = new ArrayList<Object>();
		List<Object> simple = new ArrayList<Object>();
		for (int i = 0; i < p.days.size(); i++) {
			Day d = p.days.get(i);
			ZonedDateTime date = at(p, i, LocalTime.of(19, 0));
			// the text forecast has a day and a night entry for each day
			text.add(map("fcttext", String.format("%s. High %.0fF. Chance of rain %d%%.", d.sky.word, f(d.high), d.pop),
					"fcttext_metric", String.format("%s. High %.0fC. Chance of rain %d%%.", d.sky.word, d.high, d.pop)));
			text.add(map("fcttext", String.format("%s. Low %.0fF.", d.sky.word, f(d.low)),
					"fcttext_metric", String.format("%s. Low %.0fC.", d.sky.word, d.low)));
			simple.add(map("date", map("epoch", String.valueOf(date.toEpochSecond()), "day", date.getDayOfMonth(),
					"month", date.getMonthValue(), "year", date.getYear(), "weekday", weekday(date, TextStyle.FULL)),
					"high", map("fahrenheit", String.valueOf(Math.round(f(d.high)))),
					"low", map("fahrenheit", String.valueOf(Math.round(f(d.low)))), "conditions", d.sky.word,
					"icon", d.sky.wuIcon, "pop", d.pop, "maxwind", map("mph", (int) Math.round(mph(p.wind))),
					"avehumidity", p.humidity));
		}
		return map("txt_forecast", map("forecastday", text), "simpleforecast", map("forecastday", simple));
	}

	private static List<Object> wuHourly(Place p) {
		List<Object> hourly = new ArrayList<Object>();
		for (ZonedDateTime hour : hours(p, 36, 1)) {
			Day d = day(p, hour);
			double temp = tempAt(p, hour);
			hourly.add(map("FCTTIME", map("hour", String.valueOf(hour.getHour()), "min", "00", "sec", "0",
					"year", String.valueOf(hour.getYear()), "month", String.valueOf(hour.getMonthValue()),
					"mday", String.valueOf(hour.getDayOfMonth()), "yday", String.valueOf(hour.getDayOfYear() - 1),
					"month_name", hour.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH),
					"month_name_abbrev", hour.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
					"weekday_name", weekday(hour, TextStyle.FULL), "epoch", String.valueOf(hour.toEpochSecond())),
					"temp", map("english", String.valueOf(Math.round(f(temp)))),
					"condition", d.sky.word, "icon", (isDay(p, hour) ? "" : "nt_") + d.sky.wuIcon, "sky", String.valueOf(d.sky.clouds),
					"wspd", map("english", String.valueOf(Math.round(mph(p.wind))), "metric", String.valueOf(Math.round(p.wind * 3.6))),
					"wdir", map("dir", compass(p.windDeg), "degrees", String.valueOf(p.windDeg)),
					"humidity", String.valueOf(p.humidity), "pop", String.valueOf(d.pop)));
		}
		return hourly;
	}

	// ---- WeatherBug: GetData.ashx (units=0 °F and mph, units=1 °C and km/h; local times as UTC ms)

	private void weatherBug(ServicesServer.Call call) throws IOException {
		Place p = call.path.equals("/DataService/GetData.ashx") ? nearest(call.param("la"), call.param("lo")) : null;
		if (p == null) {
			call.json(map("weather", map()));
			return;
		}
		boolean metric = call.intParam("units", 0) == 1;
		ZonedDateTime now = now(p);
		// Pressure is always null, and feels-like is just the temperature.
		Map<String, Object> obs = map("stationId", "SI" + p.id, "stationName", p.name,
				"temperature", wbTemp(p.temp, metric), "temperatureHigh", wbTemp(p.days.get(0).high, metric),
				"desc", p.sky.word, "icon", String.format("cond%03d", p.sky.wbDay),
				"windSpeed", (int) Math.round(metric ? p.wind * 3.6 : mph(p.wind)), "windDirection", compass(p.windDeg),
				"humidity", p.humidity, "dewpoint", wbTemp(dewPoint(p.temp, p.humidity), metric),
				"feelsLike", wbTemp(p.temp, metric), "press", null, "dateTime", wbTime(now),
				"sunriseDateTime", wbTime(at(p, 0, p.sunrise)), "sunsetDateTime", wbTime(at(p, 0, p.sunset)));
		List<Object> forecast = new ArrayList<Object>();
		for (int i = 0; i < p.days.size(); i++) {
			Day d = p.days.get(i);
			ZonedDateTime noon = at(p, i, LocalTime.NOON);
			String unit = metric ? "C" : "F";
			Map<String, Object> day = map("dateTime", wbTime(noon), "dayTitle", weekday(noon, TextStyle.FULL),
					"dayDesc", d.sky.word, "dayPred", String.format("%s. High %.0f%s. Chance of rain %d%%.", d.sky.word,
							wbTemp(d.high, metric), unit, d.pop), "dayIcon", String.format("cond%03d", d.sky.wbDay),
					"nightDesc", d.sky.word, "nightPred", String.format("%s. Low %.0f%s.", d.sky.word, wbTemp(d.low, metric), unit),
					"nightIcon", String.format("cond%03d", d.sky.wbNight),
					"high", String.valueOf(Math.round(wbTemp(d.high, metric))), "low", String.valueOf(Math.round(wbTemp(d.low, metric))));
			if (i < 2) {
				List<Object> hourly = new ArrayList<Object>();
				for (int h = 0; h < 24; h += 3) {
					ZonedDateTime hour = at(p, i, LocalTime.of(h, 0));
					hourly.add(map("dateTime", wbTime(hour), "chancePrecip", d.pop));
				}
				day.put("hourly", hourly);
			}
			forecast.add(day);
		}
		call.json(map("weather", map(
				"LocationData", map("location", map("city", p.name, "state", p.state, "country", p.country, "zipCode", "",
						"lat", p.lat, "lon", p.lon, "isUs", p.code.equals("US"))),
				"ObsData", obs, "ForecastData", map("forecastList", forecast),
				"AlertData", map("supportsAlerts", true, "alertCount", p.alerts.size()))));
	}

	private static double wbTemp(double celsius, boolean metric) {
		return metric ? round(celsius) : f(celsius);
	}

	/** WeatherBug's times: the local wall time written as if it were UTC, in milliseconds. */
	private static long wbTime(ZonedDateTime time) {
		return time.toLocalDateTime().toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
	}

	// ---- OpenWeatherMap: /data/2.5/weather, forecast/daily, forecast (3-hourly), find (Kelvin, m/s, epoch seconds)

	private void openWeatherMap(ServicesServer.Call call) throws IOException {
		if (call.path.equals("/data/2.5/find")) {
			String[] q = String.valueOf(call.param("q")).split(",");
			List<Object> list = new ArrayList<Object>();
			for (Place p : named(q[0])) {
				if (q.length < 2 || q[q.length - 1].trim().equalsIgnoreCase(p.code) || q[q.length - 1].trim().equalsIgnoreCase(p.state)) {
					list.add(map("id", p.id, "name", p.name, "coord", map("lat", p.lat, "lon", p.lon),
							"sys", map("country", p.code)));
				}
			}
			call.json(map("list", list));
			return;
		}
		// OpenWeatherMap's units parameter is ignored here: temperatures are always Kelvin and
		// wind m/s.
		Place p = call.param("id") != null ? byId(call.param("id")) : nearest(call.param("lat"), call.param("lon"));
		if (p == null) {
			call.status(404, "application/json", "{\"cod\":\"404\",\"message\":\"city not found\"}");
			return;
		}
		Map<String, Object> city = map("id", p.id, "name", p.name, "coord", map("lon", p.lon, "lat", p.lat), "country", p.code);
		ZonedDateTime now = now(p);
		if (call.path.equals("/data/2.5/weather")) {
			Day today = p.days.get(0);
			call.json(map("weather", List.of(owWeather(p.sky, isDay(p, now))),
					"main", map("temp", kelvin(p.temp), "humidity", p.humidity, "temp_min", kelvin(today.low),
							"temp_max", kelvin(today.high)),
					"wind", map("speed", round(p.wind), "deg", p.windDeg), "clouds", map("all", p.sky.clouds),
					"dt", now.toEpochSecond(), "sys", map("sunrise", at(p, 0, p.sunrise).toEpochSecond(),
							"sunset", at(p, 0, p.sunset).toEpochSecond()), "id", p.id));
		} else if (call.path.equals("/data/2.5/forecast/daily")) {
			List<Object> list = new ArrayList<Object>();
			// cnt is capped by the days in the file, so asking for more gives fewer rows.
			for (int i = 0; i < Math.min(p.days.size(), call.intParam("cnt", 7)); i++) {
				Day d = p.days.get(i);
				ZonedDateTime noon = at(p, i, LocalTime.NOON);
				list.add(map("dt", noon.toEpochSecond(), "temp", map("day", kelvin(tempAt(p, noon)), "min", kelvin(d.low),
						"max", kelvin(d.high)),
						"humidity", p.humidity, "weather", List.of(owWeather(d.sky, true)), "speed", round(p.wind),
						"deg", p.windDeg, "clouds", d.sky.clouds));
			}
			call.json(map("city", city, "list", list));
		} else if (call.path.equals("/data/2.5/forecast")) {
			// every 3 hours (on UTC's 3-hour marks) until the last day of the file, 48 hours at least
			ZonedDateTime first = now.withZoneSameInstant(java.time.ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
			first = first.minusHours(first.getHour() % 3).withZoneSameInstant(p.zone);
			// The list runs to the end of the file's days, not the five days OpenWeatherMap gives.
			ZonedDateTime end = at(p, p.days.size(), LocalTime.MIDNIGHT);
			List<Object> list = new ArrayList<Object>();
			for (ZonedDateTime t = first; t.isBefore(end) || list.size() < 17; t = t.plusHours(3)) {
				Day d = day(p, t);
				list.add(map("dt", t.toEpochSecond(), "main", map("temp", kelvin(tempAt(p, t)), "humidity", p.humidity),
						"weather", List.of(owWeather(d.sky, isDay(p, t))), "clouds", map("all", d.sky.clouds),
						"wind", map("speed", round(p.wind), "deg", p.windDeg)));
			}
			call.json(map("list", list));
		} else {
			call.status(404, "application/json", "{\"cod\":\"404\",\"message\":\"not found\"}");
		}
	}

	private static Map<String, Object> owWeather(Sky sky, boolean day) {
		return map("id", sky.owId, "main", sky.owMain, "description", sky.owDescription, "icon", sky.owIcon + (day ? "d" : "n"));
	}
}
