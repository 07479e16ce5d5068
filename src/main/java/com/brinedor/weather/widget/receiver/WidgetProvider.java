/*
 * Draws the home-screen weather widget and handles its custom broadcasts. onReceive passes
 * standard widget events to the framework lifecycle methods, then handles the app's own actions:
 * main app installed or removed, new weather data, refresh click and skin change. updateWidget
 * fills in city, description, a temperature bitmap and up to five daily entries, and bindButtons
 * attaches clicks that start WeatherClientService with an action. Each drawing path builds a fresh
 * RemoteViews and applies it with partiallyUpdateAppWidget to every instance of this provider, so
 * a call changes only the views it touched.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.DateFormatUtil;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.FontUtil;
import com.brinedor.weather.widget.util.InstallChecker;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Set by updateWidget once weather is drawn; onUpdate reads it to skip reloading cached data.
     * It lives on this object only and is not persisted.
     */
    private boolean weatherShown = false;
    /**
     * Background path last read by updateBackground; it is overwritten on each call.
     */
    private String background;

    /**
     * Sends an implicit broadcast that carries only the action; any exception is printed and
     * dropped, so callers never see a failure.
     */
    public static void sendAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so the standard widget broadcasts reach onUpdate, onEnabled, onDeleted
        // and onDisabled; the switch then handles only the custom actions, and any other action
        // falls through untouched.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case "com.weather.widget.WeatherClockWidgetLake.INSTALLED_MAINAPP":
                showSettingsButton(context);
                setContentClickDirect(context);
                break;
            case "com.weather.widget.WeatherClockWidgetLake.REMOVE_MAINAPP":
                EventLogger.log("移除主天气app");

                showLogoButton(context);
                setContentClick(context);
                break;
            case "com.weather.widget.WeatherClockWidgetLake.ACTION_UPDATE_WEATHER":
                // A missing extra is harmless, since updateWidget returns early on null data; its
                // -1 id is not read, and every instance is redrawn.
                WeatherSetModel newData = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWidget(context, -1, newData);
                break;
            case "com.weather.widget.WeatherClockWidgetLake.CLICK_REFRESH":

                EventLogger.log("点击刷新按钮");

                showRefreshing(context);
                break;
            case "com.weather.widget.WeatherClockWidgetLake.CLICK_SKIN":
                // 更换背景
                updateBackground(context);
                break;
        }
    }
    private void updateBackground(Context context) {
            // If no background path is stored, or it is empty, nothing is sent and the current
            // image stays.
            background = PrefsHelper.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
            if (background == null || background.equals("")) {
                return;
            }
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            Bitmap bmp = BitmapUtil.loadBitmap(background);
            Bitmap scaledBmp = BitmapUtil.scaleBitmap(bmp, 2);
            // Only the background image view is sent, as a partial update, so the widget's text
            // and buttons are kept.
            views.setImageViewBitmap(R.id.widget_background, scaledBmp);
            ComponentName provider = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(provider), views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The alarm is re-armed on every update; startPeriodicRefresh cancels the old one first,
        // so this does not add more alarms.
        PeriodicRefreshReceiver.startPeriodicRefresh(context);

        // If this object has not drawn weather yet, the cached WeatherSetModel from
        // WeatherDataManager is drawn so the widget shows data before the next fetch; a null cache
        // leaves the widget as it is.
        if (!weatherShown) {
            WeatherSetModel data = WeatherDataManager.getInstance(context).getWeatherSetModel();
            if (data != null) {
                updateWidget(context, 0, data);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        EventLogger.log("添加桌面小部件");

        // Runs when the first instance is added: it logs the event and arms the refresh alarm.
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {

        EventLogger.log("移除桌面小部件");

        // Runs after the last instance is removed: the service is stopped and the alarm cancelled
        // before the framework's own handling.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.stopPeriodicRefresh(context);
        super.onDisabled(context);
    }

    private void showRefreshing(final Context context) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        final ComponentName provider = new ComponentName(context, WidgetProvider.class);

        // The spinner takes the refresh icon's place while the periodic refresh is restarted,
        // which also requests data at once.
        views.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        PeriodicRefreshReceiver.startPeriodicRefresh(context);

        // A one-shot Timer restores the icon after 5000 ms, whether or not new data has arrived;
        // timer.cancel inside the task ends the timer thread once it has run.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RemoteViews refreshedView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                refreshedView.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                refreshedView.setViewVisibility(R.id.progress, View.GONE);

                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(provider), refreshedView);
                timer.cancel();
            }
        };
        timer.schedule(task, 5000);

        // The spinner views are sent right after scheduling, and the 5 s delay keeps them on
        // screen until the task reverts them.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(provider), views);
    }

    public void updateWidget(Context context, int appWidgetId, WeatherSetModel data) {
        // Missing data or a missing current model leaves the widget unchanged.
        if (data == null) {
            return;
        }
        WeatherModel weatherModel = data.getWeatherModel();
        if(weatherModel == null)
        {
            return;
        }
        weatherShown = true;
        WeatherConfig config = App.getInstance().getWeatherConfig();
        if (config == null) {
            return;
        }
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The icon and content block are made visible and the loading error view is hidden.
        views.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        views.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        views.setViewVisibility(R.id.loading_error, View.GONE);

        views.setTextViewText(R.id.city, weatherModel.getCity());

        views.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

        // The background goes out in its own partial update, separate from the views built here.
        updateBackground(context);

        int fontSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        views.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
        // Unit 0 uses the Celsius field and any other value uses the Fahrenheit one. The int cast
        // drops the fraction toward zero, so 23.7 shows as 23° and -2.6 as -2°.
        if (config.getTemperatureUnit() == 0) {
            // The text is drawn into a bitmap so the FontUtil typeface can be used, since a
            // RemoteViews text view cannot be given a typeface directly.
            Bitmap tempCBitmap = BitmapUtil.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), FontUtil.getTypeface(), fontSize, Color.WHITE);
            views.setImageViewBitmap(R.id.temp, tempCBitmap);
        } else {
            Bitmap tempFBitmap = BitmapUtil.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), FontUtil.getTypeface(), fontSize, Color.WHITE);
            views.setImageViewBitmap(R.id.temp, tempFBitmap);
        }

        // bindButtons sends its own partial updates for the settings and content clicks, and adds
        // the skin and refresh clicks to these views.
        bindButtons(context, views);

        WeatherDailyModel weatherDailyModel = data.getDailyModel();
        if(weatherDailyModel != null && weatherDailyModel.getWeathers() != null)
        {
            // At most five days are taken: with seven entries subList(0,5) keeps entries 0 to 4,
            // and with three entries all three are kept.
            List<WeatherDailyModel.WeatherDailyInfo> dailyBriefs =  weatherDailyModel.getWeathers().size() > 5 ? weatherDailyModel.getWeathers().subList(0,5) : weatherDailyModel.getWeathers();

            // Clearing the row container first stops repeated updates from appending duplicate
            // rows.
            views.removeAllViews(R.id.linearLayout);

            for (int i=0;i<dailyBriefs.size();i++) {
                WeatherDailyModel.WeatherDailyInfo dailyBrief = dailyBriefs.get(i);
                // Entry 0 fills the header max/min text; entries 1 to 4 each become one item row,
                // so at most four rows are added.
                if(i == 0){
                    if (config.getTemperatureUnit() == 0) {
                        views.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyBrief.getTempMax(), (int) dailyBrief.getTempMin()));
                    } else {
                        views.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyBrief.getTempMaxFah(), (int) dailyBrief.getTempMinFah()));
                    }
                }
                else {
                    //应用一个子布局
                    RemoteViews remoteviews = new RemoteViews(context.getPackageName(),R.layout.item);
                    if (config.getTemperatureUnit() == 0) {
                        remoteviews.setTextViewText(R.id.item_temp,String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyBrief.getTempMax(), (int) dailyBrief.getTempMin()));
                    } else {
                        remoteviews.setTextViewText(R.id.item_temp,String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyBrief.getTempMaxFah(), (int) dailyBrief.getTempMinFah()));
                    }

                    // The weekday label comes from the entry's getDt value, formatted by
                    // DateFormatUtil.
                    remoteviews.setTextViewText(R.id.item_week,DateFormatUtil.formatWeekDay(dailyBrief.getDt()));
                    remoteviews.setImageViewResource(R.id.item_weather, getWeatherIconRes(dailyBrief.getWeatherIconID()));
                    views.addView(R.id.linearLayout, remoteviews);

                }
            }
        }


        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(provider), views);
    }

    public int getWeatherIconRes(int weatherIconId) {
        // Any id not listed, including 0 and values above 19, falls back to the clear icon;
        // several ids share one icon, such as 11, 12, 13, 14 and 19 for rain.
        int dayIconRes = R.mipmap.clear;
        switch (weatherIconId) {
            case 1:
                dayIconRes = R.mipmap.nt_clear;
                break;
            case 2:
                dayIconRes = R.mipmap.fewclouds;
                break;
            case 3:
                dayIconRes = R.mipmap.nt_fewclouds;
                break;
            case 4:
                dayIconRes = R.mipmap.scatteredclouds;
                break;
            case 5:
                dayIconRes = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                dayIconRes = R.mipmap.brokenclouds;
                break;
            case 7:
                dayIconRes = R.mipmap.brokenclouds;
                break;
            case 8:
                dayIconRes = R.mipmap.fog;
                break;
            case 9:
                dayIconRes = R.mipmap.fog;
                break;
            case 10:
                dayIconRes = R.mipmap.hazy;
                break;
            case 11:
                dayIconRes = R.mipmap.rain;
                break;
            case 12:
                dayIconRes = R.mipmap.rain;
                break;
            case 13:
                dayIconRes = R.mipmap.rain;
                break;
            case 14:
                dayIconRes = R.mipmap.rain;
                break;
            case 15:
                dayIconRes = R.mipmap.snow;
                break;
            case 16:
                dayIconRes = R.mipmap.tstorms;
                break;
            case 17:
                dayIconRes = R.mipmap.snow;
                break;
            case 18:
                dayIconRes = R.mipmap.snow;
                break;
            case 19:
                dayIconRes = R.mipmap.rain;
                break;
        }
        return dayIconRes;
    }

    /**
     * Opens the main app's launcher activity. NEW_TASK is needed when starting from a non-activity
     * context, and a missing launch intent or a failed start is only printed.
     */
    public void launchMainApp(Context context) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLogoButton(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The logo image and its click, which starts WeatherClientService with CLICK_WIDGET, go
        // out together in one partial update.
        views.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            // Every PendingIntent here uses request code 0 and the same service, yet they stay
            // distinct because their actions differ; FLAG_UPDATE_CURRENT reuses an existing one
            // with the same action.
            views.setOnClickPendingIntent(R.id.iv_setting,
                    PendingIntent.getService
                            (context,
                                    0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherClockWidgetLake.CLICK_WIDGET"),
                                    PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(provider), views);
    }

    public void showSettingsButton(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The settings icon's click starts WeatherClientService with CLICK_SETTING; this is used
        // when the main app is present.
        views.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        views.setOnClickPendingIntent(R.id.iv_setting,
                PendingIntent.getService
                        (context,
                                0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherClockWidgetLake.CLICK_SETTING"),
                                PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(provider), views);
    }

    public void setContentClick(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            // The whole content block gets a click that starts WeatherClientService with
            // CLICK_WIDGET.
            views.setOnClickPendingIntent(R.id.relativeLayout,
                    PendingIntent.getService
                            (context,
                                    0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherClockWidgetLake.CLICK_WIDGET"),
                                    PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(provider), views);
    }

    public void setContentClickDirect(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // Sets the same CLICK_WIDGET click as setContentClick, without the exception guard; this
        // is chosen when the main app is installed.
        views.setOnClickPendingIntent(R.id.relativeLayout,
                PendingIntent.getService
                        (context,
                                0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherClockWidgetLake.CLICK_WIDGET"),
                                PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(provider), views);
    }

    private void bindButtons(Context context, RemoteViews views) {
        // One installed check picks the logo or the settings icon, and a second check picks the
        // content click; each helper sends its own partial update at once rather than adding to
        // views.
        if (!InstallChecker.isMainAppInstalled(context)) {
            showLogoButton(context);
        } else {
            showSettingsButton(context);
        }

        if (!InstallChecker.isMainAppInstalled(context)) {
            setContentClick(context);
        } else {
            setContentClickDirect(context);
        }

        // The skin and refresh clicks go onto the passed views, so they take effect only when the
        // caller sends them; both start WeatherClientService with their own action.
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.weather.widget.WeatherClockWidgetLake.CLICK_SKIN");
        views.setOnClickPendingIntent(R.id.iv_skin, PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.WeatherClockWidgetLake.CLICK_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
