/*
 * Edits one screensaver timer: a slideshow spinner, start and end time pickers, seven weekday
 * checkboxes and option rows for power source, battery level, Wi-Fi and starting on time.
 * Slideshow, time and day edits go into the ScreensaverTimer held in the inherited mTimer and are
 * persisted with mTimerManager.updateDataStore(); time and day edits also call
 * TimerService.updateService. Power source, battery level and Wi-Fi are kept as preferences
 * through DayFramePrefsUtil, not on the timer, and their labels are refreshed in onResume.
 * onCreateView binds every view and listener first and only then fills the views from the timer
 * through setTimerDetails. The day checkboxes can be edited only when DayFrameUtil reports prime
 * as enabled.
 */
package dorrarix.dayframe.fragments.timers;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreDetailFragment;
import dorrarix.dayframe.model.timers.ScreensaverTimer;
import dorrarix.dayframe.model.timers.Slideshow;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerSetting;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.TimerService;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;

public class ScreensaverTimerFragment extends CoreTimerFragment {

    /**
     * Lists the options from ScreensaverTimer.getOptions; choosing an item writes that Slideshow
     * to the timer and persists it at once.
     */
    protected Spinner mSelectSlideshowSpinner;

    /**
     * Public no-argument constructor, which Android uses when it re-creates a fragment; the other
     * constructors only pass their arguments on to CoreTimerFragment.
     */
    public ScreensaverTimerFragment() {}

    public ScreensaverTimerFragment(boolean showAsDetailFragment,
                                    OnDeleteTimerListener onDeleteTimerListener) {
        super(showAsDetailFragment, onDeleteTimerListener);
    }

    public ScreensaverTimerFragment(boolean showAsDetailFragment,
                                    PhotoApp photoApp,
                                    int timerId,
                                    Timer timer,
                                    OnDeleteTimerListener onDeleteTimerListener) {
        super(showAsDetailFragment, photoApp, timerId, timer, onDeleteTimerListener);
    }

    /**
     * Passes TimerType.SCREENSAVER to the base constructor in place of a timer id and a timer
     * object.
     */
    public ScreensaverTimerFragment(boolean showAsDetailFragment,
                                    PhotoApp photoApp,
                                    OnDeleteTimerListener onDeleteTimerListener) {
        super(showAsDetailFragment, photoApp, TimerType.SCREENSAVER, onDeleteTimerListener);
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_menu_light_timers;
    }

    protected TextView mStartSelection;
    protected TextView mEndSelection;
    /**
     * Seven boxes, index 0 for Sunday through 6 for Saturday; that index is exactly what the
     * timer's comma-separated days string stores.
     */
    protected CheckBox[] mDaysSwitches;

    protected LinearLayout mDays;
    protected ImageView mPrime;

    protected TextView mOptPSTitle;
    protected TextView mOptPSDescription;
    protected LinearLayout mOptPSLayout;

    protected TextView mOptBLTitle;
    protected TextView mOptBLDescription;
    protected LinearLayout mOptBLLayout;
    protected TextView mOptWifiTitle;
    protected TextView mOptWifiDescription;
    protected LinearLayout mOptWifiLayout;
    protected CheckBox mOptWifiCheck;
    protected CheckBox mOptStartOnTimeCheck;

    protected List<TimerSetting> mSettings;

    /**
     * Attached to the day boxes only when prime is enabled, and only after setTimerDetails has
     * applied the stored days, so filling the boxes does not save anything.
     */
    protected CompoundButton.OnCheckedChangeListener mOnCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

            // Scans all seven boxes after the change to see whether any day is still selected.
            boolean atLeastOne = false;
            if (mDaysSwitches != null) {
                for (final CheckBox cb : mDaysSwitches) {
                    if (cb.isChecked()) {
                        atLeastOne = true;
                        break;
                    }
                }
            }

            // If the user unchecked the last selected day, that box is checked again, so a timer
            // always keeps at least one day.
            if (!atLeastOne) {
                Toast.makeText(getActivity(), getResources().getString(R.string.at_least_one_day), Toast.LENGTH_LONG).show();
                // The listener is removed before setChecked(true) and restored afterwards, so
                // restoring the box does not run this callback a second time.
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(true);
                buttonView.setOnCheckedChangeListener(mOnCheckedListener);
            }

