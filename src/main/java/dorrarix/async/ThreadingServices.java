package dorrarix.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor shared by background work of the app.
 */
public class ThreadingServices
{
    private static ExecutorService sExecutor;

    /**
     * Synchronized so that concurrent first calls still create only one pool; the cached pool
     * makes threads as needed and reuses idle ones.
     */
    public static synchronized ExecutorService get()
    {
	if (sExecutor == null)
	{
	    sExecutor = Executors.newCachedThreadPool();
	}
	return sExecutor;
    }
}
