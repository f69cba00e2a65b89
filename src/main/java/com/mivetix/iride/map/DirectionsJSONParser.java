/*
 * Turns a directions JSON response into per-route lists of leg summaries: for each element of
 * "routes", every leg's distance.text and duration.text go into two single-entry maps appended in
 * that order. A route with two legs thus yields four maps: distance, duration, distance, duration.
 */
package com.mivetix.iride.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsJSONParser {

	/** Receives a JSONObject and returns, per route, the distance and duration texts of each leg */
	public List<List<HashMap<String,String>>> parse(JSONObject jObject){

		List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String,String>>>() ;
		JSONArray jRoutes = null;
		JSONArray jLegs = null;

		try {

			// A missing "routes" array throws JSONException, caught below, so the result is an
			// empty list.
			jRoutes = jObject.getJSONArray("routes");

			/** Traversing all routes */
			for(int i=0;i<jRoutes.length();i++){
				jLegs = ( (JSONObject)jRoutes.get(i)).getJSONArray("legs");
				List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();

                /** Traversing all legs */
				for(int j=0;j<jLegs.length();j++){
					JSONObject datum = ((JSONObject)jLegs.get(j)).getJSONObject("distance");
                    HashMap<String,String> distance = new HashMap<String,String>();
                    distance.put("distance", datum.getString("text"));

                    datum = ((JSONObject)jLegs.get(j)).getJSONObject("duration");
                    HashMap<String,String> duration = new HashMap<String,String>();
                    duration.put("duration", datum.getString("text"));

                    /** Adding the leg's distance and duration to the route */
                    path.add(distance);
                    path.add(duration);
				}
				// A route is added only after all its legs parse, so a failing leg drops that
				// whole route and parsing stops with the routes already collected.
				routes.add(path);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e){
		}


		return routes;
	}
}
