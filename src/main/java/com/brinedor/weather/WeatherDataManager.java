package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * Reads what the main app (com.brinedor.temperature.weather) knows through one call to its
 * provider. The answer holds the weather under "weather" and the settings under "config".
 */
public class WeatherDataManager {
    public static final Uri MAIN_APP_URI = Uri.parse("content://com.brinedor.temperature.weather.provider");

    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WeatherDataManager getInstance(Context context) {
        return new WeatherDataManager(context);
    }

    /**
     * Null when the main app is absent or has no weather yet.
     */
    public WeatherSetModel getWeatherSetModel() {
        return (WeatherSetModel) callMainApp("weather");
    }

    public WeatherConfig getWeatherConfig() {
        return (WeatherConfig) callMainApp("config");
    }

    private Parcelable callMainApp(String key) {
        try {
            Bundle result = context.getContentResolver().call(MAIN_APP_URI, "getWeather", null, null);
            if (result == null) {
                return null;
            }
            result.setClassLoader(WeatherDataManager.class.getClassLoader());
            return result.getParcelable(key);
        } catch (IllegalArgumentException e) {
            // A device throws for an unknown authority: the main app is not installed.
            return null;
        }
    }
}
