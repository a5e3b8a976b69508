/*
 * Maps condition names from Weather Underground to day and night image codes. Each constant holds
 * a day code, a night code and a description matching its own name. getImageMapperFromDescription
 * finds the constant by description, and getImageCode chooses the day or night code for it. Many
 * conditions share codes, so different names can show the same image.
 */
package dorrarix.weather.wunderground;

public enum WUnderGroundIconMapper {

	/**
	 * Arguments are the day image code, the night image code and the description used for lookup.
	 */
	SUNNY (1,33, "SUNNY"),
	MOSTLYSUNNY (2,34, "MOSTLYSUNNY"),
	PARTLYSUNNY (3,35, "PARTLYSUNNY"),
	MOSTLYCLOUDY (6,38, "MOSTLYCLOUDY"),
	CLOUDY (7,38, "CLOUDY"),
	OVERCAST (8,38, "OVERCAST"),
	FOG (11,11, "FOG"),
	SMOKE (11,11, "SMOKE"),
	THUNDERSTORM (15,15, "THUNDERSTORM"),
	TSTORMS (15,15, "TSTORMS"),
	CHANCETSTORMS (15,15, "CHANCETSTORMS"),
	RAIN (18,40, "RAIN"),
	CHANCERAIN (18,40, "CHANCERAIN"),
	FLURRIES (19,43, "FLURRIES"),
	SNOW (22,22, "SNOW"),
	CHANCESNOW (22,22, "CHANCESNOW"),
	SLEET (25,25, "SLEET"),
	SNOWSHOWERS (22,25, "SNOWSHOWERS"),
	FREEZINGDRIZZLE (26,26, "FREEZINGDRIZZLE"),
	CLEAR(1,33, "CLEAR"),
	PARTLYCLOUDY(3,35, "PARTLYCLOUDY"),
	HAZY(5,37, "HAZY"),	
	MIST(21,43, "MIST"),
	CHANCEFLURRIES(19,43, "CHANCEFLURRIES"),
	DRIZZLE(26,26, "DRIZZLE"),
	SNOWGRAINS(22,22, "SNOWGRAINS"),
	DUSTWHIRLS(11,11, "DUSTWHIRLS"),
	ICECRYSTALS(22,22, "ICECRYSTALS"),
	ICEPELLETS(22,22, "ICEPELLETS"),
	HAIL(25,25, "HAIL"),
	VOLCANICASH(7,7, "VOLCANICASH"),
	WIDESPEADDUST(11,11, "WIDESPEADDUST"),
	SAND(5,37, "SAND"),
	SPRAY(18,18, "SPRAY"),
	SANDSTORM(8,8, "SANDSTORM"),
	LOWDRIFTINGSNOW(19,19, "LOWDRIFTINGSNOW"),
	LOWDRIFTINGWIDESPREADDUST(11,11, "LOWDRIFTINGWIDESPREADDUST"),
	LOWDRIFTINGSAND(6,38, "LOWDRIFTINGSAND"),
	BLOWINGSNOW(20,43, "BLOWINGSNOW"),
	BLOWINGWIDESPREADDUST(8,8, "BLOWINGWIDESPREADDUST"),
	BLOWINGSAND(6,38, "BLOWINGSAND"),
	RAINMIST(21,43, "RAINMIST"),
	RAINSHOWERS(18,18, "RAINSHOWERS"),
	ICEPELLETSHOWERS(24,24, "ICEPELLETSHOWERS"),
	HAILSHOWERS(24,24, "HAILSHOWERS"),
	SAMLLHAILSHOWERS(29,29, "SAMLLHAILSHOWERS"),
	THUNDERSTROMSANDRAIN(15,15, "THUNDERSTROMSANDRAIN"),
	THUNDERSTROMSANDSNOW(16,24, "THUNDERSTROMSANDSNOW"),
	THUNDERSTROMSANDICEPELLETS(15,15, "THUNDERSTROMSANDICEPELLETS"),
	THUNDERSTROMSWITHHAIL(15,15, "THUNDERSTROMSWITHHAIL"),
	THUNDERSTROMSWITHSMALLHAIL(15,15, "THUNDERSTROMSWITHSMALLHAIL"),
	FREEZINGRAIN(29,29, "FREEZINGRAIN"),
	FREEZINGFOG(7,7, "FREEZINGFOG"),
	PATCHESOFFOG(7,7, "PATCHESOFFOG"),
	SCATTEREDCLOUDY(2,34, "SCATTEREDCLOUDY"),
	/**
	 * Same codes as SUNNY, so an unknown reading shows the same image as a sunny one.
	 */
	UNKNOWN(1,33, "UNKNOWN"),
	CHANCESLEET(20,43, "CHANCESLEET");
	
	
    private final Integer dayImageCode;
    private final Integer nightImageCode;
    private final String description;

    private WUnderGroundIconMapper( Integer dayImageCode, Integer nightImageCode, String description) {
        this.dayImageCode = dayImageCode;
        this.nightImageCode = nightImageCode;
        this.description = description;
    }
    
    /**
     * A case-insensitive linear scan, so "PartlyCloudy" matches PARTLYCLOUDY, whose codes are 3
     * for day and 35 for night.
     */
    public static WUnderGroundIconMapper getImageMapperFromDescription(String description) {
		for (WUnderGroundIconMapper map: values()) {
			if (map.getDescription().equalsIgnoreCase(description))
				return map;
		}
		// A null or unmatched description falls back to SUNNY instead of returning null, because
		// equalsIgnoreCase(null) is false for every constant.
		return SUNNY;
	}
 
    public Integer getDayImageCode(){
    	return dayImageCode;
    }
    public String getDescription() {
		return this.description;
	}	
    /**
     * With PARTLYCLOUDY, getImageCode(true) returns 3 and getImageCode(false) returns 35.
     */
    public Integer getImageCode(boolean isDay){
    	return isDay? dayImageCode:nightImageCode;
    }
	public Integer getNightImageCode() {
		return nightImageCode;
	}
}
