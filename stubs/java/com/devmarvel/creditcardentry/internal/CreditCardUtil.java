/*
 * Stand-in for CreditCardEntry's CreditCardUtil (com.devmarvel.creditcardentry.internal), written for this project
 * from its callers; not the library's code. Card type from the number's prefix, validity by the type's lengths and
 * the Luhn check, security-code length by type. Numbers are digits only.
 */
package com.devmarvel.creditcardentry.internal;

public class CreditCardUtil {

    public enum CardType {
        VISA(13, 16, 19), MASTERCARD(16), AMEX(15), DISCOVER(16, 19), INVALID;

        private final int[] mLengths;

        CardType(int... lengths) {
            mLengths = lengths;
        }

        boolean fits(int length) {
            for (int l : mLengths) {
                if (l == length) {
                    return true;
                }
            }
            return false;
        }
    }

    /** INVALID when the number is not all digits or no known prefix starts it. */
    public static CardType findCardType(String number) {
        if (number == null || !number.matches("[0-9]+")) {
            return CardType.INVALID;
        }
        int p2 = prefix(number, 2), p3 = prefix(number, 3), p4 = prefix(number, 4), p6 = prefix(number, 6);
        if (number.startsWith("4")) {
            return CardType.VISA;
        } else if (p2 == 34 || p2 == 37) {
            return CardType.AMEX;
        } else if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) {
            return CardType.MASTERCARD;
        } else if (p4 == 6011 || p2 == 65 || (p3 >= 644 && p3 <= 649) || (p6 >= 622126 && p6 <= 622925)) {
            return CardType.DISCOVER;
        }
        return CardType.INVALID;
    }

    private static int prefix(String number, int digits) {
        return number.length() < digits ? -1 : Integer.parseInt(number.substring(0, digits));
    }

    /** A known type, one of its lengths, and the Luhn checksum. */
    public static boolean isValidNumber(String number) {
        CardType type = findCardType(number);
        if (type == CardType.INVALID || !type.fits(number.length())) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The security code's length for the type: 4 for AMEX, else 3. */
    public static int securityCodeValid(CardType type) {
        return type == CardType.AMEX ? 4 : 3;
    }
}
