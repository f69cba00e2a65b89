/*
 * Fetches cars near a point from the transport service and reports at most MAX_CARS of them as
 * JSON objects. The LatLng, Location and Address overloads reduce their input to latitude and
 * longitude and delegate to the double form. An array reply is filtered into a list. An object
 * reply, an empty list or an interrupted request all end in onNotFound, and only transport
 * failures reach onFailure.
 */
package com.mivetix.iride.services.detectors;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyCarsDetector {
    static String TAG = "NearbyCarsDetector";
    /**
     * Caps both the list's initial capacity and the number of array indices examined.
     */
    private static final int MAX_CARS = 8;


    public static RequestAction getNearbyCars(final Context context, LatLng position,
                                              Callback callback) {
        return getNearbyCars(context, position.latitude, position.longitude, callback);
    }

    public static RequestAction getNearbyCars(final Context context, Location location,
                                              Callback callback) {
        return getNearbyCars(context, location.getLatitude(), location.getLongitude(), callback);
    }

    public static RequestAction getNearbyCars(final Context context, Address address,
                                              Callback callback) {
        return getNearbyCars(context, address.getLatitude(), address.getLongitude(), callback);
    }



    public static RequestAction getNearbyCars(final Context context, final double latitude,
                                              final double longitude, final Callback callback) {
        return TransportationJsonClientUsage.getNearbyCars(context, latitude, longitude, new TransportationJsonResponseHandler.TransportationCallback() {
            @Override
            public void onSuccess(JSONObject resultJson) {
                // A reply that is a single object rather than an array is treated as no cars,
                // whatever it contains.
                callback.onNotFound();
            }

            @Override
            public void onSuccess(JSONArray cars) {
                ArrayList<JSONObject> jsonCars = new ArrayList<>(MAX_CARS);
                // The cap counts indices, not accepted cars: for ten entries where the third is
                // not an object, indices 0 to 7 are read and seven cars are returned.
                for (int i = 0; i < cars.length() && i < MAX_CARS; i++) {
                    try {
                        // getJSONObject throws for a non-object entry, which is then skipped
                        // without any report.
                        jsonCars.add(cars.getJSONObject(i));
                    } catch (Exception ex) {
                    }
                }
                if (jsonCars.isEmpty())
                    callback.onNotFound();
                else {
                    Console.wtf(TAG, "found cars nearby: " + jsonCars.size());
                    callback.onFound(jsonCars);
                }
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }

            @Override
            public void onInterrupt() {
                // An interruption is reported as no cars found, not as a failure.
                callback.onNotFound();
            }
        });
    }

    public interface Callback {
        void onFound(ArrayList<JSONObject> cars);

        void onNotFound();

        void onFailure(String message);
    }


}
