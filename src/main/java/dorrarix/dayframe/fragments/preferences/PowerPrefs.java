/*
 * Shows power-related settings: a minimum power source and a minimum battery level, each chosen
 * from a dialog, plus check boxes for Wi-Fi-only use and a proximity-driven slideshow. The string
 * preferences are mapped to positions in resource value arrays, and those positions pick labels
 * from parallel label arrays for the dialogs and the row titles. All wiring happens in
 * onActivityCreated, after onCreateView has inflated fragment_prefs_battery. Every handler writes
 * through DayFramePrefsUtil first and then updates the visible title or check box, so the screen
 * matches the stored value after a tap.
 */
package dorrarix.dayframe.fragments.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.util.Util;

public class PowerPrefs extends PrefsCoreDetailFragment {

    public PowerPrefs(boolean split) {
        super(split);
    }

    public PowerPrefs() {
        super(false);
    }

    /**
     * Turns the stored battery level into its label through the index from
     * getMinBatteryLevelPrefValue; the label and value arrays must share order and length.
     */
    protected String getMinBatteryLevelPrefTitle()
    {
        return getResources().getStringArray(R.array.min_battery_level_array)[getMinBatteryLevelPrefValue()];
    }

    /**
     * Matches the stored string against min_battery_level_array_values with equals, so the match
     * is exact and case-sensitive; with three values and a stored string equal to the second, the
     * result is 1.
     */
    protected int getMinBatteryLevelPrefValue()
    {
        String minLevelValue = DayFramePrefsUtil.getMinBatteryLevelPref(getActivity());

        String[] minLevelValues = getResources().getStringArray(R.array.min_battery_level_array_values);
        // Falls through to the array length when no entry matches
        int minLevel = minLevelValues.length;
        for (int i=0; i<minLevelValues.length; i++) {
            if (minLevelValue.equals(minLevelValues[i]))
            {
                minLevel = i;
                break;
            }
        }

        return minLevel;
    }

    /**
     * Label for the stored power source, picked by the index from getMinPowerSourcePrefValue.
     */
    protected String getMinPowerSourcePrefTitle()
    {
        return getResources().getStringArray(R.array.min_power_source_array)[getMinPowerSourcePrefValue()];
    }

