package dorrarix;

import dorrarix.photos.PhotoApp;

/**
 * What the application object is to the shared code: the photo app (context, Volley queues and
 * image loader) under the name the shared slideshow classes use.
 */
public interface DorrarixApp extends PhotoApp
{
}
