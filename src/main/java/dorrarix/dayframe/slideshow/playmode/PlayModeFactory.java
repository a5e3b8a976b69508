package dorrarix.dayframe.slideshow.playmode;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.PhotoIndexChangeListener;
import dorrarix.dayframe.slideshow.SlideshowSwipeView;
import dorrarix.util.L;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/***
 * The factory may be used to create the appropriate play mode.
 * 
 */
public class PlayModeFactory {


	public static PlayModeBase getPlayMode(PlayModeState playModeState, List<Photostream> streams, int streamIndex, int photoIndex,
			PhotoIndexChangeListener photoListener, SlideshowSwipeView.LoadAnnouncer loadAnnouncer) {
		PlayModeBase playModeToReturn = null;
		L.d("PlayModeState :%s", playModeState);
		// ShuffleAll ignores the given start indices and picks a random stream and photo.
		if (playModeState.equals(PlayModeState.ShuffleAll)) {
			Random random = new Random();
			int photoStreamIdx = 0;
			int streamsSize = streams.size();
			if (streamsSize > 0) {
				// nextInt needs a positive bound.
				photoStreamIdx = random.nextInt(streamsSize);
			}
			// Make sure we aren't trying to set a current photo index that is out of range
			int listSize = streamsSize > 0 ? streams.get(photoStreamIdx).listSize() : 0;
			int listIndex = 0;
			if (listSize > 0) {
				listIndex = random.nextInt(listSize);
			}

			playModeToReturn = new ShuffleAll(streams, photoStreamIdx, listIndex, photoListener, loadAnnouncer);
		} else if (playModeState.equals(PlayModeState.ShuffleEachStream)) {
			playModeToReturn = new ShuffleEachStream(streams, streamIndex, photoIndex, photoListener, loadAnnouncer);
		} else if (playModeState.equals(PlayModeState.Sequential)) {
			playModeToReturn = new Sequential(streams, streamIndex, photoIndex, photoListener, loadAnnouncer);
		} else if (playModeState.equals(PlayModeState.SequentialOne)) {
			playModeToReturn = new SequentialOne(streams, streamIndex, photoIndex, photoListener, loadAnnouncer);
		} else if (playModeState.equals(PlayModeState.ShuffleOne)) {
			playModeToReturn = new ShuffleOne(streams, streamIndex, photoIndex, photoListener, loadAnnouncer);
		}
		return playModeToReturn;
	}


	/**
	 * For the older PlayMode enum, whose codes are the ids of the matching PlayModeState.
	 */
	public static PlayModeBase getPlayMode(PlayMode playMode, List<Photostream> streams, int streamIndex, int photoIndex,
			PhotoIndexChangeListener photoListener, SlideshowSwipeView.LoadAnnouncer loadAnnouncer) {
		return getPlayMode(PlayModeState.fromString(playMode.getCode()), streams, streamIndex, photoIndex, photoListener, loadAnnouncer);
	}


	/**
	 * Creates a PlayModeBase starting at the first photo, without listeners.
	 * 
	 * @param playModeState
	 *            the type of play mode.
	 * @param args
	 *            the JSON (not used)
	 */
	public static PlayModeBase getPlayMode(PlayModeState playModeState, JSONObject args, List<Photostream> streams) {
		// Starts at stream 0, photo 0, with no listener or load announcer. args is not read.
		return getPlayMode(playModeState, streams, 0, 0, null, null);
	}

}
