/*
 * Lists the weather providers, each tagged with a short code, and resolves a provider back from
 * its code.
 */
package dorrarix.weather.constant;

public enum WeatherSource {

	WeatherBug("wb"), AccuWeather("aw"), WUnderground("ug"), OpenWeather("ow");

	private String code;

	private WeatherSource(String code) {
		this.code = code;
	}

	/**
	 * Scans every constant and keeps the last case-insensitive match. It returns null when nothing
	 * matches, including for a null code, because equalsIgnoreCase(null) is false.
	 */
	public static WeatherSource getWeatherSourceFromCode(String code) {

		WeatherSource value = null;
		
		for (WeatherSource source : WeatherSource.values()) {
			if (source.getCode().equalsIgnoreCase(code)) {
				value = source;
			}
		}
		
		return value;
		
	}

	public String getCode() {
		return code;
	}
	
	

}
