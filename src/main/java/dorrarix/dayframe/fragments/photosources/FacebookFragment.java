/*
 * Shows the Facebook photo source: when signed in it builds list sections of tagged photos, the
 * user's own albums and friends' albums, and otherwise it shows a sign-in button. Each section
 * keeps its own StreamWrapper list, adapter and ListView in fields. Remove listeners, add buttons
 * and asynchronous Facebook callbacks all change those fields. The add paths fetch friends, friend
 * lists or albums, show a checklist dialog, and turn each pick into a photostream that is
 * activated in the playlist and merged into the section's list. These paths dereference the
 * section adapters, so setViews must have built the sections first. Logout removes every built
 * section's streams and the Facebook albums playlist.
 */
package dorrarix.dayframe.fragments.photosources;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.dayframe.R;
import dorrarix.dayframe.dialogs.AddUserDialogFragment;
import dorrarix.dayframe.dialogs.ChecklistBaseDialogFragment;
import dorrarix.dayframe.dialogs.ChecklistDialogFragment;
import dorrarix.dayframe.dialogs.ChecklistFilterDialogFragment;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.facebook.FacebookAlbumPhotos;
import dorrarix.dayframe.model.photostreams.facebook.FacebookCloseFriendsFeed;
import dorrarix.dayframe.model.photostreams.facebook.FacebookFamilyFeed;
import dorrarix.dayframe.model.photostreams.facebook.FacebookFriendListsFeedPhotos;
import dorrarix.dayframe.model.photostreams.facebook.FacebookFriendListsTaggedPhotos;
import dorrarix.dayframe.model.photostreams.facebook.FacebookFriendsAlbumPhotos;
import dorrarix.dayframe.model.photostreams.facebook.FacebookFriendsTaggedPhotos;
import dorrarix.dayframe.model.photostreams.facebook.FacebookPhotostream;
import dorrarix.dayframe.model.photostreams.facebook.FacebookSelfPhotos;
import dorrarix.dayframe.model.photostreams.facebook.FacebookSignificantOthers;
import dorrarix.dayframe.model.photostreams.facebook.FacebookTaggedPhotos;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.UserListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.photos.facebook.callback.AlbumListener;
import dorrarix.photos.facebook.callback.FriendListListener;
import dorrarix.photos.facebook.callback.UsersListener;
import dorrarix.photos.facebook.model.FacebookAlbum;
import dorrarix.photos.facebook.model.FacebookFriendList;
import dorrarix.photos.facebook.model.FacebookUser;
import dorrarix.photos.model.User;
import dorrarix.photos.volley.AvatarNetworkImageView;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

/**
 * Each section is built by a get...View method that fills its list field, creates the adapter
 * through the matching get...Adapter method and sizes the ListView. Dialog callbacks later replace
 * the list fields through addAndSort and push them back into the adapters.
 */
public class FacebookFragment extends PhotosourceBaseFragment {

    protected FacebookPhotos mFacebook;
    /**
     * Set true in onDestroy and reset to false at the end of setViews. refreshUser's success
     * callback skips updating the header while it is true.
     */
    protected boolean mBackPressed;
    /**
     * Cached user, filled by setUserDetails only while it is null. refreshUser compares against
     * it, and the significant-other logic reads from it.
     */
    protected FacebookUser mUser;

    /**
     * Feed section: the two fixed streams first, then saved friend-list feed streams.
     */
    protected List<StreamWrapper> mFeedStream;
    protected PhotostreamAdapter mFeedAdapter;
    protected ListView mLvFeedList;

    /**
     * Tagged section: the fixed tagged-photos stream first, then per-friend, friend-list or
     * significant-other streams.
     */
    protected List<StreamWrapper> mTaggedStream;
    protected PhotostreamAdapter mTaggedAdapter;
    protected ListView mLvTaggedList;

    /**
     * Own-albums section, replaced wholesale once the album fetch in getMyAlbumView completes.
     */
    protected List<StreamWrapper> mMyAlbumsStreams;
    protected PhotostreamAdapter mMyAlbumsAdapter;
    protected ListView mLvMyAlbumList;

    /**
     * Friends' albums section. Album picks from setFacebookAlbumParams are merged here for both
     * album stream ids.
     */
    protected List<StreamWrapper> mFriendsAlbumsStreams;
    protected PhotostreamAdapter mFriendsAlbumsAdapter;
    protected ListView mLvFriendsAlbumList;

    /**
     * Holds only the self-photos stream built by getUserFeedView.
     */
    protected List<StreamWrapper> mDefaultFeed;
    protected PhotostreamAdapter mUserFeedAdapter;
    
