package com.mivetix.iride.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.fragments.CurrentRideStatusFragment;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.stubs.server.Backend;

import org.robolectric.shadows.ShadowAlertDialog;

/** J19-J23 as a rider walks them: a booked ride followed to drop-off, a picture of each status screen, then rated. */
public final class CurrentRideWalk {

    private static final String[] STATUS_PICTURES = {"ride-4-en-route", "ride-5-on-location", "ride-6-picked-up",
            "ride-7-dropped-off"};

    private CurrentRideWalk() {
    }

    /** Follows the ride with this confirmation, moved on by the backend's control call, from home (HomeActivity). */
    public static void follow(Activity home, Backend backend, String confirmation) throws Exception {
        HomeActivity homeActivity = (HomeActivity) home;
        if (!(homeActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof CurrentRideStatusFragment)) {
            // as NewRideFragment does after a booking
            CurrentRideStatusFragment screen = new CurrentRideStatusFragment();
            Global.getInstance().setLastSeenCurrentRideStatusFragment(screen);
            homeActivity.switchMapContent(screen);
        }
        Phone.run(4000);
        Phone.picture(home, "ride-1-searching");
        backend.advanceJob(confirmation);
        Phone.run(1500);
        Phone.picture(home, "ride-2-car-assigned");

        // "Current ride" in the menu opens the screen again, now with the driver's info button
        home.findViewById(R.id.menu_link_current_ride).performClick();
        Phone.run(3000);
        home.findViewById(R.id.buttonExtra).performClick();
        Phone.run(500);
        Phone.picture(home, "ride-3-driver");
        home.findViewById(R.id.buttonCall).performClick();
        System.out.println("[walk] call driver: " + shadowOf(home).getNextStartedActivity());
        homeActivity.getSlidingMenu().showContent();

        for (String picture : STATUS_PICTURES) {
            backend.advanceJob(confirmation);
            Phone.run(1500);
            Phone.picture(home, picture);
        }
        ((RatingBar) home.findViewById(R.id.rating_bar)).setRating(5);
        ((TextView) home.findViewById(R.id.text_comments)).setText("Friendly driver, clean car");
        home.findViewById(R.id.buttonSubmit).performClick();
        Phone.run(3000);
        AlertDialog thanks = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("[walk] after the rating: " + shadowOf(thanks).getMessage());
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(1000);
        Phone.picture(home, "ride-8-rated");
    }
}
