/*
 * Plays every photo of every populated stream in one random order. shuffle fills mAllIndices with
 * a permutation of the overall photo indices, and getIndex maps a playback position through it, so
 * getPhoto returns the shuffled photo. mCurrentPhotoLocation is the position in that order. The
 * base class still moves its stream and photo indices on each step, while announcements are
 * rebuilt from the shuffled position.
 */
package dorrarix.dayframe.slideshow.playmode;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.PhotoIndexChangeListener;
import dorrarix.dayframe.slideshow.SlideshowSwipeView;
import dorrarix.photos.model.Photo;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shuffle all photos
 */
public class ShuffleAll extends PlayModeBase {
	/**
	 * Permutation of 0..total-1 built by shuffle; entry i is the overall photo index shown at
	 * playback position i.
	 */
	protected List<Integer> mAllIndices;

	/**
	 * Position within mAllIndices, wrapped into 0..total-1 by the step methods.
	 */
	protected int mCurrentPhotoLocation;


	/**
	 * Constructor
	 * 
	 * @param streams
	 * @param initialStreamIndex
	 *            (in this case a random non empty stream)
	 * @param initialPhotoIndex
	 *            (in this case a random value within current stream)
	 * @param photoIndexListener
	 * @param loadAnnouncer
	 */
	public ShuffleAll(List<Photostream> streams, int initialStreamIndex, int initialPhotoIndex, PhotoIndexChangeListener photoIndexListener,
			SlideshowSwipeView.LoadAnnouncer loadAnnouncer) {
		super(streams, initialStreamIndex, initialPhotoIndex, photoIndexListener, loadAnnouncer);
		// The starting photo is read through the base class before mAllIndices exists, so
		// resetIndices can find where shuffling moved it.
		Photo currentPhoto = super.getCurrentPhoto();
		setCurrentPhotoLocation();
		shuffle();

		// reset indices

		resetIndices(currentPhoto);

		L.d();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see dorrarix.dayframe.slideshow.playmode.PlayModeBase#announcePhotoUpdate()
	 */
	@Override
	public void announcePhotoUpdate() {
		// Turns the shuffled position into an overall index, then into a stream and an in-stream
		// index; with streams of 3 and 4 photos, overall index 5 gives stream 1, photo 2.
		int overallPhotoIdx = getIndex(mCurrentPhotoLocation);
		int overallStreamIdx = getStreamIndex(overallPhotoIdx);
		if (overallStreamIdx >= 0 && overallStreamIdx < mStreams.size()) {
			int offset = getStreamFirstPhotoIndex(mStreams.get(overallStreamIdx));
			int photoIdx = overallPhotoIdx - offset;
			if (mPhotoListener != null) {
				mPhotoListener.onStreamChanged(overallStreamIdx, null);
				mPhotoListener.onPhotoIndexChanged(photoIdx);
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see dorrarix.dayframe.slideshow.playmode.PlayModeBase#decreasePhotoIndex()
	 */
	@Override
	public void decreasePhotoIndex() {
		super.decreasePhotoIndex();
		mCurrentPhotoLocation--;
		if (mCurrentPhotoLocation < 0) {
			mCurrentPhotoLocation = calculateTotalPhotosSize() - 1;
		}

		announcePhotoUpdate();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see dorrarix.dayframe.slideshow.playmode.PlayModeBase#getCurrentPhoto()
	 */
	@Override
	public Photo getCurrentPhoto() {
		Photo currentPhoto = getPhoto(mCurrentPhotoLocation);
		return currentPhoto;
	}


	/* (non-Javadoc)
	 * @see dorrarix.dayframe.slideshow.playmode.PlayModeBase#getIndex(int)
	 */
	@Override
	public int getIndex(int shuffleIndex) {
		int photoIndex = 0;
		if (shuffleIndex >= 0 && shuffleIndex < mAllIndices.size()) {
			photoIndex = mAllIndices.get(shuffleIndex);
		}
		return photoIndex;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see dorrarix.dayframe.slideshow.playmode.PlayModeBase#increasePhotoIndex()
	 */
	@Override
	public void increasePhotoIndex() {
		super.increasePhotoIndex();
		mCurrentPhotoLocation++;
		L.d("index: %d, Total: %d", mCurrentPhotoLocation, calculateTotalPhotosSize());

		// Past the end, playback restarts at position 0 and the announcer is asked to load more
		// pages for all streams.
		if (mCurrentPhotoLocation >= calculateTotalPhotosSize()) {
			mCurrentPhotoLocation = 0;
			if (mLoadAnnouncer != null) {
				mLoadAnnouncer.loadAllStreamWithPages();
			}
		}

		announcePhotoUpdate();
	}


	/**
	 * Moves the current location to wherever the given photo ended up after shuffling.
	 * 
	 * @param oldPhoto
	 */
	protected void resetIndices(Photo oldPhoto) {
		if (oldPhoto != null) {
			int totalPhotos = calculateTotalPhotosSize();
			int oldLocation = mCurrentPhotoLocation;
			for (int i = 0; i < totalPhotos; i++) {
				Photo newPhoto = getPhoto(i);
				// Photos are matched by id, and the first position holding that id wins.
				if (newPhoto != null && newPhoto.id.equals(oldPhoto.id)) {
					mCurrentPhotoLocation = i;
					break;
				}
			}
			// The base stream and in-stream indices are rebuilt only when the photo moved, so they
			// point at its new location.
			if (oldLocation != mCurrentPhotoLocation) {
				mCurrentStreamIndex = getStreamIndex(mCurrentPhotoLocation);
				int offset = getStreamFirstPhotoIndex(getCurrentStream());
				mCurrentStreamPhotoIndex = mCurrentPhotoLocation - offset;
			}
		}
	}


	protected void setCurrentPhotoLocation() {
		int offset = getStreamFirstPhotoIndex(getCurrentStream());
		int index = getCurrentPhotoIndex();
		mCurrentPhotoLocation = index + offset;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see dorrarix.dayframe.slideshow.playmode.PlayModeBase#shuffle()
	 */
	@Override
	public void shuffle() {
		L.e();
		mAllIndices = new ArrayList<Integer>();
		// The total counts only populated streams; with none, the list stays empty and getIndex
		// returns 0 for every position.
		for (int i = 0; i < calculateTotalPhotosSize(); i++) {
			mAllIndices.add(i);
		}
		Collections.shuffle(mAllIndices);

	}


}
