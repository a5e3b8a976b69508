package dorrarix;

import dorrarix.dayframe.managers.cast.CastManager;

/**
 * An application object that owns a cast manager.
 */
public interface CastApp
{
   /**
    * Implemented by the application object; DayFrameAppImpl makes the manager on the first call.
    */
   public CastManager getCastManager();
}
