package com.mivetix.iride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mivetix.iride.helper.Global;
import com.mivetix.iride.res.IRideResources;
import com.mivetix.iride.services.providers.login.QuickLogin;
import com.mivetix.iride.services.providers.logout.LogoutProvider;
import com.mivetix.iride.stubs.server.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

/** Plays the phone's part for the runner and the tests: starts activities as the system would. */
public final class Phone {

    /** The account that the backend's data file holds. */
    public static final String EMAIL = "rider@example.com", PASSWORD = "secret1";

    /**
     * Shared across tests in the same JVM; backend() restarts it for each new test.
     */
    private static Backend backend;
    private static Application backendsApp;

    private Phone() {
    }

    /** Starts the backend's replacement once and points the app at it (its servers' setting: the string resources). */
    public static Backend backend() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh Application, so a different instance marks a new
        // test.
        if (app != backendsApp) {
            // A new test: the backend's data anew, and the app's state of a user who has logged out.
            backendsApp = app;
            if (backend != null) {
                // The old backend is stopped before a new one starts on the same port.
                backend.stop();
                backend = null;
            }
            LogoutProvider.logout(app, null, false);
            shadowOf(app).clearNextStartedActivities();
            // These statics outlive the Application and would otherwise carry one test's ride into
            // the next.
            Global.setUDFs = null;
            Global.currentRide = null;
            Global.rideToRerequest = null;
            Global.activeConfNum = null;
            Global.isJobActive = false;
        }
        if (backend == null) {
            backend = Backend.start(Backend.PORT);
        }
        // Reset on every call, so a server chosen during a test does not stay for later calls.
        IRideResources.setCurrentServer(null);
        return backend;
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /**
     * Logs the data file's account in as the app does with a stored session, and returns the home screen once
     * its map has settled as a user would wait for: the map's own start (GPS fix, pickup point, availability
     * checks, whose answers close any progress dialog on screen) is over after 5 s (NewRideFragment's
     * "initial progress fix").
     */
    public static Activity home() throws Exception {
        backend();
        maps();
        Activity welcome = launch();
        QuickLogin.login(welcome, EMAIL, PASSWORD, null);
        Activity home = next(welcome, 15000);
        run(5000);
        return home;
    }

    /** Starts the activity an intent names, as the system would on startActivity. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume, so the activity is on screen.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Starts the next activity the app asked for from the given one, or returns null when it asked for none. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            // Activities started with the application's context are queued on the application, not
            // on the activity.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next == null ? null : start(next);
    }

    /** Lets the app run until it starts another activity, then starts that one; fails after the given time. */
    public static Activity next(Activity from, long millis) throws Exception {
        // Polls every 100 ms of looper time; a limit of 15000 gives 150 tries.
        for (long waited = 0; waited < millis; waited += 100) {
            Activity next = follow(from);
            if (next != null) {
                return next;
            }
            run(100);
        }
        throw new AssertionError("no activity started from " + from);
    }

    /** Lets the main thread run for the given time, with the network's answers arriving meanwhile. */
    public static void run(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            // Advances the main looper's clock by 50 ms, running whatever is due. The real 10 ms
            // sleep gives network threads time to answer. run(5000) is 100 steps, about 1 s of
            // real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Installs the Maps app that the map screens require and gives the phone a GPS fix near Grand Central. */
    public static void maps() {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo maps = new android.content.pm.PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new android.content.pm.ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app.getPackageManager()).installPackage(maps);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7527);
        fix.setLongitude(-73.9772);
        fix.setAccuracy(5);
        // The fix is dated now so it counts as the current one.
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }
}
