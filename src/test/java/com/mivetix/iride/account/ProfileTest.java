/*
 * Opens the profile of a freshly created account from the home screen's menu and waits until the
 * first-name field reads "Test". It then edits the e-mail and saves. The backend must afterwards
 * hold the same password under the new e-mail and nothing under the old one.
 */
package com.mivetix.iride.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;

import com.mivetix.iride.R;
import com.mivetix.iride.stubs.server.Backend;
import com.mivetix.iride.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: Profile in the menu loads the account, and an edited e-mail is saved at the backend. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileLoadsAndSavesAnEdit() throws Exception {
        Backend backend = Phone.backend();
        String email = Accounts.create("profile.rider@example.com");
        Activity home = Accounts.home(email);
        Accounts.click(home, R.id.menu_link_profile);
        // Waiting on the field's text, not only on its presence, ensures the account's values have
        // arrived before anything is edited.
        Accounts.until(() -> home.findViewById(R.id.text_firstname) != null
                && "Test".equals(((EditText) home.findViewById(R.id.text_firstname)).getText().toString()));

        // buttonExtra is tapped before the e-mail is typed and again after it; the second tap is
        // the one the update alert must follow.
        Accounts.click(home, R.id.buttonExtra);
        Accounts.type(home, R.id.text_email, "petra.rider@example.com");
        Accounts.click(home, R.id.buttonExtra);
        Accounts.awaitAlert("Your profile has been updated");
        assertEquals(Accounts.PASSWORD, backend.passwordOf("petra.rider@example.com"));
        assertNull(backend.passwordOf(email));
    }
}
