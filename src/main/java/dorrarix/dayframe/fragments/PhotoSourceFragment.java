/*
 * Lists the photo sources in a drag-sortable list and opens the chosen source's fragment. When the
 * layout has a details view, the fragment goes in a detail pane beside the list; otherwise it goes
 * on the activity's back stack. onCreate loads the ordered source list and the user's shortcut
 * list from LibraryManager, and onCreateView inflates the layout, detects dual-pane mode and shows
 * the first source or one named in the arguments. Each row opens its source on tap and offers,
 * through a popup menu or a dialog, sign in or out and toggling its shortcut entry. Sign-in
 * outcomes return through PhotoSourceAuthListener, which restores the action bar and notifies
 * mCallback, and drag-and-drop reorders the shared mPhotoSources list and saves both lists.
 */
package dorrarix.dayframe.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreFragment;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.fragments.photosources.DropboxFragment;
import dorrarix.dayframe.fragments.photosources.FacebookFragment;
import dorrarix.dayframe.fragments.photosources.FiveHundredPxFragment;
import dorrarix.dayframe.fragments.photosources.FlickrFragment;
import dorrarix.dayframe.fragments.photosources.FolderFragment;
import dorrarix.dayframe.fragments.photosources.GallerySourceFragment;
import dorrarix.dayframe.fragments.photosources.GooglePlusFragment;
import dorrarix.dayframe.fragments.photosources.InstagramFragment;
import dorrarix.dayframe.fragments.photosources.PhotosourceBaseFragment;
import dorrarix.dayframe.fragments.photosources.TumblrFragment;
import dorrarix.dayframe.fragments.photosources.TwitterFragment;
import dorrarix.dayframe.global.DayFrameConstants;
import dorrarix.dayframe.managers.LibraryManager;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.googleplus.GooglePlusPhotostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.ui.TouchListView;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the list of photo sources. On dual-pane layouts the selected source's
 * fragment is shown beside the list; otherwise it is pushed onto the back stack.
 */
public class PhotoSourceFragment extends CoreFragment {
    public static final int ADD_FEED_RESULT_CODE = 1;

    /**
     * In dual pane, setFragment casts the detail fragment to this type, so every fragment that
     * getFragment returns must implement it there or the cast throws.
     */
    public interface OnSignProcessListener {
        public void onSignInCompleted();
        public void onSignOutCompleted();
        public void onFailure();
    } 

	/**
	 * Holds the detail fragment shown beside the list in dual pane; it is null in single pane and
	 * after a configuration change. When it is set, sign-out is handed to it instead of being done
	 * here, and sign-in results are reported to it.
	 */
	protected OnSignProcessListener mCallback;

    protected TouchListView mListView;
    protected PhotoSourceAdapter mAdapter;
    protected View mPhotoSourceView;
    /**
     * Created in onAttach and handed to the list in initView, so onAttach must run before any view
     * is built.
     */
    protected TouchListView.DropListener onDrop;

    /**
     * The adapter is built on this same list, so its remove and insert calls during a drag reorder
     * this list in place before it is saved.
     */
    protected List<PhotoSource> mPhotoSources;
    protected LibraryManager mLibraryManager;

    /**
     * Source whose fragment is shown or about to be shown; onCreate defaults it to the first list
     * entry, so the library list must not be empty.
     */
    protected PhotoSource mSelectedSource;
    /**
     * Sources the user has added as shortcuts; onMenuShortcutClick toggles them, and the list is
     * saved through LibraryManager.
     */
    List<PhotoSource> mMyLibraryList;

    @Override
    protected void applyConfigurationChanges(boolean inBackground) {
        L.d();
        getDfActivity().removeDetailFragment(this);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateViewForOrientation(inflater, (ViewGroup) mPhotoSourceView);
    }

    /**
     * Assumes the application object is a PhotoApp; the cast throws otherwise.
     */
    protected PhotoApp getApp() {
        return (PhotoApp) getDfActivity().getApplicationContext();
    }

