package dorrarix.photos.flickr.model;

/**
 * One entry of flickr.contacts.getPublicList, filled by PhotoAPI.mapJsonToObject: the public
 * fields carry the names of the JSON keys. page is set afterwards from the response.
 */
public class FlickrContact {

	public String nsid;
	public String username;
	public String iconserver;
	/**
	 * Kept as a number here, while a FlickrUser holds the farm as text.
	 */
	public int iconfarm;
	public int page;

	public FlickrContact() {
	}
}
