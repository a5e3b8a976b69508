/*
 * Listens to the system notification stream and rebroadcasts each post or removal as an app-wide
 * intent. Each broadcast carries the kind of event and the number of clearable notifications
 * currently shown. The binding callbacks flip a static flag that callers read through isConnected
 * to tell whether the listener is bound. openSettings sends the user to the screen where
 * notification access is granted. Receivers match on ACTION_NOTIFICATION_UPDATED and read the two
 * extras whose keys are defined here.
 */
package dorrarix.dayframe.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import dorrarix.util.L;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLService extends NotificationListenerService
{
    /**
     * Action of every update broadcast; NLServiceBackport sends the same action and extras, so
     * receivers handle both sources alike.
     */
    public static final String ACTION_NOTIFICATION_UPDATED = "dorrarix.dayframe.NOTIFICATION_UPDATED";
    public static final String NOTIFICATION_COUNT_EXTRA = "notification-count-extra";
    public static final String NOTIFICATION_KEY_EXTRA = "notification-key-extra";
    /** Value sent when a notification is posted. */
    public static final String NOTIFICATION_POSTED = "notification-posted";
    /** Value sent when a notification is removed. */
    public static final String NOTIFICATION_REMOVED = "notification-removed";
    /**
     * Static, so code holding no reference to the service can read the binding state; it is set
     * true in onBind and false in onUnbind or unbindService.
     */
    protected static boolean mIsConnected = false;

    /**
     * Returns the static binding flag; the context argument is not read.
     */
    public static boolean isConnected(Context ctx)
    {
        return mIsConnected;
    }

    public static void openSettings(Context context)
    {
        Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        // NEW_TASK is required because the given context need not be an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        L.d();
        mIsConnected = true;
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        L.d();
        sendNotificationUpdated(NOTIFICATION_POSTED);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
        L.d();
        sendNotificationUpdated(NOTIFICATION_REMOVED);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        L.d();
        mIsConnected = false;
        return super.onUnbind(intent);
    }
    
    /**
     * Only clearable notifications are counted, so ongoing entries are left out: with three shown
     * and one ongoing, the count is 2. The key argument carries the event kind, not a notification
     * key.
     */
    protected void sendNotificationUpdated(String key)
    {
        int cnt = 0;
        StatusBarNotification[] notifications = getActiveNotifications();

        // On a null array the count stays 0 and the broadcast is still sent.
        if (notifications != null)
        {
            for(StatusBarNotification n : notifications)
            {
                if (n.isClearable())
                {
                    cnt++;
                }
            }
        }

        Intent i = new Intent(ACTION_NOTIFICATION_UPDATED);
        i.putExtra(NOTIFICATION_KEY_EXTRA, key);
        i.putExtra(NOTIFICATION_COUNT_EXTRA, cnt);
        sendBroadcast(i);
    }

    @Override
    public void unbindService(ServiceConnection conn)
    {
        L.d();
        mIsConnected = false;
        super.unbindService(conn);
    }
}
