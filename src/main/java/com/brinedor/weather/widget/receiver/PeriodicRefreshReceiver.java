/*
 * Schedules and cancels a repeating refresh alarm, and answers alarm broadcasts by asking
 * WeatherClientService for weather data. startPeriodicRefresh requests data at once and then every
 * 30 minutes. stopPeriodicRefresh removes the alarm by building the same service PendingIntent
 * that the start path set. onReceive and startPeriodicRefresh do nothing unless
 * ServiceStateUtil.isActive is true.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.InstallChecker;
import com.brinedor.weather.widget.ServiceStateUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.WeatherClockWidgetLake.receiver.action.widget.PERIODIC_ALARM";

    public static final long LARGE_INTERVAL_MICROS = 1000 * 1000;
    public static final int ONE_SECOND_MS = 1000;
    public static final int ONE_MINUTE_MS = 60 * ONE_SECOND_MS;
    public static final int ONE_HOUR_MS = 60 * ONE_MINUTE_MS;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ServiceStateUtil.isActive()) {
            return;
        }

        // A refresh from the alarm also needs InstallChecker's permission; either check failing
        // drops the event silently.
        if (!InstallChecker.isRefreshAllowed(context) || intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.start(context, "com.weather.widget.WeatherClockWidgetLakeservice.REQUEST_WEATHER_DAT");
                break;
        }
    }

    public static void startPeriodicRefresh(Context context) {
        if (!ServiceStateUtil.isActive()) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Data is requested right away, so callers get a refresh now rather than after the first
        // 30-minute wait.
        WeatherClientService.start(context, "com.weather.widget.WeatherClockWidgetLakeservice.REQUEST_WEATHER_DAT");

        // Request code 0 with the same component and action gives the PendingIntent that
        // stopPeriodicRefresh also builds. The alarm fires as a start of WeatherClientService with
        // PERIODIC_ALARM_ACTION, not as a broadcast.
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                0,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancelling first means repeated calls, from onUpdate, screen-on or refresh clicks,
        // replace the alarm instead of stacking it.
        am.cancel(pendingIntent);

        // Elapsed realtime keeps counting in sleep and the wakeup type wakes the device. The first
        // run is 30 × 60,000 = 1,800,000 ms from now, then the same interval, which the system may
        // shift to batch alarms.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 30 * ONE_MINUTE_MS,
                30 * ONE_MINUTE_MS,
                pendingIntent);
    }

    public static void stopPeriodicRefresh(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                0,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
    }
}
