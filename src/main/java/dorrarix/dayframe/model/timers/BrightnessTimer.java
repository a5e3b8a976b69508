/*
 * A timer that sets the system screen brightness to a stored percentage. Its setting keeps the
 * percentage twice: as display text with "%" and as the raw value. A new timer starts from the
 * current system brightness, and createValueDialog lets the user pick another level. When fired,
 * startTimer switches automatic brightness to manual and writes the percentage converted to the
 * 0–255 system scale.
 */
package dorrarix.dayframe.model.timers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;

import dorrarix.dayframe.R;
import dorrarix.dayframe.dialogs.BrightnessDialogFragment;
import dorrarix.photos.PhotoApp;
import dorrarix.ui.dialog.BaseDialogFragment;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONObject;

public class BrightnessTimer extends BasicTimer {

	public BrightnessTimer(PhotoApp app, JSONObject json) {
		super(app, json);
	}

	public BrightnessTimer(PhotoApp app, TimerType timerType) {
		super(app, timerType);

		String strCurrValue = "0";
		try {
			int curBrightnessValue = android.provider.Settings.System.getInt(((Context) app).getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
			L.d("curBrightnessValue: %d", curBrightnessValue);
			// Converts the 0–255 system value to a truncated percentage: 128 gives 50. A missing
			// setting reads as -1 and gives 0.
			strCurrValue = String.valueOf((int)((float)curBrightnessValue / 255.0f * 100.0f));
			L.d("strCurrValue: %s", strCurrValue);
		} catch (Exception ex) {
			ExceptionLogger.log(ex);
			ex.printStackTrace();
		}

		mSetting = new TimerSetting(strCurrValue + "%", strCurrValue);
	}

	private int getBrightnessFromPercent(int percent) {
		// Integer arithmetic truncates, so 50% gives 50 * 255 / 100 = 12750 / 100 = 127.
		return percent * 255 / 100;
	}

	private int getBrightnessFromPercent(String val) {
		int brightness;

		if ("Auto".equals(val)) {
			// "Auto" maps to the raw level 1, not to automatic brightness mode.
			brightness = 1;
		} else {
			brightness = getBrightnessFromPercent(Integer.parseInt(val));
		}

		return brightness;
	}

	public BaseDialogFragment createValueDialog(Context ctx
			, TimerSetting timerSetting
			, final OnSettingSelectedListener listener) {

		// The stored value must be a plain integer string here, because it goes straight to
		// parseInt.
		int brightness = Integer.parseInt(timerSetting.getOptValue());
		BrightnessDialogFragment bdf = new BrightnessDialogFragment(brightness, new BrightnessDialogFragment.BrightnessListener() {
			@Override
			public void onSet(int brightness) {
				TimerSetting newSetting = new TimerSetting(brightness + "%", String.valueOf(brightness));
				// The new setting is applied to this timer before the listener is told.
				setSetting(newSetting);

				if (listener != null) {
					listener.OnSettingSelected(newSetting);
				}
			}
			@Override
			public void onCancel() {
			}
		});

		return bdf;
	}

	@Override
	public String getAlarmAction() {
		return "dorrarix.dayframe.timer_BRIGHTNESS";
	}

	@Override
	public String getEventName(Context context) {
		return context.getString(R.string.brightness);
	}

	@Override
	public Drawable getIconResource(Context context) {
		return context.getResources().getDrawable(R.drawable.ic_brightness);
	}

	@Override
	public void startTimer(Context context) {
		setState(TimerState.ACTIVE);

		ContentResolver cResolver = null;
		try {
			cResolver = context.getContentResolver();

			boolean isAutomaticMode = android.provider.Settings.System.getInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, -1) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
			int brightness = getBrightnessFromPercent(getSetting().getOptValue());

			if (isAutomaticMode) {
				// The mode is changed only when automatic mode is on; the level is written
				// afterwards in either case.
				android.provider.Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); // set to manual mode
			}

			android.provider.Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);
		} catch (Exception ex) {
			ExceptionLogger.log(ex);
		}

		setState(TimerState.READY);
	}
}
