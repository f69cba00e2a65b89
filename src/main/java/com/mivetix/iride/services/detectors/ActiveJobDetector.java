/*
 * Asks the transport service for the user's active job and reports the outcome through Callback. A
 * non-empty confirmation number in a successful reply is stored in Global.activeConfNum and passed
 * on, any other successful reply means no active job, and transport failures pass straight to
 * onFailure.
 */
package com.mivetix.iride.services.detectors;

import android.content.Context;

import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import org.json.JSONObject;

public class ActiveJobDetector {
    private static final String TAG = "Active Job Detector";

    public static RequestAction getActiveJob(Context context, final Callback callback) {
        return TransportationJsonClientUsage.getActiveJob(context, new TransportationJsonResponseHandler.TransportationCallback() {
            private static final String CONFIRMATION_NUMBER = "confirmationNumber";

            @Override
            public void onSuccess(JSONObject data) {
                // A null payload is logged as "null" and reaches the branch below.
                Console.wtf(TAG, "data=" + data);
                // The text check runs over the whole serialized object, so any reply whose text
                // contains "No Active" counts as no job, even if it also carries a confirmation
                // number.
                if (data == null ||data.toString().contains("No Active"))
                    callback.onUndetectedActiveJob();
                else {
                    try {
                        // optString yields an empty string when the key is missing, so such a
                        // reply takes the else branch below.
                        String confNum = data.optString(CONFIRMATION_NUMBER);
                        if (confNum != null && confNum.length() > 0) {
                            Console.d(TAG, "Detected active job: " + confNum);
                            // Stored before the callback runs, so the callback can already read
                            // it.
                            Global.activeConfNum = confNum;
                            callback.onDetectedActiveJob(confNum);
                        } else
                            callback.onUndetectedActiveJob();
                    } catch (Exception e) {
                        // Any exception here, including one thrown inside onDetectedActiveJob, is
                        // reported as no active job.
                        callback.onUndetectedActiveJob();
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }
        });
    }

    public interface Callback {

        void onUndetectedActiveJob();

        void onDetectedActiveJob(String confNum);

        void onFailure(String message);
    }
}
