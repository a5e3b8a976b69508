package dorrarix.dayframe.notifications;

import android.content.Context;
import android.text.format.DateUtils;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.notifications.CheckingInNotifier;
import dorrarix.notifications.IUserPreference;
import dorrarix.util.Util;

/**
 * Shows the checking-in popup only after the slideshow has played at least 10 times, and records
 * whether the user is new.
 */
public class DayframeCheckingInNotifier extends CheckingInNotifier implements IUserPreference {

  /**
   A user whose app was installed less than this many hours ago counts as new, if the data store
   has no value for the key `isNewUser` yet.
   */
  public static final int HOURS_FOR_USER_TO_BE_CONSIDERED_NEW = 120;
  
  /** Name of the preferences store. */
  public static final String PREF_NAME = "checking-in-notifier-pref";

  
  /**
   * Constructs a new instance of {@link DayframeCheckingInNotifier} that logs popup events and
   * sends feedback when the user is not enjoying the app.
   * 
   * @param ctx: An activity context.
   */
  public DayframeCheckingInNotifier(final Context ctx) {
    
    super(ctx, new CheckingInNotifier.CheckingInNotiferListener() {
      
      @Override
      public void popupNotShown() {
      }

      @Override
      public void buttonClicked(String buttonId, String buttonText) {
        DayframeAnalyticsUtil.logCheckingInButtonClicked(buttonText);
      }

      @Override
      public void popupShown() {
        DayframeAnalyticsUtil.logCheckingPopupShown();
      }

      @Override
      public void sendFeedbackClicked() {
        DayFrameUtil.sendFeedback(ctx, "notenjoying");  
      }
    }, PREF_NAME);
    
  }
  
  /**
   * Works out whether the user is new and attempts to show the popup.
   */
  public void attemptToShowPopup(Context ctx) {
    
    // Don't do anything if notifs are disabled
    if (mPrefs.isNotificationsEnabled()) {
    
      // Check the data store for an "isNewUser" bool
      boolean isNewUser = false;
      // A stored value is kept once written, so the new-user status is fixed the first time this
      // runs.
      isNewUser = mDataStore.getBoolean("isNewUser", false);
      
      if (!mDataStore.contains("isNewUser")) {
        // Set the new user preference based on app install time.
        isNewUser = Util.getAppInstalledTime(ctx) + (HOURS_FOR_USER_TO_BE_CONSIDERED_NEW * DateUtils.HOUR_IN_MILLIS) > System.currentTimeMillis();

        mDataStore.putBoolean("isNewUser", isNewUser);          
      }
      
      attemptToShowPopup(ctx, ctx.getString(R.string.app_name), isNewUser);
    }
    
  }
  
  @Override
  public void attemptToShowPopup(Context ctx, String appName, boolean isNewUser) {
  
    // The play count is stored as a string; a non-numeric value makes parseInt throw.
    if (Integer.parseInt(DayFramePrefsUtil.getSlideshowPlayCount(ctx)) < 10) {
      
      // Track successive app opens
      if (shouldShow()) {
        // Below 10 plays the open count still grows while the popup would be eligible, but
        // popupNotShown is reported.
        saveAcitivtyOpenCount(getAcitivtyOpenCount() + 1);
      }
      
      if (mListener != null) {
        mListener.popupNotShown();
      }
    } else {
    
      super.attemptToShowPopup(ctx, ctx.getString(R.string.app_name), isNewUser);
      
    }
  }
  
}
