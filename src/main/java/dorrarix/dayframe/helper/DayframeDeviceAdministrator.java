package dorrarix.dayframe.helper;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import dorrarix.dayframe.R;
import dorrarix.util.L;

/**
 * DayFrame's device administrator: the receiver the system enables as device admin (it only asks
 * for the force-lock policy), and the helper that checks, requests, uses and removes that right,
 * so that timers and the slideshow can turn the screen off.
 */
public class DayframeDeviceAdministrator extends DeviceAdminReceiver {
	public static final String TAG = DayframeDeviceAdministrator.class.getSimpleName();

	protected Context mCtx;
	protected DevicePolicyManager mDevicePolicyManager;
	protected ComponentName mAdminComponent;

	/**
	 * Used by the system to deliver the device admin broadcasts.
	 */
	public DayframeDeviceAdministrator() {
		super();
	}

	/**
	 * Only instances built here have a policy manager. The no-argument instance the system makes
	 * cannot run the helper methods.
	 */
	public DayframeDeviceAdministrator(Context context) {
		super();
		mCtx = context;
		mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Names this receiver class, which isAdminActive, lockNow and removeActiveAdmin all refer
		// to.
		mAdminComponent = new ComponentName(context, DayframeDeviceAdministrator.class);
	}

	public boolean isDeviceAdminActive() {
		return mDevicePolicyManager.isAdminActive(mAdminComponent);
	}

	/**
	 * Turns the screen off and locks it; does nothing without device admin rights.
	 */
	public void lockDevice() {
		// lockNow throws a SecurityException unless this component is an active admin, hence the
		// check.
		if (isDeviceAdminActive()) {
			mDevicePolicyManager.lockNow();
		} else {
			L.w("can't lock device, device admin is not active");
		}
	}

	public void removeActiveAdmin(Activity activity) {
		if (isDeviceAdminActive()) {
			// Skipped when the admin is not active, so calling it twice is harmless.
			mDevicePolicyManager.removeActiveAdmin(mAdminComponent);
		}
	}

	/**
	 * Opens the system screen that asks the user to make DayFrame a device administrator.
	 */
	public void showDeviceAdminConfirmDialog(Activity activity) {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminComponent);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getResources().getString(R.string.device_admin_warning));
		// The result is not awaited. Call isDeviceAdminActive afterwards to learn whether the user
		// agreed.
		activity.startActivity(intent);
	}
}
