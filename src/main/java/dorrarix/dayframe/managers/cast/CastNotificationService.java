/*
 * Keeps an ongoing, custom-layout notification that shows the current cast photo and device name,
 * and makes this service a foreground service while it is visible. In onCreate the service gets
 * the shared CastManager and registers a listener. Each play-state change then runs
 * onRemoteMediaPlayerStatusUpdated, which calls setupNotification, which calls build, which stores
 * the result in mNotification before startForeground shows it. The last built notification, the
 * cached thumbnail and its URL, the playing flag and the visibility flag are fields shared across
 * these calls. onStartCommand handles the toggle, stop and visibility actions.
 */
package dorrarix.dayframe.managers.cast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.R;
import dorrarix.photos.model.Photo;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * A service to manage onging notification to display and control cast specific activity 
 */
public class CastNotificationService extends Service {

	/**
	 * The same ID is used by every startForeground call and by cancel in removeNotification, so
	 * all of them act on the one notification.
	 */
	private static int NOTIFICATION_ID = 1;

    /**
     * When this is false, toggle and stop intents in onStartCommand match no branch and are only
     * logged as "Action: none".
     */
    public static final boolean mIsIcsOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    public static final String ACTION_TOGGLE_PLAYBACK = "dorrarix.dayframe.managers.cast.action.toggleplayback";
    public static final String ACTION_STOP = "dorrarix.dayframe.managers.cast.action.stop";
    public static final String ACTION_VISIBILITY = "dorrarix.dayframe.managers.cast.action.notificationvisibility";

    protected CastPlayState mPlayState;
    protected CastManager mCastManager;
    protected CastManager.CastNotificationBarListener mListener;
    /**
     * Starts true, so notifications go to the foreground until a visibility intent turns them off.
     */
    private boolean mVisible = true;
    /**
     * Null until the first build; each build replaces it, and startForeground in setupNotification
     * and onStartCommand reads it.
     */
    private Notification mNotification;
    private String mApplicationId;
    /**
     * Paired with mPhotoUri as a one-entry cache: the bitmap is reused while mPhotoUri matches the
     * photo's smallest image URL.
     */
    private Bitmap mPhotoBitmap;
    private Uri mPhotoUri;
    /**
     * Passed to build as shouldStop, which picks the play/pause icon.
     */
    private boolean isPlaying;
    private BroadcastReceiver mBroadcastReceiver;

    /*
     * Adds the pause/play and stop intents to the remoteviews
     */
    private void addPendingIntents(RemoteViews remoteViews, boolean shouldStop) {

        // Both pending intents use request code 0, but they stay distinct because their actions
        // differ; setPackage keeps the broadcasts inside this app.
        Intent pauseIntent = new Intent(ACTION_TOGGLE_PLAYBACK);
        pauseIntent.setPackage(getPackageName());
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0,
                pauseIntent, 0);

        Intent stopIntent = new Intent(ACTION_STOP);
        stopIntent.setPackage(getPackageName());
        PendingIntent stopPendinIntent = PendingIntent.getBroadcast(this, 0,
                stopIntent, 0);

        remoteViews.setOnClickPendingIntent(R.id.playPauseView,
                pausePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.removeView, stopPendinIntent);

        // true (playing) shows the pause icon and false shows the play icon, so the button offers
        // the opposite of the current state.
        if (shouldStop) {
            remoteViews.setImageViewResource(R.id.playPauseView,
                    R.drawable.ic_av_pause_sm_dark);
        } else {
            remoteViews.setImageViewResource(R.id.playPauseView,
                    R.drawable.ic_av_play_sm_dark);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only through start intents.
        return null;
    }

    /*
     * Builds the RemoteView
     */
    private RemoteViews build(Photo photo,
            Bitmap bitmap /* could be null */, boolean shouldStop,
            Class<?> activityName) throws CastException,
            TransientNetworkDisconnectionException, NoConnectionException {

        RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
                R.layout.custom_notification);
        // With a null bitmap, the layout's own icon stays in place.
        if (bitmap != null) {
            remoteViews.setImageViewBitmap(R.id.iconView, bitmap);
        }

