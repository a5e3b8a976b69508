/*
 * Shows two image-duration settings, one for the slideshow and one stored through
 * getChromecastImageDurationPref, as rows that each open a single-choice dialog under a title
 * naming the current choice. Stored durations are integers; the fragment maps them to positions in
 * image_duration_array_values, and the same position picks a label from the parallel
 * image_duration_array for the dialog items and the titles. onActivityCreated wires the rows and
 * then calls updateValues, and each dialog choice writes its preference and calls updateValues
 * again. The second row is dimmed and sent to DayFrameUtil.onPrimeAlertClick when
 * DayFrameUtil.isPrimeEnabled is false.
 */
package dorrarix.dayframe.fragments.preferences;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreDetailFragment;
import dorrarix.dayframe.util.DayFrameUtil;

public class PlaybackPrefs extends PrefsCoreDetailFragment {

    public PlaybackPrefs(boolean split) {
        super(split);
    }

    public PlaybackPrefs() {
        super(false);
    }

    /**
     * Finds the stored duration in image_duration_array_values by parsing each entry as an integer
     * and comparing; for example, with values 5, 10 and 20 and a stored duration of 10, the result
     * is 1. The index serves as the preselected item in the dialog and as the label position in
     * updateValues.
     */
    protected int getChromecastDurationPrefValue()
    {
        int duration = DayFramePrefsUtil.getChromecastImageDurationPref(getActivity());

        String[] chromecastDurationValues = getResources().getStringArray(R.array.image_duration_array_values);
        // Falls through to the array length when no entry matches
        int value = chromecastDurationValues.length;
        for (int i=0; i<chromecastDurationValues.length; i++) {
            if (duration == Integer.parseInt(chromecastDurationValues[i]))
            {
                value = i;
                break;
            }
        }

        return value;
    }

    /**
     * Same lookup as getChromecastDurationPrefValue, but for the slideshow duration; both read the
     * same values array, so both settings offer one list of choices.
     */
    protected int getSlideshowDurationPrefValue()
    {
        int duration = DayFramePrefsUtil.getSlideshowImageDurationPref(getActivity());

        String[] slideshowDurationValues = getResources().getStringArray(R.array.image_duration_array_values);
        // Falls through to the array length when no entry matches
        int value = slideshowDurationValues.length;
        for (int i=0; i<slideshowDurationValues.length; i++) {
            if (duration == Integer.parseInt(slideshowDurationValues[i]))
            {
                value = i;
                break;
            }
        }

        return value;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view exists by now because onCreateView inflated fragment_prefs_playback; every
        // lookup here goes through getView().
        LinearLayout displayImageDurationLayout = (LinearLayout)getView().findViewById(R.id.imageDuration);
        displayImageDurationLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
                showImageDurationDialog();
            }
        });

        LinearLayout chromecastDurationLayout = (LinearLayout)getView().findViewById(R.id.chromecastImageDuration);
        ImageView primeTagImage = (ImageView)getView().findViewById(R.id.chromecastPrimeTag);
        // The check is made only here, so the row's look and click target are fixed until
        // onActivityCreated runs again.
        if (DayFrameUtil.isPrimeEnabled(getActivity()))
        {
            primeTagImage.setVisibility(View.GONE);
            setLayoutEnabled(chromecastDurationLayout, true);
            chromecastDurationLayout.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view)
                {
                    showChromecastImageDurationDialog();
                }
            });
        }
        else
        {
            primeTagImage.setVisibility(View.VISIBLE);
            setLayoutEnabled(chromecastDurationLayout, false);
            chromecastDurationLayout.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view)
                {
                    // The tag passed along is CoreDetailFragment.TAG plus a fixed suffix, together
                    // with the activity's IAP helper.
                    DayFrameUtil.onPrimeAlertClick(getActivity(), CoreDetailFragment.TAG + "-timersPrimeTag", getDfActivity().getIAPHelper());
                }
            });
        }

        // Fills both titles once the handlers are set; it must run after the view is inflated
        // because updateValues looks its views up through getView().
        updateValues();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prefs_playback, container, false);

        return view;
    }

    protected void showChromecastImageDurationDialog()
    {
        // The dialog lists image_duration_array and preselects the current index; which is the
        // tapped position, mapped back through the values array to the integer that is stored.
        showDialog(R.string.image_duration, getResources().getStringArray(R.array.image_duration_array), getChromecastDurationPrefValue(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Relies on image_duration_array and image_duration_array_values having
                        // entries in the same order, so position which in one matches position
                        // which in the other.
                        int duration = Integer.valueOf(getResources().getStringArray(R.array.image_duration_array_values)[which]);
                        DayFramePrefsUtil.setChromecastImageDurationPref(getActivity(), duration);
                        updateValues();
                        dialog.dismiss();
                    }
                });
    }

    protected void showImageDurationDialog()
    {
        showDialog(R.string.image_duration, getResources().getStringArray(R.array.image_duration_array), getSlideshowDurationPrefValue(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int duration = Integer.valueOf(getResources().getStringArray(R.array.image_duration_array_values)[which]);
                        DayFramePrefsUtil.setImageDurationPref(getActivity(), duration);
                        updateValues();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Re-reads both preferences on each call instead of caching them, so it can follow any write;
     * both titles take labels from the same array.
     */
    protected void updateValues() {
        TextView imgDurationInfo = (TextView)getView().findViewById(R.id.imageDurationTitle);
        String[] str = getResources().getStringArray(R.array.image_duration_array);
        imgDurationInfo.setText(str[getSlideshowDurationPrefValue()]);

        TextView chromecastImgDurationInfo = (TextView)getView().findViewById(R.id.chromecastImageDurationTitle);
        chromecastImgDurationInfo.setText(str[getChromecastDurationPrefValue()]);
    }

}
