/*
 * Stand-in for Fabric (not served by any registry; it came only from Fabric's own repository): it
 * starts the kits it is given, here the Crashlytics stand-in, which needs no start-up, so it only
 * logs which kits were handed to it.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
	private static final String TAG = "Fabric";

	private Fabric() {
	}

	public static Fabric with(Context context, Object... kits) {
		for (Object kit : kits) {
			Log.i(TAG, "Initialized kit " + kit.getClass().getName());
		}
		// Each call gives a new Fabric, unlike the library's one shared instance.
		return new Fabric();
	}
}
