/*
 * Holds the current weather of one city as a Serializable value. The temperature is stored in °C
 * and converted on demand. toFahrenheit is the conversion used both here and by
 * WeatherDailyModel's day entries.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * The current weather of one city, as the main app reports it. Temperatures are in °C.
 */
public class WeatherModel implements Serializable {
    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    private final double currentTemp;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }

    public static double toFahrenheit(double celsius) {
        // All operands are doubles, so nothing is truncated: -3.6 gives -6.48 + 32 = 25.52, and 0
        // gives 32.
        return celsius * 9 / 5 + 32;
    }
}
