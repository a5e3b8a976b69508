/*
 * Receives exceptions that callers catch and report instead of rethrowing, together with the
 * context they came from.
 */
package dorrarix.errors;

import android.content.Context;

public interface ErrorListener
{
    void handleSilentException(Context c, Exception e);
}
