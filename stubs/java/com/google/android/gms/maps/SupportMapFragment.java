// Stand-in for Google Play services (maps), written for this project: no renderer, no Google service.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment whose view (an empty frame filling its container) stands for the map. */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getMap().attachView(view);
        return view;
    }

    public GoogleMap getMap() {
        // The real fragment returns null before its view exists.
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
