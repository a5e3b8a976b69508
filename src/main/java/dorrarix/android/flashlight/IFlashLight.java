package dorrarix.android.flashlight;

/**
 * A device flashlight that can be switched on and off.
 */
public interface IFlashLight {

	/**
	 * The state as the implementation last set it; CameraFlashLight keeps it in a field.
	 */
	boolean isOn();

	/**
	 * Switches the light to the other state.
	 *
	 * @return false when the switch failed; isOn() then tells the actual state
	 */
	boolean toggle();
}
