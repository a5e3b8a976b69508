/*
 * Declares one getter for each of eight photo-service clients, so code holding a single object can
 * reach any of these services.
 */
package dorrarix.photos;

import dorrarix.photos.dropbox.DropboxPhotos;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.photos.fivehundredpx.FiveHundredPxPhotos;
import dorrarix.photos.flickr.FlickrPhotos;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.photos.tumblr.TumblrPhotos;
import dorrarix.photos.twitter.TwitterPhotos;

public interface IPhotoApiManager
{
   public DropboxPhotos getDropbox();

   public FacebookPhotos getFacebook();

   public FiveHundredPxPhotos getFiveHundredPx();

   public FlickrPhotos getFlickr();

   public GooglePlusPhotos getGooglePlus();

   public InstagramPhotos getInstagram();

   public TumblrPhotos getTumblr();

   public TwitterPhotos getTwitter();
}
