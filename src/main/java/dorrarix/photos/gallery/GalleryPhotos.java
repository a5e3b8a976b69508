/*
 * Reads images and videos from the Android MediaStore on external storage and hands them to
 * listener callbacks. Each public entry point wraps a protected query method in try/catch: a
 * result list goes to onSuccess, and any exception is logged and reported through onFailure with
 * CODE_EXCEPTION. Each query method builds a projection, sorts newest first by date taken, walks
 * the cursor from the first row until past the last, copies columns into model objects and closes
 * the cursor. Album listing groups images by bucket display name. Each album keeps a folder path
 * that the path-based photo query can take as input.
 */
package dorrarix.photos.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.gallery.callback.AlbumListener;
import dorrarix.photos.gallery.callback.PhotoListener;
import dorrarix.photos.gallery.model.GalleryAlbum;
import dorrarix.photos.gallery.model.GalleryPhoto;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Gallery source backed by the device MediaStore; isAuthenticated returns true unconditionally,
 * and every listener is called before the public method returns, on the caller's thread.
 */
public class GalleryPhotos extends PhotoAPI {

    /**
     * The only failure code passed to onFailure by the methods in this class.
     */
    public final int CODE_EXCEPTION = 1;

    protected final String MSG_AUTH_ERROR = "Error in authentication";

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    /**
     * If onSuccess itself throws, the catch block still runs, so a listener can receive onSuccess
     * followed by onFailure for the same call.
     */
    public void getAlbumList(Context context, AlbumListener listener) {
        try {
            listener.onSuccess(getAlbums(context));
        }
        catch(Exception e) {
            ExceptionLogger.log(e);
            // Prefixing with an empty string turns a null exception message into the text "null".
            // The third argument here is null, while the photo and video wrappers pass the
            // exception itself.
            listener.onFailure(CODE_EXCEPTION, ""+e.getMessage(), null);
        }
    }

