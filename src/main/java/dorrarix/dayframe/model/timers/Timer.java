/*
 * Base type for scheduled timers. It holds an id, a type, a comma-separated list of day indices,
 * an on flag and a run state. Subclasses supply the time of day, titles, alarm action, icon and
 * what happens on execution. Static helpers read the active timers from TimerManager to find the
 * screensaver timer in effect now, the next timers due after a given time, or a timer by id.
 * Timers round-trip through JSON: toJson writes id, type, days and on, and fromJsonArray hands
 * each element to TimerFactory, which picks the subclass from "timer_type".
 */
package dorrarix.dayframe.model.timers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import dorrarix.dayframe.managers.TimerManager;
import dorrarix.photos.PhotoApp;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         An abstract base class representing a timer. This class should be
 *         sub classed to implement each timer type.
 */
public abstract class Timer implements Serializable {
	
	/**
	 * Day indices are Calendar.DAY_OF_WEEK minus one, as computed in getLatestScreensaverTimer, so
	 * 0 is Sunday and 6 is Saturday. getDaysText shows all seven as "Daily".
	 */
	public static final String DEFAULT_DAILY = "0,1,2,3,4,5,6";
	
	protected long mID; 
	protected TimerType mTimerType;
	/**
	 * Matched with String.contains against a single-digit day index, so each entry must be one
	 * digit from 0 to 6.
	 */
	protected String mDays;
	protected boolean mOn;
	protected TimerState mState;

	public static final long INVALID_TIMER_ID = -1;

	public static final String EXTRA_TIMER_ID = "TIMER_ID";
	public static final String EXTRA_OPTION_TYPE = "OPTION_TYPE";
	public static final String EXTRA_OPTION_STATE = "OPTION_STATE";
	
	public static interface OnOptionSelectedListener {
		
		public void onOptionSelected(TimerOption pOption);
	}
	
	/**
	 * A new timer runs daily, is on and starts READY. Its id stays 0 until setID is called.
	 */
	public Timer(PhotoApp photoApp, TimerType timerType){
		mTimerType = timerType;
		mDays = DEFAULT_DAILY;
		mOn = true;
		mState = TimerState.READY;		
	}
	
	/**
	 * Missing keys fall back to defaults: type null (getTimerType finds no match for null), id 0,
	 * days "" and on true.
	 */
	public Timer(PhotoApp photoApp, JSONObject json){
		
		String timerType = json.has("timer_type") ? 
				json.optString("timer_type") : null;
		mTimerType = TimerType.getTimerType(timerType);
		mID = json.has("id") ? json.optLong("id") : 0;
		mDays = json.has("days") ? json.optString("days") : "";
		mOn = json.has("on") ? json.optBoolean("on") : true;		
	}
	
	/**
	 * Minutes from time2 to time1, each given as [hour, minute]. For example [10,5] and [9,50]
	 * give 605 - 590 = 15, and the result is negative when time1 is earlier.
	 */
	public static int diffInTime(int[] time1, int[] time2) {
		return time1[0] * 60 + time1[1] - (time2[0] * 60 + time2[1]);
	}
	
	/**
	 * Null input gives an empty list. Elements whose type TimerFactory does not recognise are
	 * skipped. On a parse error, the timers read before the failing element are still returned.
	 */
	public static List<Timer> fromJsonArray(PhotoApp photoApp, String rawJson) {
		List<Timer> timers = new ArrayList<Timer>();
		if (rawJson != null) {
			try {
				JSONArray array = new JSONArray(rawJson);
				for (int i = 0; i < array.length(); i++) {
					Timer timer = TimerFactory.createTimer(photoApp, array.getJSONObject(i));
					if(timer != null)
						timers.add(timer);					
				}
			} catch (JSONException e) {
				
				ExceptionLogger.log(e);
				e.printStackTrace();
			}
		}
		return timers;
	}

	
	/**
	 * Among active screensaver timers scheduled for today, this keeps the one that started most
	 * recently. For example, at 14:00 with timers at 16:00, 9:00 and 13:00 in that order: 16:00 is
	 * taken first (diff -120), 9:00 replaces it (540), and 13:00 replaces that (60 < 540). If none
	 * has started yet, the first matching timer stays. It returns null when no timer is scheduled
	 * for today.
	 */
	public static ScreensaverTimer getLatestScreensaverTimer(Context context) {
		List<ScreensaverTimer> timers = getScreensaverTimers(context);

		Calendar c = Calendar.getInstance();

		long timenow = System.currentTimeMillis();
		c.setTimeInMillis(timenow);
		// DAY_OF_WEEK runs 1 to 7 starting at Sunday, so subtracting one gives the "0".."6" form
		// stored in the days string.
		String dayNow = String.valueOf(c.get(Calendar.DAY_OF_WEEK) - 1);
		int[] timeNow = new int[] { c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE) };

		ScreensaverTimer currentTimer = null;

