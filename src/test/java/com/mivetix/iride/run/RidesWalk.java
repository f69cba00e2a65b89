package com.mivetix.iride.run;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.rides.Rides;

/** The ride lists with a user's taps: an upcoming ride opened and moved a day later, a past ride's invoice and repeat. */
public final class RidesWalk {

    private RidesWalk() {
    }

    public static void walk(Activity home) throws Exception {
        ListView list = Rides.openList(home, R.id.menu_link_upcoming_rides);
        if (Rides.first(list) == null) {
            Rides.upcoming(home);
            list = Rides.openList(home, R.id.menu_link_upcoming_rides);
        }
        Phone.picture(home, "rides-1-upcoming");
        Activity ride = Rides.open(home, list, Rides.first(list));
        Phone.picture(ride, "rides-2-upcoming-ride");

        ride.findViewById(R.id.buttonUpdate).performClick();
        Activity update = Phone.next(ride, 3000);
        Rides.laterPickup(ride, update);
        Phone.picture(update, "rides-3-change");
        update.findViewById(R.id.button_update).performClick();
        Phone.run(1500);
        Rides.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(300);
        Phone.picture(ride, "rides-4-changed");
        ride.finish();

        list = Rides.openList(home, R.id.menu_link_past_rides);
        if (Rides.first(list) == null) {
            Rides.past(home);
            list = Rides.openList(home, R.id.menu_link_past_rides);
        }
        Phone.picture(home, "rides-5-past");
        Activity past = Rides.open(home, list, Rides.first(list));
        past.findViewById(R.id.button_price).performClick();
        Phone.run(1500);
        Phone.picture(past, "rides-6-past-invoice");

        past.findViewById(R.id.buttonRerequestRide).performClick();
        Phone.run(200);
        Rides.alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.run(200);
        Rides.returnResult(past, home);
        Activity later = Phone.next(home, 3000);
        Phone.picture(later, "rides-7-repeat-later");
    }
}
