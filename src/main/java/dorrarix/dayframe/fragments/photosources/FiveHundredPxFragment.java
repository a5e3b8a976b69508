/*
 * Builds the settings screen for the FiveHundredPx photo source as a stack of sections, each
 * holding a list of StreamWrapper objects and a PhotostreamAdapter over that list. setViews picks
 * the sections from isAuthenticated: login, category and photos when signed out, and user details,
 * auth stream, category, users and photos when signed in. Each add dialog turns a choice into
 * JSON, builds a Photostream through PhotostreamFactory, activates it, merges it into the section
 * list with addAndSort, then pushes the new list to the adapter and resizes the ListView. Remove
 * callbacks work on the same fields. Login and logout change which set of sections applies.
 */
package dorrarix.dayframe.fragments.photosources;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.dialogs.AddUserDialogFragment;
import dorrarix.dayframe.dialogs.ChecklistBaseDialogFragment;
import dorrarix.dayframe.dialogs.ChecklistDialogFragment;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxAuthUser;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxEditors;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxPhotostream;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxPopular;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxSearch;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxUpcoming;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxUserPhotos;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.UserListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.fivehundredpx.FiveHundredPxPhotos;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxUser;
import dorrarix.photos.model.User;
import dorrarix.ui.dialog.InputDialogFragment;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each section's list field is replaced, not edited in place, whenever addAndSort runs, so
 * adapters are refreshed through setItems with the current field value.
 */
public class FiveHundredPxFragment extends PhotosourceBaseFragment {
    /**
     * Assigned only in the login button's click handler, so it stays null until the user taps
     * sign-in.
     */
    protected FiveHundredPxPhotos mFiveHundredPx;

    /**
     * Holds the single authenticated-user stream built in getAuthView; it stays null until that
     * view is built, which is why authCompleted and logout check it first.
     */
    protected List<StreamWrapper> mUserAuthStreams;
    protected PhotostreamAdapter mUserAuthAdapter;

    /**
     * Category streams are restored from saved Popular, Editors and Upcoming streams and grow
     * through the category add dialog or addCategoryToList.
     */
    protected List<StreamWrapper> mCategoryStreams;
    protected PhotostreamAdapter mCategoryAdapter;

    /**
     * Search-term streams for the photos section; a parallel pair of list and adapter below serves
     * the users section.
     */
    protected List<StreamWrapper> mPhotoStreams;
    protected PhotostreamAdapter mPhotosAdapter;
    protected List<StreamWrapper> mUserStreams;
    protected PhotostreamAdapter mUsersAdapter;

    /**
     * Set by setUserDetails only while still null, so it keeps the first user shown;
     * onActivityCreated compares it against freshly fetched details.
     */
    protected User mUser;

    /**
     * Passes false for showAsDetailFragment.
     */
    public FiveHundredPxFragment() {
        super(false);
    }

    public FiveHundredPxFragment(boolean showAsDetailFragment) {
        super(showAsDetailFragment);
    }

