/*
 * Runs the launcher under Robolectric against the test server from AppTestRunner until the home
 * screen is up, prints every text the decor view shows and saves the drawn view as a PNG; nothing
 * is asserted.
 */
package me.ixroza;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.AppTestRunner;

/**
 * The start command (mvn -q test -Pstart): the launcher under Robolectric against the server
 * stand-in, up to the home screen; prints what the screen shows and saves target/screenshots/home.png.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in: " + AppTestRunner.server().url());
        View root = AppTests.home().getWindow().getDecorView();
        // Drains the main looper so that posted layout and loading work has run before the texts
        // are read and the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("---- the home screen shows ----");
        System.out.print(AppTests.texts(root));
        // The bitmap takes the decor view's laid-out size, which follows from the screen
        // qualifiers on the class; drawing real pixels needs the native graphics mode set there.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/home.png");
        // Creates target/screenshots when missing; the result of mkdirs is not checked, so an
        // existing directory is fine.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("---- screenshot: " + out.getAbsolutePath());
    }
}
