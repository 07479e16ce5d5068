/*
 * Wraps one private SharedPreferences file in static getters and setters for booleans, longs and
 * strings. Each call looks the file up by its name, so any Context of the app reaches the same
 * values. Setters use apply, which updates the in-memory copy at once and writes to disk in the
 * background. A read right after a put therefore already sees the new value.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The widget's settings, in one private SharedPreferences file.
 */
public class PrefsHelper {
    private static final String PREFS_NAME = "weather_widget";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
