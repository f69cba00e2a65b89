/*
 * Checks that computeDistanceBetween gives 343,560 metres, within 100, between central Paris and
 * central London coordinates.
 */
package com.mivetix.iride.helper;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

/** Distances in metres along the Earth's surface. */
public class SphericalUtilTest {

    @Test
    public void parisToLondonIsAbout343Kilometres() {
        double metres = SphericalUtil.computeDistanceBetween(
                new LatLng(48.8566, 2.3522), new LatLng(51.5074, -0.1278));
        assertEquals(343_560, metres, 100);
    }
}
