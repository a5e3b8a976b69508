/*
 * Lists the photostreams of one photo source, lets the user check each into the photostreams
 * playlist, and offers per-stream and per-album menus, sign-out, progress and playlist dialogs.
 * onActivityCreated resolves the playlist manager, the photostreams playlist and a preference
 * store before any row is bound. onResume and every sign-in outcome then rebuild the screen with
 * clearViews followed by setViews, which puts a header into mRootView and wires its sign-out
 * caret. PhotostreamAdapter binds StreamWrapper rows whose checkbox, title and caret call back
 * into the fragment's selection, gallery and menu methods. Dialogs are posted to the UI thread,
 * and one shared progress dialog field is replaced on each show.
 */
package dorrarix.dayframe.fragments.photosources;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreDetailFragment;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.dialogs.AddToPlaylistDialogFragment;
import dorrarix.dayframe.dialogs.ChecklistBaseDialogFragment;
import dorrarix.dayframe.dialogs.ChecklistDialogFragment;
import dorrarix.dayframe.dialogs.PlaylistSettingDialog;
import dorrarix.dayframe.dialogs.SelectPlaylistDialogFragment;
import dorrarix.dayframe.fragments.GalleryFragment;
import dorrarix.dayframe.fragments.PhotoSourceFragment;
import dorrarix.dayframe.fragments.PlaylistFragment;
import dorrarix.dayframe.managers.PhotosCacheManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.ui.dialog.InputDialogFragment;
import dorrarix.util.DataStore;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Used as abstract base class for all photo source group fragment.
 * 
 */
public abstract class PhotosourceBaseFragment extends CoreDetailFragment implements PhotoSourceFragment.OnSignProcessListener {
    /**
     * Container for the header and every added row; it is null before onCreateView and after
     * onDetach, so the add and remove helpers check it first.
     */
    private LinearLayout mRootView;
    /**
     * Rebuilt by initDialog on every setViews and every showProgressDialogOnUI, so a reference to
     * an earlier instance stops matching this field.
     */
    protected ProgressDialog mProgressDialog;
    protected PlaylistManager mPlaylistManager;
    /**
     * The photostreams playlist, fetched once in onActivityCreated; adapter checkboxes read each
     * stream's membership from it.
     */
    protected Playlist mPlaylist;
    /**
     * Preference store under PREFS_NAME, created in onActivityCreated and protected so subclasses
     * can read and write it.
     */
    protected DataStore mDataStore;
    public static final String PREFS_NAME = "photostream-base-data-store";
    /**
     * Number of stream rows shown before the show-all row when an adapter starts collapsed.
     */
    private static final int SHOW_COUNT = 3;
    /**
     * When true, PhotosourceAuthListener pops the back stack after both sign-in success and
     * failure; subclasses can clear it to stay on the current screen.
     */
    protected boolean mPopFragment = true;

    /**
     * Called when the caret of a multi-choice row is tapped, in place of the per-stream menu.
     */
    public static interface MultiChoiceListener {
        public void onClick(StreamWrapper sw);
    }

    /**
     * Told after the user confirms a delete and removeStream has already dropped the stream from
     * playlists, cache and the inactive list.
     */
    public static interface RemoveStreamListener {
        public void onRemove(StreamWrapper sw);
    }

    /**
     * Told after a collapsed adapter expands to its full list.
     */
    public static interface ShowAllListener {
        public void onShowAll();
    }

    /**
     * Holds the fragment only weakly, so a pending authorization does not keep a closed fragment
     * alive; both callbacks do nothing once the fragment is gone or has no activity.
     */
    public static class PhotosourceAuthListener implements AuthorizeListener {
        protected WeakReference<PhotosourceBaseFragment> mmParent;

        public PhotosourceAuthListener(PhotosourceBaseFragment parent) {
            mmParent = new WeakReference<PhotosourceBaseFragment>(parent);
        }

        @Override
        public void onSuccess(boolean requestMade) {
            final PhotosourceBaseFragment parent = mmParent.get();
            if (parent != null && parent.getActivity() != null) {
                // The view rebuild is posted to the UI thread because it touches views; the
                // analytics call below runs at once on the calling thread, possibly before this
                // runnable.
                parent.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clear then set rebuilds the screen for the signed-in state, the
                        // authCompleted hook runs once the new views exist, and the pop comes
                        // last.
                        parent.clearViews();
                        parent.setViews();
                        parent.authCompleted();
                        if (parent.mPopFragment) {
                            parent.popFragment();
                        }
                    }
                });

