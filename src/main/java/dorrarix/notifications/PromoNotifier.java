package dorrarix.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorrarix.lib.R;
import dorrarix.util.DataStore;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contacts the server to see if there are any promos and shows them to the user
 */
public class PromoNotifier extends Notifier implements IUserPreference {
	/**
	 * Minimum gap in hours between server checks in attemptToShowPopup, which uses this constant
	 * rather than mHoursBetweenChecks.
	 */
	public final static int HOURS_BETWEEN_CHECKS = 24;
	
	/**
	 * Both placeholders are replaced in openUrl. The referrer value is URL-encoded (%3D is '=',
	 * %26 is '&') so it stays a single query parameter.
	 */
	public final static String ANALYTICS_REFERER = "&referrer=utm_source%3D$APP_PACKAGE_NAME%26utm_medium%3Dpromo%26utm_content%3D$CONTENT";
	
	protected boolean mDebugMode = false;
	
	/**
	 * Stored from the constructor; attemptToShowPopup does not read it.
	 */
	protected int mHoursBetweenChecks;
	
	protected PromoNotifierListener mListener;
	
	/**
	 * Triggers event/action on various points of the notifier's lifecycle
	 */
	public interface PromoNotifierListener {
		/**
		 * Gets called after the popup notification is shown
		 * @param id
		 * 		the id of the notification that got shown
		 */
		public void popupShown(int id);
		
		/**
		 * Gets called if the promo popup is not
		 * shown, or the check didn't occur
		 */
		public void popupNotShown();
		
		/**
		 * Triggered when user clicks on a control in the
		 * promo popup
		 * @param id
		 * 		the id of the notification
		 * @param item
		 * 		the control name/id that was clicked
		 */
		public void itemClicked(int id, String item);
	}

	public PromoNotifier(Context ctx, String dataStoreName, String url, String httpAgent, int hoursBetweenChecks) {
		super(ctx, dataStoreName, url, httpAgent);

		mHoursBetweenChecks = hoursBetweenChecks;
	}
	
	public void setListener(PromoNotifierListener listener) {
		mListener = listener;
	}

	/**
	 * Fetches the link for more information shown on the popup
	 */
	protected String getLink(JSONObject jsonPromo) {
		// optString returns an empty string when "link" is absent, so callers get "" rather than
		// null.
		return jsonPromo.optString("link");
	}
	
	/**
	 * Subclasses can check additional stuff here to determine if the promo popup should show
	 * @return
	 * 		true if the promo should show
	 */
	protected boolean shouldShowPopup(JSONObject app) {
		return true;
	}

