package dorrarix.switches;

import android.content.Context;

import dorrarix.switches.model.SwitchRowModel;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages the persistence of {@link dorrarix.switches.model.SwitchRowModel} objects to SharedPreferences 
 */

public class SwitchRowModelManager {

	//Name of the shared preferences
	public static final String PREF_NAME_CUSTOM_SWITCHES = "custom-switches-pref"; 
	
	//Name and value for the pref that stores the ids of custom switches
	public final static String PREF_KEY_CUSTOM_SWITCH_IDS = "ids";
	private static final String SEPERATOR = ",";
	public final static String DEFAULT_VALUE = "";
	private static String mCustomTitlePrefix = null;
	private static Context mCtx; 
	
	public static final String PREF_KEY_TITLE_COUNTER = "title_counter";
	
	//Obj to actually persist the switch rows to pref file
	private SharedPrefDataStore mPrefUtil;
	
	public SwitchRowModelManager(Context ctx) {
		mPrefUtil = new SharedPrefDataStore(ctx, PREF_NAME_CUSTOM_SWITCHES);
		// The context is kept in a static field, so the last manager built decides which context
		// the static title helpers use.
		mCtx = ctx;
	}
	
	/**
	 * Uses the given user name as prefix for the titles of custom switch rows.
	 * 
	 * @param userName the user's name
	 */
	public static void setUserNameForCustomTitle(String userName) {
		// Needs a manager to have been constructed first; otherwise mCtx is null and this throws.
		mCustomTitlePrefix = userName + "\'s " + mCtx.getString(R.string.switches);
	}

	private String getCustomTitlePrefix() {
		if(mCustomTitlePrefix == null) {
			mCustomTitlePrefix = mCtx.getString(R.string.custom_switches);
		}
		return mCustomTitlePrefix;
	}
	
	/**
	 * Creates a new {@link SwitchRowModel} object and returns it.
	 * 
	 * NOTE: this does not persist to the pref.
	 */
	public SwitchRowModel createNew() {
		// The new id is one more than the last id in the stored list, or 1 when the list is empty
		// or its last entry is not a number.
		String id = getNewCustomRowId().toString();

		// The new row starts with a copy of the default preset's switches, so editing it leaves
		// the preset untouched.
		SwitchRowModel _switch = new SwitchRowModel(id, getCustomTitlePrefix() + " " + getNewTitleCounter(), SwitchManager.PRESET_DEFAULT.switchIds.clone());
		
		return _switch;
	}

	/**
	 * Retrieves the {@link SwitchRowModel} with the given id
	 * 
	 * @return the {@link SwitchRowModel} object corresponding to given id
	 */
	public SwitchRowModel get(String switchRowModelId) {
		
		// Stored custom rows are checked first, so a custom row saved under a preset id hides that
		// preset.
		String serialized = mPrefUtil.getString(switchRowModelId, DEFAULT_VALUE);
		SwitchRowModel _switch = SwitchRowModel.getInstance(serialized);
		if(_switch == null) {
			_switch = SwitchManager.getPreset(switchRowModelId);
		}
		return _switch;
	}
	
	/**
	 * Persists the CustomSwitch Object to the SharedPreferences 
	 * 
	 * @param switchRowModel the {@link SwitchRowModel} object to persist
	 */
	public void add(SwitchRowModel switchRowModel) {
		
		//Update the list/ids of custom switch rows in shared pref
		StringBuilder curreIdsInPrefs = new StringBuilder(mPrefUtil.getString(PREF_KEY_CUSTOM_SWITCH_IDS, DEFAULT_VALUE));
		// The separator goes in only between ids, so one stored id gives "3" and two give "3,4".
		if(curreIdsInPrefs.length() > 0) {
			curreIdsInPrefs.append(SEPERATOR);
		}
		curreIdsInPrefs.append(switchRowModel.id);
		
		mPrefUtil.putString(PREF_KEY_CUSTOM_SWITCH_IDS, curreIdsInPrefs.toString());
		
		//Persist the actual switchRowModel object in the preference
		mPrefUtil.putString(switchRowModel.id, switchRowModel.serialize());
	}
	
	/**
	 * Persists the CustomSwitch Object to the SharedPreferences
	 *
	 * @param switchRowModel the {@link SwitchRowModel} object to persist
	 */
	public void update(SwitchRowModel switchRowModel) {
		//Persist the actual switchRowModel object in the preference
		mPrefUtil.putString(switchRowModel.id, switchRowModel.serialize());
	}
	
