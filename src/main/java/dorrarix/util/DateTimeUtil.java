/*
 * Static helpers that turn Dates, Calendars, epoch values and TimeZones into display strings,
 * parse a few fixed text forms back into Dates, and compare dates by calendar day or hour. Many
 * display methods read the user's date display type from PrefsUtil, find its position in the
 * R.array.date_display_type_values resource, and use that position to pick a pattern from a
 * parallel resource array. When the stored type matches no entry, those methods write the first
 * entry back as the preference and use position 0. Overloads that take a TimeZone build a Calendar
 * through getCalendar, so the text follows that zone; those taking a Date or epoch value mostly
 * print in the device's default zone. The class holds no fields, and every formatter is created
 * inside the call that uses it.
 */
package dorrarix.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import dorrarix.lib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Covers the deprecated java.util.Date constructors and setters that several methods below rely
 * on.
 */
@SuppressWarnings("deprecation") 
public class DateTimeUtil {
    /**
     * Moves the wall-clock reading of an instant from one zone into the device zone, keeping the
     * instant's year-to-millisecond fields but not its position on the timeline. For example,
     * 12:00 UTC read with a UTC+2 zone gives fields of 14:00, and the result is 14:00 in the
     * device zone.
     */
    public static Date changeTimeZone(Date date, TimeZone timeZone) {
        // Create Calendar, set date and time zone
        Calendar calDateFrom = Calendar.getInstance(timeZone);
        // Once the instant is set, every get() on this calendar reports fields as seen in the
        // given zone.
        calDateFrom.setTimeInMillis(date.getTime());

        // Create new calendar and set the date values
        Calendar calDate = Calendar.getInstance();
        // The new calendar starts at the current time in the default zone, but all fields from
        // year down to millisecond are overwritten, so nothing of the current time remains.
        calDate.set(Calendar.YEAR, calDateFrom.get(Calendar.YEAR));
        calDate.set(Calendar.MONTH, calDateFrom.get(Calendar.MONTH));
        calDate.set(Calendar.DAY_OF_MONTH, calDateFrom.get(Calendar.DAY_OF_MONTH));

        // Set the time values
        calDate.set(Calendar.HOUR_OF_DAY, calDateFrom.get(Calendar.HOUR_OF_DAY));
        calDate.set(Calendar.MINUTE, calDateFrom.get(Calendar.MINUTE));
        calDate.set(Calendar.SECOND, calDateFrom.get(Calendar.SECOND));
        calDate.set(Calendar.MILLISECOND, calDateFrom.get(Calendar.MILLISECOND));

        // getTime() interprets the copied fields in the default zone, which produces the shifted
        // instant.
        return calDate.getTime();
    }

