/*
 * Maps a string switch id to a newly created SwitchModel of the matching type. Each call allocates
 * its own instance, so callers never share switch objects or any state held in their fields. An id
 * outside the fixed set yields null. Callers such as the broadcast receiver depend on their ids
 * being spelled exactly as they are here.
 */
package dorrarix.switches;

import dorrarix.switches.model.Airplane;
import dorrarix.switches.model.AppSetting;
import dorrarix.switches.model.AutoBirghtness;
import dorrarix.switches.model.AutoSync;
import dorrarix.switches.model.Battery;
import dorrarix.switches.model.Blank;
import dorrarix.switches.model.Bluetooth;
import dorrarix.switches.model.Brightness;
import dorrarix.switches.model.Calendar;
import dorrarix.switches.model.CarMode;
import dorrarix.switches.model.ChanceOfRain;
import dorrarix.switches.model.Clock;
import dorrarix.switches.model.DeskMode;
import dorrarix.switches.model.DewPoint;
import dorrarix.switches.model.FlashLight;
import dorrarix.switches.model.Gps;
import dorrarix.switches.model.Humidity;
import dorrarix.switches.model.MobileData;
import dorrarix.switches.model.NextAlarm;
import dorrarix.switches.model.NextSunriseSunset;
import dorrarix.switches.model.Nfc;
import dorrarix.switches.model.NightBrightness;
import dorrarix.switches.model.NightMode;
import dorrarix.switches.model.Precipitation;
import dorrarix.switches.model.RefreshLibrary;
import dorrarix.switches.model.RingVibrateSilent;
import dorrarix.switches.model.Ringer;
import dorrarix.switches.model.ScreenTimeout;
import dorrarix.switches.model.ScreenTimeoutMax;
import dorrarix.switches.model.SdCard;
import dorrarix.switches.model.Search;
import dorrarix.switches.model.SearchVoice;
import dorrarix.switches.model.Settings;
import dorrarix.switches.model.Silent;
import dorrarix.switches.model.Storage;
import dorrarix.switches.model.Sunrise;
import dorrarix.switches.model.Sunset;
import dorrarix.switches.model.SwitchModel;
import dorrarix.switches.model.Sync;
import dorrarix.switches.model.TiltLock;
import dorrarix.switches.model.Timeout;
import dorrarix.switches.model.UsbTethering;
import dorrarix.switches.model.UvIndex;
import dorrarix.switches.model.Vibrate;
import dorrarix.switches.model.WeatherSwitch;
import dorrarix.switches.model.Wifi;
import dorrarix.switches.model.WifiHotspot;
import dorrarix.switches.model.WifiSetting;
import dorrarix.switches.model.WindSpeed;
import dorrarix.switches.model._3G;
import dorrarix.switches.model._4G;

/**
 * Has only static members and keeps no cache: asking twice for the same id returns two distinct
 * objects.
 */
public class SwitchesFactory {

    /**
     * switchId must not be null, because the first test calls switchId.equals directly and would
     * throw a NullPointerException. Matching is exact and case-sensitive, so "WiFi" returns null
     * and "search" does not match "search_voice".
     */
    public static SwitchModel getSwitch(final String switchId) {

        // The tests run top to bottom and the first match wins. There are 50 ids, so
        // getSwitch("sync") makes 49 comparisons before returning a new Sync, and an unknown id
        // makes all 50 before returning null. Ids do not always follow class names: "wind" gives
        // WindSpeed, "wireless_settings" gives WifiSetting, "apps_settings" gives AppSetting, and
        // "brightness_night" gives NightBrightness. A new id can go anywhere before the final
        // null, as long as it does not repeat an existing one.
        return switchId.equals("bluetooth") ? new Bluetooth() :
            switchId.equals("airplane_mode") ? new Airplane() :
            switchId.equals("wifi") ? new Wifi() :
            switchId.equals("autobrightness") ? new AutoBirghtness() :
            switchId.equals("tilt_lock") ? new TiltLock() :
            switchId.equals("ringer") ? new Ringer() :
            switchId.equals("silent") ? new Silent() :
            switchId.equals("vibrate") ? new Vibrate() :
            switchId.equals("gps") ? new Gps() :
            switchId.equals("mobile_data") ? new MobileData() :
            switchId.equals("autosync") ? new AutoSync() :
            switchId.equals("3g") ? new _3G() :
            switchId.equals("4g") ? new _4G() :
            switchId.equals("brightness") ? new Brightness() :
            switchId.equals("wifi_hotspot") ? new WifiHotspot() :
            switchId.equals("usb_tethering") ? new UsbTethering() :
            switchId.equals("battery") ? new Battery() :
            switchId.equals("timeout") ? new Timeout() :
            switchId.equals("night_mode") ? new NightMode() :
            switchId.equals("car_mode") ? new CarMode() :
            switchId.equals("desk_mode") ? new DeskMode() :
            switchId.equals("brightness_night") ? new NightBrightness() :
            switchId.equals("screen_timeout") ? new ScreenTimeout() :
            switchId.equals("screen_timeout_max") ? new ScreenTimeoutMax() :
            switchId.equals("clock") ? new Clock() :
            switchId.equals("calendar") ? new dorrarix.switches.model.Calendar() :
            switchId.equals("weather") ? new WeatherSwitch() :
            switchId.equals("search") ? new Search() :
            switchId.equals("search_voice") ? new SearchVoice() :
            switchId.equals("wireless_settings") ? new WifiSetting() :
            switchId.equals("flashlight") ? new FlashLight() :
            switchId.equals("nfc") ? new Nfc() :
            switchId.equals("settings") ? new Settings() :
            switchId.equals("next_alarm") ? new NextAlarm() :
            switchId.equals("ring_vibrate_silent") ? new RingVibrateSilent() :
            switchId.equals("sdcard") ? new SdCard() :
            switchId.equals("storage") ? new Storage() :
            switchId.equals("humidity") ? new Humidity() :
            switchId.equals("wind") ? new WindSpeed() :
            switchId.equals("sunrise") ? new Sunrise() :
            switchId.equals("sunset") ? new Sunset() :
            switchId.equals("dew_point") ? new DewPoint() :
            switchId.equals("uv_index") ? new UvIndex() :
            switchId.equals("chance_of_rain") ? new ChanceOfRain() :
            switchId.equals("precipitation") ? new Precipitation() :
            switchId.equals("blank") ? new Blank() :
            switchId.equals("apps_settings") ? new AppSetting() :
            switchId.equals("refresh_library") ? new RefreshLibrary() :
            switchId.equals("sync") ? new Sync() :
            switchId.equals("next_sunrise_sunset") ? new NextSunriseSunset() : null;
    }
}
