/*
 * Builds Photostream objects for the photo services, either from a PhotoSource value or from a
 * stored JSON description, and hands out the matching service API object. The source-based creator
 * picks a concrete class in an if-chain and passes it the API from the PhotoAPIManager singleton.
 * The JSON creator derives a class name from the stored "source" and "id", loads it by reflection
 * and supplies the API from getPhotoAPI. Both creators catch and log every exception and return
 * null instead of throwing, so callers must expect null for unknown sources and bad JSON.
 */
package dorrarix.dayframe.model.photostreams;

import android.content.Context;

import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.dropbox.DropboxPhotostream;
import dorrarix.dayframe.model.photostreams.facebook.FacebookPhotostream;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxPhotostream;
import dorrarix.dayframe.model.photostreams.flickr.FlickrPhotostream;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusPhotostream;
import dorrarix.dayframe.model.photostreams.instagram.InstagramPhotostream;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrPhotostream;
import dorrarix.dayframe.model.photostreams.twitter.TwitterPhotostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public class PhotostreamFactory {
    /**
     * Filled lazily by getPhotoAPI on its first call and reused by all later calls, even when a
     * different app is passed; createPhotostream(app, source) fetches the manager itself and never
     * sets this field.
     */
    public static PhotoAPIManager mPhotoAPIManager;

    /**
     * Only the eight sources in the chain produce a stream; any other value, including Gallery,
     * Folder and null, leaves stream null. A failing cast of app to Context or a throwing
     * constructor is caught and logged, and also gives null.
     */
    public static Photostream createPhotostream(PhotoApp app, PhotoSource source) {
        Photostream stream = null;
        try {
            PhotoAPIManager apiManager = PhotoAPIManager.getInstance(app);
            if (PhotoSource.Facebook.equals(source)) {
                stream = new FacebookPhotostream((Context) app, apiManager.getFacebook());
            } else if (PhotoSource.Instagram.equals(source)) {
                stream = new InstagramPhotostream((Context) app, apiManager.getInstagram());
            } else if (PhotoSource.Tumblr.equals(source)) {
                stream = new TumblrPhotostream((Context) app, apiManager.getTumblr());
            } else if (PhotoSource.Flickr.equals(source)) {
                stream = new FlickrPhotostream((Context) app, apiManager.getFlickr());
            } else if (PhotoSource.Dropbox.equals(source)) {
                // Dropbox is built with no JSON, so the stream starts without a folder path.
                stream = new DropboxPhotostream((Context) app, apiManager.getDropbox(), null);
            } else if (PhotoSource.FiveHundredPx.equals(source)) {
                stream = new FiveHundredPxPhotostream((Context) app, apiManager.getFiveHundredPx());
            } else if (PhotoSource.GooglePlus.equals(source)) {
                stream = new GooglePlusPhotostream((Context) app, apiManager.getGooglePlus());
            } else if (PhotoSource.Twitter.equals(source)) {
                stream = new TwitterPhotostream((Context) app, apiManager.getTwitter());
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return stream;
    }

    public static Photostream createPhotostream(PhotoApp app, JSONObject jsonStream) {
        Photostream stream = null;
        try {
            String photostreamClass = null;
            PhotoSource photostreamSource = null;

            // A missing "id" leaves the class name null, so the path below ends in ".null",
            // Class.forName fails and the method returns null.
            if (jsonStream.has("id"))
                photostreamClass = jsonStream.getString("id");

            if (jsonStream.has("source"))
                photostreamSource = PhotoSource.fromString(jsonStream.getString("source"));

            // The class name is built from the source and the stored id, for example source
            // "Five_Hundred_Px" with id "X" gives
            // "dorrarix.dayframe.model.photostreams.fivehundredpx.X". A missing "source" key leaves
            // the source null and throws here, which ends in the catch and a null return.
            String path = "dorrarix.dayframe.model.photostreams." + photostreamSource.toString().replace("_", "").toLowerCase() + "." + photostreamClass;

            L.d("path: %s", path);
            Class c = Class.forName(path);

            // The first declared constructor is invoked with (Context, API, JSON), so a stream
            // class loaded this way has to accept exactly those three arguments; any mismatch
            // throws inside the try and gives null.
            Constructor[]constructors = c.getDeclaredConstructors();
            Constructor constructor = constructors[0];

            // getPhotoAPI also covers Gallery and Folder; an unmatched source yields null, which
            // the constructor then receives as its API argument.
            Object parent  = getPhotoAPI(app, photostreamSource);

            stream = (Photostream)constructor.newInstance((Context) app, parent, jsonStream);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            L.e("Stream not created: %s", jsonStream.toString());
        }

        return stream;
    }

    /**
     * Maps a source to the API object held by the manager, one branch per source; an unmatched or
     * null source returns null.
     */
    public static PhotoAPI getPhotoAPI(PhotoApp app, PhotoSource photostreamSource) {

        if (mPhotoAPIManager == null)
            mPhotoAPIManager = PhotoAPIManager.getInstance(app);

        PhotoAPI photoAPI = null;

        if (PhotoSource.Instagram.equals(photostreamSource)) {
            photoAPI = mPhotoAPIManager.getInstagram();

        } else if (PhotoSource.Facebook.equals(photostreamSource)) {
            photoAPI = mPhotoAPIManager.getFacebook();

        } else if (PhotoSource.Tumblr.equals(photostreamSource)) {
            photoAPI = mPhotoAPIManager.getTumblr();

        } else if (PhotoSource.Flickr.equals(photostreamSource)) {
            photoAPI = mPhotoAPIManager.getFlickr();
        } else if (PhotoSource.Dropbox.equals(photostreamSource)) {
            photoAPI = mPhotoAPIManager.getDropbox();
        } else if (PhotoSource.FiveHundredPx.equals(photostreamSource)) {
            photoAPI = mPhotoAPIManager.getFiveHundredPx();
        } else if (PhotoSource.GooglePlus.equals(photostreamSource)) {
            photoAPI = mPhotoAPIManager.getGooglePlus();
        } else if (PhotoSource.Twitter.equals(photostreamSource)) {
            photoAPI = mPhotoAPIManager.getTwitter();
        } else if (PhotoSource.Gallery.equals(photostreamSource)) {
            photoAPI = mPhotoAPIManager.getGallery();
        } else if (PhotoSource.Folder.equals(photostreamSource)) {
            photoAPI = mPhotoAPIManager.getFolder();
        }

        return photoAPI;
    }
}
