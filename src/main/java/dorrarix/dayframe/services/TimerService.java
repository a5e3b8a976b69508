/*
 * Background service that schedules system alarms for the app's active timers and watches device
 * state on their behalf. handleStart registers receivers for screen on and off, battery changes
 * and, from level 17, user switching. It also listens to the proximity sensor and sets the next
 * alarms; onDestroy undoes the registrations. Static fields hold the running flag, a process-wide
 * wake lock and the last proximity readings, so other components query them without a reference to
 * the instance. Callers normally go through updateService, which starts or stops the service
 * depending on whether TimerManager has active timers, or re-arms alarms if it is already running.
 */
package dorrarix.dayframe.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import dorrarix.dayframe.managers.TimerManager;
import dorrarix.dayframe.model.timers.ScreensaverTimer;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.receivers.TimerEventReceiver;
import dorrarix.photos.PhotoApp;
import dorrarix.util.DorrarixAlarmHelper;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.util.Calendar;
import java.util.List;

public class TimerService extends Service
{
    /**
     * Set in onCreate and cleared in onDestroy. A start request that the system has not yet turned
     * into onCreate therefore still reads as not running.
     */
    protected static boolean mIsRunning = false;
    /**
     * One lock for the whole process: acquireWakeLock replaces any held lock and releaseWakeLock
     * drops it.
     */
    private static PowerManager.WakeLock mWakeLock;
    /**
     * -1 means no reading yet; the isProximity...ValueSet methods test for this sentinel.
     */
    protected static float mMaxDistance = -1f;
    protected static float mDistance = -1f;
    /**
     * Two separate instances of the same receiver class, so screen-off and screen-on can be
     * registered and unregistered independently.
     */
    protected final BroadcastReceiver mScreenOffReceiver = new TimerEventReceiver();
    protected final BroadcastReceiver mScreenOnReceiver = new TimerEventReceiver();
    protected final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver()
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            float batteryLevel = Util.getBatteryLevelInPercentage(context);
            L.d("batteryLevel: %f", batteryLevel);
            // Exact equality with 100, so this runs only on a fully charged reading: recharging is
            // cleared and the best screensaver timer, if any, performs its system actions. Every
            // battery change, full or not, is then relayed as BATTERY_CHANGED.
            if (batteryLevel == TimerService.BATTERY_LEVEL_FULL)
            {
                TimerManager.getInstance(
                        (PhotoApp) getApplication()).setIsRecharging(false);
                ScreensaverTimer screensaver = 
                        ScreensaverTimer.getBestScreensaverToExecute(TimerService.this);

                if (screensaver != null) {
                    screensaver.handleSystemActions(TimerService.this);
                }
            }
            context.sendBroadcast(new Intent("dorrarix.dayframe.BATTERY_CHANGED"));
        }
    };
    
    protected final BroadcastReceiver mUserActionReceiver = new BroadcastReceiver()
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            L.d("action: %s", intent.getAction());
            // Moving the current user to the background stops this service.
            TimerService.stopService(TimerService.this.getApplicationContext());
        };
    };
    protected SensorManager mSensorManager;
    protected SensorEventListener mSensorEventListener = new SensorEventListener()
    {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
            
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // values[0] is the distance in centimetres. The broadcast below carries no extras, so
            // receivers read the values through the static getters.
            mDistance = event.values[0];
            mMaxDistance = event.sensor.getMaximumRange();
            L.d("mDistance: %f", mDistance);
            
            Intent intent = new Intent("dorrarix.dayframe.PROXIMITY_CHANGED");
            sendBroadcast(intent);
        }
    };
    
    public static final int BATTERY_LEVEL_FULL = 100;
    
    public static void acquireWakeLock(Context ctx)
    {
        // Releasing first means repeated calls never leave an earlier lock held with no reference
        // to it.
        releaseWakeLock();
        
        L.d();
        // keep screen on
        PowerManager pm = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE));
        // FULL_WAKE_LOCK keeps the screen at full brightness, and ACQUIRE_CAUSES_WAKEUP turns the
        // screen on as soon as the lock is acquired. No timeout is given, so the lock lasts until
        // releaseWakeLock is called.
        mWakeLock = pm.newWakeLock(
        		PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "dayframe-timer");
        mWakeLock.acquire();
        
    }
    
    public static float getProximityDistanceValue()
    {
        return mDistance;
    }
    
    public static float getProximityMaxDistanceValue()
    {
        return mMaxDistance;
    }

    public static boolean isProximityDistanceValueSet()
    {
        return mDistance != -1;
    }

    public static boolean isProximityMaxDistanceValueSet()
    {
        return mMaxDistance != -1;
    }

    public static synchronized boolean isTimerServiceRunning()
    {
        L.d("isRunning: %s",
                mIsRunning);
        return mIsRunning;
    }
    
    public static void releaseWakeLock()
    {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            L.d();

            mWakeLock.release();
            mWakeLock = null;
        } else {
            L.d("skipped");
        }
    }
    
    /**
     * Mutates cal: keeps its date, overwrites hour and minute with the timer's time and sets the
     * second. If the timer's minute equals the minute cal already held, the second is drawn from
     * one past cal's second up to 59. For example, cal at 14:30:20 with a 14:30 timer gives min 21
     * and a second in 21..59. At second 59 the formula yields 60, which the lenient Calendar
     * carries into the next minute. In every other case the second is 0.
     */
    protected static void setAlarm(Context ctx, Calendar cal, Timer alarm)
    {
        L.d();

        if (alarm != null)
        {
            L.d("alarmNext: %s", alarm.toString());
            Intent intent = new Intent(alarm.getAlarmAction());
            intent.putExtra("TIMER_ID", alarm.getID());
            L.d("Action: %s", alarm.getAlarmAction());
            
            // set hour and minute at same time
            int[] hourAndMinute = DateTimeUtil.getHoursAndMinutes(alarm.getTime());

            cal.set(Calendar.HOUR_OF_DAY, hourAndMinute[0]);
            int oldMinute = cal.get(Calendar.MINUTE);
            cal.set(Calendar.MINUTE, hourAndMinute[1]);
            // randomize second
            int second = 0;
            int newMinute = hourAndMinute[1];
            if (oldMinute == newMinute)
            {
                int min = cal.get(Calendar.SECOND) + 1;
                int max = 59;
                second = (int) (min + (Math.random() * ((max - min) + 1)));
            }
            cal.set(Calendar.SECOND, second);
            L.d("alarmNext Time: %s, T: %s", alarm.getTimerType().getType(), cal.getTime().toLocaleString());
            DorrarixAlarmHelper.setAlarm(ctx, 1,
                    cal, intent);
        }
    }

    private static void setNextAlarm(Context ctx)
    {
        setNextAlarm(ctx, TimerManager.getInstance((PhotoApp) ctx.getApplicationContext()).getActiveTimers());
    }
    
    /**
     * Searches today from the current hour and minute. If nothing is found, it steps forward one
     * day at a time, up to seven times, and searches each later day from 00:00. Every timer found
     * for the first day that has any is scheduled, using cal's advanced date. For example, on
     * Friday 23:00 with only a Monday 07:00 timer, today, Saturday and Sunday are empty, and
     * Monday matches on the third step. A null or empty list sets nothing.
     */
    private static synchronized void setNextAlarm(Context ctx, List<Timer> next_alarms)
    {
        List<Timer> nextAlarms;
        
        if (next_alarms != null && next_alarms.size() > 0)
        {
            Calendar cal = Calendar.getInstance();
            // set current time
            cal.setTimeInMillis(System.currentTimeMillis());
            // find next alarm in sequence | random
            String dayNow = String.valueOf(cal.get(Calendar.DAY_OF_WEEK)-1);
            L.d("dayNow: %s", dayNow);
            int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            nextAlarms = Timer.getNextAlarms(dayNow, new int[] { hourOfDay, minute }, next_alarms);
            L.d("nextAlarms.size(): %d", nextAlarms.size());
            
            // loop till until at least 1 alarm to set
            int i = 1;
            // Seven steps reach the same weekday a week later, covering a timer that exists only
            // on today's weekday at an earlier time.
            while (nextAlarms.size() == 0 && i <= 7)
            {
                L.d("inside While loop");
                cal.add(Calendar.DAY_OF_WEEK, 1);
                dayNow = String.valueOf(cal.get(Calendar.DAY_OF_WEEK)-1);
                L.d("dayNow: %s", dayNow);
                nextAlarms = Timer.getNextAlarms(dayNow, new int[] { 0, 0 } , next_alarms);
                L.d("nextAlarms.size(): %d", nextAlarms.size());
                i++;
            }
            L.d("outside While loop");
    
            if (nextAlarms.size() == 0)
            {
                L.d("alarmNext Time");
            } else {
                for (Timer alarm : nextAlarms)
                {
                    setAlarm(ctx, cal, alarm);
                }
            }
        }
    }

    /**
     * The request runs on a new thread. Because mIsRunning turns true only in onCreate, a second
     * call made before that also sends a request, which the system delivers to the same instance
     * as another onStartCommand.
     */
    public static synchronized void startService(final Context ctx)
    {
        if (!isTimerServiceRunning())
        {
            new Thread()
            {
                public void run()
                {
                    L.d();
                    ctx.startService(new Intent(ctx, TimerService.class));
                };
            }.start();
        } else {
            L.d("TimerService service already running!");
        }
    }

    public static void stopService(final Context ctx)
    {
        if (isTimerServiceRunning())
        {
            new Thread()
            {
                public void run()
                {
                    ctx.stopService(new Intent(ctx, TimerService.class));
                    L.d();
                };
            }.start();
        } else {
            L.d("TimerService service already stopped!");
        }
    }

    /**
     * Called when timers change. With no active timers, a running service is stopped. Otherwise, a
     * running service re-arms its alarms directly, and a stopped one is started so that
     * handleStart sets them.
     */
    public static void updateService(Context ctx)
    {
        L.d();
        PhotoApp app = (PhotoApp) ctx.getApplicationContext();
        
        List<Timer> activeTimers = TimerManager.getInstance(app).getActiveTimers();
        
        if (activeTimers == null || activeTimers.size() == 0)
        {
            if (isTimerServiceRunning())
            {
                stopService(ctx);
            }
        } else {
            if (isTimerServiceRunning())
            {
                L.d("TimerService Running.");
                setNextAlarm(ctx);
            } else {
                startService(ctx);
            }
            
        }
    }
    
    /**
     * Returns the active screensaver-type timer whose ID equals the one stored in TimerManager, or
     * null when none matches.
     */
    public ScreensaverTimer getEnabledScreensaver()
    {
        ScreensaverTimer screensaver = null;
        TimerManager timerManager = 
                TimerManager.getInstance((PhotoApp) getApplicationContext());
        long screensaverID = timerManager.getScreensaverID();
        List<Timer> timers = timerManager.getActiveTimers();
        for (Timer timer : timers)
        {
            if (timer.getTimerType().equals(TimerType.SCREENSAVER)
                    && timer.getID() == screensaverID)
            {
                screensaver = (ScreensaverTimer) timer;
                break;
            }
        }
        
        return screensaver;
    }

    /**
     * Each receiver is unregistered before it is registered, so repeated start commands do not
     * stack duplicate registrations.
     */
    public void handleStart(Context ctx)
    {

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        
        registerScreenOffReceiver(ctx);
        registerScreenOnReceiver(ctx);
        registerBatteryChangeReceiver(ctx);
        // Level 17 and up, where ACTION_USER_BACKGROUND exists; onDestroy applies the same test
        // when unregistering.
        if (Build.VERSION.SDK_INT > 16)
        {
            registerUserActionReceiver(ctx);
        }
        
        if (Util.isProximitySensorAvailable(ctx))
        {
            L.d("Proximity sensor available");
            Sensor proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Stored at once, so the max-range getter reports a value before the first reading
            // arrives.
            mMaxDistance = proximitySensor.getMaximumRange();
            mSensorManager.registerListener(mSensorEventListener,
                    proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        
        setNextAlarm(ctx);
        
    }
    
    @Override
    public IBinder onBind(Intent bundle)
    {
        return null;
    };
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        L.d();
        mIsRunning = true;

    }

    @Override
    public void onDestroy()
    {
        L.d();
        mIsRunning = false;
        
        // Repeats the condition from handleStart, so the listener is only unregistered where it
        // could have been registered.
        if (Util.isProximitySensorAvailable(this))
        {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        unregisterBatteryChangeReceiver(this);
        unregisterScreenOffReceiver(this);
        unregisterScreenOnReceiver(this);
        
        if (Build.VERSION.SDK_INT > 16)
        {
            unregisterUserActionReceiver(this);
        }
        super.onDestroy();
    }
    
    /**
     * On newer platforms the default onStartCommand calls onStart, but this class overrides
     * onStartCommand without calling super, so handleStart runs once per request.
     */
    @Override
    public void onStart(Intent intent, int startId)
    {
        L.d();

        handleStart(this);
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        L.d();
        handleStart(this);
        // START_STICKY has the system recreate the service after killing it and call
        // onStartCommand again with a null intent. That call re-registers everything and re-arms
        // alarms; the intent is not read.
        return START_STICKY;
    }

    protected void registerBatteryChangeReceiver(Context ctx)
    {
        Util.unregisterSafe(this, mBatteryReceiver);

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        ctx.registerReceiver(mBatteryReceiver, filter);

    }

    protected void registerScreenOffReceiver(Context ctx)
    {
        L.d();
        Util.unregisterSafe(this, mScreenOffReceiver);
        Util.registerReceiver(ctx, mScreenOffReceiver, Intent.ACTION_SCREEN_OFF);
    }
    
    protected void registerScreenOnReceiver(Context ctx)
    {
        L.d();
        Util.unregisterSafe(this, mScreenOnReceiver);
        Util.registerReceiver(ctx, mScreenOnReceiver, Intent.ACTION_SCREEN_ON);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void registerUserActionReceiver(Context ctx)
    {
        L.d();
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_BACKGROUND);
        Util.unregisterSafe(this, mUserActionReceiver);
        Util.registerReceiver(ctx, mUserActionReceiver, filter);
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; here that exception is caught
     * and logged.
     */
    public void unregisterBatteryChangeReceiver(Context ctx)
    {
        L.d();
        try
        {
            ctx.unregisterReceiver(mBatteryReceiver);
        }
        catch (Exception e)
        {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    public void unregisterScreenOffReceiver(Context ctx)
    {
        L.d();
        Util.unregisterSafe(this, mScreenOffReceiver);
    }
    
    public void unregisterScreenOnReceiver(Context ctx)
    {
        L.d();
        Util.unregisterSafe(this, mScreenOnReceiver);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void unregisterUserActionReceiver(Context ctx)
    {
        L.d();
        Util.unregisterSafe(this, mUserActionReceiver);
    }
}
