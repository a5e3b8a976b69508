/*
 * Checks that DateTimeUtil reads "h:mm AM/PM" text as a time on today's date, with the 12 o'clock
 * hour as noon for PM and midnight for AM. It also checks the conversion to 24-hour text and the
 * year suffix on a photo date from an earlier year.
 */
package dorrarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The times that weather services give as "h:mm AM/PM", and a photo's age as the details show it.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilTest {

	@Test
	public void theTwelveOClockHourIsNoonOrMidnight() {
		Calendar noon = Calendar.getInstance();
		noon.setTime(DateTimeUtil.getDateFromTimeString("12:30 PM"));
		assertEquals(12, noon.get(Calendar.HOUR_OF_DAY));
		// The parsed time lands on the current day of the year, not on the epoch date.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), noon.get(Calendar.DAY_OF_YEAR));
		Calendar midnight = Calendar.getInstance();
		midnight.setTime(DateTimeUtil.getDateFromTimeString("12:30 AM"));
		assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY));

		assertEquals("12:15", DateTimeUtil.getTimeString("12:15 PM", false));
		// 12 AM becomes hour 0 with no leading zero, while "12:15 PM" keeps 12 and "3:15 PM" adds
		// 12 to give 15.
		assertEquals("0:15", DateTimeUtil.getTimeString("12:15 AM", false));
		assertEquals("15:15", DateTimeUtil.getTimeString("3:15 PM", false));
	}

	@Test
	public void aPhotoFromAnEarlierYearShowsTheYear() {
		Calendar then = Calendar.getInstance();
		then.add(Calendar.YEAR, -2);
		// getInstaDate takes epoch seconds, so the calendar's milliseconds are divided by 1000.
		String shown = DateTimeUtil.getInstaDate(RuntimeEnvironment.getApplication(), then.getTimeInMillis() / 1000);
		// The expected suffix is an apostrophe and the year taken mod 100; the shown text is the
		// failure message.
		assertTrue(shown, shown.endsWith("'" + then.get(Calendar.YEAR) % 100));
	}
}
