/*
 * Shows a ride in progress as a map fragment and an arrival-time label. The map fragment has its
 * gestures, zoom controls and location button disabled, and it shows the pickup, the destination
 * and the car. updateStatus only stores the ride. updateCarLocation stores each car position,
 * moves the car marker once the map has reported a camera change, and asks EtaDetector for a new
 * estimate. While the estimate is pending, an animated "estimating" label runs. The timeCalculated
 * flag links the ETA callbacks to that dot loop: setting it ends the loop, and each new location
 * clears it so the loop can start again.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.map.MapWrapper;
import com.mivetix.iride.map.SherlockMapFragment;
import com.mivetix.iride.model.IRideRide;
import com.mivetix.iride.res.ResourcesStorage;
import com.mivetix.iride.services.detectors.EtaDetector;
import com.mivetix.iride.services.http.RequestAction;

@Deprecated
public class StatusLoadedFragment extends RideStatusFragment {
    private final static String TAG = "iRide EnRoute";

    private Context mContext;

    private MapWrapper mMapWrapper;

    private LatLng mCurrentLocation;

    private boolean mIsMapLoaded;
    private RequestAction mEtaRequest;

    private IRideRide mCurrentRide;

    private TextView mTextArrivalTime;

    /**
     * The CreateAction callback receives the GoogleMap, sets up its listeners and UI settings, and
     * only then assigns mMapWrapper, which the camera listener checks before drawing.
     */
    public SherlockMapFragment getMapFragment(){
        return GoogleMapFragment.getInstance(new GoogleMapFragment.CreateAction() {
            @Override
            public void onCreate(GoogleMap aGoogleMap) {
                aGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true marks the click as handled, so only the info window opens
                        // and the map's default marker handling does not run.
                        marker.showInfoWindow();
                        return true;
                    }
                });

                aGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // The first camera change after mMapWrapper exists sets mIsMapLoaded. From
                        // then on updateCarLocation may draw on the map directly.
                        if (mMapWrapper != null) {
                            mIsMapLoaded = true;
                            // Everything is cleared and redrawn from mCurrentRide and
                            // mCurrentLocation, so the map reflects the latest stored state. The
                            // car is skipped until a location has arrived.
                            mMapWrapper.clearMap();

                            mMapWrapper.showPickup(mCurrentRide);
                            mMapWrapper.showDestination(mCurrentRide);

                            if (mCurrentLocation != null)
                                mMapWrapper.showCar(mCurrentRide.getDriver(), mCurrentLocation);

                            mMapWrapper.zoomToFit();
                        }
                    }
                });

                UiSettings uiSettings = aGoogleMap.getUiSettings();
                uiSettings.setMyLocationButtonEnabled(false);
                uiSettings.setAllGesturesEnabled(false);
                uiSettings.setZoomControlsEnabled(false);

                mMapWrapper = new MapWrapper(aGoogleMap);
            }
        });
    }

    @Override
    public View getFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_status_loaded, null);
        mContext = getActivity();

        SherlockMapFragment mapFragment = this.getMapFragment();
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The map fragment is added when the placeholder is empty and replaces the existing one
        // when the view is rebuilt. Either way, the placeholder holds one map fragment.
        if (fragmentManager.findFragmentById(R.id.map_placeholder) == null)
            fragmentTransaction.add(R.id.map_placeholder, mapFragment);
        else
            fragmentTransaction.replace(R.id.map_placeholder, mapFragment);
        fragmentTransaction.commit();

        mTextArrivalTime = (TextView)mView.findViewById(R.id.textArrival);

        Utils.setFontForAllView((ViewGroup) mView);

        return (mView);
    }

    @Override
    public void updateStatus(IRideRide aCurrentRide) {
        // Nothing is redrawn here. The stored ride is read on the next camera change and by
        // updateCarLocation, which dereferences it without a check, so this must be called first.
        mCurrentRide = aCurrentRide;
    }

    /**
     * Set once an estimate, or a message in its place, is shown; it stops the dot animation loop at
     * its next tick.
     */
    boolean timeCalculated = false;
    /**
     * True while a tick of the dot animation is posted, so that a location update starts no second
     * loop.
     */
    private boolean mDotsPosted;
    /**
     * Cycles the label through one, two and three trailing dots every 500 ms until an estimate
     * arrives, while the fragment is added. Text not ending in one or two dots restarts at one dot.
     * Note that matches() treats the dots as regex wildcards.
     */
    public void updateTimeCalculated() {
        // The flag is recomputed on every tick, so it turns false when the loop stops. That
        // happens once timeCalculated is set, the label is gone, or the fragment is detached, and
        // the next location update may then start a new loop.
        mDotsPosted = !timeCalculated && mTextArrivalTime != null && isAdded();
        if (mDotsPosted) {
            // Trace: a label with one dot matches here and gets two dots. Two dots match the next
            // branch and get three. Three dots match neither pattern, since matches() needs the
            // whole string, so the else branch sets one dot again.
            if(mTextArrivalTime.getText().toString().matches(getString(R.string.estimating_arrival_time) + "."))
            {
                mTextArrivalTime.setText(getResources().getString(R.string.estimating_arrival_time) + "..");
                UIThread.postActionDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateTimeCalculated();
                    }
                }, 500);
            }
            else if(mTextArrivalTime.getText().toString().matches(getString(R.string.estimating_arrival_time) + ".."))
            {
                mTextArrivalTime.setText(getResources().getString(R.string.estimating_arrival_time)  + "...");
                UIThread.postActionDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateTimeCalculated();
                    }
                }, 500);
            }
            else
            {
                mTextArrivalTime.setText(getResources().getString(R.string.estimating_arrival_time) + ".");
                UIThread.postActionDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateTimeCalculated();
                    }
                }, 500);
            }
        }
    }

    @Override
    public void updateCarLocation(LatLng aLocation) {
        // A new position makes any shown estimate stale, so the dot animation is allowed to run
        // again. It is started here only if no tick is already posted, which avoids two loops.
        timeCalculated = false;
        mCurrentLocation = aLocation;
        if (!mDotsPosted) {
            updateTimeCalculated();
        }

        // Until the map has reported a camera change, the position is only stored. The camera
        // listener then draws it.
        if (mIsMapLoaded){
            mMapWrapper.showCar(mCurrentRide.getDriver(), mCurrentLocation);
            mMapWrapper.animateToLL(mCurrentLocation);
        }

        Address address = mCurrentRide.getDestinationLocation();
        if(mCurrentLocation != null && address != null) {
            LatLng destLocation = MapHelper.fromAddress(address);
            // Only the latest request is kept in mEtaRequest, so the previous one is interrupted
            // before being replaced.
            if (mEtaRequest != null) mEtaRequest.interruptRequest();

            mEtaRequest = EtaDetector.calculateETA(this.mContext, mCurrentLocation, destLocation, new EtaDetector.Callback() {
                @Override
                public void onTimeCalculated(int aMinutes) {
                    timeCalculated = true;
                    String text;
                    // Example: 0 minutes shows the "less than a minute" text, 1 shows "a minute",
                    // and 7 fills 7 into the "more than a minute" text.
                    switch (aMinutes) {
                        case 1:
                            text = ResourcesStorage.getString(mContext, R.string.arriving_in_a_minute);
                            break;
                        case 0:
                            text = ResourcesStorage.getString(mContext, R.string.arriving_in_less_than_a_minute);
                            break;
                        default:
                            text = ResourcesStorage.getString(mContext, R.string.arriving_in_more_a_minute_away, aMinutes);
                            break;
                    }
                    mTextArrivalTime.setText(text);
                }

                @Override
                public void onFailure(String error) {
                    // Like an estimate, a failure stops the dot animation, so its message stays.
                    timeCalculated = true;
                    mTextArrivalTime.setText(R.string.can_not_estimate_arrival_time);
                }
            });
        } else {
            // Without a car position or a destination no estimate is possible, so the loop is
            // stopped and a fixed message is shown instead.
            timeCalculated = true;
            mTextArrivalTime.setText(R.string.enjoy_the_ride);
        }
    }

}