		if (timers != null && timers.size() > 0) {

			for (int i = 0; i < timers.size(); i++) {

				if (timers.get(i).getDays().contains(dayNow)) {

					if (currentTimer == null) {
						currentTimer = timers.get(i);
					} else {

						int hoursMinutesTimerStart[] = DateTimeUtil
								.getHoursAndMinutes(currentTimer.getStartTime());
						// Find how many minutes the current screensaver timer
						// has to run.
						int diffInSSTime = timeDiffInMinutes(timeNow,
								hoursMinutesTimerStart);

						int hoursMinutes[] = DateTimeUtil
								.getHoursAndMinutes(timers.get(i).getStartTime());
						int diffInTime1 = timeDiffInMinutes(timeNow,
								hoursMinutes);

						L.d("diffInTime1: %d", diffInTime1);
						L.d("diffInSSTime: %d", diffInSSTime);

						// A timer replaces the current one only if it already started today and
						// the current one has not started yet or started earlier (more minutes ago).
						if (diffInTime1 >= 0
								&& (diffInSSTime < 0 || diffInTime1 < diffInSSTime)) {
							currentTimer = timers.get(i);
						}
					}
				}
			}
		}
		
		return currentTimer;
	}

	/**
	 * The cast relies on every SCREENSAVER-type timer being a ScreensaverTimer, which is what
	 * TimerFactory creates for that type.
	 */
	protected static List<ScreensaverTimer> getScreensaverTimers(Context context) {

		List<Timer> list = TimerManager.getInstance(
				(PhotoApp) context.getApplicationContext()).getActiveTimers();
		List<ScreensaverTimer> timers = new ArrayList<ScreensaverTimer>();

		Iterator<Timer> it = list.iterator();
		while (it.hasNext()) {

			Timer timer = it.next();
			if (timer.getTimerType().equals(TimerType.SCREENSAVER)) {
				timers.add((ScreensaverTimer) timer);
			}
		}

		return timers;
	}
	
	protected static int timeDiffInMinutes(int [] time1, int [] time2){
		
		 return time1[0] * 60 + time1[1] - (time2[0] * 60 + time2[1]);		 
	}
	
	/**
	 * Returns the timers with the earliest time strictly after time1, up to 23:59, and collects
	 * ties. The bound starts at 23:59. Each later-but-earlier-than-bound timer clears the list and
	 * becomes the new bound. A timer exactly at the bound is appended. For example, with time1 at
	 * 8:00 and timers at 9:00, 7:00 and 9:00: the first is kept (60 < 959), 7:00 is skipped (-60),
	 * and the second 9:00 is appended (60 == 60).
	 */
	public static List<Timer> getNextAlarms(String dayOfWeek, 
			int [] time1, List<Timer> timers){
		
        List<Timer> nextTimerList = new ArrayList<Timer>();
		int currentHoursMinutes[];
		// Hours 0 - 23
		// Minutes: 0 - 59
		int hoursMinutesPartyStart[] = { 23, 59 };

		if (timers != null && timers.size() > 0) {
			
			int difft1;

			for (int i = 0; i < timers.size(); i++) {

                L.d("alarmNext Time - dayNow: %s", dayOfWeek);
                L.d("alarmNext Time - timer[%s].getDays: %s", "" + i, timers.get(i).getDays());
                Timer timer = timers.get(i);

				// A timer not scheduled for this day still counts if a subclass reports it carries
				// over to the next day and is inside its time range. The base defaults exclude it.
				if (timer.getDays().contains(dayOfWeek)
                        || (timer.isFollowingOnNextDay() && !timer.isOutsideTimeRange())) {
                    L.d("alarmNext Time - timeNow : %d, %d", time1[0], time1[1]);

					currentHoursMinutes = DateTimeUtil
							.getHoursAndMinutes(timer.getTime());

					int diffpt = timeDiffInMinutes(hoursMinutesPartyStart, time1);
					difft1 = timeDiffInMinutes(currentHoursMinutes, time1);
					
					L.d("alarmNext Time - diffpt: %d", diffpt);
					L.d("alarmNext Time - difft1: %d", difft1);

					if (diffpt > 0 && difft1 > 0 && difft1 < diffpt) {

						nextTimerList.clear();
						hoursMinutesPartyStart = currentHoursMinutes;
						nextTimerList.add(timers.get(i));

					} else if (diffpt == difft1) {
						nextTimerList.add(timers.get(i));
					}
				}
			}
		}
		
		return nextTimerList;
	}	
	
	/**
	 * Linear search of the active timers. It returns null when no id matches.
	 */
	public static Timer getTimerByID(Context context, long timerID){
		
		Timer timer = null;
		List<Timer> timers = TimerManager.getInstance((PhotoApp)context.getApplicationContext()).getActiveTimers();
		
		for(Timer t : timers){
			if(t.getID() == timerID){				
				timer = t;
				break;
			}
		}
		return timer;
	}
	
	@Override
	public String toString() {
		// Returns null if serialization throws.
		String timerJson = null;
		try{
			timerJson = toJson().toString();
		}catch(JSONException e){
			
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return timerJson;
	}
	
	/**
	 * This overload compares ids and is chosen only when the argument's static type is Timer.
	 * Collections and Object-typed calls use equals(Object), which compares types instead.
	 */
	public boolean equals(Timer timer){
		return getID() == timer.getID();
	}

	@Override
	public boolean equals(Object o) {
		// Any two timers of the same type are equal here, whatever their ids. The argument is cast
		// to Timer.
		return getTimerType().equals(((Timer)o).getTimerType());
	}
	
	/**
	 * A timer whose toJson throws is logged and left out. The rest are still added.
	 */
	public static JSONArray toJsonArrayString(List<Timer> timerList){
		
		JSONArray array = new JSONArray();
		for(Timer timer : timerList){
			try{
				array.put(timer.toJson());
			}catch(JSONException e){
				
				ExceptionLogger.log(e);
				e.printStackTrace();
			}
		}
		
		return array;
	}
	
	public abstract void setTime(String pTime);
	
	public abstract String getTime();
	
	public abstract String getFormattedTime(Context context);

	public abstract void execute(Context context);
	
	public abstract void handleSystemActions(Context context);	
	
	public abstract String getTimerTitle(Context context);
	
	public abstract String getEventName(Context context);
	
	public abstract String getAlarmAction();
	
	public String getSeparator(Context context){
		return ": ";
	}
	
	public boolean isOutsideTimeRange(){
		return true;
	}
	
	public boolean isFollowingOnNextDay(){
		return false;
	}
	
	/**
	 * Each entry is parsed with Integer.parseInt, so a non-numeric day value throws
	 * NumberFormatException.
	 */
	protected String [] getDaysList(Context context, String [] dayValues){

		String [] daysText = new String [dayValues.length];
		
		for(int i=0;i<dayValues.length;i++){
			daysText[i] = DateTimeUtil.getShortDayName(context, Integer.parseInt(dayValues[i]));
		}
		
		return daysText;
	}
	
	/**
	 * Formats the day list as follows: an empty string gives "", seven days give "Daily", and one
	 * or two days are joined as short names. Three or more consecutive ascending days become a
	 * "first - last" range, so "1,2,3,4,5" gives the short names of days 1 and 5 with " - "
	 * between them. Any gap falls back to the joined list.
	 */
	public String getDaysText(Context context) {
		String stringSpecificDays = "";
		String[] parsedDigits = TextUtils.split(getDays(), ",");

		if (parsedDigits != null) {
			int length = parsedDigits.length;

			switch (length) {
			case 0:
				stringSpecificDays = "";
				break;
			case 7:
				stringSpecificDays = "Daily";
				break;
			case 1:
				stringSpecificDays = TextUtils.join(",", getDaysList(context, parsedDigits));
				break;
			case 2:
				stringSpecificDays = TextUtils.join(",", getDaysList(context, parsedDigits));
				break;
			default:// more than 2 days
				boolean isRanged = true;

				for (int index = 1; index < length; index++) {

					if ((Integer.parseInt(parsedDigits[index]) - Integer
							.parseInt(parsedDigits[index - 1])) != 1) {
						isRanged = false;
						break;
					}
				}

				if (isRanged) {
					int start = Integer.parseInt(parsedDigits[0]);
					int end = Integer.parseInt(parsedDigits[length - 1]);
					String startDayText = DateTimeUtil.getShortDayName(context, start);
					String endDayText = DateTimeUtil.getShortDayName(context, end);
					stringSpecificDays = startDayText + " - " + endDayText;
				} else {
					stringSpecificDays = TextUtils.join(",", getDaysList(context, parsedDigits));
				}
			}
		}

		return stringSpecificDays; 
	}
	
	public abstract Drawable getIconResource(Context context);	

	/**
	 * @return the id
	 */
	public long getID() {
		return mID;
	}

	/**
	 * @param id the id to set
	 */
	public void setID(long id) {
		mID = id;
	}

	public boolean isOn() {
		return mOn;
	}

	public void setOn(boolean pOn) {
		mOn = pOn;
	}

	public TimerType getTimerType() {
		return mTimerType;
	}

	public void setTimerType(TimerType timerType) {
		mTimerType = timerType;
	}	
	
	/**
	 * The run state is not written, so a timer rebuilt from this JSON does not get its state from
	 * it.
	 */
	public JSONObject toJson() throws JSONException{
		JSONObject json = new JSONObject();
		
		json.put("id", getID());
		json.put("timer_type", getTimerType().getType());
		json.put("days", getDays());
		json.put("on", isOn());
		
		return json;
	}

	/**
	 * @return the state
	 */
	public TimerState getState() {
		return mState;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(TimerState state) {
		mState = state;
	}

	/**
	 * @return the days
	 */
	public String getDays() {
		return mDays;
	}

	/**
	 * @param days the days to set
	 */
	public void setDays(String days) {
		mDays = days;
	}
}
