/*
 * Builds the Twitter photo-source screen. Signed out, it shows only a sign-in button. Signed in,
 * it shows the user's header and three stream lists: the home stream, saved user photo streams and
 * saved search-term streams. Each list is a StreamWrapper list held in a field and shown through a
 * PhotostreamAdapter on a ListView whose height is recomputed after every change. Add buttons
 * build a Photostream from JSON through PhotostreamFactory, activate it, merge it in with
 * addAndSort and refresh the adapter, while the remove callbacks drop wrappers from the same field
 * lists.
 */
package dorrarix.dayframe.fragments.photosources;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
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
import dorrarix.dayframe.model.photostreams.twitter.TwitterHome;
import dorrarix.dayframe.model.photostreams.twitter.TwitterPhotostream;
import dorrarix.dayframe.model.photostreams.twitter.TwitterSearch;
import dorrarix.dayframe.model.photostreams.twitter.TwitterUserPhotos;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.UserListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.User;
import dorrarix.photos.twitter.TwitterPhotos;
import dorrarix.photos.twitter.callback.UsersListener;
import dorrarix.photos.twitter.model.TwitterUser;
import dorrarix.ui.dialog.InputDialogFragment;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * setViews picks the layout from isAuthenticated, and the signed-in branch fills mUserAuthStreams,
 * mUserStreams and mPhotoStreams, which authCompleted and logout later read.
 */
public class TwitterFragment extends PhotosourceBaseFragment {

    /**
     * Set by setUserDetails only while it is still null. onActivityCreated compares its fullName
     * with the fetched name to decide whether the header needs redrawing.
     */
    protected User mUser;
    protected PhotostreamAdapter mPhotosAdapter;
    protected PhotostreamAdapter mUserAuthAdapter;
    protected PhotostreamAdapter mUsersAdapter;
    /**
     * Each list is rebuilt from scratch when its view is built, and after an add the field is
     * replaced by the list addAndSort returns. The remove listeners, authCompleted and logout
     * always use the current field.
     */
    protected List<StreamWrapper> mUserAuthStreams;
    protected List<StreamWrapper> mPhotoStreams;
    protected List<StreamWrapper> mUserStreams;

    public TwitterFragment() {
        // A plain construction passes false for showAsDetailFragment.
        super(false);
    }

    public TwitterFragment(boolean showAsDetailFragment) {
        super(showAsDetailFragment);
    }

    @Override
    public void authCompleted() {
        // If the add-default-streams pref is enabled then activate and load the user auth streams
        boolean addDefaultStreamsPref = DayFramePrefsUtil.getAddDefaultStreamsPref(getActivity().getApplicationContext());
        // mUserAuthStreams stays null until getUsersAuthView has run, so nothing is activated
        // before the signed-in views exist. idx counts positions from 0, so the single home stream
        // is activated at index 0.
        if (mUserAuthStreams != null && addDefaultStreamsPref) {
            int idx = 0;
            for (StreamWrapper streamWrapper : mUserAuthStreams) {
                activateStreamAndLoad(streamWrapper.stream, idx++);
            }
        }

        if (mUserAuthAdapter != null) {
            mUserAuthAdapter.notifyDataSetChanged();
        }
    }

