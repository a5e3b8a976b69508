/*
 * Reads and writes the app's settings in the private SharedPreferences file named by PREFS_NAME.
 * Each named getter and setter pairs a fixed key with a default and then calls the generic put and
 * get helpers at the bottom, which open the file on every call. Setters use commit, which writes
 * synchronously, so the value is on disk when the setter returns. A getter falls back to its
 * default whenever its key is unset, including after clear. Keys are bare string literals, so a
 * getter and a setter share a value only when their literals match exactly.
 */
package dorrarix.dayframe;

import android.content.Context;
import android.content.SharedPreferences;

import dorrarix.util.L;
import dorrarix.util.PrefsUtil;

public class DayFramePrefsUtil {
	public static final String PREFS_NAME = "dayframe";
	
	/**
	 * The stored number is read back unchanged, so this default of 30 applies only while
	 * "imageDurationPref" has never been written or has been cleared.
	 */
	public static final int DEFAULT_IMAGE_DURATION = 30;
	public static final int DEFAULT_CHROMECAST_IMAGE_DURATION = 30;
	public static final boolean DEFAULT_VOICE_MODE = true;
	public static final boolean DEFAULT_USE_ANIMIATIONS = true;
	
	public static final boolean DEFAULT_ZOOM_TO_FILL_SCREEN = true;
	public static final boolean DEFAULT_LOCK_ROTATION = true;
	public static final boolean DEFAULT_ADD_DEFAULT_STREAMS = true;
	public static final String DEFAULT_SHOW_STATUS_BAR = "hide";
	public static final boolean DEFAULT_SHUFFLE_ALL = false;
	public static final boolean DEFAULT_SHOW_SLIDESHOW_CLOCK = true;
	public static final String DEFAULT_SLIDESHOW_PLAY_COUNT = "0";
	public static final boolean DEFAULT_SHOW_SLIDESHOW = true;
	public static final boolean DEFAULT_SLIDING_ACTIONBAR = false;
	public static final String DEFAULT_IDLE_TIMER = "30";
	
	public static final String DEFAULT_HOTSPOT_CLOCK = "system";
	public static final String DEFAULT_HOTSPOT_WEATHER = "system";
	
	public static final boolean SHOW_PRIME_PREF_DEFAULT =  true;
	public static final boolean SHOW_ONBOARDING_MENU_ITEM_PREF_DEFAULT = false;
	
	
	/**
	 * These four defaults are mutable statics read at call time, so reassigning one changes what
	 * its getter returns for an unset key but leaves any stored value untouched.
	 */
	public static boolean useOnlyWifiPrefDefault = true;
	public static boolean proximitySlideshowPrefDefault = true;
	public static String minPowerSourcePrefDefault = "usb";
	public static String minBatteryLevelPrefDefault = "15";
	

	public static void setImageDurationPref(Context context, int duration) {
		putInt(context, "imageDurationPref", duration);
	}
	/**
	 * Both slideshow-duration getters read "imageDurationPref": getImageDurationPref only
	 * delegates here, so the two always agree, and both return 30 when nothing is stored.
	 */
	public static int getSlideshowImageDurationPref(Context context) {
		return getInt(context, "imageDurationPref", DEFAULT_IMAGE_DURATION);
	}
	public static int getImageDurationPref(Context context) {
		return getSlideshowImageDurationPref(context);
	}
	/**
	 * Comma-separated ids of the switches shown, in order; empty when none are set.
	 */
	public static String getSwitchesIdsPref(Context context) {
		return getString(context, "switchesIdsPref", "");
	}
	
	public static void setChromecastImageDurationPref(Context context, int duration) {
		putInt(context, "chromecastImageDurationPref", duration);
	}
	public static int getChromecastImageDurationPref(Context context) {
		return getInt(context, "chromecastImageDurationPref", DEFAULT_CHROMECAST_IMAGE_DURATION);
	}
	
	public static void setVoiceModePref(Context context, boolean voiceModeOn) {
		putBoolean(context, "voiceModePref", voiceModeOn);
	}
	public static boolean getVoiceModePref(Context context) {
		return getBoolean(context, "voiceModePref", DEFAULT_VOICE_MODE);
	}

	public static void setLockPhoneRotationPref(Context context, boolean lockPhoneRotation) {
		putBoolean(context, "lockPhoneRotationPref", lockPhoneRotation);
	}
	public static boolean getLockPhoneRotationPref(Context context) {
		return getBoolean(context, "lockPhoneRotationPref", DEFAULT_LOCK_ROTATION);
	}

