package dorrarix.auth;

/**
 * Thrown when no Google account is signed in on the device.
 */
public class NoGoogleAccountException extends Exception
{
    /**
     * Fixed because Exception is Serializable; change it if fields are added.
     */
    private static final long serialVersionUID = 1L;

    public NoGoogleAccountException()
    {
	super("No Google account on this device");
    }
}
