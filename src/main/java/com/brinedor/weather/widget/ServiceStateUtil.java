package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class ServiceStateUtil {
    /**
     * True while at least one widget of WidgetProvider is placed.
     */
    public static boolean isActive() {
        App app = App.getInstance();
        return AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, WidgetProvider.class)).length > 0;
    }
}
