/*
 * Sends app usage events and user properties to Amplitude. init must run first: it records whether
 * the app is in development mode and initializes Amplitude only outside it. After that, the public
 * log and session methods do nothing in development mode. Each public method builds its property
 * map and routes it through the logEvent overloads, which convert the map to JSON before sending.
 */
package dorrarix.util;

import android.content.Context;

import com.amplitude.api.Amplitude;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUtil {

    /**
     * Set by init and false until then, so calls made before init still reach Amplitude.
     */
    protected static boolean mInDevMode = false;
    /**
     * Holds every property ever set through setGlobalProperty, and the whole object is sent each
     * time, not just the newest key.
     */
    protected static JSONObject mGlobalUserProperties = new JSONObject();

    public static void init(Context context, String apiKey) {
        mInDevMode = Util.isInDevelopmentMode(context);
        if (!mInDevMode) {
            Amplitude.initialize(context, apiKey);
        }
    }

    /**
     * Logs two events per click: a shared event carrying the label as its button property, and one
     * named after the label, so label ok gives checkingInPopup-click-ok.
     */
    public static void logCheckingInButtonClicked(String label) {
        if (!mInDevMode) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("button", label);
            logEvent("checkingInPopup-click", properties);
            logEvent("checkingInPopup-click-" + label);
        }
    }

    public static void logCheckingPopupShown() {
        if (!mInDevMode) {
            logEvent("checkingInPopup-shown");
        }
    }

    /**
     * Unlike the public methods, the protected overloads and setGlobalProperty do not check the
     * development-mode flag themselves.
     */
    protected static void logEvent(String eventName) {
        Amplitude.logEvent(eventName);
    }

    protected static void logEvent(String eventName, Map<String, ?> properties) {
        // A rate of 1.0 falls outside the sampling range tested below, so every event sent through
        // here is recorded.
        logEvent(eventName, properties, 1.0f);
    }
    /**
     * Logs an event, keeping only a random sample of events.
     * @param sampleRate value in [0,1.0] range indicating the percent of events to record
     *     where 0 keeps none and 1 keeps all.
     */
    protected static void logEvent(String eventName, Map<String, ?> properties, float sampleRate) {
        // The event is sent when the rate is negative, 1 or more, or NaN, or when the random draw
        // is at most the rate. With a rate of 0.25, a draw of 0.7 drops the event and a draw of
        // 0.1 sends it.
        if (!(sampleRate >= 0.0f) || !(sampleRate < 1.0f) || !(new Random().nextFloat() > sampleRate)) {
            JSONObject propertiesToSend = new JSONObject();
            if (properties != null) {
                for (String key : properties.keySet()) {
                    try {
                        // A key whose value cannot be put into JSON is reported and skipped, and
                        // the remaining keys are still sent.
                        propertiesToSend.put(key, properties.get(key));
                    } catch (JSONException ex) {
                        ExceptionLogger.log(ex);
                    }
                }
            }
            Amplitude.logEvent(eventName, propertiesToSend);
        }
    }

    public static void logLeftMenuClick(String label) {
        if (!mInDevMode) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("id", label);
            logEvent("leftmenu-click2", properties);
        }
    }

    public static void logPromoPopupItemClicked(int id, String label) {
        if (!mInDevMode) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("type", label);
            logEvent("promoPopup-click-" + id, properties);
        }
    }

    public static void logPromoPopupShown(int id) {
        if (!mInDevMode) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("id", id + "");
            // Logs an id-suffixed event without properties, then a shared event that carries the
            // id as a string property.
            logEvent("promoPopup-shown-" + id);
            logEvent("promoPopup-shown", properties);
        }
    }

    public static void onPause() {
        if (!mInDevMode) {
            Amplitude.endSession();
        }
    }

    public static void onResume() {
        if (!mInDevMode) {
            Amplitude.startSession();
        }
    }

    protected static void setGlobalProperty(String key, Object value) {
        try {
            mGlobalUserProperties.put(key, value);
        } catch (JSONException ex) {
            // ignore
        }
        // The accumulated properties are sent even when put failed, in which case they go out
        // without the failed key.
        Amplitude.setUserProperties(mGlobalUserProperties);
    }

}
