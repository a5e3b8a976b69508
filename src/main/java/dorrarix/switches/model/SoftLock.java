/*
 * A placeholder switch: its state is 0, toggle does nothing and returns false, its label is empty,
 * and its id and both intent actions are null.
 */
package dorrarix.switches.model;

import android.content.Context;

public class SoftLock extends SwitchModel {

	@Override
	public int getState(Context context, boolean actual) {
		return 0;
	}

	@Override
	public boolean toggle(Context context) {
		return false;
	}

	@Override
	public String getSwitchValueText(Context context, int state) {
		return "";
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public String getToggleIntent() {
		return null;
	}

	@Override
	public String getStateIntent() {
		return null;
	}
	
}
