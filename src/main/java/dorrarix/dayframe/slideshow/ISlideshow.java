/*
 * What stream loading needs from a slideshow: child count and Context.
 */
package dorrarix.dayframe.slideshow;

import android.content.Context;

public interface ISlideshow {

    int getChildeCount();

    Context getContext();
}