    /**
     * Same exact-string lookup as getMinBatteryLevelPrefValue, over min_power_source_array_values.
     */
    protected int getMinPowerSourcePrefValue()
    {
        String powerSourceValue = DayFramePrefsUtil.getMinPowerSourcePref(getActivity());

        String[] minPowerSourceValues = getResources().getStringArray(R.array.min_power_source_array_values);
        // Falls through to the array length when no entry matches
        int powerSource = minPowerSourceValues.length;
        for (int i=0; i<minPowerSourceValues.length; i++) {
            if (powerSourceValue.equals(minPowerSourceValues[i]))
            {
                powerSource = i;
                break;
            }
        }

        return powerSource;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The options menu is offered only outside landscape;
        // PrefsCoreDetailFragment.onActivityCreated makes the same call with the same argument
        // just before.
        setHasOptionsMenu(!Util.isLandscape(getActivity()));

        // Declared final so the dialog listener below can rewrite the title after a choice.
        final TextView minPowerSourceTitle = (TextView)getView().findViewById(R.id.minPowerSourceTitle);
        // Title format is the setting name, a colon and a space, then the current label.
        minPowerSourceTitle.setText(getString(R.string.min_power_source_title) + ": " + getMinPowerSourcePrefTitle());



        LinearLayout minPowerSourceLayout = (LinearLayout)getView().findViewById(R.id.minPowerSource);
        minPowerSourceLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
                // The preselected index is read when the row is tapped, so the dialog reflects the
                // latest stored value rather than the one at setup.
                showDialog(R.string.min_power_source_title, getResources().getStringArray(R.array.min_power_source_array), getMinPowerSourcePrefValue(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Maps the tapped position back to the stored string through the
                                // values array that parallels the labels.
                                String level = getResources().getStringArray(R.array.min_power_source_array_values)[which];
                                DayFramePrefsUtil.setMinPowerSourcePref(getActivity(), level);
                                minPowerSourceTitle.setText(getString(R.string.min_power_source_title) + ": " + getMinPowerSourcePrefTitle());
                                dialog.dismiss();
                            }
                        });
            }
        });


        // Declared final for the same reason as minPowerSourceTitle: the dialog listener rewrites
        // it.
        final TextView minBatteryLevelTitle = (TextView)getView().findViewById(R.id.minBatteryLevelTitle);
        minBatteryLevelTitle.setText(getString(R.string.min_battery_level_title) + ": " + getMinBatteryLevelPrefTitle());

        LinearLayout minBatteryLevelLayout = (LinearLayout)getView().findViewById(R.id.minBatteryLevel);
        minBatteryLevelLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
                showDialog(R.string.min_battery_level_title, getResources().getStringArray(R.array.min_battery_level_array), getMinBatteryLevelPrefValue(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String level = getResources().getStringArray(R.array.min_battery_level_array_values)[which];
                                DayFramePrefsUtil.setMinBatteryLevelPref(getActivity(), level);
                                minBatteryLevelTitle.setText(getString(R.string.min_battery_level_title) + ": " + getMinBatteryLevelPrefTitle());
                                dialog.dismiss();
                            }
                        });
            }
        });

        LinearLayout wifiOnlyLayout = (LinearLayout)getView().findViewById(R.id.wifiOnly);
        final CheckBox wifiBox = (CheckBox)getView().findViewById(R.id.wifiOnlyCheck);
        // The box starts from the stored preference, not from any state saved in the layout.
        wifiBox.setChecked(DayFramePrefsUtil.getUseOnlyWifiPref(getActivity()));

        // A tap on the row flips whatever the box currently shows and saves the result.
        wifiOnlyLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
                setWifiCheck(wifiBox, !wifiBox.isChecked());
            }
        });
        // By the time this runs a tap on the box has already toggled it, so its new state is read
        // and saved, and setting it again leaves it unchanged.
        wifiBox.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
                boolean newState = wifiBox.isChecked();
                setWifiCheck(wifiBox, newState);
            }
        });

        LinearLayout proximitySlideshowLayout = (LinearLayout)getView().findViewById(R.id.proximitySlideshow);
        final CheckBox proximitySlideshowBox = (CheckBox)getView().findViewById(R.id.proximityCheck);
        // Without a sensor both the row and the box are hidden, yet the stored value is still
        // loaded and the handlers are still attached below.
        if (Util.isProximitySensorAvailable(getActivity()))
        {
            proximitySlideshowLayout.setVisibility(View.VISIBLE);
            proximitySlideshowBox.setVisibility(View.VISIBLE);
        }
        else
        {
            proximitySlideshowLayout.setVisibility(View.GONE);
            proximitySlideshowBox.setVisibility(View.GONE);
        }
        proximitySlideshowBox.setChecked(DayFramePrefsUtil.getProximitySlideshowPref(getActivity()));

        proximitySlideshowLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
                setProximitySlideshowCheck(proximitySlideshowBox, !proximitySlideshowBox.isChecked());
            }
        });
        proximitySlideshowBox.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
                boolean newState = proximitySlideshowBox.isChecked();
                setProximitySlideshowCheck(proximitySlideshowBox, newState);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prefs_battery, container, false);

        return view;
    }

    /**
     * Scrolls only if the inflated layout contains fragment_battery; otherwise only the inherited
     * scroll runs.
     */
    @Override
    public void scrollToTop ()
    {
        super.scrollToTop();

        ScrollView scrollView = (ScrollView)getView().findViewById(R.id.fragment_battery);
        if ( scrollView != null )
        {
            scrollView.smoothScrollTo(0,0);
        }
    }

    /**
     * The preference is written through the application context before the box is updated.
     */
    protected void setProximitySlideshowCheck(CheckBox box, boolean isChecked)
    {
        DayFramePrefsUtil.setProximitySlideshowPref(getActivity().getApplicationContext(), isChecked);
        box.setChecked(isChecked);
    }

    /**
     * Same write-then-update order as setProximitySlideshowCheck, for the Wi-Fi-only preference.
     */
    protected void setWifiCheck(CheckBox box, boolean isChecked)
    {
        Context appCtx = getActivity().getApplicationContext();
        DayFramePrefsUtil.setUseOnlyWifiPref(appCtx, isChecked);
        box.setChecked(isChecked);
    }
}