        remoteViews.setTextViewText(R.id.titleView, "");

        // setting the text for the sub title view
        String subTitle = getResources().getString(R.string.casting_to_device,
                mCastManager.getDeviceName());
        remoteViews.setTextViewText(R.id.subTitleView, subTitle);
        addPendingIntents(remoteViews, shouldStop);

        // Stores the notification as a side effect; callers read mNotification rather than the
        // returned views.
        mNotification = new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_stat_action_notification)
		        .setContent(remoteViews)
				.setAutoCancel(false)
				.setOngoing(true)
				.build();
        
        mNotification.contentView = remoteViews;
        
        return remoteViews;
    }

    /*
     * Notifies the listener that the playback status is changed
     */
    private void onRemoteMediaPlayerStatusUpdated(CastPlayState playState) {
    	// The field is stored before branching. A null or unlisted state matches no branch, so
    	// only the field changes.
    	mPlayState = playState;
        L.d("reached with play: %s", mPlayState);
        try {
            if (CastPlayState.Playing.equals(mPlayState)) {
                setupNotification(mCastManager.getCurrentPhoto(), mVisible);
                isPlaying = true;
            } else if (CastPlayState.Paused.equals(mPlayState)) {
                setupNotification(mCastManager.getCurrentPhoto(), mVisible);
                isPlaying = false;
            } else if (CastPlayState.Stopped.equals(mPlayState)){
            	isPlaying = false;
            	// Passing true also removes the notification, so a stopped session leaves nothing
            	// in the notification area.
            	stopForeground(true);
            }
        } catch (TransientNetworkDisconnectionException e) {
        	ExceptionLogger.log(e);
            L.e("Failed to update the playback status due to network issues: %s", e);
        } catch (NoConnectionException e) {
        	ExceptionLogger.log(e);
            L.e("Failed to update the playback status due to network issues: %s", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
    	mCastManager = DayFrameAppImpl.getStaticCastManager(this);
        // Tries to restore a session first, so that a later getDeviceName or getCurrentPhoto call
        // has a connection to read from.
        if (!mCastManager.isConnected()) {
            mCastManager.reconnectSessionIfPossible(this, false);
        }
        
        // The cast manager tells this listener of play state changes.
        mListener = new CastManager.CastNotificationBarListener() {

        	@Override
        	public void onPlayStateChanged(CastPlayState playState) {
                onRemoteMediaPlayerStatusUpdated(playState);
            }
        };
        // onDestroy clears this registration, so the manager does not keep calling a destroyed
        // service.
        mCastManager.setNotificationListener(mListener);

    }

    @Override
    public void onDestroy() {
    	L.d();
        // Cancels the notification first; then it unregisters the receiver if one was set, and
        // drops the listener.
        removeNotification();
        if (mBroadcastReceiver != null) {
            this.unregisterReceiver(mBroadcastReceiver);
        }
        // Release the references
        if (mCastManager != null && mListener != null) {
            mCastManager.setNotificationListener(null);
            mCastManager = null;
        }
    }

    /*
     * Removes the existing notification
     */
    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /*
     * setup the notification that can be displayed in the notification area and/or can be used as the foreground notification for the service
     * */
    private void setupNotification(final Photo photo, final boolean visible)
            throws TransientNetworkDisconnectionException,
            NoConnectionException {

        // A null photo changes nothing: the existing notification, if there is one, stays as it
        // is.
        if(photo == null) return;
        try {
	        // There are three cases: no image builds now with no bitmap, a cached image for the
	        // same URL builds now, and anything else loads in the background.
	        if (photo.getSmallestImage() == null) {
	            build(photo, null, isPlaying, null);
	            if (visible) {
                    startForeground(NOTIFICATION_ID, mNotification);
	            }
	
	        } else if (mPhotoBitmap != null && mPhotoUri != null
	                && mPhotoUri.toString().equals(photo.getSmallestImage().url)) {
	
	            // we have a bitmap and the image url has not changed
	            build(photo, mPhotoBitmap, isPlaying, null);
	            if (visible) {
                    startForeground(NOTIFICATION_ID, mNotification);
	            }
	        } else {
	
	            // load the image in the background
	            new Thread(new Runnable() {
	
	                @Override
	                public void run() {
	                    URL imgUrl = null;
	                    try {
	                    	// The URL is recorded before the download, so it is already set even
	                    	// if the download then fails.
	                    	mPhotoUri = Uri.parse(photo.getSmallestImage().url);
	                        // A folder or gallery photo's url is a plain file path.
	                        imgUrl = photo.source.isLocal() ? new File(photo.getSmallestImage().url).toURI().toURL()
	                                : new URL(photo.getSmallestImage().url);
	                        // BitmapFactory returns null when the data cannot be decoded; build
	                        // then keeps the layout's default icon.
	                        mPhotoBitmap = BitmapFactory.decodeStream(imgUrl
	                                .openStream());
	                        build(photo, mPhotoBitmap, isPlaying, null);
	                        if (visible) {
	                            startForeground(NOTIFICATION_ID, mNotification);
	                        }
	                    } catch (MalformedURLException e) {
	                        // On any failure the error is logged and this attempt builds and shows
	                        // no notification.
	                        L.e("Failed to load the image with url imgUrl: %s, using the default one: %s", imgUrl, e);
	                        ExceptionLogger.log(e);
	                    } catch (IOException e) {
	                        L.e("Failed to load the image with url imgUrl: %s, using the default one e: %s", imgUrl, e);
	                        ExceptionLogger.log(e);
	                    } catch (CastException e) {
	                    	L.e("Failed to load the image with url imgUrl: %s, using the default one e: %s", imgUrl, e);
	                        ExceptionLogger.log(e);
	                    } catch (TransientNetworkDisconnectionException e) {
	                    	L.e("Failed to load the image with url imgUrl: %s, due to network issues using the default one e: %s", imgUrl, e);
	                        ExceptionLogger.log(e);
	                    } catch (NoConnectionException e) {
	                    	L.e("Failed to load the image with url imgUrl: %s, due to network issues using the default one e: %s", imgUrl, e);
	                        ExceptionLogger.log(e);
	                    }
	                }
	
	            }).start();
	        }
        } catch (CastException ce) {
        	ExceptionLogger.log(ce);
        }
    }

    /*
     * Handles the stopping of both the notification and the application
     */
    private void stopApplication() {
        // Catches any exception from disconnect, so stopSelf still runs when disconnecting fails.
        try {
        	L.d();
            mCastManager.disconnect();
        } catch (Exception e) {
        	ExceptionLogger.log(e);
            L.e("Failed to disconnect application e: %s", e);
        }
        // Stopping the service leads to onDestroy, which cancels the notification and unregisters
        // the listener.
        stopSelf();
    }

    /*
     * Handles the pause/play
     */
    private void togglePlayback() {
        try {
        	// All failures are logged and swallowed; the notification changes only when the
        	// manager reports a new play state.
        	mCastManager.togglePlayState();
        } catch (Exception e) {
        	ExceptionLogger.log(e);
            L.e("Failed to toggle the playback e: %s", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service can be restarted by the system with a null intent, which is
        // logged and ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_TOGGLE_PLAYBACK.equals(action) && mIsIcsOrAbove) {
            	L.d("Action: ACTION_TOGGLE_PLAYBACK");
                togglePlayback();
            } else if (ACTION_STOP.equals(action) && mIsIcsOrAbove) {
            	L.d("Action: ACTION_STOP");
                stopApplication();
            } else if (ACTION_VISIBILITY.equals(action)) {
                // A missing "visible" extra reads as false, which hides the notification.
                mVisible = intent.getBooleanExtra("visible", false);
                L.d("Action: ACTION_VISIBILITY - mVisible: %s", mVisible);
                // If nothing has been built yet, a request to show falls through to stopForeground
                // instead.
                if (mVisible && mNotification != null) {
                    startForeground(NOTIFICATION_ID, mNotification);
                } else {
                    stopForeground(true);
                }
            } else {
            	L.d("Action: none");
            }
        } else {
        	L.d("Intent was null");
        }
        return Service.START_STICKY;
    }

}