    /**
     * A new SimpleDateFormat per call means no formatter instance is shared between threads; it
     * uses the default locale and default zone.
     */
    public static String format(String format, Date date) {
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * Only the calendar's instant is passed on, so its zone is dropped and the text is printed in
     * the default zone.
     */
    public static String format(String format, Calendar date) {
        return format(format, date.getTime());
    }

    /**
     * Formats the current moment in the default zone.
     */
    public static String getAbbreviatedDateString(Context this_ctx, Boolean isTwoLine) {
        return getAbbreviatedDateString(this_ctx, isTwoLine, Calendar.getInstance());
    }

    /**
     * The two arrays are read as parallel lists: the position of the stored display type in
     * date_display_type_values selects the abbreviated pattern at the same position in the short
     * or short two-line array. Output follows the calendar's own zone because getFormatedDateTime
     * copies that zone into the formatter.
     */
    public static String getAbbreviatedDateString(Context this_ctx, Boolean isTwoLine, Calendar calendar) {
        // The resource array needs at least one entry, since the fallback below reads formats[0].
        String[] formats = this_ctx.getResources().getStringArray(R.array.date_display_type_values);
        String currentFormat = PrefsUtil.getDateDisplayType(this_ctx);

        for (int i = 0; i < formats.length; ++i) {
            if (currentFormat.equals(formats[i])) {
                String[] abbr_formats = this_ctx.getResources().getStringArray(isTwoLine ? R.array.date_display_type_short_values_two_line : R.array.date_display_type_short_values);

                // Returns on the first match, so a duplicate value in the array never reaches its
                // later position.
                return DateTimeUtil.getFormatedDateTime(calendar, abbr_formats[i]);
            }
        }

        // No entry matched, so the preference is overwritten with the first display type; later
        // calls then match at position 0 without this write.
        PrefsUtil.saveDateDisplayType(this_ctx, formats[0]);
        String[] abbr_formats = this_ctx.getResources().getStringArray(isTwoLine ? R.array.date_display_type_short_values_two_line : R.array.date_display_type_short_values);

        return DateTimeUtil.getFormatedDateTime(calendar, abbr_formats[0]);
    }

    /**
     * Same lookup as the Calendar overload, for the current moment in the given zone.
     */
    public static String getAbbreviatedDateString(Context this_ctx, Boolean isTwoLine, TimeZone zone) {
        return getAbbreviatedDateString(this_ctx, isTwoLine, getCalendar(zone));
    }

    /**
     * Uses the current moment.
     */
    public static String getAbbreviatedMonthString(Context this_ctx) {
        return getAbbreviatedMonthString(this_ctx, new Date());
    }

    /**
     * Uses the same display-type lookup and preference reset as getAbbreviatedDateString, picking
     * from date_display_type_short_month.
     */
    public static String getAbbreviatedMonthString(Context this_ctx, Date date) {
        // Formatting from epoch milliseconds prints the date in the device's default zone.
        long date_in_milliseconds = date.getTime();

        String[] formats = this_ctx.getResources().getStringArray(R.array.date_display_type_values);
        String currentFormat = PrefsUtil.getDateDisplayType(this_ctx);

        for (int i = 0; i < formats.length; ++i) {
            if (currentFormat.equals(formats[i])) {
                String[] abbr_formats = this_ctx.getResources().getStringArray(R.array.date_display_type_short_month);

                // android.text.format.DateFormat is used here, so the pattern follows that class's
                // letter rules rather than SimpleDateFormat's.
                return (DateFormat.format(abbr_formats[i], date_in_milliseconds)).toString();
            }
        }

        // Resets an unmatched preference to the first display type before falling back to position
        // 0.
        PrefsUtil.saveDateDisplayType(this_ctx, formats[0]);
        String[] abbr_formats = this_ctx.getResources().getStringArray(R.array.date_display_type_short_month);

        return (DateFormat.format(abbr_formats[0], date_in_milliseconds)).toString();
    }

    /**
     * "EEE" gives the weekday abbreviation in the default locale, as seen in the given zone.
     */
    public static String getAbrDay(TimeZone zone) {
        return getFormatedDateTime(getCalendar(zone),"EEE");
    }

    public static String getAbrMonth(TimeZone zone) {
        return getFormatedDateTime(getCalendar(zone),"MMM");
    }

    /**
     * Weekday name, then month abbreviation and day number, either on one line or split by a
     * newline after the weekday.
     */
    public static String getBriefDateString(Boolean formatSpansTwoLines, TimeZone zone) {
        return formatSpansTwoLines ? getFormatedDateTime(getCalendar(zone),"EEEE\nMMM d") : getFormatedDateTime(getCalendar(zone),"EEEE MMM d");
    }

    /**
     * The calendar holds the current instant with its fields computed in the given zone.
     */
    public static Calendar getCalendar(TimeZone zone) {
        return Calendar.getInstance(zone);
    }

    /**
     * Offset of the device zone from GMT in milliseconds, daylight saving included, at the current
     * instant; for a zone at UTC+5:30 this is 19,800,000.
     */
    public static int getCurrentGmtOffset() {
        Calendar cal = Calendar.getInstance();
        TimeZone timeZone = cal.getTimeZone();
        // getOffset with the current time includes any daylight saving shift, unlike getRawOffset.
        return timeZone.getOffset(System.currentTimeMillis());
    }

    /**
     * Current time in the device zone as "h:mm a" or the 24-hour "kk:mm" form.
     */
    public static String getCurrentTimeString(boolean is_12_hour_format) {
        Date now = new Date();
        return getTimeString(now, is_12_hour_format);
    }

    /**
     * Returns a Date whose year, month and day are today's date in the named zone, while the time
     * of day stays the current local time. An unknown zone ID makes TimeZone.getTimeZone return
     * GMT.
     */
    public static Date getDateByTimeZoneId(String tzId) {
        Calendar cal = Calendar.getInstance();
        TimeZone cityTimeZone = TimeZone.getTimeZone(tzId);
        cal.setTimeZone(cityTimeZone);
        int y, m, d;
        // The deprecated Date setters count years from 1900; months are zero-based in both
        // Calendar and Date, so only the year needs adjusting.
        y = cal.get(Calendar.YEAR) - 1900;
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        Date date = new Date();
        // Moving to day 1 first keeps the month change from rolling over: if today were the 31st
        // and the target month had 30 days, setting the month first would spill into the following
        // month.
        date.setDate(1);
        date.setYear(y);
        date.setMonth(m);
        date.setDate(d);
        // Hours, minutes and seconds come from the moment this Date was created, in the device
        // zone.
        return date;
    }

    /**
     * Parses text of the form "h:mm am" or "h:mm pm" into a Date on today's date in the device
     * zone, with seconds at zero. For example, "3:05 pm" gives 15:05 and "12:30 AM" gives 00:30;
     * any second word other than pm counts as AM.
     */
    @SuppressWarnings("deprecation")
	public static Date getDateFromTimeString(String locTime) {
        // Stays null, and is returned as null, for null input, input without exactly one
        // space-separated suffix, or a time part without exactly one colon.
        Date myTime = null;
        if (locTime != null) {
            String[] dayTime = locTime.split(" ");
            if (dayTime != null && dayTime.length == 2) {
                String[] time = dayTime[0].split(":");
                if (time != null && time.length == 2) {
                    int hour;
                    int minute;
                    try {
                        hour = Integer.parseInt(time[0]);
                        minute = Integer.parseInt(time[1]);
                    } catch (Exception e) {
                        // Both the offending text and the exception are logged before null is
                        // returned.
                        ExceptionLogger.log("time", locTime);
                        ExceptionLogger.log(e);
                        // if there was a parse error just return null...
                        return myTime;
                    }

                    boolean isPM = false;
                    // The hour is read on a 12-hour clock, so 12 counts as 0; only a second word
                    // of "pm" (any case) adds 12 hours.
                    if (dayTime[1] != null && dayTime[1].equalsIgnoreCase("pm")) {
                        isPM = true;
                    }
                    hour = hour % 12;
                    if (isPM) {
                        hour = hour + 12;
                    }
                    Date now = new Date();
                    // The deprecated constructor takes year-since-1900 and zero-based month as
                    // returned by the getters, so today's fields can be passed straight through.
                    myTime = new Date(now.getYear(), now.getMonth(), now.getDate(), hour, minute);
                }
            }
        }
        return myTime;
    }

    /**
     * Date string for the current moment, following the display-type preference.
     */
    public static String getDateString(Context this_ctx, boolean newline_between_words) {
        return getDateString(this_ctx, newline_between_words, Calendar.getInstance());
    }

    /**
     * In one-line mode the stored display type is itself used as the DateFormat pattern. In
     * two-line mode its position in date_display_type_values selects a pattern from the parallel
     * two-line array.
     */
    protected static String getDateString(Context this_ctx, boolean newline_between_words, Calendar calendar) {
        String currentFormat = PrefsUtil.getDateDisplayType(this_ctx);

        // Only the two-line branch looks up the position, so only this branch can reset the
        // preference.
        if (newline_between_words) {
            String[] formats = this_ctx.getResources().getStringArray(R.array.date_display_type_values);
            String former_formats = PrefsUtil.getDateDisplayType(this_ctx);

            for (int i = 0; i < formats.length; ++i) {
                if (former_formats.equals(formats[i])) {
                    // DateFormat.format with a Calendar prints the calendar's fields, so the text
                    // follows the calendar's zone.
                    return (DateFormat.format(this_ctx.getResources().getStringArray(R.array.date_display_type_values_two_line)[i], calendar)).toString();
                }
            }

            // An unmatched preference is replaced with the first display type, and the first
            // two-line pattern is used.
            PrefsUtil.saveDateDisplayType(this_ctx, formats[0]);
            return (DateFormat.format(this_ctx.getResources().getStringArray(R.array.date_display_type_values_two_line)[0], calendar)).toString();
        } else {
            // Whatever string is stored as the preference goes to the formatter as is.
            return (DateFormat.format(currentFormat, calendar)).toString();
        }
    }

    /**
     * Same as the Calendar overload, for the current moment in the given zone.
     */
    public static String getDateString(Context this_ctx, boolean newline_between_words, TimeZone zone) {
        return getDateString(this_ctx, newline_between_words, getCalendar(zone));
    }

    /**
     * Formats the current moment in the device zone with the caller's DateFormat pattern.
     */
    public static String getDateString(String aFormatString) {
        return DateFormat.format(aFormatString, new Date().getTime()).toString();
    }

    public static String getDateString(String aFormatString, Date date) {
        return DateFormat.format(aFormatString, date.getTime()).toString();
    }

    /**
     * Month/day followed by a 24-hour time, or by a two-digit 12-hour time with an AM/PM marker,
     * in the device zone and default locale.
     */
    public static String getDateTimeString(long aTimeInMillis, boolean is12HourFormat) {
        String format = "MM/dd HH:mm";
        if (is12HourFormat) {
            format = "MM/dd hh:mm a";
        }
        java.text.DateFormat dateFormat = new java.text.SimpleDateFormat(format);
        return dateFormat.format(new Date(aTimeInMillis));
    }
    
    /**
     * "EEEE" gives the full weekday name in the default locale.
     */
    public static String getDay(TimeZone zone) {
        return getFormatedDateTime(getCalendar(zone),"EEEE");
    }
    
    public static String getDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        return getDayOfMonth(calendar);
    }
    
