package dorrarix.switches.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import dorrarix.switches.SwitchesFactory;
import dorrarix.switches.WifiSignalManager;
import dorrarix.switches.model.RefreshLibrary;
import dorrarix.switches.model.SwitchModel;
import dorrarix.switches.model.WindSpeed;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.Util;
import dorrarix.weather.WeatherManager;
import dorrarix.weather.WeatherPollListener;
import dorrarix.weather.WeatherPrefsUtil;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the broadcast receivers and listeners that turn system and weather events into switch
 * state intents.
 */
public class SwitchesReceivers {	
	public List<SwitchModel> mSwitches;
    public static final String DATA_STORE_NAME = "switches-receivers";
    private AppStatusChangeListener mAppStatusChangeListener;
    private Object mSyncStatusHandle;
        
	// Receiver for frequent battery level updates.
    protected BroadcastReceiver mBatteryLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, final Intent intent) {
            Util.announceIntent(ctx, "dorrarix.switches.BATTERY_STATE_CHANGED");
        }
    };
    
    protected BroadcastReceiver mOnWifiSignalChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	WifiSignalManager wifiSignalManager = new WifiSignalManager();
        	wifiSignalManager.announceWifiSignalChanged(context);
        }   
    };
    
    protected BroadcastReceiver mRefreshLibrary = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            	RefreshLibrary.setRefreshLibrary(context, true);
            	
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            	RefreshLibrary.setRefreshLibrary(context, false);          	
            }            
        }        
    };
    
    /**
     * Cached value of the current day of month.
     */
    protected String mDayOfMonth = "";
    
	/**
     * Broadcast receiver for date and time changes.
     * This will fire the DATE_CHANGED intent when the day of month changes.
     */
    protected BroadcastReceiver mOnDateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, final Intent intent) {
            // Time ticks arrive every minute; DATE_CHANGED is sent only when the day of month
            // differs from the cached one. The empty initial value makes the first tick always
            // announce.
            if (mDayOfMonth != null && !mDayOfMonth.equals(DateTimeUtil.getDayOfMonth(ctx))) {
                mDayOfMonth = DateTimeUtil.getDayOfMonth(ctx);     
                Util.announceIntent(ctx, "dorrarix.hdwidgets.DATE_CHANGED");
            }
        }
    };
    
    protected BroadcastReceiver mSdCardStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, final Intent intent) {            
            Util.announceIntent(ctx, "dorrarix.switches.SD_CARD_STATE_CHANGED");
        }
    };    
    
    /**
     * Event handler for Weather updates in order to update the precipitation and
     * related subtitles quickly
     */
    protected BroadcastReceiver mWeatherUpdater =  new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, final Intent intent) {
        	// Chance of rain may need its own poll, so it is handled separately from the other
        	// weather switches below.
        	pollForChanceOfRainSwitch(ctx, intent); 
        	Util.announceIntent(ctx, SwitchesFactory.getSwitch("humidity").getStateIntent());
        	Util.announceIntent(ctx, SwitchesFactory.getSwitch(WindSpeed.ID).getStateIntent());
        	Util.announceIntent(ctx, SwitchesFactory.getSwitch("sunrise").getStateIntent());
        	Util.announceIntent(ctx, SwitchesFactory.getSwitch("sunset").getStateIntent());
        	Util.announceIntent(ctx, SwitchesFactory.getSwitch("dew_point").getStateIntent());
        	Util.announceIntent(ctx, SwitchesFactory.getSwitch("uv_index").getStateIntent());
        	Util.announceIntent(ctx, SwitchesFactory.getSwitch("next_sunrise_sunset").getStateIntent());
        	Util.announceIntent(ctx, SwitchesFactory.getSwitch("precipitation").getStateIntent());        	
        }
    };
    
    /**
     * Register class receivers and set them active.
     * 
     * @param Context The view's Activity context.
     * @param ArrayList<SwitchModel> The active switches list
     */
    public void registerReceiver(final Context ctx, final List<SwitchModel> switches) {    	
    	// Kept so later weather updates can check which switches are showing.
    	mSwitches = switches;
    	// Watch for battery-level changes
        ctx.registerReceiver(mBatteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        // Watch for wifi signal changes
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        ctx.registerReceiver(mOnWifiSignalChanged, wifiFilter);
        
        // Watch for Refresh Library
        IntentFilter refreshLibraryFilter = new IntentFilter();
        refreshLibraryFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        refreshLibraryFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media scanner and mount broadcasts carry a file: data URI and won't match a filter
        // without this scheme.
        refreshLibraryFilter.addDataScheme("file");
        ctx.registerReceiver(mRefreshLibrary, refreshLibraryFilter);
        
        // Watch for date and time changes.
        IntentFilter dateChangedFilter = new IntentFilter();
        dateChangedFilter.addAction(Intent.ACTION_TIME_TICK);
        dateChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        ctx.registerReceiver(mOnDateChanged, dateChangedFilter);
        
        //SdCard State Changes
        IntentFilter mountUnmountFilter = new IntentFilter();
        mountUnmountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mountUnmountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mountUnmountFilter.addDataScheme("file");
        ctx.registerReceiver(mSdCardStateChangedReceiver, mountUnmountFilter);
        
        // Mobile Data State Change register listner
        AppStatusChangeListener appStatusChangeListener = new AppStatusChangeListener(ctx);
        mAppStatusChangeListener = appStatusChangeListener;
        TelephonyManager telManager = 
        	(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony and sync listeners registered below are removed in
        // unRegisterReceiver.
        telManager.listen(appStatusChangeListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        
        // Auto-sync state register (Sync Listner)
        mSyncStatusHandle = ContentResolver.addStatusChangeListener(5, appStatusChangeListener);
        
        // Watch for weather updates
        IntentFilter weatherFilter = new IntentFilter();
        weatherFilter.addAction("dorrarix.hdwidgets.WEATHER_UPDATED");
        ctx.registerReceiver(mWeatherUpdater, weatherFilter);
    }
    
    /**
     * Unregister previously registered receivers.
     * 
     * @param Activity The view's Activity context.
     */
    public void unRegisterReceiver(final Activity activity) {
    	// Each unregister goes through the safe helper, so a receiver that was never registered
    	// can be passed here.
    	Util.unregisterReceiverSafe(activity, mBatteryLevelReceiver);
    	Util.unregisterReceiverSafe(activity, mOnWifiSignalChanged);
    	Util.unregisterReceiverSafe(activity, mRefreshLibrary);   	
    	Util.unregisterReceiverSafe(activity, mSdCardStateChangedReceiver);
    	Util.unregisterReceiverSafe(activity, mOnDateChanged);    	
    	Util.unregisterReceiverSafe(activity, mWeatherUpdater);
    	if (mAppStatusChangeListener != null) {
    		TelephonyManager telManager =
    			(TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    		telManager.listen(mAppStatusChangeListener, PhoneStateListener.LISTEN_NONE);
    		mAppStatusChangeListener = null;
    	}
    	if (mSyncStatusHandle != null) {
    		ContentResolver.removeStatusChangeListener(mSyncStatusHandle);
    		mSyncStatusHandle = null;
    	}
    }
    
    /**
     * Check the weather source code when a weather update occurs to see if
     * we need to poll WUnderground for chanceOfRain and sub-title info
     *
     * @param ctx The view's context.
     * @param intent Intent fired for the weather updated broadcast
     */
    protected void pollForChanceOfRainSwitch(final Context ctx, final Intent intent) {
        // Polling only happens when the chance of rain switch is on screen.
        if (isSwitchActive(ctx, "chance_of_rain")) {
            if (WeatherPrefsUtil.getWeatherSourceCode(ctx).equals(
                WeatherSource.WUnderground.getCode())) {
                // Weather data already polled in weather update, update UI now
                Util.announceIntent(ctx, SwitchesFactory.getSwitch("chance_of_rain").getStateIntent());
            } else if (!intent.hasExtra("skipSwitchPolling")) {
                // Wunderground weather not yet available, trigger polling
                WeatherSource wuSource = WeatherSource.WUnderground;
                ArrayList<WeatherSource> services = new ArrayList<WeatherSource>();
                services.add(wuSource);
                cacheWeatherAndNotify(ctx, services, "chance_of_rain");
            }
        }
    }
    
    /**
     * Check whether a switch is in the active switches list
     *
     * @param String the switch id
     * @return boolean whether the switch was active
     */
    private boolean isSwitchActive(final Context ctx, final String switchId) {
        // Needs registerReceiver to have run first; mSwitches is null before that.
        for (SwitchModel sm : mSwitches) {
            if (sm.getId().equals(switchId)) {
                return true;
            }
        }
        return false;
    }
 
    /**
     * Call the weather update manager to cache weather and announce the selected
     * switchId once the weather data is ready.
     *
     * @param Context The view's Activity context.
     * @param ArrayList<WeatherSource> The selected weather sources
     * @param String switch component id
     */
    public static void cacheWeatherAndNotify(final Context ctx, ArrayList<WeatherSource> sources,
        final String switchId) {
        WeatherManager.getCurrentWeatherFromSelectedServices(ctx, sources, new WeatherPollListener() {
           
			@Override
			public void onComplete(Context context) {
				 // Only chance_of_rain is announced on completion; other switch ids poll without
				 // notifying.
				 if (switchId.equals("chance_of_rain")) {
	                    Util.announceIntent(context, SwitchesFactory.getSwitch("chance_of_rain").getStateIntent());
	             }       
			}

			@Override
			public void onError(Context context, WeatherLocation location) {
			}

			@Override
			public void onUpdate(Context context, Weather result) {
			}
         
        });
    }
}
