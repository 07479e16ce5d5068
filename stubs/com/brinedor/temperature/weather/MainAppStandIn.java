// Stand-in for the main weather app (package com.brinedor.temperature.weather), a separate program
// that is not rebuilt here: its provider answers WeatherDataManager's call with the weather and
// config it was handed, and install() makes it an installed package with a launcher activity.
package com.brinedor.temperature.weather;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class MainAppStandIn extends ContentProvider {
    public static final String PACKAGE = "com.brinedor.temperature.weather";
    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");

    private static WeatherSetModel weather;
    private static WeatherConfig config;

    /** Installs the main app holding this weather and config (either may be null). */
    public static void install(WeatherSetModel weather, WeatherConfig config) throws Exception {
        MainAppStandIn.weather = weather;
        MainAppStandIn.config = config;
        Robolectric.setupContentProvider(MainAppStandIn.class, WeatherDataManager.MAIN_APP_URI.getAuthority());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        packageManager.addActivityIfNotPresent(LAUNCHER);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(LAUNCHER, launcherFilter);
    }

    /** Removes the main app: its provider no longer has anything to answer. */
    public static void uninstall() {
        weather = null;
        config = null;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(PACKAGE);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        answer.putParcelable("weather", weather);
        answer.putParcelable("config", config);
        // The answer comes from the main app's process, as a parcel.
        Parcel parcel = Parcel.obtain();
        answer.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Bundle.CREATOR.createFromParcel(parcel);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
