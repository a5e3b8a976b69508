package dorrarix.dayframe.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.dialogs.PrimeAlertDialog;
import dorrarix.dayframe.global.DefaultStreamsManager;
import dorrarix.dayframe.helper.DayframeIAPHelper;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.datastores.PrimeDataStore;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.services.TimerService;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.io.File;
import java.util.List;

/**
 * Checks of the user's slideshow preferences against the device's state, plus helpers for dialogs,
 * folders, feedback and default streams.
 */
public class DayFrameUtil {
	public static final String FEEDBACK_EMAIL = "support@vendor.example";

	/**
	 * Prime is on only when the purchase (billing) or the licence (licence check) that
	 * PrimeDataStore records says so.
	 */
	public static boolean isPrimeEnabled(Context context) {
		PrimeDataStore dataStore = new PrimeDataStore(context);
		// Either flag alone is enough.
		return dataStore.isPrimeUpgraded() || dataStore.isPrimeLicensed();
	}

	/**
	 * Shows the prompt to upgrade to prime; the tag says where it was opened from.
	 */
	public static void onPrimeAlertClick(Context context, String tag, DayframeIAPHelper iapHelper) {
		new PrimeAlertDialog(context, tag, iapHelper).show();
	}

	/**
	 * Shows the dialog unless the activity is finishing, and returns it.
	 */
	public static Dialog showDialog(Activity activity, Dialog dialog) {
		// A dialog shown on a finishing activity fails. It is returned either way, so the caller
		// can still dismiss it.
		if (activity != null && !activity.isFinishing() && dialog != null) {
			try {
				dialog.show();
			} catch (Exception e) {
				ExceptionLogger.log(e);
			}
		}
		return dialog;
	}

	public static Dialog showDialog(Activity activity, AlertDialog.Builder builder) {
		// builder must not be null; create is called on it directly.
		return showDialog(activity, builder.create());
	}

	/**
	 * The "minPowerSourcePref": "charge" needs a charger (or dock), "usb" also takes USB, and any
	 * other value takes the battery.
	 */
	public static boolean isMinPowerSourceAvailable(Context context) {
		String minPowerSource = DayFramePrefsUtil.getMinPowerSourcePref(context);
		// Wireless charging and a dock count as a charger.
		boolean charger = Util.isChargingByCharger(context) || Util.isChargingByWireless(context) || Util.isDocked(context);
		if ("charge".equals(minPowerSource)) {
			return charger;
		} else if ("usb".equals(minPowerSource)) {
			return charger || Util.isChargingByUSB(context);
		}
		// Any other value, including null, sets no power requirement.
		return true;
	}

	/**
	 * The battery is at least at the "minBatteryLevelPref" percentage (0 means no minimum).
	 */
	public static boolean isMinBatteryLevelOk(Context context) {
		// A value that can't be parsed, null included, is logged and counts as 0, meaning no
		// minimum.
		int minBatteryLevel = 0;
		try {
			minBatteryLevel = Integer.parseInt(DayFramePrefsUtil.getMinBatteryLevelPref(context));
		} catch (NumberFormatException e) {
			ExceptionLogger.log(e);
		}
		return Util.getBatteryLevelInPercentage(context) >= minBatteryLevel;
	}

	/**
	 * With "use only wifi" set, wifi must be connected.
	 */
	public static boolean isWifiStateOk(Context context) {
		if (!DayFramePrefsUtil.getUseOnlyWifiPref(context)) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no ConnectivityManager or no wifi info, wifi counts as not connected.
		NetworkInfo wifi = cm != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		return wifi != null && wifi.isConnected();
	}

	/**
	 * With the proximity slideshow set, nothing may cover the proximity sensor; without a sensor
	 * or a reading yet, this is true.
	 */
	public static boolean isProximityStateOK(Context context) {
		if (!DayFramePrefsUtil.getProximitySlideshowPref(context) || !Util.isProximitySensorAvailable(context)) {
			return true;
		}
		// The check passes until TimerService has both readings.
		if (!TimerService.isProximityDistanceValueSet() || !TimerService.isProximityMaxDistanceValueSet()) {
			return true;
		}
		// The sensor is clear when the distance reads its maximum. Any nearer reading means
		// something covers it.
		return TimerService.getProximityDistanceValue() >= TimerService.getProximityMaxDistanceValue();
	}

	/**
	 * The shared Pictures folder, or null when external storage is not mounted.
	 */
	public static File getExternalPictureFolder(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The folder is not created here and may not exist yet.
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}
		return null;
	}

	public static File getInternalPictureFolder(Context context) {
		// An app-private folder under getFilesDir, also not created here.
		return new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
	}

	public static void sendFeedback(Context context) {
		sendFeedback(context, null);
	}

	/**
	 * Opens an email to support; the subject names the app, its version and, when given, where
	 * the feedback comes from.
	 */
	public static void sendFeedback(Context context, String source) {
		String subject = context.getString(R.string.app_name) + " " + Util.getAppVersionStringLong(context);
		if (source != null) {
			subject += " (" + source + ")";
		}
		// Two blank lines come first so the user writes above the device and Android version.
		String body = "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_EMAIL));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			// Failures, such as no app handling mailto, are logged and nothing is opened.
			context.startActivity(intent);
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
	}

	/**
	 * Adds the source's default streams to the photostreams playlist once the user has signed in
	 * to it, and loads them. Streams already there are left as they are.
	 */
	public static void loadDefaultStreams(PhotoApp app, PhotoSource source) {
		List<Photostream> streams = new DefaultStreamsManager().getAuthStreams(app, source);
		// Null means there is nothing to add for this source.
		if (streams == null) {
			return;
		}
		PlaylistManager playlistManager = PlaylistManager.getInstance(app);
		List<Photostream> current = playlistManager.getPhotostreamsPlaylist().getStreams();
		for (Photostream stream : streams) {
			// contains relies on Photostream.equals. Streams already in the playlist are neither
			// added again nor reloaded.
			if (stream != null && !current.contains(stream)) {
				L.d("stream: %s", stream.getId());
				playlistManager.addStream(stream);
				playlistManager.load(stream);
			}
		}
	}
}
