package com.mivetix.iride.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.model.CreditCardModel;

import org.robolectric.shadows.ShadowAlertDialog;

/** The payment-methods steps a user takes: open the list from the menu, add, change and delete a card. */
public final class PaymentWalk {

    private PaymentWalk() {
    }

    public static void walk(Activity home) throws Exception {
        ListView list = openList(home);
        Phone.picture(home, "payment-1-list");

        home.findViewById(R.id.buttonExtra).performClick(); // the header's "+"
        Activity add = Phone.follow(home);
        fill(add, "4111111111111111", "08", "29", "123", "10001");
        Phone.picture(add, "payment-2-add");
        save(add);
        answer(true);
        list = openList(home);
        Phone.picture(home, "payment-3-added");

        Activity edit = openCard(home, list, "1111");
        fill(edit, null, "11", "30", "456", "10002");
        Phone.picture(edit, "payment-4-change");
        save(edit);
        answer(true);
        list = openList(home);
        Phone.picture(home, "payment-5-changed");

        edit = openCard(home, list, "1111");
        edit.findViewById(R.id.buttonDeleteCard).performClick();
        answer(true); // "Are you sure want delete this credit card?"
        Phone.run(2000);
        answer(true);
        openList(home);
        Phone.picture(home, "payment-6-deleted");
    }

    /** Opens the menu and taps "Payment methods"; returns the list once the cards have arrived. */
    public static ListView openList(Activity home) throws Exception {
        ((HomeActivity) home).getSlidingMenu().showMenu();
        home.findViewById(R.id.menu_link_payment_methods).performClick();
        Phone.run(2500);
        return ((PullToRefreshListView) home.findViewById(R.id.list_view)).getRefreshableView();
    }

    /** Taps the card whose masked number ends with the digits, and starts the screen it asks for. */
    public static Activity openCard(Activity home, ListView list, String lastDigits) throws Exception {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CreditCardModel && ((CreditCardModel) item).getCardNumber().endsWith(lastDigits)) {
                list.performItemClick(null, i, i);
                return Phone.follow(home);
            }
        }
        throw new AssertionError("no card ending " + lastDigits);
    }

    /** Types into the card form; a null number leaves that field as it is. */
    public static void fill(Activity card, String number, String month, String year, String cvc, String zip) {
        if (number != null) {
            ((EditText) card.findViewById(R.id.text_cardnumber)).setText(number);
        }
        ((EditText) card.findViewById(R.id.text_monthexpdate)).setText(month);
        ((EditText) card.findViewById(R.id.text_yearexpdate)).setText(year);
        ((EditText) card.findViewById(R.id.text_security)).setText(cvc);
        ((EditText) card.findViewById(R.id.text_zip)).setText(zip);
    }

    /** Taps the header's save button and lets the reply arrive. */
    public static void save(Activity card) throws Exception {
        card.findViewById(R.id.buttonExtra).performClick();
        Phone.run(2000);
    }

    /** Taps Yes/OK (or No) in the dialog on screen and returns its message. */
    public static String answer(boolean yes) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.run(1500);
        return message;
    }
}
