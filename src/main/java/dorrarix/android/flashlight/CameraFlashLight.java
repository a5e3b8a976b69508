package dorrarix.android.flashlight;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import dorrarix.util.L;

/**
 * Device stand-in: the flashlight implementation the switch was built against is not in the
 * tree. This one drives the flash LED through android.hardware.Camera torch mode (the camera is
 * held open, with a preview running on a dummy texture, while the light is on).
 */
@SuppressWarnings("deprecation")
public class CameraFlashLight implements IFlashLight {

	protected Camera mCamera;

	protected SurfaceTexture mPreviewTexture;

	protected boolean mOn = false;

	@Override
	public boolean isOn() {
		return mOn;
	}

	@Override
	public boolean toggle() {
		try {
			if (mOn) {
				turnOff();
			} else {
				turnOn();
			}
			return true;
		} catch (Exception e) {
			L.e("Could not toggle the flashlight: %s", e.getMessage());
			release();
			// Reset after release so that a failed switch in either direction leaves isOn() false.
			mOn = false;
			return false;
		}
	}

	protected void turnOn() throws Exception {
		// Throws when the camera is in use elsewhere; toggle() catches it, releases whatever was
		// opened and returns false.
		mCamera = Camera.open();
		Camera.Parameters params = mCamera.getParameters();
		params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		mCamera.setParameters(params);
		// Some devices light the torch only while a preview runs.
		mPreviewTexture = new SurfaceTexture(0);
		mCamera.setPreviewTexture(mPreviewTexture);
		mCamera.startPreview();
		// Set only after every step has succeeded, so a start that fails partway leaves mOn false.
		mOn = true;
	}

	protected void turnOff() {
		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(params);
			mCamera.stopPreview();
		}
		// The camera is released whenever the light goes off, so other apps can open it meanwhile.
		release();
		mOn = false;
	}

	protected void release() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		if (mPreviewTexture != null) {
			mPreviewTexture.release();
			mPreviewTexture = null;
		}
	}
}