    /**
     * The context is not passed on; the result is the day of the month for the current moment in
     * the device zone.
     */
    public static String getDayOfMonth(Context this_ctx) {
        return getDayOfMonth();
    }
    
    /**
     * "d" prints the day number without a leading zero, in the calendar's zone.
     */
    protected static String getDayOfMonth(Calendar calendar) {
        return getFormatedDateTime(calendar,"d"); 
    }
    
    public static String getDayOfMonth(TimeZone zone) {
        return getDayOfMonth(getCalendar(zone));
    }

    /**
     * Returns the date_display_type_forecast entry at the position of the stored display type.
     * This method neither resets the preference nor falls back to position 0.
     */
    public static String getDaySlashMonthFormat(Context this_ctx) {
        String[] formats = this_ctx.getResources().getStringArray(R.array.date_display_type_values);
        String currentFormat = PrefsUtil.getDateDisplayType(this_ctx);

        // Declared outside the loop so the index of the match is still available after break.
        int i = 0;
        for (; i < formats.length; ++i) {
            if (currentFormat.equals(formats[i])) {
                break;
            }
        }
        return this_ctx.getResources().getStringArray(R.array.date_display_type_forecast)[i];
    }

    /**
     * Formats an hour and minute for display. With no context it is plain "%d:%d" without padding,
     * so 9 and 5 give "9:5". With a context it follows the device's 24-hour setting, so 15 and 5
     * give "15:05" or "03:05 PM".
     */
    public static String getDefaultTimeString(Context this_ctx, int hour, int minute) {
        String timeString;
        if (null == this_ctx) {
            timeString = String.format("%d:%d", hour, minute);
        } else {
            SimpleDateFormat fmt;
            // is24HourFormat reads the user's system clock setting through the context.
            if (DateFormat.is24HourFormat(this_ctx)) {
                fmt = new SimpleDateFormat("HH:mm");
            } else {
                fmt = new SimpleDateFormat("hh:mm a");
            }
            // Starts from the current date and time; only hour and minute are replaced, and the
            // seconds left over are not printed.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);

            timeString = fmt.format(cal.getTime());
        }

        return timeString;
    }

    /**
     * Parses "hour:minute" text and reformats it for the device's clock setting.
     */
    public static String getDefaultTimeString(Context this_ctx, String time) {
        return getDefaultTimeString(this_ctx, time, ":");
    }

