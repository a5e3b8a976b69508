package dorrarix.android.flashlight;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Gives the flashlight of this device.
 */
public class FlashLightFactory {

	/**
	 * @return the device's flashlight, or null when the device has no camera flash
	 */
	public static IFlashLight getFlashLight(Context ctx) {
		// Callers must handle null: no flashlight object is made on a device without a camera
		// flash.
		if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			return null;
		}
		return new CameraFlashLight();
	}
}
