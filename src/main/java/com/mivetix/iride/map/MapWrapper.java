/*
 * Wraps a GoogleMap so callers can place and move three markers (pickup, destination and the
 * driver's car) and steer the camera around them. The marker fields and the mMarkers list are
 * shared state: each show method creates its marker once, through addLocation or addMarker, and
 * later calls move or rotate that same marker. clearMap resets the map, the list and the fields
 * together, and the zoomToFit overloads read the list to frame every marker added so far.
 * animateMarker keeps the last position it saw in startLatLng, so each call turns a marker toward
 * the bearing between two successive positions. A camera-change listener compares a global
 * selected address with the session destination and, when they differ, starts a reverse-geocode
 * request that cancels the one before it.
 */
package com.mivetix.iride.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mivetix.iride.R;
import com.mivetix.iride.application.IRideApplication;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.helper.SphericalUtil;
import com.mivetix.iride.model.IRideDriver;
import com.mivetix.iride.model.IRideRide;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.services.http.RequestAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
*   This is a wrapper for GoogleMaps, making it easier to display markers and center/zoom the map
* */
public class MapWrapper {

    /**
     * Tag passed to Console for this class's log lines.
     */
    private static final String TAG = "Map Wrapper";

    private Marker carMarker;
    /*Keeps track of the marker that displays the car and its movement*/
    Marker theCarMarker;
    /*An Array list of marker options (to keep track of user and driver location*/
    private ArrayList<MarkerOptions> mMarkers;
    /*An object of the Google map class*/
    private GoogleMap mGoogleMap;
    /* The marker that shows the user's pickup location*/
    Marker mPickupMarker;
    /*The marker that shows the user's destination/dropoff location*/
    Marker mDestinationMarker;
    /*The Context of the associated activity*/
    Context context;
    int selectedCarImg;
    /**
     * Plain values kept for callers; in this class only their getters and setters touch them.
     */
    private String estimateMarkerText, estimationTimeInMarker, selectedCar;

    /**
     * The reverse-geocode request started by the camera listener, kept so the next camera change
     * can interrupt it before starting another.
     */
    private RequestAction mLocationRequest;

    /**
     * Scratch drawing objects that addLocation overwrites on every call; only the bitmap outlives
     * the call, as a marker icon.
     */
    Bitmap bmp;
    Canvas canvas;
    Bitmap.Config config;
    Paint color;
    Resources resources;

    /**
     * Leaves the map's info window adapter unchanged.
     */
    public MapWrapper(GoogleMap gMap) {
        mGoogleMap = gMap;
        mMarkers = new ArrayList<>();
    }

