/*
 * Callback reporting whether authorization succeeded, plus BaseListener's failure callback.
 */
package dorrarix.photos.callback;

public interface AuthorizeListener extends BaseListener {
	public void onSuccess(boolean isAuthorized);
}
