/*
 * Lets the user pick one person or blog from a single photo service, chosen by mSource, and hands
 * that choice to a listener. onCreateDialog builds the view and the find button. Tapping find
 * either searches the service (Instagram, Twitter, 500px or Google+) or, for Tumblr and Flickr,
 * wraps the typed name and returns it at once. Search callbacks post to mHandler, convert results
 * to User objects appended to mUserList, and show them through setUserAdapter, which installs
 * EndlessScrollListener while mCanLoad says more pages exist. Tapping a row runs a per-service
 * photo request for that user, and finish then delivers the user and closes the dialog. The single
 * mProgressDialog is shown by searches and row taps and is dismissed by their callbacks.
 */
package dorrarix.dayframe.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.UserListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.fivehundredpx.FiveHundredPxPhotos;
import dorrarix.photos.fivehundredpx.callback.PhotoListener;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxPhoto;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxUser;
import dorrarix.photos.flickr.model.FlickrContact;
import dorrarix.photos.flickr.model.FlickrUser;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.photos.googleplus.callback.UsersListener;
import dorrarix.photos.googleplus.model.GooglePlusPhoto;
import dorrarix.photos.googleplus.model.GooglePlusUser;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.photos.instagram.model.InstagramPhoto;
import dorrarix.photos.instagram.model.InstagramUser;
import dorrarix.photos.model.User;
import dorrarix.photos.tumblr.model.TumblrBlogs;
import dorrarix.photos.twitter.model.TwitterPhoto;
import dorrarix.photos.twitter.model.TwitterUser;
import dorrarix.ui.ListFilterAdapter;
import dorrarix.ui.RoundedNetworkImageView;
import dorrarix.ui.dialog.BaseDialogFragment;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment whose list items are of type T; the code casts User, TumblrBlogs and
 * FlickrContact objects to T unchecked, so callers must choose T to match the source they pass.
 */
public class AddUserDialogFragment<T> extends BaseDialogFragment {


    /**
     * Static, so it is shared by every instance; true means the last page was full or carried a
     * next-page token, and further pages may be requested.
     */
    public static boolean mCanLoad;
    /**
     * Page size for user searches, set to 20 in onCreateDialog; a Twitter or 500px page shorter
     * than this ends paging.
     */
    protected int mResult;
    protected ListView mListViewUsers;
    protected EditText mUserNameText;
    protected ImageView mButtonFind;
    protected UserAdapter mAdapter;
    protected PhotoApp mApp;
    protected PhotoSource mSource;
    protected List<T> mUserList;
    protected ProgressDialog mProgressDialog;
    protected String mTitle;
    /**
     * Page number for Twitter and 500px paging; it is reset to 1 by each new search and
     * pre-incremented by EndlessScrollListener.
     */
    protected int mNextLoadPageNo;
    /**
     * Google+ continuation token, taken from the first user of the last page; null or empty stops
     * paging.
     */
    protected String mNextPageToken;
    /**
     * For Twitter this holds the URL-encoded search text; the Instagram, Google+ and 500px paths
     * overwrite it with the raw text from mUserNameText.
     */
    protected String mUserName;
    protected DialogSingleItemSelectionListener<T> mDialogListener;
    protected DialogMultipleItemSelectionListener<T> mMultipleSelectionListener;
    /**
     * Passed to UserAdapter as its streamId argument.
     */
    protected String mKey;
    /**
     * Created in onCreateDialog on the thread that builds the dialog; result callbacks post
     * through it so list and adapter changes run on that thread.
     */
    protected Handler mHandler;
    public ContextThemeWrapper ctw;
    protected UserListener mUserListener;

    /**
     * Used when the caller supplies a ready list (for example a Facebook list) and wants the
     * chosen item back as T through DialogSingleItemSelectionListener.
     */
    public AddUserDialogFragment(PhotoApp app, PhotoSource source, String key, DialogSingleItemSelectionListener<T> listener, List<T> userList) {
        mApp = app;
        mSource = source;
        mUserList = userList;
        mDialogListener = listener;
        mKey = key;
    }

    /**
     * Starts with an empty list to be filled by a search; the chosen User goes to
     * listener.onSuccess.
     */
    public AddUserDialogFragment(PhotoApp app, PhotoSource source, String key, UserListener listener) {
        mApp = app;
        mSource = source;
        mUserListener = listener;
        mKey = key;
    }

