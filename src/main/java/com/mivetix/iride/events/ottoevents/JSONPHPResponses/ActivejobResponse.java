package com.mivetix.iride.events.ottoevents.JSONPHPResponses;

import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.services.WebSocketHelper;

import org.json.JSONObject;

/**
 * Response helper that reports whether a job is active (and keeps the raw response)
 */
public class ActivejobResponse {

    private static final String TAG = "ActivejobResponse";
    JSONObject response;
    boolean isJobActive = true;
    String activeConfirmationNumber;

    /**
     * The constructor also writes Global.isJobActive and may disconnect the shared web socket, so
     * building one has app-wide side effects.
     */
    public ActivejobResponse(JSONObject response) {
        this.response = response;

        /**
         * Check input: a missing response or one containing "No Active" means no job is active
         */
        Console.wtf(TAG, "active job response");
        if ((response != null) && (response.toString() != null)) {

            // Any body containing the text "No Active" anywhere counts as inactive, even if it
            // also holds a confirmation number.
            if (!response.toString().contains("No Active")) {
                try {
                    // getString throws when "confirmationNumber" is absent, which the catch below
                    // treats as no active job.
                    activeConfirmationNumber = response.getString("confirmationNumber");
                    isJobActive = true;
                    Global.isJobActive = true;
                    Console.wtf(TAG, "active job response success active true " + activeConfirmationNumber);
                } catch (Exception e) {
                    Console.wtf(TAG, "active job response catch");
                    e.printStackTrace();
                    Global.isJobActive = false;
                    isJobActive = false;
                }
            } else {
                Console.wtf(TAG, "no active job response ");
                Global.isJobActive = false;
                isJobActive = false;
                /**
                 * If no job active then close web socket if running
                 */
                if (WebSocketHelper.isSocketRunning()) {
                    /**
                     * Close web socket
                     */
                    WebSocketHelper.getmClient().disconnectClient();
                }
            }
        } else {
            Console.wtf(TAG, "active job response error");
            Global.isJobActive = false;
            isJobActive = false;
            /**
             * If no job active then close web socket if running
             */
            if (WebSocketHelper.isSocketRunning()) {
                /**
                 * Close web socket
                 */
                WebSocketHelper.getmClient().disconnectClient();
            }
        }

        // Re-syncs the global flag with the local one, so every path ends with both equal.
        if (isJobActive) {
            Global.isJobActive = true;
        } else {
            Global.isJobActive = false;
        }

        Console.wtf(TAG, "Job active = " + isJobActive);

    }

    public boolean isJobActive() {
        return isJobActive;
    }

    public String getActiveConfirmationNumber() {
        return activeConfirmationNumber;
    }
}
