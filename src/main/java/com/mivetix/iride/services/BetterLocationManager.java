/*
 * Wraps the Google Play services fused location provider. Each constructor builds and connects a
 * GoogleApiClient. Once connected, the event-bus constructor subscribes to high-accuracy updates
 * and passes each fix to the last seen new-ride fragment or posts it as UserLocationInfoReturned
 * on a main-thread bus. The other constructor checks the device location settings instead and may
 * show a resolution dialog. The latest fix and the bus registration live in static fields, so all
 * instances and the static helpers share them, and the getters fall back to (0, 0) when no fix
 * exists.
 */
package com.mivetix.iride.services;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.events.GlobalEventBus;
import com.mivetix.iride.events.MainThreadEventBus;
import com.mivetix.iride.events.ottoevents.UserLocationInfoReturned;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.Global;

public class BetterLocationManager {

    /**
     * Request code handed to startResolutionForResult; the activity receives it in
     * onActivityResult to tell the settings dialog's result apart from others.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    static String TAG = "BetterLocationManager";

    /**
     * Static because the listener built by the static defaultLocationListener reads it and has no
     * instance to look at; set only by the event-bus constructor.
     */
    static boolean useEventBus;
    static MainThreadEventBus mainThreadEventBus;

    /**
     * The instance registered on the bus, kept so the static disconnectClient can unregister it;
     * each later event-bus constructor overwrites it.
     */
    static Object thisObj;

    // "isConnected" in google terminology
    static boolean isLocationServicesConnected = false;

    /**
     * Written in onConnected and by every default listener callback; shared across all instances
     * and null until a first fix arrives.
     */
    static Location mLastKnownLocation = null;

    LatLng lastLL;

    /**
     * Per-instance client set by either build method; while it is null the internal-manager
     * getters return their (0, 0) defaults.
     */
    private GoogleApiClient mGoogleApiClient;

    private static LocationRequest internalLocationRequest;
    /**
     * Remembered by requestLocationUpdatesFromClient only after the request call has been made.
     */
    private static LocationListener internalLocationListener;


