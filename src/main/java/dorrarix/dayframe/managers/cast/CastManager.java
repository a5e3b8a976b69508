/*
 * Drives a Chromecast slideshow from the phone. It extends the companion library's data cast
 * manager and sends play, pause, resume, next, previous, like and slideshow-type messages on a
 * custom namespace through CastChannel, while tracking which photo the receiver shows. Playing a
 * selection first points a local FileServer at the folders of local streams, then splits the photo
 * list into play messages that share one session id, shrinking the page when a message is too big.
 * Receiver messages enter through DayframeCastConsumer, pass to CastChannel, and return through
 * mChannelListener to move the current index and notify the listener. Activities pair onResume
 * with onPause so the library's UI counter and the listener stay balanced.
 */
package dorrarix.dayframe.managers.cast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.MediaRouteDialogFactory;
import android.view.Menu;
import android.widget.Toast;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.managers.cast.mediaroutedialog.CustomMediaRouteDialogFactory;
import dorrarix.dayframe.model.datastores.CastDataStore;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.services.server.FileServer;
import dorrarix.dayframe.slideshow.playmode.PlayModeBase;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.dropbox.DropboxPhotos;
import dorrarix.photos.model.Photo;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.sample.castcompanionlibrary.cast.DataCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.DataCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.callbacks.IDataCastConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CastManager extends DataCastManager {

    public static final String CAST_APP_STARTED = "dorrarix.dayframe.CAST_APP_STARTED";
    public static final String CAST_APP_STOPPED = "dorrarix.dayframe.CAST_APP_STOPPED";

    /**
     * Sent as dataFormatVersion in every play message built by createPlayJson.
     */
    public static final int DATA_FORMAT_VERSION = 2;

    // server listens on this port number for requests
    public static final int FILE_SERVER_START_PORT = 65432;

    /**
     * Starting number of photos per play message; mPageSize begins here and only shrinks.
     */
    public static final int PHOTOS_PAGE_SIZE = 150;
    /**
     * Floor for mPageSize; a too-big message that would push the page below this ends the play
     * sequence.
     */
    public static final int MIN_PAGE_SIZE = 20;

    public static final int INITIAL_PAGE_SIZE = MIN_PAGE_SIZE;

    /**
     * Local view of the receiver's state; togglePlayState picks its action from it, and
     * setPlayState is the only writer that also tells the notification bar listener.
     */
    protected CastPlayState mPlayState = CastPlayState.Stopped;

    protected PhotoApp mApp;

    // current index and list of photos
    protected int mCurrentPhotoIndex;
    /**
     * Photos of the current play session, set by play and cleared to null on disconnect;
     * mCurrentPhotoIndex indexes into it.
     */
    protected List<Photo> mCurrentPhotoList = null;

    // current photo
    protected Photo mCurrentPhoto = null;

    // local file server
    protected FileServer mFileServer;

    // the current photo page size (depends on success of sending messages)
    protected int mPageSize = PHOTOS_PAGE_SIZE;

    /**
     * Receives the library's application and message callbacks and forwards them to the listeners
     * and to mChannel.
     */
    protected IDataCastConsumer mCastConsumer;

    // cast channel messages
    protected CastChannel mChannel;

    // tracks the time of the last "next" message received from the channel
    protected long mLastOnNextCall = 0;

    // media route dialog factory
    protected CustomMediaRouteDialogFactory mCustomMediaRouteDialogFactory;

    // listens to changes to the media route
    protected MediaRouteWatcher mMediaRouteWatcher;

    // notification bar listener
    protected CastNotificationBarListener mCastNotifListener;

    // widget listener
    protected DayframeCastListener mCastWidgetListener;

    // registered listener
    protected DayframeCastListener mCastListener;

    /**
     * Returns one shared instance held in the inherited static mCastManager. It is created on the
     * first call, and later calls ignore their arguments. Synchronized so two threads cannot both
     * see null and build two managers.
     */
    public static synchronized CastManager initialize(PhotoApp app, Context context,
                                                      String applicationId) {
        if (mCastManager == null)  {
            L.d("New instance of castManager is created");
            mCastManager = new CastManager(app, context, applicationId);
        }

        return (CastManager) mCastManager;
    }

    public CastManager(PhotoApp app, Context context, String applicationId) {
        // The third argument is the custom message namespace that the receiver app listens on.
        super(context, applicationId, "urn:x-cast:dorrarix.dayframe");
        this.mApp = app;

        mCastConsumer = new DayframeCastConsumer();
        // mChannelListener is an instance field initializer, so it has already run when the
        // constructor body reaches this line and is non-null here.
        mChannel = new CastChannel(mChannelListener);
        // Registers the consumer so library callbacks, including incoming receiver messages, reach
        // DayframeCastConsumer.
        addDataCastConsumer(mCastConsumer);

        // initialize a custom factory
        mCustomMediaRouteDialogFactory = new CustomMediaRouteDialogFactory();

        // the cast widget picks its route from this watcher's list
        mMediaRouteWatcher = new MediaRouteWatcher(context, applicationId);

        // the cast notification (CastNotificationService) is shown while casting
        mCapabilities = FEATURE_NOTIFICATION;
    }

    /**
     * Returns false only when the notification feature is on and startService returns null because
     * no matching service was found. If the feature is off it returns true.
     */
    private boolean startNotificationService() {
        boolean result = true;

        if (isFeatureEnabled(CastManager.FEATURE_NOTIFICATION)) {
            L.d();
            Intent intent = new Intent(mContext, CastNotificationService.class);
            // Limits the explicit intent to this app's own package.
            intent.setPackage(mContext.getPackageName());
            ComponentName cn = mContext.startService(intent);

            if (cn == null) {
                result = false;
            }
        }

        return result;
    }

    private void stopNotificationService() {
        if (isFeatureEnabled(CastManager.FEATURE_NOTIFICATION)) {
            L.d();
            Intent intent = new Intent(mContext, CastNotificationService.class);
            mContext.stopService(intent);
        }
    }

    /**
     * Creates the main play JSON object.
     *
     * @param id - The unique Id that defines this play session.
     * @param photos - The photo JSON array.
     * @param index - The starting index for the photos list.
     * @param offset - The photo offset, only set if it's part of a list of messages in a play sequence.
     * @param pageSize - The photo page size, only set if it's part of a list of messages in a play sequence.
     * @param total - The total number of photos in the selection.
     * @param start - The start value sent with the play message.
     * @return the play JSON object
     */
    protected JSONObject createPlayJson(String id, JSONArray photos,
                                        int index, int offset,
                                        int pageSize, int total, int start) {
        JSONObject playObj = new JSONObject();
        try {
            // putOpt skips null values, so a null id or photos array is left out, while the int
            // fields are always written.
            playObj.putOpt("dataFormatVersion", DATA_FORMAT_VERSION);
            playObj.putOpt("id", id);
            playObj.putOpt("photos", photos);
            playObj.putOpt("index", index);
            playObj.putOpt("offset", offset);
            playObj.putOpt("total", total);
            playObj.putOpt("pageSize", pageSize);
            playObj.putOpt("start", start);

            DropboxPhotos dbx = PhotoAPIManager.getInstance(mApp).getDropbox();

            // The Authorization header is sent only when a Dropbox client exists and has headers,
            // so the receiver can fetch Dropbox images itself.
            if (dbx != null && dbx.getAuthHeaders() != null) {
                playObj.put("dbxAuthHeader", dbx.getAuthHeaders().get("Authorization"));
            }

            playObj.put("slideshowType", getSlideshowType());
            playObj.put("isPrime", DayFrameUtil.isPrimeEnabled(mContext));
            // The stored image duration is multiplied by 1000 before sending, so a preference of 8
            // is sent as 8000.
            playObj.put("duration", DayFramePrefsUtil.getChromecastImageDurationPref(mContext) * 1000);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }

        return playObj;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    /**
     * Returns null instead of throwing when no list is loaded (null list) or the index is out of
     * range, and logs the exception.
     */
    public Photo getCurrentPhoto() {
        Photo photo;
        try {
            photo = mCurrentPhotoList.get(mCurrentPhotoIndex);
        } catch (Exception e) {
            photo = null;
            ExceptionLogger.log(e);
        }
        return photo;
    }

    /**
     * For each local, populated stream, looks only at the first photo's first image and takes the
     * folder part of its URL. For example, /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera.
     * startFileServer passes these folders to the file server as its valid paths.
     */
    protected List<String> getLocalPaths(List<Photostream> streams) {
        List<String> paths = new ArrayList<String>();
        for (Photostream stream : streams) {
            if (stream.getPhotoSource() != null
                    && stream.getPhotoSource().isLocal()
                    && stream.isPopulated()) {
                Photo photo = stream.getPhotoList().get(0);
                if (photo.images != null && photo.images.size() > 0) {
                    String path = photo.images.get(0).url;
                    path = path.substring(0, path.lastIndexOf("/"));
                    L.d("adding path: %s", path);
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    @Override
    protected MediaRouteDialogFactory getMediaRouteDialogFactory() {
        return mCustomMediaRouteDialogFactory;
    }

    public MediaRouteWatcher getMediaRouteWatcher() {
        return mMediaRouteWatcher;
    }

    public CastPlayState getPlayState() {
        return mPlayState;
    }

    public CastSlideshowType getSlideshowType() {
        // Reads from a new CastDataStore on each call, so it always reflects the stored
        // preference.
        return new CastDataStore(mContext).getSlideshowType();
    }

    public void like(boolean liked) {
        // Unlike the other senders, this one checks the connection first and returns silently when
        // disconnected.
        if (!isConnected()) {
            L.d("skipping, not connected");
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("selected", liked);
            mChannel.like(mApiClient, obj);
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }

    /**
     * Sends the given photo as the next slide unless a channel-side onNext arrived less than 500
     * ms ago. Such a call is treated as an echo of the receiver's own advance and is not sent
     * back. Either way the local index moves to the photo. Errors while building or sending are
     * logged and swallowed.
     */
    public void next(Photo photo) {
        long diff = System.currentTimeMillis() - mLastOnNextCall;

        L.d("mLastOnNextCall: %d, diff: %d", mLastOnNextCall, diff);

        if (diff < 500) {
            L.d("Skipping because probably came from channel");
        } else {
            // A null server URL is passed when no file server is running.
            String serverUrl = mFileServer != null ? mFileServer.getServerUrl() : null;
            try {
                mChannel.next(mApiClient, photo.getChromecastJson(serverUrl));
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }
        }

        // This check applies only to the index update; the send above runs inside the try block.
        if (photo != null) {
            setPhotoIndex(photo.getUniqueId());
        }
    }

    // ------------- Callbacks start -----------------

    @Override
    public void onConnected(Bundle hint) {
        super.onConnected(hint);
        L.d();

        // Only the UI listener is told here; the widget listener hears only application connect
        // and disconnect.
        if (mCastListener != null) {
            mCastListener.onConnected();
        } else {
            L.e("mCastListener is null, can't call");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed connection leaves no session, so the cast notification is removed.
        super.onConnectionFailed(result);

        stopNotificationService();
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            // Adds the media route button to the menu item with this id; failures are logged and
            // the menu is still shown.
            mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }

        return true;
   }

    @Override
    protected void onDeviceUnselected() {
        // Deselecting the device also removes the cast notification.
        super.onDeviceUnselected();

        stopNotificationService();
    }

    @Override
    public void onDisconnected() {
        L.d();
        super.onDisconnected();

        // The file server is stopped and dropped so the next play creates a new one.
        if (mFileServer != null) {
            L.d("Stopping file server");
            mFileServer.stop();
            mFileServer = null;
        }

        try {
            // Stops the receiver app only while the client still reports a connection; errors are
            // logged.
            if (mApiClient != null && isConnected()) {
                Cast.CastApi.stopApplication(mApiClient);
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }

        // Goes through setPlayState so the notification bar listener sees Stopped.
        setPlayState(CastPlayState.Stopped);

        if (mCastListener != null) {
            mCastListener.onDisconnected();
        }

        // wipe photo list
        mCurrentPhotoList = null;
        // With the list wiped, getCurrentPhoto and setPhotoIndex find nothing until the next play.
        mCurrentPhotoIndex = 0;

        stopNotificationService();

        // After teardown, checks Google Play services and shows a toast if they are not available.
        int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (error != ConnectionResult.SUCCESS) {
            Toast.makeText(mContext, R.string.error_old_play_services, Toast.LENGTH_LONG).show();
        }
    }

    // ------------- Callbacks, end ------------------

    public void onPause() {
        L.d();
        // Clears the UI listener and lowers the library's visible-UI count; it must be paired with
        // onResume.
        setListener(null);
        decrementUiCounter();
    }

    public void onResume(DayframeCastListener listener) {
        L.d();

        // reset and re-set
        setListener(null);
        // Clearing first and then setting means the new activity's listener is always the
        // registered one.
        setListener(listener);
        // Raises the visible-UI count that onPause lowers.
        incrementUiCounter();
    }

    /**
     * Overridden so only a log line runs when UI visibility changes.
     */
    @Override
    protected void onUiVisibilityChanged(boolean visible) {
        L.d();
    }

    protected void pauseSlideshow() {
        if (mChannel == null) {
            L.e("can't play, channel is null");
        }

        // Only MessageTooBigException is caught here; any other exception from the channel reaches
        // the caller.
        try {
            JSONObject obj = new JSONObject();
            mChannel.pause(mApiClient, obj);
        } catch (CastChannel.MessageTooBigException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    /**
     * Convenience method
     */
    public void play(Photostream stream) {
        // Wraps the stream in a mutable list so the file server serves its folder, then plays its
        // photos from index 0.
        List<Photostream> streams = new ArrayList<Photostream>(Arrays.asList(stream));
        startFileServer(streams);
        play(stream.getPhotoList());
    }

    public void play(PlayModeBase playmode) {
        play(playmode, null);
    }

    /**
     * When playState is given it is stored before sending, so a Paused state leads to a pause
     * message right after the play pages. Photos and start index come from the play mode's overall
     * list.
     */
    public void play(PlayModeBase playmode, CastPlayState playState) {
        L.d();

        if (mChannel == null) {
            L.e("can't play, channel is null");
        }

        if (playState != null) {
            setPlayState(playState);
        }

        startFileServer(playmode.getStreams());
        play(playmode.getAllPhotos(), playmode.getOverallCurrentPhotoIndex());

        if (CastPlayState.Paused.equals(mPlayState)) {
            pauseSlideshow();
        }
    }

    /**
     * Convenience method
     */
    protected void play(List<Photo> photos) {
        play(photos, 0);
    }

    /**
     * Splits photos into pages of mPageSize and sends one play message per page. All pages share
     * one session id, the starting index, the offset and the total count so the receiver can put
     * them back together. For example, 320 photos with a page of 150 go out at offsets 0, 150 and
     * 300 holding 150, 150 and 20 photos. The list and index are stored first, so later next and
     * setPhotoIndex calls work on this list.
     */
    protected void play(List<Photo> photos, int index) {
        L.d("index: %d", index);

        if (mChannel == null) {
            L.e("can't play, channel is null");
        }

        // generate unique play session ID
        String id = System.currentTimeMillis() + "-" + Util.getRandom(1000);

        String serverUrl = mFileServer != null ? mFileServer.getServerUrl() : null;

        mCurrentPhotoIndex = index;
        mCurrentPhotoList = photos;

        int offset = 0;
        final int size = photos.size();

        boolean isLocalProfile = false;

        // loop through pageSize messages at a time
        while(offset < size) {

            L.d("offset: %d, pageSize: %d", offset, mPageSize);

            // build image JSON array
            JSONArray array = new JSONArray();

            // loop through mPageSize number of photos
            for (int i = offset; i < (offset + mPageSize) && i < size; i++) {
                Photo photo = photos.get(i);

                try {
                    // A photo whose JSON fails is logged and left out of the page, but the page
                    // still reports the full offset and size.
                    JSONObject photoObj = photo.getChromecastJson(serverUrl);
                    array.put(photoObj);
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    e.printStackTrace();
                }

                if (!isLocalProfile && PhotoSource.Dropbox.equals(photo.source)) {
                    isLocalProfile = true;
                }
            }

            // start is always 0 here.
            JSONObject playObj = createPlayJson(id, array, index, offset, mPageSize, size, 0);

            try {
                mChannel.play(mApiClient, playObj);
            } catch (CastChannel.MessageTooBigException e) {
                // adjust the page size and retry the same offset
                mPageSize = Math.round(mPageSize * 0.75f);
                L.w("message too big, changing page size to: %d", mPageSize);
                offset -= mPageSize;

                // Dropping below the minimum is logged and the remaining pages are not sent. With
                // MIN_PAGE_SIZE 20 the sizes run 150, 113, 85, 64, 48, 36, 27, 20, and a failure
                // at 20 ends the sequence.
                if (mPageSize < MIN_PAGE_SIZE) {
                    L.e("min page size reached: %d", MIN_PAGE_SIZE);
                    Crashlytics.log("[play] min page size reached " + MIN_PAGE_SIZE);
                    ExceptionLogger.log(e);
                    e.printStackTrace();
                    break;
                }
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }

            // move to next sequence
            offset += mPageSize;
        }

    }

    /**
     * Unlike next, this sends with no echo check and does not change mCurrentPhotoIndex.
     */
    public void prev(Photo photo) {
        L.d();
        String serverUrl = mFileServer != null ? mFileServer.getServerUrl() : null;
        try {
            mChannel.prev(mApiClient, photo.getChromecastJson(serverUrl));
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    protected void resumeSlideshow() {

        if (mChannel == null) {
            L.e("can't play, channel is null");
        }

        try {
            JSONObject obj = new JSONObject();
            mChannel.resume(mApiClient, obj);
        } catch (CastChannel.MessageTooBigException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    public void setListener(DayframeCastListener listener) {
        L.d();
        mCastListener = listener;
    }

    public void setNotificationListener(CastNotificationBarListener listener) {
        mCastNotifListener = listener;
    }

    /**
     * Finds the photo with this unique id and makes it current. The search starts just after the
     * current index, wrapping to 0 when the current photo is last, scans to the end, then scans
     * from 0 up to that start. For example, with 5 photos and index 1 it checks 2, 3, 4, then 0,
     * 1. With index 4 it checks 0 to 4 in the first pass. Null entries are skipped, and an id that
     * is not found leaves the index unchanged.
     */
    protected void setPhotoIndex(String imgId) {
        L.d("imgId: %s", imgId);

        if (mCurrentPhotoList != null) {
            int start = mCurrentPhotoIndex + 1 < mCurrentPhotoList.size() ? mCurrentPhotoIndex + 1 : 0;

            // search 1st through the end for id, if found, set index
            for (int i = start; i < mCurrentPhotoList.size(); i++) {
                Photo photo = mCurrentPhotoList.get(i);

                if (photo != null) {
                    if (photo.getUniqueId().equals(imgId)) {
                        mCurrentPhotoIndex = i;
                        return;
                    }
                }
            }

            // search 1st through the start to detect backwards
            for (int i = 0; i < start; i++) {
                Photo photo = mCurrentPhotoList.get(i);
                if (photo != null) {
                    if (photo.getUniqueId().equals(imgId)) {
                        L.d("set photo index to: %d", i);
                        mCurrentPhotoIndex = i;
                        return;
                    }
                }
            }

            L.e("couldn't set, couldn't find: %s", imgId);
        } else {
            L.e("couldn't set, mCurrentPhotoList == null");
        }
    }

    /**
     * Stores the state and tells only the notification bar listener; no message is sent to the
     * receiver here.
     */
    protected void setPlayState(CastPlayState state) {
        mPlayState = state;

        if (mCastNotifListener != null) {
            mCastNotifListener.onPlayStateChanged(state);
        }
    }

    protected void setSlideshowType(CastSlideshowType type) {
        L.d();

        // send to the cast receiver
        JSONObject obj = new JSONObject();
        try {
            // Sends the type's id, not its name; exceptions are logged and swallowed.
            obj.putOpt("slideshowType", type.getId());
            mChannel.setSlideshowType(mApiClient, obj);
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }

    /**
     * The widget listener is kept apart from the activity listener, which onPause clears; this one
     * is only replaced by another call here.
     */
    public void setWidgetListener(DayframeCastListener listener) {
        mCastWidgetListener = listener;
    }

    /**
     * Builds the file server lazily on FILE_SERVER_START_PORT and reuses it for later plays,
     * replacing its valid paths each time. If construction throws IOException, the error is logged
     * and the server stays null, so photo JSON is built with a null server URL.
     */
    protected void startFileServer(List<Photostream> streams) {
        List<String> paths = getLocalPaths(streams);

        if (paths != null) {
            try {
                if (mFileServer == null) {
                    mFileServer = new FileServer(mApp, FILE_SERVER_START_PORT);
                }
            } catch (IOException e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }

            // update file server paths
            if (mFileServer != null) {
                mFileServer.setValidPaths(paths);
            }
        }
    }

    public void stop() {
        setPlayState(CastPlayState.Stopped);
    }

    public void togglePlayState() {
        togglePlayState(null);
    }

    /**
     * Paused resumes and Playing pauses, setting the local state before sending. Stopped starts
     * the play mode in Playing only when one is given. With no play mode, a stopped manager does
     * nothing.
     */
    public void togglePlayState(PlayModeBase playmode) {
        if (CastPlayState.Paused.equals(mPlayState)) {
            setPlayState(CastPlayState.Playing);
            resumeSlideshow();
        } else if (CastPlayState.Playing.equals(mPlayState)) {
            setPlayState(CastPlayState.Paused);
            pauseSlideshow();
        } else if (playmode != null && CastPlayState.Stopped.equals(mPlayState)) {
            play(playmode, CastPlayState.Playing);
        }
    }

    public void toggleSlideshowType() {
        // calculate next style
        CastDataStore preferences = new CastDataStore(mContext);
        // KenBurns switches to ScaleToFit, and any other stored value switches to KenBurns.
        CastSlideshowType slideshowType = CastSlideshowType.KenBurns.equals(
                preferences.getSlideshowType()) ? CastSlideshowType.ScaleToFit : CastSlideshowType.KenBurns;

        // save pref, then update the receiver
        preferences.setSlideshowType(slideshowType);
        // The preference is saved before sending, so it keeps the new type even if the message
        // fails.
        setSlideshowType(slideshowType);
    }

    // cast channel callbacks
    protected CastChannel.DayframeChannelListener mChannelListener = new CastChannel.DayframeChannelListener() {
        // Send errors reported by the channel are ignored.
        @Override
        public void onSendMessageError() {
        }

        // Called when the receiver reports it advanced to imgId. The index is updated every time,
        // but mLastOnNextCall is stamped only when a listener exists. So only a forwarded advance
        // starts the 500 ms window in which next() skips sending.
        @Override
        public void onNext(String imgId) {
            L.d("mLastOnNextCall set: %d", mLastOnNextCall);
            setPhotoIndex(imgId);

            if (mCastListener != null) {
                mLastOnNextCall = System.currentTimeMillis();
                mCastListener.onNext(imgId);
            }
        }
    };

    /**
     * Implemented by the notification bar, which is told of every play state change made through
     * setPlayState.
     */
    public interface CastNotificationBarListener {
        void onPlayStateChanged(CastPlayState state);
    }

    /**
     * Turns library application callbacks into calls on both the activity listener and the widget
     * listener, each checked for null, and hands raw receiver messages to mChannel.
     */
    protected class DayframeCastConsumer extends DataCastConsumerImpl {

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                           String applicationStatus, boolean wasLaunched) {
            // The cast notification starts once the receiver app is connected.
            startNotificationService();

            if (mCastListener != null) {
                mCastListener.onApplicationConnected(appMetadata, sessionId,
                        applicationStatus, wasLaunched);
            }

            if (mCastWidgetListener != null) {
                mCastWidgetListener.onApplicationConnected(appMetadata, sessionId,
                        applicationStatus, wasLaunched);
            }
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            if (mCastListener != null) {
                mCastListener.onApplicationDisconnected();
            }

            if (mCastWidgetListener != null) {
                mCastWidgetListener.onApplicationDisconnected();
            }
        }

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace,
                                      String message) {
            // Every received message, in any namespace, goes to the channel, which was built with
            // mChannelListener.
            mChannel.onMessageReceived(castDevice, namespace, message);
        }

    }

}
