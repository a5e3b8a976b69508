package dorrarix.dayframe.managers.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

/**
 * Handles cast playback control intents and media button events.
 * 
 */
public class CastIntentReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    // The manager may not exist; every branch below must handle null before using it.
    CastManager cm = DayFrameAppImpl.getStaticCastManager();
    if (cm == null) {
      L.e("No CastManager instance exists");
    }
    String action = intent.getAction();
    if (action != null) {
      if (action.equals("dorrarix.dayframe.managers.cast.action.toggleplayback")) {
        try {
          if (cm == null) {
            // no cast manager instance, so hand the request to the service.
            L.d("Toggling playback via NotificationService");
            // Without a manager the same action string is handed to a service, so the service must
            // answer this intent action.
            context.startService(new Intent("dorrarix.dayframe.managers.cast.action.toggleplayback")
                .setPackage(context.getPackageName()));

          } else {
            L.d("Toggling playback via CastManager");
            cm.togglePlayState();
          }
        } catch (Exception e) {
          ExceptionLogger.log(e);
        } // need to catch exceptions to avoid crashing the receiver
      } else if (action.equals("dorrarix.dayframe.managers.cast.action.stop")) {
        try {
          if (cm == null) {
            // no cast manager instance, so hand the request to the service.
            context.startService(new Intent("dorrarix.dayframe.managers.cast.action.stop")
                .setPackage(context.getPackageName()));

          } else {
            L.d("Calling stopApplication from intent");
            cm.disconnect();
          }
        } catch (Exception e) {
          L.e("Failed to stop application");
          ExceptionLogger.log(e);
        }
      } else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
        // Assumes the media button intent carries extras with a KeyEvent; missing extras throw
        // outside any try block.
        KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        // Only key-down is handled so one press does not toggle twice on down and up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (event.getKeyCode()) { 
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
              try {
                // cm is not null-checked here; a null manager raises NullPointerException, which
                // this catch logs instead of crashing the receiver.
                cm.togglePlayState();
              } catch (Exception e) {
                ExceptionLogger.log(e);
              } // need to catch exceptions to avoid crashing the receiver
              break;
          }
        }
      }
    }
  }
}
