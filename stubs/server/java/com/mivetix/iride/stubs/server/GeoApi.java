/*
 * Part of the replacement of the ride backend written for this project (stubs/server): geocoding
 * (API/revgeo, API/geo) in the Google Geocoding JSON shape from the places table, airline search,
 * the Directions JSON of the fare estimate computed from the points, and driver photos.
 */
package com.mivetix.iride.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

import javax.imageio.ImageIO;

final class GeoApi {

    private GeoApi() {
    }

    /** revgeo?latitude=&longitude=: the nearest place within its radius. */
    static void revgeo(Call c) throws Exception {
        double lat = c.qd("latitude", Double.NaN), lng = c.qd("longitude", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            c.send(200, "application/json", new JSONObject().put("status", "INVALID_REQUEST")
                    .put("error_message", "latitude and longitude are required").put("results", new JSONArray()).toString());
            return;
        }
        JSONObject place = c.b.nearestPlace(lat, lng);
        // Google's reverse geocoding can return several results of differing precision for one
        // point, but this stub answers with at most one: the nearest stored place, or none.
        google(c, place == null ? new JSONArray() : new JSONArray().put(result(place)));
    }

    /** geo?address=[&bounds=lat,lng|lat,lng]: places whose name or address holds every word sent. */
    static void geo(Call c) throws Exception {
        String address = c.q("address") == null ? "" : c.q("address");
        String[] words = address.toLowerCase(Locale.US).split("[^a-z0-9]+");
        double[] bounds = null;
        try {
            String[] corners = c.q("bounds").split("[|,]");
            bounds = new double[4];
            for (int i = 0; i < 4; i++)
                bounds[i] = Double.parseDouble(corners[i]);
        } catch (RuntimeException e) {
            bounds = null;
        }
        JSONArray places = c.b.data.getJSONArray("places"), results = new JSONArray();
        // Google geocodes free-text addresses in general, but this stub only returns stored places
        // whose name and formatted address contain every word sent.
        for (int i = 0; !address.trim().isEmpty() && i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            String text = (p.getString("Name") + " " + p.getString("FormattedAddress")).toLowerCase(Locale.US);
            boolean match = true;
            for (String w : words)
                match &= text.contains(w);
            // Google treats bounds only as a bias that favours results inside the box, but here a
            // place outside the box is dropped from the results.
            if (match && bounds != null)
                match = between(p.getDouble("Latitude"), bounds[0], bounds[2]) && between(p.getDouble("Longitude"), bounds[1], bounds[3]);
            if (match) results.put(result(p));
        }
        google(c, results);
    }

    private static boolean between(double v, double a, double b) {
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }

    private static void google(Call c, JSONArray results) throws Exception {
        c.send(200, "application/json", new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS")
                .put("results", results).toString());
    }

    private static JSONObject result(JSONObject p) throws JSONException {
        JSONArray parts = new JSONArray();
        part(parts, p.getString("StreetNumber"), p.getString("StreetNumber"), "street_number");
        part(parts, p.getString("Route"), p.getString("Route"), "route");
        part(parts, p.getString("City"), p.getString("City"), "locality", "political");
        part(parts, p.getString("County"), p.getString("County"), "administrative_area_level_2", "political");
        part(parts, p.getString("StateName"), p.getString("State"), "administrative_area_level_1", "political");
        part(parts, p.getString("Zip"), p.getString("Zip"), "postal_code");
        // Every result here reports the country as United States (US), whatever the place, whereas
        // Google reports the place's own country.
        part(parts, "United States", "US", "country", "political");
        JSONObject location = new JSONObject().put("lat", p.getDouble("Latitude")).put("lng", p.getDouble("Longitude"));
        // location_type is always ROOFTOP here, whereas Google sets it by the result's precision,
        // such as APPROXIMATE for a whole city.
        return new JSONObject().put("formatted_address", p.getString("FormattedAddress")).put("address_components", parts)
                .put("geometry", new JSONObject().put("location", location).put("location_type", "ROOFTOP"))
                .put("types", p.getJSONArray("Types"));
    }

    private static void part(JSONArray parts, String longName, String shortName, String... types) throws JSONException {
        if (longName.isEmpty()) return;
        JSONArray t = new JSONArray();
        for (String type : types)
            t.put(type);
        parts.put(new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", t));
    }

    /** airline?SearchQuery=: a raw array of the airlines whose name or code holds the text. */
    static void airlines(Call c) throws Exception {
        String query = c.q("SearchQuery") == null ? "" : c.q("SearchQuery").trim().toLowerCase(Locale.US);
        JSONArray airlines = c.b.data.getJSONArray("airlines"), out = new JSONArray();
        for (int i = 0; i < airlines.length(); i++) {
            JSONObject a = airlines.getJSONObject(i);
            if (a.getString("Name").toLowerCase(Locale.US).contains(query) || a.getString("Code").equalsIgnoreCase(query))
                out.put(a);
        }
        c.send(200, "application/json", out.toString());
    }

    /** maps/api/directions/json?origin=lat,lng&destination=lat,lng: one route of one leg. */
    static void directions(Call c) throws Exception {
        double[] from = latLng(c.q("origin")), to = latLng(c.q("destination"));
        JSONObject reply = new JSONObject().put("routes", new JSONArray());
        // Google Directions also accepts addresses or place names as origin and destination, but
        // this stub accepts only "lat,lng" text and answers NOT_FOUND otherwise.
        if (from == null || to == null) {
            reply.put("status", "NOT_FOUND").put("error_message", "origin and destination must be lat,lng");
        } else {
            double miles = c.b.roadMiles(from[0], from[1], to[0], to[1]), minutes = c.b.driveMinutes(miles);
            JSONObject leg = new JSONObject()
                    .put("distance", new JSONObject().put("text", String.format(Locale.US, "%.1f mi", miles)).put("value", Backend.metres(miles)))
                    .put("duration", new JSONObject().put("text", Math.round(minutes) + " mins").put("value", Math.round(minutes * 60)))
                    .put("start_location", new JSONObject().put("lat", from[0]).put("lng", from[1]))
                    .put("end_location", new JSONObject().put("lat", to[0]).put("lng", to[1]))
                    .put("steps", new JSONArray());
            // Each route here has empty steps, an empty summary and no overview_polyline, whereas
            // Google fills these in.
            reply.put("status", "OK").getJSONArray("routes").put(new JSONObject().put("legs", new JSONArray().put(leg)).put("summary", ""));
        }
        c.send(200, "application/json", reply.toString());
    }

    private static double[] latLng(String text) {
        try {
            String[] p = text.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** DriverImages/{driver id}.png: a plain square in a colour of the driver's own. */
    static void driverImage(Call c) throws Exception {
        String id = c.arg(1) == null ? "" : c.arg(1).replace(".png", "");
        JSONArray fleet = c.b.data.getJSONArray("fleet");
        for (int i = 0; i < fleet.length(); i++) {
            if (!fleet.getJSONObject(i).getJSONObject("Driver").getString("ID").equals(id)) continue;
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((id.hashCode() % 360) / 360f, 0.5f, 0.8f)));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            c.send(200, "image/png", png.toByteArray());
            return;
        }
        c.envelope(404, false, "No driver " + id, null);
    }
}
