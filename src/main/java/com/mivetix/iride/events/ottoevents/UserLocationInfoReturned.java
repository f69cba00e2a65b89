/*
 * Captures a Location and derives a LatLng from its latitude and longitude once, at construction.
 */
package com.mivetix.iride.events.ottoevents;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class UserLocationInfoReturned {

    Location location;
    LatLng locationLatLng;

    public UserLocationInfoReturned(Location location) {
        // A null location leaves both fields null instead of throwing, so both getters then return
        // null.
        if (location != null) {
            this.location = location;
            this.locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    public Location getLocation() {
        return location;
    }

    public LatLng getLocationLatLng() {
        return locationLatLng;
    }
}
