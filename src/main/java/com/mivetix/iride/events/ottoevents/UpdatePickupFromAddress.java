/*
 * Pairs a JSONObject with a LatLng; the constructor and setters store the references as given,
 * null included, and the getters return those same references, so later changes to the JSONObject
 * show through.
 */
package com.mivetix.iride.events.ottoevents;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class UpdatePickupFromAddress {
    JSONObject jsonObject;
    LatLng latLng;

    public UpdatePickupFromAddress(JSONObject jsonObject, LatLng latLng) {
        this.jsonObject = jsonObject;
        this.latLng = latLng;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
}
