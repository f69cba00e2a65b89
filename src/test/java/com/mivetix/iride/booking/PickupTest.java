package com.mivetix.iride.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.stubs.server.Reservations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: the pickup from a venue's pickup points, the dragged map, my location and the address search. */
@RunWith(RobolectricTestRunner.class)
public class PickupTest {

    @Test
    public void pickupFollowsTheMapTheButtonAndTheSearch() throws Exception {
        Activity home = Phone.home();
        Booking.waitForCars(home);
        TextView bar = (TextView) home.findViewById(R.id.button_address);
        // The start is at a Grand Central pickup point.
        assertEquals("Grand Central, Vanderbilt Ave entrance", bar.getText().toString());

        // Away from the pickup points the picker lets go; the map then shows the address under the pin.
        Booking.dragMapTo(home, 40.7135, -74.0135);
        Booking.dragMapTo(home, 40.713016, -74.01321);
        assertEquals("285 Fulton St, New York, NY 10007, USA", bar.getText().toString());
        // The session pickup follows the pin, within 1e-6 degrees.
        assertEquals(40.713016, ConsumerSession.getmPickupLocation().getLatitude(), 1e-6);

        // My location brings the pickup back to the Grand Central point.
        home.findViewById(R.id.buttonLocation).performClick();
        Phone.run(3000);
        assertEquals("Grand Central, Vanderbilt Ave entrance", bar.getText().toString());

        // A venue's own pickup point is offered at the venue: LaGuardia's terminal for an airport ride.
        Booking.dragMapTo(home, 40.776927, -73.873966);
        assertEquals("LGA Terminal B, Ground Transportation Center", bar.getText().toString());
        // Back to my location so the search starts from Grand Central and not from the airport.
        home.findViewById(R.id.buttonLocation).performClick();
        Phone.run(3000);

        // A searched pickup a few blocks from Grand Central stays the pickup, and the reservation carries it.
        Activity address = Booking.open(home, home.findViewById(R.id.layout_address_wrapper));
        Booking.open(address, Booking.search(address, "Rockefeller"));
        Booking.back(address, home);
        Phone.run(3000);
        assertEquals("45 Rockefeller Plaza, New York, NY 10111, USA", bar.getText().toString());
        Booking.bookNow(home);
        // Stop 0 of the last reservation sent is the pickup.
        assertEquals("45 Rockefeller Plaza, New York, NY 10111, USA", Reservations.lastStop(Phone.backend(), 0));
    }

    /** The search sends the words as typed: a name with a comma finds its place. */
    @Test
    public void searchFindsAPlaceNamedWithAComma() throws Exception {
        Activity home = Phone.home();
        Booking.waitForCars(home);
        Activity address = Booking.open(home, home.findViewById(R.id.layout_address_wrapper));
        Booking.search(address, "Empire State, New York");
        ListView list = (ListView) address.findViewById(R.id.list_view);
        // The comma stays in the query, and the first result is the Empire State Building's
        // address.
        assertTrue(list.getCount() > 0 && String.valueOf(list.getItemAtPosition(0)).contains("350 5th Ave"));
    }
}
