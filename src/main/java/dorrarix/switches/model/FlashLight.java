/*
 * Controls the camera flash as a switch, with one lazily created flash object and a cached state
 * shared across instances through static fields. toggle reports the expected state at once, flips
 * the flash 100 ms later, and broadcasts a correction only if that flip fails.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.os.Handler;

import dorrarix.android.flashlight.FlashLightFactory;
import dorrarix.android.flashlight.IFlashLight;
import dorrarix.switches.R;
import dorrarix.util.Util;

public class FlashLight extends SwitchModel {

	public final static String STATE_CHANGED = "dorrarix.switches.FLASH_LIGHT_STATE_CHANGED";
	public final static String ID = "flashlight";
	public final static String TAG = "FlashLight";

	public final static String TOGGLE = "dorrarix.switches.TOGGLE_FLASH_LIGHT";

	protected static IFlashLight flash;
	protected static Boolean mState = null;

	@Override
	public int getState(Context ctx, boolean refresh) {
		// The refresh flag is not consulted: the hardware is queried only while mState is null,
		// and before the first toggle flash is null, so the result is off.
		if (mState == null) {
			mState = getFlashLightState(ctx);
		}
		return (mState == true) ? 1 : -1;
	}

	protected boolean getFlashLightState(Context ctx) {
		return flash != null ? flash.isOn() : false;
	}

	@Override
	public boolean toggle(final Context ctx) {

		try {

			if (flash == null) {
				flash = FlashLightFactory.getFlashLight(ctx);
			}

			if (flash != null) {

				// report the expected state right away; the actual toggle runs after a short delay
				mState = !flash.isOn();
				Util.announceIntent(ctx, STATE_CHANGED);

				// The no-argument Handler posts to the calling thread's Looper, so toggle must run
				// on a thread that has one.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						boolean result = flash.toggle();
						if (!result) {
							mState = flash.isOn();
							Util.announceIntent(ctx, STATE_CHANGED);
						}
					}
				}, 100);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// false is returned on every path, including when no flash is available.
		return false;
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		return (state == 1 ? new StringBuilder(ctx.getString(R.string.flashlight)).append(" ").append(ctx.getString(R.string.on)).toString() : new StringBuilder(ctx.getString(R.string.flashlight)).append(" ")
				.append(ctx.getString(R.string.off)).toString());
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
