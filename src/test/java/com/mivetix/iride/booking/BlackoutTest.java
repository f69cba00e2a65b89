package com.mivetix.iride.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.RideInformationActivity;
import com.mivetix.iride.stubs.server.Reservations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** J12: a ride later inside the company's blackout period is refused with its message. */
@RunWith(RobolectricTestRunner.class)
public class BlackoutTest {

    @Test
    public void noRideLaterInABlackout() throws Exception {
        refusedTomorrowFrom(0);
    }

    /** The time the page shows is checked, not midnight: a blackout from a minute past midnight refuses it too. */
    @Test
    public void theChosenTimeIsChecked() throws Exception {
        // A blackout starting 60 seconds after midnight still covers the time the page offers.
        refusedTomorrowFrom(60);
    }

    /** Ride now inside a blackout is refused with its message, and the button can be tapped again. */
    @Test
    public void noRideNowInABlackout() throws Exception {
        // Epoch seconds, the unit the blackout's Start and End are given in.
        long now = System.currentTimeMillis() / 1000;
        // The blackout runs from a minute ago to an hour from now, so it covers ride now.
        Reservations.blackouts(Phone.backend(), new JSONArray().put(new JSONObject().put("Start", now - 60)
                .put("End", now + 3600).put("Message", "Closed for the storm").put("ConsumerApp", "0")));
        Activity home = Phone.home();
        Booking.waitForCars(home);
        home.findViewById(R.id.button_ride_now).performClick();
        Phone.run(2000);
        assertTrue(Booking.alerts(), Booking.alerts().contains("Closed for the storm"));
        // A refusal must not leave the button disabled.
        assertTrue(home.findViewById(R.id.button_ride_now).isClickable());
    }

    /** Ride later tomorrow in a blackout from the given seconds past midnight to the day's end is refused with its message. */
    private static void refusedTomorrowFrom(int seconds) throws Exception {
        // Tomorrow at 00:00:00 local time. The milliseconds are not cleared, but the division by
        // 1000 drops them.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        long start = day.getTimeInMillis() / 1000;
        // End is start + 86340, which is tomorrow at 23:59:00.
        Reservations.blackouts(Phone.backend(), new JSONArray().put(new JSONObject().put("Start", start + seconds)
                .put("End", start + 24 * 3600 - 60).put("Message", "Closed for the parade").put("ConsumerApp", "1")));
        // The blackouts are emptied in finally, so they are cleared even when an assertion fails.
        try {
            Activity home = Phone.home();
            Booking.waitForCars(home);
            Booking.payCash(home);
            Activity address = Booking.open(home, home.findViewById(R.id.button_ride_later));
            Booking.open(address, Booking.search(address, "World Trade"));
            // The chosen pickup goes back to home, which then opens the account fields.
            Activity udf = Booking.back(address, home);
            Booking.fillEmpty((ViewGroup) udf.findViewById(R.id.account_udf_content), "1234");
            Booking.confirmFields(udf);
            Activity information = Booking.back(udf, home);
            assertTrue(information instanceof RideInformationActivity);

            Booking.pickTomorrow(information);
            assertTrue(Booking.alerts(), Booking.alerts().contains("Closed for the parade"));
            // The pager stays on item 1 after the refusal.
            assertEquals(1, ((ViewPager) information.findViewById(R.id.pager)).getCurrentItem());
        } finally {
            Reservations.blackouts(Phone.backend(), new JSONArray());
        }
    }
}