    /**
     * Opens the friend picker for tagged photos. Index 3 is passed on as the addAndSort index for
     * each picked friend's stream.
     */
    public View.OnClickListener mTaggedOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setFacebookFriendsTaggedParam("FacebookFriendsTaggedPhotos", 3);
        }
    };

    public FacebookFragment() {
        super(false);
    }

    /**
     * showAsDetailFragment is passed straight to the base fragment.
     */
    public FacebookFragment(boolean showAsDetailFragment) {
        super(showAsDetailFragment);
    }
    
    /**
     * The app argument is not used. The user always comes from the PhotoAPIManager singleton's
     * Facebook object.
     */
    protected FacebookUser getFacebookUser(PhotoApp app) {
        return PhotoAPIManager.getInstance(getApp()).getFacebook().getUser();
    }

    /**
     * Returns null when streams is null. The remove listener works on the mFeedStream field, not
     * on the streams argument; getFeedView passes that same list, so both refer to one object.
     */
    public PhotostreamAdapter getFeedPhotosAdapter(List<StreamWrapper> streams, final ListView lvStreams) {
        PhotostreamAdapter adapter = null;
        if (streams != null) {
            adapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, streams,
                new RemoveStreamListener() {
                    @Override
                    public void onRemove(StreamWrapper streamWrapper) {
                        if (mFeedStream.contains(streamWrapper)) {
                            mFeedStream.remove(streamWrapper);
                            if (mFeedAdapter != null) {
                                mFeedAdapter.setItems(mFeedStream);
                                // After a removal the ListView height is recomputed from its
                                // remaining children, so the section shrinks to fit.
                                Util.setListViewHeightBasedOnChildren(lvStreams);
                            }
                        }
                    }
            }, null);
        }
        return adapter;
    }
    
    /**
     * Builds the Feeds section. The family and close-friends streams are always placed first and
     * wrapped with the last getStreamWrapper flag false. Saved streams of this type follow with
     * that flag true. The add button opens the friend-list picker for feed photos.
     */
    public View getFeedView() {
        View view = getBaseView(getString(R.string.feeds));
        hideHeader(view);
        ImageButton addButton = (ImageButton)view.findViewById(R.id.add_btn);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFriendListParam("FacebookFriendListsFeedPhotos");
            }
        });

        // Add saved photo streams.
        List<Photostream> streams = getStreams("FacebookFriendListsFeedPhotos");
        mFeedStream = new ArrayList<StreamWrapper>();
        // The fixed streams are rebuilt from their JSON descriptions on every call rather than
        // taken from saved state.
        Photostream fixedStream = PhotostreamFactory.createPhotostream(getApp(), FacebookFamilyFeed.getJson());
        mFeedStream.add(getStreamWrapper(fixedStream, false, false));

        fixedStream = PhotostreamFactory.createPhotostream(getApp(), FacebookCloseFriendsFeed.getJson());
        mFeedStream.add(getStreamWrapper(fixedStream, false, false));

        // Saved copies of the two fixed streams are skipped so they are not listed twice. Saved
        // [FacebookFamilyFeed, X] gives [family, close friends, X].
        if(streams != null) { 
            for (Photostream stream : streams) {
                String streamId = stream.getId();
                if(!streamId.equals("FacebookFamilyFeed") && !streamId.equals("FacebookCloseFriendsFeed")) {
                    mFeedStream.add(getStreamWrapper(stream, false, true));
                }
            }
        }

        mLvFeedList = (ListView)view.findViewById(R.id.photo_stream_list);
        mFeedAdapter = getFeedPhotosAdapter(mFeedStream, mLvFeedList);
        mLvFeedList.setAdapter(mFeedAdapter);
        Util.setListViewHeightBasedOnChildren(mLvFeedList);

        return view;
    }

    /**
     * Builds the friends' albums section from saved FacebookFriendsAlbumPhotos streams. Its add
     * button goes through setFacebookFriendsTaggedParam with the album id, which leads to a
     * single-friend picker and then that friend's albums.
     */
    public View getFriendsAlbumView() {
        View view = getBaseView(getString(R.string.friends_albums));
        hideHeader(view);
        ImageButton addButton = (ImageButton)view.findViewById(R.id.add_btn);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFacebookFriendsTaggedParam("FacebookFriendsAlbumPhotos", 0);
            }
        });

        mFriendsAlbumsStreams = new ArrayList<StreamWrapper>();
        List<Photostream> streams = getStreams("FacebookFriendsAlbumPhotos");
        if (streams != null) {
            L.d("streams.size(): %d", streams.size());
            for (Photostream stream : streams) {
                L.d("stream.getId(): %s", stream.getId());
                mFriendsAlbumsStreams.add(getStreamWrapper(stream, false, true));
            }
        }

        mLvFriendsAlbumList = (ListView) view.findViewById(R.id.photo_stream_list);
        // This section uses FacebookPhotoSourceAdapter so each row can show the album name
        // together with the friend's name.
        mFriendsAlbumsAdapter = getFriendsAlbumsPhotosAdapter(mFriendsAlbumsStreams, mLvFriendsAlbumList);
        mLvFriendsAlbumList.setAdapter(mFriendsAlbumsAdapter);
        Util.setListViewHeightBasedOnChildren(mLvFriendsAlbumList);

        return view;
    }

    /**
     * Returns null for a null list. Like the other adapter builders, its remove listener edits the
     * section field, here mFriendsAlbumsStreams, and refreshes mFriendsAlbumsAdapter.
     */
    public PhotostreamAdapter getFriendsAlbumsPhotosAdapter(List<StreamWrapper> streams, final ListView lvStreams) {
        PhotostreamAdapter adapter = null;
        if (streams != null) {
            adapter = new FacebookPhotoSourceAdapter(getActivity(), R.layout.list_item_photo_source, streams,
                new RemoveStreamListener() {
                    @Override
                    public void onRemove(StreamWrapper streamWrapper) {
                        if (mFriendsAlbumsStreams.contains(streamWrapper)) {
                            mFriendsAlbumsStreams.remove(streamWrapper);
                            if (mFriendsAlbumsAdapter != null) {
                                mFriendsAlbumsAdapter.setItems(mFriendsAlbumsStreams);
                                Util.setListViewHeightBasedOnChildren(lvStreams);
                            }
                        }
                    }
            }, null);
        }
        return adapter;
    }

    /**
     * Builds the sign-in view with Facebook styling and a "sign in to Facebook" title built from
     * two string resources. A click stores the Facebook object in mFacebook and starts
     * authorization with a PhotosourceAuthListener bound to this fragment.
     */
    public View getLoginView() {
        View loginView = getInflater().inflate(R.layout.fragment_photo_source_login, null);
        FrameLayout signInBtn = (FrameLayout)loginView.findViewById(R.id.login);
        TextView signInTo = (TextView)loginView.findViewById(R.id.title);
        signInBtn.setBackgroundResource(R.drawable.bg_btn_sign_in_facebook);
        signInTo.setText(getResources().getString(R.string.sign_in_to) + " " + getResources().getString(R.string.facebook));
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoAPIManager apiManager = PhotoAPIManager.getInstance(getApp());
                mFacebook = apiManager.getFacebook();
                mFacebook.authorizeUser(getActivity(), new PhotosourceBaseFragment.PhotosourceAuthListener(FacebookFragment.this));
            }
        });
        return loginView;
    }

    /**
     * Builds the own-albums section in two passes. Saved album streams are shown at once. Then the
     * user's current albums are fetched and the list is reconciled with them. The overflow button
     * opens an album menu over whatever list the field holds when it is clicked.
     */
    public View getMyAlbumView() {
        View view = getBaseView(getString(R.string.my_albums));
        hideHeader(view);
        final ImageButton carotDrown = (ImageButton)view.findViewById(R.id.add_btn);
        carotDrown.setImageResource(R.drawable.ic_menu_light_context);
        carotDrown.setVisibility(View.VISIBLE);

        mLvMyAlbumList = (ListView) view.findViewById(R.id.photo_stream_list);

        mMyAlbumsStreams = new ArrayList<StreamWrapper>();
        List<Photostream> streams = getStreams("FacebookAlbumPhotos");
        if (streams != null) {
            L.d("streams.size(): %d", streams.size());
            for (Photostream stream : streams) {
                L.d("stream.getId(): %s", stream.getId());
                mMyAlbumsStreams.add(getStreamWrapper(stream, false, true));
            }
        }

        mMyAlbumsAdapter = getMyAlbumsPhotosAdapter(mMyAlbumsStreams, mLvMyAlbumList);
        mLvMyAlbumList.setAdapter(mMyAlbumsAdapter);
        Util.setListViewHeightBasedOnChildren(mLvMyAlbumList);

        FacebookPhotos facebook = PhotoAPIManager.getInstance(getApp()).getFacebook();
        FacebookPhotostream fb = new FacebookPhotostream(getActivity(), facebook);
        // Reconciles saved albums with the fetched ones using StreamWrapper equality. A fetched
        // album that is already saved is taken out of the old list. A new album is registered as
        // an inactive stream. Whatever is left in the old list is no longer on Facebook, so it is
        // removed both as an active and as an inactive stream. For saved {A,B} and fetched {A,C}:
        // C is added inactive, B is removed, and the section becomes [A,C] in sorted order.
        fb.getUserAlbums(getApp(), new Photostream.PhotostreamsListener() {
            @Override
            public void onComplete(List<Photostream> streams) {
                if (streams != null) {
                    try {
                        // Sorting happens before wrapping, so the new section list keeps the
                        // sorted order.
                        sortPhotostreamList(streams);
                        List<StreamWrapper> wrappers = new ArrayList<StreamWrapper>();
                        for (Photostream stream : streams) {
                            StreamWrapper sw = getStreamWrapper(stream, false, false);
                            wrappers.add(sw);
                            if (mMyAlbumsStreams.contains(sw)) {
                                mMyAlbumsStreams.remove(sw);
                            } else {
                                mPlaylistManager.addInactiveStream(sw.stream);
                            }
                        }

                        for (StreamWrapper sw : mMyAlbumsStreams) {
                            mPlaylistManager.removeStream(sw.stream);
                            mPlaylistManager.removeInactiveStream(sw.stream);
                        }

                        // The field is swapped for the fresh list. The overflow listener below
                        // reads the field at click time, so it sees the reconciled albums.
                        mMyAlbumsStreams = wrappers;
                        // Adapter and height changes are posted to the main looper because this
                        // callback may arrive on another thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mMyAlbumsAdapter.setItems(mMyAlbumsStreams);
                                Util.setListViewHeightBasedOnChildren(mLvMyAlbumList);
                            }
                        });

                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        carotDrown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu receives the Facebook albums string, the same name logout uses to find
                // and remove the Facebook playlist.
                showAlbumViewMenu(getActivity(), carotDrown, mMyAlbumsStreams, getString(R.string.facebook_albums));
            }
        });

        return view;
    }

    /**
     * Besides the remove listener, this adapter gets a show-all listener that recomputes the
     * ListView height when the row list expands.
     */
    public PhotostreamAdapter getMyAlbumsPhotosAdapter(List<StreamWrapper> streams, final ListView lvStreams) {
        PhotostreamAdapter adapter = null;
        if (streams != null) {
            adapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, streams,
                new RemoveStreamListener() {
                @Override
                public void onRemove(StreamWrapper streamWrapper) {
                    if (mMyAlbumsStreams.contains(streamWrapper)) {
                        mMyAlbumsStreams.remove(streamWrapper);
                        if (mMyAlbumsAdapter != null) {
                            mMyAlbumsAdapter.setItems(mMyAlbumsStreams);
                            Util.setListViewHeightBasedOnChildren(lvStreams);
                        }
                    }
                }
            }, null, true, new ShowAllListener() {
                @Override
                public void onShowAll() {
                    Util.setListViewHeightBasedOnChildren(lvStreams);
                }
            });
        }
        return adapter;
    }

    @Override
    public PhotoSource getPhotosource() {
        return PhotoSource.Facebook;
    }

    /**
     * Uses a plain adapter with no remove or multi-choice listener, so rows in this list cannot be
     * removed. The adapter is kept in mUserFeedAdapter.
     */
    protected View getPhotosourceList(List<StreamWrapper> streams, View view) {
        ListView listView = (ListView) view.findViewById(R.id.photo_stream_list);
        mUserFeedAdapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, streams, null, null);
        listView.setAdapter(mUserFeedAdapter);

        Util.setListViewHeightBasedOnChildren(listView);
        return view;
    }

    /**
     * Returns null for a null list. Removals edit mTaggedStream and refresh mTaggedAdapter.
     */
    public PhotostreamAdapter getTaggedPhotosAdapter(List<StreamWrapper> streams, final ListView lvStreams) {
        PhotostreamAdapter adapter = null;
        if (streams != null) {
            adapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, streams,
                new RemoveStreamListener() {
                    @Override
                    public void onRemove(StreamWrapper streamWrapper) {
                        if (mTaggedStream.contains(streamWrapper)) {
                            mTaggedStream.remove(streamWrapper);
                            if (mTaggedAdapter != null) {
                                mTaggedAdapter.setItems(mTaggedStream);
                                Util.setListViewHeightBasedOnChildren(lvStreams);
                            }
                        }
                    }
            }, null);
        }
        return adapter;
    }

    /**
     * Builds the tagged section. The fixed tagged-photos stream always comes first. Saved
     * FacebookFriendsTaggedPhotos streams follow, except those with the tagged, family-tagged or
     * close-friends-tagged ids, so no fixed stream appears twice.
     */
    public View getTaggedView() {
        View view = getBaseView(getString(R.string.facebook_tagged_photos));
        hideHeader(view);
        ImageButton addButton = (ImageButton)view.findViewById(R.id.add_btn);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(mTaggedOnClickListener);

        mTaggedStream = new ArrayList<StreamWrapper>();
        mLvTaggedList = (ListView) view.findViewById(R.id.photo_stream_list);

        mTaggedStream.clear();

        Photostream fixedStream = PhotostreamFactory.createPhotostream(getApp(), FacebookTaggedPhotos.getJson());
        mTaggedStream.add(getStreamWrapper(fixedStream, false, false));

        // Add saved photo streams.
        List<Photostream> streams = getStreams("FacebookFriendsTaggedPhotos");
        if(streams != null) { 
            for (Photostream photostream : streams) {
                String streamId = photostream.getId();
                if (!streamId.equals("FacebookTaggedPhotos")
                        && !streamId.equals("FacebookFamilyTaggedPhotos")
                        && !streamId.equals("FacebookCloseFriendsTaggedPhotos")) {
                    mTaggedStream.add(getStreamWrapper(photostream, false, true));
                }
            }
        }

        mTaggedAdapter = getTaggedPhotosAdapter(mTaggedStream, mLvTaggedList);
        mLvTaggedList.setAdapter(mTaggedAdapter);
        Util.setListViewHeightBasedOnChildren(mLvTaggedList);

        return view;
    }

    /**
     * Builds a headerless list holding only the user's own photos stream, with header_2 and
     * header_3 hidden.
     */
    public View getUserFeedView() {
        View view = getBaseView(null);
        hideHeader(view);
        view.findViewById(R.id.header_2).setVisibility(View.GONE);
        ImageButton addButton = (ImageButton)view.findViewById(R.id.add_btn);
        addButton.setVisibility(View.VISIBLE);

        mDefaultFeed = new ArrayList<StreamWrapper>();
        mDefaultFeed.clear();
        Photostream self = PhotostreamFactory.createPhotostream(getApp(), FacebookSelfPhotos.getJson());
        mDefaultFeed.add(getStreamWrapper(self, false, false));

        // The list and view are passed straight to getPhotosourceList, which attaches the adapter
        // and sizes the list.
        List<StreamWrapper> streams = mDefaultFeed;
        View viewTemp = view;
        return getPhotosourceList(streams, viewTemp);
    }
    
    /**
     * Hides header_3 in a section view. Every section builder calls this.
     */
    protected void hideHeader(View view) {
        View header = view.findViewById(R.id.header_3);
        header.setVisibility(View.GONE);
    }

    @Override
    public boolean isAuthenticated() {
        // Asks Photostream whether the Facebook source is authenticated in the app.
        return Photostream.isAuthenticated(getPhotosource(), getApp());
    }

    /**
     * Logs out of Facebook, then removes the streams of each section that has been built. Sections
     * never built have null lists and are skipped.
     */
    @Override
    public void logout() {
        FacebookPhotostream.logOut(getApp());
        /* Remove pre-existing streams. */
        if (mFeedStream != null) {
            removeStreams(mFeedStream);
        }
        if (mTaggedStream != null) {
            removeStreams(mTaggedStream);
        }

        if (mMyAlbumsStreams != null) {
            removeStreams(mMyAlbumsStreams);
        }

        if (mFriendsAlbumsAdapter != null) {
            removeStreams(mFriendsAlbumsStreams);
        }

        if (mDefaultFeed != null) {
            removeStreams(mDefaultFeed);
        }

        // Remove facebook playlist.
        List<Playlist> playlists = mPlaylistManager.getPlaylists();
        Playlist fbPlaylist = null;
        for (Playlist p : playlists) {
            if (p.getName().equalsIgnoreCase(getString(R.string.facebook_albums))) {
                fbPlaylist = p;
                break;
            }
        }

        if (fbPlaylist != null) {
            mPlaylistManager.remove(fbPlaylist);
        }

    }

    // update method for stream configuration
    // if friend is SO
    protected void moveFriendsTaggedToSO() {
        // Swaps the significant other's per-friend tagged stream for the significant-others
        // stream. The per-friend stream's playlist index is read first and it is removed if
        // active. If that index is 0, the SO stream is only added to the tagged section. Otherwise
        // the SO stream is inserted at that index in the playlist and merged into the section with
        // sort index 0.
        try {
            FacebookUser user = getFacebookUser(getApp());
            Photostream friendsTagged = PhotostreamFactory.createPhotostream(getApp(),
                FacebookFriendsTaggedPhotos.getJson(user.significant_other.id,
                        user.significant_other.name, FacebookUser.getProfilePicture(mUser.significant_other.id)));

            Photostream SO = PhotostreamFactory.createPhotostream(getApp(), FacebookSignificantOthers.getJson());

            // The index is read before the removal so it still reflects the old stream's position.
            int i = mPlaylist.getStreamIndex(friendsTagged);
            List<Photostream> factivePhotoStreams = mPlaylist.getStreams();

            if (factivePhotoStreams.contains(friendsTagged)) {
                mPlaylistManager.removeStream(friendsTagged);
            }

            if (i == 0) {
                mTaggedStream.add(getStreamWrapper(SO, false, false));
            }
            else {
                mPlaylistManager.addStream(SO, i);
                mTaggedStream = addAndSort(mTaggedStream, getStreamWrapper(SO, false, false), 0);
            }
        }
        catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    // update method for stream configuration
    // if friend is no longer SO
    protected void moveSOToFriendsTagged() {
        // Does the reverse swap: the significant-others stream's playlist index is read, the
        // stream is removed, and a per-friend tagged stream for mUser's significant other is added
        // at that same index. mUser and its significant_other must be set.
        try {
            Photostream SO = PhotostreamFactory.createPhotostream(getApp(), FacebookSignificantOthers.getJson());

            int i = mPlaylist.getStreamIndex(SO);
            mPlaylistManager.removeStream(SO);
            mPlaylistManager.addStream(PhotostreamFactory.createPhotostream(getApp(),
                    FacebookFriendsTaggedPhotos.getJson(mUser.significant_other.id,
                            mUser.significant_other.name, FacebookUser.getProfilePicture(mUser.significant_other.id))), i);
        }
        catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    /**
     * Posts notifyDataSetChanged to the UI thread so callers on any thread can refresh an adapter.
     */
    public void notifyAdapter(final BaseAdapter adapter) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reloads the user as soon as the activity exists, so the header can be updated once the
        // result arrives.
        refreshUser();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the fragment as gone so refreshUser's pending success callback leaves the views
        // alone.
        mBackPressed = true;
    }

    /**
     * Does nothing when not authenticated. A failed user load pops this fragment. A success
     * updates the header only if the fragment is still alive and mUser was already cached, after
     * comparing the reloaded user's name with the cached one.
     */
    public void refreshUser() {
        if (isAuthenticated()) {
            mFacebook = PhotoAPIManager.getInstance(getApp()).getFacebook();
            mFacebook.getUser(Session.getActiveSession(), new AuthorizeListener() {

                @Override
                public void onFailure(int responseCode, String responseStatus, Exception e) {
                    popFragment();
                    ExceptionLogger.log(e);
                }

                @Override
                public void onSuccess(boolean isAuthenticated) {
                    if (!mBackPressed && mUser != null) {
                        if (getFacebookUser(getApp()).name != mUser.name) {
                            setUserDetails();
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles only the two album stream ids; any other id does nothing. It shows a progress
     * dialog, fetches userId's albums and offers them in a checklist. Each picked album becomes an
     * album stream, or a friend album stream carrying friendName, which is activated and merged
     * into the friends' albums section.
     */
    public void setFacebookAlbumParams(final String streamId, final String userId, final String friendName) {
        final FacebookPhotos facebook = PhotoAPIManager.getInstance(getApp()).getFacebook();
        if ("FacebookAlbumPhotos".equals(streamId) || "FacebookFriendsAlbumPhotos".equals(streamId)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setMessage(getString(R.string.getting_albums));
                    mProgressDialog.show();
                }
            });

            facebook.getAlbumsV2(getActivity(), userId, new AlbumListener() {
                @Override
                public void onFailure(int responseCode, String responseStatus, Exception e) {
                    Util.makeToast(getActivity(), R.string.error_proccessing_request, Toast.LENGTH_SHORT);
                    mProgressDialog.dismiss();
                    ExceptionLogger.log(e);
                }

                @Override
                public void onSuccess(final List<FacebookAlbum> albumList) {
                    // If the progress dialog is no longer showing, the result is dropped and no
                    // checklist appears.
                    if(mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    else {
                        return;
                    }
                    // An empty album list ends with a toast instead of an empty dialog.
                    if (albumList.size() == 0) {
                        Util.makeToast(getActivity(), R.string.msg_no_album_found, Toast.LENGTH_SHORT);
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ChecklistDialogFragment<FacebookAlbum> checkList = new ChecklistDialogFragment<FacebookAlbum>();
                            checkList.setTitle(getString(R.string.add_albums));
                            checkList.setItems(albumList, null);
                            checkList.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            checkList.setPositiveButton(getString(R.string.ok), new ChecklistBaseDialogFragment.OnPositiveButtonListener<FacebookAlbum>() {
                                @Override
                                public void selectedItems(List<FacebookAlbum> items) {
                                    try {
                                        Photostream album;
                                        for (FacebookAlbum facebookAlbum : items) {
                                            album = null;
                                            if ("FacebookAlbumPhotos".equals(streamId)) {
                                                album = PhotostreamFactory.createPhotostream(getApp(), FacebookAlbumPhotos.getJson(facebookAlbum.id, facebookAlbum.name));
                                            }
                                            else if ("FacebookFriendsAlbumPhotos".equals(streamId)) {
                                                album = PhotostreamFactory.createPhotostream(getApp(), FacebookFriendsAlbumPhotos.getJson(facebookAlbum.id, facebookAlbum.name, friendName));
                                            }
                                            if (album != null) {
                                                // An album not yet in the section is added and
                                                // activated. One already present is only activated
                                                // and loaded at index 0.
                                                if (!mFriendsAlbumsStreams.contains(getStreamWrapper(album, false, true))) {
                                                    addActivateStream(album);
                                                } else {
                                                    activateStreamAndLoad(album, 0);
                                                }

                                                StreamWrapper sw = getStreamWrapper(album, false, true);
                                                // addAndSort returns the list that becomes the
                                                // section field, and the adapter is given that same
                                                // list.
                                                mFriendsAlbumsStreams = addAndSort(mFriendsAlbumsStreams, sw);
                                                mFriendsAlbumsAdapter.setItems(mFriendsAlbumsStreams);
                                            }
                                        }
                                        // The height is recomputed once after all picks rather
                                        // than per album.
                                        Util.setListViewHeightBasedOnChildren(mLvFriendsAlbumList);

                                    } catch (Exception e) {
                                        ExceptionLogger.log(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                            checkList.show(getFragmentManager());
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches the friend list for the two listed ids; any other id does nothing. Friends are
     * sorted by name ignoring case, so "bob" comes before "Carol", and wrapped as User objects.
     * For the album id a single-friend picker is shown; otherwise a multi-select picker is shown
     * with shortIndex passed through.
     */
    public void setFacebookFriendsTaggedParam(final String streamId, final int shortIndex) {
        final FacebookPhotos facebook = PhotoAPIManager.getInstance(getApp()).getFacebook();
        if ("FacebookFriendsTaggedPhotos".equals(streamId)
                || "FacebookFriendsAlbumPhotos".equals(streamId)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setMessage(getString(R.string.getting_users));
                    mProgressDialog.show();
                }
            });
            facebook.getFriendsListV2(getActivity(), new UsersListener() {
                @Override
                public void onFailure(int responseCode, String responseStatus, Exception e) {
                    Util.makeToast(getActivity(), R.string.error_proccessing_request, Toast.LENGTH_SHORT);
                    mProgressDialog.dismiss();
                    ExceptionLogger.log(e);
                }

                @Override
                public void onSuccess(List<FacebookUser> response) {
					// The result is used only while the progress dialog is still showing.
					if (mProgressDialog.isShowing()) {
						Collections.sort(response, new Comparator<FacebookUser>() {
							@Override
							public int compare(FacebookUser lhs, FacebookUser rhs) {
								return lhs.name.compareToIgnoreCase(rhs.name);
							}
						});

						final List<User> users = new ArrayList<User>();
						for (int i = 0; i < response.size(); i++) {
							users.add(new User(response.get(i)));
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if ("FacebookFriendsAlbumPhotos".equals(streamId)) {
									showFriendListSingleSelection(users, streamId);
								} else {
									showFriendsListMultipleSelection(users, shortIndex);
								}
							}
						});
						// The progress dialog is dismissed on the UI thread after the picker has
						// been queued.
						dismissDialogOnUI(mProgressDialog);
					}
                }
            });
        }
    }

    /**
     * Fetches the user's friend lists and offers them in a checklist. Picks create friend-list
     * tagged streams, merged into the tagged section with index 3, or friend-list feed streams,
     * merged into the feed section with index 2. For any other streamId the dialog is shown but
     * picks change nothing.
     */
    public void setFriendListParam(final String streamId) {
        final FacebookPhotos facebook = PhotoAPIManager.getInstance(getApp()).getFacebook();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setMessage(getString(R.string.getting_users));
                mProgressDialog.show();
            }
        });

        facebook.getFriendListType(getActivity(), new FriendListListener() {
            @Override
            public void onFailure(int responseCode, String responseStatus, Exception e) {
                Util.makeToast(getActivity(), R.string.error_proccessing_request, Toast.LENGTH_SHORT);
                mProgressDialog.dismiss();
                ExceptionLogger.log(e);
            }

            @Override
            public void onSuccess(final List<FacebookFriendList> friendLists) {
                // A result that arrives after the progress dialog has closed is ignored.
                if(mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                else {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChecklistDialogFragment<FacebookFriendList> checkList2 = new ChecklistDialogFragment<FacebookFriendList>();
                        checkList2.setTitle(getString(R.string.add_photos));
                        checkList2.setItems(friendLists, null);
                        checkList2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        checkList2.setPositiveButton(getString(R.string.ok), new ChecklistBaseDialogFragment.OnPositiveButtonListener<FacebookFriendList>() {
                            @Override
                            public void selectedItems(List<FacebookFriendList> items) {
                                try {
                                    Photostream stream;
                                    StreamWrapper typeSw;
                                    for (FacebookFriendList friendList : items) {
                                        if ("FacebookFriendListsTaggedPhotos".equals(streamId)) {
                                            stream = PhotostreamFactory.createPhotostream(getApp(), FacebookFriendListsTaggedPhotos.getJson(friendList.flid, friendList.name, null));
                                            // An existing stream is reactivated and loaded at
                                            // index 0 instead of being added a second time.
                                            if (!mTaggedStream.contains(getStreamWrapper(stream, false, true))) {
                                                addActivateStream(stream);
                                            } else {
                                                activateStreamAndLoad(stream, 0);
                                            }
                                            typeSw = getStreamWrapper(stream, false, true);
                                            mTaggedStream = addAndSort(mTaggedStream, typeSw, 3);
                                            mTaggedAdapter.setItems(mTaggedStream);
                                            Util.setListViewHeightBasedOnChildren(mLvTaggedList);
                                        }
                                        else if("FacebookFriendListsFeedPhotos".equals(streamId)) {
                                            stream = PhotostreamFactory.createPhotostream(getApp(), FacebookFriendListsFeedPhotos.getJson(friendList.flid, friendList.name, null));
                                            // The feed path dereferences mFeedStream, mFeedAdapter
                                            // and mLvFeedList, so getFeedView must have built that
                                            // section first.
                                            if(!mFeedStream.contains(getStreamWrapper(stream, false, true))) {
                                                addActivateStream(stream);
                                            } else {
                                                activateStreamAndLoad(stream, 0);
                                            }
                                            typeSw = getStreamWrapper(stream, false, true);
                                            mFeedStream = addAndSort(mFeedStream, typeSw, 2);
                                            mFeedAdapter.setItems(mFeedStream);
                                            Util.setListViewHeightBasedOnChildren(mLvFeedList);
                                        }
                                    }
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    e.printStackTrace();
                                }
                            }
                        });
                        checkList2.show(getFragmentManager());
                    }
                });

            }
        });
    }

    /**
     * Shows or hides header_1. It returns quietly when the parent view or the header is missing.
     */
    @Override
    public void setHeader1Visibility(boolean visible) {
        if (getParentView() == null) {
            return;
        }
        View view = getParentView().findViewById(R.id.header_1);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills the header with the stored user's full name and hides the secondary id. The avatar is
     * shown only for a non-empty picture URL. mUser is cached only on the first call that finds it
     * null.
     */
    public void setUserDetails() {
        if (getParentView() == null) {
            return;
        }
        User user = FacebookPhotostream.getUser(getApp());
        TextView primaryIdText = (TextView)getParentView().findViewById(R.id.primaryId);
        TextView secondaryIdText = (TextView)getParentView().findViewById(R.id.secondaryId);
        secondaryIdText.setVisibility(View.GONE);
        primaryIdText.setText(user.fullName);

        if (user.profilePicUrl != null && user.profilePicUrl.length() > 0) {
            AvatarNetworkImageView avatar = (AvatarNetworkImageView)getParentView().findViewById(R.id.avatar);
            avatar.setVisibility(View.VISIBLE);
            avatar.setImageUrl(user.profilePicUrl, 60000L, getApp().getImageLoader());
        }

        if (mUser == null) {
            mUser = getFacebookUser(getApp());
        }
    }

    /**
     * When authenticated it shows the header and user details, then adds the tagged, own-albums
     * and friends'-albums sections in that order. Otherwise it hides the header and adds only the
     * login view. mBackPressed is reset either way, so callbacks can act again after a rebuild.
     */
    @Override
    public void setViews() {
        super.setViews();
        if(isAuthenticated()) {
            setHeader1Visibility(true);
            setUserDetails();
            addView(getTaggedView());
            addView(getMyAlbumView());
            addView(getFriendsAlbumView());

        } else {
            setHeader1Visibility(false);
            addView(getLoginView());
        }
        mBackPressed = false;
    }

    /**
     * Lets the user pick one friend. The friend's id and username are passed to
     * setFacebookAlbumParams, which fetches that friend's albums under the given stream id.
     */
    public void showFriendListSingleSelection(List<User> users, final String streamId) {
        UserListener listener = new UserListener() {
            @Override
            public void onFailure(int responseCode, String responseStatus, Exception e) {
                ExceptionLogger.log(e);
            }

            @Override
            public void onSuccess(User response) {
                setFacebookAlbumParams(streamId, response.id, response.username);
            }
        };

        AddUserDialogFragment friendListDialog = new AddUserDialogFragment(getApp(), getPhotosource(), "username", listener, users);
        friendListDialog.show(getFragmentManager());
    }

    /**
     * Builds name and picture-URL lists index-aligned with users for the filterable checklist. An
     * empty friend list ends with a toast. Each pick is activated and merged into the tagged
     * section at shortIndex, and the adapter and height are refreshed once after the loop.
     */
    public void showFriendsListMultipleSelection(List<User> users, final int shortIndex) {
        List<String> userNames = new ArrayList<String>();
        List<String> pictureUrls = new ArrayList<String>();
        for (int i = 0; i < users.size(); i++) {
            userNames.add(users.get(i).username);
            pictureUrls.add(users.get(i).profilePicUrl);
        }
        if (users.size() == 0) {
            Util.makeToast(getActivity(), R.string.msg_no_album_found, Toast.LENGTH_SHORT);
            return;
        }
        ChecklistFilterDialogFragment<User> checkList = new ChecklistFilterDialogFragment<User>();
        checkList.setTitle(getString(R.string.add_user));
        checkList.setHintText(getString(R.string.hint_enter_name));
        checkList.setItems(users, null, userNames, pictureUrls);
        checkList.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        checkList.setPositiveButton(getString(R.string.ok), new ChecklistBaseDialogFragment.OnPositiveButtonListener<User>() {
            @Override
            public void selectedItems(List<User> items) {
                try {
                    Photostream friendsTagged;
                    StreamWrapper sw;
                    for (User user : items) {
                        // A picked friend whose username matches the user's significant other
                        // becomes the significant-others stream instead of a per-friend stream.
                        // When mUser or its significant other is missing, every pick becomes a
                        // per-friend stream.
                        if (mUser == null || mUser.significant_other == null
                                || !mUser.significant_other.name.equals(user.username)) {
                            friendsTagged = PhotostreamFactory.createPhotostream(getApp(),
                                    FacebookFriendsTaggedPhotos.getJson(user.id,
                                            user.username, user.profilePicUrl));
                        } else {
                            friendsTagged = PhotostreamFactory.createPhotostream(getApp(), FacebookSignificantOthers.getJson());
                        }
                        // Unlike the album and friend-list paths, every pick is added and
                        // activated here without first checking whether the section already holds
                        // it.
                        addActivateStream(friendsTagged);
                        sw = getStreamWrapper(friendsTagged, false, true);
                        mTaggedStream = addAndSort(mTaggedStream, sw, shortIndex);
                    }
                    mTaggedAdapter.setItems(mTaggedStream);
                    Util.setListViewHeightBasedOnChildren(mLvTaggedList);

                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    e.printStackTrace();
                }
            }
        });
        checkList.show(getFragmentManager());
    }

    @Override
    public void updateActionBar() {
        // Shows the Facebook title and icon in the host activity's action bar.
        getDfActivity().updateActionBar(R.string.facebook, null, R.drawable.ic_social_facebook);
    }

    /**
     * Nothing extra runs here when authorization completes.
     */
    @Override
    public void authCompleted() {
    }
    
    /**
     * Used for the friends' albums section. For rows whose stream id contains
     * FacebookFriendsAlbumPhotos, it shows the album name as the main text and the friend's name
     * as the subtext.
     */
    public class FacebookPhotoSourceAdapter extends PhotostreamAdapter {
        
        public FacebookPhotoSourceAdapter(Context context, int layout, List<StreamWrapper> streams, RemoveStreamListener removeListener,
                PhotosourceBaseFragment.MultiChoiceListener multiListener) {
            
            super(context, layout, streams, removeListener, multiListener);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView subText = (TextView) view.findViewById(R.id.subtext);
            TextView mainText = (TextView) view.findViewById(R.id.text);
            // The subtext is made visible for every row, including rows that keep whatever text
            // the base adapter set.
            subText.setVisibility(View.VISIBLE);
            StreamWrapper stream = mmItems.get(position);
            if (stream.stream.getId().contains("FacebookFriendsAlbumPhotos")) {
                // The cast relies on every stream whose id contains that string being a
                // FacebookFriendsAlbumPhotos instance.
                FacebookFriendsAlbumPhotos albumPhotos = (FacebookFriendsAlbumPhotos) stream.stream;
                subText.setText(albumPhotos.getFriendName());
                mainText.setText(albumPhotos.getAlbumName());
            }
            return view;
        }
    }
}
