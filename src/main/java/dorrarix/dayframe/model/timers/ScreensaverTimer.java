package dorrarix.dayframe.model.timers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.SlideshowUnlockerActivity;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.managers.TimerManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.services.TimerService;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A timer that shows a slideshow between a start and an end time given as HH:MM, and is persisted
 * through toJson and the JSON constructor.
 */
public class ScreensaverTimer extends Timer {
    // Screensaver timer attributes
    protected Handler mHandler;

    public static final String SEPARATOR = ":";
    
    private static final long serialVersionUID = 3442789087568237955L;

    /**
     * Shared by every instance and rebuilt on each preFillupSlideOptions call, so an index taken
     * from it only holds until the next refill.
     */
    protected static List<Slideshow> slideshowOptions;    
    protected boolean mStartOnTime;
    protected Slideshow mSlideshow;
    protected String mStartTime;
    protected String mEndTime;    

    /**
     * Screensaver timer constructor
     * 
     * @param app       The app
     * @param json      A JSONObject describing the Timer
     */
    public ScreensaverTimer( PhotoApp app, JSONObject json) {
        super( app, json);
     
        // This must run before the slideshow is chosen, since the fallbacks in toJson and
        // getTimerTitle read slideshowOptions.
        preFillupSlideOptions(app);  
        
        // set slideshow object
        JSONObject jsonSlideShow = null;        
        if (json.has("slide_show")) {
            jsonSlideShow = json.optJSONObject("slide_show");          
        }
        
        // With no "slide_show" object mSlideshow stays null, and the methods that call
        // getSlideshow() would then throw.
        if (jsonSlideShow != null) {
            mSlideshow = new Slideshow( app, jsonSlideShow);
        }      
        
        // set the optional arguments
        mStartTime = json.has("start_time") ? json.optString("start_time"): "";
        // Missing times become empty strings and are parsed later by getHoursAndMinutes.
        mEndTime = json.has("end_time") ? json.optString("end_time") : "";
        mStartOnTime = json.has("start_on_time") ? json.optBoolean("start_on_time") : false;
      
        // initialise the screensaver state
        initTimerState();
    }
    
    /**
     * ScreensaverTimer constructor
     *  
     * @param app
     * @param timerType The timerType for this Timer
     */
    public ScreensaverTimer( PhotoApp app, TimerType timerType) {
        super( app, timerType);
        
        preFillupSlideOptions(app);  
        
        // This throws if no playlist was available, since the refill may leave the list empty.
        mSlideshow = slideshowOptions.get(0);

        mStartTime = ((Context) app).getString(R.string.screensaver_default_start_time);
        mEndTime = ((Context) app).getString(R.string.screensaver_default_end_time);
                
        // A new screensaver is on by default, but its state is not initialised here as it is in
        // the JSON constructor.
        mOn = true;
        mStartOnTime = false;
    }
    
    /**
     * Gets the currently active screensavers that are current enabled
     * 
     * @param context   App's context
     * @return    An array list containing all the ScreensaverTimers found on this device
     */
    public static List<ScreensaverTimer> getActiveScreensavers( Context context) {
        // get a list of timers from the manager
        List<Timer> timers = TimerManager.getInstance((PhotoApp) context.getApplicationContext()).getActiveTimers();        
        List<ScreensaverTimer> screensavers = new ArrayList<ScreensaverTimer>();
        
        // pick out the screensaver objects and add them to the list
        for (Timer timer : timers) {
            // The cast relies on every SCREENSAVER timer being a ScreensaverTimer instance.
            if (TimerType.SCREENSAVER.equals(timer.getTimerType())) {
                screensavers.add((ScreensaverTimer) timer);
            }
        }
        
        // return the screensaver list
        return screensavers;
    }

