/*
 * Deprecated Instagram photostream of the signed-in user's liked photos, which requires
 * authentication. load asks the shared client for the first page with the stream's page size.
 * loadNextPage asks again with the URL from getNextUrl, and both deliver into the inherited photo
 * callback.
 */
package dorrarix.dayframe.model.photostreams.instagram;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

@Deprecated
public class InstagramLikedPhotos extends InstagramPhotostream
{

    public static final String ID = "InstagramLikedPhotos";
    public static final int NAME_RES = R.string.instagram_liked_photos;
    public static final boolean CAN_PAGINATE = true;
    public static final boolean STATIC = true;
    public static final boolean AUTHENTICATION_REQUIRED = true;


    public InstagramLikedPhotos(Context ctx, InstagramPhotos instagram, JSONObject streamInfo)
            throws Exception
    {
        super( ctx, instagram, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, streamInfo );
    }


    public static JSONObject getJson()
    {
        return getStreamJson( InstagramLikedPhotos.ID );
    }


    @Override
    public void load(PhotoApp app, OnPhotoFeedListener listener)
    {
        super.load( app, listener );
        L.d();
        mInstagram.getUsersLikedPhotos((Context) app, getPageSize(), mProcessPhotosCallback);
    }


    @Override
    public void loadNextPage(PhotoApp app, OnPhotoFeedListener listener)
    {
        super.loadNextPage( app, listener );
        L.d();
        // getNextUrl reads the nextUrl of the last listed photo and returns null when nothing is
        // loaded yet, so calling this before load passes a null URL.
        mInstagram.getUsersLikedPhotos((Context) app, mProcessPhotosCallback, getPageSize(), getNextUrl());
    }
   
}
