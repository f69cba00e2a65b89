package com.mivetix.iride.run;

import android.app.Activity;

import com.mivetix.iride.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start runner, not a test: it starts the backend's replacement (stubs/server), then the app from its launcher in Robolectric as the phone would,
 * lets it run, and saves a picture of each screen it shows under target/screens/.
 * Start it with: mvn -B test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    @Test
    public void run() throws Exception {
        Phone.backend();
        Activity welcome = Phone.launch();
        Phone.run(2500);
        Phone.picture(welcome, "01-welcome");
    }
}
