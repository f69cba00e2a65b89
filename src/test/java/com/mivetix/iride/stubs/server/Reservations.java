package com.mivetix.iride.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Test access to the backend: the reservation body a ride was booked with, and the company's blackout dates. */
public final class Reservations {

    private Reservations() {
    }

    /** The body of the reservation with this confirmation number, or null. */
    public static JSONObject sent(Backend backend, String confirmationNumber) {
        synchronized (backend) {
            Job job = backend.jobs.get(confirmationNumber);
            return job == null ? null : job.request;
        }
    }

    /** Replaces the company's blackout dates (the config sends them at the next login). */
    public static void blackouts(Backend backend, JSONArray blackouts) throws JSONException {
        synchronized (backend) {
            backend.company().put("BlackoutDates", blackouts);
        }
    }
}
