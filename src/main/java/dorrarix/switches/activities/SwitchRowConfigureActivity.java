/*
 * Lets the user edit one row of switches: it loads or creates a SwitchRowModel, lists the first
 * mNumSwitches of its ids in a drag-sortable TouchListView, and mirrors them in a row of preview
 * icons and labels. Tapping a row or its edit icon opens SwitchSelectionDialog, and the chosen id
 * replaces that row in onActivityResult. Dragging, replacing and renaming all write into
 * mSwitchRowModel and set mModificationDone. saveChanges runs on the Save item, the back key and
 * onStop; in skipPresets mode it only returns the ordered ids as a result, otherwise it stores the
 * model through SwitchRowModelManager and returns the row id.
 */
package dorrarix.switches.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.switches.R;
import dorrarix.switches.SwitchIcons;
import dorrarix.switches.SwitchRowModelManager;
import dorrarix.switches.SwitchesFactory;
import dorrarix.switches.SwitchesSerialization;
import dorrarix.switches.model.SwitchModel;
import dorrarix.switches.model.SwitchRowModel;
import dorrarix.ui.TouchListView;
import dorrarix.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows for changing the switch order within a SwitchRow.
 */
public class SwitchRowConfigureActivity extends ActionBarActivity {
	/**
	 * Backs the TouchListView; its item order is the order returned in skipPresets mode.
	 */
	private SwitchAdapter mSwitchesAdapter;
	private SwitchRowModelManager mSwitchRowModelManager;
	/**
	 * ADD or EDIT, fixed by getSwitchRowModel from whether an "id" extra was given; decides
	 * whether saveChanges adds or updates.
	 */
	private CustomRowAction mAction;
	private SwitchRowModel mSwitchRowModel;
	/**
	 * Upper bound on rows listed and previews drawn; 5 unless the "numSwitches" extra overrides
	 * it. The preview id lookups map indexes 0 to 7.
	 */
	private Integer mNumSwitches = 5;
	private String mPackageName;
	/**
	 * Set after the first add so that later saves in the same session, such as Save followed by
	 * onStop, update the stored row instead of adding it again.
	 */
	private boolean mAddActionComplete = false;
	/**
	 * Gate for saveChanges; nothing is stored or returned unless a drop, a replacement or a rename
	 * happened.
	 */
	private boolean mModificationDone = false;
	/**
	 * Serialized id list passed through to SwitchSelectionDialog to restrict its choices; null
	 * means that dialog lists all switches from SwitchManager.
	 */
	private String mValueListSwitchIds = null;
	/**
	 * When true the row is not stored; the edited ids are only handed back to the caller, and the
	 * rename menu item is not added.
	 */
	private boolean mSkipPresets = false;
	protected boolean mIsIndicator = false;
	private Class<?> mComponentClass;
	
	protected ListView getListView() {
		return (ListView)findViewById(android.R.id.list);
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		
		// The manager must exist before getSwitchRowModel runs on the next line, which uses it to
		// load or create the row.
		mSwitchRowModelManager = new SwitchRowModelManager(getApplicationContext());
		mSwitchRowModel = getSwitchRowModel();
		
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_switch_configure);
		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		List<SwitchModel> switchList = new ArrayList<SwitchModel>();
		
		// Each lookup reads getExtras() directly, so the starting intent must carry an extras
		// bundle; keys that are absent leave the field defaults in place.
		if (getIntent().getExtras().containsKey("numSwitches")) {
			mNumSwitches = getIntent().getExtras().getInt("numSwitches"); 
		} 
		
		if (getIntent().getExtras().containsKey("packageName")) {
			mPackageName = getIntent().getExtras().getString("packageName");
		}
		
		if (getIntent().getExtras().containsKey("valueListSwitchIds")) {
			mValueListSwitchIds = getIntent().getExtras().getString("valueListSwitchIds");
		}
		