    /**
     * When the text does not split into exactly two parts it is returned unchanged; two parts that
     * are not integers throw NumberFormatException.
     */
    public static String getDefaultTimeString(Context this_ctx, String time, String delimiter) {
        // String.split reads the delimiter as a regular expression, so characters such as "." or
        // "|" must be escaped by the caller.
        String[] hour_min_arr = time.split(delimiter);
        if (null != hour_min_arr && hour_min_arr.length == 2) {
            time = DateTimeUtil.getDefaultTimeString(this_ctx, Integer.parseInt(hour_min_arr[0]), Integer.parseInt(hour_min_arr[1]));
        }

        return time;
    }

    /**
     * Formats a duration in milliseconds as "m:ss"-style text with two-digit minutes and seconds
     * and an hour part only when non-zero. For example, 65,000 gives "01:05" and 3,725,000 gives
     * "1:02:05".
     */
    public static String getDurationString(Context this_ctx, long duration) {
        int seconds = (int) (duration / 1000) % 60;
        int minutes = (int) ((duration / (1000 * 60)) % 60);
        // Hours are taken modulo 24, so a duration of a day or more shows only the hours left over
        // after whole days.
        int hours = (int) ((duration / (1000 * 60 * 60)) % 24);

        StringBuilder sb = new StringBuilder();
        // The hour is written without padding, so 5 hours shows as "5:" rather than "05:".
        if (hours > 0) {
            sb.append(hours).append(":");
        }

        if (minutes < 10) {
            // leading zero
            sb.append('0');
        }
        sb.append(minutes);

        sb.append(":");

        if (seconds < 10) {
            // leading zero
            sb.append('0');
        }
        sb.append(seconds);

        return sb.toString();
    }

    /**
     * Formats the calendar's instant with a SimpleDateFormat pattern in the calendar's own zone,
     * in the default locale.
     */
    public static String getFormatedDateTime(Calendar calendar, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Without this the formatter would use the device zone, and the zone-taking helpers above
        // would print local fields instead of those of their zone.
        sdf.setTimeZone(calendar.getTimeZone());

        return sdf.format(calendar.getTime()).toString();
    }

