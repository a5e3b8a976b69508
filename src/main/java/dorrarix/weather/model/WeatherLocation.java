package dorrarix.weather.model;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.util.TimeZone;

/**
 * An object model for weather location
 */
public class WeatherLocation {
	public static double INVALID_LAT_LON = -1000;

	/** The name */
	public String name;

	/** The state */
	public String state;

	/** The country */
	public String country;

	public boolean isDefault = false;

	public String cityId;

	public boolean isVerified = false;

	public String latitude;

	public String longitude;

	public String oldLatitude;

	public String oldLongitude;

	public String countryCode;
	public String zipCode;

	public String l;

	public String location;

	public Integer offsetInMinutes;
	public double offset;
	public boolean isDaylightSaving;

	/**
	 * NO-arg constructor
	 */
	public WeatherLocation() {
		this.isDefault = false;
		this.isVerified = false;
	}

	/**
	 * Constructs a new {@code Location} using the given name, state, and
	 * country.
	 * 
	 * @param name
	 * @param state
	 * @param country
	 */
	public WeatherLocation(String name, String state, String country) {
		this.name = name;
		this.state = state;
		this.country = country;
	}

	/**
	 * Returns an instance of the {@code Location} class based on the serialized
	 * string. This method implements a rudimentary serialization/encoding
	 * strategy.
	 * 
	 * @param serializedString
	 * @return an instance of the {@code Location} class
	 */
	public static WeatherLocation getInstance(String serializedString) {
		WeatherLocation result = null;
		L.d("serializeString :%s", serializedString);
		// A null or empty string yields null rather than an empty object. Fields are
		// comma-separated in the order serialize() writes them, so a name, state or other value
		// containing a comma shifts every later field.
		if (serializedString != null && serializedString.length() > 0) {
			String temp[] = serializedString.split(",");
			result = new WeatherLocation();
			// Special handling for legacy-persisted locations
			// that may be missing certain fields
			result.name = temp[0].trim();
			// Each field past the name is read only if present, so shorter strings written with
			// fewer fields still load and the missing fields keep their defaults.
			if (temp.length >= 2)
				result.state = temp[1].trim();
			if (temp.length >= 3)
				result.country = temp[2].trim();
			if (temp.length >= 4)
				result.latitude = temp[3].trim();
			if (temp.length >= 5)
				result.longitude = temp[4].trim();
			if (temp.length >= 6)
				result.oldLatitude = temp[5].trim();
			if (temp.length >= 7)
				result.oldLongitude = temp[6].trim();
			if (temp.length >= 8)
				result.l = temp[7].trim();
			if (temp.length >= 9)
				result.location = temp[8].trim();
			if (temp.length >= 10)
				result.isVerified = Boolean.parseBoolean(temp[9].trim());
			// Empty slots are skipped, so an offsetInMinutes serialized as null comes back as null
			// instead of 0; getOffsetInMillis relies on that null to fall back to offset.
			if (temp.length >= 11 && temp[10] != null && temp[10].length() > 0) {

				result.offsetInMinutes = Util.parseIntegerSafe(temp[10].trim(),
						0);
			}
			if (temp.length >= 12 && temp[11] != null && temp[11].length() > 0) {

				result.offset = Util.parseDoubleSafe(temp[11].trim(), 0);
			}
			if (temp.length >= 13 && temp[12] != null && temp[12].length() > 0) {

				result.isDaylightSaving = Boolean.parseBoolean(temp[12].trim());
			}

			if (temp.length >= 14)
				result.cityId = temp[13].trim();
			if (temp.length >= 15)
				result.countryCode = temp[14].trim();
			if (temp.length >= 16)
				result.zipCode = temp[15].trim();
		}
		return result;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (getClass() != object.getClass()) {
			return false;
		}
		WeatherLocation other = (WeatherLocation) object;
		// Equality compares only name, country and state; coordinates, ids and offsets are
		// ignored, so two records for the same place with different coordinates count as equal.
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (country == null) {
			if (other.country != null) {
				return false;
			}
		} else if (!country.equals(other.country)) {
			return false;
		}
		if (state == null) {
			if (other.state != null) {
				return false;
			}
		} else if (!state.equals(other.state)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the GMT offset for this {@code Location} object.
	 * 
	 * @return the GMT offset for this {@code Location} object.
	 */
	public String getGMTOffset() {
		String gmtString = "GMT";
		if (offset >= 0) {

			gmtString += "+";
		
		} else {
			gmtString += "-";
			
		}
		// Splits the decimal text of the absolute hour offset into whole hours and the digits
		// after the point. For 5.5 that gives "5.5", hours 5 and fraction 5.
		String os = String.valueOf(Math.abs(offset));
		int offSet = Integer.parseInt(os.substring(0, os.indexOf(".")));
		int hourcalc = Integer.parseInt(os.substring(os.indexOf(".") + 1,
				os.length()));

		if (offSet <= 9) {
			gmtString += "0" + offSet;
		} else {
			gmtString += offSet;
		}

		if (hourcalc > 0) {
		
			// Treats the fraction digits as tenths of an hour: 5 becomes 5*30/50 = 3, then 3 gets
			// a "0" appended, so 5.5 becomes "GMT+0530". Only one fraction digit maps this way;
			// 5.75 gives 75*30/50 = 45, which happens to be right.
			hourcalc = (hourcalc * 30) / 50;
		}
		if (hourcalc <= 9) {
			gmtString += hourcalc + "0";
		} else {
			gmtString += hourcalc;
		}
		return gmtString;
	}

	/**
	 * Parses the stored {@code String} to determine the latitude of this
	 * weather {@code Location} object.
	 * 
	 * @return the latitude of this weather {@code Location} object
	 */
	public double getLatitude() {
		// A missing, empty or unparsable value stays at INVALID_LAT_LON (-1000), outside any real
		// latitude or longitude, and isValidLocation tests for exactly that value.
		double lat = INVALID_LAT_LON;

		try {
			if (latitude != null && !"".equals(latitude))
				lat = Double.parseDouble(latitude);
		} catch (Exception e) {
			ExceptionLogger.log("lattitude", latitude);
			ExceptionLogger.log(e);
		}

		return lat;
	}

	/**
	 * Parses the stored {@code String} to determine the longitude of this
	 * weather {@code Location} object.
	 * 
	 * @return the longitude of this weather {@code Location} object
	 */
	public double getLongitude() {
		double lon = INVALID_LAT_LON;

		try {
			if (longitude != null && !"".equals(longitude))
				lon = Double.parseDouble(longitude);
		} catch (Exception e) {
			ExceptionLogger.log("longitude", longitude);
			ExceptionLogger.log(e);
		}
		return lon;
	}

	/**
	 * offset in millie second
	 */
	public int getOffsetInMillis() {
		int result = 0;
		// A non-null minute offset takes precedence over the hour offset. For example, 330 minutes
		// gives 19,800,000 ms, and 5.5 hours gives the same.
		if (offsetInMinutes != null)
			result = offsetInMinutes * 60 * 1000;
		else
			result = (int) (offset * 60 * 60 * 1000);
		return result;
	}

	/**
	 * Returns {@code TimeZone} for this {@code Location} object
	 * 
	 * @return {@code TimeZone} object for this {@code Location} object
	 */
	public TimeZone getTimeZone() {
		String gmtOffSet = getGMTOffset();
		L.d("offset:%s", gmtOffSet);
		// TimeZone.getTimeZone falls back to GMT when given an ID it cannot parse.
		TimeZone timeZone = TimeZone.getTimeZone(gmtOffSet);
		return timeZone;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((country == null) ? 0 : country.hashCode());
		// Leaving state out when it is null keeps the hash consistent with equals, which treats
		// two null states as equal.
		if (state != null)
			result = prime * result + ((state == null) ? 0 : state.hashCode());
		return result;
	}

	/**
	 * Returns whether or not this {@code Location} is valid based on its
	 * latitude or longitude.
	 * 
	 * @return {@code true} if this {@code Location} has a valid latitude and
	 *         longitude, {@code false} otherwise.
	 */
	public boolean isValidLocation() {
		return getLatitude() != INVALID_LAT_LON
				&& getLongitude() != INVALID_LAT_LON;
	}

	/**
	 * Returns a serialized instanceof meaning a String Object for this
	 * {@code Location} object based on all of the fields in this class. This
	 * method implements a rudimentary serialization/encoding strategy.
	 * 
	 * @return the serialized string for this {@code Location} object
	 */
	public String serialize() {
		// Every field is followed by a comma, even when null, so the field positions match what
		// getInstance reads back by index.
		StringBuilder result = new StringBuilder();
		if (this.name != null)
			result.append(this.name);
		result.append(",");
		if (this.state != null)
			result.append(this.state);
		result.append(",");
		if (this.country != null)
			result.append(this.country);
		result.append(",");
		if (this.latitude != null)
			result.append(this.latitude);
		result.append(",");
		if (this.longitude != null)
			result.append(this.longitude);
		result.append(",");
		if (this.oldLatitude != null)
			result.append(this.oldLatitude);
		result.append(",");
		if (this.oldLongitude != null)
			result.append(this.oldLongitude);
		result.append(",");
		if (this.l != null)
			result.append(this.l);
		result.append(",");
		if (this.location != null)
			result.append(this.location);
		result.append(",");
		result.append(this.isVerified);

		result.append(",");
		if (this.offsetInMinutes != null)
			result.append(this.offsetInMinutes);
		result.append(",");
		result.append(this.offset);
		result.append(",");
		result.append(this.isDaylightSaving);

		result.append(",");
		if (this.cityId != null)
			result.append(this.cityId);
		result.append(",");
		if (this.countryCode != null)
			result.append(this.countryCode);
		result.append(",");
		if (this.zipCode != null)
			result.append(this.zipCode);
		return result.toString();
	}

	/**
	 * Returns a printable string ignoring empty field for this
	 * {@code Location} object.
	 * 
	 * @return a readable string for this {@code Location} object
	 */
	@Override
	public String toString() {
		String result = "";
		if (state != null)
			result = name + ", " + state + ", " + country + ", "
					+ countryCode;
		else
			result = name + ", " + country + ", " + countryCode;

		return result;
	}
}
