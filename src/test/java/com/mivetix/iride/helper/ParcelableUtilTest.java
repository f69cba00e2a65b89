/*
 * Sends an Address through ParcelableUtil.pack and then unpack with Address.CREATOR, and checks
 * that the address line and both coordinates come back. Null must pack and unpack to null.
 */
package com.mivetix.iride.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The Serializable forms of the rides keep their addresses as packed bytes. */
@RunWith(RobolectricTestRunner.class)
public class ParcelableUtilTest {

    @Test
    public void addressSurvivesPackAndUnpack() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St, Springfield");
        address.setLatitude(40.5);
        address.setLongitude(-73.25);

        Address back = ParcelableUtil.unpack(ParcelableUtil.pack(address), Address.CREATOR);

        assertEquals("1 Main St, Springfield", back.getAddressLine(0));
        // Delta 0: the coordinates must come back exactly.
        assertEquals(40.5, back.getLatitude(), 0);
        assertEquals(-73.25, back.getLongitude(), 0);
    }

    @Test
    public void missingAddressStaysNull() {
        assertNull(ParcelableUtil.unpack(ParcelableUtil.pack(null), Address.CREATOR));
    }
}
