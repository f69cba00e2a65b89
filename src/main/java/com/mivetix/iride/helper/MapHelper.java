package com.mivetix.iride.helper;

import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Static helpers for the map: address text, positions from addresses and locations, and camera
 * moves. A duration of 0 moves the camera at once; a longer one animates it.
 */
public class MapHelper {

    /** Where the map goes when the user's position is unknown; NewRideFragment knows this point. */
    public static final double DEFAULT_LATITUDE = 40.75974643306727;
    public static final double DEFAULT_LONGITUDE = -73.97369384765625;

    private static final String ADDRESS_LINE_SEPARATOR = ", ";

    /**
     * The address lines joined with ", ", e.g. "1 Main St, Springfield"; "" when it has none.
     */
    public static String formatAddress(Address address) {
        StringBuilder text = new StringBuilder();
        // getMaxAddressLineIndex is -1 for an address with no lines, so the loop does not run and
        // "" is returned.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            // Null or empty lines are skipped, so the text never holds ", , ".
            if (line == null || line.length() == 0) {
                continue;
            }
            // The separator goes only between two lines, never before the first or after the last.
            if (text.length() > 0) {
                text.append(ADDRESS_LINE_SEPARATOR);
            }
            text.append(line);
        }
        return text.toString();
    }

    public static LatLng fromAddress(Address address) {
        return new LatLng(address.getLatitude(), address.getLongitude());
    }

    public static LatLng fromLocation(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Takes a ready CameraUpdate and has no callback; a duration of 0 or less moves at once.
     */
    public static void animateCamera(GoogleMap map, CameraUpdate update, int durationMs) {
        animateCamera(map, update, durationMs, null);
    }

    /**
     * The zoom is in whole levels only, although CameraUpdateFactory takes a float.
     */
    public static void toLocation(GoogleMap map, Address address, int durationMs, int zoom) {
        toLatLng(map, fromAddress(address), durationMs, zoom, null);
    }

    public static void toLocation(GoogleMap map, Location location, int durationMs, int zoom,
                                  GoogleMap.CancelableCallback callback) {
        toLatLng(map, fromLocation(location), durationMs, zoom, callback);
    }

    public static void toDefaultLocation(GoogleMap map, int durationMs, int zoom,
                                         GoogleMap.CancelableCallback callback) {
        toLatLng(map, new LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE), durationMs, zoom, callback);
    }

    private static void toLatLng(GoogleMap map, LatLng target, int durationMs, int zoom,
                                 GoogleMap.CancelableCallback callback) {
        animateCamera(map, CameraUpdateFactory.newLatLngZoom(target, zoom), durationMs, callback);
    }

    /**
     * The callback's onFinish runs after the move, at once when the camera is moved without
     * animation.
     */
    private static void animateCamera(GoogleMap map, CameraUpdate update, int durationMs,
                                      GoogleMap.CancelableCallback callback) {
        // A zero or negative duration takes the immediate branch.
        if (durationMs > 0) {
            map.animateCamera(update, durationMs, callback);
        } else {
            map.moveCamera(update);
            // onFinish is called here synchronously, so callers get the same completion signal for
            // both kinds of move. onCancel never runs on this branch.
            if (callback != null) {
                callback.onFinish();
            }
        }
    }
}
