/*
 * Browses a folder tree one level at a time and lets the user check folders that hold pictures,
 * then hands the checked entries to a listener. Subclasses supply the entries (onLoadEntries), the
 * photo source and the title. startAsyncTask loads a folder in the background; onPostExecute wraps
 * each entry with its prior-selection state from mPaths, pushes a StackItem and calls setAdapter
 * to show it. mEntryStack holds the visited folders, with the shown one on top, and moveBack pops
 * it. The accept menu item is visible only while some row in the shown folder is checked.
 */
package dorrarix.dayframe.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.folder.model.Entry;
import dorrarix.photos.volley.DorrarixLocalEnabledImageLoader;
import dorrarix.photos.volley.PhotoApiNetworkImageView;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public abstract class FolderListFragment extends Fragment implements IBackPress {

	/**
	 * Shared sentinel row placed first in every listing loaded while the stack is non-empty;
	 * clicks recognise it by reference, row binding by file name.
	 */
	public static final Entry BACK_ENTRY = new Entry("< back", "< top", true);
	protected ListView mLvEntry;
	protected EntryAdapter mAdapter;

	/**
	 * Created in onCreate; the top item is the folder currently displayed, and each item keeps its
	 * own wrapper list, so checkbox states survive navigating away and back.
	 */
	protected Stack<StackItem> mEntryStack;
	/**
	 * May be null; the calls that reach isEntrySelected check for that first.
	 */
	protected List<String> mPaths;  
	/**
	 * Most recent load, kept so moveBack can cancel it.
	 */
	protected EntryLoaderAsyncTask mELAsyncTask;
	protected OnFolderSelected mListener;
	/**
	 * Assigned in onCreateOptionsMenu; showAndEnableAcceptButton dereferences it, so the menu must
	 * have been created before any selection update.
	 */
	protected MenuItem mAcceptButton;
	protected Entry mEntry;

	protected View mView;

	/**
	 * Pairs an entry with its checkbox state; the checkbox listener writes mSelected and both the
	 * accept-button logic and the accept action read it.
	 */
	public static class EntryWrapper {
		public EntryWrapper(Entry pEntry, boolean pSelected) {
			super();
			this.mEntry = pEntry;
			this.mSelected = pSelected;
		}
		public Entry mEntry;
		public boolean mSelected;
	}

	public static class StackItem {
		public StackItem(Entry pEntry, List<EntryWrapper> pEntries) {
			super();
			this.mEntry = pEntry;
			this.mEntries = pEntries;
		}
		public Entry mEntry;
		public List<EntryWrapper> mEntries;
	}

	/**
	 * Leaves mPaths and mListener null, so nothing is pre-checked and accept does nothing.
	 */
	public FolderListFragment() {
	}


	/**
	 * Creates the fragment with the paths of previously selected entries and the selection listener.
	 * @param pPaths paths to checked, selected entries during the view create.
	 * @param pListener
	 */
	public FolderListFragment(List<String> pPaths, OnFolderSelected pListener) {
		mPaths = pPaths;
		mListener = pListener;
	}

	public class EntryAdapter extends BaseAdapter {
		Context mContext;
		List<EntryWrapper> mEntries;
		LayoutInflater mInflater;

		public EntryAdapter(Context pContext, List<EntryWrapper> pEntries) {
			mContext = pContext;

			// The activity fallback also yields null if the fragment is not attached; the inflater
			// lookup then fails, is logged, and mInflater stays null.
			if (mContext == null) {
				// fall back to the activity when no context was given
				mContext = FolderListFragment.this.getActivity();
			}
			try {
				mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			} catch (Exception e) {
				ExceptionLogger.log(e);
				e.printStackTrace();
				if (mContext == null) {
					Crashlytics.log("mContext is null in FolderListFragment$EntryAdapter constructor");
				}
				Crashlytics.logException(e);
			}

			mEntries = pEntries;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final EntryWrapper entryWrapper = (EntryWrapper) getItem(position);
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored in their tag, so the findViewById lookups
			// run once per inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_folder, parent, false);
				viewHolder = new ViewHolder(mContext, convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.setDetails(convertView, entryWrapper);
			return convertView;
		}

		public class ViewHolder{
			NetworkImageView entryImage;
			TextView entryName;
			TextView entryDetails;
			CheckBox selectionMark;

			public ViewHolder(Context pContext, View pConvertView){
				entryImage = (NetworkImageView) pConvertView.findViewById(R.id.entryImage);
				entryName = (TextView) pConvertView.findViewById(R.id.entryName);
				entryDetails = (TextView) pConvertView.findViewById(R.id.entryDetail);
				selectionMark = (CheckBox) pConvertView.findViewById(R.id.selectionMark);
			}

			public void setDetails(final View convertView, final EntryWrapper entryWrapper){
				// Listeners are reattached on every bind because a recycled row may previously
				// have shown another entry.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Disabled rows, which are entries with no subfolders and no files, ignore
						// clicks; non-folder entries are not navigable either.
						if (v.isEnabled()) {
							if (entryWrapper.mEntry == BACK_ENTRY) {
								moveBack();
							} else {
								if (entryWrapper.mEntry.isDir()) {
									startAsyncTask(entryWrapper.mEntry);  // move forward to this dir
								}
							}
						}
					}
				});
				// Detached before setChecked below, otherwise the recycled row's old listener
				// would copy this entry's state into the previous wrapper.
				selectionMark.setOnCheckedChangeListener(null);
				
				if (entryWrapper == null) {
					return;
				}
				

				// Reads as back-row OR (folders >= 1 AND files <= 0). For example, 2 folders and 0
				// files gives a navigable row with no checkbox, 2 folders and 3 files gives a
				// checkbox, and 0 of both gives a disabled row.
				if (entryWrapper.mEntry.getFileName().equals(BACK_ENTRY.getFileName()) || (entryWrapper.mEntry.getNoOfFolder() >= 1) && (entryWrapper.mEntry.getNoOfFiles() <=0)) {
					selectionMark.setVisibility(View.GONE);
					selectionMark.setChecked(false);
					convertView.setEnabled(true);
				} else if (entryWrapper.mEntry.getNoOfFiles() >= 1){
					convertView.setEnabled(true);
					selectionMark.setVisibility(View.VISIBLE);
					selectionMark.setChecked(entryWrapper.mSelected);
				} else {
					convertView.setEnabled(false);
					selectionMark.setChecked(false);
					selectionMark.setVisibility(View.GONE);
				}

				entryName.setText(entryWrapper.mEntry.getFileName());
				entryDetails.setText("");

				entryImage.setDefaultImageResId(R.drawable.app_icon);
				if (entryWrapper.mEntry.isDir() && entryWrapper.mEntry.getFileName().equals(BACK_ENTRY.getFileName())) {
					entryImage.setVisibility(View.GONE);
				} else if (entryWrapper.mEntry.isDir()) {
					entryImage.setVisibility(View.VISIBLE);
					entryImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_folder)); 

					// Builds the count line. For example, 2 folders and 1 file gives "2 " +
					// folders + dot_spacer + "1 " + picture. With both counts zero the
					// no_photos_found text is shown instead.
					String folderDetailText = "";

					if (entryWrapper.mEntry.getNoOfFolder() == 1) {
						folderDetailText = entryWrapper.mEntry.getNoOfFolder() + " " + getResources().getString(R.string.folder);
					} else if (entryWrapper.mEntry.getNoOfFolder() > 1) {
						folderDetailText = entryWrapper.mEntry.getNoOfFolder() + " " + getResources().getString(R.string.folders);
					}

					if (entryWrapper.mEntry.getNoOfFiles() == 1) {
						if (folderDetailText.length() > 0)
							folderDetailText += mContext.getString(R.string.dot_spacer);
						folderDetailText += entryWrapper.mEntry.getNoOfFiles() + " " + getResources().getString(R.string.picture);
					} else if (entryWrapper.mEntry.getNoOfFiles() > 1) {
						if (folderDetailText.length() > 0)
							folderDetailText += mContext.getString(R.string.dot_spacer);
						folderDetailText += entryWrapper.mEntry.getNoOfFiles() + " " + getResources().getString(R.string.pictures);
					}

					if (TextUtils.isEmpty(folderDetailText)) {
						entryDetails.setText(getResources().getString(R.string.no_photos_found));
					} else {
						entryDetails.setText(folderDetailText);
					}
				} else {

					entryImage.setVisibility(View.VISIBLE);
					// Non-folder entries load a thumbnail through the application's image loader;
					// the casts require the application to be DayFrameAppImpl and the view to be
					// PhotoApiNetworkImageView.
					DorrarixLocalEnabledImageLoader imageLoader = (DorrarixLocalEnabledImageLoader) ((DayFrameAppImpl) getActivity().getApplication()).getImageLoader();
					((PhotoApiNetworkImageView)entryImage).setImageUrl(entryWrapper.mEntry.getThumbnailUrl(getPhotoSource()), 
							imageLoader, 
							getPhotoSource(),
							PhotoAPIManager.getInstance((PhotoApp) getActivity().getApplication()));
				}

				selectionMark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
						// Records the change, then rechecks every row in this adapter to decide
						// whether accept is shown.
						entryWrapper.mSelected = pIsChecked;
						invalidateOptionMenu(getEntries());

					}
				});
			}
		}

		public List<EntryWrapper> getEntries() {
			return mEntries;
		}

		@Override
		public int getCount() {
			return mEntries != null ? mEntries.size() : 0;
		}

		@Override
		public Object getItem(int pPosition) {
			return mEntries != null ? mEntries.get(pPosition) : null;
		}

		@Override
		public long getItemId(int pPosition) {
			return 0;
		}

	}

	@Override
	public View getView() {
		// Returns the view saved in onCreateView, which setAdapter and the load task use to find
		// the list and empty view.
		return mView;
	}

	/**
	 * Shows and enables the accept button when at least one entry is selected
	 */
	public void invalidateOptionMenu(List<EntryWrapper> pEntryWrapperList) {
		// Shows and enables together. An empty list, or one with nothing checked, hides the
		// button.
		boolean hasSelection = false;

		for (EntryWrapper entryWrapper:pEntryWrapperList) {
			if (entryWrapper.mSelected) {
				hasSelection = true;				
				break;
			}
		}

		showAndEnableAcceptButton(hasSelection, hasSelection);
	}

	/**
	 * Checks the stored list of paths to see if this entry is in the prior selection.  If so, it was a prior selection.
	 * @param pEntry
	 * @return
	 */
	protected boolean isEntrySelected(Entry pEntry) {
		// Matches paths case-insensitively and requires a non-null mPaths.
		for (String path:mPaths) {
			if (path.equalsIgnoreCase(pEntry.getPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves back in the navigation stack
	 */
	public boolean moveBack() {
		L.d(); 
		if (mELAsyncTask != null) {
			// A load still running means the clicked folder has not been pushed yet, because
			// pushing happens in onPostExecute. Cancelling it and redisplaying the top item
			// returns the user to the folder they clicked from.
			boolean loading = !mELAsyncTask.isCancelled() && mELAsyncTask.getStatus() != AsyncTask.Status.FINISHED;
			mELAsyncTask.cancel(true);
			if (loading && !mEntryStack.isEmpty()) {
				// the loading folder was never pushed, so redisplay the current one
				setAdapter(getActivity(), mEntryStack.peek());
				return true;
			}
		}
		// Without a pending load, the shown folder is popped. Stack [root, A] pops A, shows root
		// and returns true. Stack [root] pops root and returns false, so the back press is left
		// unhandled.
		boolean handled = true;
		if (!mEntryStack.isEmpty()) {
			mEntryStack.pop();
			if (!mEntryStack.isEmpty()) {
				final StackItem stackItem = mEntryStack.peek();
				setAdapter(getActivity(), stackItem);
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		return handled;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		L.d();
		// Registers as the activity's back-press handler; the cast requires a DayFrameMenuActivity
		// host, and onDestroyView unregisters.
		setHasOptionsMenu(true);
		((DayFrameMenuActivity) getActivity()).setIBackPress(this);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d();

		mEntryStack = new Stack<FolderListFragment.StackItem>();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_folders, menu);
		mAcceptButton = menu.findItem(R.id.accept);
		// Posted to run after this method returns rather than immediately, so the freshly inflated
		// accept item starts hidden and disabled.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				showAndEnableAcceptButton(false, false);
			}
		}, 1);

		L.d();
	}

	/**
	 * Define this abstract method that returns the correct Photo Source constant
	 * @return
	 */
	public abstract PhotoSource getPhotoSource();
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.d();

		// Requests a menu rebuild, which leads to onCreateOptionsMenu and the assignment of
		// mAcceptButton.
		getActivity().supportInvalidateOptionsMenu();
		mView = inflater.inflate(R.layout.fragment_folder_list, null);

		mLvEntry = (ListView) mView.findViewById(R.id.lvEntry);  
		return mView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		L.d();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		L.d();
		((DayFrameMenuActivity) getActivity()).setIBackPress(null);
	}

	/**
	 * implement the data loading call back
	 * @param pEntry
	 * @return
	 */
	public abstract List<Entry> onLoadEntries(Entry pEntry);

	/**
	 * Process the menu item selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Collects only rows of the currently shown folder; checks made in other folders on the
		// stack are not included.
		if (item.getItemId() == R.id.accept && item.isEnabled() && mListener != null) {

			List<Entry> photoDirEntries = new ArrayList<Entry>();
			for (EntryWrapper entryWrapper:mAdapter.getEntries()) {
				if (entryWrapper.mSelected) {
					photoDirEntries.add(entryWrapper.mEntry);
				}
			}

			mListener.onSelected(photoDirEntries);
			
			L.d("onBackPressed");
			// With the stack emptied, a moveBack reached through handleBackPress returns false,
			// letting the activity's own back handling proceed.
			mEntryStack.clear();
			getActivity().onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		L.d();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		L.d();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		L.d();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		L.d();
	}

	/**
	 * Set a new entry and list w/ this call back.
	 * @param pStackItem
	 */
	public void setAdapter(Context pContext, StackItem pStackItem) {
		// mEntry is updated before setTitle so the title reflects the new folder.
		mEntry = pStackItem.mEntry;
		L.d("stackItem.mEntry.getPath(): %s", pStackItem.mEntry.getPath());
		
		setTitle();
		// A null entry list yields an empty adapter and a hidden accept button.
		if (pStackItem.mEntries != null) {
			mAdapter = new EntryAdapter(pContext, pStackItem.mEntries);
			invalidateOptionMenu(pStackItem.mEntries);
		} else {
			mAdapter = new EntryAdapter(pContext, new ArrayList<FolderListFragment.EntryWrapper>());

			invalidateOptionMenu(new ArrayList<FolderListFragment.EntryWrapper>());
		}
		mLvEntry.setAdapter(mAdapter);

		TextView emptyView = (TextView)getView().findViewById(R.id.emptyView);
		emptyView.setText(getResources().getString(R.string.no_files_found));
		// The empty view is shown with the no_files_found text when the adapter has no rows.
		mLvEntry.setEmptyView(getView().findViewById(R.id.emptyView));

		// now look to see if this is a pre-checked entry
		boolean isEntryExist = false;
		if (mPaths != null && mEntry.getNoOfFiles() >= 1) {
			for (String path : mPaths) {
				L.d("Exists path: %s", path);
				if (mEntry.getPath().equalsIgnoreCase(path)) {
					isEntryExist = true;
					break;
				}
			}
		}

		L.d("mEntry.getNoOfFiles(): %d", mEntry.getNoOfFiles());
		L.d("isEntryExist: %s", isEntryExist);
	}
	
	/**
	 * Call back for setting the title of the activity with the implementing fragments
	 */
	public abstract void setTitle();

	/**
	 * Shows and sets the enabled state of the accept button on the menu
	 * @param pShow
	 * @param pEnabled
	 */
	public void showAndEnableAcceptButton(boolean pShow, boolean pEnabled) {
		mAcceptButton.setVisible(pShow);
		mAcceptButton.setEnabled(pEnabled);
	}

	public void sortEntries(List<Entry> listOfEntries) {
		// Sorts in place with folders first, then case-insensitive names within each group. For
		// example, b.jpg, Zed/ and a/ become a/, Zed/, b.jpg.
		Collections.sort(listOfEntries, new Comparator<Entry>()
				{
			@Override
			public int compare(Entry s1, Entry s2)
			{
				if ((s1.isDir() && s2.isDir()) || ((!s1.isDir()) && (!s2.isDir()))) {
					return s1.getFileName().compareToIgnoreCase(s2.getFileName());
				}

				if (s2.isDir()) {
					return 1;
				}

				if (s1.isDir()) 
					return -1;

				return 0;
			}
				});
	}


	public void startAsyncTask(Entry pEntry) {
		// Stores the new task so a back press during loading can cancel it.
		mELAsyncTask = new EntryLoaderAsyncTask(getActivity(), pEntry);
		mELAsyncTask.execute();
	}

	/**
	 * Loads the list of entries for each part of the navigation
	 */
	public class EntryLoaderAsyncTask extends AsyncTask<Void, Void, List<Entry>> {

		protected Entry mEntry;
		protected Context mContext;

		public EntryLoaderAsyncTask(Context pContext, Entry pEntry) {
			mContext = pContext;
			mEntry = pEntry;
		}

		@Override
		protected List<Entry> doInBackground(Void... arg0) {
			List<Entry> tempEntryList = new ArrayList<Entry>(); 

			// Runs off the main thread. Any folder loaded while the stack is non-empty gets the
			// back row prepended, so the first folder loaded has none.
			if (mEntryStack.isEmpty() == false) {
				tempEntryList.add(BACK_ENTRY);
			} 

			List<Entry> entryList = onLoadEntries(mEntry);

			// A null result leaves only the back row, if any.
			if (entryList != null) {
				sortEntries(entryList);
				tempEntryList.addAll(entryList);
			}

			return tempEntryList;
		}

		@Override
		protected void onPostExecute(List<Entry> pListOfEntries) {
			super.onPostExecute(pListOfEntries);

			// Skips all UI work once the fragment is detached; when cancelled it restores
			// visibility but pushes nothing.
			if (isAdded()) {
				getView().findViewById(R.id.emptyView).setVisibility(View.GONE);
				getView().findViewById(R.id.lvEntry).setVisibility(View.VISIBLE);

				if (!isCancelled()) {
					List<EntryWrapper> entryWrapperList = new ArrayList<EntryWrapper>();
					for (Entry entry : pListOfEntries) {
						// Pre-checks entries whose path appears in mPaths.
						EntryWrapper ew = new EntryWrapper(entry, mPaths != null && isEntrySelected(entry));
						entryWrapperList.add(ew);
					}

					StackItem osi = new StackItem(mEntry, entryWrapperList);

					mEntryStack.push(osi);  // add our DP entry and then call back to our base class to manage the UI and nav stack

					setAdapter(mContext, osi);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the list and shows a loading message until onPostExecute or setAdapter
			// replaces it.
			getView().findViewById(R.id.lvEntry).setVisibility(View.GONE);
			getView().findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.emptyView)).setText(getResources().getString(R.string.loading));
		}
	}

	/**
	 * Receives the checked entries of the shown folder when accept is pressed.
	 */
	public static interface OnFolderSelected {
		public void onSelected(List<Entry> pEntries);
	}

	/* (non-Javadoc)
	 * @see dorrarix.dayframe.fragments.IBackPress#handleBackPress()
	 */
	@Override
	public boolean handleBackPress() {
		// Delegates to moveBack; false signals that the fragment did not consume the back press.
		final boolean result = moveBack();
		L.d("handled: %s", result);
        return result;
	}
}
