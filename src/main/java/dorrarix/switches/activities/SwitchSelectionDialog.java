/*
 * Lists switches for the user to pick one and returns the choice to the caller. The list comes
 * from the "valueListSwitchIds" extra when present, else from SwitchManager.getSwitches. A tap
 * sets a RESULT_OK result whose action is SWITCH_CHANGED, carrying the switch id, its list
 * position and, if one was given, the component class name, then finishes.
 */
package dorrarix.switches.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dorrarix.switches.R;
import dorrarix.switches.SwitchIcons;
import dorrarix.switches.SwitchManager;
import dorrarix.switches.SwitchesFactory;
import dorrarix.switches.SwitchesSerialization;
import dorrarix.switches.model.SwitchModel;
import dorrarix.util.L;

import java.util.ArrayList;

public class SwitchSelectionDialog extends ListActivity {
	/**
	 * Same list the adapter is built over, so a click position indexes it directly.
	 */
	private ArrayList<SwitchModel> mSwitchList;
        
	
	private String mPackageName;
	private Class<?> mComponentClass;
	
	
    SwitchAdapter mSwitchAdapter;
    
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.activity_list_switches);
		
		
		
		// Full width, but only as tall as the content needs.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		
		SwitchModel[] switches;
		
        // getExtras() is null-checked here, as later code checks the same bundle for
        // null.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("valueListSwitchIds")){
        	String ids = getIntent().getExtras().getString("valueListSwitchIds");
            String[] switchIds = SwitchesSerialization.deserializeSwitchIds(ids);
            // One model per serialized id, kept in the given order.
            switches = new SwitchModel[switchIds.length];
            for (int i = 0; i < switchIds.length; i++) {
            	switches[i] = SwitchesFactory.getSwitch(switchIds[i]);
            }
        } else {
        	switches = SwitchManager.getSwitches(getApplicationContext());
        }
        mSwitchList = new ArrayList<SwitchModel>();
        
        for (int i = 0; i < switches.length; i++) {
			mSwitchList.add(switches[i]);
		}
		
		
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        
        // Only the key's presence counts; its value is never read, so "isIndicator" set to false
        // still gives the indicator title.
        if (b != null && b.containsKey("isIndicator")) {
        	 setTitle(getString(R.string.switch_select_indicator));
        } else {
        	 setTitle(getString(R.string.switch_select_switch));
        }
        
        if(b!=null && b.containsKey("componentClass")) {
        	mComponentClass = (Class<?>)b.get("componentClass");
        }
        
        // Used by the adapter to choose icons; stays null when the caller sends no package name.
        if (b != null && b.containsKey("packageName")) {
        	mPackageName = b.getString("packageName");
        }
        
        
		mSwitchAdapter = new SwitchAdapter(this, R.layout.list_item_switch, mSwitchList);
		getListView().setAdapter(mSwitchAdapter);
		
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                SwitchModel selectedSwitch = mSwitchList.get(position);
                L.i("clicked " + selectedSwitch.getId());
                Intent resultIntent = new Intent("dorrarix.hdwidgets.widgets.components.SWITCH_CHANGED");
                
                if (mComponentClass !=  null) {
                	resultIntent.putExtra("componentClass", mComponentClass.toString());
                }
                
                resultIntent.putExtra("id", selectedSwitch.getId());
                // This is the position in this dialog's list; SwitchRowConfigureActivity reads
                // only "id" and replaces its own selected row.
                resultIntent.putExtra("index", position);
                
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
	}
	
	
    
    private class SwitchAdapter extends ArrayAdapter<SwitchModel> {
        private ArrayList<SwitchModel> items;
        private Context ctx;

        public SwitchAdapter(Context context, int layout, ArrayList<SwitchModel> items) {
            super(context, layout, items);
            this.items = items;
            this.ctx= context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are rebound, so icon, label and description are all set again on
            // each call.
            View v = convertView;
            
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_switch, null);
            }

            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView label = (TextView) v.findViewById(R.id.label);
            TextView description = (TextView) v.findViewById(R.id.description);

            // Positions outside the list skip binding and leave the view content as it was.
            if (position >= 0 && position < items.size()) {
            	String switchId = items.get(position).getId();
                icon.setImageDrawable(SwitchIcons.getIconDrawable(ctx, mPackageName, switchId));
                SwitchModel mSwitch = SwitchesFactory.getSwitch(switchId);
                label.setText(mSwitch.getTitle(ctx));
                description.setText(mSwitch.getDescription(ctx));
            }
            
            return v;
        }
    }
}
