/*
 * Base for ride-status pages that lets callers post work before the view exists. postAction runs a
 * task at once once the view is built, or otherwise queues it. onCreateView builds the subclass
 * view through getFragmentView and then runs the queued tasks in posting order. updateStatus and
 * updateCarLocation do nothing here, for subclasses to override.
 */
package com.mivetix.iride.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.model.IRideRide;

import java.util.LinkedList;
import java.util.Queue;

public abstract class RideStatusFragment extends BasicFragment {
    private View mView;

    private Queue <Runnable> mQueue = new LinkedList<Runnable> ();

    @Override
    public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = getFragmentView(inflater, container, savedInstanceState);
        if (mQueue.isEmpty()) {
            return mView;
        }
        while (mQueue.size() > 0) {
            Runnable r = mQueue.poll();
            r.run();
        }
        return mView;
    }

    public final void postAction(Runnable r) {
        if (r == null) {
            return;
        }
        if (mView != null) {
            r.run();
        } else {
            mQueue.add(r);
        }
    }

    abstract public View getFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void updateStatus(IRideRide iRideRide) {
    }

    public void updateCarLocation(LatLng carLocation) {
    }

}
