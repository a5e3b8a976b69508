/*
 * Edits one AppTimer on a screen with a value field, a time field and seven day checkboxes, Sunday
 * first. onCreateView binds the widgets and, when a timer is present, setTimerDetails copies its
 * setting, time and days into them. Each edit writes straight into the shared mTimer and then
 * calls mTimerManager.updateDataStore(); time and day edits also call TimerService.updateService.
 * Days travel as a comma-separated list of checkbox indexes. getSelectedDays builds that list and
 * setTimerDetails parses it back, so both must agree on the Sunday-to-Saturday order of
 * mDaysSwitches.
 */
package dorrarix.dayframe.fragments.timers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.timers.AppTimer;
import dorrarix.dayframe.model.timers.BasicTimer;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerSetting;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.TimerService;
import dorrarix.photos.PhotoApp;
import dorrarix.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows user to add and edit event timers
 *
 */
public class AppTimerFragment extends CoreTimerFragment {

	protected ArrayAdapter<Timer>   mEventAdapter;
	protected TextView mValueSelection;
	protected TextView mWhenSelection;

	// Have one view per day
	protected CheckBox[] mDaysSwitches;
	protected List<TimerSetting> mSettings;

    /**
     * Empty constructor the Android framework needs to re-create the fragment; it sets no timer or
     * manager, which only the other constructors supply through CoreTimerFragment.
     */
    public AppTimerFragment() {
    }

    public AppTimerFragment(boolean dualPane, OnDeleteTimerListener deleteTimerListener) {
        super(dualPane, deleteTimerListener);
    }

    public AppTimerFragment(boolean dualPane, PhotoApp app, int position, Timer timer, OnDeleteTimerListener deleteTimerListener) {
        super(dualPane, app, position, timer, deleteTimerListener);
    }

    public AppTimerFragment(boolean dualPane, PhotoApp app, TimerType timerType, OnDeleteTimerListener deleteTimerListener) {
        super(dualPane, app, timerType, deleteTimerListener);
    }

	@Override
	public int getIconResourceId() {
		return R.drawable.ic_menu_light_timers;
	}

