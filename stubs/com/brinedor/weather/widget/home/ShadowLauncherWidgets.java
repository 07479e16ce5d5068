// Stand-in for the launcher's part of AppWidgetManager.partiallyUpdateAppWidget(int[], RemoteViews),
// which Robolectric 4.18.1 leaves empty: as on a device, the views are merged into those the
// launcher keeps for each widget, and the widget is drawn from the result.
package com.brinedor.weather.widget.home;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

@Implements(AppWidgetManager.class)
public class ShadowLauncherWidgets extends ShadowAppWidgetManager {
    private final Map<Integer, RemoteViews> kept = new HashMap<>();

    @Implementation
    protected void partiallyUpdateAppWidget(int[] widgetIds, RemoteViews views) {
        for (int widgetId : widgetIds) {
            updateAppWidget(widgetId, kept.merge(widgetId, views, (all, part) -> {
                all.mergeRemoteViews(part);
                return all;
            }));
        }
    }
}
