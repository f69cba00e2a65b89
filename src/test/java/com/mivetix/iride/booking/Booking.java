package com.mivetix.iride.booking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.AirlineInformationActivity;
import com.mivetix.iride.activities.DestinationActivity;
import com.mivetix.iride.activities.RideInformationActivity;
import com.mivetix.iride.activities.RideNowCommentsActivity;
import com.mivetix.iride.activities.udf.AccountUDFActivity;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.runtime.PaymentType;

import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The booking tests' hands on the home screen and the screens a booking opens: tap, type, drag the map, read the alerts. */
public final class Booking {

    /** Pauses and resumes the screens underneath, as the system does. */
    private static final Instrumentation PHONE = new Instrumentation();

    /**
     * Static helpers only; never instantiated.
     */
    private Booking() {
    }

    /** Ride now from the map's pickup to the Empire State Building, paid in cash. */
    static void bookNow(Activity home) throws Exception {
        waitForCars(home);
        payCash(home);
        // Ride now opens the screens that book() walks through.
        book(home, open(home, home.findViewById(R.id.button_ride_now)), false);
    }

    /** Ride later, tomorrow, from the pickup the words find to the Empire State Building, with the promo code WELCOME10. */
    static void bookLater(Activity home, String pickup) throws Exception {
        waitForCars(home);
        payCash(home);
        Activity address = open(home, home.findViewById(R.id.button_ride_later));
        open(address, search(address, pickup));
        // Hands the picked address back to home; whatever home opens next is where book() starts.
        book(home, back(address, home), true);
    }

    /** Goes through the screens the booking opens until the reservation is sent. */
    public static void book(Activity home, Activity screen, boolean later) throws Exception {
        // Each screen is handled by its type. When a screen returns no next screen, it finishes,
        // its result goes to home, and whatever home opens next is handled. The loop ends when
        // home opens nothing within the wait in back().
        while (screen != null) {
            Activity next;
            if (screen instanceof AccountUDFActivity) {
                fillEmpty((ViewGroup) screen.findViewById(R.id.account_udf_content), "1234");
                confirmFields(screen);
                if (!screen.isFinishing()) {
                    throw new AssertionError("the account fields stayed open");
                }
                // The account fields are the last step; the result goes to home.
                next = null;
            } else if (screen instanceof RideNowCommentsActivity) {
                ((EditText) screen.findViewById(R.id.textPickupCommentsET)).setText("At the north door");
                next = open(screen, screen.findViewById(R.id.buttonSubmit));
            } else if (screen instanceof RideInformationActivity) {
                pickTomorrow(screen);
                ((EditText) screen.findViewById(R.id.textInstructions)).setText("Two bags");
                next = open(screen, screen.findViewById(R.id.buttonDone));
                // The airline screen can open while the ride information closes.
                if (next instanceof AirlineInformationActivity) {
                    // opened as the ride information closed: its answer goes nowhere, and the ride information's comes next
                    airline(next, "delta", "DL 2231");
                    // The airline screen's own next screen is ignored; it returns to nothing.
                    open(next, next.findViewById(R.id.button_ok));
                    next = null;
                }
            } else if (screen instanceof AirlineInformationActivity) {
                airline(screen, "delta", "DL 2231");
                next = open(screen, screen.findViewById(R.id.button_ok));
            } else if (screen instanceof DestinationActivity) {
                Activity address = open(screen, screen.findViewById(R.id.layout_destination_address));
                open(address, search(address, "Empire State"));
                // What the destination screen opens after the address is ignored; payment is
                // chosen next by hand.
                back(address, screen);
                Activity payments = open(screen, screen.findViewById(R.id.layout_payment_type));
                open(payments, row(payments, "Cash"));
                back(payments, screen);
                if (later) {
                    Activity promo = open(screen, screen.findViewById(R.id.layoutPromo));
                    ((EditText) promo.findViewById(R.id.textPromoCode)).setText("WELCOME10");
                    open(promo, promo.findViewById(R.id.buttonSubmit));
                    back(promo, screen);
                }
                next = open(screen, screen.findViewById(R.id.buttonRequestRide));
            } else {
                next = null;
            }
            // A screen whose tap led nowhere returns its result to home.
            screen = next != null ? next : back(screen, home);
        }
        // Gives the reservation time to reach the backend before the caller reads it.
        Phone.run(2000);
    }

