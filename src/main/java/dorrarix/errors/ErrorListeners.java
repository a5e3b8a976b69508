/*
 * Holds one process-wide error listener, logging by default, and forwards reports to it; replacing
 * CURRENT redirects every later report.
 */
package dorrarix.errors;

import android.content.Context;

public class ErrorListeners
{
    public static ErrorListener CURRENT = new LoggingErrorListener();

    public static ErrorListener get()
    {
	return CURRENT;
    }

    public static void handleSilentException(Context c, Exception e)
    {
	CURRENT.handleSilentException(c, e);
    }
}
