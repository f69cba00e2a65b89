/*
 * Builds an IRideRide from a JSON status message and, as a side effect of construction, passes
 * that ride to Global.setmCurrentRide together with a label string. Only the message text is kept,
 * not the JSONObject.
 */
package com.mivetix.iride.events.ottoevents;

import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.model.IRideRide;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusUpdateReceived {

    public StatusUpdateReceived(JSONObject message) {
        this.message = message.toString();
        ride = new IRideRide(message);

        Console.wtf("StatusUpdateReceived", "Updating global ride 1");

        Global.setmCurrentRide(ride, "SUR 25");
    }

    /**
     * Reparses the stored text on every call, so each call returns a new JSONObject; on a
     * JSONException it prints the stack trace and returns null.
     */
    public JSONObject getJSONMessage() {
        JSONObject mess = null;
        try {
            mess = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mess;
    }

    public IRideRide getRide() {
        return ride;
    }

    String message;

    IRideRide ride;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Replaces only this object's ride; the global current ride set by the constructor keeps its
     * value.
     */
    public void setRide(IRideRide ride) {
        this.ride = ride;
    }
}