    /**
     * The index picks the feed kind in the same order as the add dialog: 0 Popular, 1 Editors, 2
     * Upcoming; any other index leaves stream null and nothing changes. Unlike the dialog path, it
     * does not check for an equal wrapper before calling addActivateStream. It needs
     * getCategoryView to have run so mCategoryAdapter exists, and any exception, JSON errors
     * included, is logged and swallowed.
     */
    public void addCategoryToList(int index, String category, final ListView lvStreams) {
        try {
            Photostream stream = null;
            if (index == 0) {
                JSONObject object = FiveHundredPxPopular.getJson(category);
                stream = PhotostreamFactory.createPhotostream(getApp(), object);
            } else if (index == 1) {
                JSONObject object = FiveHundredPxEditors.getJson(category);
                stream = PhotostreamFactory.createPhotostream(getApp(), object);
            } else if (index == 2) {
                JSONObject object = FiveHundredPxUpcoming.getJson(category);
                stream = PhotostreamFactory.createPhotostream(getApp(), object);
            }

            if (stream != null) {
                addActivateStream(stream);
                mCategoryStreams = addAndSort(mCategoryStreams, getStreamWrapper(stream, false, true));
                mCategoryAdapter.setItems(mCategoryStreams);
                // The list is sized to its children, so its height is recomputed after every
                // change in item count.
                Util.setListViewHeightBasedOnChildren(lvStreams);
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    /**
     * Activates the auth streams only when the add-default-streams preference is on and
     * getAuthView has already built the list. The counter gives each stream a successive position
     * starting at 0; with one auth stream, it is activated at 0.
     */
    @Override
    public void authCompleted() {
        boolean addDefaultStreams = DayFramePrefsUtil.getAddDefaultStreamsPref(
                getActivity().getApplicationContext());
        if (mUserAuthStreams != null && addDefaultStreams) {
            int i = 0;
            for (StreamWrapper wrapper : mUserAuthStreams) {
                activateStreamAndLoad(wrapper.stream, i++);
            }
        }

        // Redraws the auth rows whether or not any stream was activated.
        if (mUserAuthAdapter != null) {
            mUserAuthAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Header 2 and header 3 are hidden and no title is passed, so this section shows only its
     * one-row list. No RemoveStreamListener is given here, unlike the other sections.
     */
    public View getAuthView() {
        View view = getBaseView(null);
        view.findViewById(R.id.header_3).setVisibility(View.GONE);
        view.findViewById(R.id.header_2).setVisibility(View.GONE);
        final ListView lvStreams = (ListView) view.findViewById(R.id.photo_stream_list);

        mUserAuthStreams = new ArrayList<>();
        Photostream stream = PhotostreamFactory.createPhotostream(
                getApp(), FiveHundredPxAuthUser.getJson());
        mUserAuthStreams.add(getStreamWrapper(stream, false, false));

        mUserAuthAdapter = new PhotostreamAdapter(
                getActivity(),
                R.layout.list_item_photo_source,
                mUserAuthStreams);
        lvStreams.setAdapter(mUserAuthAdapter);
        Util.setListViewHeightBasedOnChildren(lvStreams);

        return view;
    }

    /**
     * Returns null for a null list. The remove listener reads mCategoryStreams and
     * mCategoryAdapter, not the items argument, so it still acts on the current list after
     * addAndSort has replaced it. A wrapper not in the list is ignored.
     */
    public PhotostreamAdapter getCategoryAdapter(List<StreamWrapper> items,
                                                 final ListView lvStreams) {
        if (items != null) {
            return new PhotostreamAdapter(
                    getActivity(),
                    R.layout.list_item_photo_source,
                    items,
                    new RemoveStreamListener() {
                        @Override
                        public void onRemove(StreamWrapper streamWrapper) {
                            if (mCategoryStreams.contains(streamWrapper)) {
                                mCategoryStreams.remove(streamWrapper);
                                if (mCategoryAdapter != null) {
                                    mCategoryAdapter.setItems(mCategoryStreams);
                                    Util.setListViewHeightBasedOnChildren(lvStreams);
                                }
                            }
                        }
                    });
        } else {
            return null;
        }
    }

    /**
     * mCategoryStreams is rebuilt from scratch on each call, so any earlier adapter built over the
     * old list no longer shares it.
     */
    public View getCategoryView() {
        View view = getBaseView(getString(R.string.category));
        view.findViewById(R.id.header_3).setVisibility(View.GONE);
        final ImageButton addBtn = (ImageButton) view.findViewById(R.id.add_btn);
        final ListView lvStreams = (ListView) view.findViewById(R.id.photo_stream_list);

        addBtn.setVisibility(View.VISIBLE);

        mCategoryStreams = new ArrayList<>();
        List<Photostream> streams = getStreams(
                "FiveHundredPxEditors",
                "FiveHundredPxPopular",
                "FiveHundredPxUpcoming");
        if (streams != null) {
            for (Photostream stream : streams) {
                mCategoryStreams.add(getStreamWrapper(stream, false, true));
            }
            // Logs how many saved category streams were restored.
            L.d("streams.size(): %d", streams.size());
        }


        mCategoryAdapter = getCategoryAdapter(mCategoryStreams, lvStreams);
        lvStreams.setAdapter(mCategoryAdapter);
        Util.setListViewHeightBasedOnChildren(lvStreams);

        // Adding is a two-step dialog: first the feed kind, then a checklist of category names
        // from the fivehundredpx_categories array.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        FiveHundredPxFragment.this.getActivity());
                builder.setTitle(FiveHundredPxFragment.this.getString(R.string.add_photos));

                // The order of these labels sets whichCategory: 0 Popular, 1 Editors, 2 Upcoming,
                // matched by the branches in selectedItems.
                final String[] items = {getString(R.string.popular), getString(R.string.editors),
                        getString(R.string.upcoming)};

                builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, final int whichCategory) {
                        // The category names are read from resources each time a feed kind is
                        // picked.
                        final String[] categories = getResources().getStringArray(
                                R.array.fivehundredpx_categories);
                        final ChecklistDialogFragment <String> cb =
                                new ChecklistDialogFragment <String>();
                        cb.setTitle(getString(R.string.add_categories));
                        cb.setItems(Arrays.asList(categories), null);
                        cb.setNegativeButton(getString(R.string.cancel),
                                             new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        cb.setPositiveButton(getString(R.string.ok),
                                             new ChecklistBaseDialogFragment.OnPositiveButtonListener <String>() {
                            @Override
                            public void selectedItems(List <String> items) {
                                try {
                                    for (String category : items) {
                                        Photostream stream = null;
                                        if (whichCategory == 0) {
                                            JSONObject object = FiveHundredPxPopular.getJson(category);
                                            stream = PhotostreamFactory.createPhotostream(getApp(), object);
                                        } else if (whichCategory == 1) {
                                            JSONObject object = FiveHundredPxEditors.getJson(category);
                                            stream = PhotostreamFactory.createPhotostream(getApp(), object);
                                        } else if (whichCategory == 2) {
                                            JSONObject object = FiveHundredPxUpcoming.getJson(category);
                                            stream = PhotostreamFactory.createPhotostream(getApp(), object);
                                        }

                                        if (stream != null) {
                                            // contains is given a StreamWrapper, whose equals
                                            // compares stream keys; a match reactivates the
                                            // existing stream at position 0 instead of adding it
                                            // again.
                                            if (!mCategoryStreams.contains(getStreamWrapper(stream, false, true))) {
                                                addActivateStream(stream);
                                            } else {
                                                // For an already listed stream, addAndSort still
                                                // runs with the new wrapper, so the list is
                                                // re-sorted either way.
                                                activateStreamAndLoad(stream, 0);
                                            }
                                            mCategoryStreams = addAndSort(mCategoryStreams,
                                                    getStreamWrapper(stream, false, true));
                                        }
                                    }
                                    // The adapter and list height are refreshed once, after all
                                    // checked categories are merged.
                                    mCategoryAdapter.setItems(mCategoryStreams);
                                    Util.setListViewHeightBasedOnChildren(lvStreams);
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    e.printStackTrace();
                                }
                            }
                        });
                        cb.show(FiveHundredPxFragment.this.getFragmentManager());
                    }
                });
                showDialog(builder);
            }
        });

        return view;
    }

