/*
 * Inflates the fragment_status_active layout and applies the app font to every view in it. Only
 * view creation is overridden; the other callbacks are inherited from the base class.
 */
package com.mivetix.iride.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivetix.iride.R;
import com.mivetix.iride.helper.Utils;

@Deprecated
public class StatusNoActiveFragment extends RideStatusFragment {

    @Override
    public View getFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView;
        mView = inflater.inflate(R.layout.fragment_status_active, null);

        Utils.setFontForAllView((ViewGroup)mView);

        return(mView);
    }
}
