/*
 * Schedules and cancels broadcast alarms through AlarmManager. Every PendingIntent is built with
 * request code 0 and FLAG_CANCEL_CURRENT. Scheduling an intent that matches an earlier one under
 * Intent.filterEquals (action, data, type, component and categories, with extras ignored)
 * therefore replaces the earlier alarm. cancelAlarm builds a bare Intent from the action, so it
 * matches only alarms whose intent differs in nothing but extras.
 */
package dorrarix.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class DorrarixAlarmHelper {

    public static void cancelAlarm(Context context, String action) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            new Intent(action),
            PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void setAlarm(
            Context context, int type, Calendar triggerTime, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The trigger is given in epoch milliseconds, which matches the wall-clock RTC alarm
        // types.
        alarmManager.set(type, triggerTime.getTimeInMillis(), pendingIntent);
    }

    public static void setDailyAlarm(
            Context context, String time, Intent intent) {
        int[] hourMin = DateTimeUtil.getHoursAndMinutes(time);
        // Only the hour and minute are changed, so if that time has already passed today, the
        // first trigger is moved to the same time tomorrow.
        Calendar triggerTime = Calendar.getInstance();
        // Seconds and milliseconds keep their current clock values, so the alarm fires at that
        // many seconds past the chosen minute.
        triggerTime.set(Calendar.HOUR_OF_DAY, hourMin[0]);
        triggerTime.set(Calendar.MINUTE, hourMin[1]);
        // Asking for 08:30 at 09:00 gives 08:30 tomorrow, while asking at 07:00 gives 08:30 today.
        if (triggerTime.before(Calendar.getInstance())) {
            triggerTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so a due alarm is delivered when the device next wakes; it
        // then repeats every 24 hours from the first trigger.
        alarmManager.setRepeating(
            AlarmManager.RTC,
            triggerTime.getTimeInMillis(),
            AlarmManager.INTERVAL_DAY,
            pendingIntent);
    }

    public static void setWeeklyAlarm(
            Context context, String day, String time, Intent intent) {
        int[] hourMin = DateTimeUtil.getHoursAndMinutes(time);
        Calendar triggerTime = Calendar.getInstance();
        triggerTime.set(Calendar.HOUR_OF_DAY, hourMin[0]);
        triggerTime.set(Calendar.MINUTE, hourMin[1]);
        // Setting DAY_OF_WEEK moves the date within the current week, so if the chosen day falls
        // earlier than now it is moved to the following week.
        triggerTime.set(Calendar.DAY_OF_WEEK, DateTimeUtil.getStandardDayIndex(context, day));
        // Asking for Monday on a Wednesday resolves to this week's Monday, which has passed, so
        // the following Monday is used.
        if (triggerTime.before(Calendar.getInstance())) {
            triggerTime.add(Calendar.WEEK_OF_YEAR, 1);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(
            AlarmManager.RTC,
            triggerTime.getTimeInMillis(),
            AlarmManager.INTERVAL_DAY * 7,
            pendingIntent);
    }

}
