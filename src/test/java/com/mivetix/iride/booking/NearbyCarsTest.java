package com.mivetix.iride.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;
import android.view.View;
import android.widget.TextView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.view.ReservationControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** J9: the time to the nearest car, and no ride now where no car is near. */
@RunWith(RobolectricTestRunner.class)
public class NearbyCarsTest {

    @Test
    public void nearestCarTimeAndNoRideWithoutCars() throws Exception {
        Activity home = Phone.home();
        Booking.waitForCars(home);
        TextView time = (TextView) home.findViewById(R.id.timeForNearestCar);
        // At the starting pickup the backend's nearest car is 5 minutes away.
        assertEquals("5 min", time.getText().toString());

        // 20 miles north of the fleet, still inside the service area.
        Booking.dragMapTo(home, 41.03, -73.76);
        // With no car near, the time view shows the no-nearby-cars marker instead of a time.
        assertEquals(home.getString(R.string.no_nearby_cars_marker), time.getText().toString());

        Address far = new Address(Locale.US);
        far.setAddressLine(0, "1 Main St, White Plains, NY");
        far.setLatitude(41.03);
        far.setLongitude(-73.76);
        // The session pickup is set to the same far point, so ride now asks for cars there and not
        // at the starting pickup.
        ConsumerSession.setmPickupLocation(far, "addressActivity1");
        // Cash, because with card payment and no card on file ride now goes no further (see
        // PaymentTest).
        Booking.payCash(home);
        Activity udf = Booking.open(home, home.findViewById(R.id.button_ride_now));
        // The four digits satisfy the account's Cost Center field.
        Booking.fillEmpty((android.view.ViewGroup) udf.findViewById(R.id.account_udf_content), "1234");
        Booking.confirmFields(udf);
        // No screen follows the fields; the refusal comes as an alert whose text is the title, ":
        // ", then the message.
        assertNull(Booking.back(udf, home));
        assertTrue(Booking.alerts().contains(home.getString(R.string.no_nearby_cars) + ": "
                + home.getString(R.string.no_cars_near_pickup_location)));
    }

    /** The booking buttons as the home screen drives them (its control alone, on a screen of its own). */
    @Test
    public void bookingButtonsFollowTheCarsAndTheErrors() throws Exception {
        ReservationControl control = control();
        // Without ride later, ride now spans the control with equal margins on both sides, so its
        // width is the control's width less twice its left offset.
        control.disableRideLater(); // the cars take no ride later: ride now takes the row
        Phone.run(500);
        View rideNow = control.findViewById(R.id.wrapper_ride_now);
        assertEquals(control.getWidth() - 2 * rideNow.getLeft(), rideNow.getWidth());

        control = control();
        // Disabled, enabled, then disabled again, each given 10 s. The error message must end
        // fully shown, alpha 1 within 0.01, and not be left faded by the enable in between.
        control.disabledControl("No service here");
        Phone.run(10000);
        control.enabledControl(false); // the nearest car's time came
        Phone.run(10000);
        control.disabledControl("No service here");
        Phone.run(10000);
        assertEquals(1f, control.findViewById(R.id.wrapper_error_message).getAlpha(), 0.01f);
    }

    /**
     * A bare activity holding only the control, run 500 ms so that it is laid out before widths
     * are read.
     */
    private static ReservationControl control() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ReservationControl control = new ReservationControl(screen);
        screen.setContentView(control);
        Phone.run(500);
        return control;
    }
}
