/*
 * Builds the Tumblr photo-source screen from stacked sections: a sign-in panel or the signed-in
 * user's header and built-in streams, then a blog list and a tag-search list. The blog and tag
 * sections each keep a list of stream wrappers in a field, and their add dialogs and remove
 * listeners edit that list. After each edit they hand the list back to the section's adapter and
 * recompute the ListView height. Signing in goes through a login fragment whose
 * PhotosourceAuthListener leads to authCompleted, and logout removes only the built-in user
 * streams.
 */
package dorrarix.dayframe.fragments.photosources;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.dialogs.AddUserDialogFragment;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrBlogPhotos;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrDashboard;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrDayframeDashboard;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrLikedPhotos;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrPhotosSearch;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrPhotostream;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.User;
import dorrarix.photos.tumblr.TumblrPhotos;
import dorrarix.photos.tumblr.callback.BlogListener;
import dorrarix.photos.tumblr.model.TumblrBlogs;
import dorrarix.photos.tumblr.model.TumblrUser;
import dorrarix.ui.dialog.InputDialogFragment;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

public class TumblrFragment extends PhotosourceBaseFragment {

    /**
     * Only notified in authCompleted, and only when non-null; getUsersAuthView sets a new adapter
     * on its ListView without storing it here.
     */
    protected PhotostreamAdapter mUserAuthAdapter;
    protected PhotostreamAdapter mBlogsAdapter;
    /**
     * Dashboard and liked-photos wrappers built in getUsersAuthView; stays null until that runs,
     * which is why logout and authCompleted check it.
     */
    protected List<StreamWrapper> mUserAuthStreams;
    /**
     * Filled by setUserDetails the first time it reads a user and never overwritten there
     * afterwards.
     */
    protected User mUser;
    protected PhotostreamAdapter mUsersAdapter;
    /**
     * Blog section entries; getBlogsView puts the dayframe dashboard wrapper at index 0 before any
     * saved or added blog.
     */
    protected List<StreamWrapper> mBlogStreams;
    /**
     * Tag search entries; replaced by the list that addAndSort returns whenever a tag is added.
     */
    protected List<StreamWrapper> mPhotoStreams;
    protected PhotostreamAdapter mPhotosAdapter;
    protected List<StreamWrapper> mUserStreams;

    /**
     * Defaults to showing as a non-detail fragment.
     */
    public TumblrFragment() {
        super(false);
    }

    public TumblrFragment(boolean showAsDetailFragment) {
        super(showAsDetailFragment);
    }

    @Override
    public PhotoSource getPhotosource() {
        return PhotoSource.Tumblr;
    }

    /**
     * Section order is fixed: the first section depends on sign-in state, and blogs then tags
     * follow in both cases.
     */
    @Override
    public void setViews() {
        super.setViews();
        // Signed out, the user header is hidden and a sign-in panel takes the place of the
        // dashboard and liked streams.
        if (!isAuthenticated()) {
            setHeader1Visibility(false);
            addView(getLoginView());
            addView(getBlogsView());
            addView(getPhotosView());
        } else {
            setHeader1Visibility(true);
            // Fills the header views found through getParentView before the sections are added.
            setUserDetails();
            addView(getUsersAuthView());
            addView(getBlogsView());
            addView(getPhotosView());
        }
    }

    @Override
    public void updateActionBar() {
        getDfActivity().updateActionBar(R.string.tumblr, null, R.drawable.ic_social_tumblr);
    }

    @Override
    public boolean isAuthenticated() {
        // Sign-in state is looked up per photo source for this app rather than kept in the
        // fragment.
        return Photostream.isAuthenticated(getPhotosource(), getApp());
    }

