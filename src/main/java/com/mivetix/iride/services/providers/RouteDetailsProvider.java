/*
 * Asks the Google Directions web service for a route between two addresses and reports the
 * distance and travel time of the first route's first leg. The request is built inside an
 * HttpRequestContainer handed to HttpClientProvider, whose RequestAction is returned to the
 * caller. The raw JSON goes to onResponse before any parsing; the service's meters and seconds are
 * then turned into miles and minutes for onSuccess, while any non-OK status, parse error or
 * transport failure goes to onFailure.
 */
package com.mivetix.iride.services.providers;

import android.location.Address;

import com.loopj.android.http.RequestParams;
import com.mivetix.iride.application.IRideApplication;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.res.IRideResources;
import com.mivetix.iride.services.http.HttpClientProvider;
import com.mivetix.iride.services.http.HttpRequestContainer;
import com.mivetix.iride.services.http.InternalJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

public class RouteDetailsProvider {

    private static final String TAG = "Route Details Provider";

    /**
     * While false, roundValue is never applied and callers get the unrounded values.
     */
    private static final boolean ROUNDING_RESULT = false;

    private static final String REQUEST_URl = "https://maps.googleapis.com/maps/api/directions/json";

    private static final String ROUTES = "routes";
    private static final String LEGS = "legs";
    private static final String DISTANCE = "distance";
    private static final String VALUE = "value";
    private static final String DURATION = "duration";
    private static final String STATUS = "status";
    private static final String ERROR_MESSAGE = "error_message";

    private static final String ORIGIN = "origin";
    private static final String DESTINATION = "destination";
    private static final String SENSOR = "sensor";
    
    private static final String KEY = "key";
    private static final String STATUS_OK = "OK";

    private static final int INDEX = 0;

    /**
     * Decimal places kept by roundValue.
     */
    private static final int SCALE_FACTOR = 2;
    /**
     * Meters to miles: a 5000 m leg gives 5000 × 0.000621371192 ≈ 3.1069 miles.
     */
    private static final double MILES_FACTOR = 0.000621371192;
    /**
     * Seconds to minutes, about 1/60: 900 s gives about 15.00000003 minutes.
     */
    private static final double MINUTE_FACTOR = 0.0166666667;

    public interface Callback {

        void onSuccess(double distance, double duration);

        void onFailure(String error);

        void onResponse(String result);
    }

    /**
     * Static helpers only; no instances are made.
     */
    private RouteDetailsProvider() {
        // nothing to do here
    }

    /**
     * Builds the "lat,lng" text from Java's double formatting, e.g. 40.7 and -74.0 give
     * "40.7,-74.0".
     */
    private static String formatPoint(Address point) {
        return point.getLatitude() + "," + point.getLongitude();
    }

    /**
     * BigDecimal(double) keeps the double's exact binary value, and RoundingMode.UP rounds any
     * nonzero remainder away from zero, so 15.00000003 becomes 15.01 and 3.10685596 becomes 3.11.
     */
    private static double roundValue(double src) {
        BigDecimal result = new BigDecimal(src);
        result = result.setScale(SCALE_FACTOR, RoundingMode.UP);
        return result.doubleValue();
    }
    
    

    public static RequestAction obtainRouteDetails(final Address origin, final Address destination, final Callback callback) {
        return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {

            @Override
            public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper client) {
                RequestParams params = new RequestParams();
                params.put(ORIGIN, formatPoint(origin));
                params.put(KEY, "YOUR_GOOGLE_MAPS_API_KEY");
                params.put(DESTINATION, formatPoint(destination));
                params.put(SENSOR, String.valueOf(true));
                
                // With the string-resource server selected, the directions come from that server too.
                String url = IRideResources.getCurrentServer() != null ? REQUEST_URl
                        : IRideResources.getServerURL(IRideApplication.getContext()) + "maps/api/directions/json";
                return client.get(url, params, new InternalJsonResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // Both start at zero, so the += lines below simply assign the converted
                        // values.
                        double distance = 0d;
                        double minutes = 0d;

                        Console.wtf(TAG, "RD response = " + response.toString());
                        
                        // The raw response is handed over first, for every status, even when
                        // parsing later fails.
                        if(null != callback){
                        	callback.onResponse(response.toString());
                        }
                        try {
                            String status = response.getString(STATUS);
                            if (status.equals(STATUS_OK)) {
                                // Only the first route and its first leg are used; with no
                                // waypoints in the request, the service gives each route one leg.
                                JSONObject route = response.getJSONArray(ROUTES).getJSONObject(INDEX);
                                JSONObject leg = route.getJSONArray(LEGS).getJSONObject(INDEX);

                                JSONObject distanceObj = leg.getJSONObject(DISTANCE);
                                // The leg's "value" field holds the distance in meters.
                                distance += (distanceObj.getDouble(VALUE) * MILES_FACTOR);

                                JSONObject durationObj = leg.getJSONObject(DURATION);
                                // The leg's "value" field holds the duration in seconds.
                                minutes += (durationObj.getDouble(VALUE) * MINUTE_FACTOR);

                                if (ROUNDING_RESULT) {
                                    distance = roundValue(distance);
                                    minutes = roundValue(minutes);
                                }

                                if (null != callback) {
                                    callback.onSuccess(distance, minutes);
                                }

                            } else {
                                // A non-OK status such as a failed lookup uses the service's
                                // error_message when present, else a fixed fallback text.
                                String errorMessage = response.optString(ERROR_MESSAGE, "Cannot obtain route details.");
                                if (null != callback) {
                                    callback.onFailure(errorMessage);
                                }
                            }
                        }
                        catch (Exception e) {
                            // Missing routes, legs or fields land here; getMessage() may be null,
                            // and that null is passed on as is.
                            if (null != callback) {
                                callback.onFailure(e.getMessage());
                            }
                        }
                    }

                    // Transport-level failures from the HTTP layer are forwarded unchanged.
                    @Override
                    public void onFailure(String error) {
                        if (null != callback) {
                            callback.onFailure(error);
                        }

                    }
                }.toAsyncHandler());
            }
        });
        
    }
}
