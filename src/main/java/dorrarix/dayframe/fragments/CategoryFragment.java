/*
 * Shows one discover category as a set of groups, one per photo source, where each group lists its
 * photostreams with a checkbox, a name link and an overflow button. onCreateView turns the
 * category's stream JSON into photostreams through generateMap. createNewStream then builds one
 * group view per source, and PhotostreamAdapter binds each row. Checking a row activates the
 * stream in the PlaylistManager and unchecking it deactivates the stream. Tapping the name opens a
 * gallery, and the overflow button offers slideshow, library and playlist actions. mCategory is
 * only set by the three-argument constructor; without it the layout stays empty.
 */
package dorrarix.dayframe.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreDetailFragment;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.dialogs.AddToPlaylistDialogFragment;
import dorrarix.dayframe.global.DefaultStreamsManager;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Category fragment for displaying photostream groups from the discover screen
 * quickly adds streams and groups to the selected playlist or just use as a library
 */
public class CategoryFragment extends CoreDetailFragment {
    /**
     * Category whose streams are listed; it is null with the first two constructors, and then no
     * groups are built.
     */
    protected DefaultStreamsManager.Category mCategory;

    /**
     * Defaults to acting as a detail fragment.
     */
    public CategoryFragment() {
        super(true);
    }

    public CategoryFragment(boolean asDetailFragment) {
        super(asDetailFragment);
    }

