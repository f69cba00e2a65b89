/*
 * Checks the e-mail with LoginActivity's shared check, then asks the server for a password reset
 * behind a progress dialog. Success shows an alert and closes the screen; failure shows an alert
 * and leaves the screen open for another try.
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
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;

import org.json.JSONObject;

/**
 * Forgotten password: sends the password recovery for the e-mail and says that it was sent.
 */
public class PasswordActivity extends SherlockActivity {

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_password);

        // Final so the click listener can read the field.
        final EditText textEmail = (EditText) findViewById(R.id.password_email);
        findViewById(R.id.btnResetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = FormHelper.textFromEdit(textEmail);
                // An invalid e-mail shows the error under the field and sends nothing.
                if (LoginActivity.check(PasswordActivity.this, R.id.password_err_email,
                        LoginActivity.isEmailValid(email), R.string.email_is_not_valid)) {
                    resetPassword(email);
                }
            }
        });
        Utils.setFontForAllView((ViewGroup) getWindow().getDecorView());
    }

    private void resetPassword(String email) {
        // The progress dialog is dismissed in both callbacks, whatever the reply.
        ProgressService.showProgress(mContext, R.string.please_wait, false);
        TransportationJsonClientUsage.resetPassword(mContext, email,
                new TransportationJsonResponseHandler.TransportationCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        ProgressService.dismissProgress("password1");
                        // The Runnable passed with the alert calls finish, which closes the screen
                        // after the confirmation.
                        FormHelper.alert(mContext, getString(R.string.email_sent),
                                getString(R.string.password_reset_sent), new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onFailure(String message) {
                        ProgressService.dismissProgress("password2");
                        // The screen stays open with the typed e-mail, so the request can be sent
                        // again.
                        FormHelper.alert(mContext, message);
                    }
                });
    }
}
