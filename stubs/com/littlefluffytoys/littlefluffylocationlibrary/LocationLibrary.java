/*
 * Stand-in for Little Fluffy Location Library's LocationLibrary (not served by any registry). The
 * real library runs a background service that polls the device's location providers; this
 * stand-in has no device behind it, so start and stop only log that the service would start or
 * stop.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.util.Log;

public class LocationLibrary {
	private static final String TAG = "LocationLibrary";

	public static void start(Context context) {
		Log.d(TAG, "start");
	}

	public static void stop(Context context) {
		Log.d(TAG, "stop");
	}
}
