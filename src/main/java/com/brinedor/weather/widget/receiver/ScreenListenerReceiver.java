/*
 * Turns screen-on events into refreshes, at most once per ten minutes. When the main app is
 * installed it restarts the periodic refresh, which also requests data at once. Otherwise it
 * broadcasts CLICK_REFRESH so WidgetProvider shows its refreshing state.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.InstallChecker;
import com.brinedor.weather.widget.util.PrefsHelper;

/**
 * 监听锁屏时的事件。
 */

public class ScreenListenerReceiver extends BroadcastReceiver {
    private final static String LOG_TAG = "ScreenListenerReceiver";

    private static final long REFRESH_INTERVAL_MS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;

            case Intent.ACTION_SCREEN_OFF:
                break;
        }
    }

    private void refreshOnScreenOn(Context context) {
        long lastTimeOfScreenOn = PrefsHelper.getLong(
                context, "screen_on", 0L);
        long currentTime = System.currentTimeMillis();
        // With the default of 0 the first screen-on always passes; a second one 5 minutes later
        // gives 300,000 < 600,000 and is skipped.
        if ((currentTime - lastTimeOfScreenOn) < REFRESH_INTERVAL_MS) {
            return;
        }

        // The timestamp is stored only when a refresh goes ahead, so skipped events do not push
        // the ten-minute window back.
        PrefsHelper.putLong(context, "screen_on", currentTime);
        if (InstallChecker.isMainAppInstalled(context)) {
            PeriodicRefreshReceiver.startPeriodicRefresh(context);
        } else {
            WidgetProvider.sendAction(context, "com.weather.widget.WeatherClockWidgetLake.CLICK_REFRESH");
        }
    }
}
