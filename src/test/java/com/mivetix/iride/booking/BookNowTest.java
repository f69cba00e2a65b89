/*
 * Ride-now tests on the home screen against the stub backend. A full booking through
 * Booking.bookNow must send the reservation with the map's pickup, the chosen drop-off, vehicle
 * type and payment type, and then show the current ride status. Stopping the backend after the
 * cars are counted must produce an alert and leave the button clickable. A direct reservation call
 * with no service type and no pickup must fail with the vehicle-type message.
 */
package com.mivetix.iride.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.fragments.CurrentRideStatusFragment;
import com.mivetix.iride.runtime.VehicleFilter;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler.TransportationCallback;
import com.mivetix.iride.stubs.server.Reservations;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookNowTest {

    @Test
    public void rideNowReachesTheBackendWithTheChoices() throws Exception {
        Activity home = Phone.home();
        Booking.bookNow(home);
        JSONObject sent = Reservations.last(Phone.backend());
        String pickup = Reservations.lastStop(Phone.backend(), 0);
        assertTrue(pickup, pickup.contains("Grand Central"));
        assertTrue(Reservations.lastStop(Phone.backend(), 1).contains("350 5th Ave"));
        assertEquals("11", sent.getJSONObject("VehicleType").getString("ID"));
        assertEquals(3, sent.getInt("PaymentTypeID"));
        assertTrue(((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof CurrentRideStatusFragment);
    }

    /** With the backend out of reach, ride now says so and can be tapped again. */
    @Test
    public void rideNowWithoutTheBackendCanBeTappedAgain() throws Exception {
        Activity home = Phone.home();
        // The backend is stopped only once the cars are counted, so the failure falls on the
        // booking tap and not on loading the map.
        Booking.waitForCars(home);
        Phone.backend().stop();
        home.findViewById(R.id.button_ride_now).performClick();
        Phone.run(3000);
        // The check only requires that some alert is showing, not its text.
        assertFalse(Booking.alerts().isEmpty());
        assertTrue(home.findViewById(R.id.button_ride_now).isClickable());
    }

    /** A booking sent before the vehicle types are known and with no pickup gets the backend's refusal. */
    @Test
    public void aBookingWithoutVehicleTypesOrPickupIsRefused() throws Exception {
        Activity home = Phone.home();
        // Clearing the current service type makes the reservation go out without vehicle types.
        VehicleFilter.setCurrentServiceType(null);
        final String[] answer = new String[1];
        // Pickup and drop-off are passed as null, so the request carries no pickup.
        TransportationJsonClientUsage.createReservation(home, null, null, "", "", "1", "0", null, null, null,
                new TransportationCallback() {
                    @Override
                    public void onFailure(String message) {
                        // The message is kept in the array because the anonymous callback cannot
                        // assign a local variable.
                        answer[0] = message;
                    }
                });
        // Two seconds of run time let the request reach the backend and its refusal come back
        // before the message is read.
        Phone.run(2000);
        assertEquals("Please choose a vehicle type", answer[0]);
    }
}