	/**
	 * Checks for a promo, and shows the notification for it
	 */
	public void attemptToShowPopup(final Context activityCtx) {
		// Flow: skip if checked within the interval, otherwise fetch the promo and go through the
		// filters. The listener hears exactly one outcome.
		final DataStore dataStore = getDataStore(activityCtx);
		final long now = System.currentTimeMillis();
		
		if (mPrefs.isNotificationsEnabled()) {
			long lastCheckTime = dataStore.getLong("lastCheck", 0);
			
			// On the very first run the clock starts now, so no promo can appear until a full
			// interval after first launch.
			if (!mDebugMode && lastCheckTime == 0) {
				dataStore.putLong("lastCheck", now);
			}
	
			// Example: 24 hours is 86,400,000 ms, so a check made at time T blocks further checks
			// until T + 86,400,000.
			if ((lastCheckTime + (1000 * 60 * 60 * HOURS_BETWEEN_CHECKS)) > now) {
				// if not enough time has elapsed then skip
				L.d("Skipping promo check");
				if (mListener != null) {
					mListener.popupNotShown();
				}
			}
			else {
				checkForUpdate(activityCtx, new NotifierListener() {
					@Override
					public void onError() {
						if (mListener != null) {
							mListener.popupNotShown();
						}
					}
		
					@Override
					public void onSuccess(Context ctx, JSONObject json) {
						try {
							SharedPrefDataStore dataStore = getDataStore(ctx);
							// getBoolean and getInt throw if "live", "developerOnly", "id" or
							// "minVersion" is missing. The catch below then reports popupNotShown.
							boolean isLive = json.getBoolean("live");
							boolean devOnly = json.getBoolean("developerOnly");
							int id = json.getInt("id");
							int minAppVersion = json.getInt("minVersion");
							int appVersion = Util.getAppVersionCode(ctx);
							
							// An app version of -1 means the version code could not be read, so
							// the promo is never shown.
							if (minAppVersion > appVersion || appVersion == -1) {
								// show nothing if current app version code is less than required
								if (mListener != null) {
									mListener.popupNotShown();
								}
							}
							else if (!mDebugMode && json.has("packageName") && Util.doesPackageExist(ctx, json.getString("packageName"))) {
								// only show promo if this package isn't installed
								if (mListener != null) {
									mListener.popupNotShown();
								}
							}
							else if (devOnly && !Util.isUsbDebuggingEnabled(activityCtx)) {
								// skip if dev phone mode only
								if (mListener != null) {
									mListener.popupNotShown();
								}
							}
							else {
								if (json.has("requiredPackages")) {
									// only show this promo if all required packages are installed
									JSONArray jsonArray = json.getJSONArray("requiredPackages");
									if (jsonArray != null) {
										for (int i = 0; i < jsonArray.length(); i++) {
											if (!Util.doesPackageExist(ctx, jsonArray.getString(i))) {
												if (mListener != null) {
													mListener.popupNotShown();
												}
												// Returning inside the loop stops at the first
												// missing package, so popupNotShown fires only once.
												return;
											}
										}
									}
								}
								
								// The comparison is on language only, so any English locale
								// passes, such as en_US or en_GB.
								if (json.has("englishOnly") && json.getBoolean("englishOnly") && !"en".equals(Locale.getDefault().getLanguage())) {
									// show nothing if installed language is not English and promo only
									// wants to load for English
									if (mListener != null) {
										mListener.popupNotShown();
									}
								}
								else {
									JSONObject jsonApp = null;
									
									if (json.has("app")) {
										jsonApp = json.getJSONObject("app");
									}
									
									if (shouldShowPopup(jsonApp)) {
										// don't show if we're not in debug mode and state is not live, or this
										// has already been seen
										if ((isLive || mDebugMode) && dataStore.getInt("lastIdShown", 0) < id) {
											// Roughly 1 in N users see the promo. For example,
											// with rolloutRandom = 10, a result of 0 presumably
											// occurs about 10% of the time.
											int randomChance = Util.getRandom(json.getInt("rolloutRandom"));
											// the user is in the rollout only if the random roll comes up 0
											if (randomChance == 0) {
												showPopup(ctx, id, json);
											}
											else if (mListener != null) {
												mListener.popupNotShown();
											}
										}
										else if (mListener != null) {
											mListener.popupNotShown();
										}
									}
								}
							}
						}
						catch (Exception ex) {
							ExceptionLogger.log(ex);
							
							if (mListener != null) {
								mListener.popupNotShown();
							}
						}
					}
				});
				
				// This runs as soon as the request is started, not when the callback finishes. A
				// failed fetch still uses up the whole interval.
				dataStore.putLong("lastCheck", now);
			}
		}
	}
	