    /**
     * Taps the account fields' OK until the screen closes, twice at most, as a rider taps again when a field shakes:
     * the HTTP library (android-async-http 1.4.4) shares one context among its threads and now and then fails a request.
     */
    public static void confirmFields(Activity udf) throws Exception {
        for (int press = 0; press < 2 && !udf.isFinishing(); press++) {
            udf.findViewById(R.id.account_button_ok).performClick();
            // Up to 50 × 100 ms = 5 s of app time for each press.
            for (int waited = 0; waited < 5000 && !udf.isFinishing(); waited += 100) {
                Phone.run(100);
            }
        }
    }

    /** Picks the first airline the words find and types the flight number; returns how many airlines they found. */
    public static int airline(Activity screen, String words, String flight) throws Exception {
        AutoCompleteTextView airline = (AutoCompleteTextView) screen.findViewById(R.id.airline_input);
        airline.setText(words);
        // The suggestions adapter is set asynchronously. Wait up to 50 × 100 ms = 5 s for it.
        for (int i = 0; i < 50 && airline.getAdapter() == null; i++) Phone.run(100);
        int found = airline.getAdapter().getCount();
        // Tapping row 0's view picks the first airline found.
        airline.getAdapter().getView(0, null, null).performClick();
        ((EditText) screen.findViewById(R.id.flight_number_input)).setText(flight);
        return found;
    }

    /** Types the words in the airline field, lets the field filter the suggestions by more words as typing on does, and returns the first row's text. */
    public static String firstAirlineFiltered(Activity screen, String words, String more) throws Exception {
        AutoCompleteTextView airline = (AutoCompleteTextView) screen.findViewById(R.id.airline_input);
        airline.setText(words);
        for (int i = 0; i < 50 && airline.getAdapter() == null; i++) Phone.run(100);
        android.widget.ArrayAdapter<?> suggestions = (android.widget.ArrayAdapter<?>) airline.getAdapter();
        int all = suggestions.getCount();
        // Filtering runs asynchronously.
        suggestions.getFilter().filter(more);
        // Waits until the count changes from the unfiltered count. If the extra words leave the
        // count as it was, the full 5 s passes before reading.
        for (int i = 0; i < 50 && suggestions.getCount() == all; i++) Phone.run(100);
        return ((TextView) suggestions.getView(0, null, null).findViewById(R.id.text_view)).getText().toString();
    }

