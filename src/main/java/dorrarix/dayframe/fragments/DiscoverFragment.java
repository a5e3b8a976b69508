/*
 * Lists the default stream categories below a header row and opens the chosen one in a
 * CategoryFragment. When the layout has a details pane, the selected category is highlighted and
 * shown beside the list at once. Otherwise, a tap pushes the category page onto the back stack.
 * The selection lives in static fields, so every instance shares it and it outlives a single
 * fragment, while onCreate resets it to the first category. On a configuration change, the view is
 * rebuilt inside the existing root and the detail pane is replaced.
 */
package dorrarix.dayframe.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreFragment;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.global.DefaultStreamsManager;
import dorrarix.util.L;

import java.util.List;

/**
 * Base discover fragment class
 * lists the categories of the default streams for quick launching
 */
public class DiscoverFragment extends CoreFragment {
    /**
     * ListView position of the selection, where the header counts as position 0.
     */
    protected static int mSelectedPosition;
    protected static DefaultStreamsManager.Category mSelectedCategory;

    protected List<DefaultStreamsManager.Category> mCategoriesList;

    protected CategoryAdapter mAdapter;
    protected ListView mCategories;
    protected boolean mStateSaved = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DefaultStreamsManager daManager = new DefaultStreamsManager();
        mCategoriesList = daManager.getCategories(getActivity());

        L.d("mCategoriesList.size(): %d", mCategoriesList.size());
        // The header takes position 0, so the first category sits at position 1. An empty list
        // leaves the static selection as it was.
        if (mCategoriesList.size() > 0) {
            mSelectedCategory = mCategoriesList.get(0);
            mSelectedPosition = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment main view
        View discoverView = inflater.inflate(R.layout.fragment_discover, container, false);

        initView(discoverView);
        // Passing false keeps a single-pane layout waiting for a tap, while a dual pane shows the
        // selected category at once.
        setFragment(false);

        return discoverView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    protected void initView(View view) {
        L.d();

        // Dual pane is decided by whether the inflated layout contains the details container, so
        // it is recomputed on every inflate.
        mDualPane = view.findViewById(R.id.details) != null;
        mCategories = (ListView) view.findViewById(R.id.categoryList);

        View header = getActivity().getLayoutInflater().inflate(R.layout.fragment_discover_header, null);
        // The header is added before setAdapter, which older ListView versions require.
        mCategories.addHeaderView(header);

        // set the adapter of category and default streams
        mAdapter = new CategoryAdapter(getActivity(), mCategoriesList);
        mCategories.setAdapter(mAdapter);

        // set the ui mode, no selection
        mCategories.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // Clears any checked row.
        mCategories.setItemChecked(-1, true);
        mCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Position 0 is the header and is ignored. getItemAtPosition accounts for the
                // header, so position 1 yields the first category.
                if (position > 0) {
                    mSelectedCategory = (DefaultStreamsManager.Category) parent.getItemAtPosition(position);
                    mSelectedPosition = position;
                    setFragment(true);
                }
            }
        });
    }

    /**
     * Does nothing without a selection. In dual pane it checks and scrolls to the row and replaces
     * the detail fragment whatever userInteraction is. In single pane only a tap opens the
     * category, as a back-stack page, with no row checked.
     */
    protected void setFragment(boolean userInteraction) {
        if (mSelectedCategory != null) {
            if (mDualPane) {
                mCategories.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                mCategories.setItemChecked(mSelectedPosition, true);
                mCategories.smoothScrollToPosition(mSelectedPosition);

                getDfActivity().setDetailsFragment(this, new CategoryFragment(mDualPane, mSelectedCategory));
            } else if (userInteraction) {
                mCategories.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                mCategories.setItemChecked(-1, true);
                mCategories.smoothScrollToPosition(-1);

                getDfActivity().setFragmentWithBackStack(new CategoryFragment(mDualPane, mSelectedCategory), false);
            }
        }
    }

    protected void populateViewForOrientation(LayoutInflater inflater, ViewGroup container) {
        L.d();

        // Clears the old views from the fragment's root. Because a container is passed, the new
        // orientation's layout is inflated directly into it.
        container.removeAllViewsInLayout();

        View view = inflater.inflate(R.layout.fragment_discover, container);
        initView(view);

        // Passes false so the single-pane layout does not open the category without a tap.
        setFragment(false);

        // Marks the pending configuration change as applied.
        mConfChangedInBackground = false;
    }

    @Override
    protected void applyConfigurationChanges(boolean landscapeMode) {
        L.d("landscapeMode: %s", landscapeMode);

        // The old detail fragment is removed first; setFragment then adds a new one if the new
        // layout is dual pane.
        getDfActivity().removeDetailFragment(this);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateViewForOrientation(inflater, (ViewGroup) getView());
    }

    @Override
    protected void setActionbar() {
        super.setActionbar();
        getDfActivity().updateActionBar(R.string.discover_title);

        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public DayFrameMenuActivity getDfActivity() {
        return (DayFrameMenuActivity) getActivity();
    }

    /**
     * The discover screen list item adapter
     */
    public class CategoryAdapter extends BaseAdapter {
        protected List<DefaultStreamsManager.Category> mCatAdapterList;
        protected Context mContext;

        public CategoryAdapter(Context ctx, List<DefaultStreamsManager.Category> catList) {
            mContext = ctx;
            mCatAdapterList = catList;
        }

        @Override
        public int getCount() {
            // A null list shows zero rows.
            return mCatAdapterList == null ? 0 : mCatAdapterList.size();
        }

        @Override
        public DefaultStreamsManager.Category getItem(int position) {
            return mCatAdapterList == null ? null : mCatAdapterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DefaultStreamsManager.Category category = getItem(position);
            View view;
            ViewHolder holder;

            // The ViewHolder is kept in the row's tag, so recycled rows skip findViewById.
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.list_item_discover, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            holder.setDetails(category);
            return view;
        }

        public void setTimer(List<DefaultStreamsManager.Category> catList) {
            // Swaps in a new category list and redraws the rows.
            mCatAdapterList = catList;

            notifyDataSetChanged();
        }

        class ViewHolder {
            protected TextView mCategoryName;

            public ViewHolder(View v) {
                mCategoryName = (TextView) v.findViewById(R.id.categoryName);
            }

            public void setDetails(DefaultStreamsManager.Category cat) {
                mCategoryName.setText(cat.name);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set on save and never cleared here, so once state has been saved, later stops leave the
        // detail fragment in place.
        mStateSaved = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a dual-pane stop before any state save removes the detail fragment.
        if (!mStateSaved && mDualPane) {
            getDfActivity().removeDetailFragment(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reapplied on every resume, so it comes back when the user returns to this
        // screen.
        setActionbar();
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();
        if (mCategories != null) {
            mCategories.setSmoothScrollbarEnabled(true);
            // Position 0 is the header row, so this scrolls to the very top.
            mCategories.smoothScrollToPosition(0);
        }
    }
}
