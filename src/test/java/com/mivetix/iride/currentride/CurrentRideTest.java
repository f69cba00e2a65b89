/*
 * Follows a ride booked through the app's client against the stub backend, and checks what the
 * current-ride screen shows as statuses, socket messages, destinations, cancels and a rating
 * arrive. Before each test, setup gets the backend, maps and the home activity, books a ride with
 * no destination, and shows the ride screen. After each test, teardown runs the job to its end,
 * closes the socket and resets the static session and ride state in Global and ConsumerSession,
 * which the tests share. After each action a test calls Phone.run with a fixed millisecond budget
 * before it checks anything. Other tests can reuse the public static book, follow and address.
 */
package com.mivetix.iride.currentride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.AddressActivity;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.events.ottoevents.LocationUpdateReceived;
import com.mivetix.iride.events.ottoevents.SetDestinationRequest;
import com.mivetix.iride.fragments.CurrentRideStatusFragment;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.runtime.PaymentType;
import com.mivetix.iride.runtime.VehicleFilter;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler.TransportationCallback;
import com.mivetix.iride.services.WebSocketHelper;
import com.mivetix.iride.stubs.server.Backend;
import com.mivetix.iride.stubs.server.Reservations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/** J19-J23: a ride booked after login is followed over the websocket, cancelled and rated. */
@RunWith(RobolectricTestRunner.class)
public class CurrentRideTest {

    /**
     * Stub server that moves this ride one status forward on each advanceJob call, returns the new
     * status, and throws once the ride has ended.
     */
    private Backend backend;
    private Activity home;
    /**
     * Confirmation number from book, used as the job key for advanceJob and for the client calls.
     */
    private String conf;
    /**
     * View of the ride screen last shown by follow; tests that call follow again replace it, so
     * text and assertShown read the newest screen.
     */
    private View screen;

    /**
     * The ride is booked before follow, so the screen opens on a ride that already exists; pickup
     * is given only as coordinates.
     */
    @Before
    public void bookAndFollow() throws Exception {
        backend = Phone.backend();
        Phone.maps();
        home = Phone.home();
        conf = book(home, address(40.748441, -73.985664), null);
        screen = follow(home);
    }

    /** Leaves the screen, ends the ride at the backend and closes the socket, so the next test starts afresh. */
    @After
    public void endRide() throws Exception {
        ((HomeActivity) home).switchContent(new Fragment());
        // Drops the fragment that follow registered, so the next test does not reach this test's
        // screen through Global.
        Global.getInstance().setLastSeenCurrentRideStatusFragment(null);
        // Calls advanceJob until it throws, so the loop ends whatever status the test left the
        // ride in; a ride already dropped off or cancelled throws on the first call.
        try {
            while (true)
                backend.advanceJob(conf);
        } catch (RuntimeException ended) {
            // dropped off or cancelled
        }
        // Gives the app time to take the final statuses before the socket is closed.
        Phone.run(500);
        // leavingTheScreenStopsItsChecks has already closed the socket, so disconnect only if it
        // still runs.
        if (WebSocketHelper.isSocketRunning())
            WebSocketHelper.getmClient().disconnectClient();
        // Session and ride state are static and survive from one test to the next in the same JVM,
        // so each piece is cleared here.
        ConsumerSession.clearConsumerSession();
        Global.setmCurrentRide(null, "CurrentRideTest");
        Global.activeConfNum = null;
        Global.isJobActive = false;
    }

    @Test
    public void statusesPushedByTheBackendReachTheScreen() throws Exception {
        // With no advance yet, the ride has no car, so the waiting headline shows.
        assertEquals(home.getString(R.string.please_wait_while_we_find_you_a_vehicle), text(R.id.current_ride_status_headline_TV));
        advance();
        assertEquals(home.getString(R.string.car_has_been_assigned), text(R.id.current_ride_status_headline_TV));
        assertTrue(text(R.id.current_ride_status_text_bottom).trim().length() > 0);
        advance();
        // After the second step the cancel button is visible.
        assertShown(R.id.current_ride_cancel_button_VIEW);
        advance();
        // After the third step the on-location panel shows, and its message includes the car
        // number label.
        assertShown(R.id.current_ride_on_location_panel_RL);
        assertTrue(text(R.id.textMessage).contains(home.getString(R.string.car_number)));
        advance();
        // The fourth step hides the on-location panel again.
        assertEquals(View.GONE, screen.findViewById(R.id.current_ride_on_location_panel_RL).getVisibility());
        assertShown(R.id.current_ride_map_enroute_onloc_madepickup_TOP_RL);
        advance();
        // The fifth step reaches the drop-off panel; aRatingArrives uses the same count of five.
        assertShown(R.id.current_ride_droppedoff_TOP_RL);
    }

