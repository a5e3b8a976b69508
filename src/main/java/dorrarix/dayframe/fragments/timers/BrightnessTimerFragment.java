/*
 * Edits one BrightnessTimer: a spinner picks the basic timer type, and fields set its value, time
 * of day and the days of the week it runs. Picking a different type replaces the timer in its
 * TimerManager slot and hands control to the listener so another screen opens. Other edits write
 * into mTimer and save through mTimerManager.updateDataStore(); time and day edits also refresh
 * TimerService. setTimerDetails copies the timer back into every widget and is re-run after a
 * same-type selection or a value change.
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
import dorrarix.dayframe.model.timers.BrightnessTimer;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerFactory;
import dorrarix.dayframe.model.timers.TimerSetting;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.TimerService;
import dorrarix.photos.PhotoApp;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows user to add and edit event timers
 *
 */
public class BrightnessTimerFragment extends CoreTimerFragment {

    protected ArrayAdapter<Timer> mEventAdapter;
	protected Spinner mSettingSelection;
	protected TextView mValueSelection;
	protected TextView mWhenSelection;

	// Have one view per day
	protected CheckBox[] mDaysSwitches;
	protected List<TimerSetting> mSettings;

    /**
     * Empty constructor the framework uses to re-create the fragment; timer and manager come only
     * from the other constructors.
     */
    public BrightnessTimerFragment() {
    }

    public BrightnessTimerFragment(boolean dualPane, OnDeleteTimerListener deleteTimerListener) {
        super(dualPane, deleteTimerListener);
    }

    public BrightnessTimerFragment(boolean dualPane, PhotoApp app, int position, Timer timer, OnDeleteTimerListener deleteTimerListener) {
        super(dualPane, app, position, timer, deleteTimerListener);
    }

    public BrightnessTimerFragment(boolean dualPane, PhotoApp app, TimerType timerType, OnDeleteTimerListener deleteTimerListener) {
        super(dualPane, app, timerType, deleteTimerListener);
    }

	@Override
	public int getIconResourceId() {
		return R.drawable.ic_menu_light_timers;
	}

    /**
     * Fires on any day box change. If the change left no box checked, a toast is shown and the box
     * is re-checked with this listener briefly removed so the method does not re-enter. The
     * resulting day list is then saved and TimerService refreshed.
     */
    protected CompoundButton.OnCheckedChangeListener mOnCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean checkedOne = false;
            if (mDaysSwitches != null) {
                for (CheckBox dayCheckbox : mDaysSwitches) {
                    if (dayCheckbox.isChecked()) {
                        checkedOne = true;
                        break;
                    }
                }
            }
            if (!checkedOne) {
                Toast.makeText(getActivity(),
                        getString(R.string.at_least_one_day),
                        Toast.LENGTH_LONG).show();
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(true);
                buttonView.setOnCheckedChangeListener(mOnCheckedListener);
            }

            ((BrightnessTimer) mTimer).setDays(getSelectedDays());

