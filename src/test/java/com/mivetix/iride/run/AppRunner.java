package com.mivetix.iride.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mivetix.iride.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start runner, not a test: it starts the backend's replacement (stubs/server), then the app from
 * its launcher in Robolectric as the phone would, lets it run, and saves a picture of what it shows
 * as target/screens/welcome.png. The tests drive the jobs.
 * Start it with: mvn -B test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    @Test
    public void run() throws Exception {
        // The backend starts before the launcher, which may call it right away.
        Phone.backend();
        Activity launcher = Phone.launch();
        Phone.run(2500);
        System.out.println("[runner] " + launcher.getClass().getSimpleName() + " shown: " + picture(launcher, "welcome"));
    }

    /** Saves a picture of what the activity shows under target/screens/NAME.png. */
    private static File picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Runs pending layout and drawing work so the picture shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        // createBitmap throws on a zero size, which a root that is not laid out would give; 1 is
        // the floor.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run; the returned flag is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
