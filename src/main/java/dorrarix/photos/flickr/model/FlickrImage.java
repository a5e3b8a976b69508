package dorrarix.photos.flickr.model;

/**
 * One size of a Flickr photo, from its url_, width_ and height_ extras.
 */
public class FlickrImage {

	/**
	 * Copied unchanged into Image by Image(FlickrImage), along with both sizes.
	 */
	public String url;
	public int width;
	public int height;

	public FlickrImage() {
	}
}
