/*
 * Reads a named pickup point with coordinates from JSON and treats two points as equal when their
 * names and locations match.
 */
package com.mivetix.iride.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class PickUpPointModel {

    private String mName = "";

    private LatLng mLocation;

    /**
     * A missing "Name" gives "" through optString. A missing or non-numeric Latitude or Longitude
     * throws inside the try, is swallowed, and leaves mLocation null.
     */
    public PickUpPointModel(JSONObject p){
        try {
            mName = p.optString("Name");
            mLocation = new LatLng(p.getDouble("Latitude"), p.getDouble("Longitude"));
        } catch (Exception e){

        }
    }

    public LatLng getLocation() {
        return mLocation;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof PickUpPointModel) {
            PickUpPointModel model = (PickUpPointModel) o;
            // Two points with null locations are equal when their names match.
            return model.getName().equals(mName) && (model.getLocation() == null ? mLocation == null : model.getLocation().equals(mLocation));
        }
        return false;
    }
}
