/*
 * Holds the catalogue of available switches and the fixed preset rows, and provides lookups, state
 * queries, change broadcasts and a settings shortcut around them. The switch array starts in
 * declaration order and is re-sorted by localized title on the first getSwitches call after
 * mIsSwitchesSorted is cleared, which SwitchSystemUpdateReceiver does on a locale change. Presets
 * are static rows of switch ids, indexed by id on the first getPreset call. State reads go through
 * SwitchesFactory by id, and the announce methods send groups of related state-change actions
 * together through Util.announceIntent.
 */
package dorrarix.switches;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import dorrarix.switches.model.SwitchModel;
import dorrarix.switches.model.SwitchRowModel;
import dorrarix.util.ErrorReporter;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SwitchManager {
	public static final String GROUP_STATUS= "status";
	public static final String GROUP_PHONE= "phone";
	public static final String GROUP_TABLET= "tablet";
	public static final String SWITCH_DEFAULT_VALUE="brightness";
	public static int mExceptionCount = 0;
	public static final int MAX_EXCEPTION_COUNT = 5;

	/**
	 * Cleared from outside when the locale changes; the next getSwitches call then re-sorts by the
	 * titles in the new language.
	 */
	public static boolean mIsSwitchesSorted= false;
	
	/**
	 * Declaration order only holds until the first getSwitches call, which replaces this array
	 * with one sorted by title.
	 */
	private static SwitchModel[] SWITCHES = {
		SwitchesFactory.getSwitch("3g"),
		SwitchesFactory.getSwitch("4g"),
		SwitchesFactory.getSwitch("autobrightness"),
		SwitchesFactory.getSwitch("autosync"),
		SwitchesFactory.getSwitch("battery"),
		SwitchesFactory.getSwitch("bluetooth"),
		SwitchesFactory.getSwitch("calendar"),
		SwitchesFactory.getSwitch("clock"), 
		SwitchesFactory.getSwitch("mobile_data"),
		SwitchesFactory.getSwitch("car_mode"),
		SwitchesFactory.getSwitch("timeout"),
		SwitchesFactory.getSwitch("airplane_mode"),
		SwitchesFactory.getSwitch("gps"),
		SwitchesFactory.getSwitch("brightness_night"),
		SwitchesFactory.getSwitch("night_mode"),
		SwitchesFactory.getSwitch("ringer"),
		SwitchesFactory.getSwitch("screen_timeout"),
		SwitchesFactory.getSwitch("screen_timeout_max"),
		SwitchesFactory.getSwitch("search"),
		SwitchesFactory.getSwitch("silent"),
		SwitchesFactory.getSwitch("tilt_lock"),
		SwitchesFactory.getSwitch("usb_tethering"),		
		SwitchesFactory.getSwitch("vibrate"),
		SwitchesFactory.getSwitch("search_voice"),
		SwitchesFactory.getSwitch("weather"),
		SwitchesFactory.getSwitch("wifi"),
		SwitchesFactory.getSwitch("wifi_hotspot"),
		SwitchesFactory.getSwitch("flashlight"),
		SwitchesFactory.getSwitch("wireless_settings"),
		SwitchesFactory.getSwitch("apps_settings"),
		SwitchesFactory.getSwitch("settings"),
		SwitchesFactory.getSwitch("nfc"),
		SwitchesFactory.getSwitch("next_alarm"),
		SwitchesFactory.getSwitch("ring_vibrate_silent"),
		SwitchesFactory.getSwitch("sdcard"),
		SwitchesFactory.getSwitch("storage"),
		SwitchesFactory.getSwitch("humidity"),
		SwitchesFactory.getSwitch("wind"),
		SwitchesFactory.getSwitch("sunrise"),
		SwitchesFactory.getSwitch("sunset"),
		SwitchesFactory.getSwitch("dew_point"),
		SwitchesFactory.getSwitch("uv_index"),
		SwitchesFactory.getSwitch("chance_of_rain"),
		SwitchesFactory.getSwitch("precipitation"),
		SwitchesFactory.getSwitch("brightness"),		
		SwitchesFactory.getSwitch("blank"),
		SwitchesFactory.getSwitch("refresh_library"),
		SwitchesFactory.getSwitch("sync"),
		SwitchesFactory.getSwitch("next_sunrise_sunset"),
		SwitchesFactory.getSwitch("desk_mode")
		};

	/**
	 * Sorts by getTitle(ctx) through a TreeMap, so the order follows the context's current
	 * language; with titles "Wi-Fi" and "Battery", "Battery" comes first. Titles are the map keys,
	 * so two switches with equal titles leave only the later one, and the array stays that much
	 * shorter. A re-sort assigns a new array, so a caller still holding an earlier result keeps
	 * the old order.
	 */
	public static SwitchModel[] getSwitches(Context ctx)
	{
		if (!mIsSwitchesSorted){
			TreeMap<String, SwitchModel> map= new TreeMap<String, SwitchModel>();
			for (SwitchModel model: SWITCHES){
				map.put(model.getTitle(ctx), model);
		    }
			SWITCHES= map.values().toArray(new SwitchModel[map.size()]);
			mIsSwitchesSorted= true;
		}
	    return SWITCHES;
	}
	
	//Preset switch rows
	public final static SwitchRowModel PRESET_DEFAULT = new SwitchRowModel("default", R.string.switch_preset_default, new String[] { 
		"airplane_mode", "bluetooth", "wifi", 
		"autobrightness", "tilt_lock", "battery", 
		"weather", "wireless_settings" 
	});
	/**
	 * Each preset lists exactly eight switch ids, and an id may repeat within one row, as "wifi"
	 * does three times in the communication preset.
	 */
	public final static SwitchRowModel PRESET_4G_PHONE = new SwitchRowModel("4g_phone", R.string.switch_preset_4g_phone, new String[] { 
		"4g", "ringer", "bluetooth", 
		"brightness",  "tilt_lock", "wifi", 
		"battery", "wireless_settings" 
	});
	public final static SwitchRowModel PRESET_3G_PHONE = new SwitchRowModel("3g_phone", R.string.switch_preset_3g_phone, new String[] { 
		"3g", "ringer", "bluetooth", 
		"brightness",  "tilt_lock", "wifi", 
		"battery", "wireless_settings" 
	});
	public final static SwitchRowModel PRESET_TABLET = new SwitchRowModel("tablet", R.string.switch_preset_tablet, new String[] { 
	    "brightness",  "autosync", "tilt_lock",
	    "wifi",  "battery", "weather",
	    "wireless_settings", "clock" 	
	});
	public final static SwitchRowModel PRESET_TRAVEL_PHONE = new SwitchRowModel("traveller",R.string.switch_preset_travel_phone, new String[] { 
		"airplane_mode", "wifi", "wifi_hotspot", 
		"usb_tethering", "bluetooth", "battery",
		"wireless_settings", "flashlight" 
	});
	public final static SwitchRowModel PRESET_TRAVEL_TABLET = new SwitchRowModel("traveller-tablet",R.string.switch_preset_travel_tablet, new String[] { 
		"airplane_mode", "wifi", "brightness",  
		"autosync", "tilt_lock", "battery", 
		"weather", "wireless_settings" 
	});
	public final static SwitchRowModel PRESET_MEDIA = new SwitchRowModel("media", R.string.switch_preset_media, new String[] { 
		"tilt_lock", "brightness", "airplane_mode", 
		"wifi", "wireless_settings", "battery", 
		"clock", "wifi" 
	});
	public final static SwitchRowModel PRESET_COMMUNICATION = new SwitchRowModel("communication", R.string.switch_preset_communication, new String[] { 
		"bluetooth", "ringer", "airplane_mode",
		"mobile_data", "battery", "wifi",
		"wifi", "wifi" 
	});
	public final static SwitchRowModel PRESET_POWERSAVER = new SwitchRowModel("powersaver", R.string.switch_preset_powersaver, new String[] { 
	    "gps", "mobile_data",  "wifi",
	    "brightness", "autosync", "battery", 
	    "wifi",  "wifi" 
	});
	public final static SwitchRowModel PRESET_MODES = new SwitchRowModel("modes",R.string.switch_preset_modes, new String[] { 
	    "battery", "brightness", "car_mode",
	    "night_mode", "car_mode", "apps_settings", 
	    "wifi", "mobile_data" 
	});
	public final static SwitchRowModel PRESET_DEV = new SwitchRowModel("dev", R.string.switch_preset_dev, new String[] { 
			"brightness_night", "wifi", "weather", 
			"tilt_lock", "screen_timeout_max", "battery",
		    "gps", "nfc"
	});
	public final static SwitchRowModel PRESET_PHONE_LOCKSCREEN = new SwitchRowModel("phone_lockscreen", R.string.switch_preset_phone_lockscreen, new String[] { 
		"flashlight", "brightness", "timeout", 
		"screen_timeout", "search_voice", "battery",
		"wireless_settings", "ringer"
	});
	public final static SwitchRowModel PRESET_TABLET_LOCKSCREEN = new SwitchRowModel("tablet_lockscreen", R.string.switch_preset_tablet_lockscreen, new String[] { 
		"brightness_night", "brightness", "wifi", 
		"screen_timeout", "tilt_lock",  
		"battery", "wireless_settings",
		"battery",
	});
	/**
	 * This order is what getPresetIds returns and what getPreset indexes; all 13 ids are distinct,
	 * so no preset replaces another in the map.
	 */
	public final static SwitchRowModel[] PRESETS = { 
		PRESET_DEFAULT, 
		PRESET_TABLET,
		PRESET_PHONE_LOCKSCREEN,
		PRESET_TABLET_LOCKSCREEN,
		PRESET_TRAVEL_TABLET, 
		PRESET_4G_PHONE,
		PRESET_3G_PHONE,
		PRESET_TRAVEL_PHONE, 
		PRESET_MEDIA,
		PRESET_COMMUNICATION,
		PRESET_POWERSAVER,
		PRESET_MODES,
		PRESET_DEV 
	};
	
	public static Boolean $softLockOn = null; 
	
	/**
	 * Empty until the first getPreset call fills it from PRESETS, and never cleared afterwards.
	 */
	private static Map<String, SwitchRowModel> presetMap = new HashMap<String, SwitchRowModel>();

	
	/**
	 * Any id not among the presets, including a custom row id, gives null;
	 * SwitchRowModelManager.get falls back here when no stored row parses, so null there means
	 * neither matched.
	 */
	public static SwitchRowModel getPreset(String presetId) {
		
		//Lazily index the presets by id
		if(presetMap.size() == 0) {
			for(SwitchRowModel model : PRESETS) {
				presetMap.put(model.id, model);
			}
		}
		
		return presetMap.get(presetId);
	}

	/**
	 * Element i is the id of getSwitches(ctx)[i], so ids come out in localized title order, and
	 * calling this runs a pending sort first.
	 */
	public static String[] getSwitchOptionIds(Context ctx) {
		SwitchModel[] switches = getSwitches(ctx);
		String[] optionIds = new String[switches.length];
		
		for (int i = 0; i < switches.length ; i++) {
			optionIds[i] = switches[i].getId();
		}
		return optionIds;
	}
	
	/**
	 * Unlike switch ids, these stay in PRESETS declaration order, starting with "default" then
	 * "tablet".
	 */
	public static String[] getPresetIds() {
		String[] optionIds = new String[PRESETS.length];
		
		for (int i = 0; i < PRESETS.length ; i++) {
			optionIds[i] = PRESETS[i].id;
		}
		return optionIds;
	}
	
	/**
	 * Linear scan of the 13 presets; a null id throws NullPointerException because id is the
	 * receiver of equals.
	 */
	public static boolean isPresets(String id) {
		boolean isPreset = false;
		for (SwitchRowModel model : PRESETS) {
			if(id.equals(model.id)) {
				isPreset = true;
				break;
			}
		}
		return isPreset;
	}
	
	/**
	 * Returns -2 when switchId is null, after reporting it through ErrorReporter without throwing;
	 * otherwise the value is the switch's own getState result with refresh passed through. The
	 * switch comes from SwitchesFactory by id, not from the sorted SWITCHES array.
	 */
	public static int getSwitchState(Context ctx, String switchId, boolean refresh) {
		int result = -2;
		L.d("Switch:" + switchId + " Refresh:" + refresh);
		
		if(switchId == null) {
			ErrorReporter.handleSilentException(ctx, new Exception("Switch is null in getSwitchState"));
		}
		else {
		
			SwitchModel mySwitch = SwitchesFactory.getSwitch(switchId);
			result = mySwitch.getState(ctx, refresh);
		}
		return result;
	}
	

	/**
	 * The constants carry a leading underscore because a Java identifier cannot start with a
	 * digit.
	 */
	public enum NetworkType {
		_2G,
		_3G,
		_4G
	}

	/**
	 * All four ringer-related state-change actions go out for a single event;
	 * SwitchSystemUpdateReceiver calls this on RINGER_MODE_CHANGED_ACTION.
	 */
	public static void announceRingerSilentVibrateChangeIntent(Context ctx) {
		
			Util.announceIntent(ctx, "dorrarix.switches.RINGER_STATE_CHANGED");
			Util.announceIntent(ctx, "dorrarix.switches.SILENT_STATE_CHANGED");
			Util.announceIntent(ctx, "dorrarix.switches.VIBRATE_STATE_CHANGED");
			Util.announceIntent(ctx, "dorrarix.switches.RING_VIBRATE_SILENT_STATE_CHANGED");
	
	}

	/**
	 * This and the two brightness methods below send the same three actions, differing only in
	 * which goes first, the one the method is named for.
	 */
	public static void announceNightBrightnessChange(Context ctx) {
		
			Util.announceIntent(ctx, "dorrarix.switches.NIGHT_BRIGHTNESS_STATE_CHANGED");
			Util.announceIntent(ctx, "dorrarix.switches.BRIGHTNESS_STATE_CHANGED");
			Util.announceIntent(ctx, "dorrarix.switches.AUTOBRIGHTNESS_STATE_CHANGED");
	
	}

	public static void announceAutoBrightnessChange(Context ctx) {
	
			Util.announceIntent(ctx, "dorrarix.switches.AUTOBRIGHTNESS_STATE_CHANGED");
			Util.announceIntent(ctx, "dorrarix.switches.BRIGHTNESS_STATE_CHANGED");
			Util.announceIntent(ctx, "dorrarix.switches.NIGHT_BRIGHTNESS_STATE_CHANGED");
	
	}

	public static void announceBrightnessChange(Context ctx) {
		
			Util.announceIntent(ctx, "dorrarix.switches.BRIGHTNESS_STATE_CHANGED");
			Util.announceIntent(ctx, "dorrarix.switches.AUTOBRIGHTNESS_STATE_CHANGED");
			Util.announceIntent(ctx, "dorrarix.switches.NIGHT_BRIGHTNESS_STATE_CHANGED");
		
	}
	
	public static void openPhoneSettingScreen(Context ctx){
		Intent intent= getNewIntent();
		// SDK_INT above ICE_CREAM_SANDWICH_MR1 means API 16 or later.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){//api level >15
		    // If the data roaming settings screen cannot be started, startActivity throws and the
		    // general settings screen is opened instead; the stack trace is only printed.
		    try{
			    intent.setAction("android.settings.DATA_ROAMING_SETTINGS");
		   		ctx.startActivity(intent);
		    }catch(Exception ex){
		    	ex.printStackTrace();
		   	    intent.setAction(Settings.ACTION_SETTINGS);
		   		ctx.startActivity(intent);
		    }
		}
		else{ // api level <=15
			// On API 15 and below the phone settings activity is addressed by explicit component,
			// keeping the ACTION_MAIN action from getNewIntent; there is no fallback, so a failure
			// to start it reaches the caller.
			intent.setClassName("com.android.phone","com.android.phone.Settings");
	   		ctx.startActivity(intent);
		}
	}
	
	/**
	 * Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
	 * setFlags replaces any existing flags, so further flags must be added with addFlags
	 * afterwards.
	 */
	public static Intent getNewIntent(){
		Intent intent = new Intent(Intent.ACTION_MAIN);
   		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}	

}
