package com.mivetix.iride.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.mivetix.iride.Phone;
import com.mivetix.iride.runtime.PaymentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: with card payment and no card on file, ride now offers the other payment types and goes no further. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Test
    public void noCardWithCardPaymentOffersCash() throws Exception {
        Activity home = Phone.home();
        Booking.waitForCars(home);
        // A fresh session starts with card payment as the default.
        assertEquals(PaymentType.PaymentTypeEntity.CREDIT_CARD, PaymentType.getDefaultPaymentType());
        Booking.payCash(home);
        // Choosing cash opens no further screen, and cash becomes the default payment type.
        assertNull(Phone.follow(home));
        assertEquals(PaymentType.PaymentTypeEntity.CASH, PaymentType.getDefaultPaymentType());
    }
}
