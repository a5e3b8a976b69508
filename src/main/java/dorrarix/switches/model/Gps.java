package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import dorrarix.switches.R;
import dorrarix.switches.SwitchManager;

/**
 * GPS switch. State is whether the GPS location provider is enabled. Apps cannot switch GPS
 * themselves, so toggling opens the system location settings.
 */
public class Gps extends SwitchModel {

	public static final String ID = "gps";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_GPS";
	public static final String STATE_CHANGED = "dorrarix.switches.GPS_STATE_CHANGED";

	/**
	 * Label shown with on/off; the name is the same in every language.
	 */
	public static final String LABEL = "GPS";

	/**
	 * Cached state shared by every instance; null forces a fresh read.
	 */
	public static Integer mState = null;

	@Override
	public int getState(Context ctx, boolean refresh) {
		// The cache is static and shared, so after PROVIDERS_CHANGED callers must pass refresh to
		// see the new value.
		if (refresh || mState == null) {
			mState = getGpsState(ctx);
		}
		// mState cannot be null here, because it was either just read or already set, so unboxing
		// is safe from null.
		return mState;
	}

	/**
	 * @return 1 when the GPS provider is enabled, -1 when not, -2 when there is no location
	 *         service
	 */
	protected static int getGpsState(Context ctx) {
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return -2;
		}
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : -1;
	}

	@Override
	public boolean toggle(Context ctx) {
		try {
			Intent intent = SwitchManager.getNewIntent();
			intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			ctx.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The state only changes once the user switches GPS in the settings; PROVIDERS_CHANGED
		// then announces it.
		return false;
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		// Any state but 1, including -2, is shown as off.
		return state == 1 ? LABEL + " " + ctx.getString(R.string.on) : LABEL + " " + ctx.getString(R.string.off);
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