            ((ScreensaverTimer)mTimer).setDays(getSelectedDays());
            // Runs in both cases; after a restored box the days string is the same set as before
            // the tap.
            mTimerManager.updateDataStore();
            TimerService.updateService(getActivity());
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The action bar is set up only when mShowAsDetailFragment is false.
        if (!mShowAsDetailFragment) setActionbar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timer_screensaver, container, false);
        mSelectSlideshowSpinner = (Spinner) v.findViewById(R.id.selectSlideshow);
        // Options are loaded through the application context, which is cast to PhotoApp; the
        // adapter's own getView and getDropDownView choose the row layouts.
        SlideshowAdapter slideshowAdapter = new SlideshowAdapter(getActivity(), R.layout.spinner_item_screensaver_timer, ScreensaverTimer.getOptions((PhotoApp) getActivity().getApplicationContext()));
        mSelectSlideshowSpinner.setAdapter(slideshowAdapter);

        mStartSelection = (TextView) v.findViewById(R.id.startTimeSelection);
        mEndSelection = (TextView) v.findViewById(R.id.endTimeSelection);
        // The ids are stored in Sunday-to-Saturday order so that array positions match the day
        // indexes written by getSelectedDays and read by setTimerDetails.
        mDaysSwitches = new CheckBox[7];
        mDaysSwitches[0] = (CheckBox) v.findViewById(R.id.switchSun);
        mDaysSwitches[1] = (CheckBox) v.findViewById(R.id.switchMon);
        mDaysSwitches[2] = (CheckBox) v.findViewById(R.id.switchTue);
        mDaysSwitches[3] = (CheckBox) v.findViewById(R.id.switchWed);
        mDaysSwitches[4] = (CheckBox) v.findViewById(R.id.switchThu);
        mDaysSwitches[5] = (CheckBox) v.findViewById(R.id.switchFri);
        mDaysSwitches[6] = (CheckBox) v.findViewById(R.id.switchSat);
        mDays = (LinearLayout) v.findViewById(R.id.days);
        mPrime = (ImageView) v.findViewById(R.id.primeTag);

        mOptPSTitle = (TextView) v.findViewById(R.id.optPSTitle);
        mOptPSDescription = (TextView) v.findViewById(R.id.optPSDescription);
        mOptPSLayout = (LinearLayout) v.findViewById(R.id.optPSLayout);

        mOptBLTitle = (TextView) v.findViewById(R.id.optBLTitle);
        mOptBLDescription = (TextView) v.findViewById(R.id.optBLDescription);
        mOptBLLayout = (LinearLayout) v.findViewById(R.id.optBLLayout);

        mOptWifiTitle = (TextView) v.findViewById(R.id.optWifiTitle);
        mOptWifiDescription = (TextView) v.findViewById(R.id.optWifiDescription);
        mOptWifiLayout = (LinearLayout) v.findViewById(R.id.optWifiLayout);
        mOptWifiCheck = (CheckBox) v.findViewById(R.id.optWifiCheck);
        mOptStartOnTimeCheck = (CheckBox) v.findViewById(R.id.optStartOnTimeCheck);

        mSelectSlideshowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                ((ScreensaverTimer)mTimer).setSlidshow((Slideshow) adapter.getItemAtPosition(position));
                mTimerManager.updateDataStore();
            }

            @Override public void onNothingSelected(AdapterView<?> arg0) {}
        });

        mStartSelection.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {setStartTime();}
        });

        mEndSelection.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {setEndTime();}
        });

        mOptPSLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPowerSourceDialog();
            }
        });

        mOptBLLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBatteryLevelDialog();
            }
        });

        // Tapping anywhere on the Wi-Fi row toggles the checkbox, and the checkbox listener below
        // does the saving.
        mOptWifiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOptWifiCheck.setChecked(!mOptWifiCheck.isChecked());
            }
        });

        mOptWifiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Written straight to preferences; this value is not part of the timer and is not
                // passed to updateDataStore.
                DayFramePrefsUtil.setUseOnlyWifiPref(getActivity(), isChecked);
            }
        });

        mOptStartOnTimeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Ignores the change while there is no timer; otherwise it only sets the flag on
                // the timer object.
                if (mTimer == null) return;
                ((ScreensaverTimer) mTimer).setStartOnTime(isChecked);
            }
        });

        // Views stay empty when no timer is set; setTimerDetails needs every field above to be
        // bound already.
        if (mTimer != null) setTimerDetails();
        return v;
    }

    /**
     * The three preference-backed labels are read again on each resume, so values changed outside
     * this screen show up.
     */
    @Override
    public void onResume() {
        super.onResume();

        setPowerSourceTitle();
        setBatteryLevelTitle();
        setWifiState();
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();

        // The ScrollView is looked up through the activity, so this works only while this
        // fragment's layout is attached to the activity.
        ScrollView sv = (ScrollView) getActivity().findViewById(R.id.fragmentTimerScreensaver);
        sv.smoothScrollTo(0, 0);
    }

    /**
     * Collects the indexes of checked boxes and joins them with commas, e.g. Sunday, Wednesday and
     * Saturday checked gives "0,3,6"; with no box checked the result is an empty string.
     */
    protected String getSelectedDays(){
        List days = new ArrayList();
        for (int i = 0 ; i < mDaysSwitches.length ; ++i){
            if (mDaysSwitches[i].isChecked()){
                days.add(i);
            }
        }
        return TextUtils.join(",", days.toArray());
    }

    /**
     * Finds the stored preference among the value strings and shows the label at the same index,
     * so both arrays must list their entries in the same order; with no match the title is left as
     * it was.
     */
    protected void setBatteryLevelTitle() {
        final String[] valuesArr = getResources().getStringArray(R.array.min_battery_level_array_values);
        for (int i=0; i<valuesArr.length; i++) {
            if (valuesArr[i].equals(DayFramePrefsUtil.getMinBatteryLevelPref(getActivity()))) {
                final String[] stringArr = getResources().getStringArray(R.array.min_battery_level_array);
                mOptBLTitle.setText(stringArr[i]);
                break;
            }
        }
    }

    /**
     * Opens a 12-hour picker prefilled from the timer's end time, which DateTimeUtil splits into
     * {hour, minute}.
     */
    protected void setEndTime() {
        int[] hours = DateTimeUtil.getHoursAndMinutes(((ScreensaverTimer)mTimer).getEndTime());
        int hour = hours[0];
        int minute = hours[1];

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Clears the reference to the open dialog once the picker has delivered its
                // result.
                mCurrDialog = null;
                ((ScreensaverTimer)mTimer).setEndTime(hour + ":" + minute);
                // Must follow setEndTime, because the label is built by reading the end time back
                // from the timer.
                updateEndTimeForNextDay();
                ((ScreensaverTimer)mTimer).initTimerState();
                // The timer state is re-initialised before saving so that the stored data and the
                // service update see the new schedule.
                mTimerManager.updateDataStore();
                TimerService.updateService(getActivity());
            }
        }, hour, minute, false);
        showAlertDialog(timePickerDialog);
    }

    /**
     * Same index lookup as setBatteryLevelTitle, using the power-source value and label arrays.
     */
    protected void setPowerSourceTitle() {
        final String[] valuesArr = getResources().getStringArray(R.array.min_power_source_array_values);
        for (int i=0; i<valuesArr.length; i++) {
            if (valuesArr[i].equals(DayFramePrefsUtil.getMinPowerSourcePref(getActivity()))) {
                final String[] stringArr = getResources().getStringArray(R.array.min_power_source_array);
                mOptPSTitle.setText(stringArr[i]);
                break;
            }
        }
    }

    /**
     * Like setEndTime, but the start label is set here directly from the picked hour and minute.
     */
    protected void setStartTime() {
        int[] hours = DateTimeUtil.getHoursAndMinutes(((ScreensaverTimer)mTimer).getStartTime());
        int hour = hours[0];
        int minute = hours[1];

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                mCurrDialog = null;
                ((ScreensaverTimer)mTimer).setStartTime(hour + ":" + minute);
                mStartSelection.setText(DateTimeUtil.getDefaultTimeString(getActivity(), hour, minute));
                // The end label is rebuilt too, because its next-day suffix comes from
                // isFollowingOnNextDay, which is read again after the start time changes.
                updateEndTimeForNextDay();
                ((ScreensaverTimer)mTimer).initTimerState();
                mTimerManager.updateDataStore();
                TimerService.updateService(getActivity());
            }
        }, hour, minute, false);
        showAlertDialog(timePickerDialog);
    }

    /**
     * Copies the timer into the views: slideshow position, both time labels, the start-on-time box
     * and the checked days, then sets up the days row according to prime.
     */
    protected void setTimerDetails() {
        int index = ScreensaverTimer.getSlideshowIndex(((ScreensaverTimer)mTimer).getSlideshow());
        mSelectSlideshowSpinner.setSelection(index);
        // The stored time is saved as "hour:minute" without zero padding (7:05 is saved as "7:5"),
        // and DateTimeUtil formats it for display.
        mStartSelection.setText(DateTimeUtil.getDefaultTimeString(getActivity(), ((ScreensaverTimer)mTimer).getStartTime()));
        updateEndTimeForNextDay();

        mOptStartOnTimeCheck.setChecked(((ScreensaverTimer)mTimer).isStartOnTime());

        // An empty days string gives an empty array, so no box is checked; each entry has to be an
        // index from 0 to 6, or the array lookup below throws.
        String[] daysArr = TextUtils.split(((ScreensaverTimer)mTimer).getDays(), ",");
        if (daysArr != null){
            for (String dayStr : daysArr){
                mDaysSwitches[Integer.parseInt(dayStr)].setChecked(true);
            }
        }

        // With prime enabled the boxes get the at-least-one-day listener; otherwise they stay
        // read-only and the prime tag is shown.
        if (DayFrameUtil.isPrimeEnabled(getActivity().getApplicationContext())){
            for (final CheckBox cb : mDaysSwitches) {
                cb.setOnCheckedChangeListener(mOnCheckedListener);
            }
        }else {
            mPrime.setVisibility(View.VISIBLE);

            for (final CheckBox cb : mDaysSwitches) {
                cb.setEnabled(false);
                // View.setAlpha exists only from Honeycomb on, so older devices show the disabled
                // boxes without fading.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) cb.setAlpha((float) 0.25);
            }

            // The boxes are disabled, so taps on the days row reach this listener, which opens the
            // prime alert tagged with CoreDetailFragment.TAG plus "-days".
            mDays.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    DayFrameUtil.onPrimeAlertClick(getActivity(), CoreDetailFragment.TAG + "-days", getDfActivity().getIAPHelper());
                }
            });
        }
    }

    protected void setWifiState() {
        mOptWifiCheck.setChecked(DayFramePrefsUtil.getUseOnlyWifiPref(getActivity()));
    }

    /**
     * Preselects the entry whose value equals the stored preference; -1 leaves no item checked
     * when nothing matches.
     */
    protected void showBatteryLevelDialog() {
        final String[] entries = getResources().getStringArray(R.array.min_battery_level_array);
        final String[] entryValues = getResources().getStringArray(R.array.min_battery_level_array_values);

        int curValueIndex = -1;
        for (int i=0; i<entryValues.length; i++) {
            if (entryValues[i].equals(DayFramePrefsUtil.getMinBatteryLevelPref(getActivity()))) {
                curValueIndex = i;
                break;
            }
        }

        final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(getString(R.string.min_battery_level_title))
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .setSingleChoiceItems(entries, curValueIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Choosing an item closes the dialog at once, with no confirm step; Cancel
                        // only closes it.
                        dialog.dismiss();
                        mCurrDialog = null;

                        // Entries and values are parallel arrays, so the same position gives both
                        // the stored value and the visible label.
                        final String checkedValue = entryValues[which];
                        final String title = entries[which];
                        L.d("selected value: %s", checkedValue);
                        DayFramePrefsUtil.setMinBatteryLevelPref(getActivity(), checkedValue);
                        mOptBLTitle.setText(title);
                    }
                });
        showAlertDialog(ab);
    }

    /**
     * Same flow as showBatteryLevelDialog, using the power-source arrays and preference.
     */
    protected void showPowerSourceDialog() {
        final String[] entries = getResources().getStringArray(R.array.min_power_source_array);
        final String[] entryValues = getResources().getStringArray(R.array.min_power_source_array_values);

        int curValueIndex = -1;
        for (int i=0; i<entryValues.length; i++) {
            if (entryValues[i].equals(DayFramePrefsUtil.getMinPowerSourcePref(getActivity()))) {
                curValueIndex = i;
                break;
            }
        }

        final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(getString(R.string.min_power_source_title))
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(true)
            .setSingleChoiceItems(entries, curValueIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mCurrDialog = null;

                    final String checkedValue = entryValues[which];
                    final String title = entries[which];
                    L.d("selected value: %s", checkedValue);
                    DayFramePrefsUtil.setMinPowerSourcePref(getActivity(), checkedValue);
                    mOptPSTitle.setText(title);
                }
        });
        showAlertDialog(ab);
    }

    /**
     * Formats the timer's end time and appends the next-day string when isFollowingOnNextDay is
     * true, e.g. a start at 22:00 and an end at 6:00 may read "6:00 AM" plus that suffix.
     */
    protected void updateEndTimeForNextDay() {
        String endTime = DateTimeUtil.getDefaultTimeString(getActivity(), ((ScreensaverTimer)mTimer).getEndTime());
        if (((ScreensaverTimer)mTimer).isFollowingOnNextDay()) endTime += " " + getString(R.string.next_day);
        mEndSelection.setText(endTime);
    }

    /**
     * Shows each Slideshow by name in the closed spinner, and with its icon and name in the
     * drop-down list.
     */
    public class SlideshowAdapter extends ArrayAdapter<Slideshow> {
        /**
         * Field initialisers run after the ArrayAdapter constructor, so getContext already returns
         * the context passed in.
         */
        protected LayoutInflater mInflater = LayoutInflater.from(getContext());

        public SlideshowAdapter(Context context, int textViewResourceId, List<Slideshow> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; only a missing one is inflated, and without a
            // parent.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.spinner_item_simple_font, null);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView name = (TextView) convertView.findViewById(R.id.text);
            icon.setImageResource(getItem(position).getImageResourceID(getActivity()));
            name.setText(getItem(position).getName(getActivity()));
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner uses the screensaver item layout and sets only the text view,
            // with no icon.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.spinner_item_screensaver_timer, null);
            }
            TextView label = (TextView) convertView.findViewById(R.id.text);
            label.setText(getItem(position).getName(getActivity()));
            return convertView;
        }
    }
}
