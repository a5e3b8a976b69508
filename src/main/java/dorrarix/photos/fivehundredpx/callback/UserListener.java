/*
 * Callback whose onSuccess receives loaded users as a list, extending the BaseListener contract.
 */
package dorrarix.photos.fivehundredpx.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxUser;

import java.util.List;

public interface UserListener extends BaseListener {
	public void onSuccess(List<FiveHundredPxUser> users);
}