    /**
     * Builds a client with empty connection callbacks and runs the settings check. It neither
     * registers on the bus nor requests updates, so the cached fix changes here only through other
     * instances.
     */
    public BetterLocationManager(final Context context, Activity activity) {

        buildGoogleApiClientWithprompt(context, activity, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
            }

            @Override
            public void onConnectionSuspended(int i) {
            }
        }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
            }
        });

    }

    public BetterLocationManager(final Context context, boolean useEventBusIn) {

        Console.wtf(TAG, "BetterLocationManager");

        if (context != null) {

            // Bus registration happens before the client is built, so the bus already exists when
            // onConnected posts the first fix.
            useEventBus = useEventBusIn;
            if (useEventBus) {
                mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
                thisObj = this;
                mainThreadEventBus.register(this);
                Console.wtf(TAG, "Registering Bus 8");
            }

            if (mGoogleApiClient == null) {
                buildGoogleApiClient(context, new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {

                        isLocationServicesConnected = true;

                        // Updates are requested before the last location is read, so a fix the
                        // provider already holds is delivered at once rather than after the first
                        // 10 s interval.
                        requestLocationUpdatesFromClient(defaultLocationRequest(), defaultLocationListener());

                        mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (mLastKnownLocation != null) {

                            Console.wtf(TAG, "onConnected lastKnown = " + mLastKnownLocation.toString());
                            if (useEventBus && mainThreadEventBus != null) {
                                Console.wtf(TAG, "Posting onConnected location");
                                // Unlike the listener, which picks one target, the connect path
                                // delivers to the fragment when one is present and also posts to
                                // the bus.
                                if (Global.getInstance().getLastSeenNewRideFragment() != null) {
                                    Global.getInstance().getLastSeenNewRideFragment().userLocationUpdate(new UserLocationInfoReturned(mLastKnownLocation));
                                }
                                mainThreadEventBus.post(new UserLocationInfoReturned(mLastKnownLocation));
                            }

                        } else {
                            Console.wtf(TAG, "onConnected lastKnown was null");
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // Clearing the flag only records the state; nothing here requests updates
                        // again after a suspension or failure.
                        isLocationServicesConnected = false;
                    }
                }, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        isLocationServicesConnected = false;
                    }
                });
            } else {
                Console.w(TAG, "Cannot initialize: already connected");
            }
        } else {
            Console.e(TAG, "Cannot initialize: context was null");
        }

    }

    /**
     * Each call returns a new listener that caches the fix and forwards it only when useEventBus
     * is set and the bus exists. The fragment, when present, gets the update directly; otherwise
     * it is posted to the bus, so each update reaches one of the two.
     */
    public static LocationListener defaultLocationListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location newLastKnownLocation) {

                Console.v(TAG, "Location changed: " + newLastKnownLocation.toString());
                mLastKnownLocation = newLastKnownLocation;
                if (useEventBus) {
                    if (mainThreadEventBus != null) {
                        if (Global.getInstance().getLastSeenNewRideFragment() != null) {
                            Global.getInstance().getLastSeenNewRideFragment().userLocationUpdate(new UserLocationInfoReturned(newLastKnownLocation));
                        } else {
                            mainThreadEventBus.post(new UserLocationInfoReturned(newLastKnownLocation));
                        }
                    } else {
                        Console.i(TAG, "Posting onConnected location mainthreadeventbus was null");
                    }
                } else {
                    Console.i(TAG, "Posting onConnected location use event bus was false");
                }

            }
        };
    }

    public static LocationRequest defaultLocationRequest() {
        // Update interval 10s, fastest interval 2s
        return setupNewLocationRequest(10000, 2000, 0, LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public static LocationRequest idleLocationRequest() {
        // Update interval 60s, fastest interval 10s, smallest displacement 10m
        return setupNewLocationRequest(60000, 10000, 10, LocationRequest.PRIORITY_LOW_POWER);
    }

    /**
     * The fastest interval caps how often updates arrive even when other requests ask for more; a
     * displacement of 0 applies no distance filter.
     */
    public static LocationRequest setupNewLocationRequest(long interval, long fastestInterval, float displacement, int priority) {
        LocationRequest newRequest = new LocationRequest();
        newRequest.setInterval(interval);
        newRequest.setFastestInterval(fastestInterval);
        newRequest.setSmallestDisplacement(displacement);
        newRequest.setPriority(priority);
        return newRequest;
    }

    /**
     * Builds the same request as setupNewLocationRequest from the same four arguments.
     */
    public static LocationRequest setupStaticNewLocationRequest(long interval, long fastestInterval, float displacement, int priority) {
        LocationRequest newRequest = new LocationRequest();
        newRequest.setInterval(interval);
        newRequest.setFastestInterval(fastestInterval);
        newRequest.setSmallestDisplacement(displacement);
        newRequest.setPriority(priority);
        return newRequest;
    }

    /**
     * Unregisters whichever instance thisObj last held. Any exception, including one from a null
     * bus, is caught and printed. The client itself stays connected.
     */
    public static void disconnectClient() {
        try {
            if (useEventBus) {
                mainThreadEventBus.unregister(thisObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null location throws NullPointerException here, whereas the instance getLatLngFromLocation
     * maps null to (0, 0).
     */
    public static LatLng getsLatLngFromLocation(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }


    /// Start instance version ///////////////////////////////
    protected synchronized void buildGoogleApiClient(final Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailed) {
        // connect() is asynchronous, so the callbacks run later and the constructor returns before
        // onConnected has set the connected flag or the cached fix.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailed)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    // prompting means it asks to enabled location services for app
    protected synchronized void buildGoogleApiClientWithprompt(final Context context, final Activity activity, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailed) {

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailed)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();

        // The check uses the default request, so the settings must allow high-accuracy updates;
        // Bluetooth scanning is not required.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(defaultLocationRequest());

        builder.setNeedBle(false);


        // The check is issued right after connect(), and its outcome arrives later through the
        // callback below.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates locationSettingsStates = result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        break;
                    // The dialog's outcome comes back to the activity's onActivityResult under
                    // REQUEST_CHECK_SETTINGS. If sending the intent fails, the error is swallowed
                    // and no dialog appears.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(
                                    (Activity) context,
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    /**
     * The fused API needs a connected client, which holds when this runs from onConnected. The
     * request and listener are stored statically only after the call, so they reflect the latest
     * subscription.
     */
    public void requestLocationUpdatesFromClient(LocationRequest internalLocationRequestIn, LocationListener internalLocationListenerIn) {
        if (LocationServices.FusedLocationApi != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, internalLocationRequestIn, internalLocationListenerIn);
            internalLocationListener = internalLocationListenerIn;
            internalLocationRequest = internalLocationRequestIn;
        }
    }

    /**
     * Behaves like disconnectClient: it unregisters thisObj, which may be a different instance
     * from this one.
     */
    public void disconnectMyClient() {
        try {
            if (useEventBus) {
                mainThreadEventBus.unregister(thisObj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDisconnected() {
        Console.w(TAG, "Client disconnected");
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        Console.e(TAG, "Connection failed " + connectionResult.toString());
    }

    public Location getLastKnownLocationFromInternalManager() {
        // Copies provider and other fields from the cached location (if any) and then zeroes the
        // coordinates, so (0, 0) marks no fix.
        Location defaultLocation = mLastKnownLocation != null ? new Location(mLastKnownLocation) : new Location("");
        defaultLocation.setLatitude(0.0);
        defaultLocation.setLongitude(0.0);

        // The provider's own fix wins; the cached fix only supplies the extra fields of the
        // fallback. For example, a cached fused fix at (45.1, 7.6) with the provider returning
        // null yields a fused-provider location at (0, 0).
        if (mGoogleApiClient != null) {
            if (LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) != null) {
                return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } else {
                return defaultLocation;
            }
        } else {
            return defaultLocation;
        }
    }

    /**
     * Uses the same order as getLastKnownLocationFromInternalManager but returns a LatLng, and a
     * NullPointerException while reading also yields (0, 0).
     */
    public LatLng getLastKnownLatLngFromInternalManager() {

        LatLng emptyLatLng = new LatLng(0.0, 0.0);
        try {
            if (mGoogleApiClient != null) {
                if (LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) != null) {
                    return getLatLngFromLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
                } else {
                    return emptyLatLng;
                }
            } else {
                return emptyLatLng;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return emptyLatLng;
        }

    }

    /**
     * Returns null before any fix has arrived; callers must check for that.
     */
    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    /**
     * A null cache yields (0, 0) through getLatLngFromLocation rather than null.
     */
    public LatLng getLastKnownLocationLatLng() {
        return getLatLngFromLocation(mLastKnownLocation);
    }

    /**
     * Null maps to (0, 0), which callers cannot tell apart from a real fix at that point.
     */
    public LatLng getLatLngFromLocation(Location location) {
        try {
            return new LatLng(location.getLatitude(), location.getLongitude());
        } catch (NullPointerException e) {
            return new LatLng(0, 0);
        }
    }
    /// End instance version ///////////////////////////////
}