    /**
     * Returns one album per distinct bucket display name, in order of first appearance. Because
     * rows arrive newest first, albums are ordered by their newest image. The list is empty when
     * the query returns a null cursor or no rows.
     */
    protected List<GalleryAlbum> getAlbums(Context context) {
        String[] projection = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.LONGITUDE,
                MediaStore.Images.ImageColumns.DESCRIPTION,
                MediaStore.Images.ImageColumns.ORIENTATION
        };
        // The video and image DATE_TAKEN constants name the same column, so this sorts the image
        // rows by date taken, newest first.
        String orderBy = String.format("%s DESC", MediaStore.Video.VideoColumns.DATE_TAKEN);
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy);

        List<GalleryAlbum> albums = new ArrayList<GalleryAlbum>();
        if (cur != null) {
            // A missing column throws IllegalArgumentException here, which escapes getAlbums and
            // is reported through getAlbumList's onFailure.
            int colIdId = cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
            int colIndexBucketName = cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int colIndexBucketId = cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
            int colIndexData = cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop below never
            // runs.
            cur.moveToFirst();

            String albumName = "";
            List<String> albumNames = new ArrayList<String>();

            // one album per bucket name; the first (newest) image becomes its cover
            while (!cur.isAfterLast()) {
                // The id is read as an int because it is appended to the content URI for the cover
                // image.
                int id = cur.getInt(colIdId);
                // getString can return null for a missing bucket name or data path. Such rows are
                // skipped.
                albumName = cur.getString(colIndexBucketName);
                // Deduplication goes by name, not by bucket id. Two folders sharing a display name
                // give a single album whose bucketId and path come from the folder holding the
                // newer image.
                int bucketId = cur.getInt(colIndexBucketId);
                String albumPath = cur.getString(colIndexData);
                if (albumName == null || albumPath == null) {
                    cur.moveToNext();
                    continue;
                }

                // An album object is built for every row, but it is only filled and added when its
                // name has not been seen.
                GalleryAlbum album = new GalleryAlbum();

                // contains is a linear scan, so the cost grows with rows times albums.
                if (albumNames.contains(albumName) == false) {
                    album.bucketId = bucketId;
                    album.name = albumName;
                    // For example, id 42 yields EXTERNAL_CONTENT_URI with "/42" appended.
                    album.imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                    // This stores the folder holding the cover image, ending in a separator.
                    // getPhotosFromPath matches by prefix, so every file in that folder matches.
                    album.path = albumPath.substring(0, albumPath.lastIndexOf('/') + 1);
                    albums.add(album);
                    albumNames.add(albumName);
                }
                cur.moveToNext();
            }
            // The cursor is closed only after the loop completes normally.
            cur.close();
        }
        return albums;
    }

    /**
     * albumName must equal a bucket display name exactly; it is bound as a query argument, not
     * matched by prefix.
     */
    public void getPhotoListFromAlbum(Context context, String albumName, PhotoListener listener) {
        try {
            listener.onSuccess(getPhotos(context, albumName));
        }
        catch(Exception e) {
            ExceptionLogger.log(e);
            listener.onFailure(CODE_EXCEPTION, ""+e.getMessage(), e);
        }
    }

    /**
     * Unlike the album wrapper, the raw message is passed, so onFailure may receive a null
     * message.
     */
    public void getPhotoListFromPath(Context context, String albumPath, PhotoListener listener) {
        try {
            listener.onSuccess(getPhotosFromPath(context, albumPath));
        }
        catch(Exception e) {
            ExceptionLogger.log(e);
            listener.onFailure(CODE_EXCEPTION, e.getMessage(), e);
        }
    }

    /**
     * Returns every external image whose bucket display name equals albumName, newest first, with
     * width and height filled only on API 16 and above.
     */
    protected List<GalleryPhoto> getPhotos(Context context, String albumName) {
        // WIDTH and HEIGHT are requested only from API 16. Below that, the shorter projection is
        // used and the dimension lookups below are skipped.
        String[] projection = (Build.VERSION.SDK_INT >= 16) ? new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
        } : new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.ORIENTATION
        };

        String orderBy = String.format("%s DESC", MediaStore.Video.VideoColumns.DATE_TAKEN);
        ContentResolver cr = context.getContentResolver();
        // The ? placeholder receives albumName as a bound argument. Images from every folder
        // sharing that display name are returned together.
        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME+"=?",  new String[]{albumName}, orderBy);

        List<GalleryPhoto> photos = new ArrayList<GalleryPhoto>();
        if (cur != null) {
            int colIndexId = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int colIndexData = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int colIndexTitle = cur.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
            int colIndexDateAdded = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            int colIndexDateModifiy = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            int colIndexDateTaken = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            int colIndexDisplayName = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int colIndexsize = cur.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int colIndexLatitude = cur.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
            int colIndexLongitude = cur.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
            int colIndexDescription = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION);
            int colIndexOrientation = cur.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
            // -1 marks the dimension columns as unavailable. The value stays -1 below API 16, or
            // if the lookup throws, which is caught and logged so the photos are still listed.
            int colIndexWidth = -1;
            int colIndexHeight = -1;

            try {
                if(Build.VERSION.SDK_INT >= 16) {
                    colIndexWidth = cur.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                    colIndexHeight = cur.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
                }
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
            // On an empty result this leaves isAfterLast true and the returned list is empty.
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                GalleryPhoto photo = new GalleryPhoto();
                // The numeric _ID is kept as text, and so are the dates, size and coordinates
                // below.
                photo.id = cur.getString(colIndexId);
                photo.path = cur.getString(colIndexData);
                // Logs every image path at debug level, once per row.
                L.d("photo.path: %s", photo.path);
                photo.title = cur.getString(colIndexTitle);
                photo.dateAdded = cur.getString(colIndexDateAdded);
                photo.dateModify = cur.getString(colIndexDateModifiy);
                photo.dateTaken = cur.getString(colIndexDateTaken);
                photo.displayName = cur.getString(colIndexDisplayName);
                photo.size = cur.getString(colIndexsize);
                photo.latitude = cur.getString(colIndexLatitude);
                photo.longitude = cur.getString(colIndexLongitude);
                photo.desctiption = cur.getString(colIndexDescription);
                photo.orientation = cur.getString(colIndexOrientation);

                // Both dimensions are read only when the width column was found. Otherwise they
                // keep whatever defaults GalleryPhoto gives them.
                if(colIndexWidth > -1) {
                    photo.width = cur.getInt(colIndexWidth);
                    photo.height = cur.getInt(colIndexHeight);
                }

                photos.add(photo);
                cur.moveToNext();
            }
            cur.close();
        }
        return photos;
    }

    /**
     * Returns images whose stored file path starts with albumPath, newest first. It accepts a path
     * relative to external storage, such as the folder values that getAlbums stores, as well as an
     * absolute one.
     */
    protected List<GalleryPhoto> getPhotosFromPath(Context context, String albumPath) {
        // relative paths are taken as relative to external storage
        String path = (!albumPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
                ? Environment.getExternalStorageDirectory().getAbsolutePath()+albumPath
                : albumPath;
        // WIDTH and HEIGHT are not requested here, so photos from this query carry no dimensions.
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.ORIENTATION,
        };
        String orderBy = String.format("%s DESC", MediaStore.Video.VideoColumns.DATE_TAKEN);
        ContentResolver cr = context.getContentResolver();
        // LIKE with a trailing % matches by prefix, and subfolders match too. For example,
        // "/DCIM/" becomes the external storage path plus "/DCIM/%" and also matches
        // /DCIM/Camera/a.jpg. Any % or _ inside albumPath also acts as a wildcard.
        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.ImageColumns.DATA+" like ?",  new String[]{path+"%"}, orderBy);

        // Returns an empty list when the cursor is null or has no rows.
        List<GalleryPhoto> photos = new ArrayList<GalleryPhoto>();
        if (cur != null) {
            int colIndexId = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int colIndexData = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int colIndexTitle = cur.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
            int colIndexDateAdded = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            int colIndexDateModifiy = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            int colIndexDateTaken = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            int colIndexDisplayName = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int colIndexsize = cur.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int colIndexLatitude = cur.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
            int colIndexLongitude = cur.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
            int colIndexDescription = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION);
            int colIndexOrientation = cur.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);

            // The loop below copies the same columns as getPhotos apart from width and height.
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                GalleryPhoto photo = new GalleryPhoto();
                photo.id = cur.getString(colIndexId);
                photo.path = cur.getString(colIndexData);
                photo.title = cur.getString(colIndexTitle);
                photo.dateAdded = cur.getString(colIndexDateAdded);
                photo.dateModify = cur.getString(colIndexDateModifiy);
                photo.dateTaken = cur.getString(colIndexDateTaken);
                photo.displayName = cur.getString(colIndexDisplayName);
                photo.size = cur.getString(colIndexsize);
                photo.latitude = cur.getString(colIndexLatitude);
                photo.longitude = cur.getString(colIndexLongitude);
                photo.desctiption = cur.getString(colIndexDescription);
                photo.orientation = cur.getString(colIndexOrientation);

                photos.add(photo);
                cur.moveToNext();
            }
            cur.close();
        }

        return photos;
    }

    /**
     * Lists every external video, newest first, as a GalleryPhoto. videoPath holds the video file,
     * and path, width and height come from its thumbnail when one exists.
     */
    protected List<GalleryPhoto> getVideos(Context context) {
        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.LATITUDE,
                MediaStore.Video.Media.LONGITUDE,
                MediaStore.Video.Media.DESCRIPTION,
        };

        // DATE_TAKEN here belongs to the video table being queried, so the sort is newest first.
        String orderBy = String.format("%s DESC", MediaStore.Video.VideoColumns.DATE_TAKEN);

        // Logs the content URI once per call.
        L.i("external video uri: %s", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        ContentResolver cr = context.getContentResolver();
        // No selection is given, so every video on external storage is returned.
        Cursor cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy);

        List<GalleryPhoto> videos = new ArrayList<GalleryPhoto>();
        if (cur != null) {
            int colIndexId = cur.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int colIndexData = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int colIndexTitle = cur.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
            int colIndexDateAdded = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
            int colIndexDateModifiy = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
            int colIndexDateTaken = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
            int colIndexDisplayName = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            int colIndexsize = cur.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            int colIndexLatitude = cur.getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE);
            int colIndexLongitude = cur.getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE);
            int colIndexDescription = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION);
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                GalleryPhoto photo = new GalleryPhoto();
                photo.id = cur.getString(colIndexId);
                // videoPath keeps the video file itself, while path is left for the thumbnail set
                // below.
                photo.videoPath = cur.getString(colIndexData);

                // the video's thumbnail serves as the photo path and size
                Cursor thumbCur = context.getContentResolver().query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI
                        , new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.HEIGHT, MediaStore.Video.Thumbnails.WIDTH}
                        ,MediaStore.Video.Thumbnails.VIDEO_ID+"=?"
                        ,new String[]{photo.id}
                        ,null
                );
                // One extra query runs per video. Only the first thumbnail row is used, and a null
                // thumbnail cursor leaves path and the dimensions unset without any log.
                if(thumbCur != null) {
                    // moveToFirst has to come before the isAfterLast check so that an empty
                    // thumbnail result is detected.
                    thumbCur.moveToFirst();

                    int colIndexThumbData = thumbCur.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
                    int colIndexHeight = thumbCur.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.HEIGHT);
                    int colIndexWidth = thumbCur.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.WIDTH);

                    // With no thumbnail the video is still listed, only without path, width or
                    // height.
                    if(thumbCur.isAfterLast()) {
                        L.e("Video has no thumbnail: %s", photo.videoPath);
                    }
                    else {
                        photo.path = thumbCur.getString(colIndexThumbData);
                        // The dimensions are read as text and parsed. A null or non-numeric value
                        // throws NumberFormatException, which ends the whole listing and reaches
                        // getVideosList's onFailure.
                        photo.height = Integer.parseInt(thumbCur.getString(colIndexHeight));
                        photo.width = Integer.parseInt(thumbCur.getString(colIndexWidth));
                    }
                    // The thumbnail cursor is closed on each pass before moving on, so these
                    // cursors do not pile up across a long video list.
                    thumbCur.close();
                }

                // The remaining fields come from the video cursor. Videos get no orientation
                // because that column is not requested.
                photo.title = cur.getString(colIndexTitle);
                photo.dateAdded = cur.getString(colIndexDateAdded);
                photo.dateModify = cur.getString(colIndexDateModifiy);
                photo.dateTaken = cur.getString(colIndexDateTaken);
                photo.displayName = cur.getString(colIndexDisplayName);
                photo.size = cur.getString(colIndexsize);
                photo.latitude = cur.getString(colIndexLatitude);
                photo.longitude = cur.getString(colIndexLongitude);
                photo.desctiption = cur.getString(colIndexDescription);

                videos.add(photo);
                cur.moveToNext();
            }
            // The main video cursor is closed after the last row.
            cur.close();
        }

        return videos;
    }

    /**
     * Same pattern as the photo wrappers: the full video list goes to onSuccess, and any exception
     * is logged and passed with its raw message to onFailure.
     */
    public void getVideosList(Context context, final PhotoListener listener) {
        try {
            listener.onSuccess(getVideos(context));
        }
        catch(Exception e) {
            ExceptionLogger.log(e);
            listener.onFailure(CODE_EXCEPTION, e.getMessage(), e);
        }
    }
}