    /*Custom Map Marker window*/
    public MapWrapper(GoogleMap gMap, final LayoutInflater layoutInflater) {
        mGoogleMap = gMap;
        mMarkers = new ArrayList<>();
        // Because getInfoWindow returns null, the map keeps its default window frame and asks
        // getInfoContents for the body each time a marker's window opens.
        gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getInfoContents(Marker marker) {
                // No parent is passed to inflate, because the map takes the returned view and
                // draws it itself.
                View v = layoutInflater.inflate(R.layout.custom_marker_infowindow, null);
                LatLng latLng = marker.getPosition();
                TextView tvLat = (TextView) v.findViewById(R.id.tv_lat);
                TextView tvLng = (TextView) v.findViewById(R.id.tv_lng);
                TextView tvCar = (TextView) v.findViewById(R.id.tv_carnum);
                TextView tvCarBrand = (TextView) v.findViewById(R.id.tv_carmakemodelyear);
                TextView tvDrieverName = (TextView) v.findViewById(R.id.tv_drivername);
                // The coordinates are filled before the JSON is read, so they still show when the
                // snippet cannot be parsed.
                tvLat.setText("Latitude:" + latLng.latitude);
                tvLng.setText("Longitude:" + latLng.longitude);
                JSONObject jsonObject;
                try {
                    // The snippet must hold JSON with company, car_num, car_make, car_model,
                    // driver_first and driver_last. showCar stores driver.toJson() there. A
                    // JSONException or NullPointerException blanks the three car lines and keeps
                    // the coordinates.
                    jsonObject = new JSONObject(marker.getSnippet());
                    tvCar.setText("" + jsonObject.getString("company") + " car " + jsonObject.getString("car_num"));
                    // With car_color present, color and year come first. optString gives an empty
                    // string when one of them is absent, so a missing car_year does not throw
                    // here.
                    if (jsonObject.has("car_color")) {
                        tvCarBrand.setText("" + jsonObject.optString("car_color") + " " + jsonObject.optString("car_year") + " " + jsonObject.getString("car_make") + " " + jsonObject.getString("car_model"));
                    } else
                        tvCarBrand.setText("" + jsonObject.getString("car_make") + " " + jsonObject.getString("car_model"));

                    tvDrieverName.setText("Driver: " + jsonObject.getString("driver_first") + " " + jsonObject.getString("driver_last"));
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    tvCar.setText("");
                    tvCarBrand.setText("");
                    tvDrieverName.setText("");
                }
                return v;
            }
        });
    }

    /**
     * Distance in meters from SphericalUtil, divided by 1000 for kilometers and multiplied by the
     * miles-per-kilometer factor. Example: 1609.344 m gives 1.609344 km, which gives 1.0 mile.
     */
    public double distanceBetweenCoords(LatLng pickupLatLng, LatLng destLatLng) {

        return SphericalUtil.computeDistanceBetween(pickupLatLng, destLatLng) / 1000
                * 0.621371192237334;
    }

    public String getEstimateMarkerText() {
        return estimateMarkerText;
    }

    public void setEstimateMarkerText(String estimateMarkerText) {
        this.estimateMarkerText = estimateMarkerText;
    }

    public String getEstimationTimeInMarker() {
        return estimationTimeInMarker;
    }

    public void setEstimationTimeInMarker(String estimationTimeInMarker) {
        this.estimationTimeInMarker = estimationTimeInMarker;
    }

    public String getSelectedCar() {
        return selectedCar;
    }

    public void setSelectedCar(String selectedCar) {
        this.selectedCar = selectedCar;
    }

    public void setActivityResources(Resources res) {
        this.resources = res;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    // For activities outside using
    public ArrayList<MarkerOptions> getmMarkers() {
        return mMarkers;
    }

    /**
     * Builds a marker from an Address, adds it to the map and records its options in mMarkers.
     * Returns null when addr is null or a NullPointerException is raised. When pickup is true the
     * icon is the resource mapImg; otherwise it is the bitmap drawn here, and mapImg is ignored.
     */
    public Marker addLocation(Address addr, int mapImg, boolean pickup) {

        try {
            Resources r = IRideApplication.getContext().getResources();

            config = Bitmap.Config.ARGB_8888;
            Drawable icon = r.getDrawable(R.drawable.map_marker);
            // The bitmap takes the intrinsic width and height of the map_marker drawable, and the
            // decoded image is drawn onto it at the origin.
            bmp = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), config);

            canvas = new Canvas(bmp);
            color = new Paint();
            color.setTextSize(12);

            @SuppressWarnings("deprecation") Bitmap mutableBitmap = BitmapFactory.decodeResource(r, R.drawable.map_marker);
            canvas.drawBitmap(mutableBitmap, 0, 0, color);

            Typeface typeface = Typeface.createFromAsset(r.getAssets(), "fonts/Myriad-Pro-Regular.ttf");
            color.setTypeface(typeface);
            color.setColor(Color.BLACK);

            if (addr != null) {
                /*Add marker on the basis of pickup and destination location*/
                double latitude = addr.getLatitude();
                double longitude = addr.getLongitude();

                LatLng location = new LatLng(latitude, longitude);

                MarkerOptions customMarker = new MarkerOptions();
                customMarker.position(location);
                // The title comes from MapHelper.formatAddress, so the default info window and any
                // title lookups show the formatted address.
                customMarker.title(MapHelper.formatAddress(addr));

                if (pickup)
                    customMarker.icon(BitmapDescriptorFactory.fromResource(mapImg));
                else
                    customMarker.icon(BitmapDescriptorFactory.fromBitmap(bmp));

                /*JSON marker*/
                try {
                    JSONObject obj = new JSONObject("");
                    customMarker.snippet(obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the options go into mMarkers. Moving the returned Marker later with
                // setPosition leaves the stored options at their first position, and that is the
                // position zoomToFit uses.
                Marker marker = mGoogleMap.addMarker(customMarker);
                mMarkers.add(customMarker);
                return marker;
            }

        } catch (NullPointerException e) {
            // The exception is logged and the method falls through to return null, so callers must
            // handle a null marker.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Centers on the session's pickup with no marker. The instant move comes first, so the
     * zoom-to-15 animation that follows runs around the pickup.
     */
    public void showPickup() {
        Console.wtf(TAG, "show pickup1");
        CameraUpdate pickupLocationCU = CameraUpdateFactory.newLatLng(new LatLng(ConsumerSession.getmPickupLocation().getLatitude(), ConsumerSession.getmPickupLocation().getLongitude()));
        CameraUpdate zoomCU = CameraUpdateFactory.zoomTo(15);

        mGoogleMap.moveCamera(pickupLocationCU);
        mGoogleMap.animateCamera(zoomCU);
    }

    /*This function shows the users pickup location on the basis of their pickup location*/
    public void showPickup(IRideRide mIridRide) {

        Console.wtf(TAG, "show pickup2");

        // The first call creates the marker. Later calls move it only when a coordinate differs
        // exactly, so an unchanged pickup leaves its rotation as it is.
        if (mPickupMarker == null) {
            mPickupMarker = addLocation(mIridRide.getPickupLocation(), R.drawable.map_marker, false);
        } else {
            // animateMarker only rotates the marker, so the marker is then moved to the new pickup.
            if (mPickupMarker.getPosition().latitude != mIridRide.getPickupLocation().getLatitude()
                    || mPickupMarker.getPosition().longitude != mIridRide.getPickupLocation().getLongitude()) {
                LatLng pickupLatLng = new LatLng(mIridRide.getPickupLocation().getLatitude(), mIridRide.getPickupLocation().getLongitude());
                // startLatLng is shared with the car and destination markers, so the bearing here
                // starts from whichever position animateMarker last saw, not from this marker's
                // own old position.
                animateMarker(mPickupMarker, pickupLatLng, false);
                mPickupMarker.setPosition(pickupLatLng);
            }
        }
    }

    /**
     * Creates the pickup marker only when none exists and never moves an existing one.
     */
    public void showPickupFixx(IRideRide mIridRide) {
        Console.wtf(TAG, "showPickupFixx");

        if (mPickupMarker == null) {
            mPickupMarker = addLocation(mIridRide.getPickupLocation(), R.drawable.map_marker, false);
        }
    }


    /**
     * Nulling the field lets a later showPickup create the marker anew. The options already in
     * mMarkers stay there until clearMap, so zoomToFit still frames the old spot.
     */
    public void hidePickup() {
        if (mPickupMarker != null) {
            mPickupMarker.remove();
            mPickupMarker = null;
        }
    }

    public void hideDestination() {
        if (mDestinationMarker != null) {
            mDestinationMarker.remove();
            mDestinationMarker = null;
        }
    }


    /**
     * Same camera steps as showPickup(), for any Address, without adding a marker.
     */
    public void showDestination(Address location) {

        CameraUpdate destinationLocationCU = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        CameraUpdate zoomCU = CameraUpdateFactory.zoomTo(15);

        mGoogleMap.moveCamera(destinationLocationCU);
        mGoogleMap.animateCamera(zoomCU);
    }

    /*This function shows the users destination location on the basis of their dropoff location*/
    public void showDestination(IRideRide mIridRide) {
        // Passing true for pickup makes addLocation use the dropoff_flag_pin resource as the icon.
        // Unlike the pickup, an existing marker is rotated and moved on every call, even when the
        // position has not changed.
        if (mDestinationMarker == null) {
            mDestinationMarker = addLocation(mIridRide.getDestinationLocation(), R.drawable.dropoff_flag_pin, true);
        } else {
            LatLng destinationLatLng = new LatLng(mIridRide.getDestinationLocation().getLatitude(), mIridRide.getDestinationLocation().getLongitude());
            animateMarker(mDestinationMarker, destinationLatLng, false);
            mDestinationMarker.setPosition(destinationLatLng);
        }
    }

    /**
     * Position and zoom 15 are applied in one instant update.
     */
    public void moveMapInitialLL(LatLng ll) {
        Console.wtf(TAG, "moveMapInitialLL " + ll.toString());
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
    }

    /**
     * Animates to the point and keeps the current zoom.
     */
    public void animateToLL(LatLng ll) {
        Console.wtf(TAG, "animating to " + ll.toString());
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(ll));
    }

    /**
     * Last position given to animateMarker for any marker. It is null until the first call and is
     * also written by showCar before it rotates the car.
     */
    LatLng startLatLng;

    /**
     * Rotates the marker to face the bearing from the previously seen position to the new one
     *
     * @param marker     the marker to rotate
     * @param finalPos   the new position
     * @param hideMarker not used
     */
    public void animateMarker(final Marker marker, LatLng finalPos, final boolean hideMarker) {

        // On the first call only, startLatLng is seeded by converting the marker's position to a
        // screen point and back, which gives about the marker's current position.
        Projection proj = mGoogleMap.getProjection();

        Point startPoint = proj.toScreenLocation(marker.getPosition());
        if (startLatLng == null) {
            startLatLng = proj.fromScreenLocation(startPoint);
        }

        // Each angle goes to radians and then through String to float, which keeps about seven
        // significant digits.
        float lat1 = Float.parseFloat(String.valueOf(Math.toRadians(startLatLng.latitude)));
        float long1 = Float.parseFloat(String.valueOf(Math.toRadians(startLatLng.longitude)));
        float lat2 = Float.parseFloat(String.valueOf(Math.toRadians(finalPos.latitude)));
        float long2 = Float.parseFloat(String.valueOf(Math.toRadians(finalPos.longitude)));
        double dLon = (long2 - long1);

        // Initial great-circle bearing: atan2 of sin Δλ·cos φ2 over cos φ1·sin φ2 − sin φ1·cos
        // φ2·cos Δλ. The result in degrees runs from −180 to 180, with 0 north and 90 east.
        // Example: from (0, 0) to (0, 1), y is about 0.01745 and x is 0, so the bearing is 90°,
        // due east.
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double radiansBearing = Math.atan2(y, x);

        double degree = Math.toDegrees(radiansBearing);

        Log.e("rotateDegree", " : " + String.valueOf(degree));

        // A bearing of exactly 0.0 skips the rotation. That happens for an unchanged position,
        // where atan2(0, 0) is 0, and also for a move due north, so the marker keeps its previous
        // rotation.
        if (!String.valueOf(degree).equals("0.0")) {

            marker.setRotation(Float.parseFloat(String.valueOf(degree)));

        }

        // The next call measures its bearing from this position.
        startLatLng = finalPos;

    }

    /*This function zooms the map on the basis of the pickup location of the rider*/
    public void zoomOnCarAndPickup(LatLng carLocation, LatLng pickupLatLng) {

        // Under 800 m apart, the camera centers between car and pickup at zoom 16. Otherwise it
        // fits both inside a box 70% of the screen wide and 60% high with no padding; on a
        // 1080×1920 screen that box is 756×1152 px. Without Global.displayMetrics it only logs and
        // the camera does not move.
        LatLngBounds presentRide = LatLngBounds.builder().include(carLocation).include(pickupLatLng).build();
        if (Global.displayMetrics != null) {
            if (SphericalUtil.computeDistanceBetween(carLocation, pickupLatLng) < 800)
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(presentRide.getCenter(), 16));
            else {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(presentRide, (int) (Global.displayMetrics.widthPixels * 0.7), (int) (Global.displayMetrics.heightPixels *.6), 0));
            }
        } else {
            Console.wtf(TAG, "display metrics null");
        }
    }

    /*This function zooms the map on the basis of the destination location of the rider*/
    public void zoomOnCarAndDropoff(LatLng carLocation, LatLng dropoffLatLng) {

        // Same rule as zoomOnCarAndPickup, using the dropoff point in place of the pickup.
        LatLngBounds presentRide = LatLngBounds.builder().include(carLocation).include(dropoffLatLng).build();
        if (Global.displayMetrics != null) {
            if (SphericalUtil.computeDistanceBetween(carLocation, dropoffLatLng) < 800) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(presentRide.getCenter(), 16));
            } else {
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(presentRide, (int) (Global.displayMetrics.widthPixels * 0.7), (int) (Global.displayMetrics.heightPixels * 0.6), 0));
            }
        } else {
            Console.wtf(TAG, "display metrics null");
        }
    }

    /*This function shows the driver's car on the map*/
    public void showCar(IRideDriver driver, LatLng location) {

        // With a driver, the car marker gets the car number as its title and the driver's JSON as
        // the snippet the info window reads. Without one, it is titled "Driver location" and has
        // no snippet for the info window to read.
        Console.wtf(TAG, "ShowCar");

        if (driver != null) {
            Console.wtf("MapWrapper", "driver not null");
            if (theCarMarker == null) {
                Console.wtf("MapWrapper", "showCar carMarker was null");
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(location);
                markerOptions.title(driver.getCarNumber());
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.carmarker));


                try {
                    markerOptions.snippet(driver.toJson().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The options are recorded in mMarkers only when the marker is first made, so
                // zoomToFit frames the car at the position where it first appeared.
                theCarMarker = mGoogleMap.addMarker(markerOptions);
                mMarkers.add(markerOptions);
            } else {
                // The car is placed at the new position before animateMarker is called, so the
                // bearing starts from the car's previous position, kept in startLatLng.
                startLatLng = theCarMarker.getPosition();
                theCarMarker.setPosition(location);

                /*rotating the car marker according to the live coordinates*/
                animateMarker(theCarMarker, location, false);
            }
        } else {
            Console.wtf("MapWrapper", "showCar driver was null");
            if (theCarMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(location);
                markerOptions.title("Driver location");
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.carmarker));
                theCarMarker = mGoogleMap.addMarker(markerOptions);
                mMarkers.add(markerOptions);

            } else {
                // Same order as the driver branch: the old position is saved, the marker is moved,
                // then it is rotated toward the new point.
                startLatLng = theCarMarker.getPosition();
                theCarMarker.setPosition(location);
                animateMarker(theCarMarker, location, false);
            }
        }
    }


    public void clearMap() {
        mGoogleMap.clear();
        // The map and the list are cleared together, and the marker fields let go of the removed
        // markers, so the show methods create them anew.
        mMarkers.clear();
        mPickupMarker = null;
        mDestinationMarker = null;
        theCarMarker = null;
    }

    /**
     * Removes every marker, then centers and zooms on the session pickup before calling zoomToFit.
     */
    public void showLocations() {
        clearMap();
        showPickup();
        zoomToFit();
    }

    /**
     * Fits every recorded marker with no extra margin.
     */
    public void zoomToFit() {
        zoomToFit(0, 0);
    }

    /**
     * Finds the bounding box of every position in mMarkers. The ±10000 starting values lie outside
     * valid coordinates, so the first marker sets all four edges. A zero span is widened by 0.005°
     * on each side; for example, one marker at (40.0, −74.0) gives 39.995–40.005 and −74.005 to
     * −73.995. The two scale arguments are then added as degrees to each edge, with 20 px padding.
     * An empty list leaves the camera unchanged.
     */
    public void zoomToFit(double latScalePercent, double lngScalePercent) {
        if (!mMarkers.isEmpty()) {
            double topLat = -10000;
            double bottomLat = 10000;
            double leftLng = 10000;
            double rightLng = -10000;
            int padding = 20;
            for (MarkerOptions option : mMarkers) {
                double markerLat = option.getPosition().latitude;
                double markerLng = option.getPosition().longitude;
                topLat = Math.max(markerLat, topLat);
                bottomLat = Math.min(markerLat, bottomLat);
                rightLng = Math.max(markerLng, rightLng);
                leftLng = Math.min(markerLng, leftLng);
            }

            if (topLat == bottomLat) {
                topLat += 0.005;
                bottomLat -= 0.005;
            }

            if (rightLng == leftLng) {
                rightLng += 0.005;
                leftLng -= 0.005;
            }


            rightLng += lngScalePercent ;
            topLat += latScalePercent;
            leftLng -= lngScalePercent;
            bottomLat -= latScalePercent ;

            LatLng sw = new LatLng(bottomLat, leftLng);
            LatLng ne = new LatLng(topLat, rightLng);


            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(sw, ne), padding);
            MapHelper.animateCamera(mGoogleMap, update, 0);
        }
    }

    /**
     * Same bounding box without extra margins. The explicit width and height let this form of
     * newLatLngBounds run before the map view has been laid out, which the padding-only form
     * needs.
     */
    public void zoomToFit(int width, int height, int padding) {
        if (!mMarkers.isEmpty()) {
            double topLat = -10000;
            double bottomLat = 10000;
            double leftLng = 10000;
            double rightLng = -10000;

            for (MarkerOptions option : mMarkers) {
                double markerLat = option.getPosition().latitude;
                double markerLng = option.getPosition().longitude;
                topLat = Math.max(markerLat, topLat);
                bottomLat = Math.min(markerLat, bottomLat);
                rightLng = Math.max(markerLng, rightLng);
                leftLng = Math.min(markerLng, leftLng);
            }

            if (topLat == bottomLat) {
                topLat += 0.005;
                bottomLat -= 0.005;
            }

            if (rightLng == leftLng) {
                rightLng += 0.005;
                leftLng -= 0.005;
            }

            LatLng sw = new LatLng(bottomLat, leftLng);
            LatLng ne = new LatLng(topLat, rightLng);
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(sw, ne), width, height, padding);
            MapHelper.animateCamera(mGoogleMap, update, 0);
        }
    }

    /**
     * Scrolls the camera by the given pixel offsets through MapHelper.
     */
    public void scrollBy(float x, float y) {
        CameraUpdate update = CameraUpdateFactory.scrollBy(x, y);
        MapHelper.animateCamera(mGoogleMap, update, 0);
    }

    /**
     * Map padding moves the point the camera treats as center and insets the map controls, so it
     * shapes the framing of later camera updates.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        mGoogleMap.setPadding(left, top, right, bottom);
    }

    /**
     * On every camera change it first interrupts any pending geocode request, then compares the
     * global selected address with the session destination.
     */
    private GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

            Log.e("Inside", "change dest()");

            if (mLocationRequest != null) {
                mLocationRequest.interruptRequest();
            }

            // When no address is selected yet, a placeholder at (0, 0) is created, so the
            // comparison below always has two points.
            if (Global.selectedAddress == null) {
                Global.selectedAddress = new Address(Locale.US);
                Global.selectedAddress.setLatitude(0.0);
                Global.selectedAddress.setLongitude(0.0);
            }

            double addressDif = distanceBetweenCoords(new LatLng(Global.selectedAddress.getLatitude(), Global.selectedAddress.getLongitude()), new LatLng(ConsumerSession.mDestinationLocation.getLatitude(), ConsumerSession.mDestinationLocation.getLongitude()));


            // 0.005 mile is about 8 m. A larger gap starts a reverse geocode of the session
            // destination that asks for one result.
            if (addressDif > 0.005) {
                // Clearing the address means the next camera change rebuilds the (0, 0)
                // placeholder and compares against that.
                Global.selectedAddress = null;
                Log.e("Inside if", "change dest()");

                mLocationRequest = GeocoderWrapper.fromLocation(
                        getContext(),
                        ConsumerSession.mDestinationLocation.getLatitude(),
                        ConsumerSession.mDestinationLocation.getLongitude(), 1, new GeocoderWrapper.Callback() {
                            // Not-found and failure results leave all state unchanged.
                            @Override
                            public void onNotFound() {

                            }

                            @Override
                            public void onFailed(String errorMsg) {

                            }

                            @Override
                            public void onReceive(List<Address> addresses) {

                                // Only the first address is read, since one result was requested.
                                Address address = addresses.get(0);
                                Log.e("Dest address", "" + address.toString());
                                String msg = MapHelper.formatAddress(address);
                                if (msg.startsWith("START: ")) {
                                    msg.substring(7);
                                }


                            }
                        });

            } else {
                // The destination is within the threshold, so Global.wasAddressSelected is reset
                // to false.
                Global.wasAddressSelected = false;
            }
        }
    };

}
