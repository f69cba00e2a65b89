/*
 * Drives the screens the booking opens along the way: the account user-defined fields, the promo
 * code, the airline information and the fare estimate. Each screen is started on its own with
 * Robolectric, after Phone.home has run before every test. The account field tests replace the
 * field models in UDFStorage with JSON built by field and udfScreen, and the @After step puts the
 * saved models back. Outcomes are read from the screens' views, from Robolectric shadows (result
 * code, result intent, latest dialog) and from the backend through Reservations.
 */
package com.mivetix.iride.bookingsteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mivetix.iride.Phone;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.AirlineInformationActivity;
import com.mivetix.iride.activities.FareEstimateActivity;
import com.mivetix.iride.activities.udf.AccountUDFActivity;
import com.mivetix.iride.booking.Booking;
import com.mivetix.iride.fragments.PromoFragment;
import com.mivetix.iride.helper.UDFStorage;
import com.mivetix.iride.model.UDFv2Model;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.stubs.server.Reservations;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The screens the booking chain opens on the way (J13, J14, J17, J18), against the backend. */
@RunWith(RobolectricTestRunner.class)
public class BookingStepsTest {

    /** The backend's account UDF "Cost Center": four digits. */
    private static final int COST_CENTER = 31;

    @Before
    public void login() throws Exception {
        // The returned home activity is not used; only what opening it sets up matters to the
        // tests.
        Phone.home();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass changes the caller's intent in place before the activity is built and taken
        // through create, start and resume by setup.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static void waitFinished(Activity activity) throws Exception {
        // Gives up after 100 rounds of Phone.run(100) without failing; callers check the outcome
        // themselves afterwards.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) Phone.run(100);
    }

    private static String lastAlert() {
        // Reads the message of the most recent alert dialog; if no alert was shown,
        // getLatestAlertDialog gives null and this call throws.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private AccountUDFActivity udfScreen() {
        // RESULT_RIDE_NOW is passed as the expected result, and the tests compare it with the
        // screen's result code after confirming.
        return start(AccountUDFActivity.class, new Intent()
                .putExtra(AccountUDFActivity.EXPECTED_RESULT, AccountUDFActivity.RESULT_RIDE_NOW));
    }

    /**
     * The backend's own field models, saved the first time a test replaces them so that
     * backendsFieldsAgain can restore them; it stays null in a test that never replaces them.
     */
    private UDFv2Model[] backendsFields;

    /** The account fields screen showing fields of the app's own making (JSON, the backend's ids where it is to judge them). */
    private AccountUDFActivity udfScreen(String... fields) throws Exception {
        // Saved only before the first replacement, so a second call in the same test does not save
        // the previous call's test models as the backend's.
        if (backendsFields == null) {
            backendsFields = UDFStorage.getUdfModels();
        }
        UDFv2Model[] models = new UDFv2Model[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Each model is a fixed base that is required, must be valid, is visible and not
            // read-only, with the given field text appended inside the same object.
            models[i] = new UDFv2Model(new JSONObject("{EntityType_ID: 2, Description: '', RequireValid: 1, Required: 1, "
                    + "AttributeOwner_ID: 5, Readonly: 0, Hidden: 0, Value: '', DefaultValue: '', " + fields[i] + "}"));
        }
        // The models must be in storage before the screen starts, because the screen builds its
        // fields from them.
        UDFStorage.setUdfModels(models);
        return udfScreen();
    }

    private static String field(int id, String label, String type, String rule, String options) {
        // The rule text is inserted just before ValidatorFunction, so it must end with a comma or
        // be empty; for example, field(31, "Cost Center", "textbox", "", "") leaves out
        // RegularExpression and has no options.
        return "ID: " + id + ", Label: '" + label + "', DisplayType: '" + type + "', AttributeRule: {ID: 1, Name: 'Rule', "
                + rule + " ValidatorFunction: '', Description: '', Options: [" + options + "]}";
    }

    @After
    public void backendsFieldsAgain() {
        if (backendsFields != null) {
            UDFStorage.setUdfModels(backendsFields);
        }
    }

    @Test
    public void udfTextWithoutARuleExpressionIsSentAsTyped() throws Exception {
        // Runs twice: once with an empty RegularExpression and once with the key left out; "4321"
        // must be accepted both times.
        for (String rule : new String[] {"RegularExpression: '',", ""}) { // empty, then left out
            AccountUDFActivity udf = udfScreen(field(COST_CENTER, "Cost Center", "textbox", rule, ""));
            ((EditText) udf.findViewById(COST_CENTER)).setText("4321");
            Booking.confirmFields(udf);
            assertEquals(AccountUDFActivity.RESULT_RIDE_NOW, shadowOf(udf).getResultCode());
        }
    }

