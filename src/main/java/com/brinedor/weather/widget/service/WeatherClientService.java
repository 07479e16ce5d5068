/*
 * Runs the widget's background work as started-service commands. start() sends an action, and
 * onStartCommand dispatches on it. A weather request reads the main app's data through
 * WeatherDataManager and broadcasts it as ACTION_UPDATE_WEATHER. Refresh and alarm actions go back
 * to WidgetProvider, and a skin tap opens SkinPickerActivity. Widget and settings taps open the
 * main app, or its store page when it is not installed. The service keeps no state and cannot be
 * bound.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.SkinPickerActivity;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.InstallChecker;

/**
 * Fetches the main app's weather for the widget and handles the widget's clicks.
 */
public class WeatherClientService extends Service {
    /**
     * Starts the service with the action. Failures are printed and dropped, as in sendAction.
     */
    public static void start(Context context, String action) {
        // startService can throw, for example when the system refuses a start from the background;
        // catching it keeps the calling receiver or click handler from crashing.
        try {
            context.startService(new Intent(context, WeatherClientService.class).setAction(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent or without an action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }

        switch (action) {
            case "com.weather.widget.WeatherClockWidgetLakeservice.REQUEST_WEATHER_DAT":
                WeatherSetModel data = WeatherDataManager.getInstance(this).getWeatherSetModel();
                // Null means the main app is absent or has no weather yet, and then no broadcast
                // is sent.
                if (data != null) {
                    sendBroadcast(new Intent("com.weather.widget.WeatherClockWidgetLake.ACTION_UPDATE_WEATHER")
                            .putExtra("INTENT_KEY_DATA", data));
                }
                break;
            case "com.weather.widget.WeatherClockWidgetLake.CLICK_REFRESH":
            // Both actions are passed to WidgetProvider unchanged, with the same action string the
            // service was started with.
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                WidgetProvider.sendAction(this, action);
                break;
            case "com.weather.widget.WeatherClockWidgetLake.CLICK_SKIN":
                // A Service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(new Intent(this, SkinPickerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "com.weather.widget.WeatherClockWidgetLake.CLICK_WIDGET":
            case "com.weather.widget.WeatherClockWidgetLake.CLICK_SETTING":
                if (InstallChecker.isMainAppInstalled(this)) {
                    new WidgetProvider().launchMainApp(this);
                } else {
                    openMainAppStorePage();
                }
                break;
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    private void openMainAppStorePage() {
        try {
            // A market: URI needs an app that handles it; without one, startActivity throws
            // ActivityNotFoundException, which is printed and dropped.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + InstallChecker.MAIN_APP_PACKAGE))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
