package dorrarix.photos.deviant.model;

/**
 * A deviantART user as the whoami call returns it.
 */
public class DeviantUser {
	/**
	 * All fields stay null until something assigns them.
	 */
	public String username;
	public String symbol;
	public String usericonurl;

	public DeviantUser() {
	}
}
