/*
 * Registers from the welcome screen in two submissions. The first has empty names, an e-mail
 * without a top-level part, a short phone number, a three-character password and a different
 * confirmation; each field's error text must then be visible and no dialog shown. With every field
 * corrected, the home screen must start and the backend must hold the chosen password.
 */
package com.mivetix.iride.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.activities.RegisterActivity;
import com.mivetix.iride.stubs.server.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J3: each field check refuses, then a good registration reaches the backend and logs the new account in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void refusesBadFieldsThenRegistersAndLogsIn() throws Exception {
        Backend backend = Phone.backend();
        Phone.maps();
        Activity welcome = Phone.launch();
        Accounts.click(welcome, R.id.button_register);
        Activity register = Phone.follow(welcome);
        assertTrue(register instanceof RegisterActivity);

        // The name fields are left untouched, so their required-field errors must appear alongside
        // the format errors.
        Accounts.type(register, R.id.reg_email, "nora.field@example");
        Accounts.type(register, R.id.reg_phonenumber, "555-12");
        Accounts.type(register, R.id.reg_password, "abc");
        Accounts.type(register, R.id.reg_passwordConfirm, "abd");
        Accounts.click(register, R.id.btnRegister);
        // Each pair is an error view's id and the string resource its text must equal.
        int[][] refusals = {{R.id.err_firstname, R.string.first_name_is_required},
                {R.id.err_lastname, R.string.last_name_is_required}, {R.id.err_email, R.string.email_is_not_valid},
                {R.id.err_phonenumber, R.string.phone_is_invalid}, {R.id.err_password, R.string.password_not_long_enough},
                {R.id.err_passwordConfirm, R.string.passwords_do_not_match}};
        for (int[] refusal : refusals) {
            TextView error = (TextView) register.findViewById(refusal[0]);
            assertEquals(register.getString(refusal[1]), error.getText().toString());
            assertEquals(View.VISIBLE, error.getVisibility());
        }
        // No dialog of any kind may have been shown, so the refused submit opens neither an alert
        // nor a progress dialog.
        assertNull(ShadowDialog.getLatestDialog());

        Accounts.type(register, R.id.reg_firstname, "Nora");
        Accounts.type(register, R.id.reg_lastname, "Field");
        Accounts.type(register, R.id.reg_email, "nora.field@example.com");
        // Brackets, a space and a dash in the number must pass the phone check.
        Accounts.type(register, R.id.reg_phonenumber, "(555) 123-4567");
        Accounts.type(register, R.id.reg_password, "norapass");
        Accounts.type(register, R.id.reg_passwordConfirm, "norapass");
        Accounts.click(register, R.id.btnRegister);
        Activity home = Phone.next(register, 15000);
        assertTrue(home instanceof HomeActivity);
        assertEquals("norapass", backend.passwordOf("nora.field@example.com"));
    }
}
