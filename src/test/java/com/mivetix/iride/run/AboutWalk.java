package com.mivetix.iride.run;

import android.app.Activity;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;

/** The runner's walk through J33-J35: the menu (its footer shows the version), About, then the legal terms. */
public class AboutWalk {

    public static void walk(Activity home) throws Exception {
        ((HomeActivity) home).getSlidingMenu().showMenu(false);
        Phone.run(500);
        Phone.picture(home, "about-menu-version");
        home.getWindow().getDecorView().findViewById(R.id.menu_link_about).performClick();
        Phone.run(1000);
        Phone.picture(home, "about");
        home.getWindow().getDecorView().findViewById(R.id.buttonLegal).performClick();
        Activity legal = Phone.next(home, 3000);
        Phone.run(1000);
        Phone.picture(legal, "about-legal");
        legal.finish();
    }
}
