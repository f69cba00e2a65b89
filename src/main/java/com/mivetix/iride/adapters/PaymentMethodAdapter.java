/*
 * Builds the list rows for a payment screen from a mixed list of Item objects. A CreditCardModel
 * gets a card row with its image and number; every other item is treated as a PaymentTypeModel and
 * shows its type name. Only the first row keeps its top divider, and fonts are applied to the
 * whole row after it is built.
 */
package com.mivetix.iride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivetix.iride.R;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.interfaces.Item;
import com.mivetix.iride.model.CreditCardModel;
import com.mivetix.iride.model.PaymentTypeModel;
import com.mivetix.iride.runtime.PaymentType;

import java.util.ArrayList;

public class PaymentMethodAdapter extends ArrayAdapter<Item> {

    private LayoutInflater mLayoutInflater;
    private ArrayList<Item> mItems;
    /**
     * When true, card rows hide their arrow so they do not look selectable.
     */
    private boolean mReadOnly;


    public PaymentMethodAdapter(Context context, ArrayList<Item> items, boolean readOnly) {
        super(context, 0, items);
        this.mItems = items;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mReadOnly = readOnly;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = mItems.get(position);
        View view;

        if (item instanceof CreditCardModel) {
            CreditCardModel creditCard = (CreditCardModel) item;

            // Each call inflates a new row and ignores convertView.
            view = mLayoutInflater.inflate(R.layout.row_cards, null);

            ImageView cardTypeImage = (ImageView) view.findViewById(R.id.cardImage);
            cardTypeImage.setImageResource(creditCard.getCardImageID());

            TextView cardNumber = (TextView) view.findViewById(R.id.cardNumber);
            cardNumber.setText(creditCard.getCardNumber());

            if (mReadOnly) {
                // hide the arrow
                ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
                arrow.setVisibility(LinearLayout.GONE);
            }
        } else {
            // Any item that is not a card must be a PaymentTypeModel, or this cast throws
            // ClassCastException.
            PaymentTypeModel paymentTypeModel = (PaymentTypeModel) item;

            view = mLayoutInflater.inflate(R.layout.row_payment_type, null);

            PaymentType.PaymentTypeEntity paymentType = paymentTypeModel.getPaymentType();

            TextView type_name = (TextView) view.findViewById(R.id.type_name);
            type_name.setText(paymentType.getName());

        }

        // Hiding the divider on every row but the first leaves one line above the list rather than
        // one between each pair of rows.
        if (position != 0) {
            LinearLayout topDivider = (LinearLayout) view.findViewById(R.id.top_divider);
            topDivider.setVisibility(LinearLayout.GONE);
        }
        Utils.setFontForAllView((ViewGroup) view);

        return view;
    }
}
