/*
 * Callback for a weather request: onComplete receives the Weather, and onError receives the
 * request's coordinates.
 */
package dorrarix.weather;

import android.content.Context;

import dorrarix.weather.model.Weather;

public interface WeatherRequestListener {
    void onComplete(final Context context, final Weather weather);

    void onError(final Context context, final double latitude, double longitude);
}
