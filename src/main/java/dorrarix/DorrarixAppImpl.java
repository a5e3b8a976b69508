package dorrarix;

import android.app.Application;
import android.content.Context;

/**
 * Base of the application class. Keeps the application context in a static field once the
 * application is created, for the shared code that has no context of its own.
 */
public abstract class DorrarixAppImpl extends Application implements DorrarixApp
{
   private static Context sAppContext;

   @Override
   public void onCreate()
   {
      super.onCreate();
      // The application context lives as long as the process, so keeping it in a static field
      // holds on to no activity.
      sAppContext = getApplicationContext();
   }

   /**
    * Null until the application's onCreate has run.
    */
   public static Context getAppContext()
   {
      return sAppContext;
   }
}
