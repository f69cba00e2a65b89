/*
 * Acts as the launch screen: it checks Google Play services, and if they are available it creates
 * the location manager and, for a stored session, logs in again in the background. The header and
 * the login and register buttons start hidden and fade in through showWelcomeScreen. That call
 * comes from the login callback for a stored session, or from a timer of WAITING_INTERVAL that
 * onResume starts when no one is logged in. fadeOccured keeps the fade from running twice and goes
 * back to 0 ten seconds after a fade. The login button opens LoginActivity, and the register
 * button, shown only when AssemblyConfig allows it, opens RegisterActivity.
 */
package com.mivetix.iride.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationSettingsStates;
import com.norbsoft.typefacehelper.TypefaceHelper;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.SessionManager;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.res.AssemblyConfig;
import com.mivetix.iride.services.BetterLocationManager;
import com.mivetix.iride.services.providers.login.QuickLogin;

public class WelcomeActivity extends SherlockActivity {

    private static final String TAG = "WelcomeActivity";

    // Delay before the welcome screen is shown - 1.5 seconds
    private static final int WAITING_INTERVAL = 1500; // milliseconds
    private Context mContext;
    private Button mButtonLogin, mButtonRegister;
    private LinearLayout mHeader;
    /**
     * 0 means the fade may run. showWelcomeScreen raises it to 1, and a delayed task sets it back
     * to 0.
     */
    private int fadeOccured = 0;

    /**
     * Returns true only on ConnectionResult.SUCCESS. Otherwise it shows the Play services error
     * dialog, whose dismissal finishes the activity, or a generic alert when no dialog is
     * available, and it returns false in both cases.
     */
    private static boolean checkGooglePlayServicesAvailability(final Activity activity) {
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (isAvailable != ConnectionResult.SUCCESS) {
            // Request code 1 is the one handled by case 1 in onActivityResult.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, activity, 1);
            if (dialog != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        activity.finish();
                    }
                });
                dialog.show();
            } else {
                FormHelper.alert(activity, "Something went wrong. Please make sure that you have the Play Store installed and that you are connected to the internet. Contact developer with details if this persists.");
            }
            return false;
        }
        return true;
    }

    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_welcome);

        mHeader = (LinearLayout) findViewById(R.id.header);
        mButtonLogin = (Button) findViewById(R.id.button_login);
        fadeOccured = 0;

        // mButtonRegister is assigned only here, so it stays null when the register button is off.
        // Later uses therefore check it for null or repeat this condition.
        if (AssemblyConfig.showRegisterButton(this)) {

            // Hide the side offsets
            findViewById(R.id.left_offset).setVisibility(View.GONE);
            findViewById(R.id.right_offset).setVisibility(View.GONE);

            // Register button opens the registration screen
            mButtonRegister = (Button) findViewById(R.id.button_register);
            mButtonRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, RegisterActivity.class);
                    startActivity(i);
                }
            });
        }

        Console.wtf(TAG, "screen density = " + Utils.getScreenDensity(mContext));

        // Starting every view hidden lets the INVISIBLE check in showWelcomeScreen pass and the
        // fade-in animate from nothing.
        mHeader.setVisibility(View.INVISIBLE);
        if (mButtonRegister != null) {
            if (mButtonRegister.getVisibility() == View.VISIBLE) {
                mButtonRegister.setVisibility(View.INVISIBLE);
            }
        }
        mButtonLogin.setVisibility(View.INVISIBLE);

        mHeader.setVisibility(View.INVISIBLE);
        // Location and auto-login start only when Play services are present. onResume still
        // schedules the fade for users who are not logged in.
        if (checkGooglePlayServicesAvailability(this)) {
            new BetterLocationManager(mContext, true);
            SessionManager session = new SessionManager(this);

            // Check if user is already logged in or not
            if (session.isLoggedIn()) {
                String login = session.getEmail();
                String pass = session.getPassword();
                // The stored email and password are passed on. The callback shows the welcome
                // screen only if the login button is still hidden.
                QuickLogin.login(mContext, login, pass, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mButtonLogin.getVisibility() == View.INVISIBLE) {
                                showWelcomeScreen();
                            }
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }
                    }
                });
            }
        }

        // listening to login screen
        mButtonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, LoginActivity.class);
                startActivity(i);
            }
        });

        Utils.setFontForAllView(
                (ViewGroup) getWindow().getDecorView());
        TypefaceHelper.typeface(this);

    }

    @Override
    protected void onResume() {
        SessionManager session = new SessionManager(this);
        // While no fade has run, each resume hides the views again. Within ten seconds after a
        // fade they stay visible.
        if (fadeOccured == 0) {
            mHeader.setVisibility(View.INVISIBLE);
            mButtonLogin.setVisibility(View.INVISIBLE);
            if (AssemblyConfig.showRegisterButton(this)) {
                mButtonRegister.setVisibility(View.INVISIBLE);
            }
        }
        // Check if user is already logged in or not
        if (!session.isLoggedIn()) {

            //show welcome screen after a delay:
            UIThread.postActionDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mButtonLogin.getVisibility() == View.INVISIBLE &&
                            fadeOccured == 0) {
                        showWelcomeScreen();
                    } else {
                        Console.wtf(TAG, "fade happened so were skipping from onResume");
                    }
                }
            }, WAITING_INTERVAL);

        }
        super.onResume();
    }

    private void showWelcomeScreen(){
        // For example, on the first call the button is hidden and fadeOccured is 0, so the fade
        // runs and fadeOccured becomes 1. A second call within ten seconds is skipped.
        if (mButtonLogin.getVisibility() == View.INVISIBLE &&
                fadeOccured == 0) {

            Console.wtf(TAG, "fade didnt happen yet...making it happen!");
            //mark the fade as started so it does not run again
            fadeOccured++;
            mHeader.setVisibility(View.VISIBLE);
            Animation fadeInAnim =
                    AnimationUtils.loadAnimation(mContext, R.anim.fade_in_slow);
            mHeader.startAnimation(fadeInAnim);

            mButtonLogin.setVisibility(View.VISIBLE);
            mButtonLogin.setClickable(true);
            fadeInAnim =
                    AnimationUtils.loadAnimation(mContext, R.anim.fade_in_slow);
            mButtonLogin.startAnimation(fadeInAnim);

            if (AssemblyConfig.showRegisterButton(this)) {
                mButtonRegister.setVisibility(View.VISIBLE);
                mButtonRegister.setClickable(true);
                fadeInAnim =
                        AnimationUtils.loadAnimation(mContext, R.anim.fade_in_slow);
                mButtonRegister.startAnimation(fadeInAnim);
            }

            // The Handler uses the calling thread's looper, the UI thread here. After 10000 ms it
            // clears fadeOccured, so a later onResume hides the views and fades them in again.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fadeOccured = 0;
                }
            }, 10000);
        }

    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        LocationSettingsStates.fromIntent(data);

        // Case 1 is the request code passed to getErrorDialog in
        // checkGooglePlayServicesAvailability.
        switch (requestCode) {
            case 1:
                switch (resultCode) {

                }
                break;
        }
    }
}
