package com.mivetix.iride.events.ottoevents.JSONPHPResponses;

import org.json.JSONArray;

public class FrequentaddressesResponse {

    /**
     * array
     *  0 => array
     *     "Address" => "(street address)"
     *     "GoogleLat" => "40.71429459999999"
     *     "GoogleLong" => "-74.0059731"
     *     "Name" => "(optional name)"
     */

    JSONArray response ;

    /**
     * Stores the array of frequent addresses unparsed; each entry's coordinates arrive as strings.
     */
    public FrequentaddressesResponse(JSONArray response) {
        this.response = response;
    }
}
