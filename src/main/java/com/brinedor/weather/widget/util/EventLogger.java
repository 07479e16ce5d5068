/*
 * Writes widget events to the system log at info level under one fixed tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

public class EventLogger {
    private static final String LOG_TAG = "WeatherWidgetEvent";

    public static void log(String event) {
        Log.i(LOG_TAG, event);
    }
}
