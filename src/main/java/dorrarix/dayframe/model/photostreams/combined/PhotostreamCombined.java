/*
 * Presents the streams of the photostreams playlist as one merged photo feed. loadStreams
 * snapshots the playlist and starts a load on each member except itself, giving each member its
 * own CombinedPhotoFeedListener. Those listeners merge photos into the shared mPhotoList and count
 * reports in mCounter. A completion check then sorts the list and notifies this stream's own load
 * listener. Authorization, logout and photo conversion are left empty or return fixed values.
 */
package dorrarix.dayframe.model.photostreams.combined;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Photo;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotostreamCombined extends Photostream {

    /**
     * Also used by loadStreams to recognise and skip this stream inside the playlist, compared
     * ignoring case.
     */
    public static final String ID = "all-photos";
    public static final boolean CAN_PAGINATE = false;
    public static final int NAME_RES = R.string.all_photostreams;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final boolean STATIC = true;


    protected PlaylistManager mPlaylistManager;
    /**
     * Copy of the playlist taken at the last loadStreams, including this stream and any null
     * entries; its size sets how many reports completion waits for.
     */
    protected List<Photostream> mStreams;
    /**
     * Number of member reports since the last loadStreams reset, counting successes and failures
     * alike.
     */
    protected int mCounter;

    public PhotostreamCombined(Context ctx) {
        mSource = PhotoSource.Dayframe;
        init(ID, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC);
    }

    public void init(String id, int nameRes, boolean isAppAuthenticationRequired, boolean canPaginate, boolean isStatic) {
        super.init(id, PhotoSource.Dayframe, nameRes, isAppAuthenticationRequired, canPaginate, isStatic);
    }

    public void getAllPhotos(final PhotoApp app) {
        L.d();
    }

    /**
     * Stores the listener, and starts a new thread running getAllPhotos(app) only when the
     * listener is non-null; that overload only logs, so this path produces no photos.
     */
    public void getAllPhotos(final PhotoApp app, OnPhotoFeedListener listener) {
        this.mLoadListener = listener;

        if (this.mLoadListener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getAllPhotos(app);
                }
            }).start();
        }
    }

    @Override
    public void authorize(Context ctx, AuthorizeListener listener) {
    }

    @Override
    public void logout() {
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public <T> List<Photo> convertToPhotos(List<T> list) {
        return null;
    }

    @Override
    public void load(PhotoApp app, Photostream.OnPhotoFeedListener listener) {
        super.load(app, listener);
        L.d();
        // When a photo list already exists, the members are reloaded and the list is rebuilt from
        // scratch; with no list, only getAllPhotos(app) runs.
        if (mPhotoList != null) {
            loadStreams(app);
        } else
            getAllPhotos(app);
    }

    public void load(PhotoApp app) {
    }

    /**
     * Compares sizes only. With no snapshot yet the result is true. Otherwise it is true only when
     * the playlist has streams and a different count: for example, 3 snapshotted and 4 now gives
     * true. Swapping one stream for another at the same count gives false, and so does a null
     * playlist.
     */
    public boolean isStreamChanged(PhotoApp app) {
        boolean isChanged = true;

        if (mStreams != null) {
            PlaylistManager playlistManager = PlaylistManager.getInstance(app);
            List<Photostream> streams = playlistManager.getPhotostreamsPlaylist().getStreams();

            isChanged = streams != null && mStreams.size() != streams.size();
        }

        return isChanged;
    }

    protected void loadStreams(PhotoApp app){
        // Nothing is loaded without a load listener, because completion only ever reports through
        // it.
        if (mLoadListener != null) {
            // Clearing the list and counter first lets the first member to report start a fresh
            // list, and lets completion count from zero.
            mPhotoList = null;
            mCounter = 0;
            PlaylistManager playlistManager = PlaylistManager.getInstance(app);
            List<Photostream> streams = playlistManager.getPhotostreamsPlaylist().getStreams();


            if (streams != null) {
                mStreams = new ArrayList<Photostream>();

                for (Photostream stream : streams) {
                    mStreams.add(stream);
                }

                // the combined stream itself is part of the playlist and must not load itself
                for (Photostream stream : streams) {
                    if (stream != null && !stream.getId().equalsIgnoreCase(ID))
                        stream.load(app, new CombinedPhotoFeedListener(this, stream));
                }
            }
        }
    }

    /**
     * One instance per member stream. If the combined stream has been collected, every report is
     * ignored; onPopulated also ignores a report once the member itself has been collected.
     */
    protected static class CombinedPhotoFeedListener implements OnPhotoFeedListener {
        protected WeakReference<PhotostreamCombined> mmParent;
        protected WeakReference<Photostream> mmStream;

        public CombinedPhotoFeedListener(PhotostreamCombined aParent, Photostream stream) {
            this.mmParent = new WeakReference<PhotostreamCombined>(aParent);
            this.mmStream = new WeakReference<Photostream>(stream);
        }

        @Override
        public synchronized void onPopulated(Photostream stream) {
            PhotostreamCombined photostreamCombined = mmParent.get();

            if (photostreamCombined != null) {
                Photostream photostream = mmStream.get();
                if (photostream != null) {
                    photostreamCombined.mCounter++;
                    // The first member to report supplies a copy of its list. Later members add
                    // only photos not already present by equals, so a photo reported by two
                    // members is kept once.
                    if (photostreamCombined.mPhotoList == null) {
                        photostreamCombined.mPhotoList = new ArrayList<Photo>(photostream.getPhotoList());
                    } else {
                        List<Photo> photoList = photostream.getPhotoList();
                        for (Photo photo : photoList) {
                            if (!photostreamCombined.mPhotoList.contains(photo)) {
                                photostreamCombined.mPhotoList.add(photo);
                            }
                        }
                    }
                    L.i("Stream Id: %s", photostream.getId());

                    completeIfAllReported(photostreamCombined);
                }
            }
        }

        @Override
        public void onNextPagePopulated(int nextPage) {

        }

        @Override
        public void onFailure() {
            PhotostreamCombined photostreamCombined = mmParent.get();
            // Failures count toward completion and run the same completion check as onPopulated.
            if (photostreamCombined != null) {
                photostreamCombined.mCounter++;
                completeIfAllReported(photostreamCombined);
            }
        }

        protected void completeIfAllReported(PhotostreamCombined photostreamCombined) {
            // The +1 allows for one playlist entry that never reports, the combined stream itself.
            // Example: a playlist of 4 entries including this stream loads 3 members, and after
            // the third report 4 <= 3 + 1 passes.
            if (photostreamCombined.mStreams.size() <= photostreamCombined.mCounter + 1) {
                // If every member failed, the list is still null, so the listener is not notified
                // and only the loading flag is cleared.
                if (photostreamCombined.mPhotoList != null && photostreamCombined.mLoadListener != null) {
                    photostreamCombined.mLastUpdated = new Date();
                    Photo.sortByCreateTime(photostreamCombined.mPhotoList);
                    photostreamCombined.mLoadListener.onPopulated(photostreamCombined);
                }

                photostreamCombined.mLoading = false;
            }
        }
    }
}
