/*
 * Reads the registration form, checks every field with LoginActivity.check, and creates the
 * profile on the server behind a progress dialog. AssemblyConfig decides once, in onCreate,
 * whether the registration code field is shown, and the same flag picks which createProfile
 * overload is called. A successful reply reuses the typed e-mail and password for QuickLogin; a
 * failure shows the server's message and leaves the form filled.
 */
package com.mivetix.iride.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.res.AssemblyConfig;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.providers.login.QuickLogin;

import org.json.JSONObject;

/**
 * Registration: checks the fields, creates the profile, then logs the new account in through
 * QuickLogin, which opens the home screen.
 */
public class RegisterActivity extends SherlockActivity {

    private Context mContext;
    /**
     * Set once in onCreate; it controls both the code field's visibility and whether the code is
     * sent.
     */
    private boolean mShowCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_register);

        mShowCode = AssemblyConfig.showRegistrationCodeField(this);
        findViewById(R.id.reg_registrationCode).setVisibility(mShowCode ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        Utils.setFontForAllView((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Reads a field's text through FormHelper by view id.
     */
    private String text(int id) {
        return FormHelper.textFromEdit((EditText) findViewById(id));
    }

    private void register() {
        String firstName = text(R.id.reg_firstname);
        String lastName = text(R.id.reg_lastname);
        final String email = text(R.id.reg_email);
        String phone = text(R.id.reg_phonenumber);
        final String password = text(R.id.reg_password);
        String confirm = text(R.id.reg_passwordConfirm);

        // Every field is checked, so all the problems show at once.
        boolean valid = LoginActivity.check(this, R.id.err_firstname, firstName.length() > 0, R.string.first_name_is_required);
        valid &= LoginActivity.check(this, R.id.err_lastname, lastName.length() > 0, R.string.last_name_is_required);
        valid &= LoginActivity.check(this, R.id.err_email, LoginActivity.isEmailValid(email), R.string.email_is_not_valid);
        // A phone number passes with at least 10 digits and only digits, spaces, parentheses,
        // dots, dashes and a leading plus. "+1 (555) 123-4567" has 11 digits and passes, while
        // "555-1234" has 7 and fails.
        valid &= LoginActivity.check(this, R.id.err_phonenumber, phone.replaceAll("[^0-9]", "").length() >= 10
                && phone.matches("\\+?[0-9 ().-]+"), R.string.phone_is_invalid);
        // Password strength is left to FormHelper.isPasswordValid.
        valid &= LoginActivity.check(this, R.id.err_password, FormHelper.isPasswordValid(password), R.string.password_not_long_enough);
        // The confirmation must equal the password exactly.
        valid &= LoginActivity.check(this, R.id.err_passwordConfirm, password.equals(confirm), R.string.passwords_do_not_match);
        if (!valid) {
            return;
        }

        FormHelper.hideKeyboard(this);
        ProgressService.showProgress(mContext, R.string.please_wait, false);
        // One callback serves both createProfile calls.
        TransportationJsonResponseHandler.TransportationCallback callback = new TransportationJsonResponseHandler.TransportationCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                ProgressService.dismissProgress("register1");
                // The new account logs in with the credentials just typed.
                QuickLogin.login(mContext, email, password);
            }

            @Override
            public void onFailure(String message) {
                ProgressService.dismissProgress("register2");
                FormHelper.alert(mContext, message);
            }
        };
        if (mShowCode) {
            // The code is read only when its field is shown.
            TransportationJsonClientUsage.createProfile(mContext, firstName, lastName, phone, email, password,
                    text(R.id.reg_registrationCode), callback);
        } else {
            TransportationJsonClientUsage.createProfile(mContext, firstName, lastName, phone, email, password, callback);
        }
    }
}
