package dorrarix.dayframe.slideshow.playmode;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.slideshow.PhotoIndexChangeListener;
import dorrarix.dayframe.slideshow.SlideshowSwipeView;
import dorrarix.photos.model.Photo;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class used to represent a particular playmode
 */
public abstract class PlayModeBase {
	protected PhotoIndexChangeListener mPhotoListener;
	protected List<Photostream> mStreams;

	// The stream number of the current photo
	protected int mCurrentStreamIndex = 0;
	// The photo's position within the current stream
	protected int mCurrentStreamPhotoIndex = 0;
	/**
	 * Position of the current photo across all populated streams; refreshed only as a side effect
	 * of calculateTotalPhotosSize().
	 */
	protected int mOverallCurrentStreamPhotoIndex = 0;
	// Keeps track of the number of times we've gone through all the streams w/o finding a stream with pages.
	protected int mPasses = 0;

	/**
	 * May be null; ShuffleAll checks it before asking for more pages.
	 */
	protected SlideshowSwipeView.LoadAnnouncer mLoadAnnouncer = null;


	/**
	 * Constructor
	 * 
	 * @param streams
	 *            the photostreams to start with
	 * @param initialStreamIndex
	 *            the index of the stream to start with
	 * @param initialPhotoIndex
	 *            the photo index within the starting stream
	 * @param photoIndex
	 *            the listener notified of photo and stream changes
	 * @param loadAnnouncer
	 *            the announcer used to request loading of more pages
	 */
	public PlayModeBase(List<Photostream> streams, int initialStreamIndex, int initialPhotoIndex, PhotoIndexChangeListener photoIndex,
			SlideshowSwipeView.LoadAnnouncer loadAnnouncer) {
		// The list is kept, not copied, so later changes to it are seen by every index calculation
		// here.
		mStreams = streams;
		mCurrentStreamIndex = initialStreamIndex;
		mCurrentStreamPhotoIndex = initialPhotoIndex;
		mPhotoListener = photoIndex;
		mLoadAnnouncer = loadAnnouncer;
	}


	/**
	 * Notify the onPhotoIndexChanged listener of a change in photo index for the current stream
	 */
	public void announcePhotoUpdate() {
		if (mPhotoListener != null) {
			mPhotoListener.onPhotoIndexChanged(mCurrentStreamPhotoIndex);
		}
	}


	/**
	 * Notify the onStreamChanged listener of a change in the current stream
	 */
	public void announceStreamUpdate() {
		if (mPhotoListener != null && getCurrentStream() != null) {
			mPhotoListener.onStreamChanged(mCurrentStreamIndex, getCurrentStream().getKey());
		}
	}


	/**
	 * Updates the total size of the photo set
	 */
	protected int calculateTotalPhotosSize() {
		int totalPhotosSize = 0;
		// Null and unpopulated streams add nothing, so their photos take no overall indices.
		for (Photostream stream1 : mStreams) {
			if (stream1 != null && stream1.isPopulated()) {
				if (stream1 == getCurrentStream()) {
					// Side effect: updates the overall index while counting. With sizes 3 and 5
					// and photo 2 of the second stream, this gives 2 + 3 = 5.
					mOverallCurrentStreamPhotoIndex = mCurrentStreamPhotoIndex + totalPhotosSize;
				}
				totalPhotosSize = totalPhotosSize + stream1.getPhotoList().size();
			}
		}
		return totalPhotosSize;
	}


	/**
	 * Decreases the value of the photo index by one
	 */
	public void decreasePhotoIndex() {
		mCurrentStreamPhotoIndex--;
		if (mCurrentStreamPhotoIndex < 0) {
			// Moves to the last photo of the previous populated stream; if that stream is not
			// populated, the index stays negative.
			decreaseStreamIndex();
		}
		announcePhotoUpdate();
	}


