/*
 * Decides whether a coordinate lies at an airport by calling the server's reverse-geocoding
 * endpoint and scanning the type tags of every returned result. The request is built inside an
 * HttpRequestContainer, so it goes through the shared client in HttpClientProvider, and the
 * returned RequestAction lets the caller interrupt it. The callback gets true as soon as any
 * result carries the "airport" type. It gets false for a non-OK status or no match, and onFailure
 * for transport errors or malformed JSON.
 */
package com.mivetix.iride.services.detectors;

import android.location.Address;

import com.loopj.android.http.RequestParams;
import com.mivetix.iride.application.IRideApplication;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.res.IRideResources;
import com.mivetix.iride.services.http.HttpClientProvider;
import com.mivetix.iride.services.http.HttpRequestContainer;
import com.mivetix.iride.services.http.InternalJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirportDetector {
    private static final String TAG = "Airport Detector";

    private static final String AIRPORT = "airport";
    private static final String TYPES = "types";
    private static final String RESULTS = "results";
    private static final String STATUS = "status";
    private static final String SENSOR = "sensor";
    private static final String LAT = "latitude";
    private static final String LON = "longitude";
    private static final String STATUS_OK = "OK";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String STATE = "state";
    private static final String ERROR_MESSAGE = "error_message";
    private static final String LANGUAGE = "language";
    private static final String REQUEST_URL = "API/revgeo";

    public static RequestAction detectAirport(Address address, Callback callback) {
        // Only the latitude and longitude of the address are used.
        return detectAirport(address.getLatitude(), address.getLongitude(), callback);
    }

    public static RequestAction detectAirport(final double latitude, final double longitude, final Callback callback) {
        return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
            @Override
            public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper client) {
                RequestParams params = new RequestParams();
                // Coordinates are sent as decimal strings built by string concatenation.
                params.put(LAT, "" + latitude);
                params.put(LON, "" + longitude);
                params.put(SENSOR, String.valueOf(true));
                params.put(LANGUAGE, "en");
                // The access token and state are added only while an authorization model is held;
                // otherwise the request goes out without them.
                if (Global.authorizeModel != null) {
                    params.put(ACCESS_TOKEN, Global.authorizeModel.getAccessToken());
                    params.put(STATE, Global.authorizeModel.getState());
                }
                // The path is appended directly to the server URL with no separator added.
                return client.get(IRideResources.getServerURL(IRideApplication.getContext()) + REQUEST_URL,
                        params, new InternalJsonResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    // getString and getJSONArray throw when the key is missing or
                                    // has the wrong type, which sends a malformed reply to
                                    // onFailure through the catch below.
                                    String status = response.getString(STATUS);
                                    if (status.equals(STATUS_OK)) {
                                        JSONArray results = response.getJSONArray(RESULTS);
                                        int len = results.length();
                                        if (len == 0)
                                            callback.onDetectionCompleted(false);
                                        else {
                                            // Example: for results
                                            // [{types:["route"]},{types:["airport","establishment"]}]
                                            // the scan returns true on the second result; the
                                            // return stops both loops, so the callback fires once.
                                            for (int i = 0; i < len; i++) {
                                                JSONObject adres = results.getJSONObject(i);
                                                JSONArray types = adres.getJSONArray(TYPES);
                                                for (int j = 0; j < types.length(); j++) {
                                                    if (types.getString(j).equals(AIRPORT)) {
                                                        callback.onDetectionCompleted(true);
                                                        return;
                                                    }
                                                }
                                            }
                                            // Reached only after every result was scanned without
                                            // an "airport" tag.
                                            callback.onDetectionCompleted(false);
                                        }
                                    }
                                    else
                                        callback.onDetectionCompleted(false);
                                } catch (Exception ex) {
                                    // This also catches exceptions thrown from inside
                                    // onDetectionCompleted, which are then reported through
                                    // onFailure as well.
                                    String message = ex.getMessage();
                                    callback.onFailure(message);
                                }
                            }

                            @Override
                            public void onFailure(String message) {
                                // Transport failures arrive here as a message, including the
                                // "Response timeout" raised by the default handler timeout.
                                callback.onFailure(message);
                            }
                        }.toAsyncHandler());
            }
        });
    }

    public interface Callback {

        void onDetectionCompleted(boolean isAirport);

        void onFailure(String message);
    }
}
