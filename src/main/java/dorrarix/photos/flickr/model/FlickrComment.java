package dorrarix.photos.flickr.model;

/**
 * One entry of flickr.photos.comments.getList, filled by PhotoAPI.mapJsonToObject: the public
 * fields carry the names of the JSON keys. The comment text comes under "_content", the author as
 * nsid ("author"), name and icon parts; datecreate is epoch seconds.
 */
public class FlickrComment {

	public String id;
	public String author;
	public String authorname;
	public String iconserver;
	public int iconfarm;
	public String datecreate;
	/**
	 * The field must keep this exact name to receive the "_content" key; Comment reads it as the
	 * comment text.
	 */
	public String _content;

	public FlickrComment() {
	}
}
