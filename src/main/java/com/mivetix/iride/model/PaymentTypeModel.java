/*
 * Wraps a PaymentType.PaymentTypeEntity as an Item so it can sit where Items are expected; getView
 * returns null, so it supplies no view of its own.
 */
package com.mivetix.iride.model;

import android.view.LayoutInflater;
import android.view.View;

import com.mivetix.iride.interfaces.Item;
import com.mivetix.iride.runtime.PaymentType;

public class PaymentTypeModel implements Item {

    private PaymentType.PaymentTypeEntity mPaymentTypeEntity;


    public PaymentTypeModel(PaymentType.PaymentTypeEntity entity) {
        mPaymentTypeEntity = entity;
    }

    public PaymentType.PaymentTypeEntity getPaymentType(){
        return mPaymentTypeEntity;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        return null;
    }
}
