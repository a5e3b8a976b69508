package dorrarix.dayframe.slideshow.playmode;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.PhotoIndexChangeListener;
import dorrarix.dayframe.slideshow.SlideshowSwipeView;

import java.util.List;

/**
 * Sequential play that stays within the current stream, because both neighbour lookups return the
 * current index.
 */
public class SequentialOne extends PlayModeBase {


	/**
	 * Constructor
	 * @param streams
	 * @param initialStreamIndex
	 * @param initialPhotoIndex
	 * @param photoIndexListener
	 * @param loadAnnouncer
	 */
	public SequentialOne(List<Photostream> streams, int initialStreamIndex, int initialPhotoIndex, PhotoIndexChangeListener photoIndexListener, SlideshowSwipeView.LoadAnnouncer loadAnnouncer) {
		super(streams, initialStreamIndex, initialPhotoIndex, photoIndexListener, loadAnnouncer);
	}


	/* (non-Javadoc)
	 * @see dorrarix.dayframe.slideshow.playmode.PlayModeBase#getIndex(int)
	 */
	@Override
	public int getIndex(int index) {
		// Indices are used as they are; only stream navigation differs from Sequential.
		return index;
	}
	
	
	/**
	 * @return the current stream index, so playback stays within one stream.
	 */
	@Override
	public int getNextStreamIndex() {
		// Returning the current index makes the populated-stream search begin at the current
		// stream, so it never leaves it while that stream is populated.
		return mCurrentStreamIndex;
	}


	/* (non-Javadoc)
	 * @see dorrarix.dayframe.slideshow.playmode.PlayModeBase#getPreviousStreamIndex()
	 */
	@Override
	protected int getPreviousStreamIndex() {
		return mCurrentStreamIndex;
	}

	
	/*
	 * Sequential order needs no shuffling.
	 * 
	 * @see dorrarix.dayframe.slideshow.playmode.PlayModeBase#shuffle()
	 */
	@Override
	public void shuffle() {


	}



}
