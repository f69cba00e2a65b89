/*
 * Keeps the profile response object and logs it. The constructor calls toString on it, so the
 * response must not be null.
 */
package com.mivetix.iride.events.ottoevents.JSONPHPResponses;

import com.mivetix.iride.helper.Console;

import org.json.JSONObject;

public class ProfileResponse {

    String TAG = "ProfileResponse";

    /**
     *
     *     "UserId": "(user id)",
     *     "Existing": 0
     */

    JSONObject response ;

    public ProfileResponse(JSONObject response) {
        this.response = response;
        Console.wtf(TAG, "prof_response="+response.toString());
    }
}
