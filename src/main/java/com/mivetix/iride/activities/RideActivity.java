/*
 * Shows one ride taken from the intent extras and runs the actions allowed on it. onCreate reads
 * the ride and the upcoming flag, fills the text views through showRide, and wires each button.
 * The invoice and cancel actions each show a progress dialog and call the server. Both outcomes of
 * each call close the dialog before showing results or an error. Requesting a ride again puts the
 * ride in Global.rideToRerequest and finishes with a result code. The static rerequest later opens
 * a new booking fragment and replays that code into it.
 */
package com.mivetix.iride.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.mivetix.iride.R;
import com.mivetix.iride.fragments.NewRideFragment;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.UniversalModel;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.model.Ride;
import com.mivetix.iride.res.AssemblyConfig;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ride from the ride lists: its details, and its charges behind the invoice button. An upcoming
 * ride (EXTRA_UPCOMING_BOOL) can be changed or cancelled; a past ride can be requested again, which
 * returns 1701 (now) or 1702 (later) to the past rides list.
 */
public class RideActivity extends SherlockActivity {

    /**
     * These codes serve three roles: the activity result, and both the request code and the result
     * code handed to NewRideFragment.onActivityResult.
     */
    public static final int RIDE_NOW_AGAIN = 1701;
    public static final int RIDE_LATER_AGAIN = 1702;
    /** How many times (250 ms apart) a ride now repeated waits for the new map's nearby cars. */
    private static final int CAR_WAITS = 20;

    /**
     * The ride on screen, read by every action and changed in place by the update callback so
     * showRide can redraw it.
     */
    private Ride mRide;

    /**
     * Shows a new NewRideFragment in the home screen and starts its repeat flow (1701 or 1702) at
     * Global.rideToRerequest's pickup, once the fragment is in place and, for ride now, has found
     * its nearby cars (or has waited CAR_WAITS times for them).
     */
    public static void rerequest(FragmentActivity activity, final int requestCode) {
        // Only HomeActivity has switchContent, so for any other activity nothing happens.
        if (!(activity instanceof HomeActivity)) {
            return;
        }
        final NewRideFragment fragment = new NewRideFragment();
        ((HomeActivity) activity).switchContent(fragment);
        // The check runs in a later main-thread message rather than at once, which gives the
        // fragment switch a chance to add the fragment first.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            // This counter belongs to this one runnable, so each rerequest call gets its own full
            // set of waits.
            private int mWaits = CAR_WAITS;

            @Override
            public void run() {
                // A fragment that is not added stops the flow for good; this path posts no retry.
                if (!fragment.isAdded()) {
                    return;
                }
                // The decrement happens only while ride now has no cars yet. Values 20 down to 1
                // pass, so there are at most 20 retries of 250 ms, about 5 s, before it goes on
                // anyway. Ride later never waits.
                if (requestCode == RIDE_NOW_AGAIN && !fragment.hasNearbyCars() && mWaits-- > 0) {
                    handler.postDelayed(this, 250);
                    return;
                }
                // A pickup point picked on the map would replace the old pickup's place.
                ConsumerSession.setSelectedPickUpPointModel(null);
                // The same code goes in as both request and result code, with no data intent.
                fragment.onActivityResult(requestCode, requestCode, null);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The header is inflated with no parent; its list button just closes this screen.
        View header = getLayoutInflater().inflate(R.layout.back_header, null);
        header.findViewById(R.id.btn_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        header.findViewById(R.id.layoutButton).setVisibility(View.GONE);

        setContentView(R.layout.activity_ride);

        // The extras are read by these literal key strings, so the sender must use exactly the
        // same ones.
        mRide = Ride.fromSerializable(getIntent().getSerializableExtra("AppResources.EXTRA_RIDE"));
        // Without the flag the ride counts as past, which shows the request-again button and hides
        // change and cancel.
        boolean upcoming = getIntent().getBooleanExtra("AppResources.EXTRA_UPCOMING_BOOL", false);
        // This needs setContentView to have run already, because showRide looks its views up by
        // id.
        showRide();

        View invoice = findViewById(R.id.button_price);
        invoice.setVisibility(AssemblyConfig.showInvoiceButton(this) ? View.VISIBLE : View.GONE);
        invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCharges();
            }
        });

