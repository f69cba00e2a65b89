/*
 * Part of the replacement of the ride backend written for this project (stubs/server): one ride
 * (reservation) kept in memory, and the two shapes the app reads it in: the rides/past|future
 * element (model/Ride) and the websocket's ride object (model/IRideRide).
 */
package com.mivetix.iride.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class Job {

    static final int NEW = 0, CARASSIGN = 1, ENROUTE = 2, ONLOCATION = 3, LOADED = 4, DROPPEDOFF = 5, CANCELLED = 6;
    /** The websocket's status words. */
    static final String[] CODE = {"NEW", "CARASSIGN", "ENROUTE", "ONLOCATION", "LOADED", "DROPPEDOFF", "CANCELLED"};
    /** The ride lists' status texts. */
    static final String[] TEXT = {"Reserved", "Car Assigned", "En Route", "On Location", "Loaded", "Completed", "Cancelled"};
    private static final String[] ADDRESS_KEYS = {"FormattedAddress", "City", "State", "Latitude", "Longitude"};
    private static final String[] AIRPORT_KEYS = {"Airline", "AirlineName", "FlightNumber", "FlightTime", "Terminal"};

    final Backend b;
    final String conf;
    final JSONObject account;
    /** The reservation body as sent. */
    final JSONObject request;
    /** The last setdestination body as sent, or null. */
    JSONObject destinationRequest;
    /** Pickup first, destination (or "TBD") last. */
    JSONArray stops;
    final JSONObject airport;
    long pickupTime;
    int status = NEW;
    JSONObject car;
    JSONObject promo;
    double tips;
    int rating;
    String comment;

    Job(Backend b, String conf, JSONObject account, JSONObject request, JSONArray stops, long pickupTime)
            throws JSONException {
        this.b = b;
        this.conf = conf;
        this.account = account;
        this.request = request;
        this.stops = stops;
        this.pickupTime = pickupTime;
        JSONObject sent = request.optJSONObject("AirportInformation");
        airport = sent == null ? new JSONObject() : new JSONObject(sent.toString());
        for (String k : AIRPORT_KEYS)
            airport.put(k, airport.optString(k, ""));
        if (airport.getString("AirlineName").isEmpty()) airport.put("AirlineName", airport.getString("Airline"));
    }

    boolean ended() {
        return status >= DROPPEDOFF;
    }

    /** Listed under rides/future: not ended, and under way or not yet past its time (plus the dispatch window). */
    boolean upcoming() throws JSONException {
        return !ended() && (status > NEW || pickupTime >= System.currentTimeMillis() - window());
    }

    /** What activejob reports: under way, or due within the dispatch window. */
    boolean active() throws JSONException {
        return !ended() && (status > NEW || Math.abs(pickupTime - System.currentTimeMillis()) <= window());
    }

    private long window() throws JSONException {
        return b.rules().getLong("ActiveWindowMinutes") * 60000L;
    }

    String vehicleTypeId() {
        JSONObject type = request.optJSONObject("VehicleType");
        return type == null ? null : type.optString("ID", null);
    }

    JSONObject address(int i) throws JSONException {
        return stops.getJSONObject(i).getJSONObject("Address");
    }

    /** The destination's point, or null when there is none or it has no coordinates. */
    double[] destination() throws JSONException {
        return point(address(stops.length() - 1));
    }

    void setDestination(JSONObject address) throws JSONException {
        stops.put(stops.length() - 1, stop(address, stops.length() - 1));
    }

    /** The fare's lines for the ride's route and vehicle, promo code applied. */
    JSONArray fareLines() throws JSONException {
        double[] from = point(address(0)), to = destination();
        double miles = to == null ? 0 : b.roadMiles(from[0], from[1], to[0], to[1]);
        return b.fareLines(vehicleTypeId(), miles, b.driveMinutes(miles), promo);
    }

    double total() throws JSONException {
        JSONArray lines = fareLines();
        return Backend.round(lines.getJSONObject(lines.length() - 1).getDouble("Amount") + tips);
    }

    JSONObject charges() throws JSONException {
        return new JSONObject().put("ConfirmationNumber", conf).put("Charges", fareLines())
                .put("Tips", Backend.money(tips)).put("Total", Backend.money(total()));
    }

    /** An element of rides/past and rides/future (read by model/Ride and model/Car). */
    JSONObject toRide() throws JSONException {
        JSONObject r = new JSONObject().put("ConfirmationNumber", conf).put("AffiliateConfirmationNumber", conf)
                .put("confirmation_to_show", conf).put("Status", TEXT[status])
                .put("PickupTime", Backend.format(pickupTime)).put("StopsArray", stops)
                .put("Pricing", new JSONObject().put("Total", Backend.money(total())))
                .put("AirportInformation", airport).put("ServiceTypeID", request.optString("ServiceTypeID"))
                .put("VehicleType", request.optJSONObject("VehicleType"))
                .put("CompanyTelephone", b.company().getString("CompanyTelephone"));
        if (car == null)
            return r.put("CarNumber", "").put("licensePlate", "N/A").put("DriverFirstName", "").put("DriverLastName", "");
        JSONObject d = car.getJSONObject("Driver");
        r.put("CarNumber", car.getString("CarNumber")).put("carNumber", car.getString("CarNumber"))
                .put("carId", car.getString("ID")).put("licensePlate", car.getString("LicensePlate"))
                .put("Latitude", car.getDouble("Latitude")).put("Longitude", car.getDouble("Longitude"))
                .put("DriverFirstName", d.getString("FirstName")).put("DriverLastName", d.getString("LastName"));
        if (rating > 0) r.put("Rating", rating).put("Comment", comment);
        return r;
    }

    /** The websocket's ride object (read by model/IRideRide). */
    JSONObject toSocket() throws JSONException {
        JSONObject r = new JSONObject().put("affiliate_number", conf).put("confirmation_number", conf)
                .put("confirmation_to_show", conf).put("status", CODE[status])
                .put("pickup_time", Backend.format(pickupTime)).put("total", Backend.money(total()));
        if (car != null) r.put("driver", b.driver(car));
        JSONArray s = new JSONArray();
        for (int i = 0; i < stops.length(); i++) {
            JSONObject a = address(i);
            s.put(new JSONObject().put("Address", new JSONObject().put("address", a.getString("FormattedAddress"))
                    .put("latitude", a.getString("Latitude")).put("longitude", a.getString("Longitude"))));
        }
        return r.put("stops", s);
    }

    /**
     * The stops sent, in StopOrder, each Address holding at least the keys the ride list reads; a
     * lone pickup gets a "TBD" destination. Null when there is no pickup with coordinates.
     */
    static JSONArray normalStops(JSONArray sent) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject s = sent.optJSONObject(i);
            if (s != null && s.optJSONObject("Address") != null) list.add(s);
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return x.optInt("StopOrder") - y.optInt("StopOrder");
            }
        });
        if (list.isEmpty() || point(list.get(0).getJSONObject("Address")) == null) return null;
        JSONArray out = new JSONArray();
        for (JSONObject s : list)
            out.put(stop(s.getJSONObject("Address"), out.length()));
        if (out.length() == 1) out.put(stop(new JSONObject().put("FormattedAddress", "TBD"), 1));
        return out;
    }

    private static JSONObject stop(JSONObject address, int order) throws JSONException {
        JSONObject a = new JSONObject(address.toString());
        for (String k : ADDRESS_KEYS)
            a.put(k, a.optString(k, ""));
        return new JSONObject().put("Address", a).put("StopOrder", order);
    }

    /** An Address's Latitude and Longitude (a "," decimal separator allowed), or null. */
    static double[] point(JSONObject address) {
        try {
            return new double[]{Double.parseDouble(address.getString("Latitude").replace(',', '.')),
                    Double.parseDouble(address.getString("Longitude").replace(',', '.'))};
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }
}
