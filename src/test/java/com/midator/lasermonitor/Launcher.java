/*
 * Runs the real app under Robolectric outside the test suite. It builds MainActivity, then, if
 * asked, starts gathering and switches to the chart as the FAB and toolbar would. It keeps idling
 * the main looper for the given seconds so that incoming data is shown, then draws the window into
 * a PNG.
 */
package com.midator.lasermonitor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host; not a test, and left out of the default test run. README tells how:
 * mvn test -Dtest=Launcher -Dserial.dir=DIR [-Dgather] [-Dchart] [-Dseconds=N] [-Dshot=FILE.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The property only has to be present; its value is ignored.
        if (System.getProperty("gather") != null)
            activity.findViewById(R.id.fab).performClick();
        if (System.getProperty("chart") != null)
            ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                    .performIdentifierAction(R.id.action_switch, 0);
        // Integer.getInteger falls back to 3 when seconds is missing or not a number.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 3);
        while (System.currentTimeMillis() < end) {
            // Without idling, nothing the app posts to the main looper would run, and the
            // screenshot would show the starting screen.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes the draw call produce real pixels for the PNG.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Written to screenshot.png in the working folder unless shot names another file.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "screenshot.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop();
    }
}
