/*
 * Gives the app a signed package and a network, then builds MainActivity and waits until a server
 * list has been cached in the private file "a". It lets the main looper settle, draws the decor
 * view into an ARGB bitmap and saves it as a PNG.
 */
package com.valtavo.trackman;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valtavo.trackman.ui.MainActivity;
import com.valtavo.trackman.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here, on a phone-sized screen, and writes that screen
 * to target/screen.png:
 * mvn -B test -Dtest=StartApp -Dtrackman.api=http://127.0.0.1:PORT/
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Host.prepare(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cached file is the sign that the first sync finished; waitFor fails the test after
        // 500 polls of 20 ms, about ten seconds.
        Host.waitFor(() -> FileUtils.read(app, "a") != null);
        // The short sleep and idle give work posted after the save a chance to run on the main
        // looper before the capture.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // The decor view's size comes from the w360dp-h640dp qualifier; a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
