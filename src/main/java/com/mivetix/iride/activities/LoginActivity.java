/*
 * Validates the login form, then logs in through QuickLogin, in some setups after working out
 * which account the credentials belong to. login runs both field checks before stopping. When
 * AssemblyConfig enables multi-account login, it asks the server for the account list and stores
 * the chosen AccountID through ConsumerIDs before calling QuickLogin. The static check and
 * isEmailValid helpers are also used by the password and registration screens.
 */
package com.mivetix.iride.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.SessionManager;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.res.AssemblyConfig;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.providers.login.QuickLogin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login screen: e-mail and password go through QuickLogin, which opens the home screen or alerts
 * the login error. With multi-account login enabled the user first picks one of the accounts the
 * server lists for the credentials.
 */
public class LoginActivity extends SherlockActivity {

    /**
     * Held for the callbacks and the dialog, which run inside anonymous classes.
     */
    private Context mContext;
    private EditText mTextEmail;
    private EditText mTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_login);

        mTextEmail = (EditText) findViewById(R.id.log_email);
        mTextPassword = (EditText) findViewById(R.id.log_password);
        // A logout keeps the e-mail, so the last user only types the password.
        mTextEmail.setText(new SessionManager(this).getEmail());

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.button_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, PasswordActivity.class));
            }
        });
        Utils.setFontForAllView((ViewGroup) getWindow().getDecorView());
    }

    /** Shows the message under its field when the check fails; returns the check's result. */
    static boolean check(Activity activity, int errorViewId, boolean valid, int messageId) {
        // The error view is looked up by id in the given activity, so each screen passes its own
        // error view ids.
        TextView error = (TextView) activity.findViewById(errorViewId);
        // A passing check clears the text and hides the view with GONE, so it takes no space.
        error.setText(valid ? null : activity.getString(messageId));
        error.setVisibility(valid ? View.GONE : View.VISIBLE);
        return valid;
    }

    static boolean isEmailValid(String email) {
        // The pattern must match the whole string, so an empty field fails too.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void login() {
        final String email = FormHelper.textFromEdit(mTextEmail);
        final String password = FormHelper.textFromEdit(mTextPassword);
        boolean valid = check(this, R.id.log_err_email, isEmailValid(email), R.string.email_is_not_valid);
        // &= evaluates every check, so a bad e-mail and an empty password both show their messages
        // at once.
        valid &= check(this, R.id.log_err_password, password.length() > 0, R.string.password_is_required);
        if (!valid) {
            return;
        }
        FormHelper.hideKeyboard(this);
        // Only AssemblyConfig decides whether an account is chosen first; otherwise QuickLogin
        // runs directly.
        if (AssemblyConfig.isMultiAccountLoginEnabled(this)) {
            chooseAccount(email, password);
        } else {
            QuickLogin.login(this, email, password);
        }
    }

    /** Offers the accounts multilogin lists ("Data": [{AccountID, Name}]); one account logs in at once. */
    private void chooseAccount(final String email, final String password) {
        TransportationJsonClientUsage.getMultiAccount(this, email, password,
                new TransportationJsonResponseHandler.TransportationCallback() {
                    @Override
                    public void onSuccess(final JSONObject reply) {
                        // The reply is handled through runOnUiThread, so the dialog and the login
                        // start on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final JSONArray accounts = reply.optJSONArray("Data");
                                // With no Data or fewer than two accounts no choice is offered.
                                // Exactly one account stores its AccountID first; zero accounts or
                                // a missing Data logs in without changing the account ID.
                                if (accounts == null || accounts.length() < 2) {
                                    if (accounts != null && accounts.length() == 1) {
                                        ConsumerIDs.updateAccountID(accounts.optJSONObject(0).optString("AccountID"));
                                    }
                                    QuickLogin.login(mContext, email, password);
                                    return;
                                }
                                // Names keep the server's order, so the tapped index picks the
                                // matching AccountID from the same array; three accounts give a
                                // three-item list.
                                String[] names = new String[accounts.length()];
                                for (int i = 0; i < names.length; i++) {
                                    names[i] = accounts.optJSONObject(i).optString("Name");
                                }
                                new AlertDialog.Builder(mContext).setItems(names, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The chosen AccountID is stored before QuickLogin is
                                        // called.
                                        ConsumerIDs.updateAccountID(accounts.optJSONObject(which).optString("AccountID"));
                                        QuickLogin.login(mContext, email, password);
                                    }
                                }).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String message) {
                        // Errors are also shown on the UI thread, with the server's message as
                        // given.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FormHelper.alert(mContext, message);
                            }
                        });
                    }
                });
    }
}
