/*
 * Callback whose onSuccess receives loaded photos as a list, extending the BaseListener contract.
 */
package dorrarix.photos.fivehundredpx.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxPhoto;

import java.util.List;

public interface PhotoListener extends BaseListener {
	public void onSuccess(List<FiveHundredPxPhoto> photos);
}