    /**
     * Returns the slideshow Timer that might be causing the screensaver to be opened. It could be an active slideshow
     * or the ready timer's time is closest to the current time.
     * 
     * @param context  App's context 
     * @return  A ScreensaverTimer or null if none could be picked out.
     */
    public static ScreensaverTimer getBestScreensaverToExecute( Context context) {
        L.d();
        
        // object to return
        ScreensaverTimer bestTimer = null;        
        // Starting at minus one full day of minutes means any start time earlier today beats the
        // initial value.
        int prevTimeDiff = -1440;
        
        // get time now
        int[] timeNow = DateTimeUtil.getHoursAndMinutes( DateTimeUtil.getCurrentTimeString(false));

        // get all the timers        
        List<ScreensaverTimer> timers = ScreensaverTimer.getActiveScreensavers( context);
         
        // check how many we've got
        L.d("timers.size(): %d", timers.size());
        
        // loop through
        for (ScreensaverTimer timer : timers) {
            // skip this if it is out of time range
            if (timer.isOutsideTimeRange()) {
                continue;
            }
            
            // we have only have time in prestart, or active
            if (TimerState.PRESTART.equals(timer.getState()) || TimerState.ACTIVE.equals(timer.getState())) {
                L.d("ID: %s, timeNow: %d, %d", timer.getID(), timeNow[0], timeNow[1]);
                int timeDiff;
                int[] screensaverTime = DateTimeUtil.getHoursAndMinutes(timer.getStartTime());
                                
                // Calculate the screensaver time and now time and what the difference is.
                // Note: that timeDiff is negative when the time for this screensaver is before timeNow
                timeDiff = Timer.diffInTime( screensaverTime, timeNow);
                
                // a timer that started on the previous day is compared against the current time shifted by a day
                if (timeDiff > 0 && timer.isFollowingOnNextDay() && !timer.isOutsideTimeRange()) {
                    L.d("following from previous day");
                    L.d("timeDiff: %d", timeDiff);
                    int[] nextDayTimeNow = {timeNow[0], timeNow[1]};
                    nextDayTimeNow[0] += 24;
                    L.d("ID: %s, newTimeNow: %d, %d", timer.getID(), nextDayTimeNow[0], nextDayTimeNow[1]);
                    timeDiff = Timer.diffInTime( screensaverTime, nextDayTimeNow);
                    L.d("timeDiff: %d", timeDiff);
                }
                
                L.d("ID: %s, time: %d, %d", timer.getID(), screensaverTime[0], screensaverTime[1]);
                L.d("ID: %s, timeNow: %d, %d", timer.getID(), timeNow[0], timeNow[1]);
                L.d("ID: %s, timeDiff: %d", timer.getID(), timeDiff);
                L.d("ID: %s, prevTimeDiff: %d", timer.getID(), prevTimeDiff);
                
                // we are interested in the screensavers that are before time now and are the closest. 
                // timeDiff <= 0 makes sure that the screensaverTimer.start_time is before time now
                if (timeDiff <= 0 && timeDiff > prevTimeDiff) {
                    // set the timer's data
                    bestTimer = timer;
                    prevTimeDiff = timeDiff;
                }
            }
        }
        
        return bestTimer;
    }

    public static List<Slideshow> getOptions(PhotoApp app) {
        // Each call rebuilds the shared list, so earlier references to it become stale.
        preFillupSlideOptions(app);
        return slideshowOptions;
    }

    /**
     * Gets the slideshow timer that is currently open.
     * 
     * @param context  App's context
     * @return  A ScreensaverTimer if one is playing or null if none could be found that are playing.
     */
    public static ScreensaverTimer getRunningScreensaver(Context context) {
        // get all the timers
        List<ScreensaverTimer> timers = ScreensaverTimer.getActiveScreensavers( context);
        
        // object to return
        ScreensaverTimer runningScreensaver = null;
        
        // search for the active screen
        for (ScreensaverTimer timer : timers) {
            if (TimerState.ACTIVE.equals(timer.getState())) {
                runningScreensaver = timer;
                break;
            }
        }
        
        return runningScreensaver;
    }

