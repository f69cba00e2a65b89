/*
 * Holds a LatLng coordinate and a message string, both stored as given by the constructor, which
 * also writes one Console.e log line for every instance created.
 */
package com.mivetix.iride.events.ottoevents;

import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.helper.Console;

public class LocationUpdateReceived {
    public LocationUpdateReceived(LatLng latlng, String message) {
        Console.e("LocationUpdateReceived", "LocationUpdateReceived");
        locationUpdate = latlng;
        this.message = message;
    }
    LatLng locationUpdate;
    String message;

    public LatLng getLocationUpdate() {
        return locationUpdate;
    }

    public String getMessage() {
        return message;
    }
}
