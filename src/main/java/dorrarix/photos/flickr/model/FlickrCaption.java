package dorrarix.photos.flickr.model;

/**
 * Caption of a Flickr photo: the description and the upload time in epoch seconds.
 */
public class FlickrCaption {

	public String text;
	/**
	 * Epoch seconds as text; Caption(FlickrCaption) copies it unchanged.
	 */
	public String createdTime;

	public FlickrCaption() {
	}
}