    /**
     * Gets the index in the slideshowOptions array of the slideshow
     * 
     * @param slideshow
     * @return  the array index of slideshow or 0 if slideshow is not found in the array
     */
    public static int getSlideshowIndex(Slideshow slideshow) {
        // Zero is also the result for a slideshow that is not found, so callers cannot tell that
        // case from the first option.
        if (slideshowOptions == null || slideshowOptions.size() == 0 || slideshow == null) {
            return 0;
        }
        
        // find if there is a match
        for (int i = 0; i < slideshowOptions.size(); i++) {
            // This uses Slideshow.equals(Slideshow), which compares the type and the value.
            if (slideshowOptions.get(i).equals(slideshow)) {
                return i;
            }
        }
        
        return 0;
    }
    
    /** 
     * Fills the list of slideshow options from the available playlists.
     * 
     * @param app  The app used to get the playlists
     */
    public synchronized static void preFillupSlideOptions(PhotoApp app) {
        // The list is replaced before the playlists are checked, so an early return leaves it
        // empty rather than unchanged.
        slideshowOptions = new ArrayList<Slideshow>();
        PlaylistManager playlistManager = PlaylistManager.getInstance(app);
        
        // check for Prime
        List<Playlist> playlists = null;
        if (DayFrameUtil.isPrimeEnabled( (Context)app)) {
            playlists = playlistManager.getPlaylistWithStatic();
        } else {
              // without Prime only the PhotoStreams playlist is offered
              playlists = new ArrayList<Playlist>();
              // The added element may itself be null; Slideshow then holds a null value.
              playlists.add(playlistManager.getPhotostreamsPlaylist());
        }
        
        // check if we got a null playlist
        if (playlists == null) {
            L.e("Couldn't instialize ScreensaverTimer because playlist is null");
            return;
        }
        
        for (Playlist playlist : playlists) {
            slideshowOptions.add( new Slideshow(playlist));
        }
    }
    
    /**
     * Checks to see if the screensaver can continue based on the power source, wifi state,
     * battery level and whether the slideshow was stopped by the screen turning off.
     * 
     * @param context   The App's context
     * 
     * @return  true if this screensaver can continue
     */
    public boolean canContinue(Context context) {   
        boolean powerSourceOK = DayFrameUtil.isMinPowerSourceAvailable( context);
        boolean batteryLevelOK = DayFrameUtil.isMinBatteryLevelOk( context);
        boolean wifiOK = DayFrameUtil.isWifiStateOk( context);

        // The checks run in a fixed order and the first failure returns, so only one reason is
        // logged.
        if (powerSourceOK == false) {
            L.d("PS state");  
            return false;
        }
        
        if (wifiOK == false) {
            L.d("Wifi state");  
            return false;
        }
        
        TimerManager app = TimerManager.getInstance((PhotoApp) context.getApplicationContext());
        
        // Once recharging is flagged it stays set here; this method never clears it, so the timer
        // keeps failing until something else resets the flag.
        if ( app.isRecharging() || !batteryLevelOK) {
            // change the state about whether we are recharging or not
            app.setIsRecharging( true);
            L.d("BatteryLevel: %s", batteryLevelOK);
            
            return false;
        }
        
        // this screen should now go in, so now we check to see if we've got some conflicts
        if (app.wasSlideshowStoppedByScreenOff()) {             
            L.d("wasSlideStoppedByScreenOff: %s", app.wasSlideshowStoppedByScreenOff());
            
            return false;
        }
        
        L.d("returned true");
        
        return true;
    }

