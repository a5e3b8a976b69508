/*
 * Callback for a yes-or-no result, plus BaseListener's failure callback.
 */
package dorrarix.photos.callback;

public interface BooleanListener extends BaseListener {
	public void onSuccess(boolean isOk);
}
