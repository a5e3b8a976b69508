/*
 * Edits a basic timer through the fragment_timer_brightness layout, with its value row hidden.
 * setTimerDetails copies mTimer into the type spinner, the time label and seven day checkboxes,
 * and only then attaches the day listener. Each edit changes mTimer, saves it with
 * mTimerManager.updateDataStore and calls TimerService.updateService. Choosing a different type
 * creates a new timer in the same list slot and hands it to
 * mDeleteTimerListener.onTimerTypeChanged, so the list can open that type's screen. Without a
 * timer, the views keep their layout defaults.
 */
package dorrarix.dayframe.fragments.timers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.timers.BasicTimer;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerFactory;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.TimerService;
import dorrarix.photos.PhotoApp;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows user to add and edit the timers that turn the device off: the basic timer screen
 * (type, time and days) without a value, since stopping the device takes none.
 */
public class StopDeviceTimerFragment extends CoreTimerFragment {

	/**
	 * Lists the types returned by TimerType.getBasicTimer().
	 */
	protected Spinner mSettingSelection;
	protected TextView mValueSelection;
	protected TextView mWhenSelection;

	// Have one view per day, Sunday first
	protected CheckBox[] mDaysSwitches;

	public StopDeviceTimerFragment() {
	}

	public StopDeviceTimerFragment(boolean dualPane, OnDeleteTimerListener deleteTimerListener) {
		super(dualPane, deleteTimerListener);
	}

	public StopDeviceTimerFragment(boolean dualPane, PhotoApp app, int position, Timer timer, OnDeleteTimerListener deleteTimerListener) {
		super(dualPane, app, position, timer, deleteTimerListener);
	}

	public StopDeviceTimerFragment(boolean dualPane, PhotoApp app, TimerType timerType, OnDeleteTimerListener deleteTimerListener) {
		super(dualPane, app, timerType, deleteTimerListener);
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.ic_menu_light_timers;
	}

	/**
	 * A timer must keep at least one day selected, so unchecking the last one is undone.
	 */
	protected CompoundButton.OnCheckedChangeListener mOnCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The scan stops at the first checked box.
			boolean checkedOne = false;
			for (CheckBox dayCheckbox : mDaysSwitches) {
				if (dayCheckbox.isChecked()) {
					checkedOne = true;
					break;
				}
			}
			// The listener is detached around setChecked(true) so that re-checking the box does
			// not re-enter this method. The box ends up checked and a toast explains why.
			if (!checkedOne) {
				Toast.makeText(getActivity(), getString(R.string.at_least_one_day), Toast.LENGTH_LONG).show();
				buttonView.setOnCheckedChangeListener(null);
				buttonView.setChecked(true);
				buttonView.setOnCheckedChangeListener(mOnCheckedListener);
			}

			// Runs whether or not the uncheck was undone, so the saved days always match the
			// boxes.
			mTimer.setDays(getSelectedDays());

