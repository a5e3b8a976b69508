/*
 * Turns an AccuWeather city-search XML response into WeatherLocation objects with Android's SAX
 * element-listener API. The constructor removes the default namespace declaration, so the element
 * names under adc_database/citylist/location can be matched without a namespace. parse creates the
 * list when citylist starts and adds one WeatherLocation, built from the element's attributes, for
 * each location.
 */
package dorrarix.weather.accuweather;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import dorrarix.weather.model.WeatherLocation;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class AccuWeatherLocationParser {
    public static final String NS = "http://www.accuweather.com";

    private String mXml;
    private ArrayList<WeatherLocation> mCities;

    public AccuWeatherLocationParser(String xml) {
        // Only this exact attribute text is removed; the un-namespaced RootElement below depends
        // on it being gone.
        mXml = xml.replace("xmlns=\"http://www.accuweather.com\"", "");
    }

    public ArrayList<WeatherLocation> parse() {
        RootElement rootElement = new RootElement("adc_database");
        Element cityListElement = rootElement.getChild("citylist");
        Element cityElement = cityListElement.getChild("location");
        cityListElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Without a citylist element no list is created and parse returns mCities as it
                // was, null on first use.
                mCities = new ArrayList<WeatherLocation>();
            }
        });

        cityElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                WeatherLocation loc = new WeatherLocation();
                // A missing attribute leaves its field null.
                loc.name = attributes.getValue("city");
                loc.state = attributes.getValue("adminArea");
                loc.countryCode = attributes.getValue("countryCode");
                loc.country = attributes.getValue("country");
                loc.latitude = attributes.getValue("latitude");
                loc.longitude = attributes.getValue("longitude");
                loc.location = attributes.getValue("location");
                mCities.add(loc);
            }
        });

        try {
            Xml.parse(mXml, rootElement.getContentHandler());
        } catch (Exception e) {
            // Any parse failure comes back unchecked, with the original exception as its cause.
            throw new RuntimeException(e);
        }

        return mCities;
    }
}
