/*
 * Dialog for picking a timeout as hours and minutes on a 24-hour TimePicker, prefilled with the
 * last choice from SwitchesPrefUtil. Set saves the choice and, when it is longer than zero, passes
 * it to Timeout.setTimeoutDuration, while Cancel just closes. Both buttons share one onClick and
 * are told apart by view id.
 */
package dorrarix.switches.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import dorrarix.switches.R;
import dorrarix.switches.SwitchesPrefUtil;
import dorrarix.switches.model.Timeout;

public class DialogTimeout extends Activity implements View.OnClickListener {
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_timeout);
        setTitle(getString(R.string.timeout_summary));
        
        // set to whatever the user chose last
        TimePicker timePicker = (TimePicker)this.findViewById(R.id.timeout_timepicker);
        
        // 24-hour mode lets the hour field read as a plain 0–23 count of hours, with no AM/PM.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(SwitchesPrefUtil.getLastTimeoutHour(this));
        timePicker.setCurrentMinute(SwitchesPrefUtil.getLastTimeoutMinute(this));
        
        setButtonHandler();
    }

    private void setButtonHandler()
    {
        View setTimeoutButton = findViewById(R.id.setTimeoutButton);
        setTimeoutButton.setOnClickListener(this);
        
        View cancelTimeoutButton = findViewById(R.id.cancelTimeoutButton);
        cancelTimeoutButton.setOnClickListener(this);
    }
    
    //------------------------------------------------------------------
    // interface: onClickListener
    //------------------------------------------------------------------
    
	public void onClick(View v)
	{
		if (v.getId() == R.id.setTimeoutButton) {
            TimePicker timePicker = (TimePicker)this.findViewById(R.id.timeout_timepicker);
            
            int selectedHour = timePicker.getCurrentHour();
            int selectedMinute = timePicker.getCurrentMinute();
            
            // The choice is saved even when it is 0:00, so the picker reopens at 0:00 next time.
            SwitchesPrefUtil.saveTimeout(this, selectedHour, selectedMinute);
            
            // A zero duration is never passed on: 0 h 5 min goes to Timeout, but 0 h 0 min does
            // not.
            if (selectedHour > 0 || selectedMinute > 0) {
	            Timeout.setTimeoutDuration(this, selectedHour, selectedMinute);
            }
            
			finish();
		} else if (v.getId() == R.id.cancelTimeoutButton) {
			finish();
		}
	}
}