    public CategoryFragment(boolean asDetailFragment, DefaultStreamsManager.Category category) {
        super(asDetailFragment);
        this.mCategory = category;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }
        // The category title is applied only when the fragment is not shown as a detail fragment.
        if (!mShowAsDetailFragment) {
            setActionbar();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category, container, false);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.sourceLayout);

        // Groups are added in HashMap iteration order, so their order on screen does not follow
        // the order of streams in the category.
        if (mCategory != null) {
            Map<PhotoSource, List<Photostream>> streamMap = generateMap();
            L.d("map.size(): %d", streamMap.size());
            for (Map.Entry<PhotoSource, List<Photostream>> entry : streamMap.entrySet()) {
                View streamView = createNewStream(entry.getValue());
                // createNewStream returns null for an empty list. generateMap never stores one,
                // but the check keeps a null from reaching addView.
                if (streamView != null) {
                    layout.addView(streamView);
                }
            }
        }

        return v;
    }


    @Override
    protected void setActionbar() {
        super.setActionbar();
        // With no category set, this method applies no title of its own.
        if (mCategory != null)
            ((DayFrameMenuActivity) getActivity()).updateActionBar(mCategory.name);

        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Helper method to create a full stream view
     */
    @SuppressLint("InflateParams")
    protected View createNewStream(List<Photostream> streams) {
        // Returns null when streams is null or empty. The icon and heading come from the first
        // stream only, since each list from generateMap holds streams of a single PhotoSource.
        View view = null;
        L.d("streams is null: %s", streams == null);
        if (streams != null && streams.size() > 0) {
            L.d("streams.size(): %d", streams.size());
            // Inflated without a parent because the caller adds it to the LinearLayout later,
            // hence the InflateParams suppression.
            view = getInflater().inflate(R.layout.fragment_category_group, null);

            ImageView iconView = (ImageView) view.findViewById(R.id.streamImage);
            iconView.setImageResource(streams.get(0).getIconResource(getActivity()));

            TextView txtView = (TextView) view.findViewById(R.id.streamName);
            txtView.setText(streams.get(0).getPhotoSource().getName(getActivity()));

            ListView listView = (ListView) view.findViewById(R.id.streamList);
            listView.setAdapter(new PhotostreamAdapter(getActivity(), R.layout.list_item_photo_source, streams));

            // Runs after setAdapter so that the helper sees the adapter's rows.
            Util.setListViewHeightBasedOnChildren(listView);
        }
        return view;
    }

    /**
     * Helper method to generate the stream map for the categories/groups
     */
    protected Map<PhotoSource, List<Photostream>> generateMap() {
        // Buckets streams by PhotoSource: each JSON wrapper becomes a photostream that is appended
        // to its source's list, and the list is created the first time that source appears. For
        // example, streams from sources A, B, A give A→[1st, 3rd] and B→[2nd]. Requires mCategory
        // to be non-null.
        Map<PhotoSource, List<Photostream>> map = new HashMap<>();
        L.d("mCategory.streamsJson.size(): %d", mCategory.streamsJson.size());
        for (DefaultStreamsManager.StreamJSONWrapper pair : mCategory.streamsJson) {
            Photostream photo = PhotostreamFactory.createPhotostream(getApp(), pair.streamJson);
            List<Photostream> streams = null;
            if (map.containsKey(photo.getPhotoSource())) {
                streams = map.get(photo.getPhotoSource());
            }
            if (streams == null) {
                streams = new ArrayList<>();
            }
            streams.add(photo);
            // Putting an existing list back changes nothing; for a new list this is what stores
            // it.
            map.put(photo.getPhotoSource(), streams);
        }
        return map;
    }

    /**
     * The cast assumes the host application is a PhotoApp, and it works only while the fragment is
     * attached.
     */
    public PhotoApp getApp() {
        return ((PhotoApp) getActivity().getApplication());
    }

    public LayoutInflater getInflater() {
        return (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();
        // The scroll view is looked up in the activity, so nothing scrolls when the current
        // activity layout has no R.id.scrollView.
        if (((ScrollView) getActivity().findViewById(R.id.scrollView)) != null)
            ((ScrollView) getActivity().findViewById(R.id.scrollView)).smoothScrollTo(0, 0);
    }

    protected void addActivateStream(Photostream stream) {
        // Activation always starts from photo index 0.
        activateStreamAndLoad(stream, 0);
    }

    protected void deactivateStream(Photostream stream) {
        // Exceptions are logged and not rethrown, and the checkbox keeps the state the user set.
        try {
            PlaylistManager.getInstance(getApp()).deactivateStream(stream);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    /**
     * Called from the row checkbox listener. Setting a CompoundButton to the state it already has
     * does not notify the listener, so this does not loop.
     */
    protected void handleSelection(CheckBox chkBx, boolean isChecked, Photostream stream) {
        if (isChecked) {
            chkBx.setChecked(true);
            addActivateStream(stream);
        } else {
            chkBx.setChecked(false);
            deactivateStream(stream);
        }
    }

    /**
     * Inner class to control the view of the photostream items
     */
    public class PhotostreamAdapter extends BaseAdapter {
        protected Context context;
        protected int layout;
        /**
         * Streams of one photo source, one per row.
         */
        protected List<Photostream> items;

        public PhotostreamAdapter(Context context, int layout, List<Photostream> items) {
            this.context = context;
            this.layout = layout;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int postion) {
            return 0;
        }

        /**
         * Helper method to create photostream items for view
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is reused when given, so the checkbox state and every listener must be
            // rebound for the current position.
            View view = convertView;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(layout, null);
            }

            // Remove the previous listeners if applicable
            final Photostream photostream = items.get(position);
            final CheckBox chkBx = (CheckBox) view.findViewById(R.id.selectStream);

            // Clearing the old listener before setChecked stops a recycled row from activating or
            // deactivating the stream it showed before.
            chkBx.setOnCheckedChangeListener(null);
            // The box shows whether the selected playlist already holds this stream.
            boolean hasStream = PlaylistManager.getInstance(getApp()).getSelectedPlaylist().hasPhotostream(getDfActivity(), photostream);
            chkBx.setChecked(hasStream);
            chkBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    handleSelection(chkBx, isChecked, photostream);
                }
            });

            TextView streamName = (TextView) view.findViewById(R.id.text);
            streamName.setText(photostream.getNameResource(context));
            streamName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Makes this the manager's current stream before its gallery opens.
                    PlaylistManager.getInstance(getApp()).setStream(photostream);
                    GalleryFragment fragment = getDfActivity().createGalleryFragment(photostream, false);
                    getDfActivity().setGalleryFragment(fragment, false);
                }
            });

            ImageButton listCarot = (ImageButton) view.findViewById(R.id.listCarot);
            listCarot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PopupMenu is used from API 11 up; older devices get an AlertDialog list
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        showMenuPopup(context, v, photostream);
                    } else {
                        showMenuDialog(context, v, photostream);
                    }
                }
            });

            return view;
        }

        /**
         * Replaces the rows' data and redraws the list.
         */
        public void setItems(List<Photostream> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    protected void activateStreamAndLoad(Photostream photostream, int photoIndex) {
        try {
            // Exceptions from the manager are logged and swallowed.
            PlaylistManager.getInstance(getApp()).activateAndLoadStream(photostream, photoIndex);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    protected void onPlaySlideshowClick(Photostream stream) {
        // The stream is set on the manager and also passed by key. The arguments mark it as not
        // tied to a playlist and start playback at photo 0 with autoPlay on.
        PlaylistManager.getInstance(getApp()).setStream(stream);

        Bundle args = new Bundle();
        args.putBoolean("isConnectedToPlaylist", false);
        args.putString("photostreamKey", stream.getKey());
        args.putBoolean("autoPlay", true);
        args.putInt("photoIndex", 0);

        // Launch and start playing the slideshow
        getDfActivity().showSlideshow(true, false, args);
    }

    protected void onAddToPlaylistClick(Photostream stream) {
        // Non-prime users get a toast and nothing else. The popup disables this item and the
        // dialog hides it, but this guard covers any other route here.
        if (!DayFrameUtil.isPrimeEnabled(getActivity())) {
            Util.makeToast(getDfActivity(), R.string.only_in_prime, 0);
            return;
        }
        PlaylistManager plManager = PlaylistManager.getInstance(getApp());
        // If the stream is missing from the photostreams playlist, it is first added there as
        // inactive, so the manager holds it before the dialog opens.
        if (!plManager.getPhotostreamsPlaylist().hasStream(stream)) {
            plManager.addInactiveStream(stream);
        }

        Playlist playlist = null;
        Bundle args = getArguments();

        // Without a playlistKey argument, the dialog receives a null playlist.
        if (args != null && args.containsKey("playlistKey")) {
            playlist = plManager.getPlaylist(args.getString("playlistKey"));
        }

        AddToPlaylistDialogFragment addToPlaylistFrag = new AddToPlaylistDialogFragment(playlist, stream);
        addToPlaylistFrag.show(getFragmentManager());
    }

    protected void onAddToLibraryClick(Photostream stream) {
        try {
            // Adds the stream without activating it; errors are logged and swallowed.
            PlaylistManager.getInstance(getApp()).addInactiveStream(stream);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    @TargetApi(11)
    protected void showMenuPopup(Context context, View v, final Photostream photostream) {
        PopupMenu popup = new PopupMenu(getActivity(), v);

        popup.inflate(R.menu.menu_context_discover);
        // Without prime, the add-to-playlist item stays visible but is disabled.
        popup.getMenu().findItem(R.id.menuAddToPlaylistBtn).setEnabled(DayFrameUtil.isPrimeEnabled(getActivity()));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menuPlaySlideshowBtn:
                        onPlaySlideshowClick(photostream);
                        return true;
                    case R.id.menuAddToPlaylistBtn:
                        onAddToPlaylistClick(photostream);
                        return true;
                    case R.id.menuAddToLibraryBtn:
                        onAddToLibraryClick(photostream);
                        return true;
                }
                // Items not handled here return false.
                return false;
            }
        });

        popup.show();
    }

    protected void showMenuDialog(final Context context, View v, final Photostream photostream) {
        List<String> menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.play_slideshow));
        menuItems.add(getString(R.string.add_to_library));

        // Without prime the playlist entry is left out, so the dialog lists two items instead of
        // three.
        if (DayFrameUtil.isPrimeEnabled(getActivity())) {
            menuItems.add(getString(R.string.add_to_playlist));
        }

        // The sized argument only fixes the element type; with two or three items, toArray
        // allocates a new array of the right length.
        final String[] strMenuItems = menuItems.toArray(new String[1]);

        // Prepare the dialog window
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(getString(R.string.menu));
        alertDialog.setItems(strMenuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The choice is matched by label text, not by index, so the order of entries can
                // change without breaking the mapping.
                if (which < strMenuItems.length) {
                    if (getString(R.string.play_slideshow).equals(strMenuItems[which])) {
                        onPlaySlideshowClick(photostream);
                    } else if (getString(R.string.add_to_library).equals(strMenuItems[which])) {
                        onAddToLibraryClick(photostream);
                    } else if (getString(R.string.add_to_playlist).equals(strMenuItems[which])) {
                        // Prime is checked again at click time.
                        if (DayFrameUtil.isPrimeEnabled(getActivity())) {
                            onAddToPlaylistClick(photostream);
                        } else {
                            Util.makeToast(context, R.string.only_in_prime, 0);
                        }
                    }
                }
            }
        });

        showAlertDialog(alertDialog);
    }
}