            mTimerManager.updateDataStore();
            TimerService.updateService(getActivity());
        }
    };

    /**
     * Joins the indexes of checked boxes, 0 for Sunday through 6 for Saturday, so Sun and Sat
     * checked give "0,6".
     */
    protected String getSelectedDays() {
        List<Integer> daysChecked = new ArrayList<Integer>();
        for (int i=0; i<mDaysSwitches.length; i++) {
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

        // invalidate options menu; called any time this fragment is re-displayed
        getActivity().supportInvalidateOptionsMenu();

        // The type of timer
        mSettingSelection = (Spinner) view.findViewById(R.id.settingSelection);

        // The spinner lists TimerType.getBasicTimer() in order; setTimerDetails relies on
        // getBasicTimerIndex returning a position in this same list.
        mSettingSelection.setAdapter(new TimerTypeAdapter(getActivity(), R.layout.spinner_item_basic_timer, TimerType.getBasicTimer()));

        mValueSelection = (TextView) view.findViewById(R.id.valueSelection);
        mWhenSelection = (TextView) view.findViewById(R.id.whenSelection);

        // Position in this array is the day number kept in the timer's day string.
        mDaysSwitches = new CheckBox[] {
            (CheckBox) view.findViewById(R.id.switchSun),
            (CheckBox) view.findViewById(R.id.switchMon),
            (CheckBox) view.findViewById(R.id.switchTue),
            (CheckBox) view.findViewById(R.id.switchWed),
            (CheckBox) view.findViewById(R.id.switchThu),
            (CheckBox) view.findViewById(R.id.switchFri),
            (CheckBox) view.findViewById(R.id.switchSat)
        };

        // allow the user to select the timer type
        mSettingSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                TimerType timerType = (TimerType) parent.getItemAtPosition(position);

                // The slot is looked up before mTimer is replaced, while the manager still holds
                // the old timer; looking it up afterwards would search for the new object, which
                // the manager does not hold yet.
                int position_index = mTimerManager.getTimerIndex(mTimer);

                // Choosing the type the timer already has, as when the spinner reports its first
                // selection or setTimerDetails moves it, only saves and refreshes the fields.
                if (!((BrightnessTimer) mTimer).getTimerType().equals(timerType)) {

                    // Replace the timer of the same slot with the new type
                    mTimer = (BasicTimer) TimerFactory.createTimer((PhotoApp) getActivity().getApplicationContext(), timerType);

                    // The new timer takes the old one's index, keeping its place in the list, and
                    // the service and store are refreshed with it before the listener is told.
                    mTimerManager.updateTimer(position_index, mTimer);
                    TimerService.updateService(getActivity().getApplicationContext());
                    mTimerManager.updateDataStore();

                    // The new type has its own screen, which the timer list opens in place of this
                    // one.
                    mDeleteTimerListener.onTimerTypeChanged(mDualPane, position_index, mTimer);
                    return;
                }

                mTimerManager.updateDataStore();

                // Refreshes every field from the timer, including setting the spinner selection
                // again.
                setTimerDetails();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        mValueSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The timer builds the value dialog from its current setting and it is shown
                // through the fragment manager. On a choice the callback clears mCurrDialog,
                // stores and saves the setting, then re-runs setTimerDetails to redraw every
                // field.
                BrightnessTimer brightnessTimer = (BrightnessTimer) mTimer;
                brightnessTimer.createValueDialog(getActivity(), brightnessTimer.getSetting(), new BasicTimer.OnSettingSelectedListener() {
                    @Override
                    public void OnSettingSelected(TimerSetting setting) {
                        L.d();
                        mCurrDialog = null;
                        ((BrightnessTimer) mTimer).setSetting(setting);
                        mTimerManager.updateDataStore();
                        mValueSelection.setText(((BrightnessTimer)mTimer).getSetting().getOptName());
                        // Re-applying the days checks boxes that are already checked, which does
                        // not fire their listener, so this does not save the days again.
                        setTimerDetails();
                    }

                }).show(getFragmentManager());
            }
        });

        mWhenSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTime();
            }
        });

        // With no timer the fields stay empty and the day boxes get no listener, since
        // setTimerDetails attaches it.
        if (mTimer != null) {
            setTimerDetails();
        }

        return view;
	}

	@Override
	public void scrollToTop() {
		super.scrollToTop();

        // The ScrollView is found in the activity's view tree by this layout's id and scrolled
        // smoothly to its top.
        ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.fragmentTimerBrightness);
        scrollView.smoothScrollTo(0, 0);
	}

    protected void setTime() {
        L.d();
        // getHoursAndMinutes gives hours at index 0 and minutes at index 1, which seed the picker.
        int[] hoursAndMinutes = DateTimeUtil.getHoursAndMinutes(((BrightnessTimer) mTimer).getWhen());

        // The picker shows 12-hour mode (last argument false) but reports hourOfDay from 0 to 23;
        // the time is stored unpadded, so 2:07 PM becomes "14:7", then displayed formatted, saved
        // and pushed to TimerService.
        TimePickerDialog timePickerDialog =  new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                mCurrDialog = null;

                ((BrightnessTimer) mTimer).setWhen(hourOfDay + ":" + minute);

                mWhenSelection.setText(DateTimeUtil.getDefaultTimeString(getActivity(),((BrightnessTimer) mTimer).getWhen()));
                mTimerManager.updateDataStore();
                TimerService.updateService(getActivity());
            }
        }, hoursAndMinutes[0], hoursAndMinutes[1], false);

        showAlertDialog(timePickerDialog);
    }

	protected void setTimerDetails() {
        L.d();
        // If setSelection moves the spinner, onItemSelected runs with the timer's own type and
        // comes back here through the non-replacing path; the second call leaves the position
        // unchanged, so it stops there.
        int index = TimerType.getBasicTimerIndex((BrightnessTimer) mTimer);
		mSettingSelection.setSelection(index);
		mValueSelection.setText(((BrightnessTimer) mTimer).getSetting().getOptName());
		mWhenSelection.setText(DateTimeUtil.getDefaultTimeString(getActivity(), ((BrightnessTimer) mTimer).getWhen()));

        // Set the "on"/"off" switches
        String switchOnValueNames = ((BrightnessTimer) mTimer).getDays();
        // Each entry must be an integer from 0 to 6 or parseInt or the array index throws; boxes
        // not listed keep their state and are never unchecked here.
        String[] switchOnNames = TextUtils.split(switchOnValueNames, ",");

        if (switchOnNames != null) {
            for (String switchIndexName: switchOnNames) {
                mDaysSwitches[Integer.parseInt(switchIndexName)].setChecked(true);
            }
        }

        // Listeners go on only after the saved days are loaded, so loading does not trigger a
        // save.
        for (CheckBox checkbox : mDaysSwitches) {
            checkbox.setOnCheckedChangeListener(mOnCheckedListener);
        }
	}


	/**
	 * Spinner adapter that labels each TimerType by its getText value, using
	 * spinner_item_basic_timer for the closed spinner and spinner_item_simple_font for drop-down
	 * rows.
	 */
	public class TimerTypeAdapter extends ArrayAdapter<TimerType> {

		protected LayoutInflater mInflater;

		public TimerTypeAdapter(Context context, int resource, List<TimerType> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(getContext());
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused and only a missing one is inflated; either layout needs a
			// TextView with id text.
			if (convertView == null) {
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
