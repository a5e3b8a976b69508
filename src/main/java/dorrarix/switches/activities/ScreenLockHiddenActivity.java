/*
 * Locks the screen through DevicePolicyManager when this app's device-admin component is active,
 * and otherwise asks the user once to enable it. onCreate tries to lock straight away. onResume
 * locks if admin is now active, opens the add-admin screen on the first visit, and finishes on a
 * later visit if access was asked for and not granted.
 */
package dorrarix.switches.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dorrarix.dayframe.helper.DayframeDeviceAdministrator;
import dorrarix.switches.R;

public class ScreenLockHiddenActivity extends Activity {

	DevicePolicyManager mDevicePolicyManager;
    ComponentName mPolicyAdmin;
    /**
     * Marks that the add-admin screen was already shown, so returning from it without granting
     * access closes the activity instead of asking again.
     */
    boolean mAskedForAccess;
    
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mPolicyAdmin = new ComponentName(this, DayframeDeviceAdministrator.class);
		lockscreen();
		mAskedForAccess = false;
	}
	
	private void lockscreen()
	{
		if (isActiveAdmin()) {
			mDevicePolicyManager.lockNow();
			// The activity finishes 500 ms after locking, from a background thread.
			finishActivity();
		}
	}
	
    private boolean isActiveAdmin() {
        return mDevicePolicyManager.isAdminActive(mPolicyAdmin);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (isActiveAdmin())
            lockscreen();
        else if (!mAskedForAccess) {
        	Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mPolicyAdmin);
            // The explanation text is shown on the system's add-admin screen.
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.device_admin_warning));
            startActivity(intent);
            mAskedForAccess = true;
        }
        else {
        	// Access was already asked for and not granted, so close
        	finish();
        }
    }

	private void finishActivity()
	{
		final Activity activity = this;
   	 Thread t = new Thread() {
   		 public void run() {
   			try {
   				sleep(500);
   			} catch (InterruptedException e) {
   			}
				activity.finish();
   		 }
   	};
		t.start();
	}
}
