/*
 * Describes a weather icon pack that lives in another app package and finds its title and
 * drawables there by building resource names from the pack id. Identity is the string
 * packageName:id. createInstance parses that string back, and equals and hashCode both compare it,
 * so two packs with the same pair are equal whatever their other fields hold. The JSON constructor
 * leaves colorable false.
 */
package dorrarix.weather.model;

import android.net.Uri;

import dorrarix.DorrarixAppImpl;
import dorrarix.util.L;
import dorrarix.util.Util;
import dorrarix.weather.WeatherUtil;

import org.json.JSONObject;

public class WeatherIconPack {

	public static String TITLE_RESORUCE_PREFIX = "weather_icon_";
	public static String PREVIEW_RESORUCE_PREFIX = "preview_ic_weather_";

	public String id;
	public String packageName;
	public String title;
	public int minVersion;
	public boolean colorable, free, isNew, available;

	/**
	 * Splits a stored unique id on colons, so "pkg:flat" gives package "pkg" and id "flat". Null
	 * or colon-free input returns null. Only the first two parts are used, and text must follow
	 * the first colon or parts[1] fails.
	 */
	public static WeatherIconPack createInstance(String uniqueId) {
		WeatherIconPack newInstance = null;
		if (uniqueId != null && uniqueId.contains(":")) {
			String[] parts = uniqueId.split(":");
			newInstance = new WeatherIconPack(parts[0], parts[1], false);
		}
		return newInstance;
	}

	/**
	 * Creates a WeatherIcon pack for the given package and id.
	 */
	public WeatherIconPack(String packageName, String id, boolean colorable) {
		super();
		this.packageName = packageName;
		this.id = id;
		this.colorable = colorable;
	}	
	
	public WeatherIconPack(JSONObject jsonObject) {
		super();
		
		// optString gives an empty string, and optInt/optBoolean give 0 or false, for missing
		// keys; colorable is not read here.
		this.id = jsonObject.optString("id");
		this.packageName = jsonObject.optString("packageName");
		this.minVersion = jsonObject.optInt("minVersion");
		this.title = jsonObject.optString("title");
		this.free = jsonObject.optBoolean("free");
		this.isNew = jsonObject.optBoolean("new");
		this.available = jsonObject.optBoolean("available");
	
	}

	/**
	 * @return unique ID for preference storage
	 */
	public String getUniqueId() {
		return packageName + ":" + id;
	}

	/**
	 * @return unique package
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @return the title resource id
	 */
	public int getTitleRes() {
		// Resource names are a prefix plus the id, e.g. id "flat" looks up "weather_icon_flat" in
		// the pack's own package.
		return Util.getStringResource(DorrarixAppImpl.getAppContext(), packageName, TITLE_RESORUCE_PREFIX + id);
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return Util.getStringResourceString(DorrarixAppImpl.getAppContext(), packageName, TITLE_RESORUCE_PREFIX + id);
	}
	
	protected Uri getNovaTestUri(String asset) {
		// Appends the fixed query string to the drawable URI for the named asset before returning
		// it.
		Uri assetUri = Uri.parse(Util.getDrawableUri(DorrarixAppImpl.getAppContext(), packageName, asset).toString() + "?novaIsGif=true");

		L.d("novaUri: %s", assetUri);

		return assetUri;
	}
	
	/**
	 * Provides the weather condition icon uri to display to show preview of icon pack
	 * 
	 * @return
	 */
	public Uri getPreviewIconUri() {
		return Util.getDrawableUri(DorrarixAppImpl.getAppContext(), packageName, PREVIEW_RESORUCE_PREFIX + id);
	}
	
	/**
	 * Provides the appropriate weather condition icon uri to display for a given code + data combo
	 * 
	 * @param weatherCode
	 * @param weatherminmaxsums 
	 * @return
	 * @throws Exception
	 */
	public Uri getWeatherIconUri(int weatherCode, WeatherDay weatherminmaxsums) throws Exception {
		// The suffix comes from WeatherUtil.getAccuCodeString, so id "flat" asks for a drawable
		// named "ic_flat_" plus that suffix; getForecastIconUri builds the same name under
		// "ic_forecast_".
		String suffix = WeatherUtil.getAccuCodeString(weatherCode, weatherminmaxsums);
		return Util.getDrawableUri(DorrarixAppImpl.getAppContext(), packageName, "ic_" + id + "_" + suffix);
	}
	
	public Uri getForecastIconUri(int weatherCode, WeatherDay weatherminmaxsums) throws Exception {
		String suffix = WeatherUtil.getAccuCodeString(weatherCode, weatherminmaxsums);
		return Util.getDrawableUri(DorrarixAppImpl.getAppContext(), packageName, "ic_forecast_" + id + "_" + suffix);
	}

	public boolean isAvailable()
	{
		return available;
	}
	
	public int getMinVersion() {
		return minVersion;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		// instanceof is false for null, so a null argument returns false; hashCode below hashes
		// the same unique id, so equal packs share a hash.
		if ( !(o instanceof WeatherIconPack) ) {
			equals = false;
		} else {
			equals = getUniqueId().equals(((WeatherIconPack)o).getUniqueId());
		}					
		return equals;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {	
		return getUniqueId().hashCode();
	}

	public String getLink() {
		return Util.getGooglePlayLink(packageName);
	}

}
