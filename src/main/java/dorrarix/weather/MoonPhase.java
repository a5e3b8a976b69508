package dorrarix.weather;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MoonPhase {

	/*****************************************************************************/
	/* Constant definitions */

	public static final int YEAR = 0;

	public static final int MONTH = 1;

	public static final int FIRST_DAY = 2;

	public static final int LAST_DAY = 3;

	public static final int DAY_LAST = 365;

	public static final double MY_PI = Math.PI;

	public static final double MY_TWO_PI = (2.0 * MY_PI);


	/* The eccentricity of the Earth's orbit */
	public static final double ECCENT_EARTH_ORBIT = .016718;

	/* Convergence tolerance for Kepler's equation, solved iteratively */ 
	public static final double KEPLER_EPSILON = 1e-6;

	/* The mean ELONGation of the Sun */
	public static final double SUN_ELONG_EPOCH = 278.83354;

	public static final double SUN_ELONG_PERIGEE = 282.596403;

	/* The mean longitude of the Moon, at the epoch */
	public static final double MOON_MEAN_LONGITUDE_EPOCH = 64.975464;

	public static final double MOON_MEAN_LONGITUDE_PERIGREE = 349.383063;

	/* Epoch as a Julian date */
	public static final double EPOCH = 2444238.5;

	/* The number of days (and fraction) per synodic month (average) */
	public static final double SYNMONTH = 29.53058868;

	public static final long RC_MIN_BCE_TO_1_CE = 1721424;

	public static final boolean orthodox_calendar = false;

	/* Days before month */
	public static final int mvec[] = { 0, 31, 59, 90, 120, 151, 181, 212, 243,
			273, 304, 334 };

	public static final int greg[] = { 1582, 10, 5, 14 };

	private double _phase;

	private double _JD;
	/**
	 * Static, so it holds the age from the latest phase() call made by any instance.
	 */
	private static double _moonAgeAsDays;

	private Calendar _curCal;

	public MoonPhase(Calendar cal) {
		_curCal = cal;
	}

	/**
	 * Wraps an angle into [0, 360), e.g. -30 gives 330 and 370 gives 10.
	 */
	public static double FIXANGLE(double a) {
		return a - 360.0 * (Math.floor(a / 360.0));
	}

	public static int SGN(double x) {
		return (x < 0.0 ? -1 : (x > 0.0 ? 1 : 0));
	}

	public static double TODEG(double r) {
		return (r * 57.29577951308232);
	}

	public static double TORAD(double d) {
		return (d * 0.017453292519943295);
	}

	/**
	 * Function to calculate the local representation of the current Date value.
	 * Leaves the time of day intact. Returns a Calendar with the adjusted
	 * Calendar value.
	 * 
	 * @param c
	 *            The Calendar which will contain the adjusted date in a Calendar
	 *            format (i.e. month = 0, day = 1, etc.)
	 * @param tzAdj
	 *            The number of hours difference
	 */
	private static Calendar adjustTimeZone(Calendar c, int tzAdj) {
		Date d = c.getTime();
		long l = d.getTime();
		// tzAdj hours become milliseconds, e.g. 2 gives 7,200,000.
		l = l + tzAdj * 1000 * 60 * 60;
		d = new Date(l);
		c.setTime(d);
		return c;
	}

	public static double atan(double x) {
		int sign = 0, complement = 0, region = 0;
		if (x < 0.0) {
			x = -x;
			sign = 1;
		}
		if (x > 1.0) {
			x = 1.0 / x;
			complement = 1;
		}
		/* Reduce the argument below pi / 12, each step subtracting pi / 6 (sqrt(3) = tan(pi / 3)) */
		while (x > 0.2617993877991494) {
			region++;
			x = (x * 1.7320508075688772 - 1.0) * (1.0 / (x + 1.7320508075688772));
		}
		double x2 = x * x;
		double result = (0.55913709 / (x2 + 1.4087812) + 0.60310579 - 0.05160454 * x2) * x;
		while (region > 0) {
			/* pi / 6 */
			result += 0.5235987755982988;
			region--;
		}
		if (complement != 0) {
			// For |x| > 1 the reciprocal was taken, and atan(x) = pi/2 - atan(1/x).
			result = MY_PI / 2.0 - result;
		}
		return sign != 0 ? -result : result;
	}

	public static double calendarToJD(Calendar c) {
		long year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		double jd;
		int m = month + 1;
		long y = year;
		int a, b = 0;

		// January and February count as months 13 and 14 of the year before, so the leap day falls
		// at the end of the year.
		if (m <= 2) {
			y -= 1;
			m += 12;
		}
		/* Add in the Gregorian calnedar correction, if needed. */
		if (orthodox_calendar
				|| (year < greg[0])
				|| ((year == greg[0]) && (month < (greg[1] - 1)))
				|| ((year == greg[0]) && (month == (greg[1] - 1)) && (day < greg[2]))) {
			;
		} else {
			a = (int) (y / 100);
			// Gregorian correction, e.g. for 2000 a = 20 and b = 2 - 20 + 5 = -13.
			b = 2 - a + a / 4;
		}
		// The 1524.5 offset makes the Julian day start at noon, so midnight dates end in .5.
		jd = ((long) (365.25 * (y + 4716)) + (int) (30.6001 * (m + 1)) + day
				+ b - 1524.5);
		/* Add the time of day */
		jd += (second + (60L * (minute + (60L * hour)))) / 86400.0;
		return jd;
	}

	/**
	 * Computes the phase index for a given date. Note: return values go from 0
	 * to 7. See moon_phase_name indexed values for nomenclature.
	 */
	private static int computePhaseIndex(Calendar c) {
		// Days before each month, counted from one so that adding the day gives the day of the
		// year; index 0 and 1 are not real offsets.
		int uoffs[] = { -1, -1, 30, 58, 89, 119, 150, 180, 211, 241, 272, 303,
				333 };
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		double fday = hour / 24 + day + minute / 1440 + second / 86400;
		int ind = 0; // array index

		if ((month < 0) || (month > 12)) {
			month = 0;
		}
		fday = fday + uoffs[month];
		if ((month > 2) && isLeapYearP(year)) {
			fday += 1;
		}
		int century = year / 100 + 1;
		int golden = year % 19 + 1;
		// Epact estimates the moon's age on 1 January from the golden number and the century
		// corrections.
		int epact = (golden * 11 + 20 + (century * 8 + 5) / 25 - 5
				- (century * 3 / 4 - 12)) % 30;
		if (epact <= 0) {
			epact = epact + 30;
		}
		if (epact == 25 && golden > 11 || epact == 24) {
			epact++;
		}
		ind = ((int) fday + epact);
		// Scales day plus epact into eight equal slices of the cycle; the & 7 keeps the index in
		// 0..7.
		ind = ((ind * 6 + 11) % 177) / 22 & 7;
		return ind; // index into moon_phase_name
	}

	public static int days_of_february(int year) {
		int dofm = 28;
		/* Allow ORTHODOX_CALENDAR on compile. */
		if (orthodox_calendar || year < greg[0]
				|| (year == greg[0] && greg[1] != 1 && (greg[1] != 2 || greg[3] < 28))) {
			/* Julian calendar rule */
			if ((year & 0x3) == 0) {
				dofm = 29;
			}
		} else if ((year & 0x3) == 0 && (year % 100 != 0 || year % 400 == 0)) {
			dofm = 29;
		}
		if (year == 4) {
			return dofm - 1;
		} else {
			return dofm;
		}
	}

	private static boolean isLeapYearP(int year) {
		return year % 4 == 0 && (year % 400 == 0 || year % 100 != 0) ? true
				: false;
	}

	/**
	 * Solves Kepler's equation iteratively for the given mean anomaly in degrees.
	 */
	public static double kepler(double m) {
		double e, delta;
		m = TORAD(m);
		e = m;

		// Newton's method for E - e*sin(E) = M, starting from E = M; it stops once the step is
		// within KEPLER_EPSILON.
		do {
			delta = e - ECCENT_EARTH_ORBIT * Math.sin(e) - m;
			e -= delta / (1 - ECCENT_EARTH_ORBIT * Math.cos(e));
		} while (Math.abs(delta) - KEPLER_EPSILON > 0.0);
		return e;
	}

	/**
	 * Calculates the phase of the moon for the given date.
	 * 
	 * @param dateJD
	 *            The Julian Date for computing the phase of the moon
	 */
	public static double phase(double dateJD) {
		double epoch = EPOCH;

		// All mean positions below grow linearly with days from EPOCH.
		double daysSinceEpoch = dateJD - epoch;

		/* Mean anomaly of the Sun (degrees per day of the tropical year) */
		double sunMeanAnom = FIXANGLE(SUN_ELONG_EPOCH
				+ FIXANGLE(0.9856473320990837 * daysSinceEpoch)
				- SUN_ELONG_PERIGEE);

		/* Convert from perigee co-ordinates to epoch 1980 */
		double sunTrueAnom = kepler(sunMeanAnom);
		// Turns the eccentric anomaly into the true anomaly via tan(v/2) = sqrt((1+e)/(1-e)) *
		// tan(E/2).
		double sunEccentricity = Math.sqrt((1 + ECCENT_EARTH_ORBIT)
				/ (1 - ECCENT_EARTH_ORBIT))
				* Math.tan(sunTrueAnom / 2);

		sunTrueAnom = 2 * TODEG(atan(sunEccentricity));
		double sunLongitude = FIXANGLE(sunTrueAnom + SUN_ELONG_PERIGEE);

		/* Calculate the Moon's mean longitude */
		double moonMeanLongitude = FIXANGLE(13.1763966 * daysSinceEpoch
				+ MOON_MEAN_LONGITUDE_EPOCH);

		/* Calculate the Moon's mean anomaly */
		double moonMeanAnomaly = FIXANGLE(moonMeanLongitude - .1114041 * daysSinceEpoch
				- MOON_MEAN_LONGITUDE_PERIGREE);

		/* Calculate the evection correction */
		double moonEvection = 1.2739 * Math.sin(TORAD(2 * (moonMeanLongitude - sunLongitude)
				- moonMeanAnomaly));

		/* Calculate the annual equation term */
		double moonAnnual = .1858 * Math.sin(TORAD(sunMeanAnom));

		/* Calculate the correction term a3 */
		double moonA3 = .37 * Math.sin(TORAD(sunMeanAnom));

		/* More moonMeanAnomaly calculations. */
		moonMeanAnomaly = moonMeanAnomaly + moonEvection - moonAnnual - moonA3;

		/* Calculate the equation of the centre */
		double moonEqOfCenter = 6.2886 * Math.sin(TORAD(moonMeanAnomaly));

		/* Calculate the moonMeanAnomaly correction term a4 */
		double moonA4 = .214 * Math.sin(TORAD(2 * moonMeanAnomaly));

		/* Adjust the Moon's mean longitude, by the evection and equation of the centre */
		moonMeanLongitude = moonMeanLongitude + moonEvection + moonEqOfCenter - moonAnnual + moonA4;

		/* Calculate the variation correction */
		double moonVar = .6583 * Math.sin(TORAD(2 * (moonMeanLongitude - sunLongitude)));

		/* The Moon's true orbital longitude is: */
		double moonTrueLong = moonMeanLongitude + moonVar; /* fixangle unnecessary (mod 360 done later anyway) */

		/* Let's calculate how much of the moon appears to be illuminated */
		double moonPhase = (1 - Math.cos(TORAD(moonTrueLong - sunLongitude))) / 2;

		double retVal = 100.0 *moonPhase;
		// The result is a signed percentage: positive while the angle is 0..180 and negative after
		// it.
		retVal *= (0.0 < FIXANGLE(moonTrueLong - sunLongitude) - 180.0 ? -1.0
				: 1.0);
		/* Return the phase. */
		_moonAgeAsDays = SYNMONTH * (FIXANGLE(moonTrueLong - sunLongitude)/360.0);
		return retVal;
	}

	public int getCurrentTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		return ((tz.getRawOffset() / 1000) * 60 * 60);
	}

	public String getMoonAgeAsDays() {
		// Splits the age, e.g. 14.77 days gives 14 days, 18 hours, 28 minutes.
		int days = (int) _moonAgeAsDays;
		int hours = (int) ((_moonAgeAsDays - Math.floor(_moonAgeAsDays))
				* 24);
		int minutes = (int) ((_moonAgeAsDays - Math.floor(_moonAgeAsDays))
				* 1440) % 60;
		return "" + days + ((days == 1) ? " day, " : " days, ") + hours
				+ ((hours == 1) ? " hour, " : " hours, ") + minutes
				+ ((minutes == 1) ? ( " minute") : " minutes");
				
	}

	public double getPhase() {
		// Recomputes the phase from the stored calendar each time, which also updates the shared
		// moon age.
		_JD = calendarToJD(_curCal);
		_phase = phase(_JD);
		return _phase;
	}

	public int getPhaseIndex() {
		return computePhaseIndex(_curCal);
	}

	public String getPhaseName(Context ctx) {
		// The phase index must be a valid position in the moon_phase_name array.
		return ctx.getResources().getStringArray(R.array.moon_phase_name)[getPhaseIndex()];
	}

	/**
	 * Swaps the calendar and recomputes the phase right away.
	 */
	public void updateCal(Calendar cal) {
		_curCal = cal;
		_JD = calendarToJD(_curCal);
		_phase = phase(_JD);
	}

}