                DayframeAnalyticsUtil.logSignedIn(parent.getPhotosource().getCode());
            }
        }

        @Override
        public void onFailure(int errorCode, String message, Exception ex) {
            // Failure does not rebuild the views; it only pops the back stack when allowed and
            // logs the exception.
            PhotosourceBaseFragment parent = mmParent.get();
            if (parent != null && parent.getActivity() != null) {
                if (parent.mPopFragment) {
                    parent.popFragment();
                }
                ExceptionLogger.log(ex);
            }
        }
    }

    /**
     * Pairs a photostream with row flags: isMultiChoice gives the row an expand icon and routes
     * caret taps to the MultiChoiceListener, and isRemovable feeds the delete entry of the stream
     * menus.
     */
    public static class StreamWrapper {
        public Photostream stream;
        public boolean isMultiChoice;
        public boolean isRemovable;

        public StreamWrapper(Photostream stream, boolean isMultiChoice, boolean isRemovable) {
            this.stream = stream;
            this.isMultiChoice = isMultiChoice;
            this.isRemovable = isRemovable;
        }

        /**
         * Unwraps in list order; the fragment's getStreamsFromStreamWrapper does the same but also
         * accepts null.
         */
        public static List<Photostream> getStreams(List<StreamWrapper> sws) {
            List<Photostream> streams = new ArrayList<Photostream>();

            for (StreamWrapper sw : sws) {
                streams.add(sw.stream);
            }

            return streams;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by stream key alone, so contains() in addAndSort treats two wrappers of
            // the same stream with different flags as duplicates.
            return ((StreamWrapper) o).stream.getKey().equals(this.stream.getKey());
        }
    }

    /**
     * Inner class so row handlers reach the fragment's playlist manager, activity and menu
     * helpers. In collapsed mode it reports SHOW_COUNT + 1 rows and turns the last one into a
     * show-all link.
     */
    public class PhotostreamAdapter extends BaseAdapter {
        /**
         * Row count while collapsed, 3 + 1 = 4; the show-all link sits at index SHOW_COUNT, that
         * is row 3, after stream rows 0 to 2.
         */
        public static final int SHOW_ALL_POSITION = SHOW_COUNT + 1;
        protected List<StreamWrapper> mmItems;
        protected Context mmCtx;
        protected int mmLayout;
        protected RemoveStreamListener mmRemoveLisener;
        protected MultiChoiceListener mmMultiChoiceListener;
        protected boolean mmShowAllTag;
        protected ShowAllListener mmShowAllListener;

        public PhotostreamAdapter(Context context, int layout, List<StreamWrapper> items) {
            this(context, layout, items, null, null);
        }

        public PhotostreamAdapter(Context context, int layout, List<StreamWrapper> items, RemoveStreamListener removeListener) {
            this(context, layout, items, removeListener, null);
        }

        public PhotostreamAdapter(Context context, int layout, List<StreamWrapper> items, RemoveStreamListener removeListener,
                MultiChoiceListener multiChoiceLisener) {
            this(context, layout, items, removeListener, multiChoiceLisener, false, null);
        }

        /**
         * The shorter constructors pass null listeners and showAllTag false, so only this one can
         * create a collapsed list.
         */
        public PhotostreamAdapter(Context context, int layout, List<StreamWrapper> items, RemoveStreamListener removeListener,
                MultiChoiceListener multiChoiceLisener, boolean showAllTag, ShowAllListener showAllListener) {
            mmCtx = context;
            mmLayout = layout;
            mmItems = items;
            mmRemoveLisener = removeListener;
            mmMultiChoiceListener = multiChoiceLisener;
            mmShowAllTag = showAllTag;
            mmShowAllListener = showAllListener;
        }

        @Override
        public int getCount() {
            // Example: collapsed with 10 items gives 4 rows, rows 0 to 2 being streams and row 3
            // the link; after expanding, all 10 are reported.
            return isShowAllTag() ? SHOW_ALL_POSITION : mmItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions map straight into mmItems, the show-all index included.
            return mmItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows can only be told apart by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View currView;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mmCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                currView = inflater.inflate(mmLayout, null);
            } else {
                currView = convertView;
            }

            // A null or empty list only logs an error and returns the row without binding
            // anything.
            if (mmItems == null || mmItems.size() == 0) {
                L.e("mmItems == null || mmItems.size() == 0");
            } else {
                final StreamWrapper sw = mmItems.get(position);
                final CheckBox chkBx = (CheckBox) currView.findViewById(R.id.selectStream);
                final TextView title = (TextView) currView.findViewById(R.id.text);
                final ImageButton listCarot = (ImageButton) currView.findViewById(R.id.listCarot);

                // clear previously set OnClickListener() from View Holder
                chkBx.setOnCheckedChangeListener(null);
                listCarot.setOnClickListener(null);

                // Index SHOW_COUNT becomes the show-all link only while the list is collapsed;
                // once expanded the same index binds a stream.
                if (isShowAllTag() && position == SHOW_COUNT) {
                    title.setText(R.string.show_all);

                    // getResources throws on a detached fragment, so the blue link colour is set
                    // only while the fragment is added.
                    if (isAdded()) {
                        title.setTextColor(getResources().getColor(R.color.bright_blue));
                    }
                    title.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Clearing the flag makes getCount return the full size,
                            // notifyDataSetChanged redraws the list, and only then is the listener
                            // told.
                            mmShowAllTag = false;
                            notifyDataSetChanged();

                            if (mmShowAllListener != null) {
                                mmShowAllListener.onShowAll();
                            }
                        }

                    });

                    // A recycled stream row may still be checked or show its caret, so the link
                    // row hides the checkbox, unchecks it and removes the caret.
                    chkBx.setVisibility(View.INVISIBLE);
                    chkBx.setChecked(false);

                    listCarot.setVisibility(View.GONE);

                } else {
                    title.setText(sw.stream.getNameResource(mmCtx));
                    // Reset explicitly because a recycled show-all row keeps its blue text.
                    title.setTextColor(Color.parseColor("#111111"));
                    // Tapping a stream title makes it the manager's current stream and opens a
                    // gallery fragment for it.
                    title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPlaylistManager.setStream(sw.stream);

                            GalleryFragment gf = getDfActivity().createGalleryFragment(sw.stream, false);
                            getDfActivity().setGalleryFragment(gf, false);
                        }
                    });

                    chkBx.setVisibility(View.VISIBLE);
                    // The state is set after the old listener was cleared and before the new one
                    // is attached, so binding the checkbox never calls handleSelection and
                    // activates or deactivates the stream.
                    chkBx.setChecked(mPlaylist.hasPhotostream(getDfActivity(), sw.stream));

                    chkBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            handleSelection(chkBx, isChecked, sw.stream);
                        }

                    });

                    // Only multi-choice rows have their caret icon changed here.
                    if (sw.isMultiChoice) {
                        listCarot.setImageResource(R.drawable.ic_content_expand);
                    }

                    listCarot.setVisibility(View.VISIBLE);
                    listCarot.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Regular rows open the per-stream menu: a popup menu from Honeycomb
                            // (API 11) up, a list dialog below it.
                            if (!sw.isMultiChoice) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    showMenuPopup(mmCtx, v, sw, mmRemoveLisener);
                                } else {
                                    showMenuDialog(mmCtx, v, sw, mmRemoveLisener);
                                }
                            } else {
                                if (mmMultiChoiceListener != null) {
                                    mmMultiChoiceListener.onClick(sw);
                                }
                            }
                        }

                    });
                }
            }

            return currView;
        }

        public boolean isShowAllTag() {
            // Collapsing needs both the flag and at least SHOW_COUNT + 1 = 4 items; with 3 or
            // fewer all rows show and no link appears.
            return (mmShowAllTag && mmItems.size() >= SHOW_COUNT + 1);
        }

        /**
         * The swap and redraw are posted to the UI thread; with no activity attached the new list
         * is dropped and the old one stays.
         */
        public void setItems(final List<StreamWrapper> items) {
            if (PhotosourceBaseFragment.this.getActivity() != null) {
                // forcing update on UI thread. items may not be thread safe
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        L.d("items.size(): %d", items.size());

                        mmItems = items;
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * The flag goes to the base class; when it is false, onActivityCreated also sets up the action
     * bar.
     */
    public PhotosourceBaseFragment(boolean showAsDetailFragment) {
        super(showAsDetailFragment);
    }

    /**
     * Used for the analytics codes sent on sign-in and sign-out and for the Gallery checks in the
     * stream menus.
     */
    public abstract PhotoSource getPhotosource();

    /**
     * setViews wires the sign-out caret only when this returns true.
     */
    public abstract boolean isAuthenticated();

    /**
     * Called by the sign-out flows before the views are rebuilt, so setViews sees the signed-out
     * state.
     */
    public abstract void logout();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!mShowAsDetailFragment) {
            setActionbar();
        }

        // The manager and playlist have to be set here, before onResume rebuilds rows whose
        // checkboxes read mPlaylist.
        PhotoApp app = (PhotoApp) getActivity().getApplication();
        mPlaylistManager = PlaylistManager.getInstance(app);
        mPlaylist = mPlaylistManager.getPhotostreamsPlaylist();
        mDataStore = new SharedPrefDataStore(getActivity(), PREFS_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on each resume refreshes checkbox states after playlist changes made on other
        // screens.
        if (getActivity() != null) {
            clearViews();
            setViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; rows go into the inner sourceLayout, not into the returned
        // root.
        View view = inflater.inflate(R.layout.fragment_photo_source_list, null, false);
        mRootView = (LinearLayout) view.findViewById(R.id.sourceLayout);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach every helper that checks mRootView becomes a no-op.
        mRootView = null;
    }

    /**
     * Returns null when no activity can be reached through getFragmentActivity; the exception is
     * logged rather than thrown.
     */
    public PhotoApp getApp() {
        PhotoApp app = null;

        try {
            app = (PhotoApp) getFragmentActivity().getApplicationContext();
        } catch (Exception ex) {
            Crashlytics.log("NullPointer exception in PhotosourceBaseFragment.getApp");
            ExceptionLogger.log(ex);
        }

        return app;
    }

    @Override
    public DayFrameMenuActivity getDfActivity() {
        // Returns null when detached; callers that chain on it would then throw.
        return (DayFrameMenuActivity) getActivity();
    }

    public View getParentView() {
        return mRootView;
    }

    /**
     * Sign-in rebuilds the screen and then runs the authCompleted hook, without the back-stack pop
     * that PhotosourceAuthListener does.
     */
    public void onSignInCompleted() {
        clearViews();
        setViews();
        authCompleted();
    }

    public void onSignOutCompleted() {
        // logout runs first so the rebuild reflects the signed-out state.
        logout();
        clearViews();
        setViews();
    }

    public void onFailure() {
        clearViews();
        setViews();
    }

    /**
     * Empty hook for subclasses, run after the views are rebuilt on a successful sign-in.
     */
    public void authCompleted() {
    }

    /**
     * Gets the hosting activity, falling back to the parent fragment's activity
     */
    public Activity getFragmentActivity() {
        // A nested fragment may have no activity of its own; the parent fragment's activity is
        // used then, and null is returned when neither has one.
        Activity activity = getActivity();

        if (activity == null && this.getParentFragment() != null) {
            activity = getParentFragment().getActivity();
        }

        return activity;
    }

    /**
     * Gets LayoutInflater from system service
     * 
     * @return LayoutInflater
     */
    protected LayoutInflater getInflater() {
        // Uses getActivity directly with no parent fallback, so it needs an attached fragment.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return inflater;
    }

    protected void addView(View view) {
        if (mRootView != null) {
            mRootView.addView(view);
        }
    }

    /**
     * An out-of-range position is logged together with the position and the view is not added.
     */
    protected void addView(View view, int position) {
        try {
            if (mRootView != null) {
                mRootView.addView(view, position);
            }
        } catch (IndexOutOfBoundsException ex) {
            Crashlytics.log("position: " + position);
            ExceptionLogger.log(ex);
        }
    }

    /**
     * Any failure, such as a bad index, is logged with the position rather than thrown.
     */
    protected void clearView(int position) {
        try {
            if (mRootView != null) {
                mRootView.removeViewAt(position);
            }
        } catch (Exception ex) {
            Crashlytics.log("position: " + position);
            ExceptionLogger.log(ex);
        }
    }

    /**
     * Every rebuild starts with one header view at index 0, so positions passed to addView and
     * clearView count that header.
     */
    protected void clearViews() {
        if (mRootView != null) {
            mRootView.removeAllViews();

            LayoutInflater inflater = getInflater();

            // add header view
            View view = inflater.inflate(R.layout.fragment_photo_source_h1, null);
            mRootView.addView(view);
        }
    }

    /**
     * header_1 is looked up inside the current views, so clearViews must have added the header
     * first.
     */
    protected void setHeader1Visibility(boolean visible) {
        if (getParentView() != null) {
            View header1 = getParentView().findViewById(R.id.header_1);
            header1.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the parent view without a null check, so it expects onCreateView to have run and the
     * header, which holds the carot, to be present.
     */
    public void setViews() {
        ImageButton carot = (ImageButton) getParentView().findViewById(R.id.carot);

        if (isAuthenticated() && carot != null) {
            carot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Popup menus need Honeycomb (API 11); older versions get a list dialog with
                    // the same sign-out entry.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        showLogoutPopup(v);
                    } else {
                        showLogoutDialog(getActivity());
                    }
                }
            });
        }

        // Replaces mProgressDialog on every rebuild.
        initDialog();
    }

    /**
     * Sorts in place, case-insensitively, by each stream's localized display name.
     */
    protected void sortPhotostreamList(List<Photostream> streams) {
        Collections.sort(streams, new Comparator<Photostream>() {
            @Override
            public int compare(Photostream s1, Photostream s2) {
                return s1.getNameResource(getActivity()).compareToIgnoreCase(s2.getNameResource(getActivity()));
            }
        });
    }

    /**
     * Active streams come first as the manager returns them; inactive ones not already present are
     * appended, and the whole list is then sorted by name. Example: active [B] and inactive [A, B]
     * give [B, A], sorted to [A, B].
     */
    protected List<Photostream> getStreams(String... streamTypes) {
        List<Photostream> activeStreams = mPlaylistManager.getStreamsByType(streamTypes);
        L.d("activeStreams.size(): %d" , activeStreams.size());
        
        List<Photostream> inactiveStreams = mPlaylistManager.getInactiveStreamsByType(streamTypes);
        L.d("inactiveStreams.size(): %d" , inactiveStreams.size());

        // add inactive streams to active stream result set
        for (Photostream stream : inactiveStreams) {
            if (!activeStreams.contains(stream)) {
                activeStreams.add(stream);
            }
        }

        sortPhotostreamList(activeStreams);

        return activeStreams;
    }

    /**
     * Activation errors are logged and swallowed, so the caller carries on.
     */
    protected void activateStreamAndLoad(Photostream stream, int order) {
        try {

            mPlaylistManager.activateAndLoadStream(stream, order);
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }
    }

    protected void addActivateStream(Photostream stream) {
        // Checked streams are always activated with order 0.
        activateStreamAndLoad(stream, 0);
    }

    protected void deactivateStream(Photostream stream) {
        try {
            mPlaylistManager.deactivateStream(stream);
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }
    }

    private void initDialog() {
        // Default message for the progress dialog built on each rebuild.
        initDialog(getString(R.string.getting_users));
    }

    private void initDialog(String message) {
        // The theme wrapper gives the dialog AppBaseTheme whatever the host activity's theme is.
        final Context cxt = new ContextThemeWrapper(getActivity(), R.style.AppBaseTheme);
        mProgressDialog = new ProgressDialog(cxt);
        mProgressDialog.setTitle(null);
        mProgressDialog.setMessage(message);
    }
    
    

    protected StreamWrapper getStreamWrapper(Photostream stream, boolean isMultiChoice, boolean isRemovable) {
        return new StreamWrapper(stream, isMultiChoice, isRemovable);
    }

    /**
     * Pops the top back-stack entry unless the concrete class's canonical name contains the given
     * marker string; any error is logged.
     */
    protected void popFragment() {
        try {
            // the Facebook fragment is not popped from the back stack
            if (!this.getClass().getCanonicalName().contains("FacebookFragment")) {
                getDfActivity().getSupportFragmentManager().popBackStack();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ExceptionLogger.log(ex);
        }
    }

    protected void removeStream(Photostream stream) {
        // Default removal keeps the stream's inactive record.
        removeStream(stream, false);
    }

    /**
     * Removes the stream from every playlist and drops its cached photos; with removeInactive it
     * also deletes the inactive record, logging any error. The delete menu passes true, unchecking
     * a static stream passes false.
     */
    protected void removeStream(Photostream stream, boolean removeInactive) {
        mPlaylistManager.removeStreamFromAllPlaylist(stream);

        // remove all photos from Photostream cache
        PhotosCacheManager pcm = new PhotosCacheManager(getDfActivity());
        pcm.removePhotostream(stream);

        if (removeInactive) {
            try {
                mPlaylistManager.removeInactiveStream(stream);
            } catch (Exception ex) {
                ExceptionLogger.log(ex);
            }
        }
    }

    /**
     * Bulk removal covers playlists and the inactive list; the photo cache step of removeStream is
     * not part of it.
     */
    protected void removeStreams(List<StreamWrapper> sws) {
        mPlaylistManager.removeStreamsFromAllPlaylist(StreamWrapper.getStreams(sws));

        try {
            mPlaylistManager.removeInactiveStreams(StreamWrapper.getStreams(sws));
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }
    }

    /**
     * Keeps the first fromPosition entries in place and sorts the rest by name into a new list;
     * when fromPosition exceeds the size the input list itself is returned unsorted. Example: [X,
     * c, a, B] from 1 sorts the tail to [a, B, c] and gives [X, a, B, c].
     */
    protected List<StreamWrapper> shortStreams(List<StreamWrapper> streams, int fromPosition) {
        final List<StreamWrapper> sorted = new ArrayList<StreamWrapper>();

        // check for size and sort only streams from fromPosition on
        if (fromPosition <= streams.size()) {
            for (int index = fromPosition; index < streams.size(); index++) {
                sorted.add(streams.get(index));
            }

            // sort
            Collections.sort(sorted, new Comparator<StreamWrapper>() {
                @Override
                public int compare(StreamWrapper sw1, StreamWrapper sw2) {
                    return sw1.stream.getNameResource(getActivity()).compareToIgnoreCase(sw2.stream.getNameResource(getActivity()));
                }
            });

            // add streams before fromPosition back to list
            if (fromPosition > 0) {
                // Inserting at the front from fromPosition - 1 down to 0 keeps the head in its
                // original order.
                for (int index = fromPosition - 1; index >= 0; index--) {
                    sorted.add(0, streams.get(index));
                }
            }

            return sorted;
        } else {
            return streams;
        }
    }

    /**
     * Sorts the whole list, since nothing is kept fixed at position 0.
     */
    protected List<StreamWrapper> addAndSort(List<StreamWrapper> streams, StreamWrapper sw) {
        return addAndSort(streams, sw, 0);
    }

    protected List<StreamWrapper> addAndSort(List<StreamWrapper> streams, StreamWrapper sw, int fromPosition) {
        // Appends to the caller's list unless a wrapper with the same key is there, then returns a
        // sorted copy, so callers should use the returned list.
        if (!streams.contains(sw)) {
            streams.add(sw);
        }

        return shortStreams(streams, fromPosition);
    }

    /**
     * Checking activates the stream at order 0. Unchecking removes a static stream from all
     * playlists and its cache but keeps its inactive record; any other stream is only deactivated.
     */
    protected void handleSelection(CheckBox chkBx, boolean isChecked, Photostream stream) {
        L.d("isChecked: %s" , isChecked);
        if (isChecked) {
            addActivateStream(stream);
        } else {
            if (stream.isStatic()) {
                removeStream(stream);
            } else {
                deactivateStream(stream);
            }
        }
    }

    protected void showLogoutPopup(View view) {
        final PopupMenu popup;
        popup = new PopupMenu(getActivity(), view);
        popup.inflate(R.menu.menu_logout);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.logoutBtn:
                    // The confirmation is posted to the UI thread; confirming signs out and
                    // rebuilds the views.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(getString(R.string.are_you_sure_remove_account), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    logout();
                                    clearViews();
                                    setViews();
                                }
                            });
                        }
                    });

                    return true;
                default:
                    break;
                }

                return false;
            }

        });

        popup.show();
    }

    /**
     * Builds the dialog on the UI thread and hands it to showDialog(Dialog), which posts once more
     * before showAlertDialog.
     */
    protected void showDialog(final AlertDialog.Builder alert) {
        getDfActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = alert.create();
                showDialog(alertDialog);
            }

        });
    }

    protected void showDialog(final Dialog dialog) {
        getDfActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlertDialog(dialog);
            }

        });
    }

    /**
     * List-dialog version of the sign-out menu for versions without popup menus.
     */
    protected void showLogoutDialog(Context ctx) {
        // create dialog list
        final List<String> list = new ArrayList<String>();
        list.add(getString(R.string.logout));

        String[] cList = new String[list.size()];
        list.toArray(cList);

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(getString(R.string.menu));
        alert.setItems(cList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // dismiss dialog
                dialog.dismiss();

                // The item is matched by its displayed text, so the entry order does not matter.
                if (getString(R.string.logout).equals(list.get(which))) {
                    showDialog(getString(R.string.are_you_sure_remove_account), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            logout();
                            clearViews();
                            setViews();
                            // Sign-out is sent to analytics only after the user confirms.
                            DayframeAnalyticsUtil.logSignedOut(getPhotosource().getCode());
                        }
                    });
                }
            }
        });

        showDialog(alert);
    }

    /**
     * Picking an existing playlist opens the stream checklist at once; creating a new one goes
     * through createNewPlaylist, whose save also ends in that checklist.
     */
    public void onAlbumViewAddToPlaylistClick(final List<StreamWrapper> streams) {
        new SelectPlaylistDialogFragment(new SelectPlaylistDialogFragment.OnSelectPlaylistListener() {

            @Override
            public void onPlaylistSelected(Playlist selectedPlaylist) {
                showSelectPhotostreamDialog(selectedPlaylist, streams);
            }

            @Override
            public void onCreateNewPlaylist() {
                createNewPlaylist(streams);
            }
        }).show(getFragmentManager());
    }

    protected void showAlbumViewMenu(Context ctx, View v, final List<StreamWrapper> streams, final String albumPlaylistName) {
        // Popup menus need Honeycomb (API 11); older versions get a list dialog.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            showAlbumViewMenuPopup(ctx, v, streams, albumPlaylistName);
        } else {
            showAlbumViewMenuDialog(ctx, v, streams, albumPlaylistName);
        }
    }

    /**
     * The create entry appears only for a non-empty list and the add entry only with prime; the
     * click handler also rechecks prime, so without it the create entry does nothing.
     */
    protected void showAlbumViewMenuDialog(final Context ctx, View v, final List<StreamWrapper> streams, final String albumPlaylistName) {
        // create dialog list
        final List<String> list = new ArrayList<String>();

        if (streams.size() > 0) {
            list.add(getString(R.string.create_album_playlist));
        }

        if (DayFrameUtil.isPrimeEnabled(getActivity())) {
            list.add(getString(R.string.add_to_playlist));
        }

        String[] cList = new String[list.size()];
        list.toArray(cList);

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(getString(R.string.menu));
        alert.setItems(cList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // dismiss dialog
                dialog.dismiss();

                if (DayFrameUtil.isPrimeEnabled(ctx)) {
                    if (getString(R.string.create_album_playlist).equals(list.get(which))) {
                        onCreateAlbumPlaylistClick(albumPlaylistName, streams);
                    } else if (getString(R.string.add_to_playlist).equals(list.get(which))) {
                        onAlbumViewAddToPlaylistClick(streams);
                    }
                }
            }
        });

        showDialog(alert);
    }

    protected void showAlbumViewMenuPopup(Context ctx, View v, final List<StreamWrapper> streams, final String albumPlaylistName) {
        final PopupMenu popup;
        popup = new PopupMenu(getActivity(), v);
        popup.inflate(R.menu.menu_context_photo_library_albumview);

        if (DayFrameUtil.isPrimeEnabled(ctx)) {
            // With prime, creating an album playlist is enabled only when there are streams;
            // without prime both entries are disabled but still shown.
            popup.getMenu().findItem(R.id.menuCreateAlbumPlaylistBtn).setEnabled(streams.size() > 0 ? true : false);
        } else {
            popup.getMenu().findItem(R.id.menuCreateAlbumPlaylistBtn).setEnabled(false);

            popup.getMenu().findItem(R.id.menuAddToPlaylistBtn).setEnabled(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.menuCreateAlbumPlaylistBtn:
                    onCreateAlbumPlaylistClick(albumPlaylistName, streams);
                    return true;

                case R.id.menuAddToPlaylistBtn:
                    onAlbumViewAddToPlaylistClick(streams);
                    return true;
                default:
                    return false;
                }
            }

        });

        popup.show();
    }

    /**
     * The input dialog is created on the calling thread and shown from a runnable posted to the UI
     * thread.
     */
    protected void showTermSearchDialog(String title, String message, String hint, InputDialogFragment.OnOKClickListener listener) {
        final InputDialogFragment inputDialogFragment = new InputDialogFragment(title, message, hint, listener);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputDialogFragment.show(getFragmentManager());
            }
        });
    }

    /**
     * Any showing dialog is dismissed, then the field is replaced at once. The posted dismiss
     * acts on the dialog that was showing, not on the new one.
     */
    protected void showProgressDialogOnUI(String message) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            dismissDialogOnUI(mProgressDialog);
        }

        // The field now points to a new dialog, so the runnable below shows that one.
        initDialog(message);

        // ensure this runs on the UI thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        });
    }

    /**
     * The field is read when the runnable runs, so it dismisses whatever dialog is current then.
     */
    protected void dismissProgressDialogOnUI() {
        if (mProgressDialog != null) {
            // ensure this runs on the UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * The given dialog is captured, so a later change to mProgressDialog does not change which
     * dialog is dismissed.
     */
    protected void dismissDialogOnUI(final Dialog dialog) {
        if (dialog != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Saving adds the playlist to the manager, clears mCurrDialog, dismisses, and opens the stream
     * checklist for the new playlist; cancel only clears and dismisses.
     */
    protected void createNewPlaylist(final List<StreamWrapper> streams) {
        AlertDialog dialog = new PlaylistSettingDialog(getActivity(), mPlaylistManager, getString(R.string.new_playlist),
                getString(R.string.save), getString(R.string.cancel), new PlaylistSettingDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, Playlist playlist) {
                        mPlaylistManager.add(playlist);
                        mCurrDialog = null;
                        dialog.dismiss();

                        showSelectPhotostreamDialog(playlist, streams);
                    }

                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCurrDialog = null;
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialogOnUI = dialog;
        // Shown directly, without posting, so this must run on the UI thread.
        showAlertDialog(dialogOnUI);
    }

    protected List<String> getStreamTitles(List<Photostream> streams) {
        // Titles follow the order of streams, so checklist items and labels match by index.
        List<String> streamTitles = new ArrayList<String>();

        for (Photostream stream : streams) {
            streamTitles.add(stream.getNameResource(getActivity()));
        }

        return streamTitles;
    }

    protected List<Photostream> getStreamsFromStreamWrapper(final List<StreamWrapper> streams) {
        List<Photostream> photostreams = new ArrayList<Photostream>();

        if (streams != null) {
            for (StreamWrapper sw : streams) {
                photostreams.add(sw.stream);
            }
        }

        return photostreams;
    }

    /**
     * The checklist offers the given streams and also receives the playlist's current streams; OK
     * adds the chosen items to that playlist at order 0.
     */
    protected void showSelectPhotostreamDialog(final Playlist selectedPlaylist, final List<StreamWrapper> streams) {
        final List<Photostream> photostreamList = getStreamsFromStreamWrapper(streams);
        final List<String> streamTitles = getStreamTitles(photostreamList);

        // show Photostream selection dialog
        ChecklistDialogFragment<Photostream> dialog = new ChecklistDialogFragment<Photostream>();

        dialog.setTitle(getString(R.string.add_albums));
        dialog.setItems(photostreamList, selectedPlaylist.getStreams(), streamTitles);
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getString(R.string.ok), new ChecklistBaseDialogFragment.OnPositiveButtonListener<Photostream>() {
            @Override
            public void selectedItems(List<Photostream> items) {
                mPlaylistManager.addStreams(selectedPlaylist, items, 0);
            }
        });

        // Show Dialog
        dialog.show(getFragmentManager());
    }

    /**
     * Looks for a playlist whose name matches case-insensitively, so "Summer" reuses "summer",
     * adds the streams it lacks, and passes only a newly built playlist to the manager's add; a
     * matched one is changed in place.
     */
    public void onCreateAlbumPlaylistClick(final String albumPlaylistName, final List<StreamWrapper> streams) {
        boolean doesExistingPlaylistExist = false;
        List<Playlist> existingPlaylists = mPlaylistManager.getPlaylists();
        Playlist albumPlaylist = new Playlist(albumPlaylistName);

        // search for existing album playlist
        for (Playlist existingPlaylist : existingPlaylists) {
            if (existingPlaylist.getName().equalsIgnoreCase(albumPlaylist.getName())) {
                // existing playlist found, override albumPlaylist with
                // existingPlaylist to add new stream
                albumPlaylist = existingPlaylist;
                doesExistingPlaylistExist = true;
                break;
            }
        }

        // add streams to album playlist
        for (StreamWrapper sw : streams) {
            if (!albumPlaylist.hasStream(sw.stream)) {
                albumPlaylist.addStream(sw.stream);
            }
        }

        if (!doesExistingPlaylistExist) {
            // save album playlist
            mPlaylistManager.add(albumPlaylist);
        }

        // display playlist
        PlaylistFragment playlistFragment = new PlaylistFragment();
        Bundle bundle = new Bundle();
        // The target fragment is told it was opened from album playlist creation and which
        // playlist key to show.
        bundle.putBoolean("isCreateAlbumPlaylist", true);
        bundle.putString("albumPlaylistKey", albumPlaylist.getKey());
        playlistFragment.setArguments(bundle);

        // Shown with a back-stack entry, so back returns to this screen.
        getDfActivity().setFragmentWithBackStack(playlistFragment, true);
    }

    /**
     * Slideshow is always listed, add-to-playlist only with prime, and delete when the row is
     * removable or the source is not Gallery.
     */
    protected void showMenuDialog(final Context ctx, View v, final StreamWrapper sw, final RemoveStreamListener listener) {
        // create dialog list
        final List<String> list = new ArrayList<String>();
        list.add(getString(R.string.play_slideshow));

        if (DayFrameUtil.isPrimeEnabled(getActivity())) {
            list.add(getString(R.string.add_to_playlist));
        }

        if (sw.isRemovable || !PhotoSource.Gallery.equals(getPhotosource())) {
            list.add(getString(R.string.delete));
        }

        String[] cList = new String[list.size()];
        list.toArray(cList);

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(getString(R.string.menu));
        alert.setItems(cList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // dismiss dialog
                dialog.dismiss();

                // run the action for the user's selection
                if (getString(R.string.play_slideshow).equals(list.get(which))) {
                    onPlaySlideshowClick(sw.stream);
                } else if (getString(R.string.add_to_playlist).equals(list.get(which))) {
                    // Prime is rechecked on click; without it a toast is shown instead.
                    if (DayFrameUtil.isPrimeEnabled(getActivity())) {
                        onAddToPlaylistClick(sw.stream);
                    } else {
                        Util.makeToast(ctx, R.string.only_in_prime, Toast.LENGTH_SHORT);
                    }
                } else if (getString(R.string.delete).equals(list.get(which))) {
                    onDeleteClick(sw, listener);
                }
            }
        });

        showDialog(alert);
    }

    /**
     * Add-to-playlist is disabled without prime; delete is hidden for rows that are not removable
     * and for the Gallery source.
     */
    protected void showMenuPopup(final Context ctx, View v, final StreamWrapper sw, final RemoveStreamListener listener) {
        final PopupMenu popup;
        popup = new PopupMenu(getActivity(), v);
        popup.inflate(R.menu.menu_context_all_photostreams);
        popup.getMenu().findItem(R.id.menuAddToPlaylistBtn).setEnabled(DayFrameUtil.isPrimeEnabled(getActivity()));

        if (!sw.isRemovable || PhotoSource.Gallery.equals(getPhotosource())) {
            popup.getMenu().findItem(R.id.menuDeleteBtn).setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.menuPlaySlideshowBtn:
                    // Play selected stream in slideshow format
                    onPlaySlideshowClick(sw.stream);

                    return true;
                case R.id.menuAddToPlaylistBtn:
                    // Add to Playlist
                    onAddToPlaylistClick(sw.stream);

                    return true;
                case R.id.menuDeleteBtn:
                    onDeleteClick(sw, listener);

                    return true;
                }

                return false;
            }

        });

        popup.show();
    }

    protected void onPlaySlideshowClick(Photostream stream) {
        Bundle extras;

        // The stream becomes current, and the extras ask for an autoplaying slideshow from photo 0
        // that is not tied to a playlist.
        mPlaylistManager.setStream(stream);
        extras = new Bundle();
        extras.putBoolean("isConnectedToPlaylist", false);
        extras.putString("photostreamKey", stream.getKey());
        extras.putBoolean("autoPlay", true);
        extras.putInt("photoIndex", 0);
        getDfActivity().showSlideshow(true, false, extras);
    }

    protected void onAddToPlaylistClick(Photostream stream) {
        // Without prime only a toast is shown and nothing is added.
        if (!DayFrameUtil.isPrimeEnabled(getActivity())) {
            Util.makeToast(getDfActivity(), R.string.only_in_prime, Toast.LENGTH_SHORT);
            return;
        }

        // A stream missing from the photostreams playlist is recorded as inactive before the
        // add-to-playlist dialog opens.
        if (!mPlaylistManager.getPhotostreamsPlaylist().hasStream(stream)) {
            mPlaylistManager.addInactiveStream(stream);
        }

        new AddToPlaylistDialogFragment(mPlaylist, stream).show(getFragmentManager());
    }

    /**
     * Yes removes the stream fully, inactive record included, and then tells the listener so the
     * list can drop the row; no only cancels.
     */
    protected void onDeleteClick(final StreamWrapper sw, final RemoveStreamListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.delete);
        alert.setMessage(R.string.delete_msg_photo_source_stream);

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeStream(sw.stream, true);

                if (listener != null) {
                    listener.onRemove(sw);
                }
            }
        });

        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        showAlertDialog(alert);
    }

    @Override
    protected void setActionbar() {
        super.setActionbar();

        // The subclass updates the action bar before the options menu is invalidated and redrawn.
        updateActionBar();
        /*
         * This line will cause the options menu to invalidate itself and will
         * redraw
         */
        getActivity().supportInvalidateOptionsMenu();
    }

    public abstract void updateActionBar();

    /**
     * Inflates one source section, setting its title only when one is given; the caller still has
     * to add it through addView.
     */
    public View getBaseView(String title) {
        LayoutInflater inflater = getInflater();
        View parentView = inflater.inflate(R.layout.fragment_photo_source, null);

        if (title != null) {
            TextView streamTitle = (TextView) parentView.findViewById(R.id.stream_title);
            streamTitle.setText(title);
        }

        return parentView;
    }

    public LoginFragment.FragmentLifecycleListener getLifecycleListener() {
        // Refreshes this fragment's action bar whenever the login fragment resumes.
        return new LoginFragment.FragmentLifecycleListener() {

            @Override
            public void onResume() {
                updateActionBar();
            }

        };
    }

    public List<Photostream> getDefaultAuthStreams(PhotoSource source) {
        // Builds a stream factory product for the source and asks it for its default signed-in
        // streams; getApp may be null when no activity is reachable.
        List<Photostream> streams = PhotostreamFactory.createPhotostream(getApp(), source).getAuthDefaultStreams(getApp());

        return streams;
    }
}
