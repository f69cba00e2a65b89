/*
 * Drives the app's ride screens against the backend's replacement. Each test opens the home
 * screen, books rides through Rides (upcoming: two hours out; past: driven to its drop-off), opens
 * the upcoming or past list from the menu and taps a ride into RideActivity. Checks compare what
 * the screens show with what the backend holds afterwards, read back through the app's own client
 * (getJobStatus) or through Reservations. Phone time passes only through Phone.run or the main
 * looper's shadow, so every tap that posts work or waits for a reply is followed by one of them
 * before anything is asserted. Global.rideToRerequest carries the repeated ride from the ride
 * screen to the home screen.
 */
package com.mivetix.iride.rides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.activities.RideActivity;
import com.mivetix.iride.activities.RideInformationActivity;
import com.mivetix.iride.activities.UpdateRideActivity;
import com.mivetix.iride.booking.Booking;
import com.mivetix.iride.fragments.NewRideFragment;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.providers.login.QuickLogin;
import com.mivetix.iride.stubs.server.Reservations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Rides are found by their confirmation numbers, never by list position, so other rides the
 * backend holds don't change the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class RidesTest {

    @Test
    public void upcomingListShowsTheBackendsFutureRides() throws Exception {
        Activity home = Phone.home();
        String future = Rides.upcoming(home), past = Rides.past(home);
        ListView list = Rides.openList(home, R.id.menu_link_upcoming_rides);
        // The result must be above 0, not just 0 or more, because position 0 is the
        // pull-to-refresh header and -1 means not found. The ride driven to its drop-off must not
        // be listed among upcoming rides.
        assertTrue(Rides.position(list, future) > 0);
        assertEquals(-1, Rides.position(list, past));
    }

    @Test
    public void pastListShowsTheBackendsEndedRides() throws Exception {
        Activity home = Phone.home();
        String future = Rides.upcoming(home), past = Rides.past(home);
        ListView list = Rides.openList(home, R.id.menu_link_past_rides);
        // This mirrors the upcoming test: the ended ride is listed, and the one two hours ahead is
        // not.
        assertTrue(Rides.position(list, past) > 0);
        assertEquals(-1, Rides.position(list, future));
    }

    @Test
    public void emptyListShowsNoRides() throws Exception {
        Activity home = Phone.home();
        // nanoTime makes the address new on each run, so createProfile makes a fresh account with
        // no rides and doesn't meet one that already exists.
        String email = "rides" + System.nanoTime() + "@example.com";
        Rides.Reply created = new Rides.Reply();
        TransportationJsonClientUsage.createProfile(home, "Nora", "Norides", "2125550123", email, "secret1", created);
        // await throws on a failure reply, so the test stops here if the account was not created.
        created.await();
        QuickLogin.login(home, email, "secret1", null); // the app now asks the backend as a rider without rides
        Phone.run(2000);
        ListView list = Rides.openList(home, R.id.menu_link_upcoming_rides);
        // The header and footer views are subtracted from the adapter's count, so zero means no
        // ride rows at all.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        TextView empty = (TextView) home.findViewById(R.id.empty_view);
        assertTrue(empty.isShown());
        assertEquals(home.getString(R.string.no_active_rides), empty.getText().toString());
    }

    @Test
    public void pastRideOpensWithItsDetailsAndCharges() throws Exception {
        Activity home = Phone.home();
        String past = Rides.past(home);
        Activity ride = Rides.open(home, Rides.openList(home, R.id.menu_link_past_rides), past);
        assertTrue(ride instanceof RideActivity);
        assertEquals(past, text(ride, R.id.textConfirmation));
        assertEquals("Completed", text(ride, R.id.textStatus));
        assertTrue(text(ride, R.id.textPickupAddress).startsWith("350 5th Ave"));
        // A completed ride offers no update, only a new request.
        assertEquals(View.GONE, ride.findViewById(R.id.buttonUpdate).getVisibility());
        assertTrue(ride.findViewById(R.id.buttonRerequestRide).isShown());

        ride.findViewById(R.id.button_price).performClick();
        // 1500 ms of phone time lets the charges reply arrive and fill priceLayout.
        Phone.run(1500);
        LinearLayout charges = (LinearLayout) ride.findViewById(R.id.priceLayout);
        assertTrue(charges.isShown());
        // The last child of priceLayout is the total line. It must equal the price shown in
        // textPrice with "Total: " in front, and the first child must be the base fare.
        String total = ((TextView) charges.getChildAt(charges.getChildCount() - 1)).getText().toString();
        assertEquals("Total: " + text(ride, R.id.textPrice), total);
        assertTrue(((TextView) charges.getChildAt(0)).getText().toString().startsWith("Base Fare: "));
    }

    @Test
    public void changedPickupTimeArrivesAtTheBackend() throws Exception {
        Activity home = Phone.home();
        String conf = Rides.upcoming(home);
        Activity ride = Rides.open(home, Rides.openList(home, R.id.menu_link_upcoming_rides), conf);
        Activity update = openUpdate(ride);
        // The returned string is in Rides.TIME format: one day later, with the minutes moved by 30
        // modulo 60 and the hour kept. For example, 14:50 becomes 14:20 of the next day.
        String sent = Rides.laterPickup(ride, update);
        update.findViewById(R.id.button_update).performClick();
        Phone.run(1500);
        // The alert after the update confirms the change, and its positive button finishes
        // UpdateRideActivity.
        Rides.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(200);
        assertTrue(update.isFinishing());

        // The sent time must show on the ride screen and also come back as the backend's
        // pickup_time.
        assertEquals(sent, text(ride, R.id.textDate));
        Rides.Reply status = new Rides.Reply();
        TransportationJsonClientUsage.getJobStatus(home, conf, status);
        assertEquals(sent, status.await().getString("pickup_time"));
    }

    @Test
    public void changeRefusedByTheBackendIsShown() throws Exception {
        Activity home = Phone.home();
        String conf = Rides.upcoming(home);
        Activity ride = Rides.open(home, Rides.openList(home, R.id.menu_link_upcoming_rides), conf);
        // One step of the backend's job, taken after the ride screen is open, makes the backend
        // refuse the change that follows.
        Phone.backend().advanceJob(conf);
        try {
            Activity update = openUpdate(ride);
            Rides.laterPickup(ride, update);
            update.findViewById(R.id.button_update).performClick();
            Phone.run(1500);
            assertEquals("This ride can no longer be changed", message(Rides.alert()));
            // On refusal the update screen stays open, so the rider can see the message.
            assertTrue(!update.isFinishing());
        } finally {
            // The ride is cancelled in finally, so it doesn't stay among the backend's upcoming
            // rides whatever the assertions did. The reply is not awaited.
            TransportationJsonClientUsage.cancelReservation(home, conf, new Rides.Reply());
            Phone.run(1000);
        }
    }

    @Test
    public void cancelArrivesAtTheBackend() throws Exception {
        Activity home = Phone.home();
        String conf = Rides.upcoming(home);
        Activity ride = Rides.open(home, Rides.openList(home, R.id.menu_link_upcoming_rides), conf);
        ride.findViewById(R.id.buttonCancelRide).performClick();
        // The first alert asks for confirmation, and only its positive button sends the
        // cancellation.
        Rides.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(1500);
        assertEquals(home.getString(R.string.ride_has_been_cancelled), message(Rides.alert()));
        // The second alert reports the cancellation, and closing it finishes the ride screen.
        Rides.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(200);
        assertTrue(ride.isFinishing());
        Rides.Reply status = new Rides.Reply();
        TransportationJsonClientUsage.getJobStatus(home, conf, status);
        assertEquals("CANCELLED", status.await().getString("status"));
    }

    @Test
    public void rerequestLaterStartsNewRideFlowAtTheOldPickup() throws Exception {
        // The negative button chooses to repeat the ride later.
        Activity home = repeatPastRide(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof NewRideFragment);
        // getNextStartedActivity returns the intent the home screen started, so the rider is taken
        // to ride information.
        assertEquals(RideInformationActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The repeated ride keeps the pickup latitude that Rides.book used, within 1e-6.
        assertEquals(40.748441, Global.rideToRerequest.getPickupLocation().getLatitude(), 1e-6);
    }

    @Test
    public void rerequestNowBooksFromTheOldPickup() throws Exception {
        Activity home = repeatPastRide(DialogInterface.BUTTON_POSITIVE);
        // Ride now waits up to 5 s of the phone's time for the new map's cars, which the network
        // answers in real time, so the clock keeps the phone's own pace meanwhile.
        Activity next = null;
        // The loop stops when Phone.follow returns an activity and gives up after 160 rounds of 50
        // ms, about 8 s.
        for (int i = 0; i < 160 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            next = Phone.follow(home);
        }
        assertNotNull(next);
        Booking.book(home, next, false);
        // Stop 0 is the pickup of the reservation just made, so the new ride must start at the old
        // pickup.
        assertTrue(Reservations.lastStop(Phone.backend(), 0).startsWith("350 5th Ave"));
    }

    @Test
    public void airlineSuggestionsFollowTheTyping() throws Exception {
        // The backend's replacement is started before the activity is created.
        Phone.backend();
        // The times are given in the same format as Rides.TIME, with the ride marked as from the
        // airport and an airline already chosen.
        Activity update = Phone.start(new Intent(RuntimeEnvironment.getApplication(), UpdateRideActivity.class)
                .putExtra(UpdateRideActivity.KEY_PICKUP_TIME, "2030-01-02 10:00:00").putExtra("UpdateRideActivity.FROM_AIRPORT", true)
                .putExtra(UpdateRideActivity.KEY_FLIGHT_TIME, "2030-01-02 12:00:00").putExtra(UpdateRideActivity.KEY_AIRLINE, "Delta Air Lines"));
        // After typing "air" and then "air c", the first suggestion must follow the longer text.
        assertEquals("Air Canada", Booking.firstAirlineFiltered(update, "air", "air c"));
    }

    /** Taps repeat on a past ride and the dialog's button (positive: now, negative: later); returns the home screen it goes on in. */
    private static Activity repeatPastRide(int button) throws Exception {
        Activity home = Phone.home();
        String past = Rides.past(home);
        Activity ride = Rides.open(home, Rides.openList(home, R.id.menu_link_past_rides), past);
        ride.findViewById(R.id.buttonRerequestRide).performClick();
        Rides.alert().getButton(button).performClick();
        Phone.run(200);
        // Choosing either button finishes the ride screen and leaves the ride in
        // Global.rideToRerequest.
        assertTrue(ride.isFinishing());
        assertEquals(past, Global.rideToRerequest.getConfirmationNumber());
        // The ride screen was started for a result, and that result is handed to the home screen
        // through the shadow here.
        Rides.returnResult(ride, home);
        return home;
    }

    private static Activity openUpdate(Activity ride) throws Exception {
        ride.findViewById(R.id.buttonUpdate).performClick();
        // This waits up to 3000 ms of phone time for the activity the update button starts.
        Activity update = Phone.next(ride, 3000);
        assertTrue(update instanceof UpdateRideActivity);
        return update;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        // Checking for null first makes a missing alert fail as an assertion and not as a
        // NullPointerException.
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }
}
