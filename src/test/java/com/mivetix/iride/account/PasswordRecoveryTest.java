/*
 * Creates an account at the stub backend, opens the recovery screen from the forgot button and
 * submits twice. "forgetful" has no "@" and must show the invalid-e-mail text under the field. The
 * real e-mail must then bring the reset-sent alert and leave a different password at the backend.
 */
package com.mivetix.iride.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.PasswordActivity;
import com.mivetix.iride.stubs.server.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: the login screen's forgot button leads to the recovery, which reaches the backend and says so. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {

    @Test
    public void forgotPasswordSendsTheRecovery() throws Exception {
        Backend backend = Phone.backend();
        String email = Accounts.create("forgetful@example.com");
        Activity login = Accounts.loginScreen();
        Accounts.click(login, R.id.button_forgot);
        Activity recovery = Phone.follow(login);
        assertTrue(recovery instanceof PasswordActivity);

        Accounts.type(recovery, R.id.password_email, "forgetful");
        Accounts.click(recovery, R.id.btnResetPassword);
        // The expected text is read from the app's own string resource, so the check follows the
        // resource's wording.
        assertEquals(recovery.getString(R.string.email_is_not_valid),
                ((TextView) recovery.findViewById(R.id.password_err_email)).getText().toString());

        Accounts.type(recovery, R.id.password_email, email);
        Accounts.click(recovery, R.id.btnResetPassword);
        Accounts.awaitAlert(recovery.getString(R.string.password_reset_sent));
        // Only inequality is checked, because the test does not know what the backend sets
        // instead.
        assertNotEquals(Accounts.PASSWORD, backend.passwordOf(email));
    }
}
