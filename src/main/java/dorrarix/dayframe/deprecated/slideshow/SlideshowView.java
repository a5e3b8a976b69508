/*
 * Holds an activity reference; its constructors and init do nothing.
 */
package dorrarix.dayframe.deprecated.slideshow;

import android.view.View;

import dorrarix.dayframe.activities.SlideshowActivity;

public class SlideshowView {

    protected SlideshowActivity activity;

    public SlideshowView() {

    }

    public SlideshowView(View view) {

    }

    public void init() {
    }
}
