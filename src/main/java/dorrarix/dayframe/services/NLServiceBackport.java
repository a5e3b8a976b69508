/*
 * Uses an accessibility service to learn about notifications and sends the same update broadcast
 * that NLService uses. onServiceConnected configures the service once to receive only
 * notification-state events. onAccessibilityEvent forwards each such event as a "posted" update,
 * but only at platform level 17 or lower. onInterrupt clears the init flag, so the next connection
 * configures the service again. isConnected reads the secure settings to tell whether this app's
 * accessibility service is enabled, and openSettings opens the accessibility screen where the user
 * enables it.
 */
package dorrarix.dayframe.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

public class NLServiceBackport extends AccessibilityService
{
    /**
     * Guards onServiceConnected so the service info is set only once; onInterrupt resets it.
     */
    protected boolean isInit = false;

    /**
     * Two secure settings are read: the global accessibility switch must equal 1, and the
     * colon-separated list of enabled services must hold an entry containing this app's package
     * name. For a list "p.one/.A:p.two/.B" and package p.two, the splitter yields "p.one/.A" and
     * then "p.two/.B", which matches, so the result is true. The match is a substring test, so an
     * entry whose name merely includes the package also counts.
     */
    public static boolean isConnected(Context ctx)
    {
        boolean serviceEnabled = false;
        TextUtils.SimpleStringSplitter sspLocal = 
                new TextUtils.SimpleStringSplitter(':');
        try {
            int accessibilityEnabled = Settings.Secure.getInt(ctx.getContentResolver(), 
                                        Settings.Secure.ACCESSIBILITY_ENABLED);
            if (accessibilityEnabled == 1)
            {
                String settingValue = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    sspLocal.setString(settingValue);
                    while (sspLocal.hasNext())
                    {
                        String accessabilityService = sspLocal.next();
                        L.d("accessabilityService: %s", accessabilityService);
                        if (accessabilityService.contains(ctx.getPackageName())) {
                            serviceEnabled = true;
                            break;
                        }
                    }
                } else {
                    serviceEnabled = false;
                }
            } else {
                serviceEnabled = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            L.d("e.getMessage(): %s", e.getMessage());
            serviceEnabled = false;
        }                        


        return serviceEnabled;
    }

    public static void openSettings(Context context)
    {
        Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        // NotificationListenerService exists from level 18, where NLService reports notifications,
        // so this path only broadcasts on level 17 and below.
        if (Build.VERSION.SDK_INT <= 17)
        {
            L.d();
            if (event != null)
            {
                switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                        Intent i = new Intent(NLService.ACTION_NOTIFICATION_UPDATED);
                        i.putExtra(NLService.NOTIFICATION_KEY_EXTRA, NLService.NOTIFICATION_POSTED);
                        // The accessibility event carries no count of active notifications, so a
                        // fixed 1 is sent, and every event is reported as posted, never as
                        // removed.
                        i.putExtra(NLService.NOTIFICATION_COUNT_EXTRA, 1);
                    
                    sendBroadcast(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onInterrupt()
    {
        L.d();
        isInit = false;
    }

    @Override
    protected void onServiceConnected()
    {
        if (!isInit)
        {
            L.d();
            
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            // Subscribes only to notification-state changes, the single event type that
            // onAccessibilityEvent handles.
            info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
            if (Build.VERSION.SDK_INT >= 14)
            {
                // FEEDBACK_ALL_MASK exists from level 14; older levels fall back to visual
                // feedback.
                info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
            } else {
                info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
            }
            // Events of this type are delivered at most once per 100 ms.
            info.notificationTimeout = 100;
            setServiceInfo(info);
            isInit = true;
        }
    }
    
    
}
