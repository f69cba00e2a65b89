// Stand-in for Google Play services (maps), written for this project: no renderer, no Google service.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A change of camera, made by CameraUpdateFactory and applied by GoogleMap. */
public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera position after this update, from the map's current one. */
    abstract CameraPosition apply(GoogleMap map);
}
