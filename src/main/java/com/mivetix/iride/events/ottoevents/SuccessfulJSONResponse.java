/*
 * Sends a successful JSON reply to a typed response object chosen by the command name in the
 * request URL. The constructor does all the work: it extracts the command, reads the Data member
 * as an object or an array, builds the matching response type, stores it in ResponseCache and
 * posts it through a MainThreadEventBus wrapping GlobalEventBus. The reservation command starts a
 * web socket client instead, and password posts an UpdatePasswordResponse.
 */
package com.mivetix.iride.events.ottoevents;

import com.mivetix.iride.application.IRideApplication;
import com.mivetix.iride.events.GlobalEventBus;
import com.mivetix.iride.events.MainThreadEventBus;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.ActivejobResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.CheckavailabilityResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.ConfigResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.CreditcardResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.FrequentaddressesResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.GethoursResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.NearbycarsResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.ProfileResponse;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.UpdatePasswordResponse;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.services.WebSocketClientUsage;
import com.mivetix.iride.services.WebSocketHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuccessfulJSONResponse {

    private static final String TAG = "SuccessfulJSONResponse";
    /**
     * Compared with String.matches, which treats them as regexes over the whole string; being
     * plain lowercase letters, a match means the command equals the name exactly.
     */
    String COMMAND_CONFIG = "config";
    String COMMAND_CREDITCARD = "creditcard";
    String COMMAND_PROFILE = "profile";
    String COMMAND_CHECKAVAILABILITY = "checkavailability";
    String COMMAND_ACTIVEJOB = "activejob";
    String COMMAND_FREQUENTADDRESSES = "frequentaddresses";
    String COMMAND_NEARBYCARS = "nearbycars";
    String COMMAND_GETHOURS = "gethours";
    String COMMAND_PASSWORD = "password";
    private JSONObject response;

    private String requestURL;

    /**
     * A null request or result throws NullPointerException below, since contains and optJSONObject
     * are called on them directly.
     */
    public SuccessfulJSONResponse(String request, JSONObject result) {
        response = result;
        requestURL = request;
        Console.w(TAG, "response_URL = " + requestURL);

        String response_COMMAND;


        // The command is the last path segment before any query. For "api/profile?id=5",
        // indexOf("?") is 11, lastIndexOf("/", 11) is 3, giving "profile"; "api/config" gives
        // "config". With no slash, -1 + 1 = 0 keeps the whole prefix; a trailing slash gives "".
        if (requestURL.contains("?")) {
            response_COMMAND = requestURL.substring(requestURL.lastIndexOf("/", requestURL.indexOf("?")) + 1, requestURL.indexOf("?"));
        } else {
            response_COMMAND = requestURL.substring(requestURL.lastIndexOf("/") + 1);
        }
        Console.wtf(TAG, "response_COMMAND = " + response_COMMAND);
        Console.w(TAG, "response_DATA = " + result);

        // Only one of these can be non-null: optJSONObject and optJSONArray each return null when
        // Data is missing or of the other shape.
        JSONObject newResultBlock = result.optJSONObject("Data");
        JSONArray newResultArray = result.optJSONArray("Data");

        // Without Data, only activejob is handled: the Result object, null if absent, is cached
        // but not posted; every other command is dropped without logging.
        if (newResultBlock == null && newResultArray == null) {
            if (response_COMMAND.matches(COMMAND_ACTIVEJOB)) {
                ResponseCache.setLastActivejobResponse(new ActivejobResponse(result.optJSONObject("Result")));
            }
        } else {
            // A new wrapper around the shared GlobalEventBus instance is created for each reply
            // that has Data.
            MainThreadEventBus mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
            if (response_COMMAND.matches(COMMAND_CONFIG)) {
                ResponseCache.setLastConfigResponse(new ConfigResponse(newResultBlock));
                mainThreadEventBus.post(ResponseCache.getLastConfigResponse());
            } else if (response_COMMAND.matches(COMMAND_CREDITCARD)) {
                // Array-based types receive newResultArray and the others newResultBlock, so a
                // Data member of the other shape passes null to the constructor.
                ResponseCache.setLastCreditcardResponse(new CreditcardResponse(newResultArray));
                mainThreadEventBus.post(ResponseCache.getLastCreditcardResponse());
            } else if (response_COMMAND.matches(COMMAND_PROFILE)) {
                ResponseCache.setLastProfileResponse(new ProfileResponse(newResultBlock));
                mainThreadEventBus.post(ResponseCache.getLastProfileResponse());
            } else if (response_COMMAND.matches(COMMAND_CHECKAVAILABILITY)) {
                ResponseCache.setLastCheckavailabilityResponse(new CheckavailabilityResponse(newResultBlock));
                mainThreadEventBus.post(ResponseCache.getLastCheckavailabilityResponse());
            } else if (response_COMMAND.matches(COMMAND_ACTIVEJOB)) {
                ResponseCache.setLastActivejobResponse(new ActivejobResponse(newResultBlock));
                mainThreadEventBus.post(ResponseCache.getLastActivejobResponse());
            } else if (response_COMMAND.matches(COMMAND_FREQUENTADDRESSES)) {
                ResponseCache.setLastFrequentaddressesResponse(new FrequentaddressesResponse(newResultArray));
                mainThreadEventBus.post(ResponseCache.getLastFrequentaddressesResponse());
            } else if (response_COMMAND.matches(COMMAND_NEARBYCARS)) {
                ResponseCache.setLastNearbycarsResponse(new NearbycarsResponse(newResultArray));
                mainThreadEventBus.post(ResponseCache.getLastNearbycarsResponse());
            } else if (response_COMMAND.matches(COMMAND_GETHOURS)) {
                ResponseCache.setLastGethoursResponse(new GethoursResponse(newResultBlock));
                mainThreadEventBus.post(ResponseCache.getLastGethoursResponse());
            } else if (response_COMMAND.matches("reservation")) {
                if (IRideApplication.getContext() != null) {

                    // Runs only when an application context exists; onSuccess returns null and
                    // onFailure does nothing, so only the connection result is logged and nothing
                    // is posted.
                    WebSocketHelper.initializeWebSocketClient(IRideApplication.getContext(), new WebSocketHelper.InitializeCallback() {
                        @Override
                        public WebSocketClientUsage onSuccess(WebSocketClientUsage client) {
                            return null;
                        }

                        @Override
                        public void onFailure() {

                        }

                        @Override
                        public void onComplete(boolean connected) {
                            Console.wtf(TAG, "socket connection completed " + connected);
                        }
                    });

                }
            } else if (response_COMMAND.matches(COMMAND_PASSWORD)) {
                // Checks the serialized text for the string value "true"; a JSON boolean true
                // serializes without quotes, so it fails this check and posts false.
                if (response.toString().contains("\"Status\":\"true\"")) {
                    mainThreadEventBus.post(new UpdatePasswordResponse(true));
                } else {
                    mainThreadEventBus.post(new UpdatePasswordResponse(false));
                }
            } else {
                Console.wtf(TAG, "Unregistered command " + response_COMMAND);
            }
        }
    }

    public JSONObject getResponse() {
        return response;
    }

    public String getRequestURL() {
        return requestURL;
    }
}