	/**
	 * Decreases the value of the stream index by one upon reaching the start of a stream's photo list
	 */
	protected void decreaseStreamIndex() {
		mCurrentStreamIndex = getPreviousPopulatedStreamIndex();

		// get the last photo of the new stream.
		if (getCurrentStream() != null && getCurrentStream().isPopulated()) {
			mCurrentStreamPhotoIndex = getCurrentStream().getPhotoList().size() - 1;
		}
		announceStreamUpdate();
	}


	/**
	 * @return the photos in this playmode
	 */
	public List<Photo> getAllPhotos() {
		List<Photo> allPhotos = new ArrayList<Photo>();
		// The total is recalculated on every loop pass, and each getPhoto call scans all streams,
		// so the cost grows with the square of the photo count.
		for (int j = 0; j < calculateTotalPhotosSize(); j++) {
			Photo newPhoto = getPhoto(j);
			allPhotos.add(newPhoto);
		}

		return allPhotos;
	}


	/**
	 * @return the current photo
	 */
	public Photo getCurrentPhoto() {
		Photo currentPhoto = null;
		L.i("getCurrentPhotoIndex(): %d", getCurrentPhotoIndex());
		try {
			// Stops recursing once every stream has been tried without finding a populated one. A
			// stream list of size 0 still recurses while mPasses is 0.
			if (mPasses == 0 || mPasses != mStreams.size()) {
				if (getCurrentStream() != null && getCurrentStream().isPopulated()) {
					mPasses = 0;
					currentPhoto = getCurrentStream().getPhotoList().get(getCurrentPhotoIndex());
				} else {
					mPasses++;
					// Moving to the next stream sets the photo index to 0 before the recursive
					// lookup.
					increaseStreamIndex();
					currentPhoto = getCurrentPhoto();
				}
			} else {
				mPasses = 0;
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}

		return currentPhoto;
	}


	/**
	 * Returns the index of the current photo
	 */
	public int getCurrentPhotoIndex() {
		return mCurrentStreamPhotoIndex;
	}


	/**
	 * Returns the current stream. If stream index is invalid, we return null.
	 */
	public Photostream getCurrentStream() {
		if (mCurrentStreamIndex >= 0 && mCurrentStreamIndex < mStreams.size()) {
			return mStreams.get(mCurrentStreamIndex);
		} else {
			return null;
		}
	}


	/**
	 * Maps a playmode position to an overall photo index; subclasses define the order.
	 */
	public abstract int getIndex(int localIndex);


	/**
	 * Convenience method to get the "global" index of a stream's photo, relative to all photos from all streams
	 * 
	 * @param streamPhotoIndex
	 *            the index of the photo within the given stream
	 */
	protected int getImageIndex(Photostream stream, int streamPhotoIndex) {
		int imageIndex = 0;
		imageIndex = getStreamFirstPhotoIndex(stream) + streamPhotoIndex;
		return imageIndex;
	}


	/**
	 * Convenience method to get the photo at "offset" photos from the current position.
	 */
	public Photo getNextPhoto(int offset) {
		int currentIndex = getCurrentPhotoIndex();
		Photo p = null;

		L.i("currentIndex: %d, streamIndex: %d", currentIndex, mCurrentStreamIndex);
		currentIndex += offset;
		// assuming the photoindex is good
		if (getCurrentStream() != null && getCurrentStream().isPopulated() && currentIndex < getCurrentStream().getPhotoList().size()) {
			p = getPhoto(getImageIndex(getCurrentStream(), currentIndex));
		} else {
			Photostream ns = getNextPopulatedStream();
			if (getCurrentStream() != null && getCurrentStream().isPopulated() && ns != null && ns.isPopulated()) {
				// Only one stream ahead is tried. An offset that also passes the end of the next
				// stream gives an index that getPhoto cannot resolve.
				currentIndex = currentIndex - getCurrentStream().getPhotoList().size();
				p = getPhoto(getImageIndex(ns, currentIndex));
			} else {
				L.e("getting null photo at: %d", currentIndex);
			}
		}

		return p;
	}


	/**
	 * @return the next populated stream.
	 * 
	 */
	public Photostream getNextPopulatedStream() {
		// Assumes the list is not empty; mStreams.get throws when it is.
		Photostream ns = mStreams.get(getNextPopulatedStreamIndex());
		return ns;
	}


	/**
	 * Returns the next populated stream index.
	 */
	protected int getNextPopulatedStreamIndex() {
		int streamIndex = getNextStreamIndex();
		// streamPassed so we don't do an infinite loop
		Photostream stream = mStreams.get(streamIndex);
		// The stream count limits the number of steps. When the index comes back around to the
		// current stream, the current index is returned.
		for (int streamPassed = 0; (stream == null || !stream.isPopulated()) && streamPassed < mStreams.size();) {

			streamIndex++;
			streamPassed++;

			if (streamIndex < mStreams.size() && streamIndex > mCurrentStreamIndex) {
				stream = mStreams.get(streamIndex);
			} else if (streamIndex >= mStreams.size()) {
				streamIndex = 0;
				stream = mStreams.get(streamIndex);
			} else if (streamIndex < mCurrentStreamIndex) {
				stream = mStreams.get(streamIndex);
			} else {
				streamIndex = mCurrentStreamIndex;
				break;
			}

		}
		return streamIndex;
	}


	/**
	 * Returns the index of the stream after the current one, wrapping around to the first.
	 */
	public int getNextStreamIndex() {
		int nextStreamIndex = mCurrentStreamIndex + 1;
		if (nextStreamIndex >= mStreams.size()) {
			nextStreamIndex = 0;
		}
		return nextStreamIndex;
	}


	/**
	 * Returns the overall current photo shuffle_index, relative to the whole PlayMode
	 */
	public int getOverallCurrentPhotoIndex() {
		return mOverallCurrentStreamPhotoIndex;
	}


	/**
	 * Returns the photo at the given playmode position, or null if there is none.
	 */
	public Photo getPhoto(int shuffleIndex) {
		int orderIndex = getIndex(shuffleIndex);
		Photo currentPhoto = null;
		int idxProcessed = 0;
		int photoIndex = 0;
		List<Photo> photos = null;
		for (Photostream photostream : mStreams) {
			if (photostream != null && photostream.isPopulated()) {
				photoIndex += photostream.getPhotoList().size();

				// Finds the first populated stream whose running total passes orderIndex; the
				// earlier streams' sizes are subtracted below.
				if (photoIndex > orderIndex) {
					photos = photostream.getPhotoList();
					break;
				} else {
					idxProcessed += photostream.getPhotoList().size();
					photos = null;
				}
			}
		}

		// Null is returned when orderIndex is negative or not smaller than the total photo count.
		int idx = orderIndex - idxProcessed;
		if ((idx >= 0) && photos != null && (idx < photos.size())) {
			currentPhoto = photos.get(idx);
		}

		return currentPhoto;
	}


	/**
	 * Convenience method to get a photo at "offset" photos before the current position
	 */
	public Photo getPreviousPhoto(int offset) {
		int currentIndex = getCurrentPhotoIndex();
		currentIndex -= offset;
		if (getCurrentStream() != null && getCurrentStream().isPopulated()) {
			if (currentIndex >= 0) {
				return getPhoto(getImageIndex(getCurrentStream(), currentIndex));
			} else {
				// if we need previous pics from the previous stream
				Photostream ns = getPreviousPopulatedStream();
				if (ns != null && ns.isPopulated()) {
					// The offset is counted back from the end of the previous stream. With offset
					// 3 at photo 1 of a stream of 10, the result is photo 8.
					currentIndex = currentIndex + ns.getPhotoList().size();
					return getPhoto(getImageIndex(ns, currentIndex));
				}
			}
		}

		return null;
	}


	/**
	 * Return the previous populated stream
	 */
	public Photostream getPreviousPopulatedStream() {
		return mStreams.get(getPreviousPopulatedStreamIndex());
	}


	/**
	 * Returns the previous populated stream index.
	 */
	protected int getPreviousPopulatedStreamIndex() {
		// get the previous stream. If it's unavailable, decrease till we get to a stream with
		// photos
		int streamIndex = getPreviousStreamIndex();
		// streamPassed so we don't do an infinite loop
		Photostream stream = mStreams.get(streamIndex);
		// Allows one more step than the forward search (<= rather than <).
		for (int streamPassed = 0; (stream == null || !stream.isPopulated()) && streamPassed <= mStreams.size();) {

			streamIndex--;
			streamPassed++;

			if (streamIndex >= 0 && streamIndex < mCurrentStreamIndex) {
				stream = mStreams.get(streamIndex);
			} else if (streamIndex < 0) {
				streamIndex = mStreams.size() - 1;
				stream = mStreams.get(streamIndex);
			} else if (streamIndex > mCurrentStreamIndex) {
				// we keep decrementing the stream index until we get to nothing, or
				// something populated.
				stream = mStreams.get(streamIndex);
			} else {
				streamIndex = mCurrentStreamIndex;
				break;
			}

		}
		return streamIndex;
	}


	/**
	 * Returns the index of the stream before the current one, wrapping around to the last.
	 */
	protected int getPreviousStreamIndex() {
		int previousStreamIndex = mCurrentStreamIndex - 1;

		if (previousStreamIndex < 0) {
			previousStreamIndex = mStreams.size() - 1;
		}
		return previousStreamIndex;
	}


	/**
	 * Returns the photo index for the first photo in the specified stream
	 * 
	 */
	public int getStreamFirstPhotoIndex(Photostream stream) {
		int startIndex = 0;

		for (int i = 0; i < mStreams.size(); i++) {
			Photostream tempStream = mStreams.get(i);

			// when we reach the current stream, stop there.
			if (tempStream != null && tempStream.equals(stream)) {
				break;
			} else if (tempStream != null && tempStream.isPopulated()) {
				startIndex = startIndex + tempStream.getPhotoList().size();
			}
		}

		return startIndex;
	}


	/**
	 * @return the stream that contains the PlayMode shuffle_index.
	 * 
	 */
	protected int getStreamIndex(int shuffleIndex) {
		// number of streams passed so far
		int photoIndex = 0;
		// running total of photos in the streams passed
		int streamPhotoIndex = 0;
		for (Photostream stream : mStreams) {
			// Unlike the other scans, this adds the photos of any non-null photo list, populated
			// or not. Every stream passed counts, so the result is an index into mStreams.
			if (stream != null && stream.getPhotoList() != null) {
				streamPhotoIndex += stream.getPhotoList().size();
				if (streamPhotoIndex > shuffleIndex) {
					break;
				}
			}
			photoIndex++;
		}
		return photoIndex;
	}


	/**
	 * @return the streams associated with this play mode.
	 */
	public List<Photostream> getStreams() {
		return mStreams;
	}


	/**
	 * Increases the value of the photo index by one
	 */
	public void increasePhotoIndex() {
		mCurrentStreamPhotoIndex++;

		// The stream is kept while the new index is inside a populated stream. A null current
		// stream also keeps the index unchanged.
		if (getCurrentStream() == null || (getCurrentStream().isPopulated() && mCurrentStreamPhotoIndex < getCurrentStream().getPhotoList().size())) {
		} else {
			increaseStreamIndex();
		}
		announcePhotoUpdate();
	}


	/**
	 * Increases the index of the stream if we're past its end.
	 */
	protected void increaseStreamIndex() {
		// The index is reset before the stream changes, so the next stream starts at its first
		// photo.
		mCurrentStreamPhotoIndex = 0;
		mCurrentStreamIndex = getNextPopulatedStreamIndex();
		announceStreamUpdate();
	}


	/**
	 * Shuffles the photo order of this play mode.
	 */
	public abstract void shuffle();

}