    @Test
    public void aHeartbeatLeavesTheRideOnScreen() throws Exception {
        advance();
        // A heartbeat carrying the current time in milliseconds, fed straight to the socket
        // client; the car-assigned headline and panel must stay.
        receive("{\"Command\":\"heartbeat\",\"Data\":{\"Time\":" + System.currentTimeMillis() + "}}");
        assertEquals(home.getString(R.string.car_has_been_assigned), text(R.id.current_ride_status_headline_TV));
        assertShown(R.id.current_ride_new_carassign_TOP_RL);
    }

    @Test
    public void anUnknownStatusFallsBackToTheActiveJob() throws Exception {
        advance();
        assertEquals(home.getString(R.string.car_has_been_assigned), text(R.id.current_ride_status_headline_TV));
        // Every number field carries conf, so the message matches this ride, but its status is one
        // the screen has no panel for.
        receive(new JSONObject().put("Command", "dispatchupdatestatus").put("Data", new JSONObject()
                .put("affiliate_number", conf).put("confirmation_number", conf).put("confirmation_to_show", conf)
                .put("status", "PARKED").put("pickup_time", "").put("total", "0.00")
                .put("stops", new JSONArray())).toString());
        Phone.run(1000);
        // The screen moves from the car-assigned headline back to the waiting one.
        assertEquals(home.getString(R.string.please_wait_while_we_find_you_a_vehicle), text(R.id.current_ride_status_headline_TV));
    }

    /** The bar opens AddressActivity; the address chosen there reaches the backend through the ride screen. */
    @Test
    public void aDestinationSetDuringTheRideArrives() throws Exception {
        // Two steps bring the ride to where the destination bar is shown.
        advance();
        advance();
        // The tap starts AddressActivity; Robolectric records that intent, and it is used to build
        // the search screen.
        screen.findViewById(R.id.layout_address_wrapper).performClick();
        ActivityController<AddressActivity> search =
                Robolectric.buildActivity(AddressActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ((TextView) search.get().findViewById(R.id.search_text)).setText("Rockefeller");
        // Searches for "Rockefeller", waits for results, then picks the first row of the list.
        search.get().findViewById(R.id.button_search).performClick();
        Phone.run(1500);
        ((ListView) search.get().findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        // Pauses, stops and destroys the search screen, as when it closes.
        search.pause().stop().destroy();
        Phone.run(1500);
        // Once a destination is set, the bar is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_address_wrapper).getVisibility());
        // One-element array so the anonymous callback can hand the backend's reply out.
        final JSONObject[] status = new JSONObject[1];
        TransportationJsonClientUsage.getJobStatus(home, conf, new TransportationCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                status[0] = data;
            }
        });
        Phone.run(1000);
        // The last stop the backend holds is the chosen destination.
        JSONArray stops = status[0].getJSONArray("stops");
        assertTrue(stops.getJSONObject(stops.length() - 1).getJSONObject("Address").getString("address")
                .startsWith("45 Rockefeller Plaza"));
    }

