package dorrarix.photos.flickr.model;

import dorrarix.photos.model.Like;

import java.util.ArrayList;
import java.util.List;

/**
 * One photo of a Flickr list, filled by PhotoAPI.mapJsonToObject: the public fields carry the
 * names of the JSON keys (id, dateupload, isfavorite). Owner, sizes and like are set by
 * FlickrPhotos afterwards, so the constructor creates the owner and the image list.
 */
public class FlickrPhoto {

	/**
	 * These fields are filled by JSON key name, so renaming one stops mapJsonToObject from setting
	 * it; the fields below are set by FlickrPhotos.
	 */
	public String id;
	public String dateupload;
	public String description;
	public int isfavorite;
	public int page;

	public FlickrUser photoOwner;
	public List<FlickrImage> images;
	public Like like;

	public FlickrPhoto() {
		photoOwner = new FlickrUser();
		images = new ArrayList<FlickrImage>();
	}
}
