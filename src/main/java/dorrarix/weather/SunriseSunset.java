package dorrarix.weather;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Computes sunrise and sunset for a place and a day with the sunrise/sunset algorithm of the
 * Almanac for Computers (1990, U.S. Naval Observatory), for the official zenith of 90 degrees 50
 * minutes (sun's centre just below the horizon, corrected for refraction). Accurate to about a
 * minute away from the polar regions. Where the sun does not rise or set on that day, the methods
 * return null.
 */
public class SunriseSunset {

	/**
	 * 90 degrees 50 minutes in decimal degrees: 90 + 50/60 = 90.8333.
	 */
	private static final double ZENITH_OFFICIAL = 90.8333;

	/**
	 * Today's sunrise in the device's time zone.
	 */
	public Calendar getSunrise(double latitude, double longitude) {
		return getSunrise(latitude, longitude, new Date(), TimeZone.getDefault());
	}

	/**
	 * Today's sunset in the device's time zone.
	 */
	public Date getSunset(double latitude, double longitude) {
		Calendar sunset = getSunriseOrSunset(latitude, longitude, new Date(), TimeZone.getDefault(), false);
		return sunset != null ? sunset.getTime() : null;
	}

	/**
	 * Sunrise on the day that contains time in timeZone, as a calendar in that time zone.
	 */
	public Calendar getSunrise(double latitude, double longitude, Date time, TimeZone timeZone) {
		return getSunriseOrSunset(latitude, longitude, time, timeZone, true);
	}

	private Calendar getSunriseOrSunset(double latitude, double longitude, Date time, TimeZone timeZone, boolean sunrise) {
		// The calculation uses midnight of the requested local day, and both DAY_OF_YEAR and the
		// zone offset below are read at that instant.
		Calendar day = Calendar.getInstance(timeZone);
		day.setTime(time);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);

		double ut = getUniversalTime(latitude, longitude, day.get(Calendar.DAY_OF_YEAR), sunrise);
		if (Double.isNaN(ut)) {
			return null;
		}

		// Local hour of the event on this day: UT plus the zone's offset on that day, brought
		// into 0..24 so the event falls on the requested local date.
		double offsetHours = timeZone.getOffset(day.getTimeInMillis()) / 3600000.0;
		// For example, UT 22.5 with an offset of +2 gives 24.5, which normalizes to 0.5. The event
		// is then 00:30 on the requested day, not on the next one.
		double localHours = normalize(ut + offsetHours, 24);

		Calendar result = Calendar.getInstance(timeZone);
		result.setTimeInMillis(day.getTimeInMillis() + Math.round(localHours * 3600000.0));
		return result;
	}

	/**
	 * Returns the UT hour (0..24) of sunrise or sunset on the given day of the year, or NaN when
	 * the sun stays above or below the horizon all day.
	 */
	private double getUniversalTime(double latitude, double longitude, int dayOfYear, boolean sunrise) {
		// Approximate time of the event, in days
		double lngHour = longitude / 15;
		// The event is first placed near 06:00 local time for sunrise and 18:00 for sunset.
		// lngHour is longitude in hours, so 15 degrees east is 1 hour.
		double t = dayOfYear + (((sunrise ? 6 : 18) - lngHour) / 24);

		// Sun's mean anomaly
		double m = (0.9856 * t) - 3.289;

		// Sun's true longitude
		double l = normalize(m + (1.916 * sin(m)) + (0.020 * sin(2 * m)) + 282.634, 360);

		// Sun's right ascension, in the same quadrant as l, in hours
		double ra = normalize(Math.toDegrees(Math.atan(0.91764 * tan(l))), 360);
		// atan only returns -90..90 degrees, so ra is moved into the same 90-degree quadrant as l.
		double lQuadrant = Math.floor(l / 90) * 90;
		double raQuadrant = Math.floor(ra / 90) * 90;
		ra = (ra + (lQuadrant - raQuadrant)) / 15;

		// Sun's declination
		double sinDec = 0.39782 * sin(l);
		double cosDec = Math.cos(Math.asin(sinDec));

		// Sun's local hour angle
		double cosH = (cos(ZENITH_OFFICIAL) - (sinDec * sin(latitude))) / (cosDec * cos(latitude));
		if (cosH > 1 || cosH < -1) {
			// above 1 the sun never rises, below -1 it never sets
			return Double.NaN;
		}
		double h = Math.toDegrees(Math.acos(cosH));
		if (sunrise) {
			// Sunrise lies on the morning side of the hour angle.
			h = 360 - h;
		}
		// Degrees to hours, at 15 degrees per hour.
		h = h / 15;

		// Local mean time of the event, then UT
		double localMeanTime = h + ra - (0.06571 * t) - 6.622;
		return normalize(localMeanTime - lngHour, 24);
	}

	private static double normalize(double value, double range) {
		// Java's % keeps the sign of the dividend, so -1 % 24 is -1, and adding range gives 23.
		double result = value % range;
		if (result < 0) {
			result += range;
		}
		return result;
	}

	private static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	private static double cos(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}

	private static double tan(double degrees) {
		return Math.tan(Math.toRadians(degrees));
	}
}
