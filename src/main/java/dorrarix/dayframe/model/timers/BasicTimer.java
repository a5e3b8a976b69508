/*
 * Base for timers that fire at a stored time and then perform one action chosen by a subclass's
 * startTimer. It holds the time string, the action's setting, and a "use if" option that allows
 * execution only in certain screen or screensaver states. A timer is rebuilt from the JSON keys
 * that toJson writes, or created fresh from a type with default values. execute marks the timer
 * PRESTART and starts it when canExecute allows. handleSystemActions repeats that check two
 * seconds later on the main thread if the timer is still waiting.
 */
package dorrarix.dayframe.model.timers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.L;
import dorrarix.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicTimer extends Timer {

	protected String mWhen;
	protected TimerSetting mSetting;
	protected TimerOption mOptUseIf;

	public BasicTimer(PhotoApp app, JSONObject json) {
		super(app, json);

		// Missing keys give defaults: no setting, an empty time string, a newly created use-if
		// option for this timer type, and the READY state.
		mSetting = json.has("setting") ? new TimerSetting(json.optJSONObject("setting")) : null;
		mWhen = json.has("when") ? json.optString("when") : "";

		if (json.has("option_useif")) {
			mOptUseIf = new TimerOption(json.optJSONObject("option_useif"));
		} else {
			mOptUseIf = TimerOption.createOption((Context) app, OptionType.USE_IF, this.mTimerType);
		}

		if (json.has("timer_state")) {
			mState = TimerState.getTimerState(json.optInt("timer_state"));
		} else {
			mState = TimerState.READY;
		}
	}

	public BasicTimer(PhotoApp app, TimerType timerType) {
		super(app, timerType);

		// The type-based constructor leaves mSetting unset; each subclass fills it with its own
		// default.
		mWhen = ((Context) app).getString(R.string.basic_timer_default_time);

		mOptUseIf = TimerOption.createOption((Context) app, OptionType.USE_IF, timerType);
	}

	public boolean canExecute(Context context) {
		// With no use-if option, or a type not handled below, canExecute stays true.
		boolean canExecute = true;

		TimerOption opt = getUseIfOption();
		if (opt != null) {
			String val = opt.getValue();
			UseIfOptionType useIfType = UseIfOptionType.getUseIfType(val);

			switch (useIfType) {
			case SLEEPING:
				canExecute = !Util.isScreenOn(context);
				break;

			case SCREENSAVER_OR_SLEEPING:
				// For example, with the screen on and no screensaver running this is false, so the
				// timer does not start.
				canExecute = ScreensaverTimer.getRunningScreensaver(context) != null || !Util.isScreenOn(context);
				break;

			case SCREEN_SAVER:
				// check for screensaver
				canExecute = (ScreensaverTimer.getRunningScreensaver(context) != null);
				break;

			default:
				break;
			}
		}

		return canExecute;
	}

	public Dialog createUseIfDialog(Context context, TimerOption curValue, final Timer.OnOptionSelectedListener callback) {
		final Context context2 = context;
		final String[] values = getUseIfOption().getDialogValues(context);
		L.d("showUseIfDialog - values.length: %d", values.length);

		// Preselects the row whose value equals curValue's value; if none matches, the first row
		// stays selected. curValue must not be null.
		int checkedItem = 0;
		for (int it = 0; it < values.length; it++) {
			String val = values[it];
			if (val.equals(curValue.getValue())) {
				checkedItem = it;
				break;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Use if...");

		ListAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, values) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				CheckedTextView ctv = (CheckedTextView) v.findViewById(android.R.id.text1);
				// Each row shows the localized text for its value, while the stored value stays
				// the raw string.
				ctv.setText(UseIfOptionType.getUseIfType(getItem(position)).getTypeText(getContext()));
				return v;
			}
		};

		builder.setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String val = values[which];
				// A new option is built instead of editing curValue and is passed to the callback;
				// the timer's own option is not changed here.
				TimerOption nextValue = TimerOption.createOption(context2, OptionType.USE_IF, getTimerType());
				nextValue.setTitle(UseIfOptionType.getUseIfType(val).getTypeText(context2));
				nextValue.setValue(val);
				if (callback != null) {
					callback.onOptionSelected(nextValue);
				}

				dialog.dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void execute(Context context) {
		L.d("Name: %s", getTimerTitle(context));
		// PRESTART records that a run was requested; if canExecute refuses now,
		// handleSystemActions can still start the timer later.
		setState(TimerState.PRESTART);

		if (canExecute(context)) {
			startTimer(context);
		}
	}

	@Override
	public String getFormattedTime(Context context) {
		return DateTimeUtil.getDefaultTimeString(context, getWhen());
	}

	public TimerSetting getSetting() {
		return mSetting;
	}

	@Override
	public String getTime() {
		return getWhen();
	}

	@Override
	public String getTimerTitle(Context context) {
		// Gives the event name followed by the separator and the setting's name, or just the event
		// name when there is no setting.
		return getEventName(context) + (getSetting() != null ? getSeparator(context) + getSetting().getOptName() : "");
	}

	public TimerOption getUseIfOption() {
		return mOptUseIf;
	}

	public String getWhen() {
		return mWhen;
	}

	@Override
	public void handleSystemActions(final Context context) {
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Starts only if the state is still PRESTART, meaning nothing has moved the timer
				// on since execute.
				if (TimerState.PRESTART.equals(getState())) {
					if (canExecute(context)) {
						startTimer(context);
					}
				}
			}
		};

		handler.postDelayed(runnable, 2000);
	}

	public void setSetting(TimerSetting setting) {
		mSetting = setting;
	}

	@Override
	public void setTime(String when) {
		setWhen(when);
	}

	public void setUseIfOption(TimerOption optUseIf) {
		this.mOptUseIf = optUseIf;
	}

	public void setWhen(String when) {
		mWhen = when;
	}

	public abstract void startTimer(Context context);

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject data = super.toJson();
		data.put("when", mWhen);
		if (mOptUseIf != null) {
			data.put("option_useif", mOptUseIf.toJson());
		}
		if (getSetting() != null) {
			data.put("setting", getSetting().toJson());
		}
		// Saved in its integer form, which the JSON constructor turns back into a state with
		// TimerState.getTimerState.
		data.put("timer_state", getState().getState());

		return data;
	}

	public interface OnSettingSelectedListener {
		public void OnSettingSelected(TimerSetting newSetting);
	}
}
