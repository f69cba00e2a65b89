package com.mivetix.iride.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.DestinationActivity;
import com.mivetix.iride.activities.RideInformationActivity;
import com.mivetix.iride.activities.RideNowCommentsActivity;
import com.mivetix.iride.activities.udf.AccountUDFActivity;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.runtime.PaymentType;

import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Books rides from the home screen with a user's taps, picturing each screen on the way. */
public final class BookingWalk {

    /** Pauses and resumes the screens underneath, as the system does. */
    private static final Instrumentation PHONE = new Instrumentation();

    private BookingWalk() {
    }

    /** Ride now from the map's pickup to the Empire State Building, paid in cash; returns the confirmation. */
    public static String bookNow(Activity home) throws Exception {
        waitForCars(home);
        Phone.picture(home, "book-now-1-home");
        payCash(home);
        Activity screen = open(home, home.findViewById(R.id.button_ride_now));
        return book(home, screen, "book-now");
    }

    /** Ride later, tomorrow, from the World Trade Center to the Empire State Building; returns the confirmation. */
    public static String bookLater(Activity home) throws Exception {
        waitForCars(home);
        payCash(home);
        Activity address = open(home, home.findViewById(R.id.button_ride_later));
        View result = search(address, "World Trade");
        Phone.picture(address, "book-later-1-pickup");
        open(address, result);
        return book(home, back(address, home), "book-later");
    }

    /** Goes through the screens the booking opens until the reservation is sent. */
    private static String book(Activity home, Activity screen, String name) throws Exception {
        for (int step = 2; screen != null; step++) {
            Phone.picture(screen, name + "-" + step + "-" + screen.getClass().getSimpleName());
            Activity next;
            if (screen instanceof AccountUDFActivity) {
                fillEmpty((ViewGroup) screen.findViewById(R.id.account_udf_content), "1234");
                next = open(screen, screen.findViewById(R.id.account_button_ok));
            } else if (screen instanceof RideNowCommentsActivity) {
                ((EditText) screen.findViewById(R.id.textPickupCommentsET)).setText("At the north door");
                next = open(screen, screen.findViewById(R.id.buttonSubmit));
            } else if (screen instanceof RideInformationActivity) {
                next = rideInformation(screen);
            } else if (screen instanceof DestinationActivity) {
                Activity address = open(screen, screen.findViewById(R.id.layout_destination_address));
                open(address, search(address, "Empire State"));
                back(address, screen);
                Activity payments = open(screen, screen.findViewById(R.id.layout_payment_type));
                Phone.picture(payments, name + "-" + step + "-payment");
                open(payments, row(payments, "Cash"));
                back(payments, screen);
                if (name.equals("book-later")) {
                    promoAndFare(screen, name + "-" + step);
                }
                Phone.picture(screen, name + "-" + step + "-destination");
                next = open(screen, screen.findViewById(R.id.buttonRequestRide));
            } else {
                next = null;
            }
            screen = next != null ? next : back(screen, home);
        }
        Phone.run(2000);
        Phone.picture(home, name + "-done");
        return confirmation;
    }

    /** The confirmation number the last reservation screen returned. */
    private static String confirmation;

    /** Enters the promo code WELCOME10 and looks at the fare estimate on the last booking screen. */
    private static void promoAndFare(Activity destination, String name) throws Exception {
        Activity promo = open(destination, destination.findViewById(R.id.layoutPromo));
        ((EditText) promo.findViewById(R.id.textPromoCode)).setText("WELCOME10");
        Phone.picture(promo, name + "-promo");
        open(promo, promo.findViewById(R.id.buttonSubmit));
        back(promo, destination);
        Activity fare = open(destination, destination.findViewById(R.id.layoutEstimate));
        Phone.run(2000);
        Phone.picture(fare, name + "-fare");
        fare.onBackPressed();
        back(fare, destination);
    }

    /** Picks tomorrow in the calendar, keeps the time it offers, and finishes the comments page. */
    private static Activity rideInformation(Activity screen) throws Exception {
        pickTomorrow(screen);
        ((EditText) screen.findViewById(R.id.textInstructions)).setText("Two bags");
        return open(screen, screen.findViewById(R.id.buttonDone));
    }