    /**
     * Inflates the shared sign-in layout and gives it Tumblr's button background and a title
     * joined from two strings, for example "Sign in to" + " " + "Tumblr".
     */
    public View getLoginView() {
        View loginView;
        LayoutInflater inflater = getInflater();
        loginView = inflater.inflate(R.layout.fragment_photo_source_login, null);
        FrameLayout loginBtn = (FrameLayout) loginView.findViewById(R.id.login);
        TextView title = (TextView) loginView.findViewById(R.id.title);
        loginBtn.setBackgroundResource(R.drawable.bg_btn_sign_in_tumblr);
        title.setText(getResources().getString(R.string.sign_in_to) + " " + getResources().getString(R.string.tumblr));
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the Tumblr login fragment on the back stack; the listener wraps this
                // fragment so it can be called back when sign-in finishes.
                LoginFragment loginFragment =
                        PhotoAPIManager.getInstance(getApp()).getTumblr().createLoginFragment(
                                getActivity(),
                                new PhotosourceAuthListener(TumblrFragment.this));
                loginFragment.setLifeCycleListener(getLifecycleListener());
                getDfActivity().setFragmentWithBackStack(loginFragment, false);
            }
        });
        return loginView;
    }

    public View getUsersAuthView() {
        // Passing null gives the base view no header title; the other two headers are hidden as
        // well.
        View view = getBaseView(null);
        view.findViewById(R.id.header_3).setVisibility(View.GONE);
        view.findViewById(R.id.header_2).setVisibility(View.GONE);
        ListView lvStreams = (ListView) view.findViewById(R.id.photo_stream_list);
        mUserAuthStreams = new ArrayList<StreamWrapper>();
        // Built-in streams are wrapped with both flags false, while saved or user-added streams
        // elsewhere use false, true.
        Photostream dashboard = PhotostreamFactory.createPhotostream(getApp(), TumblrDashboard.getJson());
        mUserAuthStreams.add(getStreamWrapper(dashboard, false, false));

        Photostream likedPhotos = PhotostreamFactory.createPhotostream(getApp(), TumblrLikedPhotos.getJson());
        mUserAuthStreams.add(getStreamWrapper(likedPhotos, false, false));

        lvStreams.setAdapter(new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, mUserAuthStreams));
        // Recomputes the ListView height from its rows; the same call follows every change to a
        // section's list below.
        Util.setListViewHeightBasedOnChildren(lvStreams);
        return view;
    }

    /**
     * Returns null when streams is null. The remove listener edits mPhotoStreams rather than the
     * streams argument, so it is meant for the tag section's list.
     */
    public PhotostreamAdapter getPhotosAdapter(List<StreamWrapper> streams, final ListView lvStreams) {
        PhotostreamAdapter adapter = null;
        if (streams != null) {
            adapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, streams,
                    new RemoveStreamListener() {

                        @Override
                        public void onRemove(StreamWrapper removeItem) {
                            // Only an item still in the list is removed; the adapter is then given
                            // the shortened list and the height is recomputed.
                            if (mPhotoStreams.contains(removeItem)) {
                                mPhotoStreams.remove(removeItem);
                                if (mPhotosAdapter != null) {
                                    mPhotosAdapter.setItems(mPhotoStreams);
                                    Util.setListViewHeightBasedOnChildren(lvStreams);
                                }
                            }
                        }
                    }, null);
        }
        return adapter;
    }

    public View getPhotosView() {
        // Tag section titled from R.string.tags, with its add button made visible.
        View view = getBaseView(getString(R.string.tags));
        view.findViewById(R.id.header_3).setVisibility(View.GONE);
        ImageButton btnAdd = (ImageButton) view.findViewById(R.id.add_btn);
        final ListView lvStreams = (ListView) view.findViewById(R.id.photo_stream_list);
        btnAdd.setVisibility(View.VISIBLE);

        mPhotoStreams = new ArrayList<StreamWrapper>();
        // Loads the saved tag searches; a null result leaves the section empty but still builds
        // its adapter.
        List<Photostream> streams = getStreams("TumblrPhotosSearch");
        if (streams != null) {
            for (Photostream photostream : streams) {
                mPhotoStreams.add(getStreamWrapper(photostream, false, true));
            }
            L.d("streams.size(): %d", streams.size());
        }

        // Built before the click listener below, which calls setItems on this adapter.
        mPhotosAdapter = getPhotosAdapter(mPhotoStreams, lvStreams);

        lvStreams.setAdapter(mPhotosAdapter);
        Util.setListViewHeightBasedOnChildren(lvStreams);
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputDialogFragment tagDialog = new InputDialogFragment(getString(R.string.tag_title), getString(
                        R.string.tag_hint), getString(R.string.tag_positive_btn),
                        new InputDialogFragment.OnOKClickListener() {

                            @Override
                            public void OnClick(DialogFragment dialogFramgnet, String tag) {
                                // Clears the dialog reference kept by the base class before the
                                // new stream is built.
                                mCurrDialog = null;
                                try {
                                    // The stream is created and activated first, then wrapped and
                                    // sorted into the list. On JSONException nothing is added and
                                    // the dialog stays open, since dismiss is skipped.
                                    Photostream photoStream =
                                            PhotostreamFactory.createPhotostream(getApp(),
                                                    TumblrPhotosSearch.getJson(tag));
                                    addActivateStream(photoStream);
                                    // addAndSort returns a list that replaces the field, so the
                                    // adapter is reset with the new reference.
                                    mPhotoStreams =
                                            addAndSort(mPhotoStreams, getStreamWrapper(photoStream, false, true));
                                    mPhotosAdapter.setItems(mPhotoStreams);
                                    Util.setListViewHeightBasedOnChildren(lvStreams);
                                    dialogFramgnet.dismiss();
                                } catch (JSONException e) {
                                    ExceptionLogger.log(e);
                                    e.printStackTrace();
                                }
                            }
                        } );

                tagDialog.show(getFragmentManager());
            }
        });

        return view;
    }

    /**
     * Same pattern as getPhotosAdapter but bound to mBlogStreams and mBlogsAdapter.
     */
    public PhotostreamAdapter getBlogsAdapter(List<StreamWrapper> streams, final ListView lvStreams) {
        PhotostreamAdapter adapter = null;
        if (streams != null) {
            adapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, streams,
                    new RemoveStreamListener() {

                        @Override
                        public void onRemove(StreamWrapper removeItem) {
                            if (mBlogStreams.contains(removeItem)) {
                                mBlogStreams.remove(removeItem);
                                if (mBlogsAdapter != null) {
                                    mBlogsAdapter.setItems(mBlogStreams);
                                    Util.setListViewHeightBasedOnChildren(lvStreams);
                                }
                            }
                        }
                    });
        }
        return adapter;
    }

    public View getBlogsView() {
        // Blog section titled from R.string.tumblogs; its first entry is always the built-in
        // dayframe dashboard created here.
        View view = getBaseView(getString(R.string.tumblogs));
        view.findViewById(R.id.header_3).setVisibility(View.GONE);
        ImageButton btnAdd = (ImageButton) view.findViewById(R.id.add_btn);
        btnAdd.setVisibility(View.VISIBLE);
        final ListView lvStreams = (ListView) view.findViewById(R.id.photo_stream_list);

        mBlogStreams = new ArrayList<StreamWrapper>();
        Photostream dashboard = PhotostreamFactory.createPhotostream(getApp(), TumblrDayframeDashboard.getJson());
        mBlogStreams.add(getStreamWrapper(dashboard, false, false));

        List<Photostream> streams = getStreams("TumblrBlogPhotos");
        if (streams != null) {
            for (Photostream photostream : streams) {
                // A saved stream with this id is skipped because the dashboard was already added
                // at index 0, so it would otherwise show twice.
                if (photostream.getId().equals("TumblrDayframeDashboard")) {
                    continue;
                }
                mBlogStreams.add(getStreamWrapper(photostream, false, true));
            }
        }

        mBlogsAdapter = getBlogsAdapter(mBlogStreams, lvStreams);

        lvStreams.setAdapter(mBlogsAdapter);
        Util.setListViewHeightBasedOnChildren(lvStreams);
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Signed out, the user types a blog name. Signed in, the followed blogs are
                // fetched and offered in a pick list.
                if (!isAuthenticated()) {
                    InputDialogFragment tagDialog =
                            new InputDialogFragment(getString(R.string.tumblogs_title),
                                    getString(R.string.hint_enter_tumblog),
                                    getString(R.string.tag_positive_btn),
                                    new InputDialogFragment.OnOKClickListener() {

                                        @Override
                                        public void OnClick(DialogFragment dialogFramgnet, String tag) {
                                            mCurrDialog = null;
                                            addBlogToList(tag, lvStreams);
                                            dialogFramgnet.dismiss();
                                        }
                                    } );

                    tagDialog.show(getFragmentManager());
                } else {
                    // The progress dialog stays up until the following-list request answers.
                    mProgressDialog.setMessage(getString(R.string.getting_tumblogs));
                    mProgressDialog.show();
                    PhotoAPIManager.getInstance(getApp()).getTumblr()
                            .getFollowingList(getActivity(), new BlogListener() {

                                @Override
                                public void onSuccess(final List<TumblrBlogs> blogs) {
                                    // If the progress dialog was already closed when the list
                                    // arrives, the result is dropped and no pick dialog appears.
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                        // Sorts by name ignoring case, so "alpha" comes before
                                        // "Beta" even though a plain compareTo would put "Beta"
                                        // first.
                                        Collections.sort(blogs, new Comparator<TumblrBlogs>() {

                                            @Override
                                            public int compare(TumblrBlogs lhs, TumblrBlogs rhs) {
                                                return lhs.name.compareToIgnoreCase(rhs.name);
                                            }
                                        });
                                        // Builds and shows the pick dialog through runOnUiThread,
                                        // since it touches views and the fragment manager.
                                        getDfActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AddUserDialogFragment addUserDialog =
                                                        new AddUserDialogFragment(getApp(),
                                                                getPhotosource(), "name",
                                                                new AddUserDialogFragment.DialogSingleItemSelectionListener() {

                                                                    @Override
                                                                    public void onClick(Object selectedItem) {
                                                                        // The selected item is cast back to TumblrBlogs, the
                                                                        // element type of the list passed to the dialog.
                                                                        addBlogToList((TumblrBlogs) selectedItem, lvStreams);
                                                                    }
                                                                }, blogs);
                                                addUserDialog.setTitle(getString(R.string.tumblogs_title));
                                                addUserDialog.show(getFragmentManager());
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(int errorCode, String error, Exception ex) {
                                    // On failure the dialog is closed and the error logged; the
                                    // blog list is left unchanged.
                                    mProgressDialog.dismiss();
                                    ExceptionLogger.log(ex);
                                }
                            });
                }
            }
        });

        return view;
    }

    /**
     * Builds a blog stream from the blog's name and avatar, activates it, then sorts it into
     * mBlogStreams. The 1 is passed to addAndSort while the dashboard wrapper sits at index 0. A
     * JSONException leaves the list as it was.
     */
    protected void addBlogToList(TumblrBlogs blog, ListView lvStreams) {
        try {
            Photostream photoStream = PhotostreamFactory.createPhotostream(getApp(),
                    TumblrBlogPhotos.getJson(blog.name, blog.getAvatar()));
            addActivateStream(photoStream);
            mBlogStreams =
                    addAndSort(mBlogStreams, getStreamWrapper(photoStream, false, true), 1);
            mBlogsAdapter.setItems(mBlogStreams);
            Util.setListViewHeightBasedOnChildren(lvStreams);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    /**
     * Wraps a typed name in a TumblrBlogs holding only that name, then uses the same path as a
     * picked blog.
     */
    protected void addBlogToList(String tumblrId, ListView lvStreams) {
        TumblrBlogs blog = new TumblrBlogs();
        blog.name = tumblrId;
        addBlogToList(blog, lvStreams);
    }

    /**
     * Signs out through TumblrPhotostream and removes the dashboard and liked streams; blog and
     * tag entries are left in place.
     */
    @Override
    public void logout() {
        TumblrPhotostream.logOut(getApp());
        if (mUserAuthStreams != null) {
            removeStreams(mUserAuthStreams);
        }
    }

    @Override
    public void authCompleted() {
        // When the add-default-streams preference is off, the built-in streams are shown but not
        // activated.
        boolean addDefaultStreams = DayFramePrefsUtil.getAddDefaultStreamsPref(getActivity().getApplicationContext());
        if (mUserAuthStreams != null) {
            if (addDefaultStreams) {
                int count = 0;
                // Each stream gets its list position, so the dashboard is activated with 0 and
                // liked photos with 1.
                for (StreamWrapper streamWrapper : mUserAuthStreams) {
                    activateStreamAndLoad(streamWrapper.stream, count);
                    count++;
                }
            }
        }
        if (mUserAuthAdapter != null) {
            mUserAuthAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the header with the stored Tumblr user's name and avatar; does nothing when there is
     * no parent view.
     */
    public void setUserDetails() {
        try {
            if (getParentView() != null) {
                User user = TumblrPhotostream.getUser(getApp());
                L.d("User - user.toJson() : %s", user.toJson());
                TextView primaryId = (TextView) getParentView().findViewById(R.id.primaryId);
                TextView secondaryId = (TextView) getParentView().findViewById(R.id.secondaryId);

                primaryId.setText(user.username);
                secondaryId.setVisibility(View.GONE);

                String avatarUrl = null;

                // The avatar view is made visible only for a non-null, non-empty URL; otherwise it
                // keeps its layout state.
                if (TumblrUser.getUserProfilePicUrl(user.username) != null) {
                    avatarUrl = TumblrUser.getUserProfilePicUrl(user.username);
                }

                if ((avatarUrl != null) && (avatarUrl.length() > 0)) {
                    NetworkImageView avatar = (NetworkImageView) getParentView().findViewById(R.id.avatar);
                    avatar.setVisibility(View.VISIBLE);
                    avatar.setImageUrl(avatarUrl, getApp().getImageLoader());
                }
                if (null == mUser) {
                    mUser = user;
                }
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    /**
     * On creation, a signed-in fragment asks the Tumblr API to process the user's details.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isAuthenticated()) {
            final TumblrPhotos tumblr = PhotoAPIManager.getInstance(getApp()).getTumblr();
            tumblr.processUserDetail(getActivity(), new AuthorizeListener() {
                @Override
                public void onSuccess(boolean status) {
                    L.d("(tumblr.getUser()).name: %s", (tumblr.getUser()).name);
                    // A true status logs out, clears the sections and rebuilds them with setViews,
                    // which picks its layout from isAuthenticated again.
                    if (status) {
                        logout();
                        clearViews();
                        setViews();
                    }
                }

                @Override
                public void onFailure(int errorCode, String error, Exception ex) {
                }
            });
        }
    }
}