    /**
     * Checks if we can execute a slideshow
     * 
     * @param  context - the context, used to check if we need to block execution
     * @param  runningTimer - the screensaver that is currently running, or null
     * @param  blockIfNotOnTime - if false, no screensaver is running and the screen is on, execution is blocked
     * @return  true if the slideshow can be started
     */
    public boolean canExecute( Context context, ScreensaverTimer runningTimer, boolean blockIfNotOnTime) {        
        boolean powerSourceOK = DayFrameUtil.isMinPowerSourceAvailable( context);
        boolean batteryLevelOK = DayFrameUtil.isMinBatteryLevelOk( context);
        boolean wifiOK = DayFrameUtil.isWifiStateOk( context);
        boolean proximity_screen_state = DayFrameUtil.isProximityStateOK( context);
        
        // When the timer does not start on time, nothing is running and the screen is on, the user
        // is active and the slideshow is held back.
        if (blockIfNotOnTime == false && runningTimer == null && Util.isScreenOn( context)) {
            L.d("screen on");
            return false;
        }
        
        if (powerSourceOK == false) {
            L.d("PS state false");
            return false;
        }
        
        if (wifiOK == false) {
            L.d(" Wifi state flase");
            return false;
        }

        if (proximity_screen_state == false) {
          L.d("proximity state false");
          return false;
      }
        
        TimerManager app = TimerManager.getInstance((PhotoApp) context.getApplicationContext());
        boolean isRecharging = app.isRecharging();
        
        if ( isRecharging || !batteryLevelOK) {            
            // change the state about whether we are recharging or not
            app.setIsRecharging( true);
            L.d("BatteryLevel: %s", batteryLevelOK);
            
            return false;
        }
        
        // this screen should now go in, so now we check to see if we've got some conflicts
        if (app.wasSlideshowStoppedByScreenOff()) {             
          L.d("wasSlideshowStoppedByScreenOff: %s", app.wasSlideshowStoppedByScreenOff());
          return false;
        }
        
        // This logs the slideshow value, not its name.
        L.d("Name: %s", getSlideshow().getValue() + " canExecute returned true");
        
        return true;
    }
        
    /**
     * Start the slideshow.
     * 
     * @param context  App's context
     * @see dorrarix.dayframe.model.timers.Timer#execute(android.content.Context)
     */
    @Override
    public void execute(Context context) {
        L.d("Name: %s", getSlideshow().getName( context) + " execute called.");
        L.d("TimerState: %s", getState().getStateText());
        
        // get the slideshow playing now.
        ScreensaverTimer runningTimer = ScreensaverTimer.getRunningScreensaver( context);
        
        // check if we're outside its time range
        if (isOutsideTimeRange()) {
            // turn off if needed
            if (TimerState.ACTIVE.equals(getState())) {
                L.d("stopping slideshow because it is out of time range");
                // Passing true blanks the screen instead of only closing the slideshow.
                stopSlideshow(context, true);
            }
            
            // READY is set even if nothing was running, so an out-of-range timer always leaves
            // PRESTART.
            setState(TimerState.READY);
        } else if (canExecute( context, runningTimer, isStartOnTime())) {
            // the slideshow should run, so continue starting it
            L.d("timer can execute, starting slideshow...");
            
            // check if we need to stop the currently running screensaver 
            if (runningTimer != null) {
                L.d("stopping slideshow because before we start");
                // Any running screensaver, this one included, is stopped first; stopSlideshow sets
                // it back to PRESTART.
                runningTimer.stopSlideshow(context, false);
            }
          
            // now we're good to start the slideshow
            startSlideshow( context);
        } else {
            // When the timer is in range but blocked, it waits in PRESTART so that
            // handleSystemActions can retry.
            setState(TimerState.PRESTART);
        }
        
        L.d("Name: %s, TimerState: %s", getSlideshow().getName( context), getState().getStateText());
    }

    /**
     * Get the ACTION string to use in an Intent to signal its AlarmReceiver about this Timer
     * 
     * @see dorrarix.dayframe.model.timers.Timer#getAlarmAction()
     */
    @Override
    public String getAlarmAction() {
        return "dorrarix.dayframe.timer_SCREENSAVER";
    }

    /**
     * Returns the end time in string format.
     *  
     * @return String representing the end time in this format: HH:MM
     */
    public String getEndTime() {
        return mEndTime;
    }

    /**
     * Gets the name for the type of Timer that this object is.
     * 
     * @param context App's context
     * @return "Screensaver"
     */
    @Override
    public String getEventName(Context context) {
        return context.getString(R.string.screensaver);
    }

