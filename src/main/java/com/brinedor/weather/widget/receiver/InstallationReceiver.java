/*
 * Handles package install and removal broadcasts for the main weather app. On the first install it
 * sets a preference flag, logs an event and broadcasts INSTALLED_MAINAPP so WidgetProvider shows
 * its settings button. If InstallChecker also confirms the app, it then opens the app and starts
 * the periodic refresh. On a real removal it clears the flag and broadcasts REMOVE_MAINAPP so the
 * widget falls back to its logo button.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.InstallChecker;
import com.brinedor.weather.widget.util.PrefsHelper;

public class InstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry the package as a package: URI, so without data there is nothing
        // to match.
        if (intent == null || intent.getData() == null) {
            return;
        }

        String action = intent.getAction();
        // For a package: URI the scheme-specific part is the bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    // The first_installed flag makes the install handling run once per install:
                    // an update stops here, and removal clears the flag.
                    if (PrefsHelper.getBoolean(context, "first_installed", false)) {
                        break;
                    }

                    PrefsHelper.putBoolean(context, "first_installed", true);

                    EventLogger.log("激活天气主app");

                    WidgetProvider.sendAction(context, "com.weather.widget.WeatherClockWidgetLake.INSTALLED_MAINAPP");

                    // The broadcast alone is not taken as proof: the launch and the refresh run
                    // only if InstallChecker also reports the app as present.
                    if (InstallChecker.isMainAppInstalled(context)) {
                        PackageManager manager = context.getPackageManager();
                        // Any failure to resolve or start the launch intent is swallowed, so the
                        // periodic refresh below is still scheduled.
                        try {
                            Intent launchMainAppIntent = manager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            launchMainAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(launchMainAppIntent);
                        } catch (Exception ignored) {
                        }

                        PeriodicRefreshReceiver.startPeriodicRefresh(context);
                    }
                }
                break;

            case Intent.ACTION_PACKAGE_REMOVED:
                // EXTRA_REPLACING is true when the removal is part of an update, so in that case
                // the flag and the widget state stay as they are.
                if ("com.brinedor.temperature.weather".equals(packageName) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    PrefsHelper.putBoolean(context, "first_installed", false);
                    EventLogger.log("移除主天气app");

                    WidgetProvider.sendAction(context, "com.weather.widget.WeatherClockWidgetLake.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