    @Test
    public void udfFieldsWithNothingToChooseLetTheBookingGoOn() throws Exception {
        // A dropdown whose only option has Valid 0; with the option-less Desk dropdown and Seat
        // radio below, none of these fields has anything valid to choose.
        String noValidOption = field(32, "Trip Purpose", "dropdown", "RegularExpression: '',", "{Value: 'Personal', Display: 1, Valid: 0}");
        AccountUDFActivity udf = udfScreen(field(COST_CENTER, "Cost Center", "textbox", "RegularExpression: '/^[0-9]{4}$/',", ""),
                noValidOption, field(34, "Desk", "dropdown", "RegularExpression: '',", ""), field(35, "Seat", "radio", "RegularExpression: '',", ""));
        ((EditText) udf.findViewById(COST_CENTER)).setText("4321");
        Booking.confirmFields(udf);
        assertEquals(AccountUDFActivity.RESULT_RIDE_NOW, shadowOf(udf).getResultCode());
        // The field with no valid option must also let the booking go on when it is the only
        // field.
        udf = udfScreen(noValidOption);
        Booking.confirmFields(udf);
        assertEquals(AccountUDFActivity.RESULT_RIDE_NOW, shadowOf(udf).getResultCode());
    }

    @Test
    public void udfDefaultsAndRefusalsOfUnusualFields() throws Exception {
        AccountUDFActivity udf = udfScreen(field(32, "Trip Purpose", "dropdown", "RegularExpression: '',",
                "{Value: 'Client meeting', Display: 1, Valid: 1}, {Value: 'Airport (JFK)', Display: 1, Valid: 1}") + ", DefaultValue: 'Airport (JFK)'");
        // The DefaultValue appended after the options picks the second option in the spinner
        // instead of the first.
        assertEquals("Airport (JFK)", ((Spinner) udf.findViewById(32)).getSelectedItem());
        udf = udfScreen(field(COST_CENTER, "", "textbox", "RegularExpression: '/^[0-9]{4}$/',", "")); // not shown, so left empty
        udf.findViewById(R.id.account_button_ok).performClick();
        Phone.run(2000);
        // The hidden four-digit field left empty is refused, so the screen stays open.
        assertFalse(udf.isFinishing());
    }

    @Test
    public void udfValuesTheRulesAcceptContinueTheBooking() throws Exception {
        // With no arguments the screen shows the fields now in UDFStorage, which are the backend's
        // unless this test replaced them first.
        AccountUDFActivity udf = udfScreen();
        Phone.run(500);
        ((EditText) udf.findViewById(COST_CENTER)).setText("4321");
        Booking.confirmFields(udf);
        assertEquals(AccountUDFActivity.RESULT_RIDE_NOW, shadowOf(udf).getResultCode());
    }

    @Test
    public void udfValueTheRuleRefusesIsMarkedAndNotStored() throws Exception {
        AccountUDFActivity udf = udfScreen();
        EditText field = (EditText) udf.findViewById(COST_CENTER);
        field.setText("12ab");
        Phone.run(1000);
        // the three fields' answers come in any order: five presses, so that the refusal is not always the first
        for (int press = 0; press < 5; press++) {
            field.setBackgroundResource(R.drawable.gt_border); // the typing's own mark taken off: what follows is the refusal's
            udf.findViewById(R.id.account_button_ok).performClick();
            Phone.run(2000);
            assertFalse(udf.isFinishing());
            // Drawables are compared through their constant state, because each getDrawable call
            // gives a new instance even for the same resource.
            assertEquals(udf.getResources().getDrawable(R.drawable.ui_border_red).getConstantState(),
                    field.getBackground().getConstantState());
        }
        // Null means the backend stored no Cost Center value for the test account after any of the
        // five refused presses.
        assertNull(Reservations.udfValue(Phone.backend(), Phone.EMAIL, String.valueOf(COST_CENTER)));
    }

    private SherlockFragmentActivity promoScreen() {
        SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        // The fragment is hosted under android.R.id.content in a bare activity;
        // executePendingTransactions runs the commit at once, so its views can be found right
        // after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PromoFragment()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return host;
    }

    @Test
    public void validPromoCodeReturnsToTheCaller() throws Exception {
        SherlockFragmentActivity host = promoScreen();
        ((EditText) host.findViewById(R.id.textPromoCode)).setText("welcome10");
        host.findViewById(R.id.buttonSubmit).performClick();
        waitFinished(host);
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        // The result extra carries "17", not the typed code "welcome10".
        assertEquals("17", shadowOf(host).getResultIntent().getStringExtra("AppResources.EXTRA_PROMO_CODE"));
    }

    @Test
    public void emptyPromoCodeIsRefused() throws Exception {
        SherlockFragmentActivity host = promoScreen();
        host.findViewById(R.id.buttonSubmit).performClick();
        // The refusal is checked with no waiting in between, so the empty code must raise the
        // alert within the click itself.
        assertEquals("Empty promo code!", lastAlert());
        assertFalse(host.isFinishing());
    }

    private AirlineInformationActivity airlineScreen(Calendar pickup) {
        return start(AirlineInformationActivity.class, new Intent()
                .putExtra(AirlineInformationActivity.PICKUP_TIME, pickup.getTime()));
    }