    /**
     * Builds a fresh Bundle holding only this fragment's playlistKey, so each source fragment gets
     * its own arguments object; this fragment's arguments must be set.
     */
    public Bundle getArgs() {
        String playlistKey = getArguments().getString("playlistKey");
        return getArgs(playlistKey);
    }

    /**
     * Example: getArgs("k") yields a Bundle with the single entry playlistKey = "k".
     */
    public Bundle getArgs(String playlistKey) {
        Bundle args = new Bundle();
        args.putString("playlistKey", playlistKey);
        return args;
    }

    @Override
    public DayFrameMenuActivity getDfActivity() {
        return (DayFrameMenuActivity) getActivity();
    }

    /**
     * Example: with five sources, index 5 or -1 returns a gallery fragment, and index 2 returns
     * the third source's fragment, built for the current pane mode.
     */
    public Fragment getFragment(int index) {
        // out-of-range indexes fall back to the gallery
        if(index < 0 || index >= this.mPhotoSources.size()){
            return getFragment(PhotoSource.Gallery, this.mDualPane);
        }

        return getFragment(this.mPhotoSources.get(index), this.mDualPane);
    }

    /**
     * Maps each known source to a new fragment instance on every call, telling it whether it sits
     * in the detail pane, and attaches the playlist arguments.
     */
    public PhotosourceBaseFragment getFragment(PhotoSource photoSource, boolean dualPane) {
        PhotosourceBaseFragment fragment = null;

        if(photoSource.equals(PhotoSource.Facebook)) {
            fragment = new FacebookFragment(dualPane);
        } else if(photoSource.equals(PhotoSource.Instagram)) {
            fragment = new InstagramFragment(dualPane);
        } else if(photoSource.equals(PhotoSource.Tumblr)) {
        	fragment = new TumblrFragment(dualPane);
        } else if(photoSource.equals(PhotoSource.GooglePlus)) {
            fragment = new GooglePlusFragment(dualPane);
        } else if(photoSource.equals(PhotoSource.Flickr)) {
            fragment = new FlickrFragment(dualPane);
        } else if(photoSource.equals(PhotoSource.Dropbox)) {
            fragment = new DropboxFragment(dualPane);
        } else if(photoSource.equals(PhotoSource.Folder)) {
            fragment = new FolderFragment(dualPane);
        } else if(photoSource.equals(PhotoSource.FiveHundredPx)) {
            fragment = new FiveHundredPxFragment(dualPane);
        } else if(photoSource.equals(PhotoSource.Twitter)) {
            fragment = new TwitterFragment(dualPane);
        } else if(photoSource.equals(PhotoSource.Gallery)) {
            fragment = new GallerySourceFragment(dualPane);
        } 

        fragment.setArguments(getArgs());

        return fragment;
    }

    /**
     * Returns -1 when the source is not in the list, and callers pass that value on to
     * setItemChecked as it is.
     */
    public int getIndex(PhotoSource photoSource) {
        return mPhotoSources.indexOf(photoSource);
    }

    /**
     * Looks the list up in the current root view on each call, so it follows whatever layout
     * populateViewForOrientation last inflated.
     */
    protected ListView getListView() {
        return (ListView) mPhotoSourceView.findViewById(android.R.id.list);
    }

    /**
     * Binds this fragment to a newly inflated layout. Dual pane is decided only by whether the
     * layout contains a details view, and a new adapter is built over mPhotoSources each time, so
     * the rows show the current order.
     */
    protected void initView(View v) {
        L.d();

        this.mPhotoSourceView = v;
        this.mDualPane = v.findViewById(R.id.details) != null;

        mListView = (TouchListView) getListView();
        mListView.setDropListener(onDrop, 51);

        mAdapter = new PhotoSourceAdapter(getActivity(), R.layout.list_item_library, mPhotoSources);
        this.mListView.setAdapter(mAdapter);
    }

