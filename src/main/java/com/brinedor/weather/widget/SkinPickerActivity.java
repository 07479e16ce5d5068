/*
 * Opens the system image chooser once and copies the chosen image into a fixed file in the app's
 * files directory. It then records that file's path and sends the widget the skin action.
 * onActivityResult finishes the activity on every outcome, cancelled or failed included, so the
 * activity does not linger after the chooser closes.
 */
package com.brinedor.weather.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick the widget's background: the picked image is copied into the app's files,
 * its path stored under KEY_LASTEST_WIDGET_BACKGROUND, and the widget told to apply it.
 */
public class SkinPickerActivity extends Activity {
    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is still waiting for the first chooser's result, so launching again
        // here would open a second chooser.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The same file name is used on every pick, so a new image overwrites the previous one
            // and the stored path does not change.
            File background = new File(getFilesDir(), "widget_background");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(background)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // This line is reached only after the whole copy succeeded; an IOException skips
                // both the stored path and the widget action.
                PrefsHelper.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", background.getAbsolutePath());
                WidgetProvider.sendAction(this, "com.weather.widget.WeatherClockWidgetLake.CLICK_SKIN");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
