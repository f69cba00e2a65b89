/*
 * Collects the remaining reservation details and submits them. onCreate reads the pickup time and
 * comments from the intent, decides ride now versus ride later from CreateReservationType, clears
 * the static lockout and wires each row to another screen. Those screens write their choices into
 * ConsumerSession, and showChoices rereads the destination, payment and promo from there in
 * onResume and after every activity result. requestRide holds requestRideLockout while
 * createReservation runs. Success clears the promo and airport fields and finishes with the ride
 * result code; failure releases the lockout and shows an alert.
 */
package com.mivetix.iride.activities;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mivetix.iride.R;
import com.mivetix.iride.fragments.PromoFragment;
import com.mivetix.iride.fragments.RefreshablePaymentMethodsFragment;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.model.CreateReservationType;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.runtime.PaymentType;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The last booking step: shows the pickup and its time, lets the rider set the drop-off, the
 * payment type, a promo code and see the fare estimate, then sends the reservation. It returns 5
 * (ride now) or 10 (ride later) to NewRideFragment once the server has taken the ride.
 */
public class DestinationActivity extends SherlockFragmentActivity {

    /** Set while a reservation request is on its way, so a second tap does not book twice. */
    public static boolean requestRideLockout = false;

    /**
     * RESULT_RIDE_NOW is set when the booking was for now, RESULT_RIDE_LATER otherwise.
     */
    public static final int RESULT_RIDE_NOW = 5;
    public static final int RESULT_RIDE_LATER = 10;

    /**
     * Request codes for onActivityResult; only a REQUEST_PROMO result carries data that is read.
     */
    private static final int REQUEST_DESTINATION = 1;
    private static final int REQUEST_PROMO = 2;
    /**
     * The server format uses 24-hour time, so a 2:05 PM pickup gives the time part "14:05:00".
     * Locale.US keeps digits and names the same on every device locale.
     */
    private static final SimpleDateFormat SERVER_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Screen format for a ride later, which shows a 2:05 PM pickup as "2:05 PM" after the weekday,
     * month and day.
     */
    private static final SimpleDateFormat SHOWN_TIME = new SimpleDateFormat("EEE, MMM d, h:mm a", Locale.US);

