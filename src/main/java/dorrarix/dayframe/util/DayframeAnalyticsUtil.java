/*
 * Each log method first checks mInDevMode, so in development mode not even the property maps are
 * built, and then hands an event name with an optional map to logEvent. The names join screen or
 * feature and action with hyphens. getStreamProperties and getPhotoProperties build fresh maps
 * that callers may extend, as the like and comment events do.
 */
package dorrarix.dayframe.util;

import android.content.Context;

import dorrarix.dayframe.global.DefaultStreamsManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.photos.model.Photo;
import dorrarix.util.AnalyticsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The app's analytics events, sent to Amplitude through AnalyticsUtil, whose own events (left menu
 * clicks, checking-in and promo popups, sessions) are inherited. Like those, nothing is sent in
 * development mode.
 */
public class DayframeAnalyticsUtil extends AnalyticsUtil {

    /**
     * Reported with every event as the user property "prime".
     */
    public static void setGlobalPrime(Context context, boolean isPrime) {
        // Unlike the log methods, this does not check mInDevMode before calling setGlobalProperty.
        setGlobalProperty("prime", isPrime);
    }

    public static void logLeftMenuOpen(Context context) {
        if (!mInDevMode) {
            logEvent("leftmenu-open");
        }
    }

    public static void logRightMenuOpen(Context context) {
        if (!mInDevMode) {
            logEvent("rightmenu-open");
        }
    }

    public static void logCastDisconnectDialogClick(String action) {
        if (!mInDevMode) {
            // A single "action" string is attached, whatever value the caller passes.
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("action", action);
            logEvent("castDisconnectDialog-click", properties);
        }
    }

    /**
     * Both the dialog id and the chosen action go with the event, so clicks can be told apart per
     * dialog.
     */
    public static void logPrimeDialogClick(String id, String action) {
        if (!mInDevMode) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("id", id);
            properties.put("action", action);
            logEvent("primeDialog-click", properties);
        }
    }

    public static void logGalleryShown(Photostream photostream) {
        if (!mInDevMode) {
            // A null stream still sends the event, with an empty property map.
            logEvent("gallery-shown", getStreamProperties(photostream));
        }
    }

    public static void logStreamPlay(Photostream stream) {
        if (!mInDevMode) {
            logEvent("stream-play", getStreamProperties(stream));
        }
    }

    public static void logSlideshowShown(boolean autoPlay, String mode, boolean casting) {
        if (!mInDevMode) {
            // The map holds Object values so autoPlay and casting go out as booleans rather than
            // strings.
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("autoPlay", autoPlay);
            properties.put("mode", mode);
            properties.put("casting", casting);
            logEvent("slideshow-shown", properties);
        }
    }

    /**
     * @param doubleTap true for a like by double tap on the photo, false for the like button
     */
    public static void logSlideshowLike(boolean doubleTap, Photo photo) {
        if (!mInDevMode) {
            // getPhotoProperties returns a new map on each call, so adding doubleTap here does not
            // touch other events.
            Map<String, Object> properties = getPhotoProperties(photo);
            properties.put("doubleTap", doubleTap);
            logEvent("slideshow-like", properties);
        }
    }

    public static void logSlideshowLikeNotSignedIn(Photo photo) {
        if (!mInDevMode) {
            logEvent("slideshow-like-notSignedIn", getPhotoProperties(photo));
        }
    }

    /**
     * @param voice true when the comment is taken by voice
     */
    public static void logSlideshowCommentClick(boolean voice, Photo photo) {
        if (!mInDevMode) {
            // The photo's source, when known, is sent along with the voice flag.
            Map<String, Object> properties = getPhotoProperties(photo);
            properties.put("voice", voice);
            logEvent("slideshow-comment-click", properties);
        }
    }

    public static void logTimersShown() {
        if (!mInDevMode) {
            logEvent("timers-shown");
        }
    }

    public static void logTimersToggle(Timer timer) {
        if (!mInDevMode) {
            Map<String, Object> properties = new HashMap<String, Object>();
            // A null timer still sends "timers-toggle", with no properties. A timer without a type
            // sends "type" as null, which HashMap allows.
            if (timer != null) {
                properties.put("type", timer.getTimerType() != null ? timer.getTimerType().getType() : null);
                properties.put("on", timer.isOn());
            }
            logEvent("timers-toggle", properties);
        }
    }

    public static void logTimersScreensaverPopupShown() {
        if (!mInDevMode) {
            logEvent("timers-screensaverPopup-shown");
        }
    }

    public static void logTimersScreensaverPopupClicked(boolean accepted) {
        if (!mInDevMode) {
            Map<String, Object> properties = new HashMap<String, Object>();
            // Only the accepted flag is attached; "timers-screensaverPopup-shown" is the matching
            // event for the popup appearing.
            properties.put("accepted", accepted);
            logEvent("timers-screensaverPopup-click", properties);
        }
    }

    public static void logOnBoardingStart() {
        if (!mInDevMode) {
            logEvent("onboarding-start");
        }
    }

    public static void logOnBoardingFinish() {
        if (!mInDevMode) {
            logEvent("onboarding-finish");
        }
    }

    public static void logOnBoardingClickGetStarted() {
        if (!mInDevMode) {
            logEvent("onboarding-click-getStarted");
        }
    }

    public static void logOnboardingCategoriesSkipped() {
        if (!mInDevMode) {
            logEvent("onboarding-categories-skipped");
        }
    }

    /**
     * sourceCode is passed through as the "source" value; a null code is stored as null.
     */
    public static void logOnboardingSource(String sourceCode) {
        if (!mInDevMode) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("source", sourceCode);
            logEvent("onboarding-source", properties);
        }
    }

    /**
     * One event per chosen category, by its id.
     */
    public static void logOnboardingCategories(Context context, Set<DefaultStreamsManager.Category> categories) {
        // A null or empty set sends nothing. Three categories send three separate
        // "onboarding-category" events, each carrying one id.
        if (!mInDevMode && categories != null) {
            for (DefaultStreamsManager.Category category : categories) {
                Map<String, String> properties = new HashMap<String, String>();
                properties.put("category", category.id);
                logEvent("onboarding-category", properties);
            }
        }
    }

    /**
     * Same shape as logSignedOut: one "source" property holding the code given.
     */
    public static void logSignedIn(String sourceCode) {
        if (!mInDevMode) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("source", sourceCode);
            logEvent("signedIn", properties);
        }
    }

    public static void logSignedOut(String sourceCode) {
        if (!mInDevMode) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("source", sourceCode);
            logEvent("signedOut", properties);
        }
    }

    /**
     * For a null stream the map is empty. A stream without a photo source gets "source" as null
     * next to its id.
     */
    protected static Map<String, Object> getStreamProperties(Photostream stream) {
        Map<String, Object> properties = new HashMap<String, Object>();
        if (stream != null) {
            properties.put("id", stream.getId());
            properties.put("source", stream.getPhotoSource() != null ? stream.getPhotoSource().getCode() : null);
        }
        return properties;
    }

    /**
     * Only the photo's source code is taken; a null photo or null source gives an empty map.
     */
    protected static Map<String, Object> getPhotoProperties(Photo photo) {
        Map<String, Object> properties = new HashMap<String, Object>();
        if (photo != null && photo.source != null) {
            properties.put("source", photo.source.getCode());
        }
        return properties;
    }
}
