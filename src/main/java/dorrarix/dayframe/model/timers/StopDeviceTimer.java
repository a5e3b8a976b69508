/*
 * Locks the device when this timer fires, after stopping any running slideshow, but only if the
 * screen is on. The alarm action string and event name identify this timer kind, and the icon is a
 * screen-off drawable. startTimer marks the timer ACTIVE and releases the TimerService wake lock.
 * It then returns the timer to READY before exiting, whether or not the screen was on.
 */
package dorrarix.dayframe.model.timers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import dorrarix.dayframe.R;
import dorrarix.dayframe.helper.DayframeDeviceAdministrator;
import dorrarix.dayframe.managers.TimerManager;
import dorrarix.dayframe.services.TimerService;
import dorrarix.photos.PhotoApp;
import dorrarix.util.L;
import dorrarix.util.Util;

import org.json.JSONObject;

public class StopDeviceTimer extends BasicTimer {

	public StopDeviceTimer(PhotoApp photoApp, TimerType timerType) {
		super(photoApp, timerType);
	}

	public StopDeviceTimer(PhotoApp photoApp, JSONObject json) {
		super(photoApp, json);
	}

	public String getAlarmAction() {
		return "dorrarix.dayframe.timer_STOP_DEVICE";
	}

	public String getEventName(Context context) {
		return context.getString(R.string.stop_device);
	}

	@SuppressWarnings("deprecation")
	public Drawable getIconResource(Context context) {
		return context.getResources().getDrawable(R.drawable.ic_menu_light_screen_off);
	}

	/**
	 * The state is ACTIVE only for the length of this call. Every path ends at READY, so callers
	 * never see ACTIVE afterwards.
	 */
	public void startTimer(Context context) {
		L.d("Name: %s", getTimerTitle(context));
		setState(TimerState.ACTIVE);
		TimerService.releaseWakeLock();

		// When the screen is already off, nothing is stopped, flagged or locked. Only the state
		// changes and the wake lock is released.
		if (Util.isScreenOn(context)) {
			L.d("Screen is on");

			ScreensaverTimer runningScreensaver = ScreensaverTimer.getRunningScreensaver(context);
			if (runningScreensaver != null) {
				L.d("Stop running slideshow");
				runningScreensaver.stopSlideshow(context, false);
			}

			// Set slideshow stopped by screen off flag
			TimerManager.getInstance((PhotoApp) context.getApplicationContext()).setSlideshowStoppedByScreenOff(true);
			// Both TimerManager updates go through the application-level singleton, so any code
			// holding TimerManager sees the stop flag and time.
			TimerManager.getInstance((PhotoApp) context.getApplicationContext()).setSlideshowStopTime();
			// Lock device
			DayframeDeviceAdministrator deviceSettings = new DayframeDeviceAdministrator(
					context);
			// Locking comes last, after the slideshow has stopped and its stop flag and time are
			// recorded.
			deviceSettings.lockDevice();
		}
		setState(TimerState.READY);
	}
}
