/*
 * Turns coordinates or place names into android.location.Address lists by calling the app server's
 * geocoding endpoints, and reports the outcome to a Callback on the UI thread. Each public entry
 * point wraps its query in a RequestFactory and passes it to processSearchRequest, which returns a
 * RequestAction the caller can poll or interrupt. When the platform Geocoder is present, the web
 * call is deferred through a background thread and a UI-thread post, so an interrupt that arrives
 * first cancels it. Otherwise fromWebService is called directly. Server replies are parsed by
 * GeocoderResponseHandler off the UI thread and then mapped to onReceive, onNotFound or onFailed.
 */
package com.mivetix.iride.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.loopj.android.http.RequestParams;
import com.mivetix.iride.application.IRideApplication;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FailureHandler;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.res.IRideResources;
import com.mivetix.iride.services.http.HttpClientProvider;
import com.mivetix.iride.services.http.HttpRequestContainer;
import com.mivetix.iride.services.http.InternalJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocoderWrapper {
    private static final String TAG = "Geocoder Wrapper";
    /**
     * Shared by all calls. It is built once, from the first context passed in while
     * Geocoder.isPresent() is true, and stays null on devices without a geocoder backend.
     */
    private static Geocoder mGeocoder;
    /**
     * Path appended to the server URL for coordinate lookups.
     */
    private static final String REQUEST_URL = "API/revgeo";

    // Location parameters
    private static final String LAT_LNG = "latlng";
    private static final String LAT = "latitude";
    private static final String LNG = "longitude";
    private static final String BOUNDS = "bounds";
    private static final String SENSOR = "sensor";
    private static final String ADDRESS = "address";
    private static final boolean FILTERING_ADDRESSES = false;
    /**
     * Path appended to the server URL for place-name lookups, with or without bounds.
     */
    private static final String REQUEST_URL_ADDRESS = "API/geo";

    /**
     * Returns null when no geocoder backend is present, which makes processSearchRequest call the
     * web service directly.
     */
    private static Geocoder getGeocoder(Context context) {
        if (Geocoder.isPresent() && mGeocoder == null)
            mGeocoder = new Geocoder(context);
        return mGeocoder;
    }

    /**
     * Supplies one query in two forms: a web-service request that reports to a Callback, and a
     * direct platform Geocoder lookup.
     */
    private interface RequestFactory {
        RequestAction fromWebService(Callback callback);

        List<Address> fromGeocoder(Geocoder geocoder) throws Exception;
    }

    /**
     * The returned wrapper delegates to mCurrentAction. That field first points at a placeholder
     * whose state only tracks interruption, and is later swapped for the action returned by
     * fromWebService, so interruptRequest and isRequestFinished reach whichever request is
     * current.
     */
    private static RequestAction processSearchRequest(Context context, final RequestFactory factory,
                                                      final Callback callback) {
        Geocoder geocoder = getGeocoder(context);
        if (geocoder != null) {
            Console.d(TAG, "geocoder not null");
            return new RequestAction() {
                // Placeholder action. Its instance initializer starts the thread as soon as it is
                // constructed, so the deferral is already under way when processSearchRequest
                // returns.
                private RequestAction mCurrentAction = new RequestAction() {

                    // STATE_FINISHED means the request is finished or interrupted
                    private int mRequestState;

                    {
                        // The thread does no lookup itself; it only posts back, so the state check
                        // and fromWebService both run on the UI thread rather than on the caller's
                        // stack.
                        Thread thread = new Thread() {
                            public void run() {
                                try {

                                    UIThread.postAction(new Runnable() {
                                        public void run() {
                                            // An interrupt that lands before this runnable runs
                                            // sets the state to finished and no web request is ever sent;
                                            // the same guard keeps the request from starting
                                            // twice.
                                            if (mRequestState != RequestAction.STATE_FINISHED) {
                                                mRequestState = RequestAction.STATE_FINISHED;
                                                // Replaces the outer wrapper's field, so later
                                                // interrupt or status calls go to the real web
                                                // request instead of this placeholder.
                                                mCurrentAction = factory.fromWebService(callback);
                                            }
                                        }
                                    });
                                } catch (final Exception ex) {
                                    // Reached only if posting the first runnable throws; the same
                                    // guarded post is then tried once more.
                                    Console.wtf(TAG, "exx " + ex.toString());

                                    UIThread.postAction(new Runnable() {
                                        public void run() {
                                            if (mRequestState != RequestAction.STATE_FINISHED) {
                                                mRequestState = RequestAction.STATE_FINISHED;
                                                mCurrentAction = factory.fromWebService(callback);
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        thread.start();
                    }

                    public void interruptRequest() {
                        // Before the swap, this stops the pending web request from being created.
                        // After the swap, the outer wrapper no longer calls this method.
                        mRequestState = RequestAction.STATE_FINISHED;
                    }

                    // True after an interrupt, so a caller that cancelled before the post ran sees
                    // the request as done.
                    public boolean isRequestFinished() {
                        return mRequestState == RequestAction.STATE_FINISHED;
                    }
                };

                // Forwards to whichever action is current; once swapped, this interrupts the
                // actual HTTP request.
                public void interruptRequest() {
                    mCurrentAction.interruptRequest();
                }

                public boolean isRequestFinished() {
                    return mCurrentAction.isRequestFinished();
                }

            };
        } else {
            Console.wtf(TAG, "geocoder null");
            // No geocoder backend, so the web request is built right away on the caller's thread
            // and its own RequestAction is returned.
            return factory.fromWebService(callback);
        }
    }

    /**
     * Reverse lookup. The argument checks in fromLocationSend run when the web request is created,
     * which on the deferred path happens inside the UI-thread runnable rather than in this call.
     */
    public static RequestAction fromLocation(final Context context, final double latitude,
                                             final double longitude, final int maxResults, final Callback callback) {
        return processSearchRequest(context, new RequestFactory() {
            public RequestAction fromWebService(final Callback callback) {
                // Sends the coordinates to the revgeo endpoint; maxResults caps how many parsed
                // results reach the callback.
                return fromLocationSend(context, latitude, longitude, maxResults, callback);
            }

            public List<Address> fromGeocoder(Geocoder geocoder) throws Exception {
                // Platform reverse lookup with the same coordinates and result cap.
                return geocoder.getFromLocation(latitude, longitude, maxResults);
            }
        }, callback);
    }

    public static RequestAction fromLocationName(final Context context, final String locationName,
                                                 final int maxResults, final Callback callback) {
        return processSearchRequest(context, new RequestFactory() {
            public RequestAction fromWebService(final Callback callback) {
                // Resolves to the private three-argument overload, since no Context is passed;
                // that overload sends to the geo endpoint.
                return fromLocationName(locationName, maxResults, callback);
            }

            public List<Address> fromGeocoder(Geocoder geocoder) throws Exception {
                return geocoder.getFromLocationName(locationName, maxResults);
            }
        }, callback);
    }

    /**
     * Forward lookup limited to a lat/lng box, given as lower-left and upper-right corners.
     */
    public static RequestAction fromLocationName(Context context, final String locationName,
                                                 final int maxResults, final double lowerLeftLatitude, final double lowerLeftLongitude,
                                                 final double upperRightLatitude, final double upperRightLongitude, final Callback callback) {
        return processSearchRequest(context, new RequestFactory() {
            public RequestAction fromWebService(final Callback callback) {
                // Resolves to the private eight-argument overload. The Callback passed here wraps
                // the caller's, so results are logged and run through filteringAddresses first.
                return fromLocationName(locationName, maxResults, lowerLeftLatitude,
                        lowerLeftLongitude, upperRightLatitude, upperRightLongitude,
                        new Callback() {
                            public void onReceive(List<Address> addresses) {

                                List<Address> filArr;
                                Console.d(TAG, "geocode on recieve");
                                // The response handler calls onReceive only with a non-empty list,
                                // so addresses is never null here.
                                for (Address a : addresses) {
                                    Console.d(TAG, "geocodeResult: " + a.toString());
                                }

                                filArr = filteringAddresses(addresses, lowerLeftLatitude,
                                        lowerLeftLongitude, upperRightLatitude,
                                        upperRightLongitude);
                                callback.onReceive(filArr);
                            }

                            public void onNotFound() {
                                // Not-found and failure pass straight through to the caller's
                                // callback.
                                callback.onNotFound();
                            }

                            public void onFailed(String message) {
                                callback.onFailed(message);
                            }
                        });
            }

            public List<Address> fromGeocoder(Geocoder geocoder) throws Exception {
                List<Address> addresses;
                // Platform lookup with the same box, followed by the same filtering step as the
                // web path.
                addresses = geocoder.getFromLocationName(locationName, maxResults,
                        lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude,
                        upperRightLongitude);
                addresses = filteringAddresses(addresses, lowerLeftLatitude,
                        lowerLeftLongitude, upperRightLatitude, upperRightLongitude);
                return addresses;
            }
        }, callback);
    }

    /**
     * Joins two coordinates with a comma using Double.toString; for example, (45.5, 9.2) gives
     * "45.5,9.2".
     */
    private static String formatPoint(double latitude, double longitude) {
        return "" + latitude + "," + longitude;
    }

    /**
     * Builds the bounds parameter as the lower-left pair, a pipe, then the upper-right pair;
     * (45.0, 9.0, 46.0, 10.0) gives "45.0,9.0|46.0,10.0".
     */
    private static String formatBounds(double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude) {
        return "" + lowerLeftLatitude + "," + lowerLeftLongitude + "|" + upperRightLatitude + ","
                + upperRightLongitude;
    }

    /**
     * Turns a JSON geocoding reply into Address objects and reports the outcome through one
     * Callback. Parsing runs on a new thread, and every callback from onSuccess is posted to the
     * UI thread.
     */
    private static class GeocoderResponseHandler extends InternalJsonResponseHandler {
        private static final String STATUS = "status";
        private static final String ERROR_MESSAGE = "error_message";
        private static final String STATUS_OK = "OK";
        /**
         * Status meaning the query ran but matched nothing; it is mapped to onNotFound rather than
         * onFailed.
         */
        private static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
        private static final String RESULTS = "results";
        private static final String FORMATTED_ADDRESS = "formatted_address";
        private static final String GEOMETRY = "geometry";
        private static final String LOCATION = "location";
        private static final String LAT = "lat";
        private static final String LNG = "lng";
        private static final String ADDRESS_COMPONENTS = "address_components";
        private static final String TYPES = "types";
        private static final String LONG_NAME = "long_name";
        private static final String SHORT_NAME = "short_name";
        private static final String STREET_NUMBER = "street_number";
        private static final String ROUTE = "route";
        private static final String LOCALITY = "locality";
        private static final String ADMINISTRATIVE_AREA_LEVEL_2 = "administrative_area_level_2";
        private static final String ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";
        private static final String POSTAL_CODE = "postal_code";
        private static final String COUNTRY = "country";
        private Callback mCallback;
        private static final int ADDRESS_LINE_INDEX = 0;
        /**
         * Maximum number of results to parse; -1 means all of them.
         */
        private int mLimit;

        public GeocoderResponseHandler(int limit, Callback callback) {
            super();
            this.mLimit = limit;
            this.mCallback = callback;
        }

        private static String findComponent(JSONArray addressComponents, String componentType)
                throws Exception {
            return findComponent(addressComponents, componentType, false);
        }

        /**
         * Scans components in order and returns the first one whose types array contains
         * componentType, as its long_name, or as its short_name when isShort is set. Returns null
         * if none matches. A component without a types array, or without the requested name field,
         * throws; that ends parsing and surfaces as onFailed.
         */
        private static String findComponent(JSONArray addressComponents, String componentType,
                                            boolean isShort) throws Exception {
            for (int i = 0; i < addressComponents.length(); i++) {
                JSONObject component = addressComponents.getJSONObject(i);
                JSONArray types = component.getJSONArray(TYPES);
                for (int j = 0; j < types.length(); j++) {
                    String type = types.getString(j);
                    if (type.equals(componentType)) {
                        if (isShort) {
                            return component.getString(SHORT_NAME);
                        } else {
                            return component.getString(LONG_NAME);
                        }
                    }
                }
            }
            return null;

        }

        /**
         * geometry.location lat/lng and address_components are required and throw if absent.
         * formatted_address is optional and becomes an empty string through optString. Each named
         * part left unmatched is stored as null on the Address.
         */
        private static Address addressFromJson(JSONObject data) throws Exception {
            // The default locale only tags the Address; field values are taken as-is from the
            // reply.
            Address address = new Address(Locale.getDefault());
            JSONObject geometry = data.getJSONObject(GEOMETRY);
            JSONObject location = geometry.getJSONObject(LOCATION);
            address.setLatitude(location.getDouble(LAT));
            address.setLongitude(location.getDouble(LNG));
            String addressLine = data.optString(FORMATTED_ADDRESS);
            addressLine = addressLine.trim();
            address.setAddressLine(ADDRESS_LINE_INDEX, addressLine);
            JSONArray addressComponents = data.getJSONArray(ADDRESS_COMPONENTS);
            String streetNumber = findComponent(addressComponents, STREET_NUMBER);
            address.setSubThoroughfare(streetNumber);
            String route = findComponent(addressComponents, ROUTE);
            address.setThoroughfare(route);
            String locality = findComponent(addressComponents, LOCALITY);
            address.setLocality(locality);

            String administrativeAreaLevel2 = findComponent(addressComponents,
                    ADMINISTRATIVE_AREA_LEVEL_2);
            address.setSubAdminArea(administrativeAreaLevel2);
            String administrativeAreaLevel1 = findComponent(addressComponents,
                    ADMINISTRATIVE_AREA_LEVEL_1);
            address.setAdminArea(administrativeAreaLevel1);

            String postalCode = findComponent(addressComponents, POSTAL_CODE);
            address.setPostalCode(postalCode);

            String country = findComponent(addressComponents, COUNTRY);
            address.setCountryName(country);

            return address;
        }

        /**
         * Maps the reply's status to a result. OK gives a list of at most limit entries,
         * ZERO_RESULTS gives null, and any other status throws, with the server's error_message
         * when present or else the status code. For example, limit 3 with 5 results yields 3
         * addresses, while limit 0 yields an empty list, which onSuccess also reports as not
         * found.
         */
        private static List<Address> getAddresses(JSONObject data, int limit) throws Exception {
            List<Address> result;
            String status = data.getString(STATUS);
            if (status.equals(STATUS_OK)) {
                result = new ArrayList<Address>();
                JSONArray addressesData = data.getJSONArray(RESULTS);
                int length = addressesData.length();
                // -1 is replaced by the result count so the loop below takes everything. Any other
                // negative limit stops the loop at once and gives an empty list.
                if (limit == -1)
                    limit = length;
                if (length == 0)
                    return result;
                for (int i = 0; i < length && i < limit; i++) {
                    JSONObject addressData = addressesData.getJSONObject(i);
                    Address address = addressFromJson(addressData);
                    result.add(address);
                }
                return result;
            } else if (status.equals(STATUS_ZERO_RESULTS)) {
                return null;
            } else if (data.opt(ERROR_MESSAGE) != null) {
                // Reached when the status is neither OK nor ZERO_RESULTS and the reply has an
                // error_message key; opt returns null only for an absent key.
                String errorMessage = data.getString(ERROR_MESSAGE);
                throw new RuntimeException(errorMessage);
            } else {
                throw new RuntimeException("Status code: " + status);
            }
        }

        @Override
        public void onSuccess(final JSONObject response) {
            Thread thread = new Thread() {
                public void run() {
                    try {
                        final List<Address> addresses = getAddresses(response, mLimit);
                        UIThread.postAction(new Runnable() {
                            public void run() {
                                // Null (from ZERO_RESULTS) and an empty list both count as not
                                // found.
                                if (addresses == null || addresses.isEmpty()) {
                                    mCallback.onNotFound();
                                } else {
                                    mCallback.onReceive(addresses);
                                }
                            }
                        });
                    } catch (final Exception e) {
                        UIThread.postAction(new Runnable() {
                            @Override
                            public void run() {
                                // Any parse error, or non-OK status thrown by getAddresses, ends
                                // here as onFailed with a message from FailureHandler.
                                String errorMessage = FailureHandler.getMessage(e);
                                mCallback.onFailed(errorMessage);
                            }
                        });
                    }
                }
            };
            thread.start();
        }

        @Override
        public void onFailure(String message) {
            // A transport-level failure is passed on directly, without the thread hop used in
            // onSuccess.
            mCallback.onFailed(message);

        }

    }

    /**
     * Concrete class with empty methods, so callers override only the outcomes they need.
     */
    public static class Callback {

        public void onReceive(List<Address> addresses) {
        }

        public void onNotFound() {
        }

        public void onFailed(String message) {
        }
    }

    /**
     * Reverse lookups go to the server URL plus REQUEST_URL. A fresh response handler is made for
     * each send, so the limit and callback are bound per request.
     */
    private static RequestAction sendSearchRequest(final Context context, final RequestParams params, final int limit,
                                                   final Callback callback) {
        return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
            public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClient) {
                final GeocoderResponseHandler responseHandler = new GeocoderResponseHandler(limit, callback);
                String url = IRideResources.getServerURL(context) + REQUEST_URL;
                return httpClient.get(url, params, responseHandler.toAsyncHandler());
            }
        });
    }

    /**
     * Works like sendSearchRequest but for name lookups: it targets REQUEST_URL_ADDRESS and takes
     * the server URL from the application context instead of a caller-supplied one.
     */
    private static RequestAction sendSearchRequestGoogle(final RequestParams params, final int limit,
                                                         final Callback callback) {
        return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
            public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper httpClient) {
                final GeocoderResponseHandler responseHandler = new GeocoderResponseHandler(limit, callback);
                String url = IRideResources.getServerURL(IRideApplication.getContext()) + REQUEST_URL_ADDRESS;
                return httpClient.get(url, params, responseHandler.toAsyncHandler());
            }
        });
    }

    private static RequestAction fromLocationSend(Context context,
                                                  double latitude, double longitude, final int maxResults, final Callback callback) {
        // Ranges are inclusive: latitude 90 passes and 90.5 throws; longitude -180 passes and
        // -180.1 throws.
        if (latitude < -90 || latitude > 90)
            throw new IllegalArgumentException("latitude == " + latitude);
        if (longitude < -180 || longitude > 180)
            throw new IllegalArgumentException("longitude == " + longitude);
        if (callback == null)
            throw new IllegalArgumentException("callback == null");

        RequestParams params = new RequestParams();
        // Every request carries sensor=true and language=en; access_token and state are added only
        // when Global.authorizeModel is set.
        params.put(SENSOR, String.valueOf(true));
        params.put("latitude", "" + latitude);
        params.put("longitude", "" + longitude);
        params.put("language", "en");
        if (Global.authorizeModel != null) {
            params.put("access_token", Global.authorizeModel.getAccessToken());
            params.put("state", Global.authorizeModel.getState());
        }

        return sendSearchRequest(context, params, maxResults, callback);
    }

    /**
     * Only the name is checked. Any exception while building params or sending is rethrown as a
     * RuntimeException carrying FailureHandler's message.
     */
    private static RequestAction fromLocationName(String locationName, final int maxResults,
                                                  final Callback callback) {
        if (locationName == null)
            throw new IllegalArgumentException("locationName == null");

        RequestParams params = new RequestParams();
        try {
            // RequestParams percent-encodes the name itself.
            params.put(ADDRESS, locationName);
            params.put(SENSOR, String.valueOf(true));
            params.put("language", "en");
            if (Global.authorizeModel != null) {
                params.put("access_token", Global.authorizeModel.getAccessToken());
                params.put("state", Global.authorizeModel.getState());
            }
            return sendSearchRequestGoogle(params, maxResults, callback);
        } catch (Exception e) {
            String errorMessage = FailureHandler.getMessage(e);
            throw new RuntimeException(errorMessage);
        }

    }

    /**
     * Checks the name, all four corner coordinates and the callback, each coordinate against an
     * inclusive range, before building the request.
     */
    private static RequestAction fromLocationName(String locationName, final int maxResults,
                                                  double lowerLeftLatitude, double lowerLeftLongitude, double upperRightLatitude,
                                                  double upperRightLongitude, final Callback callback) {
        if (locationName == null)
            throw new IllegalArgumentException("locationName == null");
        if (lowerLeftLatitude < -90 || lowerLeftLatitude > 90)
            throw new IllegalArgumentException("lowerLeftLatitude == " + lowerLeftLatitude);
        if (lowerLeftLongitude < -180 || lowerLeftLongitude > 180)
            throw new IllegalArgumentException("lowerLeftLongitude == " + lowerLeftLongitude);
        if (upperRightLatitude < -90 || upperRightLatitude > 90)
            throw new IllegalArgumentException("upperRightLatitude == " + upperRightLatitude);
        if (upperRightLongitude < -180 || upperRightLongitude > 180)
            throw new IllegalArgumentException("upperRightLongitude == " + upperRightLongitude);
        if (callback == null)
            throw new IllegalArgumentException("callback == null");

        RequestParams params = new RequestParams();
        try {
            params.put(ADDRESS, locationName);
            // Sent in the pipe-separated form built by formatBounds.
            params.put(BOUNDS,
                    formatBounds(lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude,
                            upperRightLongitude));
            params.put(SENSOR, String.valueOf(true));
            params.put("language", "en");
            if (Global.authorizeModel != null) {
                params.put("access_token", Global.authorizeModel.getAccessToken());
                params.put("state", Global.authorizeModel.getState());
            }
            return sendSearchRequestGoogle(params, maxResults, callback);

        } catch (Exception e) {
            // Same rethrow as the unbounded overload, so callers see one exception type with a
            // readable message.
            String errorMessage = FailureHandler.getMessage(e);
            throw new RuntimeException(errorMessage);
        }

    }

    /**
     * Returns the given list unchanged; the bound arguments are not read, so results outside the
     * box are kept.
     */
    private static List<Address> filteringAddresses(List<Address> addresses,
                                                    double lowerLeftLatitude, double lowerLeftLongitude, double upperRightLatitude,
                                                    double upperRightLongitude) {
        return addresses;
    }
}