    /**
     * Returns the start time AND end time together.
     * 
     * @see dorrarix.dayframe.model.timers.Timer#getFormattedTime(android.content.Context)
     * @return String containing both the start time and end time in this format: HH:MM - HH:MM
     */
    @Override
    public String getFormattedTime(Context context) {
        return (DateTimeUtil.getDefaultTimeString( context, getStartTime()) + " - " + DateTimeUtil.getDefaultTimeString
            (context, getEndTime()));
    }

    /**
     * Returns the icon for the Slideshow object contained within this object.
     * 
     * @param context App's context.
     * @return The icon for this object's slideshow object.
     */
    @Override
    public Drawable getIconResource(Context context) {
        if (getSlideshow().getType().equals( Slideshow.STREAM)) {
            Photostream stream = (Photostream)getSlideshow().getValue();
            
            if (stream != null) {
                return context.getResources().getDrawable(stream.getIconResource(context));
            }            
        }
        
        return context.getResources().getDrawable(R.drawable.ic_menu_light_slideshow);
    }

    /**
     * Returns the slideshow object contained within this object.
     * The slideshow object might contain a static playlist or it can contain a stream.
     * 
     * @return the slideshow of this timer
     * @see dorrarix.dayframe.model.timers.Slideshow
     */
    public Slideshow getSlideshow() {
        return mSlideshow;
    }

    /**
     * Returns the start time in string format.
     * 
     * @return String formatted in this way: HH:MM
     */
    public String getStartTime() {
        return mStartTime;
    }

    /**
     * Returns the time for this timer.
     * 
     * @see dorrarix.dayframe.model.timers.Timer#getTime()
     * @return If this Timer is outside its time range, then return the start time. Otherwise, return the end time.
     */
    @Override
    public String getTime() {
        // get the values of the start and end time of the screensaver
        int startHourMinutes[] = DateTimeUtil.getHoursAndMinutes(getStartTime());
        int endHourMinutes[] = DateTimeUtil.getHoursAndMinutes(getEndTime());
        int nowHourMinutes[] = DateTimeUtil.getHoursAndMinutes(DateTimeUtil.getCurrentTimeString(false));
        
        // The results of these two differences are discarded; the value returned depends only on
        // isOutsideTimeRange.
        Timer.diffInTime(nowHourMinutes, startHourMinutes);
        Timer.diffInTime(nowHourMinutes, endHourMinutes);
        
        return isOutsideTimeRange() ? getStartTime(): getEndTime();
    }

    /**
     * Get the Timer's title
     * 
     * @param context App's context
     * @return  Slideshow name
     */
    @Override
    public String getTimerTitle(Context context) {
        // set the first slideshow if we don't have one
        if (getSlideshow().getValue() == null) {
            // get(0) throws if no options could be built.
            setSlidshow( ScreensaverTimer.getOptions((PhotoApp)context.getApplicationContext()).get(0));
        }  
        
        return getSlideshow().getName(context);
    }

    /**
     * Restart the slide show that was stopped by other Timers
     * 
     * @param context App's context
     * @see dorrarix.dayframe.model.timers.Timer#handleSystemActions(android.content.Context)
     */
    @Override
    public void handleSystemActions(Context context) {
        L.d("bestScreensaver Name: %s", getSlideshow().getName(context));
                
        // An active screensaver is only re-checked and may be stopped; an inactive one is offered
        // a restart that ignores the start-on-time flag.
        if (TimerState.ACTIVE.equals(getState())) {
            boolean canContinue = canContinue(context);
            
            L.d("canContinue: %s", canContinue);
            
            if (canContinue == false) {
                // stop currently running screensaver - as it is not valid any more
                stopSlideshow( context, false);
            }
        } else {
            ScreensaverTimer runningScreensaver = ScreensaverTimer.getRunningScreensaver(context);
            
            // check if we need to start a screensaver again
            if (canExecute( context, runningScreensaver, false)) {
                L.d("Name: %s, TimerState: %s", getSlideshow().getName( context), getState().getStateText());
                
                if (runningScreensaver != null) {
                    runningScreensaver.stopSlideshow( context, false);
                }
                
                startSlideshow( context);            
            } else {
                L.d("Skipping slideshow timer start");
            }
        }

        L.d("2 - Name: %s, TimerState: %s", getSlideshow().getName( context), getState().getStateText());
    }

