package com.mivetix.iride.booking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.runtime.ConsumerSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: the pickup from the pickup points near the phone, the dragged map, my location and the address search. */
@RunWith(RobolectricTestRunner.class)
public class PickupTest {

    @Test
    public void pickupFollowsTheMapTheButtonAndTheSearch() throws Exception {
        Activity home = Phone.home();
        Booking.waitForCars(home);
        TextView bar = (TextView) home.findViewById(R.id.button_address);
        assertEquals("Grand Central, Vanderbilt Ave entrance", bar.getText().toString());

        // Away from the pickup points the picker lets go; the map then shows the address under the pin.
        Booking.dragMapTo(home, 40.7135, -74.0135);
        Booking.dragMapTo(home, 40.713016, -74.01321);
        assertEquals("285 Fulton St, New York, NY 10007, USA", bar.getText().toString());
        assertEquals(40.713016, ConsumerSession.getmPickupLocation().getLatitude(), 1e-6);

        home.findViewById(R.id.buttonLocation).performClick();
        Phone.run(3000);
        assertEquals("Grand Central, Vanderbilt Ave entrance", bar.getText().toString());

        Activity address = Booking.open(home, home.findViewById(R.id.layout_address_wrapper));
        Booking.open(address, Booking.search(address, "Brooklyn Museum"));
        Booking.back(address, home);
        assertEquals("200 Eastern Pkwy, Brooklyn, NY 11238, USA", bar.getText().toString());
        assertEquals(40.671206, ConsumerSession.getmPickupLocation().getLatitude(), 1e-6);
    }
}
