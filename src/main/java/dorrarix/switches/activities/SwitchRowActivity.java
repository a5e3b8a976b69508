/*
 * Shows a list of switch rows and returns the row the user taps to the caller, as a result intent
 * that carries the row's id and position. The list holds the rows saved in SwitchRowModelManager
 * first, then the fixed SwitchManager.PRESETS. Launch extras set how many switch slots each row
 * fills, the package used for icons, and whether the list is of indicators. Menu items switch
 * between a normal mode, where custom rows show an edit button that opens
 * SwitchRowConfigureActivity, and an edit mode, where they show a delete button. Rows saved on the
 * configure screen come back through onActivityResult and are put into the list. On API 14 and up,
 * a loader reads the profile display name and passes its first word to SwitchRowModelManager.
 */
package dorrarix.switches.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.switches.R;
import dorrarix.switches.SwitchIcons;
import dorrarix.switches.SwitchManager;
import dorrarix.switches.SwitchRowModelManager;
import dorrarix.switches.SwitchesFactory;
import dorrarix.switches.model.SwitchModel;
import dorrarix.switches.model.SwitchRowModel;
import dorrarix.util.ErrorReporter;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SwitchRowActivity extends ActionBarActivity {

    private SwitchRowModelManager mSwitchRowModelManager;
    /**
     * Built on mSwitchRowModelList itself, so the ArrayAdapter insert and remove calls change the
     * same list that clicks are resolved against.
     */
    private SwitchAdapter mSwitchesAdapter;
    /**
     * Custom rows first, presets after them; a position in this list is both the adapter position
     * and the index sent back in the result.
     */
    private ArrayList<SwitchRowModel> mSwitchRowModelList;
    /**
     * Largest number of switch slots filled per row: 5 unless the launching intent passes
     * numSwitches.
     */
    private int mNumSwitches = 5;
    /**
     * Only used as its toString(), echoed back in the result intent when present.
     */
    private Class<?> mComponentClass;
    private String mPackageName;
    /**
     * Decides both what the menu offers and which per-row button getView shows.
     */
    private ViewMode mViewMode = ViewMode.NORMAL;

    /**
     * Key for a row id, used in the result intent and read from configure results.
     */
    public static final String INTENT_PARAM_ID = "id";

    protected ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    /**
     * Set when the launch intent has isIndicator; it changes the title and is forwarded to the add
     * flow.
     */
    protected boolean mIsIndicator = false;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle icicle) {
        // Runs before any content is set, which requestWindowFeature requires.
        setWindowProperties();
        super.onCreate(icicle);
        mSwitchRowModelManager = new SwitchRowModelManager(getApplicationContext());

        // ContactsContract.Profile and the framework LoaderManager exist from API 14; below that
        // no name is loaded.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            getLoaderManager().initLoader(0, null, FirstNameLoaderCallBack.getLoaderCallback(this));
        }
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        setContentView(R.layout.activity_switch_row);
        // Full width, with the height following the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Retrieve num switches
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("numSwitches")) {
            mNumSwitches = extras.getInt("numSwitches");
        }
        // Get the component class
        if (extras != null && extras.containsKey("componentClass")) {
            // A Class is stored as a Serializable extra, so it is read with the generic get and
            // cast back.
            mComponentClass = (Class<?>) extras.get("componentClass");
        }
        // Get the package name
        if (extras != null && extras.containsKey("packageName")) {
            mPackageName = extras.getString("packageName");
        }

        // Only the key's presence counts; its boolean value is never read.
        if (extras != null && extras.containsKey("isIndicator")) {
            setTitle(getString(R.string.indicators));
            mIsIndicator = true;
        } else
            setTitle(getString(R.string.switches));

        // The manager's rows are copied into a new list so that presets can be appended after
        // them.
        mSwitchRowModelList = new ArrayList<SwitchRowModel>(mSwitchRowModelManager.list());
        // Add the presets last
        SwitchRowModel[] presets = SwitchManager.PRESETS;
        for (int i = 0; i < presets.length; i++) {
            mSwitchRowModelList.add(presets[i]);
        }
        // Hook up the adapter
        mSwitchesAdapter = new SwitchAdapter(this, R.layout.list_item_switch_row,
                mSwitchRowModelList);
        getListView().setAdapter(mSwitchesAdapter);
        if (icicle != null) {
            // Restores the position whose edit was in progress, so an EDIT result that arrives
            // after recreation still knows which row to replace.
            mSwitchesAdapter.setSelectedRowIndex(icicle.getInt("selectedRowIndex", -1));
        }
        // Attach events
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position maps straight into mSwitchRowModelList because the adapter shares
                // that list.
                SwitchRowModel switchRowModel = mSwitchRowModelList.get(position);
                Intent resultIntent = new Intent("dorrarix.hdwidgets.WIDGET_CHANGED");
                // Return the selected row to the caller
                if (mComponentClass != null) {
                    resultIntent.putExtra("componentClass", mComponentClass.toString());
                }
                resultIntent.putExtra(SwitchRowActivity.INTENT_PARAM_ID, switchRowModel.id);
                // Index counts from 0 at the first custom row; presets follow the custom rows.
                resultIntent.putExtra("index", position);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt by supportInvalidateOptionsMenu whenever the mode or the number of
        // custom rows changes.
        if (ViewMode.NORMAL.equals(mViewMode)) {
            // Only allow editing the user switches
            if (mSwitchesAdapter.getCount() > SwitchManager.PRESETS.length) {
                menu.add(getResources().getString(R.string.edit))
                        .setIcon(getResources().getDrawable(R.drawable.ic_content_discard))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            menu.add(getResources().getString(R.string.add))
                    .setIcon(getResources().getDrawable(R.drawable.ic_content_add))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else if (ViewMode.EDIT.equals(mViewMode)) {
            menu.add(getResources().getString(R.string.save))
                    .setIcon(getResources().getDrawable(R.drawable.ic_navigation_accept))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // -1 when no row is being edited.
        outState.putInt("selectedRowIndex", mSwitchesAdapter.getSelectedRowIndex());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home taps return false so the base class can act on them.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                break;
            default:
                // Add
                if (getResources().getString(R.string.add).equals(item.getTitle())) {
                    // -1 marks that the coming result adds a new row rather than editing a
                    // position.
                    mSwitchesAdapter.setSelectedRowIndex(-1);
                    Intent intent = new Intent(this, SwitchRowConfigureActivity.class);
                    intent.putExtra("numSwitches", mNumSwitches);
                    intent.putExtra("packageName", mPackageName);
                    if (mIsIndicator) {
                        intent.putExtra("isIndicator", true);
                    }
                    // The outcome arrives in onActivityResult with an ADD or EDIT action.
                    startActivityForResult(intent, 0);
                }// Edit
                else if (getResources().getString(R.string.edit).equals(item.getTitle())) {
                    switchToMode(ViewMode.EDIT, true);
                } else if (getResources().getString(R.string.save).equals(item.getTitle())) {
                    switchToMode(ViewMode.NORMAL, true);
                }
                handled = true;
                break;
        }
        return handled;
    }

    private void startSwitchRowConfigureActivity() {

    }


    /**
     * Rebuilds the menu and rebinds every visible row, so the per-row buttons switch between edit
     * and delete.
     */
    private void switchToMode(ViewMode mode, boolean refreshList) {
        mViewMode = mode;
        supportInvalidateOptionsMenu();
        mSwitchesAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled results and results without an action are ignored.
        if (resultCode == RESULT_OK && intent != null && intent.getAction() != null) {
            if (CustomRowAction.ADD.toString().equals(intent.getAction())
                    || CustomRowAction.EDIT.toString().equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // Replace the edited row or insert the new one
                if (extras != null && extras.containsKey("id")) {
                    // The row is read back from the manager by id, not from the intent's extras.
                    String switchRowModelId = extras.getString("id");
                    int selectedRowIndex = mSwitchesAdapter.getSelectedRowIndex();

                    SwitchRowModel newSwitchRowModel = mSwitchRowModelManager.get(switchRowModelId);
                    if (CustomRowAction.EDIT.toString().equals(intent.getAction())) {
                        // EDIT replaces the row in place, at the position recorded when its edit
                        // button was clicked, so the order is kept.
                        mSwitchesAdapter.remove(mSwitchesAdapter.getItem(selectedRowIndex));
                        mSwitchesAdapter.insert(newSwitchRowModel, selectedRowIndex);
                    } else if (CustomRowAction.ADD.toString().equals(intent.getAction())) {
                        // New rows go to the top, ahead of older custom rows and the presets; the
                        // menu is rebuilt because a first custom row makes Edit appear.
                        mSwitchesAdapter.insert(newSwitchRowModel, 0);
                        mSwitchesAdapter.notifyDataSetChanged();
                        supportInvalidateOptionsMenu();
                    }
                }
            }
        }
    }

    /**
     * Set properties for the the window
     */
    protected void setWindowProperties() {
        // Below API 11 the title bar is removed.
        if (android.os.Build.VERSION.SDK_INT < 11)
            requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Customizing the ArrayAdapter to display switch row models and handle switch and delete
     * 
     */
    private class SwitchAdapter extends ArrayAdapter<SwitchRowModel> {
        /**
         * The same list object as mSwitchRowModelList; getView reads rows from it by position.
         */
        private List<SwitchRowModel> list;
        private Activity ctx;
        /**
         * Position of the custom row whose configure screen was last opened, or -1 when adding or
         * idle.
         */
        public int selectedRowIndex = -1;

        /**
         * Constructor
         */
        public SwitchAdapter(Activity context, int resource, List<SwitchRowModel> objects) {
            super(context, resource, objects);
            list = objects;
            ctx = context;
        }

        /**
         * @return the selectedRowIndex
         */
        public int getSelectedRowIndex() {
            return selectedRowIndex;
        }

        /**
         * @param selectedRowIndex the selectedRowIndex to set
         */
        public void setSelectedRowIndex(int selectedRowIndex) {
            this.selectedRowIndex = selectedRowIndex;
        }

        /**
         * Removes the row from storage as well as from the list; once the manager reports no
         * custom rows, it leaves edit mode because nothing is left to delete.
         */
        public void deleteRow(SwitchRowModel model) {
            remove(model);
            SwitchRowActivity.this.mSwitchRowModelManager.delete(model.id);
            SwitchRowActivity.this.mSwitchRowModelList.remove(model);
            if (SwitchRowActivity.this.mSwitchRowModelManager.getCustomSwitchRowsCount() == 0) {
                SwitchRowActivity.this.switchToMode(ViewMode.NORMAL, false);
            }
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so each visibility and listener below is set for every case
            // rather than assumed from a fresh layout.
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_switch_row, null);
            }

            final SwitchRowModel switchRowModel = list.get(position);

            TextView title = (TextView) v.findViewById(R.id.title);
            ImageView editButton = (ImageView) v.findViewById(R.id.editBtn);
            ImageView deleteButton = (ImageView) v.findViewById(R.id.deleteBtn);
            // Configure custom switches
            if (switchRowModel.isCustom) {
                // Custom rows show their stored text; preset rows use a string resource instead.
                title.setText(switchRowModel.customTitle);
                // Edit button
                if (ViewMode.NORMAL.equals(mViewMode)) {
                    editButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.GONE);
                    // Configure the edit button
                    editButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Recorded so that onActivityResult knows which position the EDIT
                            // result replaces.
                            selectedRowIndex = position;
                            // Launch the configuration screen for this row
                            Intent intent = new Intent(ctx, SwitchRowConfigureActivity.class);
                            intent.putExtra("numSwitches", mNumSwitches);
                            intent.putExtra("packageName", mPackageName);
                            // The id extra names the row to configure; the add flow sends none.
                            intent.putExtra("id", switchRowModel.id);

                            ctx.startActivityForResult(intent, 0);
                        }
                    });
                } else if (ViewMode.EDIT.equals(mViewMode)) {
                    // Delete button
                    editButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.VISIBLE);

                    // Configure the delete button
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            deleteRow(switchRowModel);
                        }
                    });
                }
            } else {
                // Default switches
                title.setText(switchRowModel.titleResource);
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }

            // Load the switches
            for (int i = 0; i < mNumSwitches && i < switchRowModel.switchIds.length; i++) {
                SwitchModel switchModel;
                // Attempt to load the switch
                switchModel = SwitchesFactory.getSwitch(switchRowModel.switchIds[i]);
                if (switchModel == null)
                    switchModel = SwitchesFactory.getSwitch(switchRowModel.switchIds[i]);

                // A failure in any slot, such as a null model or a missing view, is reported
                // silently; the loop then goes on to the next slot and leaves that one as it was.
                try {
                    // Make sure the switch is visible
                    int switchResId;

                    // Slot views are found by names built from the 1-based slot number: i = 0
                    // gives switch1, switch_icon1 and switch_label1.
                    switchResId = Util.getIdResource(ctx, "switch" + (i + 1));

                    View switchView = v.findViewById(switchResId);
                    switchView.setVisibility(View.VISIBLE);

                    // Set the icon
                    int switchImageResourceId;
                    switchImageResourceId = Util.getIdResource(ctx, "switch_icon" + (i + 1));
                    ImageView iconImageView = (ImageView) v.findViewById(switchImageResourceId);
                    Drawable iconD = SwitchIcons.getIconDrawable(ctx, mPackageName,
                            switchModel.getId());
                    iconImageView.setImageDrawable(iconD);

                    // Set the label
                    int labelResourceId;
                    labelResourceId = Util.getIdResource(ctx, "switch_label" + (i + 1));
                    TextView label = (TextView) v.findViewById(labelResourceId);
                    SwitchModel mSwitch = SwitchesFactory.getSwitch(switchModel.getId());
                    label.setText(mSwitch.getTitle(ctx));
                } catch (Exception e) {
                    // The switch id is added to the report only when a model was found.
                    if (switchModel != null)
                        ErrorReporter.handleSilentException(ctx, e, "Switch", switchModel.getId());
                    else
                        ErrorReporter.handleSilentException(ctx, e);
                }
            }
            // Hide slots left over from a recycled row with more switches
            for (int i = switchRowModel.switchIds.length; i < mNumSwitches; i++) {
                // With 5 slots and a 3-id row, switch4 and switch5 are hidden; a row with 5 or
                // more ids hides none.
                v.findViewById(Util.getIdResource(ctx, "switch" + (i + 1))).setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * View modes of the list
     * 
     */
    private enum ViewMode {
        NORMAL, EDIT;
    }

    /**
     * Callback function for retrieving the first name from the user profile.
     * 
     */
    public static class FirstNameLoaderCallBack {
        /**
         * Column 1 is DISPLAY_NAME, which onLoadFinished reads by index.
         */
        static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
                ContactsContract.Profile._ID, ContactsContract.Profile.DISPLAY_NAME};

        @SuppressLint("NewApi")
        public static LoaderManager.LoaderCallbacks<Cursor> getLoaderCallback(final Context ctx) {
            return new LoaderManager.LoaderCallbacks<Cursor>() {

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    Uri baseUri = ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI;

                    // Skips raw contacts whose display name is null or empty.
                    String select = "((" + ContactsContract.Contacts.DISPLAY_NAME
                            + " NOTNULL) AND ("
                            + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";

                    // Sorted by display name, so the first row holds the alphabetically first
                    // name.
                    return new CursorLoader(ctx, baseUri,
                            CONTACTS_SUMMARY_PROJECTION, select, null,
                            ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    String firstName = null;
                    // Only the first row is used; with no rows, the stored name is left unchanged.
                    if (data != null && data.moveToFirst()) {
                        String fullName = data.getString(1);
                        L.d("Full Name from Profile: " + fullName);
                        if (fullName != null) {
                            // The first name is the text before the first space, so "Ann Lee"
                            // gives "Ann"; a name with no space, or one that starts with a space
                            // (index 0), is used whole.
                            int space = fullName.indexOf(' ');
                            if (space > 0)
                                firstName = fullName.substring(0, space);
                            else
                                firstName = fullName;

                            // Static setter, so the name is kept on the class rather than on this
                            // activity instance.
                            SwitchRowModelManager.setUserNameForCustomTitle(firstName);
                        }

                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    // Do Nothing

                }

            };

        }
    }
}
