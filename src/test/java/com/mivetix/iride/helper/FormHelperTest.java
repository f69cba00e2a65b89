/*
 * Checks FormHelper.isPasswordValid at its limit: six characters pass, while five characters and
 * the empty string fail.
 */
package com.mivetix.iride.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new password must have at least 6 characters. */
public class FormHelperTest {

    @Test
    public void passwordOfSixCharactersIsValid() {
        assertTrue(FormHelper.isPasswordValid("abc123"));
    }

    @Test
    public void shorterPasswordIsNot() {
        assertFalse(FormHelper.isPasswordValid("abc12"));
        assertFalse(FormHelper.isPasswordValid(""));
    }
}