    /** A screen opened anew during the ride takes a destination before any status or position reaches it. */
    @Test
    public void aDestinationSetOnANewScreenArrives() throws Exception {
        advance();
        advance();
        screen = follow(home);
        // follow registered the new fragment in Global, so the request reaches the new screen, not
        // the one from setup.
        Global.getInstance().getLastSeenCurrentRideStatusFragment()
                .processSetDestinationRequest(new SetDestinationRequest(address(40.758740, -73.978674)));
        Phone.run(1500);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_address_wrapper).getVisibility());
    }

    /** Before the phone knows where it is, a screen opened en route shows the ride and its destination bar opens the search. */
    @Test
    public void enRouteBeforeAnyDeviceLocation() throws Exception {
        // Clears the device location kept in Global before the screen is opened.
        Global.mostRecentLocation = null;
        advance();
        advance();
        screen = follow(home);
        assertShown(R.id.layout_address_wrapper);
        screen.findViewById(R.id.layout_address_wrapper).performClick();
        assertEquals(AddressActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Leaving the screen stops its checks: its status timer ends, and a socket that drops is not reopened for it. */
    @Test
    public void leavingTheScreenStopsItsChecks() throws Exception {
        // Counts the timer threads while the setup screen is still shown, so its own timer is
        // included.
        int checkers = checkers();
        ((HomeActivity) home).switchContent(new Fragment());
        // The socket is dropped after the screen is gone, and 20 seconds are run so that any timer
        // tick or reconnect would happen.
        WebSocketHelper.getmClient().disconnectClient();
        Phone.run(20000);
        // Exactly one fewer timer thread, the one the left screen started.
        assertEquals(checkers - 1, checkers());
        assertFalse(WebSocketHelper.isSocketRunning());
    }

    /** A destination with no address lines (a point on the map), set where the decimal separator is a comma, arrives with a point. */
    @Test
    public void aDestinationWithoutAddressLinesArrivesInACommaLocale() throws Exception {
        // A point with coordinates only: no address line is set.
        Address point = new Address(Locale.US);
        point.setLatitude(40.758740);
        point.setLongitude(-73.978674);
        final boolean[] set = new boolean[1];
        // The default locale is restored in finally, so later tests do not run under the German
        // one.
        Locale locale = Locale.getDefault();
        // In this locale, decimals are written with a comma, so a locale-sensitive format of
        // 40.758740 gives "40,758740".
        Locale.setDefault(Locale.GERMANY);
        try {
            TransportationJsonClientUsage.setDestinationOAuth(home, conf, point, new TransportationCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    set[0] = true;
                }
            });
            Phone.run(1000);
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(set[0]);
        // The backend must get the point form with six decimals.
        assertEquals("40.758740", Reservations.destinationSent(backend, conf).getString("Latitude"));
    }

    @Test
    public void aCancelArrivesAtTheBackend() throws Exception {
        // Taps cancel on the car-assigned panel; the positive answer confirms, and 1500 ms lets
        // the server reply.
        screen.findViewById(R.id.current_ride_new_carassign_cancel_BUT).performClick();
        answer(DialogInterface.BUTTON_POSITIVE, 1500);
        assertEquals(home.getString(R.string.ride_has_been_cancelled), message());
        // Answering the result dialog leaves the screen on the no-ride panel.
        answer(DialogInterface.BUTTON_POSITIVE, 200);
        assertShown(R.id.current_ride_noride_TOP_RL);
        // The backend refuses to move a cancelled job on, and its exception message ends with the
        // status CANCELLED.
        try {
            backend.advanceJob(conf);
            fail("the ride is still going");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("CANCELLED"));
        }
    }

    /** After an active-job check that found none the session holds no number; the ride's own is used. */
    @Test
    public void aCancelWithoutTheSessionsNumberArrives() throws Exception {
        // Removes the session's number, so the cancel can only use conf.
        ConsumerSession.removeConfirmationNumber();
        screen.findViewById(R.id.current_ride_new_carassign_cancel_BUT).performClick();
        answer(DialogInterface.BUTTON_POSITIVE, 1500);
        assertEquals(home.getString(R.string.ride_has_been_cancelled), message());
    }

    @Test
    public void aCancelTheServerRefusesIsShown() throws Exception {
        // Four steps stop one short of drop-off, which is reached at the fifth; at this point the
        // server refuses a cancel, and its message is shown as sent.
        for (int i = 0; i < 4; i++)
            advance();
        screen.findViewById(R.id.currentRideCarAssignCancelRideBUT).performClick();
        answer(DialogInterface.BUTTON_POSITIVE, 1500);
        assertEquals("This ride can no longer be cancelled", message());
        // The next step still drops off, so the refused cancel left the ride as it was.
        assertEquals("DROPPEDOFF", backend.advanceJob(conf));
    }

    @Test
    public void aRatingArrives() throws Exception {
        // Five steps reach drop-off, where the rating form is shown.
        for (int i = 0; i < 5; i++)
            advance();
        // A car position that comes after the drop-off changes nothing.
        Global.getInstance().getLastSeenCurrentRideStatusFragment()
                .processLocationUpdate(new LocationUpdateReceived(new LatLng(40.7527, -73.9772), "{}"));
        ((RatingBar) screen.findViewById(R.id.rating_bar)).setRating(4);
        ((TextView) screen.findViewById(R.id.text_comments)).setText("Smooth ride");
        // Submits four stars with the comment, and 3000 ms lets the reply come back.
        screen.findViewById(R.id.buttonSubmit).performClick();
        Phone.run(3000);
        assertEquals(home.getString(R.string.thanks_for_the_feedback), message());
    }

    /** Books a ride now from pickup to destination (null: none) as the booking screens do; returns its confirmation. */
    public static String book(Activity home, Address pickup, Address destination) throws Exception {
        // One-element array so the reservation callback can return the number.
        final String[] conf = new String[1];
        // The availability reply fills VehicleFilter before the reservation, and the default
        // payment type is set to ID "3".
        TransportationJsonClientUsage.checkAvailability(home, "CurrentRideTest",
                new LatLng(pickup.getLatitude(), pickup.getLongitude()), new TransportationCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        VehicleFilter.updateFilters(response, "CurrentRideTest");
                    }
                });
        Phone.run(1500);
        PaymentType.setDefaultPaymentType(PaymentType.PaymentTypeEntity.fromID("3"), "CurrentRideTest");
        TransportationJsonClientUsage.createReservation(home, pickup, destination, "", "", "1", "0", null, null, null,
                new TransportationCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        conf[0] = data.optString("ConfirmationNumber");
                    }
                });
        // Polls in steps of 100 ms and stops as soon as the callback sets the number, for at most
        // 50 steps.
        for (int waited = 0; conf[0] == null && waited < 5000; waited += 100)
            Phone.run(100);
        // With no reply in time, the calling test fails here instead of going on with a null
        // number.
        if (conf[0] == null) throw new AssertionError("no reservation");
        return conf[0];
    }

    /** Shows the current ride as NewRideFragment does after a booking; returns its view. */
    public static View follow(Activity home) throws Exception {
        // The fragment is registered in Global before it is shown, so tests that reach the screen
        // through Global get this one.
        CurrentRideStatusFragment frag = new CurrentRideStatusFragment();
        Global.getInstance().setLastSeenCurrentRideStatusFragment(frag);
        ((HomeActivity) home).switchMapContent(frag);
        // 4000 ms lets the screen load the ride before its view is returned.
        Phone.run(4000);
        return frag.getView();
    }

    public static Address address(double lat, double lng) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, lat + ", " + lng);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /**
     * One backend step, then 1500 ms for the pushed status to reach the screen.
     */
    private void advance() throws Exception {
        backend.advanceJob(conf);
        Phone.run(1500);
    }

    /** The websocket client takes a message as if the backend had sent it. */
    private void receive(String message) throws Exception {
        // Calls onMessage directly, so no network is involved.
        WebSocketHelper.getmClient().onMessage(message);
        Phone.run(500);
    }

    /**
     * Taps a button on the latest dialog, then runs the given time; callers pass longer waits when
     * a server call follows.
     */
    private void answer(int button, long millis) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        Phone.run(millis);
    }

    /**
     * Reads the message of the latest dialog.
     */
    private String message() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /** The status timers running: each shown ride screen starts one. */
    private static int checkers() {
        // Counts live threads named "OnScreenStatusCheckerTimer" among all threads in the JVM.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("OnScreenStatusCheckerTimer"))
                n++;
        return n;
    }

    /**
     * Reads the text of a view on the current screen.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE passes; INVISIBLE and GONE both fail.
     */
    private void assertShown(int id) {
        assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
    }
}
