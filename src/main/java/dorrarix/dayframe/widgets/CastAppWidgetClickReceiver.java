/*
 * Handles the cast button broadcast from the home screen widget by toggling a cast session. When a
 * session is connected, a tap stops the cast application. Otherwise it selects the first media
 * route the watcher knows. Before doing either, it registers a listener with the cast manager.
 * When the application then connects, that listener starts playback of the selected playlist's
 * streams, shuffled or in order depending on the playlist.
 */
package dorrarix.dayframe.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.managers.cast.CastManager;
import dorrarix.dayframe.managers.cast.DayframeCastListener;
import dorrarix.dayframe.managers.cast.MediaRouteWatcher;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.slideshow.playmode.PlayModeFactory;
import dorrarix.dayframe.slideshow.playmode.PlayModeState;
import dorrarix.photos.PhotoApp;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.google.android.gms.cast.ApplicationMetadata;

public class CastAppWidgetClickReceiver extends BroadcastReceiver
{
    /**
     * Action string matched in onReceive; the widget provider puts this action on the cast
     * button's pending intent.
     */
    public static final String WIDGET_CAST_CLICK = "dorrarix.dayframe.WIDGET_CAST_CLICK";

    /**
     * Only the application-connected callback does anything; the other callbacks are left empty.
     */
    protected DayframeCastListener mCastWidgetListener = new DayframeCastListener()
    {

	@Override
	public void onApplicationDisconnected()
	{
	}

	@Override
	public void onConnected()
	{
	}

	@Override
	public void onDisconnected()
	{
	}

	@Override
	public void onNext(String message)
	{
	}

	@Override
	public void onApplicationConnected(
		ApplicationMetadata appMetadata,
		String applicationId,
		String status,
		boolean alreadyRunning)
	{
	    CastManager castManager = DayFrameAppImpl
		    .getStaticCastManager();
	    PlaylistManager playlistManager = PlaylistManager.getInstance((PhotoApp)DayFrameAppImpl.getApp(), null, null);

	    Playlist playlist = playlistManager
		    .getSelectedPlaylist();

	    // The playlist's shuffle flag picks the mode: a shuffled playlist plays as ShuffleAll, any
	    // other as Sequential.
	    PlayModeState sequentialType;
	    if (playlist.isShuffled())
	    {
		sequentialType = PlayModeState.ShuffleAll;
	    }
	    else
	    {
		sequentialType = PlayModeState.Sequential;
	    }

	    castManager.play(PlayModeFactory.getPlayMode(sequentialType,
		    playlist.getStreams(), 0, 0, null, null));

	}

    };

    @Override
    public void onReceive(Context context, Intent intent)
    {
	L.d("intent.getAction(): %s", intent.getAction());
	if (WIDGET_CAST_CLICK.equals(intent.getAction()))
	{
	    CastManager castManager = DayFrameAppImpl.getStaticCastManager();
	    final MediaRouteWatcher mediaRouteWatcher = castManager
		    .getMediaRouteWatcher();

	    // Set on every tap and before a route is selected, so the connection that follows reaches
	    // this listener and starts playback.
	    castManager.setWidgetListener(mCastWidgetListener);
	    // A tap while connected acts as a stop; a failure to stop is logged and not rethrown.
	    if (castManager.isConnected())
	    {
		try
		{
		    castManager.stopApplication();
		} catch (Exception e)
		{
		    ExceptionLogger.log(e);
		}
	    } else
	    {
		// Always picks the first known route; nothing is selected while the route list is empty.
		if (!mediaRouteWatcher.getRouteInfos().isEmpty())
		{
		    mediaRouteWatcher.selectRoute(mediaRouteWatcher.getRouteInfos()
			    .get(0).getName());
		}
	    }

	}
    }
}