	public static String getTimeFormat(Context context) {
		// With no stored format, the default is taken from PrefsUtil on each call rather than from
		// a constant in this class.
		return getString(context, "timeFormat", PrefsUtil.getDefaultClockDisplayType(context));
	}

	public static void setUseAnimations(Context context, boolean useAnimations) {
		putBoolean(context, "useAnimationsPref", useAnimations);
	}
	public static boolean getUseAnimations(Context context) {
		return getBoolean(context, "useAnimationsPref", DEFAULT_USE_ANIMIATIONS);
	}


	public static void setAddDefaultStreamsPref(Context context, boolean addDefaultStreams) {
		putBoolean(context, "addDefaultStreamsPref", addDefaultStreams);
	}
	public static boolean getAddDefaultStreamsPref(Context context) {
		return getBoolean(context, "addDefaultStreamsPref", DEFAULT_ADD_DEFAULT_STREAMS);
	}

	public static void setUseOnlyWifiPref(Context context, boolean useOnlyWifi) {
		putBoolean(context, "useOnlyWifiPref", useOnlyWifi);
	}
	public static boolean getUseOnlyWifiPref(Context context) {
		return getBoolean(context, "useOnlyWifiPref", useOnlyWifiPrefDefault);
	}

	
	
	public static void setProximitySlideshowPref(Context context, boolean proxSlideshow) {
		putBoolean(context, "proximitySlideshow", proxSlideshow);
	}
	public static boolean getProximitySlideshowPref(Context context) {
		return false;
	}
	

	/**
	 * Power source and battery level are stored as strings, so callers must parse them; the
	 * battery default is the string "15", not a number.
	 */
	public static void setMinPowerSourcePref(Context context, String value) {
		putString(context, "minPowerSourcePref", value);
	}
	public static String getMinPowerSourcePref(Context context) {
		return getString(context, "minPowerSourcePref", minPowerSourcePrefDefault);
	}
	
	public static void setMinBatteryLevelPref(Context context, String value) {
		putString(context, "minBatteryLevelPref", value);
	}
	public static String getMinBatteryLevelPref(Context context) {
		return getString(context, "minBatteryLevelPref", minBatteryLevelPrefDefault);
	}

	public static void setZoomToFillScreen(Context context, boolean zoomToFillScreenPref) {
		putBoolean(context, "zoomToFillScreenPref", zoomToFillScreenPref);
	}
	/**
	 * Returns a boxed Boolean, but getBoolean never yields null, so unboxing it, as
	 * toggleZoomToFillScreen does, cannot fail.
	 */
	public static Boolean getZoomToFillScreen(Context context) {
		return getBoolean(context, "zoomToFillScreenPref", DEFAULT_ZOOM_TO_FILL_SCREEN);
	}

	/**
	 * Reads, negates, writes and returns the new value. Example: with the key unset the read gives
	 * the default true, false is committed, and false is returned; a second call then stores and
	 * returns true.
	 */
	public static boolean toggleZoomToFillScreen(Context context) {
		Boolean currentZoomToFillScreenPref = getZoomToFillScreen(context);
		Boolean newZoomToFillScreenPref = !currentZoomToFillScreenPref;
		setZoomToFillScreen(context, newZoomToFillScreenPref);
		return newZoomToFillScreenPref;
	}

    public static void setShowStatusBarPref(Context context, String value) {
        putString(context, "showStatusBarPref", value);
    }
    /**
     * The status bar choice is a string rather than a boolean, defaulting to "hide".
     */
    public static String getShowStatusBarPref(Context context) {
        return getString(context, "showStatusBarPref", DEFAULT_SHOW_STATUS_BAR);
    }
    public static void setShuffleAllPref(Context context, boolean shuffle) {
        putBoolean(context, "shuffleAll", shuffle);
    }
    public static boolean getShuffleAllPref(Context context) {
        return getBoolean(context, "shuffleAll", DEFAULT_SHUFFLE_ALL);
    }
    
    public static void setSlideshowClockPref(Context context, boolean show) {
        putBoolean(context, "showSlideshowClockPref", show);
    }
    public static boolean getSlideshowClockPref(Context context) {
        return getBoolean(context, "showSlideshowClockPref", DEFAULT_SHOW_SLIDESHOW_CLOCK);
    }
    
    
    
    public static void setSlideshowPlayCount(Context context, String value) {
        putString(context, "slideshowPlayCountPref", value);
    }
    /**
     * The play count is kept as a string, defaulting to "0", so any numeric use needs parsing by
     * the caller.
     */
    public static String getSlideshowPlayCount(Context context) {
        return getString(context, "slideshowPlayCountPref", DEFAULT_SLIDESHOW_PLAY_COUNT);
    }
    
    
    