    /** Taps tomorrow in the ride-later calendar and the button that sets the time it offers. */
    public static void pickTomorrow(Activity screen) throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        View day = find(screen.findViewById(R.id.pager), String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH)));
        ((View) day.getParent()).performClick();
        Phone.run(500);
        screen.findViewById(R.id.buttonSetTime).performClick();
        Phone.run(500);
    }

    /** Waits until the map's pickup is known and the nearby cars have been counted. */
    public static void waitForCars(Activity home) throws Exception {
        View rideNow = home.findViewById(R.id.button_ride_now);
        if (rideNow == null || !rideNow.isShown()) {
            // Another screen is showing (the upcoming rides, the current ride): back to the map from the menu.
            home.findViewById(R.id.menu_link_ride_now).performClick();
            Phone.run(3000);
        }
        TextView time = (TextView) home.findViewById(R.id.timeForNearestCar);
        for (int i = 0; i < 100 && (ConsumerSession.getmPickupLocation() == null
                || !time.getText().toString().contains("min")); i++) {
            Phone.run(100);
        }
    }

    /** Taps ride now without a card: the app offers the other payment types, and the rider takes cash. */
    public static void payCash(Activity home) throws Exception {
        if (PaymentType.getDefaultPaymentType() != PaymentType.PaymentTypeEntity.CREDIT_CARD
                || ConsumerSession.getDefaultCreditCardID() != null) {
            return;
        }
        home.findViewById(R.id.button_ride_now).performClick();
        ListView list = null;
        for (int i = 0; i < 50 && list == null; i++) {
            Phone.run(100);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
                    list = ((AlertDialog) dialog).getListView();
                }
            }
        }
        Phone.picture(home, "payment-types");
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if ("Cash".equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        Phone.run(500);
    }

    /** Types the words in the address search, taps search and returns the first result's row. */
    public static View search(Activity address, String words) throws Exception {
        ((EditText) address.findViewById(R.id.search_text)).setText(words);
        address.findViewById(R.id.button_search).performClick();
        ListView list = (ListView) address.findViewById(R.id.list_view);
        for (int i = 0; i < 50 && (list.getCount() == 0
                || !String.valueOf(list.getItemAtPosition(0)).contains(words.split(" ")[0])); i++) {
            Phone.run(100);
        }
        return row(address, String.valueOf(list.getItemAtPosition(0)));
    }

    /** The list row showing the text, once the screen is laid out (null when there is none). */
    public static View row(Activity screen, String text) throws Exception {
        View root = screen.getWindow().getDecorView();
        View found = null;
        for (int i = 0; i < 50 && found == null; i++) {
            Phone.run(100);
            found = find(root, text);
        }
        while (found != null && !(found.getParent() instanceof ListView)) {
            found = (View) found.getParent();
        }
        return found;
    }

    /**
     * Taps the view and runs the app until it starts another activity (the one it returns) or the
     * current one finishes (null). The screen underneath is paused meanwhile, as on a phone.
     */
    public static Activity open(Activity from, View tap) throws Exception {
        if (tap.getParent() instanceof ListView) {
            ListView list = (ListView) tap.getParent();
            list.performItemClick(tap, list.indexOfChild(tap), 0);
        } else {
            tap.performClick();
        }
        for (int waited = 0; waited < 20000; waited += 100) {
            Activity next = Phone.follow(from);
            if (next != null) {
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
    public static Activity back(Activity finished, Activity under) throws Exception {
        Intent data = shadowOf(finished).getResultIntent();
        if (finished instanceof DestinationActivity && data != null) {
            confirmation = data.getStringExtra("confirmationNumber");
        }
        shadowOf(under).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), data);
        PHONE.callActivityOnResume(under);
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
    public static void fillEmpty(ViewGroup group, String value) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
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
                if (inner != null && found == null) {
                    found = inner;
                }
            }
        }
        return found;
    }
}
