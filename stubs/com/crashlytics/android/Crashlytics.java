/*
 * Stand-in for Crashlytics (not served by any registry; it came only from Fabric's own
 * repository). It fronts a crash-report server, so nothing is sent anywhere: every message, key
 * and exception it is given is written to android.util.Log under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public Crashlytics() {
	}

	/**
	 * Real Crashlytics.log(String) only keeps the message for crash reports and does not write it
	 * to logcat.
	 */
	public static void log(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "Non-fatal exception", throwable);
	}

	public static void setInt(String key, int value) {
		Log.i(TAG, key + " = " + value);
	}

	public static void setString(String key, String value) {
		Log.i(TAG, key + " = " + value);
	}
}
