/*
 * Timed quiet mode: turning it on forces silent on and vibrate off, and ending it restores the
 * silent and vibrate states recorded before it began. A toggle while off records those states and
 * opens DialogTimeout; setTimeoutDuration fixes the end time, schedules the TIMEOUT_SWITCH_OFF and
 * STATE_CHANGED alarms, and calls setTimeout to apply or undo the sound changes. All state lives
 * in static fields mirrored in the "dnd" preferences under on, end, silentOn and vibratOn, and
 * restartTimeout reloads it after a process restart. getTimeoutDurationLeft formats the time left,
 * reschedules a refresh each minute and ends the timeout once no time remains.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;

import dorrarix.switches.R;
import dorrarix.switches.SwitchesFactory;
import dorrarix.switches.SwitchesPrefUtil;
import dorrarix.switches.activities.DialogTimeout;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

import java.text.DecimalFormat;

/**
 * A Model class for the device Do Not Disturb mode which auto-hushes the device. Includes methods
 * for state and toggling.
 */
public class Timeout extends SwitchModel {

    public static final String ID = "timeout";
    public static final String TOGGLE = "dorrarix.switches.TOGGLE_TIMEOUT";
    public static final String STATE_CHANGED = "dorrarix.switches.TIMEOUT_STATE_CHANGED";
    public static final String TIMEOUT_SWITCH_OFF = "dorrarix.switches.TIMEOUT_OFF";

    /**
     * Static and shared; getState reads only this flag and ignores forced.
     */
    protected static Boolean mTimeOutOn = false;
    /**
     * End time in epoch milliseconds, 0 when no timeout is set.
     */
    private static long mTimeoutEndMillisecs = 0;
    /**
     * Silent and vibrate states from before the timeout, used by setTimeout(false) to restore
     * them.
     */
    private static boolean mTimeoutSilentOn = false;
    private static boolean mTimeoutVibratOn = false;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getToggleIntent() {
        return TOGGLE;
    }

    @Override
    public String getStateIntent() {
        return STATE_CHANGED;
    }

    @Override
    public int getState(Context ctx, boolean forced) {
        return mTimeOutOn ? 1 : -1;
    }

