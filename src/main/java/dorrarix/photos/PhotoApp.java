/*
 * Supplies the application context and the Volley image loader and request queues that the photo
 * code shares.
 */
package dorrarix.photos;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public interface PhotoApp
{
   public Context getApplicationContext();

   public ImageLoader getImageLoader();

   public RequestQueue getRequestQueue();

   public RequestQueue getThreadedRequestQueue();
}
