/*
 * Routes broadcasts to the timer subsystem. Timer alarm actions run the matching timer and refresh
 * TimerService. Boot and user-present start the service when active timers exist. Every other
 * action counts as a system event such as screen on or off: it updates the TimerManager flags for
 * slideshow screen-off and recharging, then notifies the best screensaver and qualifying timers,
 * either at once or after NOTIFY_DELAY through a Handler.
 */
package dorrarix.dayframe.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;

import dorrarix.dayframe.managers.TimerManager;
import dorrarix.dayframe.model.timers.ScreensaverTimer;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerState;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.TimerService;
import dorrarix.photos.PhotoApp;
import dorrarix.util.L;

import java.util.List;

public class TimerEventReceiver extends BroadcastReceiver {

  /**
   * Window in milliseconds; a screen off within this distance of the recorded slideshow stop time,
   * before or after it, counts as caused by the slideshow.
   */
  public static final int SCREEN_OFF_FROM_SLIDESHOW_BUFFER = 1000;
  
  /**
   * Wait of 3000 ms before timers are told about a screen off the user caused.
   */
  public static final long NOTIFY_DELAY = DateUtils.SECOND_IN_MILLIS * 3;
  
  /**
   * mHandler and timerRunnable hold the pending delayed notification so that a newer system event
   * can cancel it.
   */
  protected Handler mHandler;
  
  protected TimerRunnable timerRunnable;
  
  protected void handleAlarmActions(Context ctx, Intent intent) { 
    L.d("intent.getAction(): %s", intent.getAction());    
    
    // A missing TIMER_ID gives -1; a null timer is skipped, but the service is refreshed either
    // way.
    long id = intent.getExtras().getLong("TIMER_ID", -1);
    
    Timer timer = Timer.getTimerByID(ctx, id);
    
    if (timer != null) {
      timer.execute(ctx);
    }
    
    TimerService.updateService(ctx);
    
  }
  
  protected void handleSystemActions(Context ctx, Intent intent) {
    L.d("intent.getAction(): %s", intent.getAction());
    TimerManager timerManager = TimerManager.getInstance((PhotoApp) ctx.getApplicationContext());
    
    if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
      L.d("screen on");
      
      // The screen is on again, so clear the flag
      if (timerManager.wasSlideshowStoppedByScreenOff()) {
        timerManager.setSlideshowStoppedByScreenOff(false);
      }
      
      // Take care of recharging
      if (timerManager.isRecharging()) {
        timerManager.setIsRecharging(false);
      }
      
    }
    
    else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
      L.d("screen off");
      // Example: a slideshow stopped at 10000 and a screen off at 10400 gives 400, below 1000, so
      // the flag is set; a screen off at 11500 clears it.
      long difference = Math.abs(System.currentTimeMillis() - timerManager.getSlideshowStopTime());
      L.d("diff: %d", difference);
      if (difference < SCREEN_OFF_FROM_SLIDESHOW_BUFFER) {
        timerManager.setSlideshowStoppedByScreenOff(true);
      } else {
        timerManager.setSlideshowStoppedByScreenOff(false);
      }
    }
    
    // Cancels an earlier pending notification so that only the latest event is delivered.
    if (mHandler != null && timerRunnable != null) {
      mHandler.removeCallbacks(timerRunnable);
      mHandler = null;
      timerRunnable = null;
    }
    
    // Replace any pending notification with a new one
    mHandler = new Handler();
    timerRunnable = new TimerRunnable(ctx);
    
    // On a screen off not caused by the slideshow or recharging, notify after a delay;
    // otherwise notify right away if a screensaver is running
    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && !timerManager.wasSlideshowStoppedByScreenOff() && !timerManager.isRecharging()) {
      L.d("Notify after 5 seconds");
      mHandler.postDelayed(timerRunnable, NOTIFY_DELAY);
    } else if (ScreensaverTimer.getRunningScreensaver(ctx) != null) {
      L.d("Immediately notify when screensaver running");
      notifyTimerToHandleSystemActions(ctx);
    }
  }
  
  protected void notifyTimerToHandleSystemActions(Context ctx) {
    
    TimerManager timerManager = TimerManager.getInstance((PhotoApp) ctx.getApplicationContext());
    L.d();
    
    // Let the best screensaver handle the event
    ScreensaverTimer bestScreensaver = ScreensaverTimer.getBestScreensaverToExecute(ctx);
    if (bestScreensaver != null) {
      bestScreensaver.handleSystemActions(ctx);
    }
    
    // Notify active timers, and non-screensaver timers that are about to start
    List<Timer> timers = timerManager.getActiveTimers();
    for (Timer timer : timers) {
      // Timers qualify when they are ACTIVE, of any type, or when they are PRESTART and not
      // screensavers.
      if ((!TimerType.SCREENSAVER.equals(timer.getTimerType()) && TimerState.PRESTART.equals(timer.getState())) 
          || TimerState.ACTIVE.equals(timer.getState())) {
        timer.handleSystemActions(ctx);
      }
    }
  }
  
  /*
   * (non-Javadoc)
   * @see
   * android.content.BroadcastReceiver#onReceive(android.content.Context,
   * android.content.Intent)
   */
  @Override
  public void onReceive(Context ctx, Intent intent) {

    String action = intent.getAction();
    L.d("action: %s", action);

    // Only these four alarm actions execute a timer.
    if (action.equals("dorrarix.dayframe.timer_SCREENSAVER")
        || action.equals("dorrarix.dayframe.timer_BRIGHTNESS")
        || action.equals("dorrarix.dayframe.timer_LAUNCH_AN_APP")
        || action.equals("dorrarix.dayframe.timer_STOP_DEVICE")) {

      handleAlarmActions(ctx, intent);

    } else if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_USER_PRESENT)) {
      
      // Start up service if we have timers
      startTimerServiceIfNeeded(ctx);

    } else {
      // Everything else may need to notify other timers 
      handleSystemActions(ctx, intent);
    }
  }
  
  protected void startTimerServiceIfNeeded(Context ctx) {
    TimerManager timerManager = TimerManager.getInstance((PhotoApp) ctx.getApplicationContext());
    List<Timer> activeTimers = timerManager.getActiveTimers();
    // A null or empty list leaves the service unstarted.
    if (activeTimers != null && activeTimers.size() > 0) {
      TimerService.startService(ctx.getApplicationContext());
    }
  }
  
  /**
   * Inner class, so run can call the receiver's notify method with the context captured when it
   * was posted.
   */
  private class TimerRunnable implements Runnable {
    private Context ctx;
    
    public TimerRunnable(Context ctx) {
      this.ctx = ctx;
    }
    
    @Override
    public void run() {
      notifyTimerToHandleSystemActions(ctx);
    }
  }
}