		if (getIntent().getExtras().containsKey("skipPresets")) {
			mSkipPresets = getIntent().getExtras().getBoolean("skipPresets");
		}
		
		if(getIntent().getExtras().containsKey("componentClass")) {
			mComponentClass = (Class<?>)getIntent().getExtras().get("componentClass");
		}
		
		if(getIntent().getExtras().containsKey("isIndicator")) {
			mIsIndicator = (Boolean)getIntent().getExtras().get("isIndicator");
		}
		
		// The indicator title applies only in skipPresets mode; otherwise the title is the row's
		// stored customTitle, which the Edit dialog can change.
		if (mSkipPresets && mIsIndicator) {
			setTitle(getString(R.string.indicators));
		} else {
			setTitle(mSwitchRowModel.customTitle);
		}
		
		
		// Ids given by the caller replace the model's ids for this session; if deserialization
		// returns null the model's own ids are kept.
		if (getIntent().getExtras().containsKey("switch-default-ids")) {
			String serializeIds = getIntent().getExtras().getString("switch-default-ids");
			String[] ids = SwitchesSerialization.deserializeSwitchIds(serializeIds);
			if (ids != null) {
				mSwitchRowModel.switchIds = ids;
			} 
		}
		
		// switchList was just created, so this fills it with one SwitchModel per id, stopping at
		// the smaller of the id count and mNumSwitches; for example 7 ids with mNumSwitches 5
		// gives 5 rows. The adapter thus never holds more rows than switchIds has entries, which
		// onDrop and onActivityResult rely on when writing by index.
		if (switchList == null || switchList.size() == 0) {
			for (int i = 0; i < mSwitchRowModel.switchIds.length && i < mNumSwitches; i++) {
				switchList.add(SwitchesFactory.getSwitch(mSwitchRowModel.switchIds[i]));
					
			}
		}
		
		drawPreviewSwitches();
		
		mSwitchesAdapter = new SwitchAdapter(this, R.layout.list_item_switch_row_configure, switchList);
		getListView().setAdapter(mSwitchesAdapter);
		// The cast requires the layout's android.R.id.list view to be a TouchListView, which
		// supplies the drop and remove callbacks.
		TouchListView tl = (TouchListView)getListView();
		tl.setDropListener(onDrop);
		tl.setRemoveListener(onRemove);
		
		tl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// Stored before launching so onActivityResult knows which row the returned id
				// replaces.
				mSwitchesAdapter.setSeletectedRowIndex(position);
				
				Intent intent = new Intent(getApplicationContext(), SwitchSelectionDialog.class);
				intent.putExtra("packageName", mPackageName);
				if (mValueListSwitchIds != null) {
					intent.putExtra("valueListSwitchIds", mValueListSwitchIds);
				}
				
				if (mIsIndicator) {
					intent.putExtra("isIndicator", true);
				} 
				
