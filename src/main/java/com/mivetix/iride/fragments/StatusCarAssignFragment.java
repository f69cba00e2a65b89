/*
 * Status page for a ride with an assigned car: it shows the confirmation number, car and driver,
 * and passes the cancel button to the owning StatusFragment.
 */
package com.mivetix.iride.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivetix.iride.R;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.model.IRideDriver;
import com.mivetix.iride.model.IRideRide;
import com.mivetix.iride.model.Ride;

@Deprecated
public class StatusCarAssignFragment extends RideStatusFragment {

    private TextView mTextConfirmationNumber;
    private TextView mTextCarNumber;
    private TextView mTextDriverName;
    /**
     * Must be set through setStatusFragment before the cancel button is pressed, or the click
     * throws a NullPointerException.
     */
    private StatusFragment mStatusFragment;

    @Override
    public View getFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_status_car_assign, null);
        mTextConfirmationNumber = (TextView) rootView.findViewById(R.id.confirmationNumber);
        mTextCarNumber = (TextView) rootView.findViewById(R.id.carNumber);
        mTextDriverName = (TextView) rootView.findViewById(R.id.textDriverName);

        Button btnCancel = (Button) rootView.findViewById(R.id.buttonCancelRide);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStatusFragment.cancelRide();
            }
        });
        Utils.setFontForAllView((ViewGroup) rootView);

        return rootView;
    }


    /**
     * Writes to the TextViews, so the view must already be built, for example by routing the call
     * through postAction. It also replaces Global.currentRide with a Ride for this confirmation
     * number.
     */
    @Override
    public void updateStatus(IRideRide iRideRide) {

        mTextConfirmationNumber.setText(iRideRide.getConfirmationNumber());
        Global.currentRide = new Ride(iRideRide.getConfirmationNumber());
        IRideDriver driver = iRideRide.getDriver();
        if (driver != null) {
            // The company is shown only when it is not null, not the text "null" and not empty.
            // For example, company "North" and car "12" show "North 12"; otherwise only "12" is
            // shown.
            if (driver.getServicingCompany() != null &&
                    !driver.getServicingCompany().matches("null") && !driver.getServicingCompany().matches("")) {
                mTextCarNumber.setText(driver.getServicingCompany() + " " + driver.getCarNumber());
            } else {
                mTextCarNumber.setText(driver.getCarNumber());
            }
            mTextDriverName.setText(driver.getFirstName() + " " + driver.getLastName());
        }
    }

    public StatusFragment getStatusFragment() {
        return mStatusFragment;
    }

    public void setStatusFragment(StatusFragment statusFragment) {
        mStatusFragment = statusFragment;
    }
}
