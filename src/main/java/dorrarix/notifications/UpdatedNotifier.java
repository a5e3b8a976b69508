/*
 * Remembers the app's version name in a shared-preference store and shows a dialog whose buttons
 * open the app's market page when the installed version name differs from the stored one.
 * showRateUsDialog makes the decision: on first run it only stores the version, and on a change it
 * calls openRateUsDialog. That method builds the dialog, saves the new version name and then shows
 * it, so a given version triggers the dialog at most once.
 */
package dorrarix.notifications;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import dorrarix.lib.R;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;

/**
 * Shows a rate-us dialog after the app's version name has changed
 */
public class UpdatedNotifier {
	protected SharedPrefDataStore mDataStore;
	
	public UpdatedNotifier(Context ctx) {
		mDataStore = new SharedPrefDataStore(ctx, "DialogPrefUtil");
	}
	
	private String getAppVersionName() {
		// An empty default means no name was ever saved, which showRateUsDialog treats as a first
		// run.
		return mDataStore.getString("appCurrentVersionName", "");
	}
	
	/**
	 * Gets the major version of the string, similar to 1.2 of 1.2.0-12
	 * @param version
	 * @return
	 */
	private String getMajorVersion(String version) {
		// Cuts at the second dot: "1.2.0-12" has dots at 1 and 3, giving "1.2". With fewer than
		// two dots, indexOf returns -1 and the whole string comes back.
		int first = version.indexOf(".");
		int second = version.indexOf(".", first + 1);
		
		if (second > 0) {
			return version.substring(0, second);
		}
		else {
			return version;
		}
	}
	
	private void saveAppVersionName(String versionName) {
		mDataStore.putString("appCurrentVersionName", versionName);
	}
		
	/**
	 * Builds and shows the Rate Us dialog and stores the current version name
	 * @param ctx
	 * 		the context of the app
	 * @param parameter
	 * 		not used here
	 */
	public void openRateUsDialog(final Context ctx, String parameter) {
		try {
			// If the package lookup throws, the catch below logs it and no dialog appears.
			String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			
			final Dialog dialog;
				
			// API 11 and later get a Holo dialog theme. Older devices drop the title bar instead,
			// which must be requested before setContentView.
			if (Build.VERSION.SDK_INT >= 11) {
				dialog = new Dialog(ctx, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);
			}
			else {
				dialog = new Dialog(ctx, android.R.style.Theme_Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCanceledOnTouchOutside(true);
			}
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(R.layout.dialog_update_rate_us);
			
			TextView whatsNew = ((TextView) dialog.findViewById(R.id.whatsnew));
			TextView title = ((TextView) dialog.findViewById(R.id.title)); 
			Button cancel = ((Button) dialog.findViewById(R.id.cancel));
			Button install = ((Button) dialog.findViewById(R.id.ok));
	
			// The what's-new text and the OK button both open this market URI.
			final String appUri = "market://details?id=" + ctx.getPackageName();
			
			title.setText(ctx.getString(R.string.dialog_version) + " " + versionName);
						
			whatsNew.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
					dialog.dismiss();
				}
			});
			
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			 		
			install.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
					dialog.dismiss();
				}
			});
			
			// Saved before show, so dismissing or cancelling still counts as seen for this
			// version.
			saveAppVersionName(versionName);
			
			dialog.show();
		}
		catch (Exception ex) {
			ExceptionLogger.log(ex);
		}
	}
	
	public void showRateUsDialog(Context ctx, String parameter) {
		L.d();
		
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			String appCurrentVersionName = getAppVersionName();
			String appNewVersionName = pInfo.versionName;
			
			if (appCurrentVersionName == null || appCurrentVersionName.length() == 0) {
				// first run: only remember the version
				saveAppVersionName(appNewVersionName);
				return;
			} else {
				// Any difference counts, not only a major-version change.
				if (appCurrentVersionName.equals(appNewVersionName)) {
					// don't do anything if version is the same
					return;
				}
			}
			
			openRateUsDialog(ctx, parameter);
		}
		catch (Exception ex) {
			ExceptionLogger.log(ex);
		}
		
	}
	
}
