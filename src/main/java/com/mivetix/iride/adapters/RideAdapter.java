/*
 * Turns each Ride into a history row showing the pickup time, status, confirmation number and
 * pickup and destination addresses. getView reformats the server's pickup timestamp for display
 * and falls back to the raw text when it cannot be parsed. The status can be relabelled through
 * AssemblyConfig, the confirmation number falls back to the affiliate's number, and missing
 * addresses get placeholder text. Only the first row keeps its top divider, and fonts are applied
 * to each row.
 */
package com.mivetix.iride.adapters;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivetix.iride.R;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.model.Ride;
import com.mivetix.iride.res.AssemblyConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RideAdapter extends ArrayAdapter<Ride> {

    private static final int ADDRESS_LINE_INDEX = 0;

    private static final String TBD = "TBD";

    /**
     * Times are parsed in the server's 24-hour form and shown in 12-hour form with AM/PM, so
     * 14:30:00 is displayed as 02:30 PM.
     */
    private static final DateFormat SERVER_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat SHOWN_TIME_FORMAT = new SimpleDateFormat("MMM dd, yyyy hh:mm a");

    private LayoutInflater mLayoutInflater;

    private ArrayList<Ride> mItems;

    public RideAdapter(Context context, ArrayList<Ride> items) {
        super(context, 0, items);
        this.mItems = items;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Ride ride = mItems.get(position);
        // A new row is inflated on every call; convertView is not reused.
        View view = mLayoutInflater.inflate(R.layout.row_ride, null);

        TextView textDate = (TextView) view.findViewById(R.id.textDate);
        String pickupTime = ride.getPickupTime();
        try {
            Date date = SERVER_TIME_FORMAT.parse(pickupTime);
            pickupTime = SHOWN_TIME_FORMAT.format(date);
        } catch (Exception exception) {
            // Do nothing
        }
        textDate.setText(pickupTime);

        TextView textStatus = (TextView) view.findViewById(R.id.textStatus);
        String status = ride.getStatus();

        // When the switch is on, an exact "Brokered" status is shown as the reserved string; any
        // other status is shown unchanged.
        if (AssemblyConfig.switchBrokeredReserved(getContext()) && status.matches("Brokered")) {
            textStatus.setText(getContext().getString(R.string.reserved));
        } else {
            textStatus.setText(status);
        }


        TextView textConfirmation = (TextView) view.findViewById(R.id.textConfirmation);
        String confirmationToShow = ride.getConfirmationNumberToShow();
        // If Utils.notNullNotEmpty rejects the number to show, the affiliate's confirmation number
        // is used instead.
        if (!Utils.notNullNotEmpty(confirmationToShow)) {
            confirmationToShow = ride.getAffiliateConfirmationNumber();
        }

        textConfirmation.setText(confirmationToShow);

        TextView textPickupAddress = (TextView) view.findViewById(R.id.textPickupAddress);
        Address pickupAddress = ride.getPickupLocation();
        String pickupAddressText = "";
        if (pickupAddress != null) {
            pickupAddressText = MapHelper.formatAddress(pickupAddress);
        } else {
            // A missing pickup location shows the literal text "null".
            pickupAddressText = "null";
        }
        textPickupAddress.setText(pickupAddressText);

        TextView textDestinationAddress = (TextView) view.findViewById(R.id.textDestinationAddress);
        Address destinationAddress = ride.getDestinationLocation();
        // A missing destination shows TBD.
        String destinationAddressText = TBD;
        if (destinationAddress != null) {
            destinationAddressText = MapHelper.formatAddress(destinationAddress);
        }

        // A formatted destination that is exactly "null" is shown blank instead.
        textDestinationAddress.setText(destinationAddressText.matches("null") ? "" : destinationAddressText);

        if (position != 0) {
            LinearLayout topDivider = (LinearLayout) view.findViewById(R.id.top_divider);
            topDivider.setVisibility(LinearLayout.GONE);
        }

        Utils.setFontForAllView((ViewGroup) view);

        return view;
    }

}
