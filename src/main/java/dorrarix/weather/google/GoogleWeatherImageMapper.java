/*
 * Maps upper-case condition descriptions to a day image code and a night image code. The parser
 * derives a description from an icon file name, looks up the constant here, and asks for the day
 * or night code. Several descriptions share the same codes.
 */
package dorrarix.weather.google;

public enum GoogleWeatherImageMapper {
	
	/**
	 * The arguments are the day image code, the night image code, and the description to match.
	 */
	SUNNY(1, 33, "SUNNY"),
	MOSTLY_SUNNY(2, 34, "MOSTLY SUNNY"),
	PARTLY_SUNNY(3, 35, "PARTLY SUNNY"),
	MOSTLY_CLOUDY(6, 38, "MOSTLY CLOUDY"),
	CLOUDY(7, 38, "CLOUDY"),
	OVERCAST(8, 38, "OVERCAST"),
	FOG(11, 11, "FOG"),
	DUST(11, 11, "DUST"),
	SMOKE(11, 11, "SMOKE"),
	SHOWERS(12, 12, "SHOWERS"),
	SCATTERED_SHOWERS(12, 12, "SCATTERED SHOWERS"),
	LIGHT_RAIN(12, 12, "LIGHT RAIN"),
	THUNDERSTORM(15, 15, "THUNDERSTORM"),
	CHANCE_OF_TSTORM(15, 15, "CHANCE OF TSTORM"),
	CHANCE_OF_STORM(16, 42, "CHANCE OF STORM"),
	RAIN(18, 40, "RAIN"),
	CHANCE_OF_RAIN(18, 40, "CHANCE OF RAIN"),
	FLURRIES(19, 43, "FLURRIES"),
	SNOW(22, 42, "SNOW"),
	ICE_SNOW(22, 42, "ICE/SNOW"),
	CHANCE_OF_SNOW(22, 42, "CHANCE OF SNOW"),
	LIGHT_SNOW(23, 44, "LIGHT SNOW"),
	ICY(24, 24, "ICY"),
	SLEET(25, 25, "SLEET"),
	SNOW_SHOWERS(22, 25, "SNOW SHOWERS"),
	SCATTERED_SNOW_SHOWERS(25, 25, "SCATTERED SNOW SHOWERS"),
	FREEZING_DRIZZLE(26, 26, "FREEZING DRIZZLE"),
	RAIN_AND_SNOW(29, 29, "RAIN AND SNOW"),
	STORM(32, 32, "STORM"),
	WINDY(32, 32, "WINDY"),
	CLEAR(1, 33, "CLEAR"),
	PARTLY_CLOUDY(3, 35, "PARTLY CLOUDY"),
	HAZE(5, 37, "HAZE"),
	SCATTERED_THUNDERSTORMS(17, 41, "SCATTERED THUNDERSTORMS"),
	MIST(21, 43, "MIST");
	
	private final Integer mDayImageCode;
	private final Integer mNightImageCode;
	
	private final String mDescription;
	
	GoogleWeatherImageMapper(Integer dayImage, Integer nightImage, String description) {
		this.mDayImageCode = dayImage;
		this.mNightImageCode = nightImage;
		this.mDescription = description;
	}

	
	/**
	 * Compares case-insensitively in declaration order and returns the first match. An unknown or
	 * null description falls back to SUNNY, so callers never receive null.
	 */
	public static GoogleWeatherImageMapper getImageMapperFromDescription(final String description) {
		for (GoogleWeatherImageMapper imageMapper : GoogleWeatherImageMapper.values()) {
			if(imageMapper.getDescription().equalsIgnoreCase(description)) {
				return imageMapper;
			}
			
		}
		
		return SUNNY; //return sunny
	}
	
	/**
	 * @return the mDayImageCode
	 */
	public Integer getDayImageCode() {
		return mDayImageCode;
	}

	
	/**
	 * @return the mDescription
	 */
	public String getDescription() {
		return mDescription;
	}

	
	/**
	 * @return image code depending upon whether it is day or night
	 */
	public Integer getImageCode(final boolean mIsDay) {
		// Uses the night code only when the flag is false; for example, PARTLY_CLOUDY returns 3 by
		// day and 35 by night.
		return mIsDay ? mDayImageCode : mNightImageCode;
	}

	
	/**
	 * @return the mNightImageCode
	 */
	public Integer getNightImageCode() {
		return mNightImageCode;
	}
	
}
