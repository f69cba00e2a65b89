/*
 * Checks the payment methods list and the card form against the stub backend, starting from the
 * home activity. Cards are created and read back through TransportationJsonClientUsage, the list
 * is opened through the sliding menu, and CreditCardActivity is filled in and saved. The cards and
 * find helpers read what the backend holds, so each check compares the screen or session with the
 * backend. Dialogs are answered through ShadowAlertDialog's latest dialog, with a Phone.run wait
 * after every tap. Tests pick out their cards by the last four digits of the masked number.
 */
package com.mivetix.iride.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.CreditCardActivity;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.fragments.RefreshablePaymentMethodsFragment;
import com.mivetix.iride.helper.ActionQueue;
import com.mivetix.iride.model.CreditCardModel;
import com.mivetix.iride.model.PaymentTypeModel;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler.TransportationCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** J29-J32: the payment methods list, and adding, changing and deleting a card, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest {

    /**
     * Home activity from Phone.home, made anew before each test.
     */
    private Activity home;

    @Before
    public void logIn() throws Exception {
        home = Phone.home();
    }

    @Test
    public void listShowsTheBackendsCardsAndTheOtherTypes() throws Exception {
        // A card is created first, so the list has at least one card to show.
        create("5555555555554444");
        ListView list = openList();
        // Expected order is the backend's order of card IDs.
        JSONArray backend = cards();
        List<String> expected = new ArrayList<String>(), shown = new ArrayList<String>();
        for (int i = 0; i < backend.length(); i++) {
            expected.add(backend.getJSONObject(i).getString("CCID"));
        }
        List<String> types = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Sorts the adapter's rows into card IDs and payment type names; rows of any other kind
        // are skipped.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CreditCardModel) {
                shown.add(((CreditCardModel) item).getCardID());
            } else if (item instanceof PaymentTypeModel) {
                types.add(((PaymentTypeModel) item).getPaymentType().getName());
            }
        }
        assertEquals(expected, shown);
        assertEquals(Arrays.asList("Cash"), types); // the config's other payment type
        // The session's default card is the backend's first card.
        assertEquals(backend.getJSONObject(0).getString("CCID"), ConsumerSession.getDefaultCreditCardID());
    }

    /** A refresh asked again while one runs, and a view made anew for the same list, show each method once. */
    @Test
    public void refreshesAndANewViewShowEachMethodOnce() throws Exception {
        create("5555555555554444");
        ListView list = openList();
        List<String> once = methods(list);
        // The payment methods fragment is the one in content_frame.
        RefreshablePaymentMethodsFragment payments = (RefreshablePaymentMethodsFragment)
                ((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The second refresh is asked for while the first still runs; the list must then match the
        // first reading exactly.
        payments.refreshCards();
        payments.refreshCards();
        Phone.run(3000);
        assertEquals(once, methods(list));
        ((HomeActivity) home).getSupportFragmentManager().beginTransaction().detach(payments).commit();
        Phone.run(500);
        ((HomeActivity) home).getSupportFragmentManager().beginTransaction().attach(payments).commit();
        Phone.run(3000);
        assertEquals(once, methods(((PullToRefreshListView) home.findViewById(R.id.list_view)).getRefreshableView()));
    }

    /** The list's refreshes go through ActionQueue: one posted while another still runs waits for it. */
    @Test
    public void queuedActionsRunOneAtATime() throws Exception {
        // Records each callback in the order its action starts; the action never completes by
        // itself, so the queue moves on only when the test calls onActionCompleted.
        final List<ActionQueue.Callback> started = new ArrayList<ActionQueue.Callback>();
        ActionQueue.ActionContainer action = new ActionQueue.ActionContainer() {
            @Override
            public void invokeAction(ActionQueue.Callback callback) {
                started.add(callback);
            }
        };
        // Empties the queue, so actions left by earlier tests cannot hold it.
        ActionQueue.cleanQueue();
        ActionQueue.postAction(action);
        // The first post starts at once; this one waits until the first completes.
        ActionQueue.postAction(action);
        started.get(0).onActionCompleted();
        ActionQueue.postAction(action);
        // The second started when the first completed; the third, posted while the second runs,
        // waits, so the count is 2.
        assertEquals(2, started.size());
        started.get(1).onActionCompleted();
        // Completing the second starts the third, so the count is 3.
        assertEquals(3, started.size());
        // Completes the last action, so the queue is left empty.
        started.get(2).onActionCompleted();
    }

    @Test
    public void anAddedCardArrivesAtTheBackend() throws Exception {
        // With no default card, the added card must become the default.
        ConsumerSession.removeDefaultCreditCard();
        Activity add = Phone.start(new Intent(home, CreditCardActivity.class));
        // A 15-digit number with a 4-digit security code; the backend then records Type "AE" and
        // ExpDate "09/31".
        fill(add, "378282246310005", "09", "31", "1234", "94105");
        save(add);
        assertEquals("Credit Card Added", answer(true));
        JSONObject card = find("0005");
        assertEquals("AE", card.getString("Type"));
        assertEquals("09/31", card.getString("ExpDate"));
        assertEquals("94105", card.getString("CCZip"));
        assertEquals(cards().getJSONObject(0).getString("CCID"), ConsumerSession.getDefaultCreditCardID());
        // The add screen finishes after the success dialog.
        assertTrue(add.isFinishing());
    }

    @Test
    public void anUpdateArrivesAtTheBackend() throws Exception {
        // In edit mode the number field is disabled, so fill gets a null number and leaves it.
        create("6011111111111117");
        Activity edit = edit(find("1117"));
        assertFalse(edit.findViewById(R.id.text_cardnumber).isEnabled());
        fill(edit, null, "12", "32", "321", "60601");
        save(edit);
        assertEquals("Credit Card Updated", answer(true));
        JSONObject card = find("1117");
        assertEquals("12/32", card.getString("ExpDate"));
        assertEquals("60601", card.getString("CCZip"));
    }

    @Test
    public void aDeleteAfterTheConfirmationRemovesTheCard() throws Exception {
        create("4012888888881881");
        CreditCardModel model = CreditCardModel.fromJSON(find("1881"));
        // Makes the card the default, so deleting it must clear the default.
        ConsumerSession.setDefaultCreditCard(model);
        assertEquals(model.getCardID(), ConsumerSession.getDefaultCreditCardID());
        Activity edit = edit(find("1881"));
        edit.findViewById(R.id.buttonDeleteCard).performClick();
        // Answering No leaves the card at the backend.
        assertEquals("Are you sure want delete this credit card?", answer(false));
        assertTrue(find("1881") != null);
        edit.findViewById(R.id.buttonDeleteCard).performClick();
        // Yes confirms; the next dialog reports the deletion.
        answer(true);
        assertEquals("Credit Card Deleted", answer(true));
        assertNull(find("1881"));
        assertNull(ConsumerSession.getDefaultCreditCardModel());
    }

    @Test
    public void theScreenRefusesBadCards() throws Exception {
        // Each rejected save shows a dialog and must add nothing at the backend.
        int before = cards().length();
        Activity add = Phone.start(new Intent(home, CreditCardActivity.class));
        // Differs from the valid 4111111111111111 only in its last digit, so the number check
        // fails.
        fill(add, "4111111111111112", "08", "30", "123", "10001");
        save(add);
        assertEquals("Credit card number not valid", answer(true));
        // A 4-digit security code is refused for this 16-digit number.
        fill(add, "4111111111111111", "08", "30", "1234", "10001");
        save(add);
        assertEquals("Security code not valid", answer(true));
        // Number and code are valid now, so only expiry 01/20 is left to be refused.
        fill(add, "4111111111111111", "01", "20", "123", "10001");
        save(add);
        assertEquals("Expiration date not valid", answer(true));
        assertEquals(before, cards().length());
    }

    @Test
    public void aCardGoodThroughThisMonthIsTaken() throws Exception {
        Activity add = Phone.start(new Intent(home, CreditCardActivity.class));
        Date now = new Date();
        // The current month and two-digit year from the device clock, so a card expiring this
        // month must be accepted.
        fill(add, "5105105105105100", new SimpleDateFormat("MM").format(now), new SimpleDateFormat("yy").format(now), "123", "10001");
        save(add);
        assertEquals("Credit Card Added", answer(true));
    }

    /** Opens the menu and taps "Payment methods"; returns the list once the cards have arrived. */
    private ListView openList() throws Exception {
        ((HomeActivity) home).getSlidingMenu().showMenu();
        // Tapping the menu link opens the list, and 2500 ms lets the cards arrive.
        home.findViewById(R.id.menu_link_payment_methods).performClick();
        Phone.run(2500);
        return ((PullToRefreshListView) home.findViewById(R.id.list_view)).getRefreshableView();
    }

    /** The card IDs and payment type names the list shows, in order. */
    private static List<String> methods(ListView list) {
        List<String> shown = new ArrayList<String>();
        // Checks for an adapter first, so a list that has none yet gives an empty result.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CreditCardModel) {
                shown.add(((CreditCardModel) item).getCardID());
            } else if (item instanceof PaymentTypeModel) {
                shown.add(((PaymentTypeModel) item).getPaymentType().getName());
            }
        }
        return shown;
    }

    /** Types into the card form; a null number leaves that field as it is. */
    private static void fill(Activity card, String number, String month, String year, String cvc, String zip) {
        // A null number skips the field, as edit mode needs.
        if (number != null) {
            ((EditText) card.findViewById(R.id.text_cardnumber)).setText(number);
        }
        ((EditText) card.findViewById(R.id.text_monthexpdate)).setText(month);
        ((EditText) card.findViewById(R.id.text_yearexpdate)).setText(year);
        ((EditText) card.findViewById(R.id.text_security)).setText(cvc);
        ((EditText) card.findViewById(R.id.text_zip)).setText(zip);
    }

    /** Taps the header's save button and lets the reply arrive. */
    private static void save(Activity card) throws Exception {
        card.findViewById(R.id.buttonExtra).performClick();
        Phone.run(2000);
    }

    /** Taps Yes/OK (or No) in the dialog on screen and returns its message. */
    private static String answer(boolean yes) throws Exception {
        // The message is read before the tap, while the dialog is still the one on screen.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.run(1500);
        return message;
    }

    private Activity edit(JSONObject card) throws Exception {
        // Passing a CreditCardModel under CARD_OBJECT opens the form in edit mode.
        Intent intent = new Intent(home, CreditCardActivity.class);
        intent.putExtra(CreditCardActivity.CARD_OBJECT, CreditCardModel.fromJSON(card));
        return Phone.start(intent);
    }

    /** Adds a card at the backend through the app's client, as the add screen does. */
    private void create(String number) throws Exception {
        // Creates the card with fixed expiry, zip and code, polls in up to 50 steps of 100 ms, and
        // fails the test if no success arrives.
        final boolean[] done = {false};
        TransportationJsonClientUsage.createCreditCard(home, number, "10/30", "02134", "123", new TransportationCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                done[0] = true;
            }
        });
        for (int i = 0; i < 50 && !done[0]; i++) {
            Phone.run(100);
        }
        assertTrue(done[0]);
    }

    /** The account's cards as the backend lists them, read through the app's client. */
    private JSONArray cards() throws Exception {
        // Stays null if no reply comes within 50 steps of 100 ms.
        final JSONArray[] out = {null};
        TransportationJsonClientUsage.getCreditCards(home, new TransportationCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                out[0] = response;
            }
        });
        for (int i = 0; i < 50 && out[0] == null; i++) {
            Phone.run(100);
        }
        return out[0];
    }

    /** The backend's card whose masked number ends with the digits, or null. */
    private JSONObject find(String lastDigits) throws Exception {
        JSONArray cards = cards();
        for (int i = 0; i < cards.length(); i++) {
            // Matches on the end of the masked number and returns the first match, so two cards
            // with the same last digits give the earlier one.
            if (cards.getJSONObject(i).getString("MaskCCNumber").endsWith(lastDigits)) {
                return cards.getJSONObject(i);
            }
        }
        return null;
    }
}
