package com.mivetix.iride.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Test access to the backend: the body and stops the last ride was booked with, a ride's destination as sent, an account's UDF value, the company's blackout dates. */
public final class Reservations {

    private Reservations() {
    }

    /** The body of the last reservation the backend took, or null. */
    public static JSONObject last(Backend backend) {
        synchronized (backend) {
            JSONObject body = null;
            for (Job job : backend.jobs.values()) {
                body = job.request;
            }
            return body;
        }
    }

    /** The FormattedAddress of the last reservation's stop (0: the pickup). */
    public static String lastStop(Backend backend, int stop) throws JSONException {
        return last(backend).getJSONArray("StopsArray").getJSONObject(stop).getJSONObject("Address").getString("FormattedAddress");
    }

    /** The body of the last destination set for the ride, as sent, or null. */
    public static JSONObject destinationSent(Backend backend, String conf) {
        synchronized (backend) {
            return backend.jobs.get(conf).destinationRequest;
        }
    }

    /** The value the backend holds for the account's UDF, or null. */
    public static String udfValue(Backend backend, String email, String udfId) throws JSONException {
        synchronized (backend) {
            return backend.accounts.get(email).getJSONObject("UDFValues").optString(udfId, null);
        }
    }

    /** Replaces the company's blackout dates (the config sends them at the next login). */
    public static void blackouts(Backend backend, JSONArray blackouts) throws JSONException {
        synchronized (backend) {
            backend.company().put("BlackoutDates", blackouts);
        }
    }
}
