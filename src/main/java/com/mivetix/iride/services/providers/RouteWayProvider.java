/*
 * Fetches a route from the Google Directions web service and turns it into a blue map polyline.
 * The first leg of the first route is walked step by step, each step's encoded polyline is decoded
 * with decodePolyline, and the points are joined in step order into one list. The list goes into a
 * PolylineOptions given to Callback.onSuccess, or null when no points came back, while every error
 * path ends in onFailure. Unlike RouteDetailsProvider, the request's RequestAction is not
 * returned, so callers cannot cancel it through this class.
 */
package com.mivetix.iride.services.providers;

import android.graphics.Color;
import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.loopj.android.http.RequestParams;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.services.http.HttpClientProvider;
import com.mivetix.iride.services.http.HttpRequestContainer;
import com.mivetix.iride.services.http.InternalJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteWayProvider {

    private static final String TAG = "Route Way Provider";

    /**
     * The same https URL as in RouteDetailsProvider.
     */
    private static final String REQUEST_URl = "https://maps.googleapis.com/maps/api/directions/json";

    private static final String ROUTES = "routes";
    private static final String LEGS = "legs";
    private static final String POLYLINE = "polyline";

    private static final String POINTS = "points";
    private static final String STATUS = "status";
    private static final String ERROR_MESSAGE = "error_message";
    private static final String STEPS = "steps";
    private static final String ORIGIN = "origin";
    private static final String DESTINATION = "destination";
    private static final String SENSOR = "sensor";
    private static final String STATUS_OK = "OK";

    private static final String TRANSIT_MODE = "transit_mode";
    private static final int INDEX = 0;

    /**
     * Width used when the caller passes zero or a negative width.
     */
    private static final float DEFAULT_WIDTH = 5f;
    private static final int DEFAULT_COLOR = Color.BLUE;

    private RouteWayProvider() {
        // nothing to do here
    }

    private static String formatPoint(Address point) {
        return point.getLatitude() + "," + point.getLongitude();
    }

    /**
     * Decodes Google's encoded polyline format: each coordinate is a delta from the previous one,
     * stored as 5-bit chunks with 63 added to each char, and the result is divided by 1e5. For
     * example "AA" gives one point at (0.00001, 0.00001), and "@@" gives (-0.00001, -0.00001). lat
     * and lng start at zero on each call, so each step's string is decoded on its own.
     */
    private static List<LatLng> decodePolyline(String encoded) {
        int len = encoded.length();
        int index = 0;
        int lat = 0, lng = 0;
        List<LatLng> result = new ArrayList<LatLng>();
        while (index < len) {
            int shift = 0, resultInt = 0;
            int b;

            // Each char minus 63 yields 5 data bits plus a continuation bit (0x20); chunks are
            // joined low bits first until a char without that bit, e.g. 'A' is 2, so one char ends
            // the value.
            do {
                // A string that ends in the middle of a value makes charAt throw; onSuccess
                // catches it and reports the exception class name.
                b = encoded.charAt(index++) - 63;
                resultInt |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);

            // The low bit carries the sign: 2 → +1, while 1 → ~0 = -1.
            int deltaLat = ((resultInt & 1) != 0 ? ~(resultInt >> 1) : (resultInt >> 1));
            lat += deltaLat;
            shift = 0;
            resultInt = 0;

            do {
                b = encoded.charAt(index++) - 63;
                resultInt |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);

            int deltaLng = ((resultInt & 1) != 0 ? ~(resultInt >> 1) : (resultInt >> 1));
            lng += deltaLng;

            // Values are integers of 1e-5 degrees, so 1 becomes 0.00001.
            double latitude = lat;
            double longitude = lng;
            latitude /= (1E5);
            longitude /= (1E5);

            LatLng mGeoPoint = new LatLng(latitude, longitude);

            result.add(mGeoPoint);
        }
        return result;
    }

    /**
     * Width 0 makes the polyline use DEFAULT_WIDTH.
     */
    public static void obtainRouteWay(final Address origin, final Address destination, final Callback callback) {
        obtainRouteWay(origin, destination, 0, callback);
    }

    public static void obtainRouteWay(final Address origin, final Address destination, final int polylineWidth,
            final Callback callback) {
        HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {

            @Override
            public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper client) {
                RequestParams params = new RequestParams();
                params.put(ORIGIN, formatPoint(origin));
                params.put(DESTINATION, formatPoint(destination));
                params.put(SENSOR, String.valueOf(true));
                Console.wtf(TAG, "package name = " + getClass().getPackage().getName());

                if (getClass().getPackage().getName().toLowerCase().contains("city msgr")) {
                    params.put(TRANSIT_MODE, "bicycling");
                }

                // The result of client.get is returned only to HttpClientProvider; obtainRouteWay
                // itself returns nothing.
                return client.get(REQUEST_URl, params, new InternalJsonResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString(STATUS);

                            if (status.equals(STATUS_OK)) {
                                JSONArray steps = response.getJSONArray(ROUTES).getJSONObject(INDEX)
                                        .getJSONArray(LEGS).getJSONObject(INDEX).getJSONArray(STEPS);

                                int stepsNum = steps.length();
                                List<LatLng> routeWayPoints = new ArrayList<LatLng>();
                                // Every step must carry polyline.points; one missing field sends
                                // the whole response to the catch below, with no partial route.
                                for (int i = 0; i < stepsNum; i++) {
                                    JSONObject polylineObj = steps.getJSONObject(i).getJSONObject(POLYLINE);
                                    String encodedWay = polylineObj.getString(POINTS);
                                    routeWayPoints.addAll(decodePolyline(encodedWay));
                                }

                                if (null != callback) {
                                    // An OK response with no steps, or only empty point strings,
                                    // reaches the callback as null, not as an empty polyline.
                                    if (routeWayPoints.isEmpty()) {
                                        callback.onSuccess(null);
                                    } else {
                                        PolylineOptions polylineOptions = new PolylineOptions();
                                        polylineOptions.addAll(routeWayPoints);
                                        polylineOptions.color(DEFAULT_COLOR);

                                        // A width of 8 is used as given, while 0 or -3 fall back
                                        // to 5.
                                        if (polylineWidth > 0) {
                                            polylineOptions.width(polylineWidth);
                                        } else {
                                            polylineOptions.width(DEFAULT_WIDTH);
                                        }
                                        callback.onSuccess(polylineOptions);
                                    }
                                }
                            } else {
                                // getString throws when error_message is absent, and the catch
                                // below then reports that exception instead.
                                String errorMessage = response.getString(ERROR_MESSAGE);
                                if (null != callback) {
                                    callback.onFailure(errorMessage);
                                }
                            }
                        }
                        catch (Exception e) {
                            if (null != callback) {
                                // Falling back to the exception's class name means this path
                                // always passes a non-empty text to onFailure.
                                String errorMessage = e.getMessage();
                                if (errorMessage == null || errorMessage.length() == 0) {
                                    errorMessage = e.getClass().getName();
                                }
                                callback.onFailure(errorMessage);
                            }
                        }
                    }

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

    /**
     * onSuccess may receive null when the route has no points.
     */
    public interface Callback {

        void onSuccess(PolylineOptions mPolylineOptions);

        void onFailure(String error);
    }
}