    @Override
    public boolean toggle(Context ctx) {
        if (mTimeOutOn == true) {
            // Turning off goes through a zero duration, which also cancels both alarms.
            setTimeoutDuration(ctx, 0, 0);
        }
        else {
            // Record the current state of silent and vibrate on so that after timeout
            // we can revert back to that state.
            mTimeoutSilentOn =
                SwitchesFactory.getSwitch("silent").getState(ctx, true) == 1;
            // Forced reads make sure current values are recorded rather than cached ones.
            mTimeoutVibratOn =
                SwitchesFactory.getSwitch("vibrate").getState(ctx, true) == 1;

            // save the preference to storage
            SharedPrefDataStore sharedPref = new SharedPrefDataStore(ctx, "dnd");
            // Saved now so the values can be restored even if the process restarts before the
            // timeout ends.
            sharedPref.putBoolean("silentOn", mTimeoutSilentOn);
            sharedPref.putBoolean("vibratOn", mTimeoutVibratOn);

            Intent intentDialog = new Intent(ctx, DialogTimeout.class);
            // NEW_TASK is needed because ctx may not be an Activity.
            intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intentDialog);
        }
        return true;
    }

    @Override
    public String getSwitchValueText(Context ctx, int state) {
        // The label depends on the static flag, not on the state argument.
        return (mTimeOutOn)
              ?  getTimeoutDurationLeft(ctx) + " " + ctx.getString(R.string.timeout_remaining)
              : ctx.getString(R.string.timeout);
    }

    /**
     * @return A short text value that will fit on a compact switch.
     */
    @Override
    public String getSwitchShortText(Context ctx, int state) {
        // Off shows the "-:--" placeholder instead of the title so the text fits a compact switch.
        return (mTimeOutOn)
                ?  getTimeoutDurationLeft(ctx) + " " + ctx.getString(R.string.timeout_remaining)
                : "-:--";
    }

    private static String formatTimeoutDuration(long hours, long minutes) {
        // Hours are not padded and minutes are padded to two digits, e.g. (1, 5) gives "1:05".
        return hours + ":" + new DecimalFormat("00").format(minutes);
    }

    public static String getTimeoutDurationLeft(Context ctx) {
        // Round up the remaining time to the nearest minute.
        long minutesLeft = (long)(Math.ceil((mTimeoutEndMillisecs - System.currentTimeMillis()) / 60000f));
        String duration;
        if (minutesLeft <= 0) { // safety valve
            // With no time left, it shows the last chosen duration from preferences and ends the
            // timeout if it is still flagged on.
            duration = formatTimeoutDuration(SwitchesPrefUtil.getLastTimeoutHour(ctx),
                                             SwitchesPrefUtil.getLastTimeoutMinute(ctx));
            if (mTimeOutOn) {
                setTimeoutDuration(ctx, 0, 0);
            }
        }
        else {
            long hours = minutesLeft / 60;
            minutesLeft = minutesLeft % 60;
            duration = formatTimeoutDuration(hours, minutesLeft);

            // keep pumping this intent out to keep the duration display up to
            // date
            Util.announceAlarmIntent(ctx, Timeout.STATE_CHANGED, 60250L);
        }
        return duration;
    }

    public static void setTimeoutDuration(Context ctx, Integer hours, Integer minutes) {
        // Null and zero both count as zero, and only both being zero cancels, e.g. (0, 30) starts
        // a 30-minute timeout.
        if (((hours == null || hours == 0) && (minutes == null || minutes == 0))) {
            setTimeout(ctx, false);
            mTimeoutEndMillisecs = 0;

            // Cancel any timeout intents
            Util.cancelAlarmIntent(ctx, Timeout.TIMEOUT_SWITCH_OFF);
            Util.cancelAlarmIntent(ctx, Timeout.STATE_CHANGED);
        }
        else {
            // The same 200 ms is added to the end time and the alarm delay, and the int cast holds
            // for durations up to about 596 hours (2^31 ms).
            mTimeoutEndMillisecs = System.currentTimeMillis() + DateTimeUtil.getMilliSecondsFromDuration(hours, minutes) + 200;
            Util.announceAlarmIntent(ctx, Timeout.TIMEOUT_SWITCH_OFF,
                                     (int) DateTimeUtil.getMilliSecondsFromDuration(hours,
                                                                                    minutes) + 200);
            // Changing the duration while already on keeps the current silent and vibrate handling
            // and only moves the end time and alarm.
            if (!mTimeOutOn) {
                setTimeout(ctx, true);
            }
        }

        // Both branches broadcast STATE_CHANGED right away so displays refresh.
        Util.announceAlarmIntent(ctx, Timeout.STATE_CHANGED);

        // Save the end time so we can continue to display timeout if widget updates.
        SharedPrefDataStore sharedPref = new SharedPrefDataStore(ctx, "dnd");
        // Saved even when cancelled, so a cleared timeout stores 0.
        sharedPref.putLong("end", mTimeoutEndMillisecs);

    }

    public static void setTimeout(Context ctx, boolean timeoutOn) {
        mTimeOutOn = timeoutOn;

        if (mTimeOutOn) {
            // Toggles run only when needed because a toggle flips the setting whatever its current
            // value is.
            if (SwitchesFactory.getSwitch("silent").getState(ctx, true) == -1) {
                SwitchesFactory.getSwitch("silent").toggle(ctx);
            }
            if (SwitchesFactory.getSwitch("vibrate").getState(ctx, true) == 1) {
                SwitchesFactory.getSwitch("vibrate").toggle(ctx);
            }
        }
        else {
            // Reload the states saved at toggle; a restarted process no longer holds them.
            SharedPrefDataStore saved = new SharedPrefDataStore(ctx, "dnd");
            // Prefer the saved values; the in-memory ones are only the fallback.
            mTimeoutSilentOn = saved.getBoolean("silentOn", mTimeoutSilentOn);
            mTimeoutVibratOn = saved.getBoolean("vibratOn", mTimeoutVibratOn);
            // Silent is turned off only if it was off before, and vibrate is turned back on only
            // if it was on before.
            if (SwitchesFactory.getSwitch("silent").getState(ctx, true) == 1 && !mTimeoutSilentOn) {
                SwitchesFactory.getSwitch("silent").toggle(ctx);
            }
            if (SwitchesFactory.getSwitch("vibrate").getState(ctx, true) != 1 && mTimeoutVibratOn) {
                SwitchesFactory.getSwitch("vibrate").toggle(ctx);
            }
        }

        // Save the current preference of vibrate and silent (if timeout on);
        SharedPrefDataStore sharedPref = new SharedPrefDataStore(ctx, "dnd");
        // The flag and both recorded states are persisted each time, so restartTimeout can rebuild
        // them.
        sharedPref.putBoolean("on", mTimeOutOn);
        sharedPref.putBoolean("silentOn", mTimeoutSilentOn);
        sharedPref.putBoolean("vibratOn", mTimeoutVibratOn);
    }

    public static void restartTimeout(Context ctx) {
        SharedPrefDataStore sharedPref = new SharedPrefDataStore(ctx, "dnd");
        // A missing "on" key keeps the current in-memory flag.
        Timeout.mTimeOutOn =
                        sharedPref.getBoolean("on",
                                              Timeout.mTimeOutOn);
        // Restores the saved end time and state of a running timeout.
        if (Timeout.mTimeOutOn) {
            Timeout.mTimeoutEndMillisecs = sharedPref.getLong("end",
                                                              mTimeoutEndMillisecs);
            Timeout.mTimeoutSilentOn = sharedPref.getBoolean("silentOn", mTimeoutSilentOn);
            Timeout.mTimeoutVibratOn = sharedPref.getBoolean("vibratOn", mTimeoutVibratOn);
            // Re-applies silent on and vibrate off, then schedules a STATE_CHANGED in 250 ms so
            // displays redraw from the restored end time.
            Timeout.setTimeout(ctx, Timeout.mTimeOutOn);
            Util.announceAlarmIntent(ctx, Timeout.STATE_CHANGED, 250L);
        }
    }
}
