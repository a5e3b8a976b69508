/*
 * Stand-in for DefaultImageError of the app's Volley fork (not served by any registry), written
 * from its callers: NetworkImageView reports it to its OnImageLoadListener when its url is cleared
 * and it shows its default image instead; dorrarix.dayframe.view.PhotoView records it but does
 * not treat it as a failed load.
 */
package com.android.volley;

/**
 * Reported when a view shows its default image because its image url was cleared.
 */
@SuppressWarnings("serial")
public class DefaultImageError extends VolleyError {
    public DefaultImageError() {
        super("No image url, the default image is shown");
    }
}
