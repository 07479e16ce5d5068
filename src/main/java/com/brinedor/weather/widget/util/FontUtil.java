package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtil {
    /**
     * The system's light sans-serif, used for the temperature.
     */
    public static Typeface getTypeface() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