    /** Taps tomorrow in the ride-later calendar and the button that sets the time it offers. */
    static void pickTomorrow(Activity screen) throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The day is found by its number on the page. On the 31st, tomorrow is "1". Only enabled,
        // shown cells match, and the tap goes to the cell's parent.
        View day = find(screen.findViewById(R.id.pager), String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH)));
        ((View) day.getParent()).performClick();
        Phone.run(500);
        screen.findViewById(R.id.buttonSetTime).performClick();
        Phone.run(500);
    }

    /** Waits until the map's pickup is known and the nearby cars have been counted. */
    static void waitForCars(Activity home) throws Exception {
        TextView time = (TextView) home.findViewById(R.id.timeForNearestCar);
        // Up to 100 × 100 ms = 10 s. If the time never shows "min", it returns without failing.
        for (int i = 0; i < 100 && (ConsumerSession.getmPickupLocation() == null
                || !time.getText().toString().contains("min")); i++) {
            Phone.run(100);
        }
    }

    /** Taps ride now without a card: the app offers the other payment types, and the rider takes cash. */
    static void payCash(Activity home) throws Exception {
        // Only a card default with no card saved makes ride now offer the other payment types;
        // otherwise nothing is tapped.
        if (PaymentType.getDefaultPaymentType() != PaymentType.PaymentTypeEntity.CREDIT_CARD
                || ConsumerSession.getDefaultCreditCardID() != null) {
            return;
        }
        home.findViewById(R.id.button_ride_now).performClick();
        ListView list = null;
        for (int i = 0; i < 50 && list == null; i++) {
            Phone.run(100);
            // The last showing alert with a list wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
                    list = ((AlertDialog) dialog).getListView();
                }
            }
        }
        // With no list, or no "Cash" row, nothing is tapped.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if ("Cash".equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        Phone.run(500);
    }

    /** Types the words in the address search, taps search and returns the first result's row. */
    static View search(Activity address, String words) throws Exception {
        ((EditText) address.findViewById(R.id.search_text)).setText(words);
        address.findViewById(R.id.button_search).performClick();
        ListView list = (ListView) address.findViewById(R.id.list_view);
        // Waits until the first result contains the query's first word ("World" for "World
        // Trade"), so results of an earlier search are not taken.
        for (int i = 0; i < 50 && (list.getCount() == 0
                || !String.valueOf(list.getItemAtPosition(0)).contains(words.split(" ")[0])); i++) {
            Phone.run(100);
        }
        // Can be null when the row is not found on screen.
        return row(address, String.valueOf(list.getItemAtPosition(0)));
    }

    /** The list row showing the text, once the screen is laid out (null when there is none). */
    static View row(Activity screen, String text) throws Exception {
        View root = screen.getWindow().getDecorView();
        View found = null;
        for (int i = 0; i < 50 && found == null; i++) {
            Phone.run(100);
            found = find(root, text);
        }
        // Climbs from the text to the ListView's direct child, the row that open() taps through
        // its list.
        while (found != null && !(found.getParent() instanceof ListView)) {
            found = (View) found.getParent();
        }
        return found;
    }

    /**
     * Taps the view and runs the app until it starts another activity (the one it returns) or the
     * current one finishes (null). The screen underneath is paused meanwhile, as on a phone.
     */
    static Activity open(Activity from, View tap) throws Exception {
        // A row is tapped through its ListView, so the item click listener gets its position; the
        // id passed is 0.
        if (tap.getParent() instanceof ListView) {
            ListView list = (ListView) tap.getParent();
            list.performItemClick(tap, list.indexOfChild(tap), 0);
        } else {
            tap.performClick();
        }
        // Up to 200 × 100 ms = 20 s of app time before the tap counts as failed.
        for (int waited = 0; waited < 20000; waited += 100) {
            Activity next = Phone.follow(from);
            if (next != null) {
                // Pauses the screen below as a new activity covers it.
                PHONE.callActivityOnPause(from);
                return next;
            }
            if (from.isFinishing()) {
                return null;
            }
            Phone.run(100);
        }
        throw new AssertionError("nothing came of the tap on " + from.getClass().getSimpleName());
    }

    /** Hands a finished activity's result to the one underneath and resumes that; returns what that opens next. */
    static Activity back(Activity finished, Activity under) throws Exception {
        // The finished activity's own intent is passed as the request, so the result is matched to
        // the start that opened it.
        shadowOf(under).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        PHONE.callActivityOnResume(under);
        // One second, then up to 3 more, for the resumed screen to open another. Returns null if
        // it opens nothing.
        Phone.run(1000);
        for (int waited = 0; waited < 3000; waited += 100) {
            Activity next = Phone.follow(under);
            if (next != null) {
                PHONE.callActivityOnPause(under);
                return next;
            }
            Phone.run(100);
        }
        return null;
    }

    /** Types the value into every empty field of the form. */
    static void fillEmpty(ViewGroup group, String value) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Fields already holding text are kept; nested groups are searched too.
            if (child instanceof EditText && ((EditText) child).getText().length() == 0) {
                ((EditText) child).setText(value);
            } else if (child instanceof ViewGroup) {
                fillEmpty((ViewGroup) child, value);
            }
        }
    }

    /** The first enabled view on screen (not in a hidden menu) showing exactly the text. */
    private static View find(View view, String text) {
        View found = null;
        if (view instanceof TextView && view.isEnabled() && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), text);
                // Depth-first and parent before children. The first match is kept, and later
                // matches are ignored.
                if (inner != null && found == null) {
                    found = inner;
                }
            }
        }
        return found;
    }

    /** Drags the map so that its middle (the pickup pin) is at the point, and lets the app answer. */
    static void dragMapTo(Activity home, double latitude, double longitude) throws Exception {
        SupportMapFragment map = (SupportMapFragment) ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.map_placeholder);
        // Moving the camera moves the pickup pin. Three seconds of app time let the app look the
        // place up.
        map.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        Phone.run(3000);
    }

    /** The titles and messages of the alerts showing, a line each ("title: message"). */
    static String alerts() {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is an AlertDialog, so it is excluded by name. Only dialogs still
            // showing count.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                text.append(shadowOf((AlertDialog) dialog).getTitle()).append(": ")
                        .append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
            }
        }
        return text.toString();
    }
}
