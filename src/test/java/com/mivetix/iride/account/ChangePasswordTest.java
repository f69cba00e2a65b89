/*
 * Drives the change-password screen, reached from the profile in the home screen's menu, through
 * four submissions checked against the stub backend. The first three must each end in a refusal
 * alert, and the last in an alert that the password changed. After that, the backend's stored
 * password for the account must be the new one. Each step retypes only the fields it changes and
 * relies on the others keeping their earlier values.
 */
package com.mivetix.iride.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.ChangePasswordActivity;
import com.mivetix.iride.stubs.server.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J7: Change password from the profile refuses a short and an unconfirmed password and a wrong current one, then changes it at the backend. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    @Test
    public void refusesShortAndUnconfirmedThenChanges() throws Exception {
        Backend backend = Phone.backend();
        String email = Accounts.create("new.password@example.com");
        Activity home = Accounts.home(email);
        Accounts.click(home, R.id.menu_link_profile);
        // The button is looked up until it exists, because clicking before the profile content is
        // on screen would find no view.
        Accounts.until(() -> home.findViewById(R.id.buttonChangePassword) != null);
        Accounts.click(home, R.id.buttonChangePassword);
        Activity change = Phone.follow(home);
        assertTrue(change instanceof ChangePasswordActivity);

        Accounts.type(change, R.id.text_current_password, Accounts.PASSWORD);
        Accounts.type(change, R.id.text_new_password, "short");
        Accounts.type(change, R.id.text_confirm_password, "short");
        // New and confirm match here but have five characters, so only the length rule can refuse.
        Accounts.click(change, R.id.buttonExtra);
        assertEquals("Password must be at least 6 characters", Accounts.alert());

        // Now ten characters, but confirm still holds "short", so the mismatch rule refuses
        // instead.
        Accounts.type(change, R.id.text_new_password, "longer-one");
        Accounts.click(change, R.id.buttonExtra);
        assertEquals("Passwords do not match", Accounts.alert());

        Accounts.type(change, R.id.text_current_password, "not-the-password");
        Accounts.type(change, R.id.text_confirm_password, "longer-one");
        Accounts.click(change, R.id.buttonExtra);
        assertEquals("Passwords do not match", Accounts.alert());
        // No progress dialog may be showing, so this refusal is expected to come without a request
        // waiting on the backend.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));

        // Every field is now valid, so this submission goes through, and the backend's stored
        // password is then read directly.
        Accounts.type(change, R.id.text_current_password, Accounts.PASSWORD);
        Accounts.click(change, R.id.buttonExtra);
        Accounts.awaitAlert("Your password has been changed");
        assertEquals("longer-one", backend.passwordOf(email));
    }
}