        View update = findViewById(R.id.buttonUpdate);
        update.setVisibility(upcoming ? View.VISIBLE : View.GONE);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateRideActivity.show(RideActivity.this, mRide, new UpdateRideActivity.UpdateCallback() {
                    @Override
                    public void onUpdateChanged(UniversalModel updatedRide, JSONObject response) {
                        // The flight fields are copied only when the update carries an airline. An
                        // update without one keeps the ride's old flight details.
                        mRide.setPickupTime((String) updatedRide.get(UpdateRideActivity.KEY_PICKUP_TIME));
                        if (updatedRide.get(UpdateRideActivity.KEY_AIRLINE) != null) {
                            mRide.setmAirline((String) updatedRide.get(UpdateRideActivity.KEY_AIRLINE));
                            mRide.setmFlightNumber((String) updatedRide.get(UpdateRideActivity.KEY_FLIGHT_NUMBER));
                            mRide.setmFlightTime((String) updatedRide.get(UpdateRideActivity.KEY_FLIGHT_TIME));
                            mRide.setmTerminal((String) updatedRide.get(UpdateRideActivity.KEY_TERMINAL));
                        }
                        showRide();
                    }
                });
            }
        });

        View cancel = findViewById(R.id.buttonCancelRide);
        cancel.setVisibility(upcoming ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRide();
            }
        });

        View rerequest = findViewById(R.id.buttonRerequestRide);
        rerequest.setVisibility(upcoming ? View.GONE : View.VISIBLE);
        rerequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askNowOrLater();
            }
        });

        // The header goes into the action bar in place of the title and home icon.
        FormHelper.setFormHeader(getSupportActionBar(), header);
        Utils.setFontForAllView((ViewGroup) getWindow().getDecorView());
    }

    private void showRide() {
        // The display confirmation number wins; when it is null or empty the affiliate number is
        // shown instead.
        setText(R.id.textConfirmation, Utils.notNullNotEmpty(mRide.getConfirmationNumberToShow())
                ? mRide.getConfirmationNumberToShow() : mRide.getAffiliateConfirmationNumber());
        setText(R.id.textStatus, mRide.getStatus());
        setText(R.id.textDate, mRide.getPickupTime());
        setText(R.id.textPickupAddress, mRide.getPickupLocation() == null ? ""
                : MapHelper.formatAddress(mRide.getPickupLocation()));
        // A missing destination reads "TBD". A missing pickup or car leaves its field blank.
        setText(R.id.textDestinationAddress, mRide.getDestinationLocation() == null ? "TBD"
                : MapHelper.formatAddress(mRide.getDestinationLocation()));
        setText(R.id.textCarNumber, mRide.getCar() == null ? "" : mRide.getCar().getCarNumber());
        setText(R.id.textPrice, Utils.formatPrice(mRide.getPrice()));

        // The airline section is shown only when an airline is set, but its texts are filled
        // either way. For example, flight "AA12" at "14:05" shows as "AA12 14:05".
        boolean airport = Utils.notNullNotEmpty(mRide.getAirline());
        findViewById(R.id.airlineLayout).setVisibility(airport ? View.VISIBLE : View.GONE);
        setText(R.id.textAirLine, mRide.getAirline());
        setText(R.id.textFlightNumber, mRide.getFlightNumber() + " " + mRide.getFlightTime());
    }

    /**
     * Every id passed here must name a TextView, since the view is cast without a check.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /** GET charges/<job>: one line per charge above zero, then the tips and the total. */
    private void loadCharges() {
        // Both callbacks close this progress dialog, each with its own tag.
        ProgressService.showProgress(this, R.string.please_wait, false);
        TransportationJsonClientUsage.getCharges(this, mRide.getConfirmationNumber(),
                new TransportationJsonResponseHandler.TransportationCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                ProgressService.dismissProgress("RideCharges1");
                LinearLayout layout = (LinearLayout) findViewById(R.id.priceLayout);
                // Clearing first means pressing the button again replaces the lines instead of
                // adding a second set.
                layout.removeAllViews();
                JSONArray charges = data.optJSONArray("Charges");
                // A response without a "Charges" array skips the loop and still shows tips and
                // total.
                for (int i = 0; charges != null && i < charges.length(); i++) {
                    JSONObject charge = charges.optJSONObject(i);
                    // A missing Amount gives NaN from optDouble, which fails this test just as
                    // zero and negative amounts do. The regex only splits at a
                    // lowercase-to-uppercase boundary, so "FuelSurcharge" becomes "Fuel Surcharge"
                    // but "GPS" stays as it is.
                    if (charge != null && charge.optDouble("Amount") > 0) {
                        // "BaseFare" is shown as "Base Fare"
                        addCharge(layout, charge.optString("ChargeName").replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2"),
                                charge.optDouble("Amount"));
                    }
                }
                // Unlike the charges, tips and total are always listed and fall back to 0 when
                // absent.
                addCharge(layout, "Tips", data.optDouble("Tips", 0));
                addCharge(layout, "Total", data.optDouble("Total", 0));
                // The layout becomes visible only after a successful load.
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(String message) {
                ProgressService.dismissProgress("RideCharges2");
                // On failure the server message is shown, and any lines from an earlier load stay
                // in place.
                FormHelper.alert(RideActivity.this, message);
            }
        });
    }

    /**
     * Each line reads "name: price", with the amount formatted by Utils.formatPrice.
     */
    private void addCharge(LinearLayout layout, String name, double amount) {
        TextView line = new TextView(this);
        line.setText(name + ": " + Utils.formatPrice(amount));
        line.setTextColor(getResources().getColor(R.color.gt_primary_text_color));
        layout.addView(line);
    }

    private void cancelRide() {
        // The request is sent only after the user confirms; No just closes the dialog.
        FormHelper.confirmationAlert(this, R.string.cancel_ride, R.string.are_you_sure_want_to_cancel_ride,
                new Runnable() {
            @Override
            public void run() {
                ProgressService.showProgress(RideActivity.this, R.string.please_wait, false);
                TransportationJsonClientUsage.cancelReservation(RideActivity.this, mRide.getConfirmationNumber(),
                        new TransportationJsonResponseHandler.TransportationCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        ProgressService.dismissProgress("RideCancel1");
                        // Because this alert has an OK action it cannot be dismissed any other
                        // way, so the screen closes only after OK.
                        FormHelper.alert(RideActivity.this, getString(R.string.success),
                                getString(R.string.ride_has_been_cancelled), new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        // On failure the screen stays open so the user can try again.
                        ProgressService.dismissProgress("RideCancel2");
                        FormHelper.alert(RideActivity.this, message);
                    }
                });
            }
        });
    }

    /** The ride is repeated now or later from its old pickup; the list hands it to NewRideFragment. */
    private void askNowOrLater() {
        // The positive button means now and the negative means later. Closing the dialog any other
        // way does nothing.
        new AlertDialog.Builder(this)
                .setTitle(R.string.rerequest_ride)
                .setPositiveButton(R.string.ride_now_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestAgain(RIDE_NOW_AGAIN);
                    }
                })
                .setNegativeButton(R.string.ride_later_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestAgain(RIDE_LATER_AGAIN);
                    }
                })
                .show();
    }

    private void requestAgain(int code) {
        // The ride travels through this static field, not the result intent. It has to be set
        // before finish so the list can read it when the result arrives.
        Global.rideToRerequest = mRide;
        setResult(code);
        finish();
    }
}