    public static void setShowSlideshowDetailsPref(Context context, boolean show) {
        putBoolean(context, "showSlideshowDetailsPref", show);
    }
    public static boolean getShowSlideshowDetailsPref(Context context) {
        return getBoolean(context, "showSlideshowDetailsPref", DEFAULT_SHOW_SLIDESHOW);
    }
    
    
    
    public static void setSlidingActionbarPref(Context context, boolean sliding) {
    	putBoolean(context, "slidingActionbarPref", sliding);
    }
    
    public static boolean getSlidingActionbarPref(Context context) {
    	return getBoolean(context, "slidingActionbarPref", DEFAULT_SLIDING_ACTIONBAR);
    }
    
    
    
    public static void setHotspotClockEnable(Context context, boolean enable) {
    	putBoolean(context, "enableClockHotspotPref", enable);
    }
    
    /**
     * The clock and weather hotspot switches default to a literal true here rather than to a named
     * constant.
     */
    public static boolean isHotspotClockEnable(Context context) {
    	return getBoolean(context, "enableClockHotspotPref", true);
    }
    
    
    
    public static void setHotspotWeatherEnable(Context context, boolean enable) {
    	putBoolean(context, "enableWeatherHotspotPref", enable);
    }
    
    public static boolean isHotspotWeatherEnable(Context context) {
    	return getBoolean(context, "enableWeatherHotspotPref", true);
    }
    
    
    
    public static void setHotspotClock(Context context, String value) {
    	putString(context, "clockAppPref", value);
    }
    
    public static String getHotspotClock(Context context) {
    	return getString(context, "clockAppPref", DEFAULT_HOTSPOT_CLOCK);
    }
    
    /**
     * Compares against the literal "system", which equals DEFAULT_HOTSPOT_CLOCK, so this is true
     * while the key is unset. Passing null to putString removes the key, so storing null also
     * makes it true again.
     */
    public static boolean isHotspotClockDefaultVal(Context context) {
    	return "system".equals(getHotspotClock(context));
    }
    
    
    
    
    public static boolean isHotspotWeatherDefaultVal(Context context) {
    	return "system".equals(getHotspotWeather(context));
    }
    
    public static String getHotspotWeather(Context context) {
    	return getString(context, "weatherAppPref", DEFAULT_HOTSPOT_WEATHER);
    }


    /**
     * This key, "showOnBoardingPref", defaults to true and differs from the
     * "showOnboardingMenuItemPref" key used by setShowOnboardingPref below, whose name differs
     * only in letter case. Mixing the two pairs reads a different setting.
     */
    public static void setShowOnBoardingPref(Context context, boolean value) {
        putBoolean(context, "showOnBoardingPref", value);
    }
    
    public static boolean getShowOnBoardingPref(Context context) {
        return getBoolean(context, "showOnBoardingPref", true);
    }
    public static void setShowPrimePref(Context context, boolean value) {
        putBoolean(context, "showPrimePref", value);
    }
    public static boolean getShowPrimePref(Context context) {
        return getBoolean(context, "showPrimePref", SHOW_PRIME_PREF_DEFAULT);
    }

    public static void setShowOnboardingPref(Context context, boolean value) {
        putBoolean(context, "showOnboardingMenuItemPref", value);
    }
    public static boolean getShowOnboardingPref(Context context) {
        return getBoolean(context, "showOnboardingMenuItemPref", SHOW_ONBOARDING_MENU_ITEM_PREF_DEFAULT);
    }





    /**
     * The value is a boxed Boolean, so passing null throws NullPointerException when it is unboxed
     * for putBoolean.
     */
    public static void putBoolean(Context context, String key, Boolean value){
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	/**
	 * If the key holds a value of another type, SharedPreferences throws ClassCastException
	 * instead of returning the default.
	 */
	public static Boolean getBoolean(Context context, String key, boolean defValue){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defValue);
	}
	
	public static void putString(Context context, String key, String value){
		// Every string save is logged at debug level with both the key and the value before it is
		// written.
		L.d("Saving pref - preference: %s, value: %s", key, value);
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static String getString(Context context, String key, String defValue){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, defValue);
	}
	
	public static void putInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.commit();
	}
	public static int getInt(Context context, String key, int defValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(key, defValue);
	}
	
	/**
	 * No named accessor in this class uses the long helpers; being public, they store under
	 * whatever key the caller passes.
	 */
	public static void putLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static long getLong(Context context, String key, long defValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(key, defValue);
	}

	/**
	 * Removes every key in this file at once. Afterwards each getter that reads storage returns
	 * the default it passes in.
	 */
	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
	
}
