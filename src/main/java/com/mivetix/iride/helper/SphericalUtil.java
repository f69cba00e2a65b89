package com.mivetix.iride.helper;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances on the Earth's surface.
 */
public class SphericalUtil {

    /** Mean radius of the Earth in metres. */
    public static final double EARTH_RADIUS = 6371009;

    /**
     * Great-circle distance in metres between two points (haversine formula).
     */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // min(1, ...) keeps rounding from passing asin a value above 1, which would give NaN. One
        // degree of latitude comes to about 111,195 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
