/*
 * Shows a newly requested ride: a status message, the affiliate confirmation number, the pickup
 * and destination addresses, and a cancel button. Cancelling is handled by the owning
 * StatusFragment. getFragmentView binds the views, and updateStatus, which must run after it,
 * fills them from the ride. updateStatus also stores a Ride built from the confirmation number in
 * Global.currentRide.
 */
package com.mivetix.iride.fragments;

import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivetix.iride.R;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.model.IRideRide;
import com.mivetix.iride.model.Ride;

@Deprecated
public class StatusNewFragment extends RideStatusFragment {
    private final static String TAG = "Status New Fragment";

    private TextView mTextToAddress;
    private LinearLayout layoutPickupAddress;
    private TextView mTextFromAddress;
    private LinearLayout layoutDestinationAddress;

    /**
     * String resource ids for the status line. updateStatus shows the one at mIndex, so mIndex
     * must stay between 0 and 5 or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static final int[] MESSAGES =
            new int[]{R.string.please_wait_while_we_find_you_a_vehicle,
                    R.string.finding_available_car,
                    R.string.dispatching_job,
                    R.string.awaiting_driver_acknowledgment,
                    R.string.still_awaiting_driver_acknowledgment,
                    R.string.reassigning_job_to_next_available_driver};

    private int mIndex;

    private StatusFragment mStatusFragment;

    private TextView mTextStatus;

    private TextView mTextConfirmationNumber;

    public StatusFragment getStatusFragment() {
        return mStatusFragment;
    }

    public void setStatusFragment(StatusFragment statusFragment) {
        this.mStatusFragment = statusFragment;
    }

    @Override
    public View getFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView;
        mView = inflater.inflate(R.layout.fragment_status_new, null);

        mTextToAddress = (TextView) mView.findViewById(R.id.destinationAddress);
        layoutPickupAddress = (LinearLayout) mView.findViewById(R.id.layout_pickup_address);
        mTextFromAddress = (TextView) mView.findViewById(R.id.toAddress);
        layoutDestinationAddress = (LinearLayout) mView.findViewById(R.id.layout_destination_address);
        mTextStatus = (TextView) mView.findViewById(R.id.labelConfirming);

        mTextConfirmationNumber = (TextView) mView.findViewById(R.id.textConfirmationNumber);

        Button btnCancel = (Button) mView.findViewById(R.id.buttonCancelRide);

        // Cancelling is handed to the owning StatusFragment, so setStatusFragment must be called
        // before the button can be pressed.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mStatusFragment.cancelRide();
            }
        });


        Utils.setFontForAllView((ViewGroup) mView);

        return (mView);
    }

    @Override
    public void updateStatus(final IRideRide currentRide) {
        mTextStatus.setText(MESSAGES[mIndex]);
        Global.currentRide = new Ride();
        // The same confirmation number is shown to the user and used to build the Ride kept in
        // Global.currentRide.
        String confirmationNumber = currentRide.getAffiliateConfirmationNumber();
        mTextConfirmationNumber.setText(confirmationNumber);
        Global.currentRide = new Ride(confirmationNumber);

        Address pickupAddress = currentRide.getPickupLocation();
        String sPickupAddress = null;
        // A missing pickup hides the whole row. No branch sets it back to VISIBLE, so a row once
        // hidden stays hidden for this view.
        if(pickupAddress != null) {
            sPickupAddress = MapHelper.formatAddress(pickupAddress);
            mTextFromAddress.setText(sPickupAddress);
        } else {
            layoutPickupAddress.setVisibility(View.GONE);
        }

        Address destAddress = currentRide.getDestinationLocation();
        String sDestAddress = null;
        // The destination is handled like the pickup: it is formatted by MapHelper when present,
        // and its row is hidden when absent.
        if(destAddress != null) {
            sDestAddress = MapHelper.formatAddress(destAddress);
            mTextToAddress.setText(sDestAddress);
        } else {
            layoutDestinationAddress.setVisibility(View.GONE);
        }

    }


}
