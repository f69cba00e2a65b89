/*
 * Produces the random numeric state string that LoginProvider sends with a login request and
 * expects back in the redirect.
 */
package com.mivetix.iride.services.providers.login;

import java.security.SecureRandom;
import java.util.Random;

public class StateGenerator
{
    private static final int DIGIT_LENGTH = 8;
    private static final int NUMBER_RANGE = 10;
    private static final String TAG = "State Generator";

    // Builds an 8-digit number without a leading zero and with at most four zeros
    public static String generateRandomState()
    {
        StringBuilder state = new StringBuilder();
        Random generator = new SecureRandom();
        int zeroCount = 0;

        for (int i = 0; i < DIGIT_LENGTH; i++)
        {
            // The unsigned shift clears the sign bit so the remainder is never negative and falls
            // in 0–9; e.g. -7 >>> 1 is 2147483644, giving digit 4.
            int digit = (generator.nextInt() >>> 1) % NUMBER_RANGE;

            // The first digit is redrawn until it is nonzero. Later zeros are kept while zeroCount
            // is below 4 (8 / 2), and a fifth zero is redrawn.
            if (i == 0 && digit == 0)
                while (digit == 0)
                    digit = (generator.nextInt() >>> 1) % NUMBER_RANGE;
            else if (digit == 0)
                if (zeroCount < DIGIT_LENGTH / 2)
                    zeroCount++;
                else
                    while (digit == 0)
                        digit = (generator.nextInt() >>> 1) % NUMBER_RANGE;

            state.append(digit);
        }

        return state.toString();
    }
}
