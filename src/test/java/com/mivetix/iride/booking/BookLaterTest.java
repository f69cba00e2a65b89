/*
 * Ride-later tests on the home screen against the stub backend, driven through Booking. The first
 * books from World Trade and checks the reservation last sent: stops, vehicle type, payment type,
 * promo code and a pickup date of tomorrow, with upcoming rides on screen afterwards. The second
 * checks that the ride information screen stays open after Done until it later finishes with
 * RESULT_OK. The third checks that flight details go with a LaGuardia pickup and that the next
 * booking, from Union Square, sends them empty.
 */
package com.mivetix.iride.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.activities.RideInformationActivity;
import com.mivetix.iride.fragments.HistoryFragment;
import com.mivetix.iride.stubs.server.Reservations;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BookLaterTest {

    @Test
    public void rideLaterReachesTheBackendWithTheChoices() throws Exception {
        Activity home = Phone.home();
        Booking.bookLater(home, "World Trade");
        JSONObject sent = Reservations.last(Phone.backend());
        // Stop 0 is the pickup and stop 1 the drop-off.
        String pickup = Reservations.lastStop(Phone.backend(), 0);
        assertTrue(pickup, pickup.contains("285 Fulton St"));
        assertTrue(Reservations.lastStop(Phone.backend(), 1).contains("350 5th Ave"));
        assertEquals("11", sent.getJSONObject("VehicleType").getString("ID"));
        assertEquals(3, sent.getInt("PaymentTypeID"));
        // "17" is what the backend's reservation carries for the promo code typed into the
        // booking.
        assertEquals("17", sent.getString("PromoCodeID"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Only the date prefix is compared, formatted with Locale.US, because the time part is
        // whatever the set-time button offered.
        assertTrue(sent.getString("PickupTime").startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime())));
        assertTrue(((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof HistoryFragment.UpcomingRidesFragment);
    }

    @Test
    public void rideInformationStaysUntilTheAirportCheckAnswers() throws Exception {
        Activity home = Phone.home();
        Booking.waitForCars(home);
        Activity information = Phone.start(new Intent(home, RideInformationActivity.class));
        Booking.pickTomorrow(information);
        information.findViewById(R.id.buttonDone).performClick();
        // Right after Done the screen must still be open; the loop then waits up to 50 steps of
        // 100 ms for it to finish.
        assertFalse(information.isFinishing());
        for (int i = 0; i < 50 && !information.isFinishing(); i++) Phone.run(100);
        assertTrue(information.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(information).getResultCode());
    }

    @Test
    public void flightStaysWithTheAirportRide() throws Exception {
        Activity home = Phone.home();
        Booking.bookLater(home, "LaGuardia");
        JSONObject flight = Reservations.last(Phone.backend()).getJSONObject("AirportInformation");
        assertEquals("Delta Air Lines", flight.getString("Airline"));
        assertEquals("DL 2231", flight.getString("FlightNumber"));
        assertFalse(flight.getString("FlightTime").isEmpty());

        // Going back to ride now between the bookings puts the home screen in the state where the
        // next booking starts.
        home.findViewById(R.id.menu_link_ride_now).performClick();
        Phone.run(5000);
        Booking.bookLater(home, "Union Square");
        assertTrue(Reservations.lastStop(Phone.backend(), 0).contains("Union Square"));
        flight = Reservations.last(Phone.backend()).getJSONObject("AirportInformation");
        // Joining the three fields makes one assertion require all of them to be empty.
        assertEquals("", flight.getString("Airline") + flight.getString("FlightNumber") + flight.getString("FlightTime"));
    }
}
