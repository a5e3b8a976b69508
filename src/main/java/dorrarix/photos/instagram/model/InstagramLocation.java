package dorrarix.photos.instagram.model;

/**
 * A place from the Instagram location search. Coordinates are kept as strings exactly as received.
 */
public class InstagramLocation {
	public String id;
	public String name;
	/**
	 * Not parsed here, so a malformed value stays as it came.
	 */
	public String latitude;
	public String longitude;

	public InstagramLocation() {
	}
}
