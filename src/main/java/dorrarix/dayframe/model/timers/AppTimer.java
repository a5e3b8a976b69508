/*
 * A timer that launches an app chosen from the device's installed apps. The choices live in one
 * static list shared by every instance. initInstalledApps builds that list on a background thread
 * from the package manager, getOptions builds it on demand if it is still absent, and both go
 * through the class-synchronized preFillupSettingOptions. A new timer defaults to this app's own
 * entry, found by getDayframeIndex. When the timer fires, startTimer launches the app directly if
 * the screen is on; otherwise it starts SlideshowUnlockerActivity with the timer's ID.
 */
package dorrarix.dayframe.model.timers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.SlideshowUnlockerActivity;
import dorrarix.photos.PhotoApp;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppTimer extends BasicTimer {

	/**
	 * Shared list of app choices; each entry holds the app's label as its name and its package as
	 * its value. It is volatile so that a list published by the background thread is seen by other
	 * threads.
	 */
	protected static volatile List<TimerSetting> settingOptions;

	public AppTimer(PhotoApp app, JSONObject params) {
		super(app, params);
	}

	public AppTimer(PhotoApp app, TimerType type) {
		super(app, type);

		// Picks this app's own entry as the default setting for a newly created timer.
		int index = getDayframeIndex(app);
		mSetting = settingOptions.get(index);
	}

	public static void initInstalledApps(final PhotoApp app) {
		Thread t = new Thread() {
			public void run() {
				preFillupSettingOptions(app);
			}
		};
		t.start();
	}

	/**
	 * Being static synchronized, this shares the AppTimer class lock with getDayframeIndex, so
	 * that method waits while a fill is running.
	 */
	protected synchronized static void preFillupSettingOptions(PhotoApp app) {
		// The list is built locally and published only once it is complete.
		List<TimerSetting> options = new ArrayList<TimerSetting>();

		PackageManager pm = ((Context) app).getPackageManager();
		List<ResolveInfo> list = Util.getInstalledApps((Context) app);
		for (int it = 0; it < list.size(); it++) {
			ResolveInfo ri = list.get(it);
			String name = ri.loadLabel(pm).toString();
			String pkgName = ri.activityInfo.applicationInfo.packageName;

			TimerSetting ts = new TimerSetting(name, pkgName);
			options.add(ts);
		}
		settingOptions = options;
	}

	/**
	 * An entry matches only when both its package equals this app's package name and its label
	 * equals the app_name string. The last match wins, and 0 is returned when nothing matches.
	 */
	public synchronized static int getDayframeIndex(PhotoApp app) {
		int i2 = 0;
		for (int it = 0; it < settingOptions.size(); it++) {
			TimerSetting s1 = settingOptions.get(it);
			if (((Context) app).getPackageName().equals(s1.getOptValue()) && ((Context) app).getResources().getString(R.string.app_name).equals(s1.getOptName())) {
				i2 = it;
			}
		}

		return i2;
	}

	public Dialog createValueDialog(final Context context
			, TimerSetting timerSetting
			, final OnSettingSelectedListener callback) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.select_app))
		.setCancelable(true)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setAdapter(new ArrayAdapter<TimerSetting>(context, R.layout.list_item_simple_font, getOptions(((PhotoApp) context.getApplicationContext()))){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView)v.findViewById(R.id.text);
				tv.setText(this.getItem(position).getOptName());
				return v;
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen row is looked up by position in the shared list, which is the list
				// the adapter was built from through getOptions.
				TimerSetting ts = settingOptions.get(which);

				if (callback != null) {
					callback.OnSettingSelected(ts);
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public String getAlarmAction() {
		return "dorrarix.dayframe.timer_LAUNCH_AN_APP";
	}

	@Override
	public String getEventName(Context context) {
		return context.getString(R.string.open_app);
	}

	@Override
	public Drawable getIconResource(Context context) {
		TimerSetting ts = getSetting();
		if (ts != null) {
			PackageManager pm = context.getApplicationContext().getPackageManager();

			try {
				// Shows the chosen app's own icon; a package that is not installed is logged, and
				// the default drawable below is used instead.
				Drawable appIcon = pm.getApplicationIcon(ts.getOptValue());
				return appIcon;
			} catch (PackageManager.NameNotFoundException ex) {
				ExceptionLogger.log(ex);
				ex.printStackTrace();
			}
		}

		return context.getResources().getDrawable(R.drawable.app_icon);
	}

	public List<TimerSetting> getOptions(PhotoApp app) {
		// Builds the list synchronously when the background fill has not yet published one.
		if (settingOptions == null) {
			preFillupSettingOptions(app);
		}

		if (settingOptions == null) {
			settingOptions = new ArrayList<TimerSetting>();
			String name = ((Context) app).getApplicationInfo().loadLabel(((Context) app).getPackageManager()).toString();
			String pkgName = ((Context) app).getPackageName();
			TimerSetting ts = new TimerSetting(name, pkgName);
			settingOptions.add(ts);
		}

		return settingOptions;
	}

	public void launchApp(Context context) {
		L.d("Name: %s", getTimerTitle(context));

		PackageManager pm= context.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(getSetting().getOptValue());

		// getLaunchIntentForPackage returns null for a package with no launchable activity, and in
		// that case nothing is started.
		if (launchIntent != null) {
			// The extra is added only when the target is this app itself, judged by the same
			// package-and-label test as getDayframeIndex.
			if (context.getPackageName().equals(getSetting().getOptValue()) && context.getResources().getString(R.string.app_name).equals(getSetting().getOptName())) {
				launchIntent.putExtra("LAUNCHED_BY_TIMER", true);
			}

			// FLAG_ACTIVITY_CLEAR_TASK is available only from Honeycomb on. NEW_TASK is set in
			// both branches because the context is not necessarily an activity.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(launchIntent);
	    }
	}

	@Override
	public void startTimer(Context context) {
		L.d("Name: %s", getTimerTitle(context));

		// The state is ACTIVE only for the length of this call; it returns to READY once the
		// launch or the hand-off has been started.
		setState(TimerState.ACTIVE);

		if (!Util.isScreenOn(context)) {
			Intent i = new Intent(context.getApplicationContext(), SlideshowUnlockerActivity.class);
			i.putExtra("TIMER_ID", getID());
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(i);
		} else {
			launchApp(context);
		}

		setState(TimerState.READY);
	}

}
