/*
 * Builds the device gallery photo-source screen, which lists album streams. getAlbumsView first
 * shows the albums already stored through getStreams, then asks GalleryPhotostream for the current
 * album list. When that list arrives, it is sorted and wrapped. Stored albums missing from it are
 * removed from the playlist manager, and the adapter is refreshed on the main thread. setViews
 * adds the albums view only when storage permission is granted, and onActivityCreated requests the
 * permission when it is missing. The menu button opens an album menu over the current
 * mAlbumStreams.
 */
package dorrarix.dayframe.fragments.photosources;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.gallery.GalleryPhotostream;
import dorrarix.dayframe.model.photostreams.gallery.GalleryVideos;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.gallery.GalleryPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GallerySourceFragment extends PhotosourceBaseFragment {
    public GallerySourceFragment ()
    {
        // The no-argument constructor passes false for showAsDetailFragment.
        super (false);
    }

    public GallerySourceFragment (boolean showAsDetailFragment)
    {
        super (showAsDetailFragment);
    }

    /**
     * Replaced wholesale when the fresh album list arrives. The menu button reads it at click
     * time, so it sees whichever list is current.
     */
    protected List<StreamWrapper> mAlbumStreams;

    protected PhotostreamAdapter mAlbumAdapter;

    /**
     * Kept as a field so the runnable posted from the album callback can re-measure the list.
     */
    protected ListView mLvAlbum;

    /**
     * Returns null for a null list. Otherwise the remove listener edits the mAlbumStreams field,
     * then resets the adapter and re-measures the list.
     */
    public PhotostreamAdapter getAlbumAdapter (List<StreamWrapper> items, final ListView lvStreams)
    {
        if (items != null)
            return new PhotostreamAdapter (getActivity(), R.layout.list_item_photo_source, items, new
                                                   RemoveStreamListener() {
                                                       @Override
                                                       public void onRemove (StreamWrapper streamWrapper) {
                                                           if (mAlbumStreams.contains(streamWrapper)) {
                                                               mAlbumStreams.remove(streamWrapper);
                                                               if (mAlbumAdapter != null) {
                                                                   mAlbumAdapter.setItems(mAlbumStreams);
                                                                   Util.setListViewHeightBasedOnChildren(lvStreams);
                                                               }
                                                           }
                                                       }
                                                   }, null);
        return null;
    }

    /**
     * Appends a wrapper for the gallery videos stream. A JSON error is logged, and nothing is
     * added.
     */
    protected void addVideosStream (List<StreamWrapper> items)
    {
        if (items == null)
            items = new ArrayList<>();

        try
        {
            Photostream stream = PhotostreamFactory.createPhotostream(getApp(),
                                                                      GalleryVideos.getJson());

            items.add(getStreamWrapper(stream, false, false));
        } catch (JSONException e)
        {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    public View getAlbumsView ()
    {
        View view = getBaseView(getString(R.string.albums));

        //---------------------------------------------------------------------
        //  Hide Header 3
        //---------------------------------------------------------------------
        view.findViewById(R.id.header_3).setVisibility(View.GONE);

        //---------------------------------------------------------------------
        //  Album menu button
        //---------------------------------------------------------------------
        final ImageButton btnCarot = (ImageButton) view.findViewById(R.id
                .add_btn);
        // The add button slot is reused as an album menu button with a context-menu icon.
        btnCarot.setImageResource(R.drawable.ic_menu_light_context);

        //---------------------------------------------------------------------
        //  ListViews
        //---------------------------------------------------------------------
        mLvAlbum = (ListView) view.findViewById(R.id.photo_stream_list);

        //---------------------------------------------------------------------
        //  Streams
        //---------------------------------------------------------------------
        mAlbumStreams = new ArrayList<>();
        // Stored streams of type "GalleryAlbumPhotos" are shown at once, before the fresh album
        // list arrives.
        List<Photostream> streams = getStreams("GalleryAlbumPhotos");
        if (streams != null)
        {
            for (Photostream stream : streams)
            {
                StreamWrapper wrapper = getStreamWrapper(stream, false, false);
                mAlbumStreams.add(wrapper);
            }
        }

        //---------------------------------------------------------------------
        //  Show album menu button
        //---------------------------------------------------------------------
        btnCarot.setVisibility(View.VISIBLE);

        //---------------------------------------------------------------------
        //  Setup ListViews
        //---------------------------------------------------------------------
        mAlbumAdapter = getAlbumAdapter(mAlbumStreams, mLvAlbum);
        mLvAlbum.setAdapter(mAlbumAdapter);
        // The list height is computed from the stored albums; the callback recomputes it after the
        // refresh.
        Util.setListViewHeightBasedOnChildren(mLvAlbum);

        GalleryPhotos galleryPhotos = PhotoAPIManager.getInstance(getApp()).getGallery();
        GalleryPhotostream ps = new GalleryPhotostream(getActivity(), galleryPhotos);
        // The album list comes back through a listener, and the UI work is posted to the main
        // looper rather than done directly.
        ps.getAlbumList(getApp(), new Photostream.PhotostreamsListener() {
            @Override
            public void onComplete(List<Photostream> items) {
                if (items != null)
                {
                    try
                    {
                        // Sorting first makes newStreams follow the sorted order.
                        sortPhotostreamList(items);
                        List<StreamWrapper> newStreams = new ArrayList<>();
                        for (Photostream stream : items)
                        {
                            StreamWrapper wrapper = getStreamWrapper(stream, false, false);
                            newStreams.add(wrapper);
                            // Each fresh album is struck from the old list, so only stale albums
                            // remain. For example, stored A, B, C and fresh B, C, D leave A, which
                            // is then removed from the playlist, and the list becomes B, C, D.
                            if (mAlbumStreams.contains(wrapper))
                                mAlbumStreams.remove(wrapper);
                        }
                        // Albums that no longer exist are dropped from the playlist
                        for (StreamWrapper wrapper : mAlbumStreams)
                        {
                            // Each stale album is removed from both the active and the inactive
                            // streams.
                            mPlaylistManager.removeStream(wrapper.stream);
                            mPlaylistManager.removeInactiveStream(wrapper.stream);
                        }
                        // The field is replaced before posting, so the runnable shows the new
                        // list.
                        mAlbumStreams = newStreams;

                        // View updates must run on the main thread.
                        Handler hand = new Handler(Looper.getMainLooper());
                        hand.post(new Runnable() {

                            @Override
                            public void run() {
                                mAlbumAdapter.setItems(mAlbumStreams);
                                Util.setListViewHeightBasedOnChildren (mLvAlbum);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        // A failure before the post is logged, and the adapter keeps its old
                        // items.
                        ExceptionLogger.log(e);
                        e.printStackTrace();
                    }

                }
            }
        });

        btnCarot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the album list as it stands at click time.
                showAlbumViewMenu(getActivity(), btnCarot, mAlbumStreams, getString(R.string
                                                                                            .photo_gallery));
            }
        });

        return view;
    }

    @Override
    public boolean isAuthenticated ()
    {
        // Always reports false, unlike the folder source.
        return false;
    }

    @Override
    public PhotoSource getPhotosource ()
    {
        return PhotoSource.Gallery;
    }

    @Override
    public void updateActionBar ()
    {
        getDfActivity().updateActionBar(R.string.photo_gallery, null, R.drawable
                .ic_social_gallery);
    }

    @Override
    public void setViews()
    {
        super.setViews();

        // Without storage permission, only the base views are set up and no album list is added.
        if (getDfActivity().checkStoragePermission())
        {
            setHeader1Visibility(false);
            addView(getAlbumsView());
        }

    }

    /**
     * There is no account to sign out of, so this does nothing.
     */
    @Override
    public void logout()
    {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Storage permission is requested once the activity exists if it has not been granted.
        if (!getDfActivity().checkStoragePermission())
            getDfActivity().requestStoragePermission();
    }
}
