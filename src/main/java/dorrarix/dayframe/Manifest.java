package dorrarix.dayframe;

/**
 * Permission names declared by the app.
 */
public final class Manifest {
	/**
	 * Full name of the app's C2D_MESSAGE permission.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "dorrarix.dayframe.permission.C2D_MESSAGE";
	}
}