    /**
     * The sign-in card is inflated with no parent. Its title joins the "sign in to" string, a
     * space and the source name.
     */
    public View getLoginView() {
        View view = getInflater().inflate(R.layout.fragment_photo_source_login, null);

        FrameLayout frame = (FrameLayout) view.findViewById(R.id.login);
        TextView title = (TextView) view.findViewById(R.id.title);

        frame.setBackgroundResource(R.drawable.bg_btn_sign_in_fivehundredpx);
        title.setText(getResources().getString(R.string.sign_in_to) + " " +
                      getResources().getString(R.string.fivehundredpx));

        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The client comes from the shared PhotoAPIManager. The login fragment reports
                // back through a PhotosourceAuthListener wrapping this fragment, which leads to
                // authCompleted.
                PhotoAPIManager apiManager = PhotoAPIManager.getInstance(getApp());
                mFiveHundredPx = apiManager.getFiveHundredPx();

                LoginFragment loginFragment = mFiveHundredPx.createLoginFragment(
                        getActivity(), new PhotosourceAuthListener(FiveHundredPxFragment.this));
                loginFragment.setLifeCycleListener(getLifecycleListener());
                getDfActivity().setFragmentWithBackStack(loginFragment, false);
            }
        });

        return view;
    }

    /**
     * Same pattern as getCategoryAdapter, bound to mPhotoStreams and mPhotosAdapter. It returns
     * null for a null list.
     */
    public PhotostreamAdapter getPhotosAdapter(List<StreamWrapper> items,
                                               final ListView lvStreams) {
        if (items != null) {
            return new PhotostreamAdapter(
                    getActivity(),
                    R.layout.list_item_photo_source,
                    items,
                    new RemoveStreamListener() {
                        @Override
                        public void onRemove(StreamWrapper streamWrapper) {
                            if (mPhotoStreams.contains(streamWrapper)) {
                                mPhotoStreams.remove(streamWrapper);
                                if (mPhotosAdapter != null) {
                                    mPhotosAdapter.setItems(mPhotoStreams);
                                    Util.setListViewHeightBasedOnChildren(lvStreams);
                                }
                            }
                        }
                    });
        } else {
            return null;
        }
    }

    /**
     * Restores saved FiveHundredPxSearch streams; the add button asks for a search term and turns
     * it into a new search stream.
     */
    public View getPhotosView() {
        View view = getBaseView(getString(R.string.photos));
        view.findViewById(R.id.header_3).setVisibility(View.GONE);
        final ImageButton addBtn = (ImageButton) view.findViewById(R.id.add_btn);
        final ListView lvStreams = (ListView) view.findViewById(R.id.photo_stream_list);

        addBtn.setVisibility(View.VISIBLE);

        mPhotoStreams = new ArrayList<>();
        List<Photostream> streams = getStreams("FiveHundredPxSearch");
        if (streams != null) {
            for (Photostream stream : streams) {
                mPhotoStreams.add(getStreamWrapper(stream, false, true));
            }
        }

        mPhotosAdapter = getPhotosAdapter(mPhotoStreams, lvStreams);
        lvStreams.setAdapter(mPhotosAdapter);
        Util.setListViewHeightBasedOnChildren(lvStreams);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showTermSearchDialog(
                        getString(R.string.search_photos),
                        getString(R.string.enter_search_term),
                        getString(R.string.tag_positive_btn),
                        new InputDialogFragment.OnOKClickListener() {
                            @Override
                            public void OnClick(DialogFragment dialog, String term) {
                                // The base class's record of the open dialog is cleared as soon as
                                // a term is confirmed.
                                mCurrDialog = null;

                                try {
                                    // Unlike the category dialog, there is no check for an equal
                                    // wrapper before addActivateStream. The dialog is dismissed
                                    // only on success; on a JSONException it stays open and the
                                    // error is logged.
                                    JSONObject json = FiveHundredPxSearch.getJson(term);
                                    Photostream stream =
                                            PhotostreamFactory.createPhotostream(getApp(), json);

                                    addActivateStream(stream);

                                    mPhotoStreams = addAndSort(mPhotoStreams,
                                            getStreamWrapper(stream, false, true));
                                    mPhotosAdapter.setItems(mPhotoStreams);
                                    Util.setListViewHeightBasedOnChildren(lvStreams);
                                    dialog.dismiss();
                                } catch (JSONException e) {
                                    ExceptionLogger.log(e);
                                    e.printStackTrace();
                                }
                            }
                        }
                );
            }
        });

        return view;
    }

    /**
     * Used by isAuthenticated and passed to AddUserDialogFragment, so both read the same source.
     */
    @Override
    public PhotoSource getPhotosource() {
        return PhotoSource.FiveHundredPx;
    }

    /**
     * Same pattern as the other adapter builders, bound to mUserStreams and mUsersAdapter.
     */
    public PhotostreamAdapter getUserPhotosAdapter(List<StreamWrapper> items,
                                                   final ListView lvStreams) {
        if (items != null) {
            return new PhotostreamAdapter(
                    getActivity(),
                    R.layout.list_item_photo_source,
                    items,
                    new RemoveStreamListener() {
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
        } else {
            return null;
        }
    }

    /**
     * Built only on the signed-in path of setViews. It restores saved FiveHundredPxUserPhotos
     * streams, and the add button goes through setCustomUserView.
     */
    public View getUsersView() {
        View view = getBaseView(getString(R.string.users));
        view.findViewById(R.id.header_3).setVisibility(View.GONE);
        final ImageButton addBtn = (ImageButton) view.findViewById(R.id.add_btn);
        addBtn.setVisibility(View.VISIBLE);
        final ListView lvStreams = (ListView) view.findViewById(R.id.photo_stream_list);

        mUserStreams = new ArrayList<>();
        List<Photostream> streams = getStreams("FiveHundredPxUserPhotos");
        if (streams != null) {
            for (Photostream stream : streams) {
                mUserStreams.add(getStreamWrapper(stream, false, true));
            }
        }

        mUsersAdapter = getUserPhotosAdapter(mUserStreams, lvStreams);
        lvStreams.setAdapter(mUsersAdapter);

        // One handler is created per view build and shared by every click. It holds only weak
        // references to this fragment and the list.
        final UserListener userListener = new AddUserHandler(this, lvStreams);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FiveHundredPxFragment.this.setCustomUserView(
                        FiveHundredPxFragment.this.getActivity(),
                        FiveHundredPxFragment.this.getApp(),
                        FiveHundredPxFragment.this.getPhotosource(), userListener);
            }
        });

        // The height is set after the adapter and click handler are in place, since the list
        // already holds the restored rows.
        Util.setListViewHeightBasedOnChildren(lvStreams);

        return view;
    }

    /**
     * Delegates to Photostream's static check for this source, so it reflects stored login state
     * rather than any field here.
     */
    @Override
    public boolean isAuthenticated() {
        return Photostream.isAuthenticated(getPhotosource(), getApp());
    }

    /**
     * Only the auth and user streams are removed; category and search streams stay, because they
     * are also shown when signed out. Views are not rebuilt here.
     */
    @Override
    public void logout() {
        FiveHundredPxPhotostream.logOut(getApp());

        if (mUserAuthStreams != null) {
            removeStreams(mUserAuthStreams);
        }

        if (mUserStreams != null) {
            removeStreams(mUserStreams);
        }
    }

    /**
     * When signed in, it asks the client to refresh user details. On success it redraws the header
     * only when mUser was already recorded and the username check differs. Failures are ignored.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isAuthenticated()) {
            PhotoAPIManager apiManager = PhotoAPIManager.getInstance(getApp());
            final FiveHundredPxPhotos fiveHundredPx = apiManager.getFiveHundredPx();
            AuthorizeListener listener = new AuthorizeListener() {
                @Override
                public void onSuccess(boolean isAuthenticated) {
                    if ((mUser != null) && (mUser.username != fiveHundredPx.getUser().username)) {
                        setUserDetails();
                    }
                }

                @Override
                public void onFailure(int errorCode, String message, Exception exception) {
                }
            };

            fiveHundredPx.processUserDetail(listener, null);
        }
    }

    /**
     * When not signed in, the user types a name in a plain AddUserDialogFragment. When signed in,
     * a progress dialog covers the fetch of followed users, which are then offered as a list. In
     * both cases the chosen user goes to userListener.
     */
    public void setCustomUserView(Context context, PhotoApp app, PhotoSource source,
            final UserListener userListener) {
        if (!isAuthenticated()) {
            AddUserDialogFragment aud = new AddUserDialogFragment(
                    getApp(), getPhotosource(), "username", userListener);
            aud.show(getFragmentManager());
        } else {
            mProgressDialog.setMessage(getString(R.string.getting_users));
            mProgressDialog.show();
            PhotoAPIManager apiManager = PhotoAPIManager.getInstance(app);
            apiManager.getFiveHundredPx().getFollowing(context,
                    new dorrarix.photos.fivehundredpx.callback.UserListener() {
                @Override
                public void onFailure(int errorCode, String message, Exception exception) {
                    // On failure the progress dialog is closed and the error is logged; no dialog
                    // is shown.
                    mProgressDialog.dismiss();
                    ExceptionLogger.log(exception);
                }

                @Override
                public void onSuccess(List<FiveHundredPxUser> _users) {
                    // Results are used only while the progress dialog is still showing, so a fetch
                    // that finishes after it was dismissed elsewhere is dropped.
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();

                        // Sorts the received list in place, case-insensitively by username; for
                        // example, "alice", "Bob", "carol" keep that order even though "Bob" sorts
                        // first by plain comparison.
                        Collections.sort(_users, new Comparator<FiveHundredPxUser>() {
                            @Override
                            public int compare(FiveHundredPxUser lhs, FiveHundredPxUser rhs) {
                                return lhs.username.compareToIgnoreCase(rhs.username);
                            }
                        });

                        // Wraps each service user in the generic User type, keeping the sorted
                        // order.
                        final List<User> users = new ArrayList<>();
                        for (int i = 0; i < _users.size(); i++) {
                            users.add(new User(_users.get(i)));
                        }

                        // Shows the dialog on the UI thread, whatever thread delivered the
                        // callback.
                        getDfActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AddUserDialogFragment aud = new AddUserDialogFragment(
                                        getApp(), getPhotosource(), "username", userListener, users);
                                aud.show(getFragmentManager());
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Does nothing without a parent view. The username fills the primary line and the secondary
     * line is hidden. Any exception, such as a missing stored user, is logged.
     */
    public void setUserDetails() {
        try {
            if (getParentView() != null) {
                User user = FiveHundredPxPhotostream.getUser(getApp());
                TextView primaryId = (TextView) getParentView().findViewById(R.id.primaryId);
                TextView secondaryId = (TextView) getParentView().findViewById(R.id.secondaryId);
                primaryId.setText(user.username);
                secondaryId.setVisibility(View.GONE);

                // The avatar is shown only for a non-empty URL starting with "http", which also
                // covers https URLs. Otherwise the avatar view keeps its current visibility.
                if (user.profilePicUrl != null && user.profilePicUrl.length() > 0) {
                    if (user.profilePicUrl.startsWith("http") ||
                        user.profilePicUrl.startsWith("https")) {
                        NetworkImageView avatar = (NetworkImageView) getParentView().
                                findViewById(R.id.avatar);
                        avatar.setVisibility(View.VISIBLE);
                        avatar.setImageUrl(user.profilePicUrl, getApp().getImageLoader());
                    }
                }

                if (this.mUser == null) {
                    this.mUser = user;
                }
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    /**
     * super.setViews runs first; sections are then added in the order listed. The signed-out path
     * has no user details, auth stream or users section, so those fields stay as they were.
     */
    @Override
    public void setViews() {
        super.setViews();
        if (!isAuthenticated()) {
            setHeader1Visibility(false);
            addView(getLoginView());
            addView(getCategoryView());
            addView(getPhotosView());
        } else {
            setHeader1Visibility(true);
            setUserDetails();

            // /////////////////////////////////////////
            // User Authentication Stream Section
            // ////////////////////////////////////////
            addView(getAuthView());

            addView(getCategoryView());
            addView(getUsersView());
            addView(getPhotosView());
        }
    }

    /**
     * Sets the action bar to this source's title and icon.
     */
    @Override
    public void updateActionBar() {
        getDfActivity().updateActionBar(R.string.fivehundredpx, null,
                R.drawable.ic_social_fivehundredpx);
    }

    /**
     * Static, with weak references, so a pending user lookup does not keep the fragment or list
     * alive. If either has been collected, onSuccess does nothing.
     */
    protected static class AddUserHandler implements UserListener {
        protected WeakReference<FiveHundredPxFragment> mParent;
        protected WeakReference<ListView> mListView;

        public AddUserHandler(FiveHundredPxFragment parent, ListView lvStreams) {
            mParent = new WeakReference<FiveHundredPxFragment>(parent);
            mListView = new WeakReference<ListView>(lvStreams);
        }

        @Override
        public void onFailure(int statusCode, String responseMessage, Exception exception) {
            ExceptionLogger.log(exception);
        }

        @Override
        public void onSuccess(final User u) {
            final FiveHundredPxFragment parent = mParent.get();
            final ListView lvStreams = mListView.get();
            if ((parent != null) && (lvStreams != null)) {
                try {
                    JSONObject object = FiveHundredPxUserPhotos.getJson(u.username,
                            u.profilePicUrl);
                    final Photostream stream = PhotostreamFactory.createPhotostream(
                            parent.getApp(), object);

                    parent.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Follows the same add sequence as the other sections, reassigning the
                            // parent's mUserStreams because addAndSort returns the list to keep.
                            parent.addActivateStream(stream);
                            parent.mUserStreams = parent.addAndSort(parent.mUserStreams,
                                    parent.getStreamWrapper(stream, false, true));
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
