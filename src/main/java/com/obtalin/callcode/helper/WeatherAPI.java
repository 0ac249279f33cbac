package com.obtalin.callcode.helper;

import android.content.Context;

import com.obtalin.callcode.R;
import com.obtalin.callcode.model.WeatherData;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * The weather service's current weather, and the glyphs of the weather and StateFace fonts. Its
 * address is the system property weather.api.url, read when the object is made.
 */
public class WeatherAPI {

    interface WeatherService {
        @GET("/weather")
        void weather(@Query("q") String query, @Query("units") String units, Callback<WeatherData> callback);
    }

    private final WeatherService service = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("weather.api.url", "http://api.openweathermap.org/data/2.5"))
            .build().create(WeatherService.class);

    /** Current weather for "city, state"; the callback runs on the main thread. */
    public void weather(String query, String units, Callback<WeatherData> callback) {
        service.weather(query, units, callback);
    }

    /** The weather-font glyph of the condition's group; a clear sky differs by day and night. */
    public static String getWeatherIcon(Context context, int conditionId, long sunriseMs, long sunsetMs) {
        if (conditionId == 800) {
            long now = System.currentTimeMillis();
            return context.getString(now >= sunriseMs && now < sunsetMs ? R.string.weather_sunny : R.string.weather_clear_night);
        }
        switch (conditionId / 100) {
            case 2:
                return context.getString(R.string.weather_thunder);
            case 3:
                return context.getString(R.string.weather_drizzle);
            case 5:
                return context.getString(R.string.weather_rainy);
            case 6:
                return context.getString(R.string.weather_snowy);
            case 7:
                return context.getString(R.string.weather_foggy);
            case 8:
                return context.getString(R.string.weather_cloudy);
            default:
                return "";
        }
    }

    /** The StateFace letter of a US state's postal code, or null for anything else. */
    public static String getStateIcon(Context context, String state) {
        int index = Arrays.asList(context.getResources().getStringArray(R.array.state_codes)).indexOf(state);
        if (index < 0) {
            return null;
        }
        return String.valueOf(context.getString(R.string.state_letters).charAt(index));
    }
}