	protected void openUrl(Context ctx, String link, String medium) {
		// Example: medium "yes" gives ...utm_content%3Dyes added to the link. The link is expected
		// to already contain a query string, because the parameter starts with '&'.
		if (link == null || link.length() == 0) {
			return;
		}
		String parameter = ANALYTICS_REFERER
		.replace("$APP_PACKAGE_NAME", ctx.getPackageName())
		.replace("$CONTENT", medium);
		
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link + parameter)));
	}
	
	/**
	 * Displays the promo popup
	 */
	protected void showPopup(final Context ctx, final int id, JSONObject json) throws Exception {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setCancelable(true);
		alert.setTitle(ctx.getString(R.string.promo_new));
		
		// A false return from setView aborts without showing anything or calling the listener.
		if (setView(ctx, alert, id, json)) {
			final String link = getLink(json);
			
			alert.setNegativeButton(ctx.getString(R.string.promo_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.itemClicked(id, "no");
					}
					
					dialog.dismiss();
				}
			});
	
			alert.setNeutralButton(ctx.getString(R.string.promo_info), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.itemClicked(id, "more-info");
					}
					
					openUrl(ctx, link, "more-info");
					dialog.dismiss();
				}
			});
			
			alert.setPositiveButton(ctx.getString(R.string.promo_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.itemClicked(id, "yes");
					}
					
					openUrl(ctx, link, "yes");
					dialog.dismiss();
				}
			});
	
			// Fires on back press or outside touch, not on button presses. Buttons dismiss and do
			// not cancel.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mListener != null) {
						mListener.itemClicked(id, "cancelled");
					}
				}
			});
			
			try {
				((Activity)ctx).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// lastIdShown is saved before the dialog is shown, so a promo counts as
						// seen even if showing it fails.
						getDataStore(ctx).putInt("lastIdShown", id);
				        
						if (mListener != null) {
							mListener.popupShown(id);
						}
				        
						AlertDialog dlg = alert.create();
						dlg.setCanceledOnTouchOutside(true);
						
						if (ctx != null) {
							dlg.show();
						}
					}
				});
			}
			catch (Exception ex) {
				ExceptionLogger.log(ex);
				
				getDataStore(ctx).putInt("lastIdShown", id);
				
				if (mListener != null) {
					mListener.popupShown(id);
				}
				
				AlertDialog dlg = alert.create();
				dlg.setCanceledOnTouchOutside(true);
				dlg.show();
			}
		}
	}

	/**
	 * Sets the view for the notification popup. Can be overridden by subclasses to customize
	 * appearance
	 * @param ctx
	 * 		the android context
	 * @param alert
	 * 		the alert dialog builder
	 * @param id
	 * 		the id of the popup
	 * @param json
	 * 		the promo data as a JSON object
	 * @return
	 * 		false if the popup should not be shown
	 * @throws Exception
	 * 		an exception
	 */
	public boolean setView(final Context ctx, final AlertDialog.Builder alert, final int id, JSONObject json) throws Exception {
		try {
			String title = json.optString("title");
			final String image = json.optString("image");
			final String link = json.optString("link");
			
			LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);   
		    LinearLayout dialogLayout = (LinearLayout)layoutInflater.inflate(R.layout.dialog_view_promo, null);
		    final ImageView imageView = (ImageView)dialogLayout.findViewById(R.id.imageView);
		    final TextView textView = (TextView)dialogLayout.findViewById(R.id.appTitle);
		    textView.setText(title);
		    
		    // A non-empty link makes the image and title clickable. The dialog buttons use getLink
		    // regardless.
		    if (link != null && link.length() > 0) {
		    	imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openUrl(ctx, link, "image");
						
						if (mListener != null) {
							mListener.itemClicked(id, "image");
						}
					}
				});

		    	textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openUrl(ctx, link, "title");
						
						if (mListener != null) {
							mListener.itemClicked(id, "title");
						}
					}
				});
		    }
		    
		    alert.setView(dialogLayout);
	
		    // The image is loaded off the main thread and applied on the UI thread. The dialog may
		    // already be visible, or dismissed, by the time it arrives.
		    Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
		            try {
		            	final Drawable d = Util.getDrawable(ctx, image);
		            	
		            	((Activity)ctx).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								imageView.setImageDrawable(d);
								imageView.setVisibility(View.VISIBLE);
							}
		            	});
		            } catch (Exception e) {
		            	ExceptionLogger.log(e);
		            }
				}
			});
		    
		    thread.start();
		}
		catch (Exception ex) {
			ExceptionLogger.log(ex);
		}
		// Always returns true, so subclasses override this method to veto the popup.
		return true;
	}

}
