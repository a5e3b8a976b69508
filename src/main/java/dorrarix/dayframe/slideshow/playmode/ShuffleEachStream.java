package dorrarix.dayframe.slideshow.playmode;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.PhotoIndexChangeListener;
import dorrarix.dayframe.slideshow.SlideshowSwipeView;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a playmode where each stream is shuffled.
 * 
 */
public class ShuffleEachStream extends PlayModeBase {
	HashMap<String, List<Integer>> mStreamIndices;


	/**
	 * Constructor
	 * 
	 * @param streams
	 * @param initialStreamIndex
	 * @param initialPhotoIndex
	 * @param photoIndexListener
	 * @param loadAnnouncer
	 */
	public ShuffleEachStream(List<Photostream> streams, int initialStreamIndex, int initialPhotoIndex, PhotoIndexChangeListener photoIndexListener, SlideshowSwipeView.LoadAnnouncer loadAnnouncer) {
		super(streams, initialStreamIndex, initialPhotoIndex, photoIndexListener, loadAnnouncer);
		shuffle();
	}


	@Override
	public int getIndex(int index) {
		int photoIndex = 0;
		int idxProcessed = 0;
		int idx = 0;
		List<Integer> curIndices = null;

		for (Photostream stream : mStreams) {
			// Streams that are null or unpopulated have no entry from shuffle() and are skipped.
			// The first stream whose running total passes index holds the answer.
			List<Integer> streamIndices = stream == null ? null : mStreamIndices.get(stream.getKey());
			if (streamIndices == null) {
				continue;
			}
			curIndices = streamIndices;
			photoIndex += curIndices.size();
			if (photoIndex > index) {
				break;
			} else {
				idxProcessed += curIndices.size();
			}
		}
		idx = index - idxProcessed;
		// An index at or past the total runs past the end of the last list and throws.
		return curIndices.get(idx);
	}




	/*
	 * (non-Javadoc)
	 * 
	 * @see dorrarix.dayframe.slideshow.playmode.PlayModeBase#shuffle()
	 */
	@Override
	public void shuffle() {
		if (mStreams != null) {
			mStreamIndices = new HashMap<String, List<Integer>>();
			int totalPhotoLengths = 0;
			List<Integer> streamLengthList = null;
			for (Photostream stream : mStreams) {
				if (stream != null && stream.isPopulated()) {
					streamLengthList = new ArrayList<Integer>();
					int streamLength = stream.getPhotoList().size();
					for (int i = 0; i < streamLength; i++, totalPhotoLengths++) {
						// Keeps counting across streams, so each stream's list holds its own
						// overall indices. With sizes 2 and 3, the lists hold {0,1} and {2,3,4},
						// each shuffled.
						streamLengthList.add(totalPhotoLengths);
					}
					Collections.shuffle(streamLengthList);
					L.d("stream.toString(): %s, indices.size(): %d", stream.toString(), streamLengthList.size());
					// Streams are keyed by getKey(); two streams with the same key overwrite each
					// other.
					mStreamIndices.put(stream.getKey(), streamLengthList);
				}
			}
		}
	}




}
