/*
 * Deprecated Instagram photostream of popular media that needs no sign-in and cannot paginate, so
 * it overrides only load. load runs the superclass setup and then asks the shared client for
 * popular media. The results arrive through the inherited photo callback, and unlike the other
 * streams no page size is sent.
 */
package dorrarix.dayframe.model.photostreams.instagram;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

@Deprecated
public class InstagramPopular extends InstagramPhotostream
{

    public static final String ID = "InstagramPopular";
    public static final int NAME_RES = R.string.instagram_popular;
    public static final boolean CAN_PAGINATE = false;
    public static final boolean STATIC = true;
    public static final boolean AUTHENTICATION_REQUIRED = false;


    public InstagramPopular(Context ctx, InstagramPhotos instagram, JSONObject streamInfo)
            throws Exception
    {
        super( ctx, instagram, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, streamInfo );
    }


    public static JSONObject getJson()
    {
        return getStreamJson( InstagramPopular.ID );
    }


    @Override
    public void load(PhotoApp app, OnPhotoFeedListener listener)
    {
        super.load( app, listener );
        L.d();
        mInstagram.getMediaPopular((Context) app, mProcessPhotosCallback);
    }
}