    public View getLoginView() {
        // Inflated with no parent. The caller adds the result through addView in setViews.
        View loginView = getInflater().inflate(R.layout.fragment_photo_source_login, null);
        FrameLayout loginButton = (FrameLayout) loginView.findViewById(R.id.login);
        TextView textView = (TextView) loginView.findViewById(R.id.title);
        loginButton.setBackgroundResource(R.drawable.bg_btn_sign_in_twitter);
        textView.setText(getResources().getString(R.string.sign_in_to) + " "
            + getResources().getString(R.string.twitter));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login fragment reports back through a PhotosourceAuthListener wrapping this
                // fragment. It is pushed onto the back stack so Back returns to this screen.
                LoginFragment loginFragment = PhotoAPIManager.getInstance(getApp()).getTwitter().createLoginFragment(
                    getActivity(), new PhotosourceAuthListener(TwitterFragment.this));
                loginFragment.setLifeCycleListener(getLifecycleListener());
                getDfActivity().setFragmentWithBackStack(loginFragment, false);
            }
        });

        return loginView;
    }

    public PhotostreamAdapter getPhotosAdapter(List<StreamWrapper> photoStreams, final ListView lvStreams) {
        PhotostreamAdapter photosAdapter = null;
        // A null list yields a null adapter, which the caller still passes to setAdapter.
        if (photoStreams != null) {
            photosAdapter = new PhotostreamAdapter(getActivity(),
                R.layout.list_item_photo_source, photoStreams,
                new RemoveStreamListener() {

                    @Override
                    public void onRemove(StreamWrapper streamWrapper) {
                        // Reads the mPhotoStreams field rather than the photoStreams argument, so
                        // it acts on the latest list after addAndSort replaced it. The contains
                        // check makes removing an unknown wrapper a no-op.
                        if (mPhotoStreams.contains(streamWrapper)) {
                            mPhotoStreams.remove(streamWrapper);
                            if (mPhotosAdapter != null) {
                                mPhotosAdapter.setItems(mPhotoStreams);
                                // The ListView is sized to its children, so its height must be
                                // recomputed whenever the item count changes.
                                Util.setListViewHeightBasedOnChildren(lvStreams);
                            }
                        }
                    }
                }, null);
        }
        return photosAdapter;
    }

    public View getPhotosView() {
        // Only the third header is hidden here, and the add button is made visible for entering
        // new search terms.
        View photosView = getBaseView(getString(R.string.photos));
        View headerView = photosView.findViewById(R.id.header_3);
        headerView.setVisibility(View.GONE);
        ImageButton addBtn = (ImageButton) photosView.findViewById(R.id.add_btn);
        final ListView lvStreams = (ListView) photosView.findViewById(R.id.photo_stream_list);
        addBtn.setVisibility(View.VISIBLE);

        mPhotoStreams = new ArrayList<StreamWrapper>();
        // Saved streams of type "TwitterSearch" are wrapped with the same flags as a newly added
        // term, so old and new rows behave alike.
        List<Photostream> photostreams = getStreams("TwitterSearch");
        if (photostreams != null) {
            for (Photostream stream : photostreams) {
                mPhotoStreams.add(getStreamWrapper(stream, false, true));
            }
            L.d("streams.size(): %d", photostreams.size());
        }
        // Adapter for photostream search view
        mPhotosAdapter = getPhotosAdapter(mPhotoStreams, lvStreams);
        lvStreams.setAdapter(mPhotosAdapter);
        Util.setListViewHeightBasedOnChildren(lvStreams);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTermSearchDialog(getString(R.string.search_photos),
                    getString(R.string.enter_search_term), getString(R.string.tag_positive_btn),
                    new InputDialogFragment.OnOKClickListener() {
                        @Override
                        public void OnClick(DialogFragment dialog, String term) {
                            // Cleared before the work, so mCurrDialog no longer points at this
                            // dialog even when building the stream fails.
                            mCurrDialog = null;
                            try {
                                // Create the photostream
                                Photostream termStream = PhotostreamFactory.createPhotostream(getApp(), TwitterSearch.getJson(term));

                                // Add/Activate the photostream and wrap it
                                addActivateStream(termStream);
                                StreamWrapper streamWrapper = getStreamWrapper(
                                    termStream, false, true);
                                // addAndSort returns the list to use, so the field is reassigned
                                // before it is handed to the adapter.
                                mPhotoStreams = addAndSort(mPhotoStreams, streamWrapper);

                                // Update the streams listview
                                mPhotosAdapter.setItems(mPhotoStreams);
                                Util.setListViewHeightBasedOnChildren(lvStreams);
                                dialog.dismiss();
                            } catch (JSONException e) {
                                ExceptionLogger.log(e);
                                e.printStackTrace();
                            }
                        }
                    });
            }
        });
        return photosView;
    }

    @Override
    public PhotoSource getPhotosource() {
        return PhotoSource.Twitter;
    }

    /**
     * Works like getPhotosAdapter but removes from mUserStreams and refreshes mUsersAdapter. It
     * uses the adapter constructor without the trailing null argument.
     */
    public PhotostreamAdapter getUserPhotosAdapter(List<StreamWrapper> userStreams, final ListView lvStreams) {
        PhotostreamAdapter photosAdapter = null;
        if (userStreams != null) {
            photosAdapter = new PhotostreamAdapter(getActivity(),
                R.layout.list_item_photo_source, userStreams, new RemoveStreamListener() {

                @Override
                public void onRemove(StreamWrapper streamWrapper) {
                    if (mUserStreams.contains(streamWrapper)) {
                        mUserStreams.remove(streamWrapper);
                        if (mUsersAdapter != null) {
                            mUsersAdapter.setItems(mUserStreams);
                            Util.setListViewHeightBasedOnChildren(lvStreams);
                        }
                    }
                }
            });
        }
        return photosAdapter;
    }

    public View getUsersAuthView() {
        // No title, and headers 2 and 3 are both hidden, so this section shows just the home
        // stream row.
        View userHomeView = getBaseView(null);
        View headerView = userHomeView.findViewById(R.id.header_3);
        headerView.setVisibility(View.GONE);
        headerView = userHomeView.findViewById(R.id.header_2);
        headerView.setVisibility(View.GONE);
        final ListView lvStreams = (ListView) userHomeView.findViewById(R.id.photo_stream_list);

        mUserAuthStreams = new ArrayList<StreamWrapper>();
        // The home stream is always built fresh rather than read from saved streams. It is wrapped
        // with false,false, unlike the false,true used for search and user streams.
        Photostream twitterHome = PhotostreamFactory.createPhotostream(getApp(), TwitterHome.getJson());
        mUserAuthStreams.add(getStreamWrapper(twitterHome, false, false));

        // Adapter for authenticated user home stream
        lvStreams.setAdapter(new PhotostreamAdapter(getActivity(),
            R.layout.list_item_photo_source, mUserAuthStreams));
        Util.setListViewHeightBasedOnChildren(lvStreams);
        return userHomeView;
    }

    public View getUsersView() {
        View userPhotosView = getBaseView(getString(R.string.users));
        View headerView = userPhotosView.findViewById(R.id.header_3);
        headerView.setVisibility(View.GONE);
        ImageButton addBtn = (ImageButton) userPhotosView.findViewById(R.id.add_btn);
        addBtn.setVisibility(View.VISIBLE);
        final ListView lvStreams = (ListView) userPhotosView.findViewById(R.id.photo_stream_list);

        // Adapter for user photostreams
        mUserStreams = new ArrayList<StreamWrapper>();
        // Saved streams of type "TwitterUserPhotos" are restored into the Users section.
        List<Photostream> photostreams = getStreams("TwitterUserPhotos");
        if (photostreams != null) {
            for (Photostream stream : photostreams) {
                mUserStreams.add(getStreamWrapper(stream, false, true));
            }
        }

        mUsersAdapter = getUserPhotosAdapter(mUserStreams, lvStreams);
        lvStreams.setAdapter(mUsersAdapter);
        // One handler is shared by every tap of the add button. Its weak references let the
        // fragment and ListView be collected while a user lookup is still pending.
        final UserListener userListener = new AddUserHandler(this, lvStreams);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCustomUserView picks manual username entry or the friend list, depending on
                // whether the user is signed in.
                setCustomUserView(getActivity(), getApp(), getPhotosource(), userListener);
            }
        });
        Util.setListViewHeightBasedOnChildren(lvStreams);
        return userPhotosView;
    }

    @Override
    public boolean isAuthenticated() {
        // Answered from stored Photostream state for this source, without a network call.
        return Photostream.isAuthenticated(getPhotosource(), getApp());
    }

    @Override
    public void logout() {
        // Signs out first, then removes the home and user streams. Search-term streams in
        // mPhotoStreams are left in place.
        TwitterPhotostream.logOut(getApp());
        if (mUserAuthStreams != null) {
            removeStreams(mUserAuthStreams);
        }

        if (mUserStreams != null) {
            removeStreams(mUserStreams);
        }
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When signed in, user details are fetched again. onSuccess redraws the header only if
        // mUser was already set and its fullName differs from the fetched name. Failures are
        // ignored.
        if (isAuthenticated()) {
            final TwitterPhotos twitter = PhotoAPIManager.getInstance(getApp()).getTwitter();
            twitter.processUserDetail(getActivity(), twitter.getUser().id, new AuthorizeListener() {
                @Override
                public void onFailure(int statusCode, String errorMessage, Exception e) {
                }

                @Override
                public void onSuccess(boolean isAuthenticated) {
                    if (mUser != null) {
                        if (!TextUtils.equals(mUser.fullName, twitter.getUser().name)) {
                            setUserDetails();
                        }
                    }
                }
            }, null);
        }
    }

    /**
     * Builds a list of users contacts to select from
     * @param context
     * @param app
     * @param source
     * @param userListener
     */
    public void setCustomUserView(Context context, final PhotoApp app, final PhotoSource source,
                                  final UserListener userListener) {
        // If they have not authorized yet then let them enter a username
        if (! isAuthenticated()) {
            // Without sign-in there is no friend list, so the dialog only takes a typed username.
            AddUserDialogFragment addUserDialogFragment = new AddUserDialogFragment(getApp(), getPhotosource(), "username", userListener);
            addUserDialogFragment.show(getFragmentManager());
        } else {
            final TwitterPhotos twitter = PhotoAPIManager.getInstance(app).getTwitter();
            // The progress dialog stays up until the friend-list request fails or succeeds.
            mProgressDialog.setMessage(getString(R.string.getting_users));
            mProgressDialog.show();

            twitter.getUserFriendList(context, twitter.getUser().screen_name, new UsersListener() {
                @Override
                public void onFailure(int statusCode, String errorMessage, Exception e) {
                    mProgressDialog.dismiss();
                    ExceptionLogger.log(e);
                }

                @Override
                public void onSuccess(final List<TwitterUser> users) {
                    // If the progress dialog is no longer showing, the fetched users are dropped
                    // and no picker appears. Building and showing the picker is posted to the UI
                    // thread.
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<User> usersList = new ArrayList<User>();
                                for (TwitterUser twitterUser : users) {
                                    // Each TwitterUser is converted to a generic User so the
                                    // shared AddUserDialogFragment can list it.
                                    User user = new User(twitterUser);
                                    usersList.add(user);
                                }

                                AddUserDialogFragment addUserDialogFragment = new AddUserDialogFragment(app, source, "username", userListener, usersList);
                                addUserDialogFragment.show(getFragmentManager());
                            }
                        });
                    }
                }
            });
        }
    }

    public void setUserDetails() {
        // Does nothing while the parent view is absent, so it is safe to call before the views
        // exist.
        if(getParentView() != null) {
            User user = TwitterPhotostream.getUser(getApp());
            try {
                // For logging only. A failure in toJson is caught so it cannot stop the header
                // from updating.
                L.d("User - user.toJson(): %s", user.toJson());
            } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }
            TextView primary = (TextView) getParentView().findViewById(R.id.primaryId);
            TextView secondary = (TextView) getParentView().findViewById(R.id.secondaryId);
            // Example: a username of "frame" shows as "@frame". A null or empty fullName hides the
            // secondary line, and the avatar is shown only for a non-empty profile picture URL.
            primary.setText("@"+user.username);
            if (user.fullName != null && user.fullName.length() > 0) {
                secondary.setText("" + user.fullName);
            } else{
                secondary.setVisibility(View.GONE);
            }
            if ( user.profilePicUrl != null && user.profilePicUrl.length() > 0) {
                NetworkImageView iv = (NetworkImageView) getParentView().findViewById(R.id.avatar);
                iv.setVisibility(View.VISIBLE);
                iv.setImageUrl(user.profilePicUrl, getApp().getImageLoader());
            }
            // mUser keeps the first user shown, and later calls leave it unchanged.
            if (mUser == null) {
                mUser = user;
            }
        }
    }

    @Override
    public void setViews() {
        // The base views are set up first. Then the sections are added in the order home stream,
        // users, photos.
        super.setViews();

        if (! isAuthenticated()) {
            setHeader1Visibility(false);
            addView(getLoginView());
        } else {
            setHeader1Visibility(true);
            setUserDetails();
            addView(getUsersAuthView());
            addView(getUsersView());
            addView(getPhotosView());
        }
    }

    @Override
    public void updateActionBar() {
        getDfActivity().updateActionBar(R.string.twitter, null, R.drawable.ic_social_twitter);
    }

    /**
     * Handles the user picked in AddUserDialogFragment. If the fragment or ListView has already
     * been collected, the result is silently dropped.
     */
    protected static class AddUserHandler implements UserListener {
        protected WeakReference<TwitterFragment> mParent;
        protected WeakReference<ListView> mListView;

        public AddUserHandler(TwitterFragment parent, ListView listView) {
            mParent = new WeakReference<TwitterFragment>(parent);
            mListView = new WeakReference<ListView>(listView);
        }

        @Override
        public void onFailure(int statusCode, String errorMessage, Exception e) {
            ExceptionLogger.log(e);
        }

        @Override
        public void onSuccess(final User user) {
            // Get reference to the parent fragment
            final TwitterFragment parent = mParent.get();
            final ListView lvStreams = mListView.get();
            if (parent != null && lvStreams != null) {
                try {
                    // Create the photostream
                    final Photostream termStream = PhotostreamFactory.createPhotostream(parent.getApp(), TwitterUserPhotos.getJson(user.id, user.screenName, user.username, user.profilePicUrl));

                    // Add/Activate the photostream and wrap it
                    parent.addActivateStream(termStream);
                    StreamWrapper streamWrapper = parent.getStreamWrapper(termStream, false, true);
                    // The list swap happens on the callback's thread, and only the adapter refresh
                    // and height update are posted to the UI thread.
                    parent.mUserStreams = parent.addAndSort(parent.mUserStreams, streamWrapper);

                    // Update the streams listview on the UI thread
                    parent.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parent.mUsersAdapter.setItems(parent.mUserStreams);
                            Util.setListViewHeightBasedOnChildren(lvStreams);
                        }
                    });
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    e.printStackTrace();
                }
            }
        }
    }
}
