package com.devmarvel.creditcardentry.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.devmarvel.creditcardentry.internal.CreditCardUtil.CardType;

import org.junit.Test;

/** The card rules of the CreditCardUtil stand-in that CreditCardActivity relies on to accept a new card. */
public class CreditCardUtilTest {

    @Test
    public void typeFollowsPrefix() {
        assertEquals(CardType.VISA, CreditCardUtil.findCardType("4111111111111111"));
        assertEquals(CardType.MASTERCARD, CreditCardUtil.findCardType("5555555555554444"));
        assertEquals(CardType.MASTERCARD, CreditCardUtil.findCardType("2221000000000009"));
        assertEquals(CardType.AMEX, CreditCardUtil.findCardType("378282246310005"));
        assertEquals(CardType.DISCOVER, CreditCardUtil.findCardType("6011111111111117"));
        assertEquals(CardType.DISCOVER, CreditCardUtil.findCardType("6221260000000000"));
        assertEquals(CardType.INVALID, CreditCardUtil.findCardType("9111111111111111"));
    }

    @Test
    public void validNeedsLuhnAndTypeLength() {
        assertTrue(CreditCardUtil.isValidNumber("4111111111111111"));
        assertTrue(CreditCardUtil.isValidNumber("378282246310005"));
        assertFalse(CreditCardUtil.isValidNumber("4111111111111112")); // Luhn fails
        assertFalse(CreditCardUtil.isValidNumber("41111111111114"));   // Luhn holds, 14 digits is no Visa length
    }

    @Test
    public void securityCodeHasFourDigitsOnlyForAmex() {
        assertEquals(4, CreditCardUtil.securityCodeValid(CardType.AMEX));
        assertEquals(3, CreditCardUtil.securityCodeValid(CardType.VISA));
    }
}
