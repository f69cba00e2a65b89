/*
 * Part of the replacement of the ride backend written for this project (stubs/server): the ride
 * calls - reservations, ride lists, active job and status, charges and tip, rating, set destination,
 * promo codes, fares, availability, nearby cars, pickup points and ETA (gethours).
 */
package com.mivetix.iride.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RideApi {

    private RideApi() {
    }

    static void reservation(Call c) throws Exception {
        if ("POST".equals(c.method) && c.arg(1) == null) {
            create(c);
            return;
        }
        Job job = c.b.job(c, c.arg(1));
        if (job == null) return;
        if ("DELETE".equals(c.method)) {
            if (job.status >= Job.LOADED) {
                c.fail("This ride can no longer be cancelled");
                return;
            }
            job.status = Job.CANCELLED;
            c.b.socket.push(job);
            c.ok(null);
        } else if ("PUT".equals(c.method)) {
            JSONObject in = c.body();
            Long time = Backend.parseTime(in.optString("PickupTime"));
            String problem = job.status != Job.NEW ? "This ride can no longer be changed" : c.b.timeProblem(time);
            if (problem != null) {
                c.fail(problem);
                return;
            }
            job.pickupTime = time;
            for (String k : new String[]{"Airline", "FlightNumber", "FlightTime", "Terminal"})
                if (in.has(k)) job.airport.put(k, in.getString(k));
            if (in.has("Airline")) job.airport.put("AirlineName", in.getString("Airline"));
            c.b.socket.push(job);
            c.ok(job.toRide());
        } else {
            c.envelope(405, false, "Method not allowed", null);
        }
    }

    private static void create(Call c) throws Exception {
        Backend b = c.b;
        JSONObject in = c.body();
        JSONObject type = in.optJSONObject("VehicleType");
        JSONArray stops = Job.normalStops(in.optJSONArray("StopsArray"));
        Long time = Backend.parseTime(in.optString("PickupTime"));
        String problem = null;
        if (type == null || b.vehicleType(in.optString("ServiceTypeID"), type.optString("ID")) == null)
            problem = "Please choose a vehicle type";
        else if (stops == null)
            problem = "Please choose a pickup address";
        else if (!b.inServiceArea(Job.point(stops.getJSONObject(0).getJSONObject("Address"))[0],
                Job.point(stops.getJSONObject(0).getJSONObject("Address"))[1]))
            problem = "No service in this area";
        if (problem == null) problem = b.timeProblem(time);
        String payment = in.optString("PaymentTypeID", b.company().getString("DefaultPaymentType"));
        if (problem == null && !b.company().getJSONObject("PaymentTypes").has(payment))
            problem = "This payment type is not accepted";
        if (problem == null && payment.equals("2")) {
            JSONObject card = in.optJSONObject("CreditCard");
            String ccid = card == null ? c.account.optString("DefaultCCID") : card.optString("ID");
            boolean found = false;
            JSONArray cards = c.account.getJSONArray("Cards");
            for (int i = 0; i < cards.length(); i++)
                found |= cards.getJSONObject(i).getString("CCID").equals(ccid);
            if (!found) problem = "Please choose a credit card";
        }
        JSONObject promo = in.has("PromoCodeID") ? b.promo(in.getString("PromoCodeID")) : null;
        if (problem == null && in.has("PromoCodeID") && promo == null) problem = "Invalid Promo Code";
        if (problem == null && in.optJSONObject("UDFs") != null) problem = AccountApi.udfProblem(b, in.getJSONObject("UDFs"));
        if (problem != null) {
            c.fail(problem);
            return;
        }
        Job job = new Job(b, b.newConfirmation(), c.account, in, stops, time);
        job.promo = promo;
        b.jobs.put(job.conf, job);
        c.ok(new JSONObject().put("ConfirmationNumber", job.conf));
    }

    /** rides/future (ascending) and rides/past (descending), paged by Start and Limit. */
    static void rides(Call c) throws Exception {
        final boolean future = "future".equals(c.arg(1));
        if (!future && !"past".equals(c.arg(1))) {
            c.envelope(404, false, "Unknown call", null);
            return;
        }
        List<Job> list = new ArrayList<Job>();
        for (Job j : c.b.jobs.values())
            if (j.account == c.account && j.upcoming() == future) list.add(j);
        Collections.sort(list, new Comparator<Job>() {
            @Override
            public int compare(Job x, Job y) {
                return future ? Long.compare(x.pickupTime, y.pickupTime) : Long.compare(y.pickupTime, x.pickupTime);
            }
        });
        JSONArray out = new JSONArray();
        int start = (int) c.qd("Start", 0), end = Math.min(list.size(), start + (int) c.qd("Limit", 10));
        for (int i = Math.max(0, start); i < end; i++)
            out.put(list.get(i).toRide());
        c.ok(out);
    }

    /** The addresses of the account's rides, most used first, as {Address, GoogleLat, GoogleLong, Name}. */
    static void frequentAddresses(Call c) throws Exception {
        final Map<String, Integer> uses = new HashMap<String, Integer>();
        Map<String, JSONObject> found = new LinkedHashMap<String, JSONObject>();
        for (Job j : c.b.jobs.values()) {
            for (int i = 0; j.account == c.account && i < j.stops.length(); i++) {
                JSONObject a = j.address(i);
                String name = a.optString("FormattedAddress");
                if (name.isEmpty() || Job.point(a) == null) continue;
                uses.put(name, uses.containsKey(name) ? uses.get(name) + 1 : 1);
                found.put(name, new JSONObject().put("Address", name).put("Name", name)
                        .put("GoogleLat", a.getString("Latitude")).put("GoogleLong", a.getString("Longitude")));
            }
        }
        List<String> names = new ArrayList<String>(found.keySet());
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                return uses.get(y) - uses.get(x);
            }
        });
        JSONArray out = new JSONArray();
        int start = (int) c.qd("Start", 0), end = Math.min(names.size(), start + (int) c.qd("Limit", 25));
        for (int i = Math.max(0, start); i < end; i++)
            out.put(found.get(names.get(i)));
        c.ok(out);
    }

    /** Data {"confirmationNumber"} of the ride under way or due now, else {"Message":"No Active Job"}. */
    static void activeJob(Call c) throws Exception {
        Job active = null;
        for (Job j : c.b.jobs.values())
            if (j.account == c.account && j.active() && (active == null || j.status > active.status
                    || j.status == active.status && j.pickupTime < active.pickupTime))
                active = j;
        c.ok(active == null ? new JSONObject().put("Message", "No Active Job")
                : new JSONObject().put("confirmationNumber", active.conf));
    }

    static void jobStatus(Call c) throws Exception {
        Job job = c.b.job(c, c.arg(1));
        if (job != null) c.ok(job.toSocket());
    }

    /** GET charges/{job}, or POST {"Tips"} to set the tip. */
    static void charges(Call c) throws Exception {
        Job job = c.b.job(c, c.arg(1));
        if (job == null) return;
        if ("POST".equals(c.method)) {
            double tips = c.body().optDouble("Tips", -1);
            if (job.status == Job.CANCELLED || !(tips >= 0)) {
                c.fail(job.status == Job.CANCELLED ? "This ride was cancelled" : "Please enter a valid tip");
                return;
            }
            job.tips = Backend.round(tips);
        }
        c.ok(job.charges());
    }

    static void rating(Call c) throws Exception {
        Job job = c.b.job(c, c.arg(1));
        if (job == null) return;
        JSONObject in = c.body();
        int rating = in.optInt("Rating");
        if (rating < 1 || rating > 5) c.fail("Please rate the ride with 1 to 5 stars");
        else if (job.status != Job.DROPPEDOFF) c.fail("A ride can be rated once it has ended");
        else {
            job.rating = rating;
            job.comment = in.optString("Comment");
            c.ok(null);
        }
    }

    /** POST setdestination/{job}: any 2xx is success for the app, so problems are 4xx. */
    static void setDestination(Call c) throws Exception {
        Job job = c.b.jobs.get(c.arg(1));
        if (job == null || job.account != c.account) {
            c.envelope(404, false, "No ride " + c.arg(1), null);
            return;
        }
        JSONObject in = c.body();
        job.destinationRequest = in;
        double[] p = Job.point(in);
        if (p == null || job.ended()) {
            c.envelope(p == null ? 400 : 409, false, p == null ? "Invalid destination" : "This ride has ended", null);
            return;
        }
        JSONObject place = c.b.nearestPlace(p[0], p[1]);
        String text = in.optString("FormattedAddress");
        if (text.isEmpty()) text = place != null ? place.getString("FormattedAddress") : p[0] + ", " + p[1];
        job.setDestination(new JSONObject().put("FormattedAddress", text)
                .put("City", place == null ? "" : place.getString("City")).put("State", place == null ? "" : place.getString("State"))
                .put("Latitude", String.valueOf(p[0])).put("Longitude", String.valueOf(p[1])));
        c.b.socket.push(job);
        c.ok(null);
    }

    static void promo(Call c) throws Exception {
        JSONObject p = c.b.promo(c.arg(1));
        if (p == null) c.fail("Invalid Promo Code");
        else c.ok(new JSONObject().put("ID", p.getString("ID")).put("Description", p.getString("Description")));
    }

    /** POST pricebreakdown: the fare from the great-circle distance of the stops sent (else DriveMiles). */
    static void price(Call c) throws Exception {
        Backend b = c.b;
        JSONObject in = c.body();
        JSONObject type = in.optJSONObject("VehicleType");
        JSONArray stops = Job.normalStops(in.optJSONArray("StopsArray"));
        double[] from = stops == null ? null : Job.point(stops.getJSONObject(0).getJSONObject("Address"));
        double[] to = stops == null ? null : Job.point(stops.getJSONObject(stops.length() - 1).getJSONObject("Address"));
        double miles;
        if (from != null && to != null) miles = b.roadMiles(from[0], from[1], to[0], to[1]);
        else if (in.has("DriveMiles")) miles = in.getDouble("DriveMiles");
        else {
            c.fail("Please choose a pickup and a destination");
            return;
        }
        double minutes = from != null && to != null ? b.driveMinutes(miles) : in.optDouble("DriveMinutes", b.driveMinutes(miles));
        JSONArray lines = b.fareLines(type == null ? b.defaultVehicleTypeId() : type.optString("ID"), miles, minutes, null);
        c.ok(new JSONObject().put("Disclaimer", b.rules().getString("Disclaimer")).put("VariablePricing", lines));
    }

    /**
     * checkavailability: the services and vehicle types that fleet cars near the point offer; a point
     * of 0,0 (1.0E-6: location unknown) gets every type the fleet has.
     */
    static void availability(Call c) throws Exception {
        Backend b = c.b;
        double lat = c.qd("Latitude", 0), lng = c.qd("Longitude", 0);
        boolean unknown = Math.abs(lat) < 0.001 && Math.abs(lng) < 0.001;
        double radius = b.rules().getJSONObject("ServiceArea").getDouble("RadiusMiles");
        JSONArray services = b.data.getJSONArray("services"), fleet = b.data.getJSONArray("fleet");
        JSONArray out = new JSONArray();
        for (int i = 0; (unknown || b.inServiceArea(lat, lng)) && i < services.length(); i++) {
            JSONObject s = services.getJSONObject(i);
            JSONArray types = s.getJSONArray("VehicleTypes"), offered = new JSONArray();
            for (int j = 0; j < types.length(); j++) {
                boolean near = false;
                for (int k = 0; k < fleet.length(); k++) {
                    JSONObject car = fleet.getJSONObject(k);
                    near |= car.getString("VehicleTypeID").equals(types.getJSONObject(j).getString("ID"))
                            && Backend.serves(car, s.getString("ID")) && (unknown
                            || Backend.miles(lat, lng, car.getDouble("Latitude"), car.getDouble("Longitude")) <= radius);
                }
                if (near) offered.put(types.get(j));
            }
            if (offered.length() > 0)
                out.put(new JSONObject(s.toString()).put("VehicleTypes", offered));
        }
        if (out.length() == 0) c.fail("No service in this area");
        else c.ok(new JSONObject().put("Service", out));
    }

    /** nearbycars: free fleet cars within Radius miles, nearest first, at most MaxCars. */
    static void nearbyCars(Call c) throws Exception {
        final double lat = c.qd("Latitude", 0), lng = c.qd("Longitude", 0);
        double radius = c.qd("Radius", 15);
        String service = c.q("ServiceType"), type = c.q("VehicleType");
        JSONArray fleet = c.b.data.getJSONArray("fleet");
        List<JSONObject> cars = new ArrayList<JSONObject>();
        for (int i = 0; i < fleet.length(); i++) {
            JSONObject car = fleet.getJSONObject(i);
            if (!c.b.busy(car) && (type == null || type.equals(car.getString("VehicleTypeID")))
                    && (service == null || Backend.serves(car, service))
                    && Backend.miles(lat, lng, car.getDouble("Latitude"), car.getDouble("Longitude")) <= radius)
                cars.add(car);
        }
        Collections.sort(cars, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Double.compare(distance(x), distance(y));
            }

            private double distance(JSONObject car) {
                return Backend.miles(lat, lng, car.optDouble("Latitude"), car.optDouble("Longitude"));
            }
        });
        JSONArray out = new JSONArray();
        for (int i = 0; i < cars.size() && i < (int) c.qd("MaxCars", 10); i++) {
            JSONObject car = cars.get(i);
            out.put(new JSONObject().put("Latitude", car.getDouble("Latitude")).put("Longitude", car.getDouble("Longitude"))
                    .put("Distance", Backend.metres(Backend.miles(lat, lng, car.getDouble("Latitude"), car.getDouble("Longitude"))))
                    .put("Bearing", car.getDouble("Bearing")).put("ServiceTypes", car.getJSONArray("ServiceTypes"))
                    .put("VehicleType", car.getString("VehicleTypeID")).put("CarNumber", car.getString("CarNumber")));
        }
        c.ok(out);
    }

    /** pickuppoints: the pickup points of the venue (a place with its own RadiusMiles) that the point is at. */
    static void pickupPoints(Call c) throws Exception {
        double lat = c.qd("Latitude", 0), lng = c.qd("Longitude", 0);
        JSONArray points = c.b.data.getJSONArray("pickupPoints"), places = c.b.data.getJSONArray("places");
        JSONArray out = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject v = places.getJSONObject(i);
            if (!v.has("RadiusMiles")
                    || Backend.miles(lat, lng, v.getDouble("Latitude"), v.getDouble("Longitude")) > v.getDouble("RadiusMiles"))
                continue;
            for (int j = 0; j < points.length(); j++) {
                if (points.getJSONObject(j).getString("Venue").equals(v.getString("Name"))) out.put(points.getJSONObject(j));
            }
        }
        c.ok(out);
    }

    /** gethours: the driving minutes between From and To. */
    static void hours(Call c) throws Exception {
        double[] v = {c.qd("FromLatitude", Double.NaN), c.qd("FromLongitude", Double.NaN),
                c.qd("ToLatitude", Double.NaN), c.qd("ToLongitude", Double.NaN)};
        for (double d : v) {
            if (Double.isNaN(d)) {
                c.fail("From and To coordinates are required");
                return;
            }
        }
        c.ok(new JSONObject().put("Minutes", Math.round(c.b.driveMinutes(c.b.roadMiles(v[0], v[1], v[2], v[3])))));
    }
}
