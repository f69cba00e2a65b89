package com.mivetix.iride.run;

import android.app.Activity;
import android.widget.EditText;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;

/** The runner's login walk (J1): from the welcome screen through the Login button to the home screen. */
public final class AccountWalk {

    private AccountWalk() {
    }

    /** Logs the seed account in through the login screen, pictures the login and home screens, returns the HomeActivity. */
    public static Activity walk(Activity welcome) throws Exception {
        Phone.maps();
        welcome.findViewById(R.id.button_login).performClick();
        Activity login = Phone.follow(welcome);
        ((EditText) login.findViewById(R.id.log_email)).setText(Phone.EMAIL);
        ((EditText) login.findViewById(R.id.log_password)).setText(Phone.PASSWORD);
        Phone.picture(login, "02-login");
        login.findViewById(R.id.button_login).performClick();
        Activity home = Phone.next(login, 15000);
        Phone.run(1500);
        Phone.picture(home, "03-home");
        return home;
    }
}
