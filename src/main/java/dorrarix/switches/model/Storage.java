/*
 * Shows the space on the internal data partition as a stateless switch, reusing the StatFs and
 * formatting helpers of SdCard on the data directory. toggle opens the internal storage settings
 * screen, and getState always returns -1.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

public class Storage extends SwitchModel {
	public static final String ID = "storage";
	
	public static final String STATE_CHANGED = "dorrarix.switches.UPDATE_TIME";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_STORAGE";
	
	@Override
	public int getState(Context context, boolean actual) {
		return -1;
	}

	@Override
	public boolean toggle(Context context) {
		openInternalStorageSetting(context);
		return true;
	}

	@Override
	public String getSwitchValueText(Context context, int state) {
		return getInternalStorageTitle();
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}
	
	public static void openInternalStorageSetting(Context context) {
		Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static String getInternalStorageTitle() {
		String title = "";
		// Free space comes first and total size second, on two lines, for example 2.50GB over
		// 16.00GB. Unlike the memory card label, there is no mount or slot check before the data
		// directory is measured.
		title += SdCard.getAvailableMemorySize(Environment.getDataDirectory()) + "\n" + SdCard.getMemorySize(Environment.getDataDirectory());
		return title;
	}
	
}
