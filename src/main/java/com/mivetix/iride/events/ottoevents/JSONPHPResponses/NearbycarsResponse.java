/*
 * Holds the raw array of nearby cars, each with Latitude and Longitude strings as in the sample;
 * nothing is parsed here.
 */
package com.mivetix.iride.events.ottoevents.JSONPHPResponses;

import org.json.JSONArray;

public class NearbycarsResponse {

    JSONArray response ;

    /*    "Latitude" => "40.676281999999997",
     *     "Longitude" => "-73.983959000000006
     *
     *     when svType 1: taxi list
     */

    public NearbycarsResponse(JSONArray response) {
        this.response = response;
    }

}