	/**
	 * Deletes the given {@link SwitchRowModel} object
	 * 
	 * @param switchRowModelId the id of the object to delete
	 */
	public void delete(String switchRowModelId) {
		
		String[] currenIdsInPrefs = getCurrentIdsInPrefs();
		
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < currenIdsInPrefs.length; i++) {
			//skip the id(ids) to be deleted and then store the rest
			if(currenIdsInPrefs[i].equals(switchRowModelId)) {
				continue;
			}
			sb.append(currenIdsInPrefs[i]);
			
			// The separator is decided from the position in the old list, so deleting the last id
			// leaves a trailing comma, for example "1,2,3" with 3 deleted becomes "1,2,". split
			// drops trailing empty strings, so readers still see two ids.
			if(i < (currenIdsInPrefs.length - 1)) {
				sb.append(SEPERATOR);
			}
		}
		
		mPrefUtil.putString(PREF_KEY_CUSTOM_SWITCH_IDS, sb.toString());
		//Remove the serialized switchRowModel object from the preference
		mPrefUtil.remove(switchRowModelId);
	}
	
	/**
	 * 
	 * @return a list of all active custom switch row objects in Most Recently Created(MRC) order
	 */
	public List<SwitchRowModel> list() {
		
		List<SwitchRowModel> list = new ArrayList<SwitchRowModel>();
		
		String[] customSwitchesIDs = getCurrentIdsInPrefs();
		
		// Walking the ids from the end gives newest-first order; ids whose stored data does not
		// parse are skipped.
		for(int i = (customSwitchesIDs.length - 1); i >= 0; i--) {
			
			String serialized = mPrefUtil.getString(customSwitchesIDs[i], DEFAULT_VALUE);
			SwitchRowModel rowModel = SwitchRowModel.getInstance(serialized);
			
			if(rowModel != null) {
				list.add(rowModel);
			}
		}
		return list;
	}

	/**
	 * Returns number of switch rows
	 */
	public int getCustomSwitchRowsCount()
	{
		return list().size();
	}
	
	private String[] getCurrentIdsInPrefs() {
		String idsInPrefs = mPrefUtil.getString(PREF_KEY_CUSTOM_SWITCH_IDS, DEFAULT_VALUE);
		// With nothing stored, splitting "" gives one empty string, not an empty array; that entry
		// loads no row in list and fails parseInt in getNewCustomRowId, which then keeps 1.
		return idsInPrefs.split(SEPERATOR);
	}
	
	/**
	 * Generates a new switch row id
	 */
	private Integer getNewCustomRowId() {
		Integer lastUsedCustomeRowId = 1;
		
		String[] ids = getCurrentIdsInPrefs();
		if(ids != null && ids.length > 0) {
			
			try {
				lastUsedCustomeRowId = Integer.parseInt(ids[ids.length-1]);
				
				lastUsedCustomeRowId = lastUsedCustomeRowId + 1;
				
			} catch (Exception e) {
				L.e("Error get Max id from Prefs: " + e.getMessage());
			}
		}
		
		return lastUsedCustomeRowId;
	}
	
	private String getNewTitleCounter() {
		int counter = 1;
		Set<Integer> usedNumbers = new HashSet<Integer>();
		
		//Oldest rows first
		List<SwitchRowModel> list = list();
		Collections.reverse(list);
		
		for(SwitchRowModel model : list) {
			
			if(model.customTitle != null && model.customTitle.startsWith(getCustomTitlePrefix())) {
				
				try {
					// A title that equals the bare prefix counts as number 1, which is why the
					// first new row gets no number.
					if(getCustomTitlePrefix().equals(model.customTitle.trim())) {
						usedNumbers.add(1);
						continue;
					}
					
					int curNo = Integer.parseInt(model.customTitle.substring(getCustomTitlePrefix().length()).trim());
					
					// Every number in use is collected and the counter takes the lowest one not in
					// use; with existing numbers 1, 2, 3 the result is "4", and a gap is filled,
					// so 1 then 3 gives "2".
					usedNumbers.add(curNo);
					
				}
				catch(Exception e) {
				}
			}

		}
		
		while(usedNumbers.contains(counter)) {
			counter++;
		}
		
		// An empty string means no number, so the first row's title is the prefix followed by a
		// space.
		return counter == 1 ? "" : String.valueOf(counter);
	}
	
}
