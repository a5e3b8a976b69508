/*
 * A named string setting for a timer. It round-trips through JSON under "option_name" and
 * "option_value", and is equal to another setting only when both name and value match.
 */
package dorrarix.dayframe.model.timers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *         A class representing an optional setting for a {@link Timer}.
 */
public class TimerSetting implements Serializable {

	protected String mOptName;
	protected String mOptValue;

	public TimerSetting(String optName, String optValue) {

		mOptName = optName;
		mOptValue = optValue;
	}
	
	public TimerSetting(JSONObject json){
		
		// Missing keys become empty strings, so both getters return non-null after JSON
		// construction.
		mOptName = json.has("option_name") ? json.optString("option_name") : ""; 
		mOptValue = json.has("option_value") ? json.optString("option_value") : "";
	}

	public String getOptName() {
		return mOptName;
	}

	public void setOptName(String optTitle) {
		this.mOptName = optTitle;
	}

	public String getOptValue() {
		return mOptValue;
	}

	public void setOptValue(String optValue) {
		this.mOptValue = optValue;
	}
	
	/**
	 * Null gives false. Any other argument is cast to TimerSetting, and a null name or value on
	 * this object throws NullPointerException.
	 */
	@Override
	public boolean equals(Object opt2) {

		boolean b = false;

		if (opt2 != null) {
			b = getOptName().equals(((TimerSetting) opt2).getOptName())
					&& getOptValue().equals(((TimerSetting) opt2).getOptValue());
		}
		return b;
	}

	@Override
	public String toString() {		
		return "option name: " + getOptName() + ", option value: " + getOptValue();
	}
	
	public JSONObject toJson() throws JSONException{
		
		JSONObject json = new JSONObject();
		json.put("option_name", getOptName());
		json.put("option_value", getOptValue());
		
		return json;		
	}
}
