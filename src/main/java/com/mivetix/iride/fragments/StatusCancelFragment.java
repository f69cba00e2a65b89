/*
 * Status page for a cancelled ride: it inflates a fixed layout, applies the app font to all its
 * views, and overrides neither status nor car-location updates.
 */
package com.mivetix.iride.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivetix.iride.R;
import com.mivetix.iride.helper.Utils;

@Deprecated
public class StatusCancelFragment extends RideStatusFragment {

    @Override
    public View getFragmentView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_status_cancel, null);
        Utils.setFontForAllView((ViewGroup) rootView);

        return rootView;
    }

}
