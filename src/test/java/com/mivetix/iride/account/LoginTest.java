/*
 * Logs in twice from the login screen with the phone account's e-mail. A wrong password must bring
 * the invalid-credentials alert and leave no session. The right one must start the home screen
 * within the given limit, with a session stored.
 */
package com.mivetix.iride.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.helper.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the login screen alerts a wrong password with LoginException's text and opens the home screen on success. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void wrongPasswordAlertsThenLoginOpensHome() throws Exception {
        Activity login = Accounts.loginScreen();
        Accounts.type(login, R.id.log_email, Phone.EMAIL);
        Accounts.type(login, R.id.log_password, "wrong-password");
        Accounts.click(login, R.id.button_login);
        Accounts.awaitAlert("Invalid email or password.");
        assertFalse(new SessionManager(login).isLoggedIn());

        // The e-mail typed before stays in its field, so only the password is retyped.
        Accounts.type(login, R.id.log_password, Phone.PASSWORD);
        Accounts.click(login, R.id.button_login);
        Activity home = Phone.next(login, 15000);
        assertTrue(home instanceof HomeActivity);
        assertTrue(new SessionManager(home).isLoggedIn());
    }
}