    @Test
    public void airlineSearchListsTheBackendsAirlines() throws Exception {
        Calendar pickup = Calendar.getInstance();
        // Putting the pickup one day ahead makes today's date earlier than the pickup.
        pickup.add(Calendar.DAY_OF_MONTH, 1);
        AirlineInformationActivity screen = airlineScreen(pickup);
        assertEquals(1, Booking.airline(screen, "delta", "DL 401"));
        screen.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Delta Air Lines", AirlineInformationActivity.getAirportModel().get(AirlineInformationActivity.KEY_AIRLINE));
    }

    @Test
    public void flightDateBeforeThePickupIsRefused() throws Exception {
        Calendar pickup = Calendar.getInstance();
        pickup.add(Calendar.DAY_OF_MONTH, 1);
        AirlineInformationActivity screen = airlineScreen(pickup);
        // The flight time is read before the refused change so that it can be shown unchanged
        // afterwards.
        String flightTime = (String) AirlineInformationActivity.getAirportModel().get(AirlineInformationActivity.KEY_FLIGHT_TIME);
        screen.findViewById(R.id.edit_date_control).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        picker.getDatePicker().updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid date", lastAlert());
        assertEquals(flightTime, AirlineInformationActivity.getAirportModel().get(AirlineInformationActivity.KEY_FLIGHT_TIME));
    }

    @Test
    public void flightTimeBeforeALaterDayPickupIsRefused() throws Exception {
        Calendar pickup = Calendar.getInstance();
        pickup.add(Calendar.DAY_OF_MONTH, 1);
        // A pickup at 10:00 tomorrow, so a 9:00 flight time falls an hour before it.
        pickup.set(Calendar.HOUR_OF_DAY, 10);
        AirlineInformationActivity screen = airlineScreen(pickup);
        String flightTime = (String) AirlineInformationActivity.getAirportModel().get(AirlineInformationActivity.KEY_FLIGHT_TIME);
        screen.findViewById(R.id.edit_time_control).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike the date check, this test lets the time's alert arrive after a short Phone.run.
        Phone.run(200);
        assertEquals("Invalid time", lastAlert());
        assertEquals(flightTime, AirlineInformationActivity.getAirportModel().get(AirlineInformationActivity.KEY_FLIGHT_TIME));
    }

    @Test
    public void airlineSuggestionsFollowTheTyping() throws Exception {
        Calendar pickup = Calendar.getInstance();
        pickup.add(Calendar.DAY_OF_MONTH, 1);
        // Typing "air" and then "air c" must narrow the first suggestion to "Air Canada".
        assertEquals("Air Canada", Booking.firstAirlineFiltered(airlineScreen(pickup), "air", "air c"));
    }

    private static Address place(double lat, double lng) {
        Address a = new Address(Locale.US);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    @Test
    public void fareEstimateShowsTheBackendsPrice() throws Exception {
        ConsumerSession.mSelectedPickUpPointModel = null;
        ConsumerSession.setmPickupLocation(place(40.641311, -73.778139), "addressActivity1"); // JFK
        ConsumerSession.mDestinationLocation = place(40.748441, -73.985664); // Empire State Building
        FareEstimateActivity fare = start(FareEstimateActivity.class, new Intent()
                .putExtra("AppResources.EXTRA_CALENDAR", Calendar.getInstance()));
        View shown = fare.findViewById(R.id.fare_estimate_layout);
        // Waits up to 100 rounds of 100 ms for the estimate layout to become visible before
        // reading the table.
        for (int i = 0; i < 100 && shown.getVisibility() != View.VISIBLE; i++) Phone.run(100);
        TableLayout table = (TableLayout) fare.findViewById(R.id.prices_layout);
        Map<String, Double> lines = new LinkedHashMap<String, Double>();
        double sum = 0;
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Dollar signs and commas are stripped before parsing, so "$1,234.50" becomes 1234.5.
            double amount = Double.parseDouble(((TextView) row.findViewById(R.id.row_price)).getText().toString().replaceAll("[$,]", ""));
            lines.put(((TextView) row.findViewById(R.id.row_name)).getText().toString(), amount);
            sum += amount;
        }
        // The keys keep the table's row order because the map is a LinkedHashMap.
        assertEquals("[Base Fare, Distance Charge, Time Charge, Estimated Total]", lines.keySet().toString());
        // The sum includes the total itself, so the sum minus the total must equal the total:
        // lines of 2.50, 30.00 and 12.00 with a total of 44.50 give 89.00 − 44.50 = 44.50, within
        // a cent of rounding.
        assertEquals(sum - lines.get("Estimated Total"), lines.get("Estimated Total"), 0.011);
        assertTrue(((TextView) fare.findViewById(R.id.disclaimer)).getText().toString().startsWith("Disclaimer: the fare is an estimate"));
    }
}
