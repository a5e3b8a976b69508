package dorrarix.dayframe.notifications;

import android.app.Activity;
import android.content.Context;

import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.notifications.IUserPreference;
import dorrarix.notifications.PromoNotifier;

/**
 * Checks a remote promo feed every 24 hours and falls back to the checking-in popup when no promo
 * is shown.
 */
public class DayframePromoNotifier extends PromoNotifier implements IUserPreference {

  
  /** The Promo URL of the remote json. */
  public static final String URL = "http://promo.example/promo/promo-v2.json";
  
  /** The interval at which we check for a promo. */
  public static final int HOURS_BETWEEN_CHECKS = 24;
  
  /** Name of the preferences store. */
  public static final String PREF_NAME = "promo-notifier-pref";
  
  /** Name of the data store. */
  public static final String DATA_STORE_NAME = "promo-notifier-ds";
  
  /**
   * Constructs a promo notifier that logs popup events and falls back to the checking-in popup.
   */
  public DayframePromoNotifier(final Context activityCtx) {
    super(activityCtx, DATA_STORE_NAME, PREF_NAME, URL, HOURS_BETWEEN_CHECKS);
      
    setListener(new PromoNotifierListener() {
      
      @Override
      public void popupNotShown() {

        // No promo was shown, so try the checking-in popup on the UI thread
        ((Activity)activityCtx).runOnUiThread(new Runnable() {
          
          @Override
          public void run() {
            DayframeCheckingInNotifier checkingInNotifier = new DayframeCheckingInNotifier(activityCtx);
            checkingInNotifier.attemptToShowPopup(activityCtx);
          }
        });
      }
      
      @Override
      public void popupShown(int promoDialogCount) {
        DayframeAnalyticsUtil.logPromoPopupShown(promoDialogCount);
      }

      @Override
      public void itemClicked(int which, String title) {
        DayframeAnalyticsUtil.logPromoPopupItemClicked(which, title);
      }
    });
  }
}
