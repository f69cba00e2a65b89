/*
 * Shows that the driver has reached the pickup. It embeds a map fragment showing the car and the
 * pickup point, and fills labels with the driver's name, photo and a vehicle description.
 * updateStatus stores the ride and fills the driver details, and it must run before
 * updateCarLocation, which reads the stored ride without a check. Car positions are stored always
 * but drawn only after the map's first camera change has set mIsMapLoaded. mMap stays null until
 * the map has been created and configured, and the camera listener checks it before redrawing.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.map.MapWrapper;
import com.mivetix.iride.map.SherlockMapFragment;
import com.mivetix.iride.model.IRideDriver;
import com.mivetix.iride.model.IRideRide;
import com.mivetix.iride.res.IRideResources;

@Deprecated
public class StatusOnLocationFragment extends RideStatusFragment {
    private final static String TAG = "iRide OnLocation";

    private Context mContext;

    private TextView mTextDriverName;
    private ImageView mImageDriver;

    private GoogleMap mMap;
    private MapWrapper mMapWrapper;

    private LatLng mCurrentLocation;

    private boolean mIsMapLoaded;

    private IRideRide mCurrentRide;

    private TextView mTextMessage;

    /**
     * mMap is assigned last in the callback, after mMapWrapper. That way, the camera listener's
     * null check on mMap guarantees the wrapper already exists.
     */
    private SherlockMapFragment getMapFragment(){
        return GoogleMapFragment.getInstance(new GoogleMapFragment.CreateAction() {
            @Override
            public void onCreate(GoogleMap aGoogleMap) {
                aGoogleMap.setMyLocationEnabled(false);

                aGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        return true;
                    }
                });

                aGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (mMap != null) {
                            mIsMapLoaded = true;
                            mMapWrapper.clearMap();

                            // The car marker appears only once a location has arrived, while the
                            // pickup is drawn on every redraw before zooming to fit the shown
                            // markers.
                            if (mCurrentLocation != null) {
                                mMapWrapper.showCar(mCurrentRide.getDriver(), mCurrentLocation);
                            }
                            mMapWrapper.showPickup(mCurrentRide);
                            mMapWrapper.zoomToFit();
                        }
                    }
                });

                UiSettings uiSettings = aGoogleMap.getUiSettings();
                uiSettings.setMyLocationButtonEnabled(false);
                uiSettings.setAllGesturesEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                mMapWrapper = new MapWrapper(aGoogleMap);
                mMap = aGoogleMap;
            }
        });
    }

    @Override
    public View getFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_status_onlocation, null);
        mContext = getActivity();

        SherlockMapFragment mapFragment = this.getMapFragment();
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The map fragment is added to the placeholder each time the view is created. commit()
        // schedules the change rather than applying it at once.
        fragmentTransaction.add(R.id.map_placeholder, mapFragment);
        fragmentTransaction.commit();

        mTextDriverName  = (TextView)mView.findViewById(R.id.textDriverName);
        mImageDriver = (ImageView)mView.findViewById(R.id.imageDriver);
        mTextMessage = (TextView)mView.findViewById(R.id.textMessage);

        Utils.setFontForAllView((ViewGroup) mView);

        return (mView);
    }

    @Override
    public void updateStatus(IRideRide aCurrentRide) {
        mCurrentRide = aCurrentRide;

        IRideDriver driver = aCurrentRide.getDriver();
        if (driver != null) {
            String firstName = driver.getFirstName();
            String lastName = driver.getLastName();

            // The name is written only when a first name is present. Otherwise the label keeps
            // whatever text it had before.
            if (firstName != null && firstName.length() > 0) {
                mTextDriverName.setText(firstName + " " + lastName);
            }

            String imagePath = driver.getImagePath();
            if (imagePath != null && imagePath.length() > 0) {
                // The photo URL is the driver image base URL plus the relative path. The image is
                // loaded asynchronously into mImageDriver and cached in memory and on disk.
                String imageUrl = IRideResources.getDriverImageURL(mContext) + imagePath;

                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory()
                        .cacheOnDisc()
                        .build();

                ImageLoader imageLoader = ImageLoader.getInstance();

                imageLoader.displayImage(imageUrl, mImageDriver, options);
            }

            String color = driver.getColor();
            String year = driver.getYear();
            String make = driver.getMake();
            String model = driver.getModel();
            String vehicleType = driver.getVehicleType();
            String licensePlate = driver.getLicensePlate();
            String companyName = driver.getServicingCompany();
            String carNumber = driver.getCarNumber();
            // Each part is skipped when null, empty, or the literal text "null", since these
            // matches() calls compare the whole string. Example: car number 12, color red and
            // plate AB1, with the rest empty, gives "Car Number 12, a red License Plate AB1 ".
            String carInfoMessage = "";

            if(companyName != null && !companyName.matches("") && !companyName.matches("null"))
                carInfoMessage += companyName + " ";
            if(carNumber != null && !carNumber.matches("") && !carNumber.matches("null"))
                carInfoMessage += "Car Number " + carNumber + ", a ";
            if(color != null && !color.matches("") && !color.matches("null"))
                carInfoMessage += color + " ";
            if(year != null && !year.matches("") && !year.matches("null"))
                carInfoMessage += year + " ";
            if(make != null && !make.matches("") && !make.matches("null"))
                carInfoMessage += make + " ";
            if(model != null && !model.matches("") && !model.matches("null"))
                carInfoMessage += model + " ";
            if(licensePlate != null && !licensePlate.matches("") && !licensePlate.matches("null"))
                carInfoMessage += "License Plate " + licensePlate + " ";

            mTextMessage.setText(carInfoMessage);
        }
    }

    @Override
    public void updateCarLocation(LatLng aLocation) {
        mCurrentLocation = aLocation;

        // Before the map has loaded, the location is only stored, and the next camera change draws
        // it. Afterwards the car marker is updated and the camera follows it.
        if (mIsMapLoaded){
            mMapWrapper.showCar(mCurrentRide.getDriver(), mCurrentLocation);
            mMapWrapper.animateToLL(mCurrentLocation);
        }
    }
}
