/*
 * Shared failure callback carrying a code, message and optional exception.
 */
package dorrarix.photos.callback;

public interface BaseListener {
	public void onFailure(int code, String errorMessage, Exception e);
}
