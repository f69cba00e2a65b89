package com.mivetix.iride.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;
import android.widget.TextView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.runtime.ConsumerSession;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        assertEquals("5 min", time.getText().toString());

        // 20 miles north of the fleet, still inside the service area.
        Booking.dragMapTo(home, 41.03, -73.76);
        assertEquals(home.getString(R.string.no_nearby_cars_marker), time.getText().toString());

        Address far = new Address(Locale.US);
        far.setAddressLine(0, "1 Main St, White Plains, NY");
        far.setLatitude(41.03);
        far.setLongitude(-73.76);
        ConsumerSession.setmPickupLocation(far, "addressActivity1");
        Booking.payCash(home);
        Activity udf = Booking.open(home, home.findViewById(R.id.button_ride_now));
        Booking.fillEmpty((android.view.ViewGroup) udf.findViewById(R.id.account_udf_content), "1234");
        Booking.confirmFields(udf);
        assertNull(Booking.back(udf, home));
        assertTrue(Booking.alerts().contains(home.getString(R.string.no_nearby_cars) + ": "
                + home.getString(R.string.no_cars_near_pickup_location)));
    }
}
