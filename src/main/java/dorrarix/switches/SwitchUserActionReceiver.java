/*
 * Turns incoming broadcast actions into user actions on individual switches. For each action
 * string it picks one switch id, asks SwitchesFactory for a new switch object with that id and
 * calls toggle on it. Mobile data falls back to the phone settings screen when its toggle returns
 * false. The timeout-off action sets the timeout directly, and nine weather-detail actions all map
 * to the single weather switch.
 */
package dorrarix.switches;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import dorrarix.switches.model.Timeout;
import dorrarix.util.L;

/**
 * For all receiving action should  perform user action.
 *
 */
public class SwitchUserActionReceiver extends BroadcastReceiver {

    /**
     * Holds the platform's Ice Cream Sandwich version code (API level 14), exposed as a public
     * constant for version comparisons.
     */
    public static final int ANDROID_4_SDK_INT =  Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * Each branch builds a fresh switch through SwitchesFactory, so no switch object or its fields
     * survive from one broadcast to the next. Actions that match none of the literals fall through
     * every branch and nothing happens.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The action may be null; every comparison below is written literal-first, so
        // "...".equals(null) returns false rather than throwing.
        String action = intent.getAction();

        L.d("SwitchUserActionReceiver action: " + action);

        // Every id passed to getSwitch in this method must be one that SwitchesFactory recognises,
        // because it returns null for unknown ids and toggle would then be called on null.
        if ("dorrarix.switches.TOGGLE_AIRPLANE_MODE".equals(action)) {
            SwitchesFactory.getSwitch("airplane_mode").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_WIFI".equals(action)) {
            SwitchesFactory.getSwitch("wifi").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_BLUETOOTH".equals(action)) {
            SwitchesFactory.getSwitch("bluetooth").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_TILT_LOCK".equals(action)) {
            SwitchesFactory.getSwitch("tilt_lock").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_AUTO_BRIGHTNESS".equals(action)) {
            SwitchesFactory.getSwitch("autobrightness").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_RINGER".equals(action)) {
            SwitchesFactory.getSwitch("ringer").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_SILENT".equals(action)) {
            SwitchesFactory.getSwitch("silent").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_VIBRATE".equals(action)) {
            SwitchesFactory.getSwitch("vibrate").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_GPS".equals(action)) {
            SwitchesFactory.getSwitch("gps").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_MOBILE_DATA".equals(action)) {

            // This is the only branch that reads toggle's boolean result: when it is false, the
            // receiver opens the phone settings screen instead.
            if (!SwitchesFactory.getSwitch("mobile_data").toggle(ctx)) {
                SwitchManager.openPhoneSettingScreen(ctx);
            }
        } else if ("dorrarix.switches.TOGGLE_AUTOSYNC".equals(action)) {
            SwitchesFactory.getSwitch("autosync").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_3G".equals(action)) {
            SwitchesFactory.getSwitch("3g").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_4G".equals(action)) {
            SwitchesFactory.getSwitch("4g").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_BRIGHTNESS".equals(action)) {
            SwitchesFactory.getSwitch("brightness").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_WIFI_HOTSPOT".equals(action)) {
            SwitchesFactory.getSwitch("wifi_hotspot").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_USB_TETHERING".equals(action)) {
            SwitchesFactory.getSwitch("usb_tethering").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_TIMEOUT".equals(action)) {
            SwitchesFactory.getSwitch("timeout").toggle(ctx);
        } else if ("dorrarix.switches.TIMEOUT_OFF".equals(action)) {
            // Calls the static Timeout.setTimeout with false rather than creating a switch and
            // toggling it. Repeated broadcasts therefore make the same call each time instead of
            // flipping the state back and forth.
            Timeout.setTimeout(ctx, false);
        } else if ("dorrarix.switches.TOGGLE_CAR_MODE".equals(action)) {
            SwitchesFactory.getSwitch("car_mode").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_DESK_MODE".equals(action)) {
            SwitchesFactory.getSwitch("desk_mode").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_NIGHT_MODE".equals(action)) {
            SwitchesFactory.getSwitch("night_mode").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_NIGHT_BRIGHTNESS".equals(action)) {
            SwitchesFactory.getSwitch("brightness_night").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_SCREEN_TIMEOUT".equals(action)) {
            SwitchesFactory.getSwitch("screen_timeout").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_SCREEN_TIMEOUT_MAX".equals(action)) {
            SwitchesFactory.getSwitch("screen_timeout_max").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_REFRESH_LIBRARY".equals(action)) {
            SwitchesFactory.getSwitch("refresh_library").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_CLOCK".equals(action)) {
            SwitchesFactory.getSwitch("clock").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_NEXT_ALARM".equals(action)) {
            SwitchesFactory.getSwitch("next_alarm").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_CALENDAR".equals(action)) {
            SwitchesFactory.getSwitch("calendar").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_WEATHER".equals(action)) {
            SwitchesFactory.getSwitch("weather").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_SYNC".equals(action)) {
            SwitchesFactory.getSwitch("sync").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_SEARCH".equals(action)) {
            SwitchesFactory.getSwitch("search").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_SEARCH_VOICE".equals(action)) {
            SwitchesFactory.getSwitch("search_voice").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_BATTERY".equals(action)) {
            SwitchesFactory.getSwitch("battery").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_FLASH_LIGHT".equals(action)) {
            SwitchesFactory.getSwitch("flashlight").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_WIFI_SETTING".equals(action)) {
            // The action names and the factory ids do not always share wording: WIFI_SETTING maps
            // to "wireless_settings", APP_SETTING to "apps_settings", NIGHT_BRIGHTNESS to
            // "brightness_night", and SD_CARD to "sdcard".
            SwitchesFactory.getSwitch("wireless_settings").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_APP_SETTING".equals(action)) {
            SwitchesFactory.getSwitch("apps_settings").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_SETTING".equals(action)) {
            SwitchesFactory.getSwitch("settings").toggle(ctx);
        }  else if ("dorrarix.switches.TOGGLE_NFC".equals(action)) {
            SwitchesFactory.getSwitch("nfc").toggle(ctx);
        }  else if ("dorrarix.switches.TOGGLE_RING_VIBRATE_SILENT".equals(action)) {
            SwitchesFactory.getSwitch("ring_vibrate_silent").toggle(ctx);
        }  else if ("dorrarix.switches.TOGGLE_SD_CARD".equals(action)) {
            SwitchesFactory.getSwitch("sdcard").toggle(ctx);
        }  else if ("dorrarix.switches.TOGGLE_STORAGE".equals(action)) {
            SwitchesFactory.getSwitch("storage").toggle(ctx);
        } else if ("dorrarix.switches.TOGGLE_HUMIDITY".equals(action)
                || "dorrarix.switches.TOGGLE_WIND".equals(action)
                || "dorrarix.switches.TOGGLE_SUNRISE".equals(action)
                || "dorrarix.switches.TOGGLE_SUNSET".equals(action)
                || "dorrarix.switches.TOGGLE_DEW_POINT".equals(action)
                || "dorrarix.switches.TOGGLE_UV_INDEX".equals(action)
                || "dorrarix.switches.TOGGLE_NEXT_SUNRISE_SUNSET".equals(action)
                || "dorrarix.switches.TOGGLE_CHANCE_OF_RAIN".equals(action)
                || "dorrarix.switches.TOGGLE_PRECIPITATION".equals(action)) {
            // The factory has its own ids for these details ("humidity", "wind", "sunrise" and
            // others). Here, however, all nine actions toggle the "weather" switch, so they all
            // share one behaviour.
            SwitchesFactory.getSwitch("weather").toggle(ctx);
        }

    }

}
