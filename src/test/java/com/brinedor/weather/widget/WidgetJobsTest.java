/*
 * Drives the widget end to end under Robolectric. Each test installs the main app's package and
 * provider through MainAppStandIn and places a widget through HomeScreen. It then fires clicks,
 * alarms and system broadcasts, and checks the services started, the alarms set, the preferences
 * written and the views drawn. Broadcasts are delivered on the main looper, which is idled so
 * receivers finish before any assertion. Started services are only queued and must be run or
 * popped explicitly. Many checks use a rebuilt view, so only state that was pushed into the
 * widget's remote views passes.
 */
package com.brinedor.weather.widget;

import static com.brinedor.weather.widget.home.HomeScreen.placeWidget;
import static com.brinedor.weather.widget.home.HomeScreen.runNextService;
import static com.brinedor.weather.widget.home.HomeScreen.runStartedServices;
import static com.brinedor.weather.widget.home.HomeScreen.text;
import static com.brinedor.weather.widget.home.HomeScreen.widgetView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.temperature.weather.MainAppStandIn;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes Bitmap encode and decode real pixels, which the skin test needs to
 * read back the size of the picked image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {
    /**
     * Prefix of the widget's action strings; the weather request uses a different prefix, so it is
     * spelled out in full below.
     */
    private static final String ACTION = "com.weather.widget.WeatherClockWidgetLake.";
    private static final String REQUEST_WEATHER = "com.weather.widget.WeatherClockWidgetLakeservice.REQUEST_WEATHER_DAT";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records the alarms set on the application's AlarmManager, so tests can read their
     * interval and fire their PendingIntent.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** Current weather and one day a forecast row from today on, temperatures in °C. */
    private static WeatherSetModel weather(double temp, int iconId, int days) {
        List<WeatherDailyInfo> daily = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            // Rows are 86400 s apart, and the max rises by one degree per day while the min stays
            // at temp - 5. For example, temp 21.7 with days 2 gives rows 21.7/16.7 and 22.7/16.7.
            daily.add(new WeatherDailyInfo(1765886400L + i * 86400L, 11, temp + i, temp - 5));
        }
        return new WeatherSetModel(new WeatherModel("Lisbon", "light rain", iconId, temp), new WeatherDailyModel(daily));
    }

    private static void installMainApp() throws Exception {
        // Weather at 21.7 °C with two forecast days, and config unit 0, so the widget shows
        // Celsius.
        MainAppStandIn.install(weather(21.7, 3, 2), new WeatherConfig(0));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system's package broadcast about the main app. Robolectric registers manifest filters by
     * action alone, so it reaches InstallationReceiver only when addressed to it.
     */
    private Intent packageIntent(String action) {
        return new Intent(action, Uri.parse("package:" + MainAppStandIn.PACKAGE))
                .setComponent(new ComponentName(app, InstallationReceiver.class));
    }

    private String nextServiceAction() {
        // getNextStartedService removes the intent it returns, so successive calls see successive
        // starts, and null means none is left.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    private int iconOf(View widget, int id) {
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The widget drawn anew from the launcher's views, as after a rotation. */
    private View redrawn(int widgetId) {
        // Rebuilding from the stored remote views shows whether a change actually reached the
        // launcher, rather than only the view object the test already holds.
        shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        return widgetView(widgetId);
    }

    private void click(View widget, int id) {
        // A click starts WeatherClientService with the click's action, and runStartedServices then
        // carries that start out.
        widget.findViewById(id).performClick();
        runStartedServices();
    }

    /** Runs the skin picker; the system's image chooser answers with the result and data. */
    private void pick(Intent picker, int result, Intent data) {
        // setup runs onCreate with no saved state, so the activity launches its image chooser at
        // once.
        Activity activity = Robolectric.buildActivity(SkinPickerActivity.class, picker).setup().get();
        Intent getContent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        // Delivers the chooser's answer to onActivityResult, which finishes the activity whether
        // or not an image came back.
        shadowOf(activity).receiveResult(getContent, result, data);
        assertTrue(activity.isFinishing());
        // Idles the main looper so the skin action sent after a successful pick reaches the
        // widget.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placingWidgetSetsAlarmAndShowsMainAppWeather() throws Exception {
        installMainApp();
        View widget = widgetView(placeWidget());

        // The refresh alarm repeats every 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, alarms.getNextScheduledAlarm().interval);
        assertEquals(REQUEST_WEATHER, nextServiceAction());
        assertEquals("Lisbon", text(widget, R.id.city));
        // Values are truncated, not rounded: today's max 21.7 and min 16.7 show as 21° and 16°.
        assertEquals("21°/16°", text(widget, R.id.max_min));
        assertEquals(View.GONE, widget.findViewById(R.id.loading_error).getVisibility());
    }

    @Test
    public void newWeatherShowsUnitTruncatedTemperaturesAndFourRows() throws Exception {
        // The main app has no weather, so the widget stays on its loading error until data
        // arrives.
        MainAppStandIn.install(null, new WeatherConfig(0));
        int widgetId = placeWidget();
        View widget = widgetView(widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.loading_error).getVisibility());

        // The update broadcast carries the data itself: -3.6 °C, icon 99 and seven forecast days.
        Intent update = new Intent(ACTION + "ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", weather(-3.6, 99, 7));
        broadcast(update);
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        assertEquals("light rain", text(widget, R.id.weather_des));
        // Today's -3.6 and -8.6 truncate toward zero, to -3 and -8.
        assertEquals("-3°/-8°", text(widget, R.id.max_min));
        // Only four of the seven days become rows, and the first row is the second day: max -2.6
        // and min -8.6 give -2°/-8°.
        assertEquals(4, rows.getChildCount());
        assertEquals("-2°/-8°", text(rows.getChildAt(0), R.id.item_temp));
        assertEquals("Wed", text(rows.getChildAt(0), R.id.item_week));
        // The current icon id 99 and the rows' id 11 are expected to map to these two drawables.
        assertEquals(R.mipmap.clear, iconOf(widget, R.id.icon_weather));
        assertEquals(R.mipmap.rain, iconOf(rows.getChildAt(0), R.id.item_weather));

        // Only the config changes, to unit 1, while the broadcast still carries the weather; this
        // passes only if the unit is read again for each update.
        MainAppStandIn.install(null, new WeatherConfig(1));
        broadcast(update);
        // In Fahrenheit, -3.6 and -8.6 become 25.52 and 16.52, which truncate to 25° and 16°.
        assertEquals("25°/16°", text(widget, R.id.max_min));
        // Still four rows, so an update replaces the rows instead of adding to them.
        assertEquals(4, rows.getChildCount());
        assertEquals(R.mipmap.icon_settings, iconOf(redrawn(widgetId), R.id.iv_setting));
    }

    @Test
    public void refreshTapShowsSpinnerRequestsWeatherThenBringsIconBack() throws Exception {
        installMainApp();
        int widgetId = placeWidget();
        View widget = widgetView(widgetId);
        // Runs the weather request left over from placing the widget. Clearing the alarms
        // afterwards means the later check sees only the alarm set by the refresh.
        runStartedServices();
        alarms.getScheduledAlarms().clear();

        widget.findViewById(R.id.iv_refresh).performClick();
        // peek leaves the start in the queue, so runNextService can carry it out.
        assertEquals(ACTION + "CLICK_REFRESH", shadowOf(app).peekNextStartedService().getAction());
        runNextService();
        assertEquals(REQUEST_WEATHER, nextServiceAction());
        // Right after the tap, the spinner takes the refresh icon's place.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        assertNotNull(alarms.getNextScheduledAlarm());
        assertEquals("Lisbon", text(redrawn(widgetId), R.id.city));

        // Waits in real time; the widget is expected to hide the spinner and show the refresh icon
        // again within 5.5 s.
        Thread.sleep(5500);
        widget = redrawn(widgetId);
        assertEquals("Lisbon", text(widget, R.id.city));
        assertEquals(View.GONE, widget.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
    }

    @Test
    public void skinTapSetsPickedImageAsBackgroundAndCancelChangesNothing() throws Exception {
        installMainApp();
        int widgetId = placeWidget();
        // Tapping the skin icon is expected to make the service open SkinPickerActivity.
        click(widgetView(widgetId), R.id.iv_skin);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(SkinPickerActivity.class.getName(), picker.getComponent().getClassName());

        // A cancelled pick must store no background path.
        pick(picker, Activity.RESULT_CANCELED, null);
        assertNull(PrefsHelper.getString(app, "KEY_LASTEST_WIDGET_BACKGROUND", null));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 × 20 PNG, registered as the content behind the picked URI.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/picked/1");
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        pick(picker, Activity.RESULT_OK, new Intent().setData(image));

        View widget = redrawn(widgetId);
        assertEquals("Lisbon", text(widget, R.id.city));
        Bitmap background = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_background)).getDrawable()).getBitmap();
        // The background is expected at half size: 40 × 20 becomes 20 × 10.
        assertEquals(20, background.getWidth());
        assertEquals(10, background.getHeight());
    }

    @Test
    public void installShowsSettingsLaunchesMainAppAndRefreshesOncePerInstall() throws Exception {
        // The widget is placed before the main app exists, so the later install is new to the
        // widget.
        int widgetId = placeWidget();
        installMainApp();
        // Drops the starts left from placing the widget, so only those caused by the install are
        // checked.
        shadowOf(app).clearStartedServices();
        Intent added = packageIntent(Intent.ACTION_PACKAGE_ADDED);
        broadcast(added);

        // The first install is recorded under first_installed, opens the main app's launcher
        // activity and requests weather.
        assertTrue(PrefsHelper.getBoolean(app, "first_installed", false));
        View widget = redrawn(widgetId);
        assertEquals(R.mipmap.icon_settings, iconOf(widget, R.id.iv_setting));
        assertEquals(MainAppStandIn.LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(REQUEST_WEATHER, nextServiceAction());

        // EXTRA_REPLACING marks an update rather than an uninstall, so the next ADDED counts as
        // the same install: no launch and no weather request.
        broadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED).putExtra(Intent.EXTRA_REPLACING, true));
        broadcast(added);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(nextServiceAction());
        assertEquals(R.mipmap.icon_settings, iconOf(widget, R.id.iv_setting));

        click(widget, R.id.iv_setting);
        assertEquals(MainAppStandIn.LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent());

        // A plain removal followed by ADDED counts as a new install, and the main app is opened
        // again.
        broadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED));
        broadcast(added);
        assertEquals(MainAppStandIn.LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void removalShowsLogoAndTapsOpenStorePage() throws Exception {
        installMainApp();
        int widgetId = placeWidget();
        runStartedServices();
        assertEquals(R.mipmap.icon_settings, iconOf(widgetView(widgetId), R.id.iv_setting));

        // The package is deleted before the broadcast, so the install check already finds it gone
        // when the widget redraws.
        MainAppStandIn.uninstall();
        broadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED));
        View widget = redrawn(widgetId);
        assertEquals(R.mipmap.weather_logo, iconOf(widget, R.id.iv_setting));

        // While the main app is missing, both the settings icon and the widget body open its store
        // page.
        for (int id : new int[] {R.id.iv_setting, R.id.relativeLayout}) {
            click(widget, id);
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.brinedor.temperature.weather", store.getDataString());
        }
    }

    @Test
    public void alarmRequestsWeatherOnlyWhileWidgetPlaced() throws Exception {
        installMainApp();
        // The alarm action arrives while no widget is placed and must not request weather.
        broadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        assertNull(nextServiceAction());

        placeWidget();
        shadowOf(app).clearStartedServices();
        // Fires the scheduled PendingIntent directly, as the alarm would. That starts the service
        // with the alarm action, and running it leads to a weather request.
        alarms.getNextScheduledAlarm().operation.send();
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, shadowOf(app).peekNextStartedService().getAction());
        runNextService();
        assertEquals(REQUEST_WEATHER, nextServiceAction());
    }

    @Test
    public void screenOnRefreshesAtMostOncePerTenMinutes() throws Exception {
        installMainApp();
        placeWidget();
        shadowOf(app).clearStartedServices();

        // The first SCREEN_ON requests weather; a second one right after falls within ten minutes
        // and requests nothing.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(REQUEST_WEATHER, nextServiceAction());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(nextServiceAction());
    }

    @Test
    public void removingLastWidgetCancelsAlarmAndStopsService() throws Exception {
        installMainApp();
        placeWidget();
        assertNotNull(alarms.getNextScheduledAlarm());

        // APPWIDGET_DISABLED, addressed to the provider, is the broadcast for removing the last
        // widget; the alarm must then be cancelled and the service stopped.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, WidgetProvider.class)));
        assertNull(alarms.getNextScheduledAlarm());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