    /**
     * Checks authentication through Photostream with the application object, without creating a
     * stream.
     */
    protected boolean isSignedIn(PhotoSource photoSource) {
        return Photostream.isAuthenticated(photoSource, getApp());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // forward the result to the last child fragment, if any
        int fragCount = getChildFragmentManager().getFragments().size();
        L.d("Fragments size: %s", fragCount);
        if (fragCount > 0) {
            // Only this one child receives the result; earlier children do not.
            Fragment frag = getChildFragmentManager().getFragments().get(fragCount - 1);
            frag.onActivityResult(requestCode, resultCode, data);
        } else { //Then just call normal method
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A new listener is made on each attach, and it refers back to this fragment only through
        // a weak reference.
        this.onDrop = new TouchListDropListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The detail fragment is removed when the layout is rebuilt, so the callback is dropped.
        // Until setFragment assigns a new one, sign-out is handled directly in onSigninClick.
        mCallback = null;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads both lists before any view exists; initView and setFragment depend on
        // mPhotoSources and mSelectedSource being set here.
        mLibraryManager = LibraryManager.getInstance(getApp());
        mPhotoSources = mLibraryManager.getLibraryList(getDfActivity());
        mSelectedSource = mPhotoSources.get(0);
        mMyLibraryList = mLibraryManager.getMyLibraryList(getDfActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_library, container, false);

        // Clears any detail fragment left from a previous view before the new layout decides the
        // pane mode.
        getDfActivity().removeDetailFragment(this);
        initView(v);

        //Check if arguments has code, and load it
        Bundle args = this.getArguments();
        if (args != null && args.containsKey("photoSourceToLoad")) {
            String code = args.getString("photoSourceToLoad");
            L.d("code: %s", code);
            mSelectedSource= PhotoSource.fromString(code);
            // Removing the key makes the request one-shot, so a later view recreation with the
            // same arguments calls setFragment(false) and does not push the source again.
            args.remove("photoSourceToLoad");
            setFragment(true);
        } else {
            setFragment(false);
        }

        return v;
    }

    /**
     * Toggles the source in the shortcut list and saves the whole list. An added source goes at
     * the end, and a removal drops its first occurrence.
     */
    protected void onMenuShortcutClick(PhotoSource photoSource) {
        if (this.mMyLibraryList.contains(photoSource)) {
            this.mMyLibraryList.remove(photoSource);
        } else {
            this.mMyLibraryList.add(photoSource);
        }

        mLibraryManager.setMyLibraryList(getDfActivity(), this.mMyLibraryList);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the list title and menu each time this fragment resumes.
        setActionbar();
    }

    /**
     * Works as a toggle: an authenticated source is signed out, and any other source starts its
     * sign-in flow. Sign-out goes to mCallback when a detail fragment is showing; otherwise the
     * source's playlist streams are removed first and then the stream logs out.
     */
    protected void onSigninClick(PhotoSource photoSource) {

        PlaylistManager manager = PlaylistManager.getInstance(getApp());

        // Facebook authorizes through the activity without pushing a login fragment, which is why
        // onSuccess does not pop the back stack for it.
        if(photoSource.equals(PhotoSource.Facebook)) {
            Photostream photostream = PhotostreamFactory.createPhotostream(getApp(), photoSource);

            if(photostream.isAuthenticated()) {
                if(mCallback != null) {
                    mCallback.onSignOutCompleted();
                } else {
                    manager.removeStreams(PhotoSource.Facebook);
                    photostream.logout();
                }
            } else {
                photostream.authorize(getDfActivity(), new PhotoSourceAuthListener(photoSource));
            }
        } else  if (PhotoSource.GooglePlus.equals(photoSource)) {
            // Google+ checks authentication on the shared API object from PhotoAPIManager rather
            // than on the new stream.
            GooglePlusPhotos photos = PhotoAPIManager.getInstance(getApp()).getGooglePlus();
            GooglePlusPhotostream photostream = new GooglePlusPhotostream(getActivity(), photos);

            if(photos.isAuthenticated()) {
                if(mCallback != null) {
                    mCallback.onSignOutCompleted();
                } else {
                    manager.removeStreams(PhotoSource.GooglePlus);
                    photostream.logout();
                }
            } else {
                // The login dialog is shown only when the account permission is held; otherwise
                // this call only requests the permission.
                if (getDfActivity().checkAccountPermission()) {
                    showAlertDialog(photos.createLoginDialog(getDfActivity(), null, new PhotoSourceAuthListener(photoSource)));
                } else {
                    getDfActivity().requestAccountPermission();
                }
            }

        } else {
            // Other sources sign in through a login fragment pushed on the back stack, which
            // onSuccess pops afterwards.
            Photostream photostream = PhotostreamFactory.createPhotostream(getApp(), photoSource);

            if(photostream.isAuthenticated()) {
                if(mCallback != null) {
                    mCallback.onSignOutCompleted();
                } else {
                    manager.removeStreams(photoSource);
                    photostream.logout();
                }
            } else {
                // show the login fragment on top of the current one
                LoginFragment fragment = photostream.getLoginFragment(getDfActivity(), new PhotoSourceAuthListener(photoSource));
                // The action bar shows the source's name and icon while its login fragment is up;
                // both listener callbacks restore the list title.
                getDfActivity().updateActionBar(photoSource.getName(getActivity()), null, DayFrameConstants.getIconResId(photoSource));

                if(fragment != null)
                    getDfActivity().setFragmentWithBackStack(fragment, false);
            }
        }
    }

    protected void populateViewForOrientation(LayoutInflater inflater, ViewGroup vg) {
        L.d();
        // Clears the root and inflates the layout straight into it, so the fragment keeps the same
        // root view while its contents switch to the layout for the new configuration.
        vg.removeAllViewsInLayout();

        View v = inflater.inflate(R.layout.fragment_photo_library, vg);
        initView(v);
        // Passing false refreshes the detail pane in dual pane and pushes nothing in single pane,
        // so a source already open on the back stack is not pushed again after a rotation.
        setFragment(false);

        // Marks the pending configuration change as applied.
        this.mConfChangedInBackground = false;
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();

        // getListView reads from the current root, so this scrolls the list of the most recent
        // layout.
        if (getListView() != null) {
            getListView().setSmoothScrollbarEnabled(true);
            getListView().smoothScrollToPosition(0);
        }
    }

    @Override
    protected void setActionbar() {
        //infrastructure to reset the title/icon of the head
        super.setActionbar();
        // Resets the title after a login fragment's name and icon may have replaced it, and
        // rebuilds the options menu.
        getDfActivity().updateActionBar(R.string.photo_sources_title);
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Shows mSelectedSource's fragment. In dual pane it always replaces the detail pane, makes
     * that fragment the sign-in callback and highlights the source's row. In single pane it acts
     * only when showFragment is true: it pushes a new fragment onto the back stack and clears row
     * highlighting. Example: tapping the third row in single pane pushes a new fragment for that
     * source each time it is tapped.
     */
    protected void setFragment(boolean showFragment) {
        L.d("mDualPane: %s", mDualPane);
        if(this.mDualPane) {
            PhotosourceBaseFragment fragment = getFragment(mSelectedSource, this.mDualPane);
            this.mCallback = (OnSignProcessListener) fragment;
            getDfActivity().setDetailsFragment(this, fragment);

            this.mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            this.mListView.setItemChecked(this.getIndex(mSelectedSource), true);
        } else{
            if (showFragment) {
                PhotosourceBaseFragment fragment = getFragment(mSelectedSource, this.mDualPane);

                this.mCallback = null;
                getDfActivity().setFragmentWithBackStack(fragment,false);

                this.mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                // With CHOICE_MODE_NONE set just before, checking -1 leaves no row marked.
                this.mListView.setItemChecked(-1, true);
            }
        }
    }

    /**
     * Builds its entries in a fixed order so click positions can be mapped back. Sources other
     * than Gallery and Folder get [sign in or out, shortcut toggle]; Gallery and Folder get only
     * [shortcut toggle].
     */
    public void showDialog(final Context context, final PhotoSource photoSource) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.menu);

        // This one-slot array only sets the type for toArray; it is used as is when the list has
        // one entry and replaced by a new array when it has two.
        String[] strArray = new String[1];
        final List<String> strList = new ArrayList<String>();

        if(!PhotoSource.Gallery.equals(photoSource) && !PhotoSource.Folder.equals(photoSource)) {
            if (this.isSignedIn(photoSource)) {
                strList.add(getString(R.string.sign_out));
            } else {
                strList.add(getString(R.string.sign_in));
            }
        }

        if (this.mMyLibraryList.contains(photoSource)) {
            strList.add(getString(R.string.remove_menu_shortcut));
        } else {
            strList.add(getString(R.string.add_to_my_library));
        }

        strArray = strList.toArray(strArray);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item_simple_font, strArray) {
            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                return view;
            }
        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the tracked dialog before dismissing, so it is no longer treated as open.
                mCurrDialog = null;
                dialog.dismiss();

