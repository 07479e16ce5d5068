// The start: plays the home screen under Robolectric. It places a widget showing the weather given on
// the command line, prints what the widget shows and saves its picture as target/widget.png.
package com.brinedor.weather.widget.home;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.temperature.weather.MainAppStandIn;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
    public static void main(String[] args) {
        // The Robolectric sandbox loads classes anew: the arguments go over as a system property.
        System.setProperty("homescreen.args", String.join("\n", args));
        Result result = new JUnitCore().run(HomeScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the next service start that is waiting, if any, and the broadcasts that follow it. */
    public static boolean runNextService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent != null) {
            Robolectric.buildService(WeatherClientService.class, intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return intent != null;
    }

    public static void runStartedServices() {
        while (runNextService()) {
        }
    }

    public static int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    public static View widgetView(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showWeather() throws Exception {
        String[] args = System.getProperty("homescreen.args").split("\n");
        long today = System.currentTimeMillis() / 1000;
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        for (int i = 5; i < args.length; i++) {
            String[] day = args[i].split("/");
            days.add(new WeatherDailyModel.WeatherDailyInfo(today + (i - 5) * 86400L,
                    Integer.parseInt(day[2]), Double.parseDouble(day[0]), Double.parseDouble(day[1])));
        }
        WeatherModel current = new WeatherModel(args[0], args[1], Integer.parseInt(args[2]), Double.parseDouble(args[3]));
        MainAppStandIn.install(new WeatherSetModel(current, new WeatherDailyModel(days)),
                new WeatherConfig(args[4].equalsIgnoreCase("F") ? 1 : 0));

        int widgetId = placeWidget();
        runStartedServices();

        View widget = widgetView(widgetId);
        System.out.println("city:        " + text(widget, R.id.city));
        System.out.println("description: " + text(widget, R.id.weather_des));
        System.out.println("max/min:     " + text(widget, R.id.max_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("row " + (i + 1) + ":       " + text(rows.getChildAt(i), R.id.item_week)
                    + " " + text(rows.getChildAt(i), R.id.item_temp));
        }

        widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        Bitmap picture = Bitmap.createBitmap(widget.getMeasuredWidth(), widget.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/widget.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture:     target/widget.png");
    }
}
