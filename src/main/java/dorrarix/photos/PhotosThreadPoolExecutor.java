/*
 * Holds one process-wide ThreadPoolExecutor, created when the class loads, that callers use to run
 * background Runnables and to see how many are busy.
 */
package dorrarix.photos;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thin wrapper around a ThreadPoolExecutor instance.
 */
public class PhotosThreadPoolExecutor
{
   public static final int DEFAULT_CORE_POOL_SIZE = 5;
   public static final int DEFAULT_MAX_POOL_SLIZE = 10;
   /**
    * Idle threads above the core count end after this many minutes.
    */
   public static final int DEFAULT_DEFAULT_KEEP_ALIVE = 2; //minutes

   protected static final PhotosThreadPoolExecutor INSTANCE = new PhotosThreadPoolExecutor();

   protected ThreadPoolExecutor mExecutor;

   /**
    * Each call builds a separate pool. get() returns the one created at class load.
    */
   public PhotosThreadPoolExecutor()
   {
      super();
      // The queue is unbounded, so tasks submitted while every core thread is busy wait in it
      // instead of being rejected.
      LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
      mExecutor = new ThreadPoolExecutor(DEFAULT_CORE_POOL_SIZE, DEFAULT_MAX_POOL_SLIZE,
               DEFAULT_DEFAULT_KEEP_ALIVE, TimeUnit.MINUTES, queue);
   }

   public static PhotosThreadPoolExecutor get()
   {
      return INSTANCE;
   }

   public void execute(Runnable runnable)
   {
      mExecutor.execute(runnable);
   }

   public int getActiveCount()
   {
      return mExecutor.getActiveCount();
   }
}
