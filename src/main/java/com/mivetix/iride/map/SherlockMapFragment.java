package com.mivetix.iride.map;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The support map fragment the app's map screens add (GoogleMapFragment extends it); it gives
 * getMap() once its view exists.
 */
public class SherlockMapFragment extends SupportMapFragment {

    /**
     * The system needs a public no-argument constructor to re-create the fragment.
     */
    public SherlockMapFragment() {
    }
}
