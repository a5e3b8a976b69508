/*
 * Array adapter that narrows a list as text is typed into a search field, matching the lower-cased
 * text against one String field of each item, picked by name through reflection. The constructor
 * copies all items into mNewItem and registers a text watcher. Each text change then rebuilds
 * mUserList, the same list handed to the base adapter and held by the caller, from that copy and
 * refreshes the list. A loading flag adds one extra row at the end.
 */
package dorrarix.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListFilterAdapter<T> extends ArrayAdapter<T> {
    protected Context mCtx;
    protected List<T> mUserList;
    /**
     * Snapshot of every item at construction; filtering always starts from it, so an empty query
     * restores the full list.
     */
    protected List<T> mNewItem;
    protected int mlayoutResourceId;
    protected int mTextResourceId;
    protected String mKey;
    protected EditText mSearchText;
    protected boolean showLoading = false;
    protected boolean mFilter = false;

    public ListFilterAdapter(Context ctx, int resourceId, int textResourceId,
                             List<T> userList, String key, EditText searchText, boolean showLoading) {
        super(ctx, resourceId, userList);
        mCtx = ctx;
        mlayoutResourceId = resourceId;
        mTextResourceId = textResourceId;
        mUserList = userList;
        mNewItem = new ArrayList<T>();
        mNewItem.addAll(mUserList);
        mKey = key;
        mSearchText = searchText;
        this.showLoading = showLoading;
        setTextChangeListener();
    }

    /**
     * Example, key name, items named Anna and Ben: typing AN becomes an and only Anna stays; a
     * null field value never matches.
     */
    protected void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        mUserList.clear();
        // Any filter run clears both the loading row and the filtering flag.
        setLoading(false);
        setFiltering(false);
        if (charText.length() == 0) {
            mUserList.addAll(mNewItem);
        } else {
            for (T u : mNewItem) {
                String value = getValue(u, mKey);
                if (value != null && value.toLowerCase(Locale.getDefault()).contains(charText)) {
                    mUserList.add(u);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra row stands for the loading indicator at position mUserList.size().
        return showLoading ? mUserList.size() + 1 : mUserList.size();
    }

    @Override
    public T getItem(int position) {
        try {
            // Out-of-range positions, the loading row among them, give null.
            if (position >= 0 && position < mUserList.size()) {
                return mUserList.get(position);
            }
        } catch (IndexOutOfBoundsException e) {
            ExceptionLogger.log("IndexOutOfBoundsException in ListFilterAdapter.getItem");
            ExceptionLogger.log(e);
        }
        return null;
    }

    public int getUserListSize() {
        return mUserList.size();
    }

    /**
     * Looks only at fields declared by the item's own runtime class, not inherited ones, comparing
     * names without case; the first match whose type name contains String is read, otherwise null
     * is returned.
     */
    public String getValue(T obj, String key) {
        Field[] flds = obj.getClass().getDeclaredFields();

        for (Field fld : flds) {
            if (fld.getName().equalsIgnoreCase(key)) {
                // Needed so private fields can be read.
                fld.setAccessible(true);
                if(fld.getType().getName().contains("String"))
                {
                	try {
                		return (String) fld.get(obj);
                	} catch (IllegalArgumentException e) {
                		ExceptionLogger.log(e);
                	} catch (IllegalAccessException e) {
                		ExceptionLogger.log(e);
                	}
                }
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mCtx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(mlayoutResourceId, null);
        }

        if (!showLoading) {
            T data = getItem(position);
            if (data != null) {

                TextView label = (TextView) row.findViewById(mTextResourceId);
                label.setText(getValue(data, mKey));
            }
        } else {

            // Show loading
            if (position != getCount() - 1) {
                T data = getItem(position);
                if (data != null) {
                    TextView label = (TextView) row.findViewById(mTextResourceId);
                    label.setText(getValue(data, mKey));
                }
            }
        }
        return row;
    }

    public boolean isFiltering() {
        return mFilter;
    }

    public boolean isLoading() {
        return showLoading;
    }

    public void setFiltering(boolean value) {
        mFilter = value;
    }

    public void setLoading(boolean value) {
        showLoading = value;
    }

    protected void setTextChangeListener() {
        mSearchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Filters on every keystroke using the whole current text, not only the changed part.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                L.d("Enter TextView: %s", mSearchText.getText().toString());
                String text = mSearchText.getText().toString().toLowerCase(Locale.getDefault());
                filter(text);
            }

        });
    }
}
