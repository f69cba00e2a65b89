package com.mivetix.iride.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.LoginActivity;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.providers.login.QuickLogin;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** The account tests' hands: an account of their own on the backend, typing, clicking, waiting, reading alerts. */
public final class Accounts {

    static final String PASSWORD = "secret22";

    private Accounts() {
    }

    /** Registers an account (first name Test) through the app's createProfile, so a test can change it freely. */
    static String create(String email) throws Exception {
        Phone.backend();
        // An array, because the callback can only change the contents of a final variable. Only
        // onSuccess sets it, so a failure waits out until's 15 s.
        final boolean[] done = {false};
        TransportationJsonClientUsage.createProfile(RuntimeEnvironment.getApplication(), "Test", "Rider",
                "555 010 2030", email, PASSWORD, new TransportationJsonResponseHandler.TransportationCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        done[0] = true;
                    }
                });
        until(() -> done[0]);
        return email;
    }

    /** Logs the account in from the launcher as a stored session does, and returns the home screen once settled. */
    static Activity home(String email) throws Exception {
        // Does not call Phone.backend(); create, run first, has already set it up.
        Phone.maps();
        Activity welcome = Phone.launch();
        QuickLogin.login(welcome, email, PASSWORD, null);
        Activity home = Phone.next(welcome, 15000);
        // Waits only 1 s, less than Phone.home's 5 s of settling.
        Phone.run(1000);
        return home;
    }

    /** The launcher's Login button, and the login screen it opens. */
    static Activity loginScreen() throws Exception {
        Phone.backend();
        Phone.maps();
        Activity welcome = Phone.launch();
        welcome.findViewById(R.id.button_login).performClick();
        Activity login = Phone.follow(welcome);
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The message of the alert shown last, or null. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Lets the app run until the alert shown last says the text; fails after 15 s. */
    public static void awaitAlert(String text) throws Exception {
        until(() -> text.equals(alert()));
    }

    public static void until(BooleanSupplier done) throws Exception {
        // The condition is checked before each 100 ms step. The error comes once more than 15000
        // ms have passed, after 151 steps.
        for (int waited = 0; !done.getAsBoolean(); waited += 100) {
            if (waited > 15000) {
                throw new AssertionError("waited 15 s in vain; last alert: " + alert());
            }
            Phone.run(100);
        }
    }
}