    /**
     * Pickup time for a ride later; for ride now the request uses the time of the tap instead.
     */
    private Calendar mPickupTime;
    private String mComments;
    private boolean mRideNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination);

        View header = getLayoutInflater().inflate(R.layout.back_header, null);
        ((ImageButton) header.findViewById(R.id.btn_list)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        FormHelper.setFormHeader(getSupportActionBar(), header);

        // A missing calendar extra falls back to the current time.
        mPickupTime = (Calendar) getIntent().getSerializableExtra("AppResources.EXTRA_CALENDAR");
        if (mPickupTime == null) {
            mPickupTime = Calendar.getInstance();
        }
        // May be null; requestRide sends an empty string in that case.
        mComments = getIntent().getStringExtra("AppResources.EXTRA_COMMENTS");
        // Any intention other than RIDE_LATER counts as ride now.
        mRideNow = CreateReservationType.getIntention() != CreateReservationType.ResIntention.RIDE_LATER;
        // The lockout is static, so it is reset here; a lockout left set by an earlier instance
        // would otherwise block every request.
        requestRideLockout = false;

        Address pickup = ConsumerSession.getmPickupLocation();
        ((TextView) findViewById(R.id.textPickupAddress)).setText(pickup == null ? "" : MapHelper.formatAddress(pickup));
        ((TextView) findViewById(R.id.textDate)).setText(mRideNow ? getString(R.string.ride_now_button_text)
                : SHOWN_TIME.format(mPickupTime.getTime()));

        findViewById(R.id.layout_destination_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DestinationActivity.this, AddressActivity.class);
                // Without the currentride extra, AddressActivity stores the drop-off in
                // ConsumerSession and returns, and onActivityResult then redraws it.
                intent.putExtra("destination", true);
                Address pickup = ConsumerSession.getmPickupLocation();
                // With no pickup the extras are left out, and the search centers on MapHelper's
                // default point.
                if (pickup != null) {
                    intent.putExtra("latitude", pickup.getLatitude());
                    intent.putExtra("longitude", pickup.getLongitude());
                }
                startActivityForResult(intent, REQUEST_DESTINATION);
            }
        });
        findViewById(R.id.buttonClearDestination).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing writes null to the session and redraws at once, since no other screen
                // is involved.
                ConsumerSession.mDestinationLocation = null;
                showChoices();
            }
        });
        findViewById(R.id.layout_payment_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a result: the payment list changes the default payment type
                // itself, and onResume redraws it.
                startActivity(new Intent(DestinationActivity.this, Choice.class));
            }
        });
        findViewById(R.id.layoutPromo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With PROMO the Choice screen shows the promo form and returns the code to
                // onActivityResult.
                startActivityForResult(new Intent(DestinationActivity.this, Choice.class).putExtra(Choice.PROMO, true),
                        REQUEST_PROMO);
            }
        });
        findViewById(R.id.buttonClearPromo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsumerSession.mPromoCode = null;
                ConsumerSession.mPromoMessage = null;
                showChoices();
            }
        });
        findViewById(R.id.layoutEstimate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fare estimate needs a drop-off; without one an alert is shown and nothing
                // starts.
                if (ConsumerSession.mDestinationLocation == null) {
                    FormHelper.alert(DestinationActivity.this, R.string.destination_required, R.string.destination_required_message);
                    return;
                }
                // The stored pickup time goes along unchanged, even for ride now.
                startActivity(new Intent(DestinationActivity.this, FareEstimateActivity.class)
                        .putExtra("AppResources.EXTRA_CALENDAR", mPickupTime));
            }
        });
        findViewById(R.id.buttonRequestRide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRide();
            }
        });

        // Fonts are applied after all views are set up, over the whole window's view tree.
        Utils.setFontForAllView((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is redrawn on every resume, which covers returning from Choice and
        // FareEstimateActivity.
        showChoices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful promo result with data changes the promo; any other result, including
        // the destination pick, just redraws.
        if (requestCode == REQUEST_PROMO && resultCode == RESULT_OK && data != null) {
            ConsumerSession.mPromoCode = data.getStringExtra("AppResources.EXTRA_PROMO_CODE");
            ConsumerSession.mPromoMessage = data.getStringExtra("AppResources.EXTRA_PROMO_MESSAGE");
        }
        showChoices();
    }

    private void showChoices() {
        Address destination = ConsumerSession.mDestinationLocation;
        ((TextView) findViewById(R.id.textDestinationAddress)).setText(destination == null ? "" : MapHelper.formatAddress(destination));
        // The payment line is the default payment type's name, with the default card's number
        // appended after a space when a card exists.
        PaymentType.PaymentTypeEntity payment = PaymentType.getDefaultPaymentType();
        String paymentText = payment == null ? "" : payment.getName();
        if (ConsumerSession.getDefaultCreditCardModel() != null) {
            paymentText += " " + ConsumerSession.getDefaultCreditCardModel().getCardNumber();
        }
        ((TextView) findViewById(R.id.text_payment_type)).setText(paymentText);
        ((TextView) findViewById(R.id.textPromoCode)).setText(ConsumerSession.mPromoMessage);
    }

    private void requestRide() {
        // A second tap while a request is pending returns here without sending.
        if (requestRideLockout) {
            return;
        }
        Address pickup = ConsumerSession.getmPickupLocation();
        // The lockout is set before the call, so taps during the request are ignored.
        requestRideLockout = true;
        ProgressService.showProgress(this, R.string.please_wait, false);
        // Ride now takes the moment of the tap; ride later formats the chosen pickup time.
        String time = SERVER_TIME.format((mRideNow ? Calendar.getInstance() : mPickupTime).getTime());
        // A null comment is sent as an empty string.
        TransportationJsonClientUsage.createReservation(this, pickup, ConsumerSession.mDestinationLocation, time,
                mComments == null ? "" : mComments, "1", "0", ConsumerSession.getDefaultCreditCardID(),
                ConsumerSession.mPromoCode, null, new TransportationJsonResponseHandler.TransportationCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        ProgressService.dismissProgress("DestinationActivity reservation");
                        // A reply without ConfirmationNumber gives null.
                        String confirmation = response.optString("ConfirmationNumber", null);
                        // Only a ride now records the confirmation number as the active ride.
                        if (mRideNow) {
                            ConsumerSession.setConfirmationNumber(confirmation);
                            Global.activeConfNum = confirmation;
                        }
                        // The promo and every airline field are emptied, so the next booking
                        // starts without them.
                        ConsumerSession.mPromoCode = null;
                        ConsumerSession.mPromoMessage = null;
                        for (String key : AirlineInformationActivity.getAirportModel().getKeys()) {
                            AirlineInformationActivity.getAirportModel().set(key, "");
                        }
                        // The lockout stays set after success; the next onCreate clears it.
                        setResult(mRideNow ? RESULT_RIDE_NOW : RESULT_RIDE_LATER);
                        finish();
                    }

                    @Override
                    public void onFailure(String content) {
                        ProgressService.dismissProgress("DestinationActivity reservation");
                        // Releasing the lockout lets the rider try again after reading the alert.
                        requestRideLockout = false;
                        FormHelper.alert(DestinationActivity.this, content);
                    }
                });
    }

    /**
     * Hosts the read-only payment list (a tap makes the payment type the default and closes it) or,
     * with the extra PROMO, the promo code form, which returns the code it validated.
     */
    public static class Choice extends SherlockFragmentActivity {

        /**
         * Boolean intent extra that chooses the promo form over the payment list.
         */
        public static final String PROMO = "DestinationActivity.PROMO";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.content_frame);
            // On recreation the fragment manager restores the fragment, so adding it again would
            // show two.
            if (savedInstanceState == null) {
                Fragment fragment;
                if (getIntent().getBooleanExtra(PROMO, false)) {
                    fragment = new PromoFragment();
                } else {
                    RefreshablePaymentMethodsFragment payments = new RefreshablePaymentMethodsFragment();
                    payments.readOnly();
                    fragment = payments;
                }
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
            }
        }
    }
}
