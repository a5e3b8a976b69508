package dorrarix.dayframe.slideshow.playmode;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.PhotoIndexChangeListener;
import dorrarix.dayframe.slideshow.SlideshowSwipeView;

import java.util.List;

/**
 * Sequential play mode.
 */
public class Sequential extends PlayModeBase {


	/**
	 * Constructor
	 * @param streams
	 * @param initialStreamIndex
	 * @param initialPhotoIndex
	 * @param photoIndexListener
	 * @param loadAnnouncer
	 */
	public Sequential(List<Photostream> streams, int initialStreamIndex, int initialPhotoIndex, PhotoIndexChangeListener photoIndexListener, SlideshowSwipeView.LoadAnnouncer loadAnnouncer) {
		super(streams, initialStreamIndex, initialPhotoIndex, photoIndexListener, loadAnnouncer);
	}


	/* (non-Javadoc)
	 * @see dorrarix.dayframe.slideshow.playmode.PlayModeBase#getIndex(int)
	 */
	@Override
	public int getIndex(int index) {
		// Play order is the overall order across streams.
		return index;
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
