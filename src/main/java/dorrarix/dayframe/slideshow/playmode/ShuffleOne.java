package dorrarix.dayframe.slideshow.playmode;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.PhotoIndexChangeListener;
import dorrarix.dayframe.slideshow.SlideshowSwipeView;
import dorrarix.photos.model.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shuffled play that stays within the current stream: like SequentialOne both neighbour lookups
 * return the current stream, and like ShuffleEachStream the stream's photos play in a shuffled
 * order.
 */
public class ShuffleOne extends PlayModeBase {
	/**
	 * The current stream's overall photo indices, shuffled. Position i of the stream plays the
	 * photo with overall index mStreamIndices.get(i).
	 */
	protected List<Integer> mStreamIndices;

	/**
	 * Overall index of the current stream's first photo when the order was shuffled.
	 */
	protected int mFirstPhotoIndex;


	/**
	 * Constructor
	 * @param streams
	 * @param initialStreamIndex
	 * @param initialPhotoIndex
	 * @param photoIndexListener
	 * @param loadAnnouncer
	 */
	public ShuffleOne(List<Photostream> streams, int initialStreamIndex, int initialPhotoIndex, PhotoIndexChangeListener photoIndexListener, SlideshowSwipeView.LoadAnnouncer loadAnnouncer) {
		super(streams, initialStreamIndex, initialPhotoIndex, photoIndexListener, loadAnnouncer);
		shuffle();
	}


	/**
	 * Maps an index inside the current stream to its shuffled place in the same stream; indices
	 * outside it (or photos added after the shuffle) are used as they are.
	 */
	@Override
	public int getIndex(int index) {
		// For example, with mFirstPhotoIndex 10 and the order [12, 10, 11], getIndex(11) gives
		// localIndex 1 and returns 10.
		int localIndex = index - mFirstPhotoIndex;
		if (mStreamIndices != null && localIndex >= 0 && localIndex < mStreamIndices.size()) {
			return mStreamIndices.get(localIndex);
		}
		return index;
	}


	/**
	 * The photo at the current position of the shuffled order, as getNextPhoto and
	 * getPreviousPhoto give it.
	 */
	@Override
	public Photo getCurrentPhoto() {
		Photostream stream = getCurrentStream();
		if (stream != null && stream.isPopulated()) {
			// Reset, because a populated stream answers the call itself.
			mPasses = 0;
			return getPhoto(getImageIndex(stream, getCurrentPhotoIndex()));
		}
		return super.getCurrentPhoto();
	}


	/**
	 * @return the current stream index, so playback stays within one stream.
	 */
	@Override
	public int getNextStreamIndex() {
		return mCurrentStreamIndex;
	}


	@Override
	protected int getPreviousStreamIndex() {
		// Same as getNextStreamIndex, so going back also stays in this stream.
		return mCurrentStreamIndex;
	}


	@Override
	public void shuffle() {
		// A fresh list even when the stream isn't populated yet; getIndex then returns indices
		// unchanged.
		mStreamIndices = new ArrayList<Integer>();
		Photostream stream = getCurrentStream();
		if (stream != null && stream.isPopulated()) {
			mFirstPhotoIndex = getStreamFirstPhotoIndex(stream);
			int streamLength = stream.getPhotoList().size();
			for (int i = 0; i < streamLength; i++) {
				mStreamIndices.add(mFirstPhotoIndex + i);
			}
			Collections.shuffle(mStreamIndices);
			// the photo the slideshow starts on keeps its position, so it plays first
			int start = getCurrentPhotoIndex();
			if (start >= 0 && start < streamLength) {
				// Moves the start photo's own index to position start. For example, with first 10,
				// start 2 and [11, 12, 10], 12 is found at 1 and swapped, giving [11, 10, 12].
				Collections.swap(mStreamIndices, start, mStreamIndices.indexOf(mFirstPhotoIndex + start));
			}
		}
	}

}
