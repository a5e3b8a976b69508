/*
 * Stand-in for the support library's android.support.v7.media.MediaRouteSelector (mediarouter-v7,
 * not served by any registry), part of the cast-device stand-in: only what the app
 * (dorrarix.dayframe.managers.cast.MediaRouteWatcher) and the Cast Companion Library stand-in use.
 * It carries the control categories a route must support; the stand-in MediaRouter, which knows
 * only the routes given to it, does not filter on them.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> mControlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = controlCategories;
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{ controlCategories=" + mControlCategories + " }";
    }

    /**
     * Builder for {@link MediaRouteSelector media route selectors}.
     */
    public static final class Builder {
        private final ArrayList<String> mControlCategories = new ArrayList<String>();

        public Builder() {
        }

        /**
         * Adds a media control category to the builder.
         */
        public Builder addControlCategory(String category) {
            // A null category is added here; the library throws IllegalArgumentException.
            if (!mControlCategories.contains(category)) {
                mControlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(mControlCategories));
        }
    }
}