			mTimerManager.updateDataStore();
			TimerService.updateService(getActivity());
		}
	};

	/**
	 * Comma-separated checked indices, where 0 is Sunday and 6 is Saturday.
	 */
	protected String getSelectedDays() {
		// For example, with Sunday, Wednesday and Saturday checked, this returns "0,3,6".
		List<Integer> daysChecked = new ArrayList<Integer>();
		for (int i = 0; i < mDaysSwitches.length; i++) {
			if (mDaysSwitches[i].isChecked()) {
				daysChecked.add(i);
			}
		}
		return TextUtils.join(",", daysChecked.toArray());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.d();
		View view = inflater.inflate(R.layout.fragment_timer_brightness, container, false);

		getActivity().supportInvalidateOptionsMenu();

		mSettingSelection = (Spinner) view.findViewById(R.id.settingSelection);
		mSettingSelection.setAdapter(new TimerTypeAdapter(getActivity(), R.layout.spinner_item_basic_timer, TimerType.getBasicTimer()));

		// stopping the device has no value to pick, so the value row (the value and its label) is hidden
		mValueSelection = (TextView) view.findViewById(R.id.valueSelection);
		((View) mValueSelection.getParent()).setVisibility(View.GONE);
		mWhenSelection = (TextView) view.findViewById(R.id.whenSelection);

		// The array order is the day number. getSelectedDays writes the index and setTimerDetails
		// reads it back, so reordering these entries would shift every saved day.
		mDaysSwitches = new CheckBox[] {
			(CheckBox) view.findViewById(R.id.switchSun),
			(CheckBox) view.findViewById(R.id.switchMon),
			(CheckBox) view.findViewById(R.id.switchTue),
			(CheckBox) view.findViewById(R.id.switchWed),
			(CheckBox) view.findViewById(R.id.switchThu),
			(CheckBox) view.findViewById(R.id.switchFri),
			(CheckBox) view.findViewById(R.id.switchSat)
		};

		// Picking another basic type replaces the timer in the same slot.
		mSettingSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TimerType timerType = (TimerType) parent.getItemAtPosition(position);
				// The slot is read before the timer is replaced, so the new timer takes the same
				// position.
				int positionIndex = mTimerManager.getTimerIndex(mTimer);

				// The same type is also selected when setTimerDetails sets the spinner. In that
				// case nothing is recreated; the timer is saved and the views are refreshed.
				if (!mTimer.getTimerType().equals(timerType)) {
					mTimer = (BasicTimer) TimerFactory.createTimer((PhotoApp) getActivity().getApplicationContext(), timerType);
					mTimerManager.updateTimer(positionIndex, mTimer);
					TimerService.updateService(getActivity().getApplicationContext());
					mTimerManager.updateDataStore();

					// the new type has its own screen, which the timer list opens in place of this one
					mDeleteTimerListener.onTimerTypeChanged(mDualPane, positionIndex, mTimer);
					// Returns so that this screen does not refresh views for a timer it no longer
					// edits.
					return;
				}

				mTimerManager.updateDataStore();
				setTimerDetails();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mWhenSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTime();
			}
		});

		if (mTimer != null) {
			setTimerDetails();
		}

		return view;
	}

	@Override
	public void scrollToTop() {
		super.scrollToTop();

		// Looks up the layout's root ScrollView through the activity and scrolls it smoothly back
		// to the top.
		ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.fragmentTimerBrightness);
		scrollView.smoothScrollTo(0, 0);
	}

	protected void setTime() {
		L.d();
		// getHoursAndMinutes splits the stored time into hour and minute to preset the picker. The
		// final false asks for a 12-hour picker.
		int[] hoursAndMinutes = DateTimeUtil.getHoursAndMinutes(((BasicTimer) mTimer).getWhen());

		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Clears mCurrDialog once a time is chosen.
				mCurrDialog = null;

				((BasicTimer) mTimer).setWhen(hourOfDay + ":" + minute);

				// The label shows the stored time formatted by getDefaultTimeString.
				mWhenSelection.setText(DateTimeUtil.getDefaultTimeString(getActivity(), ((BasicTimer) mTimer).getWhen()));
				mTimerManager.updateDataStore();
				TimerService.updateService(getActivity());
			}
		}, hoursAndMinutes[0], hoursAndMinutes[1], false);

		showAlertDialog(timePickerDialog);
	}

	protected void setTimerDetails() {
		L.d();
		mSettingSelection.setSelection(TimerType.getBasicTimerIndex((BasicTimer) mTimer));
		mWhenSelection.setText(DateTimeUtil.getDefaultTimeString(getActivity(), ((BasicTimer) mTimer).getWhen()));

		// For example, "1,5" checks Monday and Friday. Boxes not named in the string are left as
		// they are, not unchecked.
		String[] switchOnNames = TextUtils.split(mTimer.getDays(), ",");
		for (String switchIndexName : switchOnNames) {
			mDaysSwitches[Integer.parseInt(switchIndexName)].setChecked(true);
		}

		// attached last, so restoring the saved days does not save them again
		for (CheckBox checkbox : mDaysSwitches) {
			checkbox.setOnCheckedChangeListener(mOnCheckedListener);
		}
	}

	/**
	 * The closed spinner row uses spinner_item_basic_timer and the drop-down rows use
	 * spinner_item_simple_font. Both fill R.id.text with the type's getText.
	 */
	public class TimerTypeAdapter extends ArrayAdapter<TimerType> {

		protected LayoutInflater mInflater;

		public TimerTypeAdapter(Context context, int resource, List<TimerType> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(getContext());
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused when given. A new row is inflated without a parent.
				convertView = mInflater.inflate(R.layout.spinner_item_simple_font, null);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.text);
			tv.setText(getItem(position).getText(getContext()));
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.spinner_item_basic_timer, null);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.text);
			tv.setText(getItem(position).getText(getContext()));
			return convertView;
		}
	}
}
