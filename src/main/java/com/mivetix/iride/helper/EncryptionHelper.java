package com.mivetix.iride.helper;

import com.mivetix.iride.R;

/**
 * Reversible encoding of the password SessionManager keeps in the shared preferences: AES through
 * CardEncryption, keyed with the name of the app's R class (its package name), so the stored
 * value is not plain text.
 */
public class EncryptionHelper {

    private static final String TAG = "EncryptionHelper";

    /**
     * The key follows the R class name, so moving or renaming the package changes it; earlier
     * stored values then fail to decode, and decode returns null.
     */
    private static final String KEY = R.class.getName();

    /**
     * @return the encoded text, or null for null or when encryption fails
     */
    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return CardEncryption.encryptCardNumber(value, KEY);
        } catch (Exception e) {
            // Errors become null rather than an exception, so callers get null even for non-null
            // input.
            Console.e(TAG, "encode failed " + e);
            return null;
        }
    }

    /**
     * @return the text given to encode, or null for null or for a value encode did not produce
     */
    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return CardEncryption.decryptCardNumber(value, KEY);
        } catch (Exception e) {
            Console.e(TAG, "decode failed " + e);
            return null;
        }
    }
}
