package dorrarix.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dorrarix.photos.PhotoApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Static helpers shared by the apps: broadcasts, receivers, resources looked up by name, device
 * and app state, files and images, and small UI chores.
 */
public class Util {

	/*
	 * Intents / broadcasts
	 */

	public static void announceIntent(Context ctx, String action) {
		announceIntent(ctx, new Intent(action));
	}

	public static void announceIntent(Context ctx, Intent intent) {
		ctx.sendBroadcast(intent);
	}

	/**
	 * Sends the broadcast after delayMs, from the main thread.
	 */
	public static void announceIntent(final Context ctx, final String action, int delayMs) {
		// Each call makes a new main-looper handler, so the broadcast goes out from the main
		// thread whatever thread calls. ctx is held until it does, and nothing cancels it.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				announceIntent(ctx, action);
			}
		}, delayMs);
	}

	/**
	 * Sends the broadcast through the alarm manager right away; a pending one for the same action
	 * is replaced.
	 */
	public static void announceAlarmIntent(Context ctx, String action) {
		announceAlarmIntent(ctx, action, 0L);
	}

	/**
	 * Sends the broadcast through the alarm manager after delayMs; a pending one for the same
	 * action is replaced.
	 */
	public static void announceAlarmIntent(Context ctx, String action, long delayMs) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and an intent holding only the action make one PendingIntent per action.
		// Setting an alarm with the same PendingIntent replaces any alarm already set for it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(action),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// ELAPSED_REALTIME ignores wall-clock changes and doesn't wake the device; an alarm due
		// while asleep goes off at the next wake.
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs, pendingIntent);
	}

	public static void cancelAlarmIntent(Context ctx, String action) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(action),
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
		// The PendingIntent itself is cancelled too, not only the alarm.
		pendingIntent.cancel();
	}

	/**
	 * True when a broadcast alarm for this intent is pending.
	 */
	public static boolean isAlarmScheduled(Context ctx, Intent intent) {
		// Only checks that a matching PendingIntent exists: request code 0 and a filter-equal
		// intent. Build the intent as announceAlarmIntent does, from the action alone. After
		// cancelAlarmIntent this gives false.
		return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;
	}

	public static void announceLocalIntent(Context ctx, String action) {
		announceLocalIntent(ctx, new Intent(action));
	}

	public static void announceLocalIntent(Context ctx, Intent intent) {
		// Local broadcasts reach only receivers registered in this process through
		// LocalBroadcastManager.
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	public static void announceLocalIntent(PhotoApp app, Intent intent) {
		announceLocalIntent(app.getApplicationContext(), intent);
	}

	public static void registerLocalReceiver(Context ctx, BroadcastReceiver receiver, String action) {
		LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(action));
	}

	public static void unregisterLocalSafe(Context ctx, BroadcastReceiver receiver) {
		try {
			LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
		} catch (Exception e) {
			L.w("receiver not registered: %s", e.getMessage());
		}
	}

	public static void registerReceiver(Context ctx, BroadcastReceiver receiver, String action) {
		registerReceiver(ctx, receiver, new IntentFilter(action));
	}

	public static void registerReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
		ctx.registerReceiver(receiver, filter);
	}

	/**
	 * Unregisters the receiver; one that is not registered is ignored.
	 */
	public static void unregisterSafe(Context ctx, BroadcastReceiver receiver) {
		try {
			// Context.unregisterReceiver throws IllegalArgumentException for a receiver that isn't
			// registered; that and any other exception is only logged.
			ctx.unregisterReceiver(receiver);
		} catch (Exception e) {
			L.w("receiver not registered: %s", e.getMessage());
		}
	}

	public static void unregisterReceiverSafe(Context ctx, BroadcastReceiver receiver) {
		unregisterSafe(ctx, receiver);
	}

	/*
	 * Resources by name
	 */

	/**
	 * The resources of the given package; the caller's own when it is the caller's package.
	 */
	public static Resources getResources(Context ctx, String packageName) throws NameNotFoundException {
		// A null package means the caller's own.
		if (packageName == null || packageName.equals(ctx.getPackageName())) {
			return ctx.getResources();
		}
		// Throws NameNotFoundException when the package isn't installed.
		return ctx.getPackageManager().getResourcesForApplication(packageName);
	}

	public static Context getPackageContext(Context ctx, String packageName) {
		if (packageName == null || packageName.equals(ctx.getPackageName())) {
			return ctx;
		}
		try {
			// For a missing package the caller's own context comes back, so resources read through
			// it are the caller's.
			return ctx.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
		} catch (NameNotFoundException e) {
			ExceptionLogger.log(e);
			return ctx;
		}
	}

	/**
	 * The id of the named resource of the given type in the package, or 0 when there is none.
	 */
	protected static int getResource(Context ctx, String packageName, String name, String type) {
		try {
			// getIdentifier returns 0 for a name it can't find; a missing package also gives 0.
			return getResources(ctx, packageName).getIdentifier(name, type, packageName);
		} catch (NameNotFoundException e) {
			L.w("package not found: %s", packageName);
			return 0;
		}
	}

	public static int getDrawableResource(Context ctx, String packageName, String name) {
		return getResource(ctx, packageName, name, "drawable");
	}

	public static int getIdResource(Context ctx, String name) {
		return getIdResource(ctx, ctx.getPackageName(), name);
	}

	public static int getIdResource(Context ctx, String packageName, String name) {
		return getResource(ctx, packageName, name, "id");
	}

	public static int getLayoutResource(Context ctx, String name) {
		return getLayoutResource(ctx, ctx.getPackageName(), name);
	}

	public static int getLayoutResource(Context ctx, String packageName, String name) {
		return getResource(ctx, packageName, name, "layout");
	}

	public static int getStringResource(Context ctx, String packageName, String name) {
		return getResource(ctx, packageName, name, "string");
	}

	/**
	 * The text of the named string of the package; the name itself when the package has no such
	 * string (e.g. the switch ids "3g" and "4g", which can't be resource names), null when the
	 * package is missing.
	 */
	public static String getStringResourceString(Context ctx, String packageName, String name) {
		// getResource also gives 0 for a missing package, so that case returns name as well. Null
		// comes only when the package can't be read on the second lookup.
		int resId = getStringResource(ctx, packageName, name);
		if (resId == 0) {
			return name;
		}
		try {
			return getResources(ctx, packageName).getString(resId);
		} catch (NameNotFoundException e) {
			return null;
		}
	}

	public static Uri getDrawableUri(Context ctx, String packageName, String name) {
		// Refers to the drawable by type and name, e.g. .../drawable/icon; the other overload uses
		// the numeric id.
		return Uri.parse("android.resource://" + packageName + "/drawable/" + name);
	}

	public static Uri getDrawableUri(Context ctx, String packageName, int resId) {
		return Uri.parse("android.resource://" + packageName + "/" + resId);
	}

	/**
	 * Downloads the image at the url; null when it can't be read. Blocks, so not for the main
	 * thread.
	 */
	public static Drawable getDrawable(Context ctx, String url) {
		InputStream is = null;
		try {
			is = new URL(url).openStream();
			// Also null when the data doesn't decode as an image.
			return Drawable.createFromStream(is, url);
		} catch (IOException e) {
			ExceptionLogger.log(e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Finds the view with the id named idName (an id of the given package) inside parent.
	 */
	public static View getView(Context ctx, String packageName, RelativeLayout parent, String idName) {
		return parent.findViewById(getIdResource(ctx, packageName, idName));
	}

	/*
	 * App / device info
	 */

	/**
	 * True for a debuggable build.
	 */
	public static boolean isInDevelopmentMode(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * When the app was first installed, in ms; 0 when it can't be read.
	 */
	public static long getAppInstalledTime(Context ctx) {
		try {
			// In ms since the epoch; updates leave it unchanged.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * The app's version code, or -1 when it can't be read.
	 */
	public static int getAppVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * Version name and code, e.g. "2.1.0 (210)"; empty when they can't be read.
	 */
	public static String getAppVersionStringLong(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			// A null versionName reads as "null (210)".
			return info.versionName + " (" + info.versionCode + ")";
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	public static String getUniqueDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Names of the Google accounts of the device, the ones the Play Store uses.
	 */
	public static String[] getPlaystoreAccountNames(Activity activity) {
		// Only accounts the app may see are returned; the array can be empty.
		Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}

	public static boolean doesPackageExist(Context ctx, String packageName) {
		try {
			// Flags 0: this asks only whether the package is known.
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isAppInstalled(Context ctx, String packageName) {
		return doesPackageExist(ctx, packageName);
	}

	/**
	 * The launcher activities of the installed apps.
	 */
	public static List<ResolveInfo> getInstalledApps(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// One entry per launcher activity, so an app with two of them appears twice.
		return ctx.getPackageManager().queryIntentActivities(intent, 0);
	}

	@SuppressWarnings("deprecation")
	public static boolean isUsbDebuggingEnabled(Context ctx) {
		// 1 means adb is on; a missing setting reads as 0.
		return Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
	}

	public static boolean isTablet(Context ctx) {
		// Size classes are ordered small 1, normal 2, large 3, xlarge 4, so large and xlarge count
		// and undefined (0) does not.
		return (ctx.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isInLandscapeMode(Context ctx) {
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isLandscape(Context ctx) {
		return isInLandscapeMode(ctx);
	}

	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context ctx) {
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	public static boolean isDocked(Context ctx) {
		// A null receiver registers nothing and returns the last sticky broadcast. When there was
		// none it returns null, which reads as undocked.
		Intent dock = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
		return dock != null
				&& dock.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED) != Intent.EXTRA_DOCK_STATE_UNDOCKED;
	}

	protected static Intent getBatteryStatus(Context ctx) {
		// Same sticky read; the battery broadcast is sticky, so this gives the latest status.
		return ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	protected static int getPlugged(Context ctx) {
		Intent battery = getBatteryStatus(ctx);
		// 0 means on battery. Each source is compared exactly, so each isChargingBy check is true
		// for one source only.
		return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
	}

	public static boolean isChargingByCharger(Context ctx) {
		return getPlugged(ctx) == BatteryManager.BATTERY_PLUGGED_AC;
	}

	public static boolean isChargingByUSB(Context ctx) {
		return getPlugged(ctx) == BatteryManager.BATTERY_PLUGGED_USB;
	}

	public static boolean isChargingByWireless(Context ctx) {
		return getPlugged(ctx) == BatteryManager.BATTERY_PLUGGED_WIRELESS;
	}

	/**
	 * Battery level from 0 to 100; -1 when it can't be read.
	 */
	public static float getBatteryLevelInPercentage(Context ctx) {
		Intent battery = getBatteryStatus(ctx);
		if (battery == null) {
			return -1;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// A missing extra reads as -1; that, or a zero scale, gives -1.
		if (level < 0 || scale <= 0) {
			return -1;
		}
		// Level 45 of scale 100 gives 45.0; level 3 of scale 5 gives 60.0.
		return level * 100f / scale;
	}

	public static boolean isProximitySensorAvailable(Context ctx) {
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// A missing sensor manager counts as no sensor.
		return sm != null && sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
	}

	public static NetworkInfo getNetworkInfo(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network.
		return cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context ctx) {
		NetworkInfo info = getNetworkInfo(ctx);
		return info != null && info.isConnected();
	}

	/**
	 * Signal level of the wifi connection from 0 (weakest) to 4; -1 when not connected.
	 */
	public static int getWifiSignalStrength(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Network id -1 means no configured network is connected.
		if (info == null || info.getNetworkId() == -1) {
			return -1;
		}
		// 5 levels, so results run from 0 to 4.
		return WifiManager.calculateSignalLevel(info.getRssi(), 5);
	}

	/**
	 * Most memory the app may use, in MB.
	 */
	public static int getMaxMemorySize() {
		// Integer division rounds down: a 268435456-byte heap gives 256, and 200.5 MB gives 200.
		return (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
	}

	/*
	 * Intents for other apps
	 */

	/**
	 * The calendar chosen in the date hotspot preference, or the system one; null when none can
	 * be opened.
	 */
	public static Intent getCalendarIntent(Context ctx) {
		// Any other value is a package name. getLaunchIntentForPackage gives null when that
		// package isn't installed or has no launcher activity.
		if (PrefsUtil.isHotspotDateDefaultVal(ctx)) {
			return getSystemCalendarIntent(ctx);
		}
		return ctx.getPackageManager().getLaunchIntentForPackage(PrefsUtil.getHotspotDate(ctx));
	}

	/**
	 * Opens the system calendar at today; null when no app handles it.
	 */
	public static Intent getSystemCalendarIntent(Context ctx) {
		Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
		builder.appendPath("time");
		ContentUris.appendId(builder, System.currentTimeMillis());
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
		return resolvable(ctx, intent);
	}

	/**
	 * The clock chosen in the clock hotspot preference, or the system one; null when none can be
	 * opened.
	 */
	public static Intent getClockIntent(Context ctx) {
		if (PrefsUtil.isHotspotClockDefaultVal(ctx)) {
			return getDefaultClockIntent(ctx);
		}
		return ctx.getPackageManager().getLaunchIntentForPackage(PrefsUtil.getHotspotClock(ctx));
	}

	/**
	 * Opens the system clock's alarms; null when no app handles it.
	 */
	public static Intent getDefaultClockIntent(Context ctx) {
		return resolvable(ctx, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
	}

	/**
	 * The app chosen in the weather hotspot preference; the "system" entry of that list opens the
	 * system calendar.
	 */
	public static Intent getWeatherIntent(Context ctx) {
		if (PrefsUtil.isHotspotWeatherDefaultVal(ctx)) {
			return getSystemCalendarIntent(ctx);
		}
		return ctx.getPackageManager().getLaunchIntentForPackage(PrefsUtil.getHotspotWeather(ctx));
	}

	protected static Intent resolvable(Context ctx, Intent intent) {
		// Null when no installed activity handles the intent.
		return intent.resolveActivity(ctx.getPackageManager()) != null ? intent : null;
	}

	public static String getGooglePlayLink(String packageName) {
		// The market: scheme opens the Play Store app; where none is installed, no activity
		// handles it.
		return "market://details?id=" + packageName;
	}

	/*
	 * Files / images
	 */

	/**
	 * The named directory in the app's cache (external when mounted, else internal).
	 */
	public static File getCacheDir(Context ctx, String dirName) {
		File base = ctx.getExternalCacheDir();
		// Null when external storage is not available.
		if (base == null) {
			base = ctx.getCacheDir();
		}
		// The directory is not created here.
		return new File(base, dirName);
	}

	/**
	 * Where the cache used to be: the named directory at the root of external storage.
	 */
	public static File getOldCacheDir(Context ctx, String dirName) {
		return new File(Environment.getExternalStorageDirectory(), dirName);
	}

	public static File getInternalStorage(Context ctx) {
		return ctx.getFilesDir();
	}

	/**
	 * Creates a ".nomedia" file in dir so the media scanner skips it. With overwrite, an existing
	 * one is made anew. True when a file was created.
	 */
	public static boolean createNoMediaFile(File dir, boolean overwrite) {
		File noMedia = new File(dir, ".nomedia");
		try {
			// A failed delete goes unnoticed, and createNewFile then returns false.
			if (overwrite && noMedia.exists()) {
				noMedia.delete();
			}
			// False when the file already exists; an IOException, and so false, when dir doesn't
			// exist.
			return noMedia.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes dir with everything in it.
	 */
	public static void deleteDirectory(File dir) {
		// Null for a file that is not a directory or can't be read; then only dir itself is
		// deleted. The contents go first because a non-empty directory can't be deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
		}
		dir.delete();
	}

	/**
	 * Total size in bytes of the files under dir.
	 */
	public static long getDirSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Directories that can't be listed add 0.
				size += f.isDirectory() ? getDirSize(f) : f.length();
			}
		}
		return size;
	}

	public static String getHexHashCode(String value) {
		// Hex of String.hashCode: "abc" hashes to 96354, which gives "17862". Different strings
		// can share a hash, and a negative hash gives eight digits.
		return Integer.toHexString(value.hashCode());
	}

	/**
	 * True for a file that decodes as an image.
	 */
	public static boolean isImageFile(File file) {
		if (!file.isFile()) {
			return false;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes the header only and allocates no pixels; width and height become -1 for a file
		// that isn't an image.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options.outWidth > 0 && options.outHeight > 0;
	}

	/**
	 * Reads only the image's bounds (outWidth, outHeight, outMimeType).
	 */
	public static BitmapFactory.Options getImageDimensions(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A missing file throws FileNotFoundException; the stream is closed even when decoding
		// throws.
		InputStream is = new FileInputStream(path);
		try {
			BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
		return options;
	}

	/**
	 * The rotation the image's EXIF orientation asks for: 0, 90, 180 or 270.
	 */
	public static int getImageRotationDegrees(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag reads as normal; flipped, transposed and transversed orientations also
			// give 0.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (degrees == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Returns a new bitmap and leaves the source unrecycled. A quarter turn swaps the sides,
		// so 400x300 becomes 300x400.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Turns the bitmap as the EXIF orientation of the file at path asks.
	 */
	public static Bitmap rotateBitmapWithExif(Bitmap bitmap, String path) {
		return rotateBitmap(bitmap, getImageRotationDegrees(path));
	}

	/*
	 * UI helpers
	 */

	public static void makeToast(Context ctx, String text, int duration) {
		Toast.makeText(ctx, text, duration).show();
	}

	public static void makeToast(Context ctx, int resId, int duration) {
		Toast.makeText(ctx, resId, duration).show();
	}

	public static int dpToPx(Context ctx, int dp) {
		// The cast truncates: 10 dp at density 1.5 is 15 px, while 5 dp at 1.75 is 8.75, so 8.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics());
	}

	/**
	 * Sets the list's height to the sum of its rows' heights, so a list inside a scroll view
	 * shows every row.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// Rows are measured at most as wide as the list, which is 0 before the list is laid out.
		// Each row is built anew, with no recycled view.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n - 1 dividers: 3 rows of 50 px with 1 px dividers give 152. The list's
		// padding is not added.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	public static void showVirtualKeyboard(Context ctx, EditText editText) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT is only a request; the field needs focus for the keyboard to show.
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideVirtualKeyboard(Context ctx, EditText editText) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A view not attached to a window has a null token, and then nothing is hidden.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Hides the status and navigation bars (immersive where the platform has it).
	 */
	public static void hideSystemUI(Window window) {
		// The layout flags keep the content laid out behind the bars, so it doesn't jump when they
		// hide. Immersive sticky lets a swipe bring the bars back briefly.
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static void showSystemUI(Window window) {
		// Keeps the same layout flags as hideSystemUI, so showing the bars doesn't resize the
		// content.
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/*
	 * Misc
	 */

	/**
	 * A random number from 0 to max, both included.
	 */
	public static int getRandom(int max) {
		// Math.random is below 1, so with max 5 the product stays under 6, giving 0 to 5.
		return (int) (Math.random() * (max + 1));
	}

	/**
	 * args with message put in front.
	 */
	public static Object[] prepend(Object[] args, String message) {
		// args must not be null.
		Object[] result = new Object[args.length + 1];
		result[0] = message;
		System.arraycopy(args, 0, result, 1, args.length);
		return result;
	}

	public static String getHttpResponseBody(HttpResponse response) throws IOException {
		// UTF-8 is used only when the entity names no charset.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	public static double parseDoubleSafe(String value, double def) {
		try {
			// Null, empty or unparsable text gives def; "NaN" and "Infinity" parse.
			return Double.parseDouble(value);
		} catch (Exception e) {
			return def;
		}
	}

	public static Integer parseIntegerSafe(String value, int def) {
		try {
			// Also def when out of int range, e.g. "3000000000".
			return Integer.parseInt(value);
		} catch (Exception e) {
			return def;
		}
	}

	protected static final String[] DIRECTIONS = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
			"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };

	/**
	 * The compass direction (16 points, e.g. "NNE") of a bearing in degrees.
	 */
	public static String getDirection(int degrees) {
		// Normalised to 0..359 first so negatives work, then each point covers 22.5 degrees. -30
		// becomes 330, then 14.67, rounded to 15, "NNW"; 350 rounds to 16, which % 16 wraps to
		// "N".
		int index = (int) Math.round(((degrees % 360 + 360) % 360) / 22.5) % 16;
		return DIRECTIONS[index];
	}

	public static boolean isLatitudeValid(double lat) {
		return lat >= -90 && lat <= 90;
	}

	public static boolean isLongitudeValid(double lon) {
		return lon >= -180 && lon <= 180;
	}

	/**
	 * Empties the shared preferences file of that name, left over from an older version.
	 */
	public static void clearOldSharedPrefs(Context ctx, String prefsName) {
		SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// Skips the write when the file is already empty; commit writes synchronously on this
		// thread.
		if (!prefs.getAll().isEmpty()) {
			prefs.edit().clear().commit();
		}
	}
}