    /**
     * Like the previous constructor, but it shows userList first, with paging off, until a search
     * replaces it.
     */
    public AddUserDialogFragment(PhotoApp app, PhotoSource source, String key, UserListener listener, List<T> userList) {
        mApp = app;
        mSource = source;
        mUserListener = listener;
        mUserList = userList;
        mKey = key;
    }

    /**
     * Used by the framework to re-create the dialog; without its source and listener it closes at
     * once.
     */
    public AddUserDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSource == null) {
            dismiss();
        }
    }

    /**
     * Must run before any process or load method, since they all call show or dismiss on
     * mProgressDialog; onCreateDialog calls it after wiring the views.
     */
    private void initDialog() {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.AppBaseTheme);
        mProgressDialog = new ProgressDialog(wrapper);
        mProgressDialog.setTitle(null);
        mProgressDialog.setMessage(getActivity().getString(R.string.getting_users));
    }

    /**
     * Receives the single chosen item; finish and the row click call it only when no UserListener
     * was given.
     */
    public interface DialogSingleItemSelectionListener<T> {

        public void onClick(final T source);

    }

    public interface DialogMultipleItemSelectionListener<T> {

        public void onClick(final List<T> mSelectedSources);

    }

    protected void hideFindButton() {

        mButtonFind.setVisibility(View.GONE);
    }

    protected void setEditTextHint(String label) {

        mUserNameText.setHint(label);
    }

    /**
     * Used for Tumblr and Flickr, where the button adds the typed name directly instead of
     * searching.
     */
    protected void setAddButtonResource() {

        mButtonFind.setImageResource(R.drawable.ic_menu_light_new);
    }

    /**
     * Builds the dialog, resets the paging state, adapts the controls to mSource and wires the
     * find button; mSource must be non-null here.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A title set through setTitle before the dialog is shown takes precedence over the
        // default.
        if (mTitle == null) {

            mTitle = getString(R.string.add_user);
        }

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_user, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view).setTitle(mTitle).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dismiss();
            }

        });

        mHandler = new Handler();
        mUserNameText = (EditText) view.findViewById(R.id.txtUsername);
        mButtonFind = (ImageView) view.findViewById(R.id.btnFind);
        mListViewUsers = (ListView) view.findViewById(R.id.list);
        // Each new dialog starts on page 1 with a page size of 20 and paging allowed.
        mNextLoadPageNo = 1;
        mResult = 20;
        mCanLoad = true;
        ctw = new ContextThemeWrapper(getActivity(), R.style.AppBaseTheme);

        // A caller-supplied list is shown at once with loading off and no scroll listener, and it
        // is filtered by typed text; otherwise the adapter is created later by setUserAdapter.
        if (mUserList == null) {

            mUserList = new ArrayList<T>();
        } else {

            mAdapter = new UserAdapter(getActivity(), R.layout.list_item_user, mUserList, mKey, false);
            L.d("adapter size - mAdapter.getCount(): %d", mAdapter.getCount());
            mListViewUsers.setAdapter(mAdapter);
            mListViewUsers.setOnScrollListener(null);
            mListViewUsers.setTextFilterEnabled(true);
        }

        // Facebook only picks from the supplied list, so the find button is hidden; Tumblr and
        // Flickr turn the button into an add action.
        if (mSource.equals(PhotoSource.Facebook)) {

            hideFindButton();

        } else if (mSource.equals(PhotoSource.Tumblr)) {

            setEditTextHint(getActivity().getString(R.string.hint_enter_tumblog));
            setAddButtonResource();

        } else if (mSource.equals(PhotoSource.Flickr)) {

            setAddButtonResource();
        }

        mButtonFind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String srcName = mUserNameText.getText().toString();

                // An empty name shows a toast and reopens the keyboard instead of sending a
                // request.
                if (TextUtils.isEmpty(srcName)) {

                    Util.makeToast(getActivity(), getString(R.string.msg_enter_username), 0);
                    Util.showVirtualKeyboard(getActivity(), mUserNameText);

                } else {

                    Util.hideVirtualKeyboard(getActivity(), mUserNameText);

                    mUserName = srcName;
                    try {

                        // For example, "john doe" becomes "john+doe"; if UTF-8 were rejected,
                        // mUserName would keep the raw text.
                        mUserName = URLEncoder.encode(mUserName.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {

                        ExceptionLogger.log(e);
                        e.printStackTrace();
                    }

                    // Clearing matters because the convert methods append to mUserList; without it
                    // a new search would show the old results above the new ones.
                    mUserList.clear();
                    mListViewUsers.scrollTo(0, 0);

                    if (mSource.equals(PhotoSource.Instagram)) {

                        processInstagramUsers();
                    } else if (mSource.equals(PhotoSource.Twitter)) {

                        processTwitterUsers();
                    } else if (mSource.equals(PhotoSource.FiveHundredPx)) {

                        processFivehundredPxUsers();
                    } else if (mSource.equals(PhotoSource.GooglePlus)) {

                        processGplusUsers();
                    } else if (mSource.equals(PhotoSource.Tumblr)) {

                        // Tumblr and Flickr need no search; the typed text itself becomes the blog
                        // name or Flickr username and is returned as T.
                        if (mDialogListener != null) {

                            TumblrBlogs source = new TumblrBlogs();
                            source.name = mUserNameText.getText().toString();
                            mDialogListener.onClick((T) source);
                        }

                        // The dialog closes even when no DialogSingleItemSelectionListener was
                        // set, so the name is then dropped.
                        dismiss();
                    } else if (mSource.equals(PhotoSource.Flickr)) {

                        if (mDialogListener != null) {

                            FlickrContact source = new FlickrContact();
                            source.username = mUserNameText.getText().toString();
                            mDialogListener.onClick((T) source);
                        }
                        dismiss();
                    } else {

                        Util.makeToast(getActivity(), R.string.error_proccessing_request, 0);
                    }

                    L.d("Stream id is: %s", mSource);
                }
            }
        });

        // Creates the progress dialog last, which works because every request starts only after a
        // button click.
        initDialog();

        return createCancellableDialog(builder);
    }

    /**
     * Appends to mUserList and returns that same list, so after several pages the adapter receives
     * the full accumulated list, not just the new page.
     */
    protected List<T> convertPhotoFeedGooglePlus(List<GooglePlusUser> users) {

        for (GooglePlusUser user : users) {

            mUserList.add((T) new User(user));
        }

        return mUserList;
    }

    public List<T> convertPhotoFeedInstagram(List<InstagramUser> users) {

        for (InstagramUser user : users) {

            mUserList.add((T) new User(user));
        }

        return mUserList;
    }

    protected List<T> convertPhotoFeedTwitter(List<TwitterUser> users) {

        for (TwitterUser user : users) {

            mUserList.add((T) new User(user));
        }

        return mUserList;
    }

    protected List<T> convertPhotoFeedFivehundredPx(List<FiveHundredPxUser> users) {

        for (FiveHundredPxUser user : users) {

            mUserList.add((T) new User(user));
        }

        return mUserList;
    }

    /**
     * Starts a fresh Twitter search at page 1 with the progress dialog showing; later pages come
     * from EndlessScrollListener.
     */
    public void processTwitterUsers() {

        mNextLoadPageNo = 1;

        mProgressDialog.setMessage(getActivity().getString(R.string.getting_users));
        mProgressDialog.show();

        loadMoreTwitterUsers(mNextLoadPageNo);
    }

    /**
     * Same as the Twitter flow: page 1 with progress shown, later pages through the scroll
     * listener.
     */
    public void processFivehundredPxUsers() {

        mNextLoadPageNo = 1;

        mProgressDialog.setMessage(getActivity().getString(R.string.getting_users));
        mProgressDialog.show();

        loadMoreFivehundredPxUsers(mNextLoadPageNo);
    }

    /**
     * Google+ paging uses a token instead of a page number, so mNextLoadPageNo is not reset here.
     */
    public void processGplusUsers() {

        mProgressDialog.setMessage(getActivity().getString(R.string.getting_users));
        mProgressDialog.show();

        GooglePlusPhotos gPlus = PhotoAPIManager.getInstance(mApp).getGooglePlus();
        mUserName = mUserNameText.getText().toString();

        gPlus.getUsers(getActivity(), mResult, new UsersListener() {

            @Override
            public void onFailure(int errorCode, String errorLabel, Exception e) {

                L.d();

                Util.makeToast(getActivity(), R.string.error_proccessing_request, 0);
                mProgressDialog.dismiss();

                ExceptionLogger.log(e);
            }

            @Override
            public void onSuccess(final List<GooglePlusUser> userList) {

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        // If the progress dialog is no longer showing, the result is ignored and
                        // nothing is added to the list.
                        if (mProgressDialog.isShowing()) {

                            L.d("User list - userList.size(): %d", userList.size());

                            if (userList.size() > 0) {

                                // The token is read only from the first user of the page; an empty
                                // page clears it, which turns paging off below.
                                mNextPageToken = userList.get(0).nextPageToken;
                            } else {

                                mNextPageToken = null;
                            }

                            List<T> users = convertPhotoFeedGooglePlus(userList);
                            L.d("User's list convertPhotoFeedGooglePlus - users.size(): %d", users.size());

                            // For example, a token "abc" sets mCanLoad true and installs the
                            // scroll listener; null or "" sets it false.
                            if (!TextUtils.isEmpty(mNextPageToken)) {

                                mCanLoad = true;
                            } else {

                                mCanLoad = false;
                            }

                            setUserAdapter(users);
                        }
                    }
                });
            }
        }, mUserName);
    }

    /**
     * Instagram search returns one page only; the request passes a fixed token string when the app
     * is not signed in to Instagram.
     */
    public void processInstagramUsers() {

        mProgressDialog.setMessage(getActivity().getString(R.string.getting_users));
        mProgressDialog.show();

        InstagramPhotos instagram = PhotoAPIManager.getInstance(mApp).getInstagram();
        mUserName = mUserNameText.getText().toString();

        dorrarix.photos.instagram.callback.UsersListener listener = new dorrarix.photos.instagram.callback.UsersListener() {

            @Override
            public void onFailure(int errorCode, String errorLabel, Exception e) {

                Util.makeToast(getActivity(), R.string.error_proccessing_request, 0);
                mProgressDialog.dismiss();
            }

            @Override
            public void onSuccess(final List<InstagramUser> userList) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (mProgressDialog.isShowing()) {

                            L.d("User list - userList.size(): %d", userList.size());
                            List<T> users = convertPhotoFeedInstagram(userList);
                            // Always false here, so no scroll listener is installed and no further
                            // pages are requested for Instagram.
                            mCanLoad = false;
                            setUserAdapter(users);
                        }
                    }
                });
            }
        };

        if (Photostream.isAuthenticated(PhotoSource.Instagram, mApp)) {

            instagram.searchUser(getActivity(), mUserName, listener);
        } else {

            instagram.searchUser(getActivity(), mUserName, listener, "YOUR_INSTAGRAM_ACCESS_TOKEN");
        }
    }

    /**
     * Called with page 1 by processFivehundredPxUsers and with later pages by the scroll listener;
     * results append to mUserList.
     */
    public void loadMoreFivehundredPxUsers(int startPage) {

        FiveHundredPxPhotos fiveHundredPx = PhotoAPIManager.getInstance(mApp).getFiveHundredPx();
        mUserName = mUserNameText.getText().toString();

        fiveHundredPx.getUsers(getActivity(), mUserName, new dorrarix.photos.fivehundredpx.callback.UserListener() {

            @Override
            public void onFailure(int errorCode, String errorLabel, Exception e) {

                Util.makeToast(getActivity(), R.string.error_proccessing_request, 0);
                mProgressDialog.dismiss();

                ExceptionLogger.log(e);
            }

            @Override
            public void onSuccess(List<FiveHundredPxUser> userList) {

                L.d("userList.size(): %d", userList.size());
                final List<FiveHundredPxUser> copyList = userList;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        L.d("userList.size(): %d", copyList.size());
                        // For example, a page of 20 keeps paging on and the next scroll requests
                        // page 2; a page of 13 turns it off.
                        if (copyList.size() < mResult) {

                            mCanLoad = false;
                        } else {

                            mCanLoad = true;
                        }
                        List<T> users = convertPhotoFeedFivehundredPx(copyList);
                        L.d("User's list convertPhotoFeedFivehundredpx - users.size(): %d", users.size());
                        setUserAdapter(users);
                    }

                });
            }
        }, startPage, mResult);
    }

    /**
     * Requests the next page when the user scrolls to within five rows of the end, unless the
     * adapter is filtering; a new instance is installed after each page while mCanLoad is true.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 5;
        /**
         * Item count seen when the last load finished; a larger totalItemCount shows the pending
         * page has arrived.
         */
        private int previousTotal = 0;
        private boolean loading = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // loading starts true, so the first onScroll with any items clears it and records the
            // count before a request can fire.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // For example, with 20 items and 8 visible, a request fires once firstVisibleItem
            // reaches 7, since 20 - 8 = 12 <= 7 + 5.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && !mAdapter.isFiltering()) {
                // near the end of the list: request the next page
                loading = true;
                mAdapter.setLoading(true);
                L.d("mSource: %s", mSource);
                // Only Twitter, 500px and Google+ page; any other source just sets loading to true
                // and requests nothing.
                if (mSource.equals(PhotoSource.Twitter)) {

                    loadMoreTwitterUsers(++mNextLoadPageNo);
                } else if (mSource.equals(PhotoSource.FiveHundredPx)) {

                    loadMoreFivehundredPxUsers(++mNextLoadPageNo);
                } else if (mSource.equals(PhotoSource.GooglePlus)) {

                    loadMoreGplusUsers();
                }
            }
        }

    }

    /**
     * Searches with mUserName, which holds the URL-encoded text from the find button, and the
     * given page number.
     */
    public void loadMoreTwitterUsers(int startPage) {

        PhotoAPIManager.getInstance(mApp).getTwitter().searchUser(getActivity(), mUserName, new dorrarix.photos.twitter.callback.UsersListener() {

            @Override
            public void onFailure(int errorCode, String errorLabel, Exception e) {

                Util.makeToast(getActivity(), R.string.error_proccessing_request, 0);
                mProgressDialog.dismiss();

                ExceptionLogger.log(e);
            }

            @Override
            public void onSuccess(final List<TwitterUser> userList) {

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        // The same page-size rule as 500px: fewer than mResult users means the
                        // last page was reached.
                        if (userList.size() < mResult) {

                            mCanLoad = false;
                        } else {

                            mCanLoad = true;
                        }
                        List<T> users = convertPhotoFeedTwitter(userList);
                        setUserAdapter(users);
                    }
                });
            }

        }, startPage);
    }

    /**
     * Requests the page after mNextPageToken; the result updates the token, so each call continues
     * where the last one stopped.
     */
    public void loadMoreGplusUsers() {

        L.d("mNextPageToken: %s", mNextPageToken);

        GooglePlusPhotos gPlus = PhotoAPIManager.getInstance(mApp).getGooglePlus();
        mUserName = mUserNameText.getText().toString();

        gPlus.getUsers(getActivity(), mResult, mNextPageToken, new UsersListener() {

            @Override
            public void onFailure(int errorCode, String errorLabel, Exception e) {

                // Load-more requests show no progress dialog, so a failure here is only logged and
                // the list stays as it was.
                L.d();
                ExceptionLogger.log(e);
            }

            @Override
            public void onSuccess(final List<GooglePlusUser> userList) {

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        L.d("User list - userList.size(): %d", userList.size());

                        if (userList.size() > 0) {

                            mNextPageToken = userList.get(0).nextPageToken;
                        } else {

                            mNextPageToken = null;
                        }

                        List<T> users = convertPhotoFeedGooglePlus(userList);
                        L.d("User's list convertPhotoFeedGooglePlus - users.size(): %d", users.size());

                        if (!TextUtils.isEmpty(mNextPageToken)) {

                            mCanLoad = true;
                        } else {

                            mCanLoad = false;
                        }

                        setUserAdapter(users);
                    }
                });

            }

        }, mUserName);
    }

    /**
     * The single place where results reach the screen; it also decides whether paging continues
     * and closes the progress dialog.
     */
    protected void setUserAdapter(List<T> list) {

        // The first page creates the adapter with the current mCanLoad; later pages swap in the
        // list and refresh the loading flag.
        if (mAdapter == null) {

            mAdapter = new UserAdapter(getActivity(), R.layout.list_item_user, list, mKey, mCanLoad);
            mListViewUsers.setAdapter(mAdapter);
        } else {

            mAdapter.setUserList(list);
            mAdapter.setLoading(mCanLoad);
            mAdapter.notifyDataSetChanged();
        }

        L.d("adapter size - mAdapter.getCount(): %d", mAdapter.getCount());
        L.d("mCanLoad: %s", mCanLoad);

        // Clearing the listener when paging is over stops further requests once the last page is
        // shown.
        if (mCanLoad) {

            mListViewUsers.setOnScrollListener(new EndlessScrollListener());
        } else {

            mListViewUsers.setOnScrollListener(null);
        }

        if (mProgressDialog.isShowing()) {

            mProgressDialog.dismiss();
        }

        // No results brings the keyboard back so the user can try another name.
        if (mAdapter.getCount() == 0) {

            Util.showVirtualKeyboard(getActivity(), mUserNameText);
        }
    }

    public void setTitle(String title) {

        mTitle = title;
    }

    /**
     * Adds per-source avatar handling and click handling on top of ListFilterAdapter, which also
     * filters rows using mUserNameText.
     */
    protected class UserAdapter extends ListFilterAdapter<T> {

        public UserAdapter(Context context, int resource, List<T> objects, String streamId, boolean canLoad) {

            super(context, resource, R.id.user, objects, streamId, mUserNameText, canLoad);
        }

        public void dissmissLoading() {

            showLoading = false;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        /**
         * Each row is built by the base class; the switch then sets showLoading and the avatar per
         * source, and the click listener starts the pick flow for that position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            L.d("position: %d, getCount(): %d", position, getCount());
            L.d("showLoading: %s, mResult: %d", showLoading, mResult);
            View v = super.getView(position, convertView, parent);

            // Facebook, Tumblr, Instagram and Flickr never page, so they clear showLoading;
            // Twitter, 500px and Google+ keep it as set by setUserAdapter.
            switch (mSource) {

                case Facebook:

                    showLoading = false;
                    setAvtarOrLoadMore(position, v);
                    break;

                case Tumblr:

                    setAvatarImg(position, v);
                    showLoading = false;

                    break;

                case Instagram:

                    showLoading = false;
                    setAvatarImg(position, v);
                    break;

                case Twitter:

                    setAvtarOrLoadMore(position, v);
                    break;

                case Flickr:

                    showLoading = false;
                    setAvtarOrLoadMore(position, v);

                    break;

                case FiveHundredPx:

                    setAvtarOrLoadMore(position, v);

                    break;

                case GooglePlus:

                    setAvtarOrLoadMore(position, v);
                    break;

                default:
                    break;
            }

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The progress dialog stays up while the photo check for the tapped user runs;
                    // each photo callback dismisses it.
                    mProgressDialog.setMessage(getActivity().getString(R.string.sorting_users));
                    mProgressDialog.show();

                    // The list can change between binding and tapping; a stale position is only
                    // logged and no item is delivered.
                    if (position >= getCount()) {

                        Crashlytics.logException(new Exception("IndexOutOfBounds - position: " + position + " getCount: " + getCount() + " in AddUserDialog$UserAdapter.onClick"));
                    } else {

                        try {

                            // For the searchable sources the item is cast to User and its photos
                            // are checked before finish delivers it.
                            if (mSource.equals(PhotoSource.Instagram)) {

                                setInstagramParams((User) getItem(position));
                            } else if (mSource.equals(PhotoSource.Twitter)) {

                                setTwitterParams((User) getItem(position));
                            } else if (mSource.equals(PhotoSource.FiveHundredPx)) {

                                setFivehundredPxParams((User) getItem(position));
                            } else if (mSource.equals(PhotoSource.GooglePlus)) {

                                setGooglePlusParams((User) getItem(position));
                            } else if (mSource.equals(PhotoSource.Facebook)) {

                                // Facebook items go straight to the UserListener as a User, or
                                // else to the single-item listener as T, without any photo check.
                                if (mUserListener != null) {

                                    mUserListener.onSuccess((User) getItem(position));
                                } else if (mDialogListener != null) {

                                    mDialogListener.onClick(getItem(position));
                                }

                                mProgressDialog.dismiss();
                                dismiss();
                            } else if (mSource.equals(PhotoSource.Facebook) || mSource.equals(PhotoSource.Tumblr) || mSource.equals(PhotoSource.Flickr)) {

                                if (mDialogListener != null) {

                                    mDialogListener.onClick(getItem(position));
                                }
                                mProgressDialog.dismiss();
                                dismiss();
                            }
                        } catch (IndexOutOfBoundsException ex) {

                            Crashlytics.log("IndexOutOfBounds - position: " + position + " getCount: " + getCount() + " in AddUserDialog$UserAdapter.onClick");
                            ExceptionLogger.log(ex);
                            ex.printStackTrace();
                        }
                    }
                }
            });

            return v;
        }

        /**
         * Shows the avatar on ordinary rows; while loading is on or the list holds at least
         * mResult items, the last row gets no avatar and load_more_layout is inflated for it.
         */
        public void setAvtarOrLoadMore(int position, View v) {

            // mUserList here resolves to the list field inherited from ListFilterAdapter, which
            // setUserList assigns, because inherited members shadow the outer field.
            if (mUserList.size() < mResult && !showLoading) {

                setAvatarImg(position, v);
            } else {

                if (position == getCount() - 1) {

                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View loadingV = inflater.inflate(R.layout.load_more_layout, null);
                } else {

                    setAvatarImg(position, v);
                }
            }
        }

        /**
         * Chooses the avatar URL by item type; any exception, for example from a bad cast or URL,
         * hides the avatar view instead of failing the row.
         */
        public void setAvatarImg(int position, View v) {

            try {

                if (getItem(position) instanceof TumblrBlogs) {

                    setAvatar(((TumblrBlogs) getItem(position)).getAvatar(), v);
                    v.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
                } else if (getItem(position) instanceof FlickrContact) {

                    // Flickr icons have no stored URL, so one is built from the contact's nsid,
                    // iconserver and iconfarm, with the farm turned into a string.
                    setAvatar(FlickrUser.getUserIconUrl(((FlickrContact) getItem(position)).nsid, ((FlickrContact) getItem(position)).iconserver, ((FlickrContact) getItem(position)).iconfarm + ""), v);
                    v.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
                } else if (getItem(position) instanceof User) {

                    // Users without a picture URL keep the avatar view in whatever visibility the
                    // layout gives it.
                    if (((User) getItem(position)).profilePicUrl != null && ((User) getItem(position)).profilePicUrl.length() > 0) {

                        setAvatar(((User) getItem(position)).profilePicUrl, v);
                        v.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {

                v.findViewById(R.id.avatar).setVisibility(View.GONE);
                ExceptionLogger.log(e);
            }
        }

        /**
         * @param userList the user list to set
         */

        public void setUserList(List<T> userList) {

            // Assigns the adapter's inherited list; setUserAdapter calls notifyDataSetChanged
            // afterwards so the rows redraw.
            this.mUserList = userList;
        }
    }

    /**
     * Loads the avatar through the app's image loader; null, empty or non-HTTP values leave the
     * view unchanged.
     */
    public void setAvatar(String avatar, View v) {

        if (avatar != null && avatar.length() > 0) {

            // Any "https" URL also starts with "http", so both kinds pass.
            if (avatar.startsWith("http") || avatar.startsWith("https")) {

                RoundedNetworkImageView avatarImg = (RoundedNetworkImageView) v.findViewById(R.id.avatar);
                avatarImg.setImageUrl(avatar, mApp.getImageLoader());
            }
        }
    }

    /**
     * Fetches the user's recent feed (page 1) and finishes only if at least one photo comes back;
     * otherwise the dialog stays open so another user can be picked.
     */
    public void setInstagramParams(final User instagramUser) {

        InstagramPhotos instagram = PhotoAPIManager.getInstance(mApp).getInstagram();

        dorrarix.photos.instagram.callback.PhotoListener photoListener = new dorrarix.photos.instagram.callback.PhotoListener() {

            @Override
            public void onFailure(int errorCode, String errorLabel, Exception e) {

                mProgressDialog.dismiss();

                // Any failure here is shown as a restricted-user message, not as a general error.
                Util.makeToast(getActivity(), R.string.user_restricted, 0);
            }

            @Override
            public void onSuccess(List<InstagramPhoto> photos) {

                mProgressDialog.dismiss();
                L.d("Photo list's size - photos.size(): %d", photos.size());

                if (!photos.isEmpty() && photos.size() > 0) {

                    L.d("instagramUser.id: %s", instagramUser.id);

                    finish(instagramUser);
                } else {

                    Util.makeToast(getActivity(), R.string.no_photos, 0);
                }
            }
        };

        // The same sign-in split as the search: a fixed token string is passed when the app is not
        // signed in to Instagram.
        if (Photostream.isAuthenticated(PhotoSource.Instagram, mApp)) {

            instagram.getUsersRecentFeed((Context) mApp, instagramUser.id, photoListener, 1);
        } else {

            instagram.getUsersRecentFeed((Context) mApp, instagramUser.id, "YOUR_INSTAGRAM_ACCESS_TOKEN", 1, photoListener);
        }
    }

    /**
     * Requests photos for the user's username and finishes only when the list is non-empty.
     */
    public void setFivehundredPxParams(final User fivehundredPxUser) {

        FiveHundredPxPhotos fiveHundredPx = PhotoAPIManager.getInstance(mApp).getFiveHundredPx();

        PhotoListener photoListener = new PhotoListener() {

            @Override
            public void onSuccess(List<FiveHundredPxPhoto> photos) {

                mProgressDialog.dismiss();

                if (!photos.isEmpty() && photos.size() > 0) {

                    finish(fivehundredPxUser);
                } else {

                    Util.makeToast(getActivity(), R.string.no_photos, 0);
                }

                L.d("Photo list's size - photos.size(): %d", photos.size());
            }

            @Override
            public void onFailure(int errorCode, String errorLabel, Exception e) {

                mProgressDialog.dismiss();

                Util.makeToast(getActivity(), R.string.error_proccessing_request, 0);

                ExceptionLogger.log(e);
            }
        };

        fiveHundredPx.getUsersPhotos((Context) mApp, 5, photoListener, fivehundredPxUser.username);
    }

    /**
     * Requests up to 20 home feed photos for the user's id and finishes only when the list is
     * non-empty.
     */
    public void setGooglePlusParams(final User gPlusUser) {

        GooglePlusPhotos gPlus = PhotoAPIManager.getInstance(mApp).getGooglePlus();

        dorrarix.photos.googleplus.callback.PhotoListener listener = new dorrarix.photos.googleplus.callback.PhotoListener() {

            @Override
            public void onFailure(int errorCode, String errorLabel, Exception e) {

                mProgressDialog.dismiss();
                L.d();
                Util.makeToast(getActivity(), R.string.error_proccessing_request, 0);

                ExceptionLogger.log(e);
            }

            @Override
            public void onSuccess(List<GooglePlusPhoto> photoList) {

                mProgressDialog.dismiss();
                L.d("Photo list - photoList.size(): %d", photoList.size());

                if (!photoList.isEmpty() && photoList.size() > 0) {

                    finish(gPlusUser);
                } else {

                    Util.makeToast(getActivity(), R.string.no_photos, 0);
                }

                L.d("Photo list's size - photoList.size(): %d", photoList.size());
            }
        };

        gPlus.getHomeFeedPhotos(getActivity(), 20, listener, gPlusUser.id);
    }

    /**
     * Unlike the other sources, any successful timeline response finishes, even when the photo
     * list is empty.
     */
    public void setTwitterParams(final User twitterUser) {

        dorrarix.photos.twitter.callback.PhotoListener photoListener = new dorrarix.photos.twitter.callback.PhotoListener() {

            @Override
            public void onSuccess(List<TwitterPhoto> photoList) {

                mProgressDialog.dismiss();
                L.d("photolist size of twitter - photoList.size(): %d", photoList.size());

                finish(twitterUser);
            }

            @Override
            public void onFailure(int errorCode, String errorLabel, Exception e) {

                mProgressDialog.dismiss();

                Util.makeToast(getActivity(), R.string.user_restricted, 0);

                ExceptionLogger.log(e);
            }
        };

        // Passes the user's id and screen name with two arguments of 1.
        PhotoAPIManager.getInstance(mApp).getTwitter().getUserTimeLine((Context) mApp, twitterUser.id, twitterUser.screenName, 1, 1, photoListener);
    }

    /**
     * Delivers through mUserListener, or else through mDialogListener, and then dismisses.
     */
    public void finish(User user) {

        // A null user does nothing; when neither listener is set the dialog also stays open.
        if (user != null) {

            if (mUserListener != null) {

                mUserListener.onSuccess(user);
                dismiss();
            } else if (mDialogListener != null) {

                mDialogListener.onClick((T) user);
                dismiss();
            }
        }
    }
}
