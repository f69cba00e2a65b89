/*
 * Shows the car on its way to the pickup on a map, with an arrival estimate below it.
 * getFragmentView inflates the layout and adds or replaces a map fragment. When that map is ready
 * it is made non-interactive, wrapped in a MapWrapper and centred on the pickup. updateStatus
 * stores the ride. updateCarLocation, given each new car position, restarts the "estimating" dot
 * animation, draws the car once the map has loaded, zooms to car and pickup, and starts a new ETA
 * request in place of the previous one. The flags timeCalculated and mDotsPosted are shared
 * between the animation loop, location updates and the ETA callbacks. The cancel button needs
 * setStatusFragment to have been called.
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
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.map.MapWrapper;
import com.mivetix.iride.map.SherlockMapFragment;
import com.mivetix.iride.model.IRideRide;
import com.mivetix.iride.model.Ride;
import com.mivetix.iride.res.ResourcesStorage;
import com.mivetix.iride.services.detectors.EtaDetector;
import com.mivetix.iride.services.http.RequestAction;

@Deprecated
public class StatusEnRouteFragment extends RideStatusFragment {

	private static final String TAG = "iRide EnRoute";

	private TextView mTextArrivalTime;
	private IRideRide mCurrentRide;
	private boolean mIsMapLoaded;
	private GoogleMap mMap;

	private LatLng mCurrentLocation;
	private MapWrapper mMapWrapper;
	private Marker carLocationMarker;
	private Marker pickupLocationMarker;
	private Context mContext;
	private RequestAction mEtaRequest;
	private StatusFragment mStatusFragment;

	/**
	 * The create callback runs when the map is ready, which may be before or after updateStatus
	 * and updateCarLocation. It therefore falls back to the ride in Global when none is stored
	 * yet.
	 */
	private SherlockMapFragment getMapFragment() {
		return GoogleMapFragment
				.getInstance(new GoogleMapFragment.CreateAction() {
					@Override
					public void onCreate(GoogleMap map) {
						map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(Marker marker) {
								marker.showInfoWindow();
								// Returning true consumes the click, so the map's default marker
								// handling (including moving the camera) is skipped and only the
								// info window opens.
								return true;
							}
						});
						map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
							@Override
							public void onCameraChange(CameraPosition position) {
								// The first camera change marks the map as loaded. After that,
								// updateCarLocation draws the car itself. Each camera change also
								// redraws the car at the last known position and the pickup
								// marker.
								mIsMapLoaded = true;
								if (mCurrentLocation != null)
									mMapWrapper.showCar(
											mCurrentRide.getDriver(),
											mCurrentLocation);
								mMapWrapper.showPickup(mCurrentRide);
							}
						});

						UiSettings settings = map.getUiSettings();
						settings.setMyLocationButtonEnabled(false);
						// With gestures off, the camera moves only from code: the pickup centring
						// here and zoomOnCarAndPickup on location updates.
						settings.setAllGesturesEnabled(false);
						settings.setZoomControlsEnabled(false);

						mMapWrapper = new MapWrapper(map);
						mMap = map;
						if (mMapWrapper == null) {
							Console.wtf("StatusEnRouteFragment", "onCreate mapWrapperNullz");
						}
						if (mCurrentRide == null) {
							Console.wtf("StatusEnRouteFragment", "onCreate mCurrentRide nullz");
							// This covers the map becoming ready before updateStatus has stored a
							// ride.
							mCurrentRide = Global.getmCurrentRide();
						}
						if (Global.currentRide == null) {
							Console.wtf("StatusEnRouteFragment", "onCreate global ride nullz");
						}
						if (mCurrentRide.getPickupLocation() == null) {
							Console.wtf("StatusEnRouteFragment", "onCreate getPickup null");
						}
						// Centres on the pickup at zoom level 15. Without a pickup, the camera
						// keeps the map's default position.
						if (mCurrentRide.getPickupLocation() != null) {
							LatLng latlng = new LatLng(mCurrentRide
									.getPickupLocation().getLatitude(),
									mCurrentRide.getPickupLocation()
											.getLongitude());
							mMap.moveCamera(CameraUpdateFactory
									.newLatLngZoom(latlng, 15));
						}
					}
				});
	}

	@Override
	public View getFragmentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_status_enroute, null);

		mContext = getActivity();
		mTextArrivalTime = (TextView) mView.findViewById(R.id.textArrival);

		Button btnCancel = (Button) mView.findViewById(R.id.buttonCancelRide);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delegates cancelling to the StatusFragment set through setStatusFragment, which
				// must happen before the button is pressed.
				mStatusFragment.cancelRide();
			}
		});

		SherlockMapFragment mapFragment = getMapFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		// The map is added the first time. A fragment already in the placeholder, for example when
		// this view is built again, is replaced by the new one.
		if (fragmentManager.findFragmentById(R.id.map_placeholder) == null) {
			ft.add(R.id.map_placeholder, mapFragment);
		} else {
			ft.replace(R.id.map_placeholder, mapFragment);
		}
		ft.commit();

		Utils.setFontForAllView((ViewGroup) mView);
		return mView;
	}

	@Override
	public void updateStatus(IRideRide ride) {
		mCurrentRide = ride;
		// mCurrentRide keeps the full ride for the map and ETA. Global.currentRide gets a new Ride
		// built from the confirmation number alone.
		Global.currentRide = new Ride(ride.getConfirmationNumber());
	}

	/**
	 * When this is set, the dot animation below stops at its next tick. It is set when an ETA or a
	 * message in its place is shown, and cleared on every car location update, which restarts the
	 * animation until a new ETA comes in.
	 */
	boolean timeCalculated = false;

	/**
	 * True while a tick of the dot animation is posted, so that a car location update starts no
	 * second loop.
	 */
	private boolean mDotsPosted;

	/**
	 * Cycles the estimating text through one, two and three dots, changing every 500 ms, while the
	 * fragment is added. Any text that does not end in one or two dots is reset to one dot. The
	 * matches calls treat the dots as regex wildcards, so any single character would also match.
	 */
	public void updateTimeCalculated() {
		// This is recomputed on every tick. Once timeCalculated is set or the fragment is
		// detached, the next tick clears mDotsPosted and the loop ends without posting another
		// tick.
		mDotsPosted = !timeCalculated && mTextArrivalTime != null && isAdded();
		if (mDotsPosted) {
			if (mTextArrivalTime
					.getText()
					.toString()
					.matches(getString(R.string.estimating_arrival_time) + ".")) {
				mTextArrivalTime.setText(getResources().getString(
						R.string.estimating_arrival_time)
						+ "..");
				UIThread.postActionDelayed(new Runnable() {
					@Override
					public void run() {
						updateTimeCalculated();
					}
				}, 500);
			} else if (mTextArrivalTime
					.getText()
					.toString()
					.matches(
							getString(R.string.estimating_arrival_time)
									+ "..")) {
				mTextArrivalTime.setText(getResources().getString(
						R.string.estimating_arrival_time)
						+ "...");
				UIThread.postActionDelayed(new Runnable() {
					@Override
					public void run() {
						updateTimeCalculated();
					}
				}, 500);
			} else {
				// Three dots land here, as does any other text such as an ETA message. For
				// example, "…..." becomes "….", then "…..", then "…...", then one dot again.
				mTextArrivalTime.setText(getResources().getString(
						R.string.estimating_arrival_time)
						+ ".");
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
	public void updateCarLocation(LatLng location) {

		// Clearing the flag first lets the check below restart the animation after an ETA has been
		// shown. mDotsPosted stops a second loop from starting while one is already running.
		timeCalculated = false;
		mCurrentLocation = location;
		if (!mDotsPosted) {
			updateTimeCalculated();
		}

		// Before the map has loaded, the car is drawn instead on the first camera change from
		// mCurrentLocation.
		if (mIsMapLoaded) {
			mMapWrapper.showCar(mCurrentRide.getDriver(), mCurrentLocation);
		}

		final Address pickup = mCurrentRide.getPickupLocation();

		// Without both points no ETA can be asked for. Setting the flag stops the dots at their
		// next tick, and the message stays until the next location update.
		if (location == null || pickup == null) {
			timeCalculated = true;
			mTextArrivalTime.setText(R.string.driver_location_unavailable);
		} else {
			// When MapHelper returns no pickup point the zoom is skipped, and only a log entry
			// records it.
			final LatLng pickupLocation = MapHelper.fromAddress(pickup);

			if (mMapWrapper != null && mCurrentLocation != null) {
				if (pickupLocation != null) {
					mMapWrapper.zoomOnCarAndPickup(mCurrentLocation,
							pickupLocation);
				} else {
					Console.wtf("StatusEnRouteFragment",
							"updateCarLocation pickupLocation was null");
				}
			} else {
				if (mMapWrapper == null) {
					Console.wtf("StatusEnRouteFragment", "updateCarLocation mMapWrapper null");
				}
				if (mCurrentLocation == null) {
					Console.wtf("StatusEnRouteFragment",
							"updateCarLocation mCurrentLocation was null");
				}
			}

			// mEtaRequest holds only the latest request. The previous one is interrupted before it
			// is replaced, so requests for older positions are not left running alongside it.
			if (mEtaRequest != null) {
				mEtaRequest.interruptRequest();
			}

			mEtaRequest = EtaDetector.calculateETA(mContext, mCurrentLocation,
					pickupLocation, new EtaDetector.Callback() {
						@Override
						public void onTimeCalculated(int minutes) {
							// Setting the flag ends the dot loop at its next tick so it cannot
							// overwrite this text. For example, 0 gives the under-a-minute text, 1
							// the one-minute text, and 7 fills the formatted string with 7.
							timeCalculated = true;
							String humanReadableTime;
							switch (minutes) {
							case 0:
								humanReadableTime = ResourcesStorage
										.getString(
												mContext,
												R.string.car_arriving_in_less_than_a_minute);
								break;
							case 1:
								humanReadableTime = ResourcesStorage
										.getString(mContext,
												R.string.car_arriving_in_a_minute);
								break;
							default:
								humanReadableTime = ResourcesStorage
										.getString(
												mContext,
												R.string.car_is_more_a_minute_away,
												minutes);
							}
							mTextArrivalTime.setText(humanReadableTime);
						}

						@Override
						public void onFailure(String message) {
							// A failure also stops the dots. The cannot-estimate text stays until
							// the next location update restarts them.
							timeCalculated = true;
							mTextArrivalTime
									.setText(R.string.can_not_estimate_arrival_time);
						}
					});
		}
	}

	/**
	 * The same StatusFragment that the cancel button delegates to.
	 */
	public StatusFragment getStatusFragment() {
		return mStatusFragment;
	}

	public void setStatusFragment(StatusFragment statusFragment) {
		mStatusFragment = statusFragment;
	}
}
