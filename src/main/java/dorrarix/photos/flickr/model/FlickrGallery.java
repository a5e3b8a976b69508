package dorrarix.photos.flickr.model;

/**
 * One entry of flickr.galleries.getList. id is filled by PhotoAPI.mapJsonToObject; title and
 * description come as objects and are read from their "_content" afterwards.
 */
public class FlickrGallery {

	public String id;
	public String title;
	public String description;

	public FlickrGallery() {
	}

	/**
	 * The checklist of galleries shows this text.
	 */
	@Override
	public String toString() {
		// Null until the caller has read the title's "_content".
		return title;
	}
}
