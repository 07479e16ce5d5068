package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class InstallChecker {
    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    public static boolean isMainAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MAIN_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Refreshing asks the main app for its data, so it is allowed only while the main app is
     * installed.
     */
    public static boolean isRefreshAllowed(Context context) {
        return isMainAppInstalled(context);
    }
}
