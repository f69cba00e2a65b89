/*
 * Starts on the home screen and taps Log Out in the menu. The activity started must be the login
 * screen, with the home screen finishing, no session left, and the account's e-mail in the login
 * e-mail field.
 */
package com.mivetix.iride.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.LoginActivity;
import com.mivetix.iride.helper.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: Log Out in the menu clears the session and opens the login screen, which keeps the e-mail. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logOutFromTheMenuOpensLogin() throws Exception {
        Activity home = Phone.home();
        Phone.run(1000);
        Accounts.click(home, R.id.menu_link_logout);
        Activity login = Phone.follow(home);
        assertTrue(login instanceof LoginActivity);
        assertTrue(home.isFinishing());
        assertFalse(new SessionManager(login).isLoggedIn());
        // Nothing is typed into the field, so its value must come from what logging out kept.
        assertEquals(Phone.EMAIL, ((EditText) login.findViewById(R.id.log_email)).getText().toString());
    }
}