                // Example: for Flickr the list has two entries, so position 0 signs in or out and
                // position 1 toggles the shortcut; for Gallery it has one entry, so position 0
                // toggles the shortcut.
                if(strList.size() == 2 && which == 0) {
                    onSigninClick(photoSource);
                } else if (which == 0 || which == 1) {
                    onMenuShortcutClick(photoSource);
                }
            }
        });

        this.showAlertDialog(builder);
    }

    /**
     * Offers the same two actions as showDialog, but as a PopupMenu anchored to the tapped view,
     * where items are matched by id rather than position; sign-in is hidden for Gallery and
     * Folder.
     */
    public void showPopup(final Context context, View v, final PhotoSource photoSource) {

        PopupMenu pm = new PopupMenu(this.getActivity(), v);
        pm.inflate(R.menu.menu_context_library);

        if (PhotoSource.Gallery.equals(photoSource) || PhotoSource.Folder.equals(photoSource)) {
            pm.getMenu().findItem(R.id.signin).setVisible(false);
        }else{
            pm.getMenu().findItem(R.id.signin).setVisible(true);
        }

        if (this.isSignedIn(photoSource)) {
            pm.getMenu().findItem(R.id.signin).setTitle(R.string.sign_out);
        } else {
            pm.getMenu().findItem(R.id.signin).setTitle(R.string.sign_in);
        }

        if (this.mMyLibraryList.contains(photoSource)) {
            pm.getMenu().findItem(R.id.menuShortcut).setTitle(R.string.remove_menu_shortcut);
        } else {
            pm.getMenu().findItem(R.id.menuShortcut).setTitle(R.string.add_to_my_library);
        }

        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.signin: onSigninClick(photoSource); return true;
                    case R.id.menuShortcut: onMenuShortcutClick(photoSource); return true;
                    default:
                        return false;
                }
            }
        });

        pm.show();
    }

    /**
     * Receives the outcome of one source's sign-in and keeps the source, so onSuccess can tell
     * whether a login fragment was pushed and must be popped.
     */
    class PhotoSourceAuthListener implements AuthorizeListener {

        PhotoSource photoSource;

        public PhotoSourceAuthListener(PhotoSource photoSource) {
            this.photoSource = photoSource;
        }

        @Override
        public void onFailure(int errorCode, String errorMsg, Exception e) {
            L.d("errorCode: %s, errorMsg: %s", "" + errorCode, errorMsg);
            ExceptionLogger.log(e);

            // Failure clears the tracked dialog and restores the list title and menu, then lets
            // the detail fragment react if one is showing.
            mCurrDialog = null;
            getDfActivity().updateActionBar(R.string.photo_sources_title);
            getActivity().supportInvalidateOptionsMenu();

            if(mCallback != null) {
                mCallback.onFailure();
            }
        }

        @Override
        public void onSuccess(boolean isFirstLogin) {
            L.d();
            mCurrDialog = null;
            // The back-stack pop, action bar update and callback are posted to the UI thread,
            // where fragment transactions and view changes must run.
            getDfActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Google+ and Facebook sign in without pushing a login fragment
                    if(!PhotoSource.GooglePlus.equals(photoSource) &&
                            !PhotoSource.Facebook.equals(photoSource))
                        getDfActivity().getSupportFragmentManager().popBackStack();
                    getDfActivity().updateActionBar(R.string.photo_sources_title);
                    getActivity().supportInvalidateOptionsMenu();

                    if(mCallback != null) {
                        mCallback.onSignInCompleted();
                    }
                }
            });
        }
    }

    /**
     * Renders each source as a row with an icon, a name and a menu button, reusing row views
     * through a ViewHolder stored in the view's tag.
     */
    protected class PhotoSourceAdapter extends ArrayAdapter<PhotoSource> {

        protected int mLayoutId;

        public PhotoSourceAdapter(Context context, int layoutId, List<PhotoSource> photoSources) {
            super(context, layoutId, photoSources);

            this.mLayoutId = layoutId;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final PhotoSource photoSource = getItem(position);

            ViewHolder viewHolder;
            View v = convertView;

            if(v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                // With a null parent, the list supplies the layout params when it adds the row.
                v = vi.inflate(mLayoutId, null);

                viewHolder = new ViewHolder(getContext(), v);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            viewHolder.setDetails(getContext(), photoSource);

            // A new click listener is set on every bind, so a recycled row always opens the source
            // it now shows, not the one it was first built for.
            v.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    PhotoSourceFragment.this.mSelectedSource = photoSource;
                    setFragment(true);
                }
            });

            return v;
        }

        /**
         * Looks up the row's child views once, at inflation, so binding does not repeat the
         * findViewById calls.
         */
        public class ViewHolder {
            ImageView sort;
            ImageView icon;
            TextView label;
            ImageButton carot;

            public ViewHolder(Context context, View v){
                this.sort = (ImageView) v.findViewById(R.id.sortBtn);
                this.icon = (ImageView) v.findViewById(R.id.icon);
                this.label = (TextView) v.findViewById(R.id.label);
                this.carot = (ImageButton) v.findViewById(R.id.carot);
            }

            /**
             * Fills the row for one source and rebinds the menu button on each call, for the same
             * recycling reason as the row click.
             */
            public void setDetails(final Context context, final PhotoSource photoSource) {
                this.icon.setImageResource(DayFrameConstants.getIconResId(photoSource));
                this.label.setText(photoSource.getName(context));
                this.carot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // API level 11 and above use the popup menu; lower levels use the dialog.
                        if (Build.VERSION.SDK_INT >= 11) {
                            PhotoSourceFragment.this.showPopup(getActivity(), v, photoSource);
                        } else {
                            PhotoSourceFragment.this.showDialog(getActivity(), photoSource);
                        }

                        // Opening the menu for a different source also selects it. With false,
                        // this refreshes the detail pane in dual pane and changes nothing visible
                        // in single pane.
                        if(!photoSource.equals(PhotoSourceFragment.this.mSelectedSource)) {
                            PhotoSourceFragment.this.mSelectedSource = photoSource;
                            PhotoSourceFragment.this.setFragment(false);
                        }
                    }
                });
            }



        };

    }

    /**
     * Applies drag-and-drop reordering to the list and saves it, holding the fragment only through
     * a weak reference.
     */
    protected static class TouchListDropListener implements TouchListView.DropListener {

        protected WeakReference<PhotoSourceFragment> mmParent;

        public TouchListDropListener(PhotoSourceFragment parent) {
            this.mmParent = new WeakReference<PhotoSourceFragment>(parent);

        }

        /**
         * Moves the dragged item from its old to its new position. Example: with [A, B, C, D],
         * drop(0, 2) removes A to give [B, C, D] and inserts it at 2, giving [B, C, A, D].
         */
        @Override
        public void drop(int from, int to) {
            PhotoSourceFragment parent = mmParent.get();

            PhotoSource photoSource = parent.mAdapter.getItem(from);

            parent.mAdapter.remove(photoSource);
            parent.mAdapter.insert(photoSource, to);
            parent.mAdapter.notifyDataSetChanged();

            // Row positions shift after the move, so in dual pane the selected source's row is
            // checked again at its new index.
            if(parent.mDualPane) {
                parent.mListView.setItemChecked(parent.getIndex(parent.mSelectedSource), true);
            }

            // The adapter edits mPhotoSources itself, so saving that list stores the new order;
            // the shortcut list is saved alongside it unchanged.
            parent.mLibraryManager.setLibraryList(parent.mPhotoSources);
            parent.mLibraryManager.setMyLibraryList(parent.getActivity(), parent.mMyLibraryList);

        }
    }

}
