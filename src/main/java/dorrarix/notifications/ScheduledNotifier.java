package dorrarix.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.HttpClient;

/**
 * Schedules alarms that broadcast the check intent at the configured
 * hours of the day (see mTimesToCheck).
 */
public class ScheduledNotifier extends Notifier implements IUserPreference {
	/**
	 * Declared here but not referenced by this class.
	 */
	public static final int TIMEOUT = 12000;

	/**
	 * Hours of the day (0-23) in ascending order. scheduleNextCheck picks the first one later than
	 * the current hour, and an empty array schedules nothing.
	 */
	protected int[] mTimesToCheck;
	
	protected String mCheckIntent;
	
	protected String mDataStoreName;
	
	protected HttpClient mClient;
	
	protected String mUrl;
	
	/**
	 * Number of days to wait when user clicks "remind me later"
	 */
	protected int mDaysUntilReminded = 0;
	
	/**
	 * When enabled, the check is scheduled 30 seconds from now
	 */
	protected boolean mDebugMode = false;
	
	/**
	 * Creates the notifier that checks at the given hours of the day
	 * @param ctx
	 */
	public ScheduledNotifier(Context ctx, final int[] timesToCheck, String dataStoreName, String url, String httpAgent, String checkIntent, int daysReminded) {
		super(ctx, dataStoreName, url, httpAgent);
		mTimesToCheck = timesToCheck;
		mCheckIntent = checkIntent;
		mDaysUntilReminded = daysReminded;
	}
	
	/**
	 * Cancels the scheduled notification alarm
	 * @param ctx
	 */
	public void cancelAlarm(Context ctx) {
		Intent intent = new Intent(mCheckIntent);
		// This must match the intent and request code 0 used in setAlarm, or the cancel will not
		// match the pending alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);		
	}
	
	/**
	 * This method should be called when the user chooses to be reminded later. Stops checking until a few
	 * days later (by setting the remindMeLater flag)
	 * @param ctx
	 */
	public void remindMeLater(Context ctx) {
		SharedPrefDataStore dataStore = getDataStore(ctx);
		dataStore.putBoolean("remindMeLater", true);
		scheduleNextCheck(ctx, true);
	}
	
	/**
	 * Schedules the next check
	 * @param ctx
	 * @param overrideTimer
	 * 		- true if you want to override scheduling an alarm if one is already scheduled
	 */
	public void scheduleNextCheck(Context ctx, boolean overrideTimer) {
		if (mPrefs.isNotificationsEnabled()) {
			Intent intent = new Intent(mCheckIntent);
			
			if (mDebugMode) {
				Calendar cal = Calendar.getInstance();
				// Calendar is lenient by default, so seconds above 59 roll into the next minute.
				cal.set(Calendar.SECOND, cal.get(Calendar.SECOND) + 30);
				setAlarm(ctx, intent, cal);
			}
			else if (!Util.isAlarmScheduled(ctx, intent) || overrideTimer) {
				L.d("schedule alarm");
				int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				SharedPrefDataStore dataStore = getDataStore(ctx);
				
				for (int i = 0; i < mTimesToCheck.length; i++) {
					int hourToday = mTimesToCheck[i];
					
					// Strictly greater, so the current hour is skipped. For times {9, 18} at
					// 18:30, the next alarm is tomorrow at 9.
					if (hourToday > currentHour) {
						Calendar cal = Calendar.getInstance();
						
						if (dataStore.getBoolean("remindMeLater", false)) {
							// The flag is consumed by the first alarm scheduled after it is set,
							// so the delay applies only once.
							cal.add(Calendar.DAY_OF_YEAR, mDaysUntilReminded);
							dataStore.remove("remindMeLater");
						}
						
						cal.set(Calendar.HOUR_OF_DAY, hourToday);
						// Seconds and milliseconds keep their current values, so the alarm lands
						// partway into the minute.
						cal.set(Calendar.MINUTE, 0);
						setAlarm(ctx, intent, cal);
						break;
					}
					else if (i == mTimesToCheck.length - 1) {
						Calendar cal = Calendar.getInstance();
						int hourTomorrow = mTimesToCheck[0];
						
						if (dataStore.getBoolean("remindMeLater", false)) {
							cal.add(Calendar.DAY_OF_YEAR, mDaysUntilReminded + 1);
							dataStore.remove("remindMeLater");
						}
						else {
							cal.add(Calendar.DAY_OF_YEAR, 1);
						}
						
						cal.set(Calendar.HOUR_OF_DAY, hourTomorrow);
						cal.set(Calendar.MINUTE, 0);
						setAlarm(ctx, intent, cal);
						break;
					}
				}
			}
			else {
				L.d("already scheduled");
			}
		}
	}
	
	protected void setAlarm(Context ctx, Intent intent, Calendar cal) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Date date = cal.getTime();
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		// Any earlier alarm is cancelled first, so only one check is ever pending for this intent.
		am.cancel(pendingIntent);			
		// RTC does not wake the device, so the broadcast may be delayed until the device wakes.
		am.set(AlarmManager.RTC, date.getTime(), pendingIntent);
	}
	

}
