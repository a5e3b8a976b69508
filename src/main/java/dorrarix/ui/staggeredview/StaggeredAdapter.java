package dorrarix.ui.staggeredview;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;

import java.util.List;

/**
 * Hands the staggered grid one Container per item. Observers registered by the grid are told when
 * the items are replaced.
 */
public abstract class StaggeredAdapter<T> {

	/**
	 * Builds and releases the view of a container as it comes into and goes out of sight.
	 */
	public interface IContainerListener {
		/**
		 * @param container an existing view to rebind in place, or null to create one
		 */
		View getView(int position, View container);

		void onLoad(int position, View container, boolean loadImage);

		void onRelease(View container);

		void onCancleImageRequest(View container);
	}

	protected Context mContext;
	protected List<T> mItems;
	/**
	 * DataSetObservable throws IllegalStateException for an observer registered twice or
	 * unregistered while not registered, and IllegalArgumentException for null.
	 */
	protected final DataSetObservable mDataSetObservable = new DataSetObservable();

	public StaggeredAdapter(Context context, List<T> items) {
		mContext = context;
		mItems = items;
	}

	/**
	 * The container of the item, or null when the item has nothing to show.
	 */
	public abstract Container getContainer(int index);

	public int getCount() {
		// A null list counts as no items.
		return mItems == null ? 0 : mItems.size();
	}

	public T getItem(int index) {
		return mItems.get(index);
	}

	/**
	 * Replaces the items and tells the observers.
	 */
	public void setItems(List<T> items) {
		mItems = items;
		// The new list is in place before observers are told, so they read the new count.
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		mDataSetObservable.notifyChanged();
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}
}
