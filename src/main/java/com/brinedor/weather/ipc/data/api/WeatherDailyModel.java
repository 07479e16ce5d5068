/*
 * Holds the daily forecast as a Serializable list of day entries, so it can travel inside
 * WeatherSetModel's parcel. Each entry keeps a time, an icon id and max and min temperatures in
 * °C. The Fahrenheit getters convert on each read through WeatherModel.toFahrenheit instead of
 * storing a second copy. The list is kept exactly as passed, and a null list stays null.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * The forecast by day, today first, as the main app reports it.
 */
public class WeatherDailyModel implements Serializable {
    /**
     * The list object itself is serialized with the rest, so at run time it must be a serializable
     * implementation such as ArrayList.
     */
    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * One day: dt in Unix seconds, temperatures in °C.
     */
    public static class WeatherDailyInfo implements Serializable {
        private final long dt;
        private final int weatherIconID;
        private final double tempMax;
        private final double tempMin;

        public WeatherDailyInfo(long dt, int weatherIconID, double tempMax, double tempMin) {
            this.dt = dt;
            this.weatherIconID = weatherIconID;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
        }

        public long getDt() {
            return dt;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * Converts on each call; for example, tempMax 21.7 gives 21.7 × 9 / 5 + 32 = 71.06.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }
    }
}
