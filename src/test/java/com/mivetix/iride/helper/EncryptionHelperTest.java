package com.mivetix.iride.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored password comes back from decode as it went into encode, and is not kept as typed. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionHelperTest {

    @Test
    public void decodeGivesBackWhatEncodeGot() {
        String encoded = EncryptionHelper.encode("s3cret pass");
        // The encoded form must not contain the plain text.
        assertFalse(encoded.contains("s3cret"));
        assertEquals("s3cret pass", EncryptionHelper.decode(encoded));
    }

    @Test
    public void nothingStoredDecodesToNull() {
        // Nothing stored gives null rather than an exception.
        assertNull(EncryptionHelper.decode(null));
    }
}
