/*
 * Wraps a server object and extracts its integer Minutes value.
 */
package com.mivetix.iride.events.ottoevents.JSONPHPResponses;

import org.json.JSONException;
import org.json.JSONObject;

public class GethoursResponse {

    JSONObject response ;
    int minutes ;



    public GethoursResponse(JSONObject response) {
        this.response = response;

        try {
            // A missing or non-numeric Minutes leaves minutes at 0.
            minutes = response.getInt("Minutes");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public int getMinutes() {
        return minutes;
    }
}
