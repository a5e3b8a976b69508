package dorrarix.dayframe.global;

import android.net.Uri;

import dorrarix.dayframe.R;
import dorrarix.photos.constant.PhotoSource;

/**
 * The app's web page URIs and the icon for each photo source.
 */
public class DayFrameConstants
{
    /**
     * Online user guide, FAQ and beta community pages of the app.
     */
    public static final Uri GUIDE_URI = Uri.parse("http://vendor.example/dayframe/guide/");
    public static final Uri FAQ_URI = Uri.parse("http://vendor.example/dayframe/faq/");
    public static final Uri BETA_COMMUNITY_URL = Uri.parse("http://vendor.example/dayframe/beta/");

    /**
     * The drawable shown for a photo source; device sources share the folder icon, and a source
     * without its own icon gets the app icon.
     */
    public static int getIconResId(PhotoSource photoSource)
    {
        // equals is called on the constant, so a null source does not throw; it falls through to
        // the app icon.
        return PhotoSource.Instagram.equals(photoSource) ? R.drawable.ic_social_instagram :
               PhotoSource.Facebook.equals(photoSource) ? R.drawable.ic_social_facebook :
               PhotoSource.Tumblr.equals(photoSource) ? R.drawable.ic_social_tumblr :
               PhotoSource.Flickr.equals(photoSource) ? R.drawable.ic_social_flickr :
               PhotoSource.Twitter.equals(photoSource) ? R.drawable.ic_social_twitter :
               PhotoSource.FiveHundredPx.equals(photoSource) ? R.drawable.ic_social_fivehundredpx :
               PhotoSource.Dropbox.equals(photoSource) ? R.drawable.ic_social_dropbox :
               PhotoSource.GooglePlus.equals(photoSource) ? R.drawable.ic_social_google_plus :
               PhotoSource.Gallery.equals(photoSource) ? R.drawable.ic_social_folder :
               PhotoSource.Folder.equals(photoSource) ? R.drawable.ic_social_folder :
               R.drawable.app_icon;
    }
}
