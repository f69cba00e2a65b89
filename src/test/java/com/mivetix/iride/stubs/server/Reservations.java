package com.mivetix.iride.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Test access to the backend: the body the last ride was booked with, and the company's blackout dates. */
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

    /** Replaces the company's blackout dates (the config sends them at the next login). */
    public static void blackouts(Backend backend, JSONArray blackouts) throws JSONException {
        synchronized (backend) {
            backend.company().put("BlackoutDates", blackouts);
        }
    }
}
