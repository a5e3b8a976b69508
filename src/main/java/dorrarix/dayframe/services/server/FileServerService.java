/*
 * Android Service holding a FileServer field and the start port; onBind returns null so clients
 * cannot bind, and isRunning reports a static flag shared by all instances.
 */
package dorrarix.dayframe.services.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dorrarix.util.L;

public class FileServerService extends Service {

    public static final int SERVER_START_PORT = 65432;
    protected static boolean mIsRunnning = false;

    protected FileServer mServer;

    public boolean isRunning() {
        return mIsRunnning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        L.d();

        super.onCreate();
    }
}
