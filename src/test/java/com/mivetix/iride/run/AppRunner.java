package com.mivetix.iride.run;

import android.app.Activity;

import com.mivetix.iride.Phone;
import com.mivetix.iride.stubs.server.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start runner, not a test: it starts the backend's replacement (stubs/server), then the app from
 * its launcher in Robolectric as the phone would, lets it run, walks the jobs as a user would, and
 * saves a picture of each screen it shows under target/screens/.
 * Start it with: mvn -B test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    private interface Walk {
        void run() throws Exception;
    }

    /** Runs one job's walk; a job that fails is reported and the next one goes on. */
    private static void job(String name, Walk walk) {
        System.out.println("[runner] " + name);
        try {
            walk.run();
        } catch (Throwable e) {
            System.out.println("[runner] " + name + " failed: " + e);
            e.printStackTrace(System.out);
        }
    }

    @Test
    public void run() throws Exception {
        final Backend backend = Phone.backend();
        final Activity welcome = Phone.launch();
        Phone.run(2500);
        Phone.picture(welcome, "01-welcome");

        final Activity home = AccountWalk.walk(welcome);
        job("book now and follow the ride", new Walk() {
            public void run() throws Exception {
                CurrentRideWalk.follow(home, backend, BookingWalk.bookNow(home));
            }
        });
        job("book for later", new Walk() {
            public void run() throws Exception {
                BookingWalk.bookLater(home);
            }
        });
        job("rides", new Walk() {
            public void run() throws Exception {
                RidesWalk.walk(home);
            }
        });
        job("payment methods", new Walk() {
            public void run() throws Exception {
                PaymentWalk.walk(home);
            }
        });
        job("about", new Walk() {
            public void run() throws Exception {
                AboutWalk.walk(home);
            }
        });
    }
}
