/*
 * An optional setting attached to a timer, made of a type, a title, a description and a value, all
 * kept as strings except the type. Options come from per-type defaults via createOption, or from
 * JSON with the keys "type", "title", "description" and "value". toJson writes back those same
 * keys. getDialogValues supplies the selectable values for the types shown as a choice list.
 */
package dorrarix.dayframe.model.timers;

import android.content.Context;

import dorrarix.dayframe.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *         A class representing an optional setting for a {@link Timer}.
 */
public class TimerOption implements Serializable {

	protected OptionType mType;
	protected String mTitle;
	protected String mDescription;
	protected String mValue;

	public TimerOption(OptionType type, String title, String description, String value) {
		mType = type;
		mTitle = title;
		mDescription = description;
		mValue = value;
	}
	
	/**
	 * optString turns any missing key into an empty string rather than null.
	 */
	public TimerOption(JSONObject json){
		
		mType = OptionType.getOptionType(json.optString("type"));
		mTitle = json.optString("title");
		mDescription = json.optString("description");
		mValue = json.optString("value");
	}
	
	/**
	 * Returns null for types with no list here, such as WIFI_ONLY. A null type makes the switch
	 * throw NullPointerException.
	 */
	public String [] getDialogValues(Context context){
		
		String [] values = null;
		switch(getType()){
		
		case POWER_SOURCE:
			values = PowerSourceOptionType.getPowerSourceTypes(context);
			break;
		case BATTERY_LEVEL:
			values = context.getResources().getStringArray(R.array.min_battery_level_array);			
			break;
		case USE_IF:
			values = UseIfOptionType.getUseIfTypes(context);
			break;
		}
		
		return values;
	}	
	
	/**
	 * Builds the default option for WIFI_ONLY, BATTERY_LEVEL or POWER_SOURCE. Any other type
	 * returns null.
	 */
	public static TimerOption createOption(Context context, OptionType optType, TimerType timerType){

		TimerOption option = null;
		
		switch(optType){
		case WIFI_ONLY:
			String title = context.getString(R.string.use_only_wifipref_title);
			String description = context.getString(R.string.use_only_wifipref_summary);
			// Boolean and numeric defaults are stored as strings, here "true".
			String value = String.valueOf(true);
			option = new TimerOption(optType, title, description, value);
			break;
			
		case BATTERY_LEVEL:
			description = context.getString(R.string.min_battery_level_summary);
			// Stored as the string "20".
			value = String.valueOf(20);
			option = new TimerOption(optType, "15%", description, value);
			break;
		case POWER_SOURCE:
			title = PowerSourceOptionType.USB_CHARGER_DOCK.getTypeText(context);
			description = context.getString(R.string.min_power_source_summary);
			value = PowerSourceOptionType.USB_CHARGER_DOCK.getType();
			option = new TimerOption(optType, title, description, value);
			break;		
		}
		
		return option;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		this.mValue = value;
	}

	public OptionType getType() {
		return mType;
	}

	public void setType(OptionType type) {
		this.mType = type;
	}
	
	/**
	 * The type is written as its string code, so a null type throws NullPointerException here.
	 */
	public JSONObject toJson() throws JSONException{
		
		JSONObject json = new JSONObject();
		json.put("type", mType.getType());
		json.put("title", getTitle());
		json.put("description", getDescription());
		json.put("value", getValue());
		
		return json;		
	}
}
