/*
 * Shows two wheels, one for service types and one for the vehicle types of the chosen service, and
 * keeps the selection in the static VehicleFilter. Turning the service wheel swaps the vehicle
 * wheel's items and selects the first vehicle; turning the vehicle wheel stores the chosen
 * vehicle. Every update rewrites the label and broadcasts a car-filter-changed intent.
 * updateWheels fills both wheels from VehicleFilter and must run after onCreateView has created
 * them.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbsoft.typefacehelper.TypefaceHelper;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.model.ServiceType;
import com.mivetix.iride.model.VehicleType;
import com.mivetix.iride.runtime.VehicleFilter;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class CarFilterFragment extends Fragment {
    private static final int MAX_VISIBLE_ITEMS = 5;
    private WheelView mServiceTypeWheel;
    private WheelView mVehicleTypeWheel;
    private TextView mLabel;
    /**
     * A newly chosen service type always starts on its first vehicle type.
     */
    private static final int DEFAULT_INDEX = 0;

    /**
     * True while the service wheel is being dragged, so the many change events of one drag are
     * ignored and a single update runs when scrolling finishes.
     */
    private boolean mServiceTypeScrolling;

    private void updateServiceType() {
        // Kept as the fallback for the label in case reading the new selection fails.
        ServiceType lastServiceType = VehicleFilter.getCurrentServiceType(); // default
        VehicleType lastVType = VehicleFilter.getCurrentVehicleType();        // default
        try {
            int serviceIndex = mServiceTypeWheel.getCurrentItem();

            ServiceType[] serviceTypes = VehicleFilter.getServiceTypes();

            // A service with no vehicle types, or an empty service list, leaves both the filter
            // and the label unchanged.
            if (serviceTypes.length > 0 && serviceTypes[serviceIndex].getVehicleTypes().length > 0) {
                ServiceType serviceType = serviceTypes[serviceIndex];
                VehicleType vType = serviceTypes[serviceIndex].getVehicleTypes()[0];
                // The vehicle wheel is rebuilt with the new service's vehicles and reset to the
                // first one, which matches vType.
                mVehicleTypeWheel.setViewAdapter(new FilterAdapter(getActivity(), serviceType.getVehicleTypes()));
                mVehicleTypeWheel.setCurrentItem(DEFAULT_INDEX);

                VehicleFilter.setCurrentServiceType(serviceType);
                VehicleFilter.setCurrentVehicleType(vType);
                updateLabel(serviceType, vType);
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            Console.wtf("CarFilterFragment", "filter error " + e.toString());
            // An index past the end of the service list lands here; VehicleFilter keeps its
            // previous choice, and only the label is redrawn with it.
            FormHelper.showShortToast(getActivity(), "Not available, selecting last choice.");
            updateLabel(lastServiceType, lastVType);
        }
    }

    private boolean mVehicleTypeScrolling;

    /**
     * A service type with no vehicle type at the wheel's index (none at all) leaves the choice
     * as it is, as updateServiceType does.
     */
    private void updateVehicleType() {
        // Wheel indices map directly onto the arrays in VehicleFilter, so the service index must
        // fall within getServiceTypes.
        int serviceIndex = mServiceTypeWheel.getCurrentItem();
        int vehicleIndex = mVehicleTypeWheel.getCurrentItem();

        ServiceType serviceType = VehicleFilter.getServiceTypes()[serviceIndex];
        if (vehicleIndex >= serviceType.getVehicleTypes().length) {
            return;
        }
        VehicleType vType = serviceType.getVehicleTypes()[vehicleIndex];

        VehicleFilter.setCurrentVehicleType(vType);
        updateLabel(serviceType, vType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_car_filter, null);

        mServiceTypeWheel = (WheelView) view.findViewById(R.id.service_type_wheel);
        mServiceTypeWheel.setVisibleItems(MAX_VISIBLE_ITEMS);
        mServiceTypeWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                mServiceTypeScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                mServiceTypeScrolling = false;
                updateServiceType();
            }
        });
        // onChanged acts only when no drag is in progress, for example after a programmatic
        // setCurrentItem; drags are handled in onScrollingFinished instead.
        mServiceTypeWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!mServiceTypeScrolling) {
                    updateServiceType();
                }
            }
        });

        // The vehicle wheel uses the same scroll-flag pattern, driving updateVehicleType.
        mVehicleTypeWheel = (WheelView) view.findViewById(R.id.vehicle_type_wheel);
        mVehicleTypeWheel.setVisibleItems(MAX_VISIBLE_ITEMS);
        mVehicleTypeWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                mVehicleTypeScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                mVehicleTypeScrolling = false;
                updateVehicleType();
            }
        });
        mVehicleTypeWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!mVehicleTypeScrolling) {
                    updateVehicleType();
                }
            }
        });

        mLabel = (TextView) view.findViewById(R.id.car_filter_label);

        Utils.setFontForAllView((ViewGroup) view);
        TypefaceHelper.typeface(view);

        return view;
    }

    /**
     * Does nothing when no service types are loaded. Otherwise the current service type must be
     * non-null, because its vehicle types are read.
     */
    public void updateWheels() {
        ServiceType[] serviceTypes = VehicleFilter.getServiceTypes();
        if (null != serviceTypes && serviceTypes.length > 0) {

            ServiceType serviceType = VehicleFilter.getCurrentServiceType();
            // Read before the service wheel moves: its change resets the vehicle to the first one.
            VehicleType vehicleType = VehicleFilter.getCurrentVehicleType();
            mServiceTypeWheel.setViewAdapter(
                    new FilterAdapter(
                            getActivity(),
                            serviceTypes
                    ));
            mServiceTypeWheel.setCurrentItem(VehicleFilter.indexOfServiceType(serviceTypes, serviceType));

            VehicleType[] vehicleTypes = serviceType.getVehicleTypes();

            mVehicleTypeWheel.setViewAdapter(new FilterAdapter(getActivity(), vehicleTypes));
            // If the saved index differs from the reset first entry, restoring it fires
            // updateVehicleType, which stores the saved vehicle back. At index 0 no event is
            // needed, because the reset already selected that vehicle.
            mVehicleTypeWheel.setCurrentItem(VehicleFilter.indexOfVehicleType(vehicleTypes, vehicleType));

            // The label is refreshed explicitly because no wheel event fires when both indices
            // stay unchanged.
            updateLabel(serviceType, vehicleType);
        }
    }

    /**
     * Broadcasts on every call, including the fallback path, then builds the label from the types'
     * toString values; types printing as Standard and Car give "Standard, Car".
     */
    private void updateLabel(ServiceType serviceType, VehicleType vehicleType) {
        /** notify listeners that the car filter changed */
        Intent intent = new Intent("NewRideFragment.CAR_FILTER_CHANGED");
        // getActivity must be non-null here, so updates should only run while the fragment is
        // attached.
        getActivity().sendBroadcast(intent);

        String format = "%s, %s";
        String text = String.format(format,
                serviceType.toString(),
                vehicleType.toString()
        );
        mLabel.setText(text);
    }

    /**
     * Text adapter shared by both wheels; it shows each item's toString in the item_name view of
     * row_item.
     */
    private static class FilterAdapter extends AbstractWheelTextAdapter {
        private Object[] mItems;

        protected FilterAdapter(Context context, Object[] arr) {
            // The 0 text resource is replaced immediately afterwards by setItemTextResource.
            super(context, R.layout.row_item, 0);
            mItems = arr;
            setItemTextResource(R.id.item_name);
        }

        @Override
        public int getItemsCount() {
            return mItems.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return mItems[index].toString();
        }
    }
}
