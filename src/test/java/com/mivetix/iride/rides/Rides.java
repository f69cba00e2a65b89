package com.mivetix.iride.rides;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.AirlineInformationActivity;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.model.Ride;
import com.mivetix.iride.runtime.PaymentType;
import com.mivetix.iride.runtime.VehicleFilter;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Books rides through the app's own client and drives the ride lists, for the ride tests. */
public final class Rides {

    /**
     * The same pattern parses the ride screen's textDate in laterPickup, and the tests compare its
     * output with textDate and with the backend's pickup_time, so it has to match both.
     * SimpleDateFormat is not thread-safe, so keep it to one thread.
     */
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private Rides() {
    }

    /** A reply of the app's client, waited for on the main looper. */
    static class Reply extends TransportationJsonResponseHandler.TransportationCallback {
        /**
         * Set by the client's callbacks; await reads them after each round on the main looper.
         */
        JSONObject data;
        String failure;

        @Override
        public void onSuccess(JSONObject jsonObject) {
            data = jsonObject;
        }

        @Override
        public void onFailure(String message) {
            failure = message;
        }

        /**
         * Waits at most 100 rounds of Phone.run(100). A reply with data wins even if a failure was
         * also set. A failure alone, or no reply at all, throws; with no reply the message reads
         * "no reply: null".
         */
        JSONObject await() throws Exception {
            for (int i = 0; i < 100 && data == null && failure == null; i++) {
                Phone.run(100);
            }
            if (data == null) {
                throw new AssertionError("no reply: " + failure);
            }
            return data;
        }
    }

    /** Books a cash ride from the Empire State Building to Grand Central at the given time; returns its confirmation number. */
    public static String book(Context context, long pickupMillis) throws Exception {
        // Availability is fetched only while no service type is chosen, so only the first booking
        // in a process pays for it; later bookings reuse those filters.
        if (VehicleFilter.getCurrentServiceType() == null) {
            Reply types = new Reply();
            // The same point as the pickup address below, so the filters fit the ride being
            // booked.
            TransportationJsonClientUsage.checkAvailability(context, "rides test", new LatLng(40.748441, -73.985664), types);
            VehicleFilter.updateFilters(types.await(), "rides test");
        }
        PaymentType.setDefaultPaymentType(PaymentType.PaymentTypeEntity.CASH, "rides test");
        // What earlier bookings in this process left behind: no account fields, no flight.
        Global.setUDFs = null;
        AirlineInformationActivity.getAirportModel().clear();
        Reply reply = new Reply();
        TransportationJsonClientUsage.createReservation(context,
                address("350 5th Ave, New York, NY 10118, USA", 40.748441, -73.985664),
                address("89 E 42nd St, New York, NY 10017, USA", 40.752726, -73.977229),
                TIME.format(pickupMillis), "", "1", "0", null, null, null, reply);
        // Throws JSONException if the reply has no ConfirmationNumber.
        return reply.await().getString("ConfirmationNumber");
    }

    /** A ride in two hours (after the dispatch window, early in the ascending list), listed under upcoming rides. */
    public static String upcoming(Context context) throws Exception {
        // 2 * 3600000 ms is 7,200,000 ms, two hours.
        return book(context, System.currentTimeMillis() + 2 * 3600000L);
    }

    /** A ride booked now and driven to its drop-off, listed under past rides. */
    public static String past(Context context) throws Exception {
        String conf = book(context, System.currentTimeMillis());
        // Five advanceJob steps; pastRideOpensWithItsDetailsAndCharges expects the status
        // "Completed" after them.
        for (int i = 0; i < 5; i++) {
            Phone.backend().advanceJob(conf);
        }
        return conf;
    }

    private static Address address(String text, double lat, double lng) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, text);
        a.setThoroughfare(text);
        a.setLocality("New York");
        a.setAdminArea("NY");
        a.setCountryName("United States");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /** Opens the menu's list (R.id.menu_link_upcoming_rides or menu_link_past_rides) and waits for its first page. */
    public static ListView openList(Activity home, int menuItem) throws Exception {
        home.findViewById(menuItem).performClick();
        // A fixed wait, with no check that the page arrived; open() keeps polling for the ride.
        Phone.run(1500);
        return ((PullToRefreshListView) home.findViewById(R.id.list_view)).getRefreshableView();
    }

    /** The list's position of the ride (the pull-to-refresh header is position 0), or -1. */
    public static int position(ListView list, String conf) {
        // Positions come from the ListView's own adapter, which includes the header, so they can
        // be handed straight to performItemClick. The first matching ride wins.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Ride && conf.equals(((Ride) item).getConfirmationNumber())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the ride in the list and returns the RideActivity it opens. */
    public static Activity open(Activity home, ListView list, String conf) throws Exception {
        int position = position(list, conf);
        // Polls up to 50 rounds of 100 ms for the ride to appear in the list.
        for (int i = 0; i < 50 && position < 0; i++) {
            Phone.run(100);
            position = position(list, conf);
        }
        list.performItemClick(list.getChildAt(position), position, position);
        return Phone.next(home, 3000);
    }

    /** The alert on top (not a progress dialog), or null. */
    public static AlertDialog alert() {
        // Dialogs are kept in the order they were shown, so the search runs from the end to find
        // the newest. ProgressDialog is itself an AlertDialog, which is why it is excluded by
        // name; dismissed dialogs are skipped.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Hands the result the activity finished with to the activity that started it for a result, and runs what it posts. */
    public static void returnResult(Activity from, Activity to) {
        // Robolectric looks up the request code by the ride's starting intent, so the intent
        // passed in must be that one.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Runs what onActivityResult posted before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the ride's pickup a day and half an hour later with UpdateRideActivity's date and time pickers; returns the pickup time to be sent. */
    public static String laterPickup(Activity ride, Activity update) throws Exception {
        Calendar later = Calendar.getInstance();
        // The shown date must be in TIME's pattern, or parse throws ParseException.
        later.setTime(TIME.parse(((TextView) ride.findViewById(R.id.textDate)).getText().toString()));
        later.add(Calendar.DAY_OF_MONTH, 1);
        update.findViewById(R.id.edit_pickup_date_control).performClick();
        Phone.run(300);
        // The date picker has to be the newest alert; any other dialog makes this cast throw.
        DatePickerDialog date = (DatePickerDialog) alert();
        // Calendar.MONTH is zero-based, as updateDate expects.
        date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(200);
        // The minutes wrap without carrying into the hour: 10:45 becomes 10:15 of the next day.
        later.set(Calendar.MINUTE, (later.get(Calendar.MINUTE) + 30) % 60);
        update.findViewById(R.id.edit_pickup_time_control).performClick();
        Phone.run(300);
        TimePickerDialog time = (TimePickerDialog) alert();
        time.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(200);
        // Seconds are kept from the parsed pickup time.
        return TIME.format(later.getTime());
    }
}