    /**
     * The calendar is in the device's default zone, so this is the local hour of day, 0 to 23, of
     * the given instant.
     */
    public static int getHour(long epoch_in_milliseconds_utc) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epoch_in_milliseconds_utc);

        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Hour label for today's date at the given hour: "h a" gives "3 PM" for 15, and "kk" gives the
     * two-digit 24-hour form. On any exception it logs and returns "".
     */
    public static String getHourString(int hour, boolean is_12_hour_format) {
        try {
            Date date = new Date();
            date.setHours(hour);
            // android.text.format.DateFormat.format also accepts a Date, and its pattern letters
            // follow that class's rules.
            String hourString = (DateFormat.format(is_12_hour_format ? "h a" : "kk", date)).toString();
            return hourString;
        } catch (Exception e) {
            // an error should not prevent from showing the view though so return an empty string
            // and let it handles it...
            ExceptionLogger.log(e);
        }
        return "";
    }

    /**
     * Splits "hour:minute" into two ints, so "07:45" gives [7, 45]. Text without a colon throws
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    public static int[] getHoursAndMinutes(String time) {
        int[] ret = new int[2];
        String[] hour_min_array = time.split(":");
        ret[0] = Integer.parseInt(hour_min_array[0]);
        ret[1] = Integer.parseInt(hour_min_array[1]);
        return ret;
    }

    /**
     * Builds a compact age label from a timestamp in seconds: numeric spans shrink to number plus
     * unit initial, yesterday becomes "1" with the day abbreviation, and older times fall back to
     * a month label. Zero or negative gives "", and a null timestamp throws when it is unboxed.
     */
    public static String getInstaDate(Context this_ctx, Long timestamp) {
        String iReturn = "";

        // Non-positive timestamps are treated as missing.
        if (timestamp <= 0)
            return iReturn;

        long timestampAsMillis = timestamp * 1000;
        long nowAsMillis = System.currentTimeMillis();

        // A timestamp at or after the current time shows the localized "now" text in lower case
        // instead of a relative span.
        if (nowAsMillis <= timestampAsMillis) {
            iReturn = this_ctx.getResources().getString(R.string.now).toLowerCase();
            return iReturn;
        }

        // Minute resolution, localized by the platform; older times may come back as an absolute
        // date rather than an "N units ago" phrase.
        String date_rel_str = DateUtils.getRelativeTimeSpanString(timestampAsMillis, nowAsMillis, DateUtils.MINUTE_IN_MILLIS).toString();
        String[] date_seg = date_rel_str.split(" ");

        // The platform phrase for the previous day is matched against the app's own "yesterday"
        // string, both lower-cased, and becomes "1" followed by the lower-cased day abbreviation
        // resource.
        if (date_seg[0].toLowerCase().equals(this_ctx.getResources().getString(R.string.yesterday).toLowerCase())) {
            iReturn = "1" + this_ctx.getResources().getString(R.string.day_abbrv_single).toLowerCase();
        } else if (date_seg.length <= 1) {
            iReturn = date_seg[0];
        } else {
            try {
                // The number is kept with the first letter of the unit, so "5 minutes ago" becomes
                // "5m". An absolute date such as "Dec 3" has no number first and takes the catch.
                iReturn = Integer.parseInt(date_seg[0]) + String.valueOf(date_seg[1].charAt(0));
            } catch (NumberFormatException nfe) {
                ExceptionLogger.log(nfe);

                // Reached when the first word of the phrase is not an integer, such as an absolute
                // date.
                Date date = new Date(timestampAsMillis);
                long date_as_millis = date.getTime();

                String aDate = DateFormat.format("MMMd", date_as_millis).toString();

                // Receives the original timestamp in seconds, since shouldShowYear does its own
                // conversion to milliseconds.
                if (shouldShowYear(timestamp)) {
                    String aYear = DateFormat.format("y", date_as_millis).toString();
                    String aMonth = DateFormat.format("MMM", date_as_millis).toString();
                    iReturn = aMonth + " " + "'" + aYear;
                } else {
                    iReturn = aDate;
                }
            }
        }

        return iReturn;
    }

    /**
     * Hours and minutes to milliseconds, for example 2 hours 30 minutes gives 150 minutes and then
     * 9,000,000.
     */
    public static long getMilliSecondsFromDuration(int hrs, int min) {
        // The product is computed in int and only then widened to long, so inputs beyond about 596
        // hours exceed Integer.MAX_VALUE and wrap.
        return (((hrs * 60) + min) * 60 * 1000);
    }

    /**
     * Full month name followed by the day number, in the given zone.
     */
    public static String getMonthDate(TimeZone zone) {
        return getFormatedDateTime(getCalendar(zone),"MMMM d");
    }

    /**
     * Like getHourString but with no space before the marker, so 15 in 12-hour mode gives "3PM".
     */
    public static String getNarrowHourString(int hour, boolean is12HourMode) {
        try {
            Date date = new Date();
            date.setHours((hour));
            // The 12-hour and 24-hour branches differ only in the pattern; the date part is
            // today's and is not printed.
            String hourString = (DateFormat.format(is12HourMode ? "ha" : "kk", date)).toString();
            return hourString;
        } catch (Exception e) {
            // an error should not prevent from showing the view though so return an empty string
            // and let it handles it...
            ExceptionLogger.log(e);
        }
        return "";
    }
    
    /**
     * English age text for an epoch value, or null when the value is zero or less or lies in the
     * future. For example, a 45 second difference gives "just now", 49 minutes gives "49 minutes
     * ago", 2.5 hours gives "2 hours ago" and 36 hours gives "yesterday".
     */
    public static String getRelativeTimeSpanString(long time_since_epoch_in_millis) {
        String iReturn = null;
        final long ONE_SECOND_IN_MILLISECONDS = 1000;
        final long TWENTYFOURHOURS_IN_MILLISECONDS = 24 * 60 * 60 * ONE_SECOND_IN_MILLISECONDS;

        long nowAsMillis = System.currentTimeMillis();

        // values below this threshold are treated as seconds since the epoch
        if ((time_since_epoch_in_millis < 1000000000000L)) {
            time_since_epoch_in_millis = time_since_epoch_in_millis * 1000;
        }

        // The check runs after the seconds-to-milliseconds conversion, so both units are compared
        // against the current time in milliseconds.
        if ((time_since_epoch_in_millis > nowAsMillis) || 0 >= time_since_epoch_in_millis) {
            return iReturn;
        }

        // Counts are whole units, truncated by integer division, so 5.9 days reports "5 days ago".
        long time_diff = nowAsMillis - time_since_epoch_in_millis;

        if (time_diff < 60 * ONE_SECOND_IN_MILLISECONDS)
            iReturn = "just now";
        else if (time_diff < 2 * 60 * ONE_SECOND_IN_MILLISECONDS)
            iReturn = "a minute ago";
        else if (time_diff < 50 * 60 * ONE_SECOND_IN_MILLISECONDS)
            iReturn = time_diff / (60 * ONE_SECOND_IN_MILLISECONDS) + " minutes ago";
        else if (time_diff < 90 * 60 * ONE_SECOND_IN_MILLISECONDS)
            iReturn = "an hour ago";
        else if (time_diff < TWENTYFOURHOURS_IN_MILLISECONDS)
            iReturn = time_diff / (60 * 60 * ONE_SECOND_IN_MILLISECONDS) + " hours ago";
        else if (time_diff < 2 * TWENTYFOURHOURS_IN_MILLISECONDS)
            iReturn = "yesterday";
        else
            iReturn = time_diff / TWENTYFOURHOURS_IN_MILLISECONDS + " days ago";

        return iReturn;
    }

    /**
     * Same lookup and reset as getAbbreviatedDateString, choosing from the semi or semi two-line
     * pattern arrays, and printed in the calendar's zone.
     */
    protected static String getSemiDateString(Context this_ctx, Boolean newline_between_words, Calendar calendar) {
        String[] formats = this_ctx.getResources().getStringArray(R.array.date_display_type_values);
        String currentFormat = PrefsUtil.getDateDisplayType(this_ctx);

        int i = 0;
        for (; i < formats.length; ++i) {
            if (currentFormat.equals(formats[i])) {
                String[] semi_formats = this_ctx.getResources().getStringArray(newline_between_words ? R.array.date_display_type_semi_values_two_line : R.array.date_display_type_semi_values);

                // The semi arrays must have at least as many entries as date_display_type_values,
                // since the same index is used.
                return DateTimeUtil.getFormatedDateTime(calendar, semi_formats[i]);
            }
        }

        // Unmatched preference: store the first display type and use position 0.
        PrefsUtil.saveDateDisplayType(this_ctx, formats[0]);
        String[] semi_formats = this_ctx.getResources().getStringArray(newline_between_words ? R.array.date_display_type_semi_values_two_line : R.array.date_display_type_semi_values);

        return DateTimeUtil.getFormatedDateTime(calendar, semi_formats[0]);
    }

    public static String getSemiDateString(Context this_ctx, Boolean newline_between_words, TimeZone zone) {
        return getSemiDateString(this_ctx, newline_between_words, getCalendar(zone));
    }

    /**
     * Same lookup and reset rule, using the semi-formal pattern arrays and
     * android.text.format.DateFormat, so pattern letters follow that class's rules.
     */
    protected static String getSemiFormalDateString(Context this_ctx, Boolean newline_between_words, Calendar calendar) {
        String[] formats = this_ctx.getResources().getStringArray(R.array.date_display_type_values);
        String currentFormat = PrefsUtil.getDateDisplayType(this_ctx);

        for (int i = 0; i < formats.length; ++i) {
            if (currentFormat.equals(formats[i])) {
                String[] semi_formats = newline_between_words ? this_ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values_two_line) : this_ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values);

                // Formatting the Calendar directly prints fields in the calendar's zone.
                return (DateFormat.format(semi_formats[i], calendar)).toString();
            }
        }

        PrefsUtil.saveDateDisplayType(this_ctx, formats[0]);
        String[] semi_formats = newline_between_words ? this_ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values_two_line) : this_ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values);

        return (DateFormat.format(semi_formats[0], calendar)).toString();
    }

    public static String getSemiFormalDateString(Context this_ctx, Boolean newline_between_words, TimeZone zone) {
        return getSemiFormalDateString(this_ctx, newline_between_words, getCalendar(zone));
    }

    /**
     * Parses a timestamp in seconds from text and prints only its time of day as "h:mm a" in the
     * device zone. Text that is not a whole number throws NumberFormatException.
     */
    public static String getShortDateFromUnix(Context this_ctx, String timestamp) {
        // Multiplying by 1000 turns seconds into milliseconds for the Date constructor.
        long epochAsLong = Long.parseLong(timestamp) * 1000;
        Date date = new Date(epochAsLong);
        long date_as_millis = date.getTime();
        String time = DateFormat.format("h:mm a", date_as_millis).toString();

        return time;

    }

    /**
     * Day abbreviation for a zero-based weekday with Sunday as 0, which differs from
     * Calendar.DAY_OF_WEEK where Sunday is 1. Any value outside 0 to 6 gives "".
     */
    public static String getShortDayName(Context this_ctx, int day_of_week) {
        String day_of_week_string = "";
        // Pairs with getStandardDayIndex, which maps the same abbreviations back to the same
        // numbers.
        switch (day_of_week) {
            case 0:
                day_of_week_string = "SUN";
                break;
            case 1:
                day_of_week_string = "MON";
                break;
            case 2:
                day_of_week_string = "TUE";
                break;
            case 3:
                day_of_week_string = "WED";
                break;
            case 4:
                day_of_week_string = "THU";
                break;
            case 5:
                day_of_week_string = "FRI";
                break;
            case 6:
                day_of_week_string = "SAT";
                break;
        }

        return day_of_week_string;
    }

    /**
     * One-line "MMM d" form.
     */
    public static String getShortMonthDate(TimeZone zone) {
        return getShortMonthDate(zone, false);
    }

    /**
     * Month abbreviation and day number, either separated by a space or with a newline between
     * them.
     */
    public static String getShortMonthDate(TimeZone zone, boolean newline_between_month_and_date) {
    	   return newline_between_month_and_date ? getFormatedDateTime(getCalendar(zone),"MMM\nd") : getFormatedDateTime(getCalendar(zone),"MMM d");
    }

    /**
     * Platform-localized relative span for a timestamp in seconds, at minute resolution; zero or
     * negative gives "".
     */
    public static String getShortRelativeDateFromLong(Context this_ctx, Long timestamp) {
        String iReturn = "";

        // Unboxing a null timestamp throws NullPointerException here.
        if (timestamp <= 0)
            return iReturn;

        long timestampAsMillis = timestamp * 1000;
        long nowAsMillis = System.currentTimeMillis();

        // The platform chooses the wording and may fall back to an absolute date for older times.
        iReturn = DateUtils.getRelativeTimeSpanString(timestampAsMillis, nowAsMillis, DateUtils.MINUTE_IN_MILLIS).toString();

        return iReturn;
    }

    /**
     * Maps a weekday name to the zero-based, Sunday-first number used by getShortDayName,
     * comparing only the first three letters without regard to case. So "Monday" gives 1, an
     * unrecognised name gives -1, and null throws.
     */
    public static int getStandardDayIndex(Context this_ctx, String day_string) {
        int iReturn = 0;

        // Longer names are trimmed so full and abbreviated names both match.
        if (day_string.length() > 3)
            day_string = day_string.substring(0, 3);

        if (day_string.equalsIgnoreCase("SUN"))
            iReturn = 0;
        else if (day_string.equalsIgnoreCase("MON"))
            iReturn = 1;
        else if (day_string.equalsIgnoreCase("TUE"))
            iReturn = 2;
        else if (day_string.equalsIgnoreCase("WED"))
            iReturn = 3;
        else if (day_string.equalsIgnoreCase("THU"))
            iReturn = 4;
        else if (day_string.equalsIgnoreCase("FRI"))
            iReturn = 5;
        else if (day_string.equalsIgnoreCase("SAT"))
            iReturn = 6;
        else
            iReturn = -1;

        return iReturn;
    }

    /**
     * Current wall-clock time in the named zone, printed through getTimeString.
     */
    public static String getTimeByTimeZoneId(String timeZoneId, boolean use12hourFormat) {
        Calendar cal = Calendar.getInstance();
        TimeZone cityTimeZone = TimeZone.getTimeZone(timeZoneId);
        cal.setTimeZone(cityTimeZone);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        // The zone's hour, minute and second are copied onto a local Date; formatting that Date in
        // the device zone then shows the named zone's clock time.
        Date date = new Date();
        date.setHours(hour);
        date.setMinutes(min);
        date.setSeconds(sec);
        return getTimeString(date, use12hourFormat);
    }
    
    /**
     * Current time for display as "hh:mm" plus a lower-case "am" or "pm" with no space, such as
     * "03:05pm", or as "kk:mm" in 24-hour mode.
     */
    public static String getTimeImageString(boolean use12hourFormat) {
    	Date date = new Date();
		long date_as_millis = date.getTime();
		// Hours 12 to 23 count as pm, in the device zone.
		boolean pm = (date.getHours()>11);
		String timeInStr;
		if(use12hourFormat){
			 // The marker is appended as fixed text rather than taken from the locale.
			 timeInStr = (DateFormat.format("hh:mm", date_as_millis).toString()) +(pm? "pm":"am");
		}
		else{
			 timeInStr = (DateFormat.format("kk:mm", date_as_millis).toString());
		}
		return timeInStr;
               
    }
    
    /**
     * Turns a time written as "h:mm AM" or "h:mm PM" into the 24-hour form when 24-hour output is
     * wanted. In 12-hour mode, for null, or for text without exactly one space the input is
     * returned unchanged.
     */
    public static String getTimeString(String time, boolean is_12_hour_format) {
        if (!is_12_hour_format && (null != time)) {
            String[] daytime_seg = time.split(" ");
            if ((null != daytime_seg) && (daytime_seg.length == 2)) {
                // A PM time, or AM in the twelve o'clock hour, is rewritten as a 24-hour value, so
                // "3:15 PM" becomes "15:15" and "12:15 AM" becomes "0:15". Other AM times and any
                // other word just drop the suffix.
                final boolean isPM = "PM".equalsIgnoreCase(daytime_seg[1]);
                if (isPM || ("AM".equalsIgnoreCase(daytime_seg[1]) && daytime_seg[0].startsWith("12:"))) {
                    String[] time_seg = daytime_seg[0].split(":");
                    // If the time part does not split into exactly two pieces, control falls
                    // through and the input is returned with its suffix; a non-numeric hour throws
                    // NumberFormatException.
                    if ((null != time_seg) && (time_seg.length == 2)) {
                        int hour = Integer.parseInt(time_seg[0]) % 12 + (isPM ? 12 : 0);
                        return hour + ":" + time_seg[1];
                    }
                } else {
                    return daytime_seg[0];
                }
            }
        }
        // Reached for 12-hour mode, null input, unexpected shapes, or a PM or twelve o'clock AM
        // time without a single colon.
        return time;
    }

    /**
     * Formats the calendar's fields, in its own zone, as "h:mm a" or "kk:mm". On any exception it
     * logs and returns "".
     */
    public static String getTimeString(Calendar calendar, boolean is_12_hour_format) {
        try {
            String time = (is_12_hour_format ? DateFormat.format("h:mm a", calendar) : DateFormat.format("kk:mm", calendar)).toString();
            return time;
        } catch (Exception e) {
            // an error should not prevent from showing the view though so return an empty string
            // and let it handles it...
            ExceptionLogger.log(e);
        }
        return "";
    }

    /**
     * Formats the Date in the device zone as "h:mm a" or "kk:mm". On any exception it logs and
     * returns "".
     */
    public static String getTimeString(Date date, boolean is_12_hour_format) {
        try {
        	
            String time = (is_12_hour_format ? DateFormat.format("h:mm a", date) : DateFormat.format("kk:mm", date)).toString();
            return time;
        } catch (Exception e) {
            // an error should not prevent from showing the view though so return an empty string
            // and let it handles it...
            ExceptionLogger.log(e);
        }
        return "";
    }

    /**
     * Adds a short label for the device zone after the formatted time, such as "3:05 PM" followed
     * by the zone abbreviation.
     */
    public static String getTimeWithZoneString(Date date, boolean is_12_hour_format) {
        Date today = new Date();
        TimeZone tz = Calendar.getInstance().getTimeZone();

        // Daylight status is taken for the current moment, not for the date being formatted.
        String tzString = tz.getDisplayName(tz.inDaylightTime(today), TimeZone.SHORT);
        // A short name that starts with "GMT" means there is no abbreviation, so one is built from
        // the upper-case letters of the long name.
        if (tzString.startsWith("GMT")) {
            tzString = tz.getDisplayName(tz.inDaylightTime(today), TimeZone.LONG);
            // For a long name such as "Central European Standard Time" the initials give "CEST".
            StringBuilder initials = new StringBuilder();
            for (int i = 0; i < tzString.length(); i++) {
                char letter = tzString.charAt(i);
                if (Character.isUpperCase(letter)) {
                    initials.append(letter);
                }
            }
            tzString = initials.toString();
        }

        try {
            String time = (is_12_hour_format ? DateFormat.format("h:mm a", date) + " " + tzString : DateFormat.format("kk:mm", date) + " " + tzString).toString();
            return time;
        } catch (Exception e) {
            // an error should not prevent from showing the view though so return an empty string
            // and let it handles it...
            ExceptionLogger.log(e);
        }
        return "";
    }

    /**
     * Current instant in UTC as text in the same pattern that parseDateString reads back.
     */
    public static String getUTCdatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
        // Without this the text would show the device zone's clock and zone name.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        final String utcTime = sdf.format(new Date());

        return utcTime;
    }

    /**
     * Four-digit year in the given zone.
     */
    public static String getYear(TimeZone zone) {
        return getFormatedDateTime(getCalendar(zone),"yyyy");
    }

    /**
     * True only when the date falls on an earlier calendar day than today in the device zone; an
     * earlier time on the same day gives false.
     */
    public static boolean isDateBefore(Date compare_date) {
        Date now = new Date();

        // Same-day dates are excluded first so that before() below can only succeed for earlier
        // days.
        if (DateTimeUtil.isMatch(compare_date, now))
            return false;
        else if (compare_date.before(now))
            return true;
        return false;
    }

    /**
     * True when both dates share year, month and day in the device zone; time of day is ignored.
     */
    public static boolean isMatch(Date date, Date compare_date) {
        boolean is_match = false;
        // Check year, month, day of the month
        Calendar calDate = Calendar.getInstance();
        // A single calendar is reused; each setTime replaces its instant before the fields are
        // read.
        calDate.setTime(date);

        int date_day = calDate.get(Calendar.DAY_OF_MONTH);
        int date_month = calDate.get(Calendar.MONTH);
        int date_year = calDate.get(Calendar.YEAR);

        calDate.setTime(compare_date);

        int compare_day = calDate.get(Calendar.DAY_OF_MONTH);
        int compare_month = calDate.get(Calendar.MONTH);
        int compare_year = calDate.get(Calendar.YEAR);

        if (date_day == compare_day && date_month == compare_month && date_year == compare_year)
            is_match = true;

        return is_match;
    }    
    
    /**
     * True when the date is on an earlier day, or on the same day in an earlier hour. For example,
     * at 10:45 a time of 9:59 today gives true but 10:10 today gives false, since only hours are
     * compared.
     */
    public static boolean isTimeBefore(Date compare_date) {
        Date now = new Date();
        // This first check handles earlier days; the second branch then only has to handle the
        // same day.
        if (DateTimeUtil.isDateBefore(compare_date))
            return true;
        else if (DateTimeUtil.isTimeBefore(compare_date, now) && compare_date.before(now))
            return true;
        return false;
    }

    /**
     * Compares hour of day only, in the device zone, ignoring the date and the minutes. A date at
     * 23:00 yesterday against 08:00 today therefore gives false.
     */
    public static boolean isTimeBefore(Date date, Date compare_date) {
        // Check hour of day
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(date);

        int date_hour = calDate.get(Calendar.HOUR_OF_DAY);

        calDate.setTime(compare_date);

        int compare_hour = calDate.get(Calendar.HOUR_OF_DAY);

        // A negative difference means the first date's hour is earlier.
        return (date_hour - compare_hour) < 0;
    }

    /**
     * Reads text in the pattern that getUTCdatetimeAsString writes. Day and month names are
     * matched in the default locale, and text that does not fit the pattern throws ParseException.
     */
    public static Date parseDateString(String dateString) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
        final Date date = sdf.parse(dateString);

        return date;
    }

    /**
     * Parses dates such as a weekday, day, month, year, time and a numeric zone offset.
     */
    public static Date parseDropboxDateDateString(String dateString) throws ParseException {
        // Locale.US keeps English weekday and month names parseable whatever the device locale is.
        final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);
        final Date date = sdf.parse(dateString);

        return date;
    }

    /**
     * Decides from a timestamp in seconds whether a month label needs a year. Times in the future
     * or in the current year give false, and times two or more calendar years back give true. For
     * last year it gives true when the current month number is at least the timestamp's month: if
     * now is month 3, last year's month 3 gives true and last year's month 5 gives false.
     */
    public static boolean shouldShowYear(Long timestamp) {
        boolean iReturn = false;

        long nowAsMillis = System.currentTimeMillis();

        // A null timestamp throws NullPointerException when it is unboxed here.
        if (nowAsMillis <= timestamp * 1000)
            return iReturn;

        long timestampAsMillis = timestamp * 1000;

        java.util.Date date = new java.util.Date(timestampAsMillis);
        long date_as_millis = date.getTime();

        String date_year_str = DateFormat.format("yyy", date_as_millis).toString();
        String date_month_str = DateFormat.format("M", date_as_millis).toString();

        // Make sure the date's year is < the current year
        int this_year = Integer.parseInt(DateFormat.format("yyy", nowAsMillis).toString());
        int that_year = Integer.parseInt(date_year_str);

        // A timestamp in the current year needs no year.
        if (this_year <= that_year)
            return iReturn;
        else if (this_year - 2 >= that_year)
            iReturn = true;
        else {
            // Date is from the previous year, now check the month
            int that_month = Integer.parseInt(date_month_str);
            // Month numbers from "M" run from 1 to 12.
            int this_month = Integer.parseInt(DateFormat.format("M", nowAsMillis).toString());

            // Equal month numbers count as far enough back.
            if (this_month >= that_month)
                iReturn = true;
        }

        return iReturn;
    }

    /**
     * Wall-clock reading of the instant in GMT, expressed as a device-zone Date through
     * changeTimeZone.
     */
    public static Date toGMT(Date date) {
        return changeTimeZone(date, TimeZone.getTimeZone("GMT"));
    }

    /**
     * Treats the Date as a local time in the named zone and shifts it to GMT by that zone's
     * standard offset. For a zone at +02:00 this subtracts 7,200,000 ms. An unknown ID resolves to
     * GMT, which leaves the Date unchanged.
     */
    public static Date toGmtFromZone(Date date, String originZone) {
        TimeZone zone = TimeZone.getTimeZone(originZone);
        // getRawOffset excludes daylight saving, so the shift is the zone's standard offset all
        // year.
        return new Date(date.getTime() - zone.getRawOffset());
    }

}