    /**
     * Initializes the state of the Timer based on the current state and the the start time
     * and end time.
     */
    public void initTimerState() {
        // Disabled takes priority over the time window.
        if ( !mOn) {
            mState = TimerState.DISABLED;
        } else if ( isOutsideTimeRange()) {
            mState = TimerState.READY;
        } else {
            mState = TimerState.PRESTART;
        }
        
        L.d("state: %s", mState.getStateText());
    }
    
    /**
     * Checks if this Timer can execute on the next day.
     * 
     * @return  true, if the startTime is after the endTime, thus being able to start on the next day
     * @see dorrarix.dayframe.model.timers.Timer#isFollowingOnNextDay()
     */
    @Override
    public boolean isFollowingOnNextDay() {
        int[] startHoursMins = DateTimeUtil.getHoursAndMinutes( getStartTime());
        int[] endHoursMins = DateTimeUtil.getHoursAndMinutes( getEndTime());
        // A negative difference means the end comes before the start on the clock, so the range
        // crosses midnight; for example 22:00 to 06:00.
        int timeDiff = Timer.diffInTime( endHoursMins, startHoursMins);
        
        return timeDiff < 0;
    }

    /**
     * Checks to see if this Timer can execute for the current time;
     * 
     * @return true, if today is not one of the timer's days or the current time is outside its start and end time
     * @see dorrarix.dayframe.model.timers.Timer#isOutsideTimeRange()
     */
    @Override
    public boolean isOutsideTimeRange() {
        // set the field we're going to return
        boolean checkIsOutsideTimeRange = false;
        
        // get values of start and endpoints of this timer
        int[] startHoursMins = DateTimeUtil.getHoursAndMinutes( getStartTime());
        int[] endHoursMins = DateTimeUtil.getHoursAndMinutes( getEndTime());
        
        // used below to check whether the current time is within range of the screensaver or not
        int[] currentHoursMins = DateTimeUtil.getHoursAndMinutes( DateTimeUtil.getCurrentTimeString(false));

        // here is where we get the current day, which we would need to decide if the time is within range of the time
        // given by the user
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // DAY_OF_WEEK counts from 1 for Sunday, so subtracting one gives 0 for Sunday through 6
        // for Saturday, compared as strings against getDays().
        String dayNow = String.valueOf( c.get(Calendar.DAY_OF_WEEK) - 1);
        String dayBefore = String.valueOf( (c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        
        L.d("setNextAlarm - dayNow: %s", dayNow);
    
        // check if this timer has value for the day of week or whether it falls on a requested day
        if (!getDays().contains(dayNow) && !isFollowingOnNextDay()) {
            checkIsOutsideTimeRange = true;
        } else {
            // dayNow: 0 means Sunday, 1 is Monday, 2 is Tuesday, ...

            // compare the times and see if we've got a positiveDiff
            int startTimeDiff= Timer.diffInTime( currentHoursMins, startHoursMins);
            int endTimeDiff= Timer.diffInTime( currentHoursMins, endHoursMins);

            // within time: started today, or after midnight in a window that ends on the next day
            checkIsOutsideTimeRange = ((startTimeDiff < 0 || !getDays().contains(dayNow)) && !(isFollowingOnNextDay() && endTimeDiff < 0 && getDays().contains(dayBefore))) || ( !isFollowingOnNextDay() && endTimeDiff >= 0);
        }            
            
        if(checkIsOutsideTimeRange)
        	L.d("true");
        else
        	L.d("false");
        
        return checkIsOutsideTimeRange;
    }

    /**
     * Checks whether the slideshow timer should start at the scheduled time or not. If so, then this field
     * is used in determining which timer might need to play first.
     * 
     * @return  true if this timer should startOnTime otherwise false.
     */
    public boolean isStartOnTime() {
        return mStartOnTime;
    }

    /**
     * Sets the end time in String format.
     * 
     * @param time  end time in the following format: HH:MM
     */
    public void setEndTime(String time) {
        mEndTime = time;
    }

    /**
     * Turn the Timer on or off
     * 
     * @param on    If true, then turn this Timer on
     * @see dorrarix.dayframe.model.timers.Timer#setOn(boolean)
     */
    @Override
    public void setOn(boolean on) {
        super.setOn(on);
        
        initTimerState();
    }

    /**
     * Sets the slideshow object
     * 
     * @param slideshow 
     * @see dorrarix.dayframe.model.timers.Slideshow
     */
    public void setSlidshow(Slideshow slideshow) {
        mSlideshow = slideshow;
    }

    /**
     * Sets the StartOnTime attribute which determines later whether this Timer should start on the scheduled time or not.
     * 
     * @param startOnTime   If true, then this timer should start at the schedule time
     */
    public void setStartOnTime(boolean startOnTime) {
        mStartOnTime = startOnTime;
    }

    /**
     * Sets the start time in String format.
     * 
     * @param time  start time in the following format: HH:MM
     */
    public void setStartTime(String time) {
        mStartTime = time;
    }

    /**
     * Sets the end time in String format.
     * 
     * @param time  end time in the following format: HH:MM
     */
    @Override
    public void setTime( String time) {
        // The timer's single time is its end time, which matches getTime when in range.
        mEndTime = time;
    }
    
    /**
     * Start the slideshow based on its type.
     *
     * @param context App's context
     */
    public void startSlideshow(Context context) {
        L.d("Name: %s", getSlideshow().getValue());
        
        // acquire the wakelock
        TimerService.acquireWakeLock(context);
         
        // construct activity intent
        Intent newIntent = new Intent(context.getApplicationContext(), SlideshowUnlockerActivity.class);
        
        // The following params are needed for the SlideshowUnlockerActivity
        newIntent.putExtra("TIMER_ID", getID());
        
        // A new task is required because the activity is started from the application context.
        newIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.addFlags( Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        newIntent.addFlags( Intent.FLAG_FROM_BACKGROUND);
        
        // start the slideshow
        context.getApplicationContext().startActivity(newIntent);
        setState(TimerState.ACTIVE);
    }

    /**
     * Closes the currently opened slideshow - regardless if that is a stream or a photo
     * @param context   App's context
     * @param turnScreenToBlank   If true, then turn the screen off otherwise close the slideshow normally
     */
    public void stopSlideshow(Context context, boolean turnScreenToBlank) {
        L.d("Name: %s", getSlideshow().getName(context));
        
        // The state changes before the broadcast is sent, whether or not a receiver actually
        // closes the slideshow.
        setState(TimerState.PRESTART);
        
        // define intent and set action
        Intent newIntent = new Intent("dorrarix.dayframe.STOP_SLIDESHOW");
        
        // check if we need to turn off the screen or close the slideshow in a normal way
        newIntent.putExtra("TURN_SCREEN_OFF", turnScreenToBlank);

        L.d("turnScreenOff: %s", turnScreenToBlank);
        
        // send a broadcast out to the system to stop the current slideshow
        context.sendBroadcast( newIntent);
    }
    
    /**
     * Return a JSON representation of this timer
     * 
     * @throws  JSONException
     */
    @Override
    public JSONObject toJson() throws JSONException {
      JSONObject json = super.toJson();
      
      // fall back to the first option if the slideshow is incomplete
      if ( mSlideshow.getType() == null || mSlideshow.getValue() == null) {
          // The incomplete slideshow is replaced in place, so serialising also changes the timer's
          // state; this throws if there are no options.
          mSlideshow = slideshowOptions.get(0);
      } 
      
      json.put("slide_show", mSlideshow.toJson());
      json.put("start_time", mStartTime);
      json.put("end_time", mEndTime);
      json.put("start_on_time", mStartOnTime);

      return json;
    }
}
