/*
 * Estimates travel time in minutes between two points through the transport service's hours query.
 * The Address and Location overloads convert their points to LatLng and delegate to the LatLng
 * form. That form reads a "Minutes" field from the reply and reports either the number or a
 * localized failure message.
 */
package com.mivetix.iride.services.detectors;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.res.ResourcesStorage;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import org.json.JSONObject;

public class EtaDetector {
    private static final String MINUTES = "Minutes";
    public static final int LESS_MINUTE = 0;
    public static final int MINUTE = 1;
    String url;

    public static RequestAction calculateETA(final Context context, Address start, Address end,
                                             final Callback callback) {
        return calculateETA(context, MapHelper.fromAddress(start), MapHelper.fromAddress(end), callback);
    }

    public static RequestAction calculateETA(final Context context, Location start, Location end,
                                             final Callback callback) {
        return calculateETA(context, MapHelper.fromLocation(start), MapHelper.fromLocation(end), callback);
    }

    public static RequestAction calculateETA(final Context context, LatLng start, LatLng end,
                                             final Callback callback) {
        return TransportationJsonClientUsage.getHours(context, start, end, null, null, new TransportationJsonResponseHandler.TransportationCallback() {
            @Override
            public void onSuccess(JSONObject timeJson) {
                Integer minutes = null;
                // getInt also parses numeric strings, so {"Minutes":"12"} gives 12.
                // {"Minutes":"soon"} throws, the exception is swallowed, and the reply ends in the
                // failure branch below.
                try {
                    // opt returns Java null only for a missing key; an explicit JSON null comes
                    // back as JSONObject.NULL, which makes getInt throw and leaves minutes null.
                    if (timeJson.opt(MINUTES) != null)
                        minutes = timeJson.getInt(MINUTES);
                } catch (Exception e) {
                }
                if (minutes != null)
                    callback.onTimeCalculated(minutes);
                else {
                    // A reply without a usable number is reported through onFailure with the
                    // localized can_not_estimate_arrival_time string, never as zero minutes.
                    String msg = ResourcesStorage.getString(context, R.string.can_not_estimate_arrival_time);
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }
        });
    }

    public interface Callback {

        void onTimeCalculated(int minutes);

        void onFailure(String message);
    }
}
