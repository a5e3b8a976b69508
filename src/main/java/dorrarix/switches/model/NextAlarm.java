/*
 * Shows the system's next alarm text as a stateless switch whose tap opens the clock settings
 * through Clock. getAlarmText reads the formatted string from system settings and drops the
 * leading day name when it matches today's weekday. getAlarmIndicator splits long text over two
 * lines and substitutes a placeholder when there is no text. The value and short texts fall back
 * to the switch title when the alarm text is null or empty.
 */
package dorrarix.switches.model;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NextAlarm extends SwitchModel {
	public static final String ID = "next_alarm";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_NEXT_ALARM";
	public static final String STATE_CHANGED = "dorrarix.switches.NEXT_ALARM_STATE_CHANGED";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getState(Context ctx, boolean force) {
		// Returns -1 on every call because the switch has no on or off state.
		return -1;
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {

		String activityName = ID;
		String val = getAlarm(ctx);
		if ((val==null) || (val.length()<=0)) {
			if ("blank".equals(activityName))
				val = "";
			else
				val = getTitle(ctx);
		}
		return val;
	}

	@Override
	public String getSwitchShortText(Context ctx, int state) {

		String activityName = ID;
		String val = getAlarmIndicator(ctx);
		if ((val==null) || (val.length()<=0)) {
			if ("blank".equals(activityName))
				val = "";
			else
				val = getTitle(ctx);
		}
		return val;
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	public String getStateIntent() {
		return STATE_CHANGED;
	}

	@Override
	public boolean toggle(Context ctx) {
		Clock.openClockSettingsScreen(ctx);
		return true;
	}

	public static String getAlarm(Context ctx) {
		return getAlarmText(ctx);
	}

	public static String getAlarmIndicator(Context ctx) {
		String val = getAlarmText(ctx);
		try {
			if (val != null) {
				if (val.length() != 0) {
					// Example: "Tue 07:00 AM" has three tokens and 12 characters, so it becomes
					// "Tue", a line break, then "07:00 AM"; "Tue 19:00" has only two tokens and
					// stays on one line.
					String[] tokens = val.split(" ");
					if ((tokens.length > 2) && (val.length()>10)) {
						// put the day on its own line
						val = tokens[0] + "\n" + tokens[1] + " "+tokens[2];
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if ((val==null) || (val.length()<=0)) {
			val = "-- : --";
		}
		return val;
	}

	protected static String getAlarmText(Context ctx) {
		String val = null;
		try { 
			val = android.provider.Settings.System.getString(ctx.getContentResolver(), "next_alarm_formatted");
			if (val != null) {
				if (val.length() > 0) {
					// The first space-separated token is compared with today's short weekday in
					// the default locale; on a match everything up to the first space is removed,
					// so "Mon 7:00 AM" on a Monday becomes "7:00 AM".
					String day = val.split(" ")[0];
					// drop the day name when the alarm is today
					if ((day != null) && (day.length()>0)) {
						SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");
						String dayOfTheWeek = dayFormat.format(new Date());
						if (dayOfTheWeek.equalsIgnoreCase(day)) {
							int idx = val.indexOf(" ");
							val = val.substring(idx+1);
						}
					}
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}
}
