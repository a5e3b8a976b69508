/*
 * Reports exceptions as a warning log entry tagged with the class name, naming the context and
 * carrying the stack trace.
 */
package dorrarix.errors;

import android.content.Context;
import android.util.Log;

public class LoggingErrorListener implements ErrorListener
{

    static final String LOG_TAG = LoggingErrorListener.class.getSimpleName();

    @Override
    public void handleSilentException(Context c, Exception e)
    {
	Log.w(LOG_TAG, "Error from context: " + c, e);
    }

}