				// Request code 0 is shared with the edit icon in SwitchAdapter; onActivityResult
				// tells results apart by their action, not by this code.
				startActivityForResult(intent, 0);
            }
        });
	}
	
	/**
	 * Sets mAction as a side effect: an "id" string extra means EDIT of the row stored under that
	 * id, otherwise a fresh row from createNew is added on the first save.
	 */
	private SwitchRowModel getSwitchRowModel() {
		SwitchRowModel switchRowModel;
		if (getIntent().getStringExtra("id") != null) {
			mAction = CustomRowAction.EDIT;
			String switchRowId = getIntent().getStringExtra("id");
			
			switchRowModel = mSwitchRowModelManager.get(switchRowId); 
		} else {
			mAction = CustomRowAction.ADD;
			switchRowModel = mSwitchRowModelManager.createNew();
		}
		
		return switchRowModel;
	}
	
	
	private void drawPreviewSwitches() {
		drawPreviewSwitches(mSwitchRowModel.switchIds);
	}
	
	/**
	 * Fills preview slot i for each of the first mNumSwitches ids with its icon and title and
	 * makes icon, label and slot visible; slots past the last id are left as the layout has them.
	 */
	private void drawPreviewSwitches(String[] switchIds) {
		for (int i = 0; i < switchIds.length && i < mNumSwitches; i++) {
			String switchId = switchIds[i];
			ImageView imageView = (ImageView)findViewById(getIconId(i));
			imageView.setImageDrawable(SwitchIcons.getIconDrawable(this, mPackageName, switchId));
			imageView.setVisibility(View.VISIBLE);
			
			TextView textview = (TextView)findViewById(getLabelId(i));
			SwitchModel mSwitch = SwitchesFactory.getSwitch(switchId);
			textview.setText(mSwitch.getTitle(this));
			textview.setVisibility(View.VISIBLE);
			
			findViewById(getSwitchId(i)).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Maps a preview index to its container view id; indexes at or past mNumSwitches are pulled to
	 * the last slot, and any index outside 0 to 7 after that maps to switch1.
	 */
	private int getSwitchId(int index) {
		if (index >= mNumSwitches) { //ex. if there are 5 and we are adding a 6th then indexed will be 5
			index = mNumSwitches-1;
		}
		
		switch (index) {
		case 0:
			return R.id.switch1;
		
		case 1:
			return R.id.switch2;
			
		case 2:
			return R.id.switch3;
			
		case 3:
			return R.id.switch4;
			
		case 4:
			return R.id.switch5;
			
		case 5:
			return R.id.switch6;
			
		case 6:
			return R.id.switch7;
			
		case 7:
			return R.id.switch8;
			
		default: 
			return R.id.switch1;
		}
	}
	
	/**
	 * Same mapping and clamp as getSwitchId, but for the icon views.
	 */
	private int getIconId(int index) {
		if (index >= mNumSwitches) { //ex. if there are 5 and we are adding a 6th then indexed will be 5
			index = mNumSwitches-1;
		}
		
		switch (index) {
		case 0:
			return R.id.switch_icon1;
		
		case 1:
			return R.id.switch_icon2;
			
		case 2:
			return R.id.switch_icon3;
			
		case 3:
			return R.id.switch_icon4;
			
		case 4:
			return R.id.switch_icon5;
			
		case 5:
			return R.id.switch_icon6;
			
		case 6:
			return R.id.switch_icon7;
			
		case 7:
			return R.id.switch_icon8;
			
		default: 
			return R.id.switch_icon1;
		}
	}
	
	/**
	 * Unlike the other two lookups this one applies no mNumSwitches clamp; indexes outside 0 to 7
	 * map to switch_label1.
	 */
	private int getLabelId(int index) {
		switch (index) {
		case 0:
			return R.id.switch_label1;
		
		case 1:
			return R.id.switch_label2;
			
		case 2:
			return R.id.switch_label3;
			
		case 3:
			return R.id.switch_label4;
			
		case 4:
			return R.id.switch_label5;
			
		case 5:
			return R.id.switch_label6;
			
		case 6:
			return R.id.switch_label7;
			
		case 7:
			return R.id.switch_label8;
			
		default: 
			return R.id.switch_label1;
		}
	}

	
	
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Renaming is offered only when the row is stored as a preset; in skipPresets mode only
		// Save appears.
		if (!mSkipPresets) {
			menu.add(getResources().getString(R.string.edit))
					.setIcon(getResources().getDrawable(R.drawable.ic_content_edit))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		menu.add(getResources().getString(R.string.save))
			.setIcon(getResources().getDrawable(R.drawable.ic_navigation_accept))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The items are added without ids, so they are told apart by their localized title text.
		if (item.getTitle().equals(getResources().getString(R.string.edit))) {
			openAlertEditNameDialog();
		} else if (item.getTitle().equals(getResources().getString(R.string.save))) {
			// finish leads to onStop, which calls saveChanges again; for a new row
			// mAddActionComplete turns that second call into an update.
			saveChanges();
			finish();
			Log.v("rowAct", "SkipPresets finish");
		}
        return true;
    }
	
	
	@Override
	protected void onStop() {
		// Saving here covers leaving the screen by any route other than Save or Back, such as Home
		// or another activity opening on top.
		saveChanges();
		super.onStop();
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so that saveChanges can set the result before finish; a result set
		// after finish would not reach the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveChanges();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		
	}
	
	
	private synchronized void saveChanges() {
		if (mModificationDone) {
			// The ids are read from the adapter, so the result follows the list's current order
			// and length, e.g. rows B, A, C give the ids B, A, C.
			if (mSkipPresets) {
				
				List<SwitchModel> items = mSwitchesAdapter.getSwitchItems();
				String[] ids = new String[items.size()];
				for (int i = 0; i < items.size(); i++) {
					SwitchModel model = items.get(i);
					ids[i] = model.getId();
				}
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("switch-default-ids", SwitchesSerialization.serialize(ids));
				// The component class goes back as its toString text, not as the Class object it
				// arrived as.
				if (mComponentClass != null) {
					resultIntent.putExtra("componentClass", mComponentClass.toString());
				}
				setResult(RESULT_OK, resultIntent);
				Log.v("rowAct", "SkipPresets :" + SwitchesSerialization.serialize(ids));
			} else {
				// For a new row the first save calls add and every later save calls update; an
				// edited row is always updated.
				if (CustomRowAction.ADD.equals(mAction)) {
					if (!mAddActionComplete) {
						mSwitchRowModelManager.add(mSwitchRowModel);
						mAddActionComplete = true;
					} else {
						mSwitchRowModelManager.update(mSwitchRowModel);
					}
				} else if (CustomRowAction.EDIT.equals(mAction)) {
					mSwitchRowModelManager.update(mSwitchRowModel);
				}
				
				//send back the row id so the caller can reference the row
				Intent resultIntent = new Intent(mAction.toString());
				// The result's action is mAction's string form, so the caller can tell an added
				// row from an edited one.
				resultIntent.putExtra("id", mSwitchRowModel.id);
				setResult(RESULT_OK, resultIntent);
				
			}
			
			
			//We announce dorrarix.hdwidgets.WIDGET_CHANGED here indicating a widget has been changed
			Util.announceIntent(getApplicationContext(), "dorrarix.hdwidgets.WIDGET_CHANGED");
			
		} 
	}
	
	//Required: used if we need to update the switch shown/order using the SwitchSlectionDialog
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only SwitchSelectionDialog sets this action on its result, so other results and
		// cancellations are ignored.
		if (resultCode == RESULT_OK &&
				intent != null &&
				intent.getAction() != null &&
				"dorrarix.hdwidgets.widgets.components.SWITCH_CHANGED".equals(intent.getAction())) {
			
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("id")) {
				
				// A negative index means no row has been picked yet, so there is nothing to
				// replace.
				if (mSwitchesAdapter.getSelectedRowIndex() >= 0) {
					mModificationDone = true;
					
					String switchId = extras.getString("id");
					SwitchModel selectedModel = SwitchesFactory.getSwitch(switchId);
					// The model's id array and the adapter are changed at the same index; removing
					// then inserting at that index keeps every other row in place.
					int selectedRowIndex = mSwitchesAdapter.getSelectedRowIndex();
					
					//swap out the selected id in mSwitchRowModel.switchIds
					mSwitchRowModel.switchIds[selectedRowIndex] = switchId;
					
					//remove the selected row from the adapter, orig, and insert a new one
					mSwitchesAdapter.remove(mSwitchesAdapter.getItem(selectedRowIndex));
					mSwitchesAdapter.insert(selectedModel, selectedRowIndex);
					
					//redraw switches
					drawPreviewSwitches();
				} 
			}
		}
	}
	
	/**
	 * List adapter for the editable rows; it also tracks which row the user last chose to replace.
	 */
	public class SwitchAdapter extends ArrayAdapter<SwitchModel> {
		private List<SwitchModel> items;
		private Context ctx;
		/**
		 * Stays -1 until a row or its edit icon is tapped.
		 */
		private int selectedRowIndex = -1;

		public SwitchAdapter(Activity context, int layout, List<SwitchModel> items) {
			super(context, layout, items);
			this.items = items;
			this.ctx= context;
		}
		
		public int getSelectedRowIndex() {
			return selectedRowIndex;
		}
		
		public void setSeletectedRowIndex(int index) {
			selectedRowIndex = index;
		}
		
		/**
		 * Builds a new list through getItem in adapter order, so callers see the order left by
		 * drags and replacements.
		 */
		public List<SwitchModel> getSwitchItems() {
			List<SwitchModel> switchItems = new ArrayList<SwitchModel>();
			for (int i = 0; i < this.getCount(); i++) {
				switchItems.add(this.getItem(i));
 			}
			return switchItems;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row view when one is given and inflates a new row otherwise.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_switch_row_configure, null);
			}
			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			TextView label = (TextView) v.findViewById(R.id.label);
			ImageView rowEditIcon = (ImageView) v.findViewById(R.id.editBtn);

			// Positions outside the item list skip binding, and the view is returned with whatever
			// content it already had.
			if (position >= 0 && position < items.size()) {
				String switchId = items.get(position).getId();
				icon.setImageDrawable(SwitchIcons.getIconDrawable(ctx, mPackageName, switchId));
				SwitchModel mSwitch = SwitchesFactory.getSwitch(switchId);
				label.setText(mSwitch.getTitle(SwitchRowConfigureActivity.this));
			}
			
			// A new listener is attached on every bind so the captured position matches the row
			// this view currently shows.
			rowEditIcon.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	
	            	selectedRowIndex = position;
	            	
	            	Intent intent = new Intent(ctx, SwitchSelectionDialog.class);
	            	intent.putExtra("packageName", mPackageName);
	            	if (mValueListSwitchIds != null) {
	    				intent.putExtra("valueListSwitchIds", mValueListSwitchIds);
	    			}
	            	if (mIsIndicator) {
	            		intent.putExtra("isIndicator", true);
	            	}
	    			startActivityForResult(intent, 0);
	            }
			});

			return v;
		}
	}
	
	/**
	 * Moves the dragged row: for rows A, B, C and drop(0, 2), removing A leaves B, C and inserting
	 * at 2 gives B, C, A.
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			mModificationDone = true;
			
			SwitchModel item = mSwitchesAdapter.getItem(from);
			
			mSwitchesAdapter.remove(item);
			mSwitchesAdapter.insert(item, to);
			
			
			// Copies the new order back into switchIds by index; this stays inside the array
			// because the adapter never holds more rows than switchIds has entries.
			for (int i = 0; i < mSwitchesAdapter.getCount(); i++) {
				mSwitchRowModel.switchIds[i] = mSwitchesAdapter.getItem(i).getId();
			}
			
			drawPreviewSwitches();
		}
		
	};

	
	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
		}
	};
	
	
	/**
	 * The input starts with the current title; OK updates both the visible title and customTitle
	 * and marks the row as modified, while Cancel changes nothing.
	 */
	private void openAlertEditNameDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(SwitchRowConfigureActivity.this);

		alert.setTitle(R.string.enter_title);
		final EditText input = new EditText(this);
		input.setText(getTitle());
		alert.setView(input);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String output = input.getText().toString();
				SwitchRowConfigureActivity.this.setTitle(output);
				mSwitchRowModel.customTitle = output;
				mModificationDone = true;
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// canceled
			}
		});

		alert.show();
	}
	
}