    /**
     * Runs after any day checkbox changes; it keeps at least one day selected and then saves the
     * whole day list, not just the box that changed.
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
            // Unchecking the last checked box is undone: a toast explains the rule and the box is
            // checked again, so if only Tue was on and is cleared, Tue ends up on and the saved
            // days stay "2".
            if (!checkedOne) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.at_least_one_day),
                        Toast.LENGTH_LONG).show();
                // The listener is removed while the box is re-checked, so that setChecked does not
                // call this method again from inside itself, and then put back.
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(true);
                buttonView.setOnCheckedChangeListener(mOnCheckedListener);
            }

            ((AppTimer) mTimer).setDays(getSelectedDays());

            mTimerManager.updateDataStore();
            TimerService.updateService(getActivity());
        }
    };

    /**
     * Collects the indexes of the checked boxes in mDaysSwitches order and joins them with commas;
     * Mon and Wed checked gives "1,3".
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
        View view = inflater.inflate(R.layout.fragment_timer_app, container, false);

        // invalidate options menu; called any time this fragment is re-displayed
        getActivity().supportInvalidateOptionsMenu();

        mValueSelection = (TextView) view.findViewById(R.id.valueSelection);
        mWhenSelection = (TextView) view.findViewById(R.id.whenSelection);

        // Array position is the day number stored in the timer, 0 for Sunday to 6 for Saturday;
        // reordering these entries would shift every saved day.
        mDaysSwitches = new CheckBox[] {
            (CheckBox) view.findViewById(R.id.switchSun),
            (CheckBox) view.findViewById(R.id.switchMon),
            (CheckBox) view.findViewById(R.id.switchTue),
            (CheckBox) view.findViewById(R.id.switchWed),
            (CheckBox) view.findViewById(R.id.switchThu),
            (CheckBox) view.findViewById(R.id.switchFri),
            (CheckBox) view.findViewById(R.id.switchSat)
        };

        mValueSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The timer builds its own choice dialog from its current setting; on a choice the
            	// callback clears mCurrDialog, stores the setting, shows its name and saves.
            	Dialog appTimerDialog = ((AppTimer) mTimer).createValueDialog(getActivity(), ((AppTimer) mTimer).getSetting(), new BasicTimer.OnSettingSelectedListener() {
					@Override
					public void OnSettingSelected(TimerSetting setting) {
                        mCurrDialog = null;
                        ((AppTimer) mTimer).setSetting(setting);
                        mValueSelection.setText(((AppTimer) mTimer).getSetting().getOptName());
						mTimerManager.updateDataStore();
					}

				});

                showAlertDialog(appTimerDialog);
            }
        });

        mWhenSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTime();
            }
        });

        // With no timer the fields stay empty and the day checkboxes get no listener, because
        // setTimerDetails is what attaches it.
        if (mTimer != null) {
            setTimerDetails();
        }

        return view;
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();

        // The ScrollView is looked up in the activity's view tree by this layout's id, then
        // scrolled smoothly to its top.
        ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.fragmentTimerApp);
        scrollView.smoothScrollTo(0, 0);
	}

    protected void setTime() {

        // getHoursAndMinutes splits the stored time into hours at index 0 and minutes at index 1,
        // which seed the picker.
        int[] hoursAndMinutes = DateTimeUtil.getHoursAndMinutes(((AppTimer) mTimer).getWhen());

        // The picker opens in 12-hour mode (last argument false) but reports hourOfDay from 0 to
        // 23. The time is stored as hour and minute joined by a colon without padding, so 2:07 PM
        // becomes "14:7", then shown formatted, saved and pushed to TimerService.
        TimePickerDialog timePickerDialog =  new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                mCurrDialog = null;

                ((AppTimer) mTimer).setWhen(hourOfDay + ":" + minute);

                mWhenSelection.setText(DateTimeUtil.getDefaultTimeString(getActivity(),((AppTimer) mTimer).getWhen()));
                mTimerManager.updateDataStore();
                TimerService.updateService(getActivity());
            }
        }, hoursAndMinutes[0], hoursAndMinutes[1], false);

        showAlertDialog(timePickerDialog);
    }

	/**
	 * Copies the timer into the widgets: setting name, formatted time, and a check on each listed
	 * day.
	 */
	protected void setTimerDetails() {
		mValueSelection.setText(((AppTimer) mTimer).getSetting().getOptName());
		mWhenSelection.setText(DateTimeUtil.getDefaultTimeString(getActivity(), ((AppTimer) mTimer).getWhen()));

        // Set the "on"/"off" switches
        String switchOnValueNames = ((AppTimer) mTimer).getDays();
        // Every entry must be an integer from 0 to 6; anything else makes parseInt or the array
        // index throw. Boxes whose index is not listed keep their current state and are never
        // unchecked here.
        String[] switchOnNames = TextUtils.split(switchOnValueNames, ",");

        if (switchOnNames != null) {
            for (String switchIndexName: switchOnNames) {
                mDaysSwitches[Integer.parseInt(switchIndexName)].setChecked(true);
            }
        }

        // Listeners are attached only after the boxes are set, so loading the saved days does not
        // run the save-and-update path in mOnCheckedListener.
        for (CheckBox checkbox : mDaysSwitches) {
            checkbox.setOnCheckedChangeListener(mOnCheckedListener);
        }
	}


	/**
	 * Spinner adapter that labels each TimerType with its getText value, using
	 * spinner_item_basic_timer for the closed spinner and spinner_item_simple_font for the
	 * drop-down rows.
	 */
	public class TimerTypeAdapter extends ArrayAdapter<TimerType> {

		protected LayoutInflater mInflater;

		public TimerTypeAdapter(Context context, int resource, List<TimerType> objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(getContext());
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused as is and only a missing one is inflated; either layout
			// must contain a TextView with id text.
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
