/*
 * A placeholder switch for an empty slot. It reports state -1, does nothing when toggled, hides
 * both its icon and its background in the live view and in the widget, and returns empty text. Its
 * ID and its two intent action strings are exposed through getId, getToggleIntent and
 * getStateIntent, the same as any other switch model.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import dorrarix.util.WidgetComponentUtil;

public class Blank extends SwitchModel {
    
    public static final String ID = "blank";
    
    public static final String TOGGLE = "dorrarix.switches.TOGGLE_BLANK";
    public static final String STATE_CHANGED = "dorrarix.switches.BLANK_STATE_CHANGED";
    
    @Override
    public int getState(Context context, boolean force) {
        // The result is -1 regardless of force, because there is no underlying setting to read.
        return -1;
    }

    @Override
    public boolean toggle(Context context) {
        // Returns false and has no side effect.
        return false;
    }

    @Override
    public void setIcon(Context context, ImageView switchView, ImageView switchBgView, String themeName, int state, int brightness, int defaultBrightness) {
        // INVISIBLE rather than GONE keeps the slot's space in the layout, so neighbouring
        // switches do not shift.
        switchView.setVisibility(View.INVISIBLE);
        switchBgView.setVisibility(View.INVISIBLE);
    }

	@Override
	public void setWidgetButtonState(Context context, String pkgIndicatorName, String themeName, int state, RemoteViews rv, View view, int bgRid, int iconId, int indicatorId) {
		// turn off current icon and background icon
		WidgetComponentUtil.setViewVisibility(rv, view, iconId, View.INVISIBLE);
		// A non-zero indicatorId means the widget has a separate indicator view, which is hidden
		// in place of the background view bgRid. When it is 0, bgRid itself is hidden.
		if (indicatorId != 0) {
			WidgetComponentUtil.setViewVisibility(rv, view, indicatorId, View.INVISIBLE);
		} else {
			WidgetComponentUtil.setViewVisibility(rv, view, bgRid, View.INVISIBLE);
		}
	}

	@Override
	public String getSwitchValueText(Context paramContext, int state) {
		return "";
	}
	 
	@Override
	public String getSwitchShortText(Context context, int state) {
		return "";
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

}
