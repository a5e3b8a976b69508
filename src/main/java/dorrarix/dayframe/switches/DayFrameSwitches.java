/*
 * Builds the switch bar in the order the user saved in preferences. The stored id string is
 * deserialized, each id becomes a switch model, and the list and its length go to the base class
 * with a fixed alpha range and icon theme.
 */
package dorrarix.dayframe.switches;

import android.content.Context;
import android.view.View;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.switches.Switches;
import dorrarix.switches.SwitchesFactory;
import dorrarix.switches.SwitchesSerialization;
import dorrarix.switches.model.SwitchModel;

import java.util.ArrayList;
import java.util.List;

public class DayFrameSwitches extends Switches {
	public static int ALPHA_MAX = 0xFF;
	public static int ALPHA_MIN = 100;
	protected static int mNoOfSwitches = 6;
	protected static String ICON_THEME = "jb";
	
	public DayFrameSwitches(Context ctx, View view) {
		// Java evaluates arguments left to right, so getSwitches runs and updates mNoOfSwitches
		// before that field is read as the next argument.
		super(ctx, view, getSwitches(ctx), mNoOfSwitches, ICON_THEME, ALPHA_MAX, ALPHA_MIN);
	}
	
	public static List<SwitchModel> getSwitches(Context ctx) {
		List<SwitchModel> switches = new ArrayList<SwitchModel>();
		
		// find our order of icons
		String switchOrder = DayFramePrefsUtil.getSwitchesIdsPref(ctx);
		String[] switchIds = SwitchesSerialization
				.deserializeSwitchIds(switchOrder);
		
		// Static and shared by every instance, so the most recently built list sets the count.
		mNoOfSwitches = switchIds.length;
		
		// get an ordered list of switches
		for (String id : switchIds) {
			SwitchModel s = SwitchesFactory.getSwitch(id);
			switches.add(s);
		}
		
		return switches;
	}
}
