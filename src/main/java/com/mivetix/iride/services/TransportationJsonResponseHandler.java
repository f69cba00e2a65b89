/*
 * Relays HTTP lifecycle events from the base JSON handler to a caller's TransportationCallback and
 * unwraps the server's JSON envelope on success. Each parsed response is first posted to the
 * global event bus as a SuccessfulJSONResponse tagged with the request URL. Only then is
 * Result.Status checked. On success, the Data payload goes to the typed onSuccess overload. On
 * failure, the Result message either triggers a local logout with an optional
 * UnauthorizedAccessCallback, or is passed on through onFailure.
 */
package com.mivetix.iride.services;

import com.mivetix.iride.events.GlobalEventBus;
import com.mivetix.iride.events.MainThreadEventBus;
import com.mivetix.iride.events.ottoevents.SuccessfulJSONResponse;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.services.http.InternalJsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportationJsonResponseHandler extends InternalJsonResponseHandler
{
    private static final String TAG = "Transportation Response Handler";

    private static final String STATUS = "Status";
    private static final String MESSAGE = "Message";
    private static final String DATA = "Data";
    private static final String RESULT = "Result";
    private static final String UNAUTHORIZED_ACCESS = "Unauthorized Access";

    /**
     * Optional hook told which request URL was refused after the stored authorization model has
     * already been destroyed.
     */
    public interface UnauthorizedAccessCallback {
            void onAccessDenied(String requestUrl);
        }

    private TransportationCallback mTransportationCallback;
    private UnauthorizedAccessCallback mUnauthorizedAccessCallback;
    private String mRequestURL;

    /**
     * Leaves mUnauthorizedAccessCallback null, so an "Unauthorized Access" reply then only
     * destroys the authorize model and notifies nobody.
     */
    public TransportationJsonResponseHandler(String mRequestURL,
                                             TransportationCallback callback) {
       this.mTransportationCallback = callback;
       this.mRequestURL = mRequestURL;
    }

    public TransportationJsonResponseHandler(String mRequestURL,
                                             TransportationCallback callback,
                                             UnauthorizedAccessCallback unauthorizedAccessCallback) {
        this(mRequestURL, callback);
        this.mUnauthorizedAccessCallback = unauthorizedAccessCallback;
    }

    @Override
    public void onStart() {
        mTransportationCallback.onStart();
    }

    @Override
    public void onSuccess(String rawResponse) {
        // The base handler runs before the caller sees the raw text, so any work it does on the
        // string happens first.
        super.onSuccess(rawResponse);
        mTransportationCallback.onSuccess(rawResponse);
    }

    @Override
    public void onSuccess(JSONObject response) {

        Console.wtf(TAG, "onSuccess " + response.toString());
        // Notify the event bus first
        MainThreadEventBus mainThreadEventBus =
                new MainThreadEventBus(
                        GlobalEventBus.getInstance());
        // The bus post comes before any envelope check, so subscribers receive every parsed
        // response, including ones whose Status is false or whose shape later throws.
        mainThreadEventBus.post(
                new SuccessfulJSONResponse(mRequestURL, response));

        TransportationCallback tCallback = mTransportationCallback;

        try {
            // A missing or non-object Result throws JSONException and lands in the catch below.
            JSONObject resultJSONObject = response.getJSONObject(RESULT);


            // optBoolean treats a missing Status as false, which sends the response down the error
            // branch.
            if (resultJSONObject.optBoolean(STATUS)) {
                // Data is read from the top-level response, not from inside Result.
                Object dataObj = response.opt(DATA);
                if (dataObj instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) dataObj;
                    tCallback.onSuccess(jsonObject);
                } else if (dataObj instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) dataObj;
                    tCallback.onSuccess(jsonArray);
                } else {
                    // Absent Data, or Data of another type such as a string or number, still
                    // counts as success and yields an empty object.
                    tCallback.onSuccess(new JSONObject());
                }
            } else {

                // getString throws when Message is absent, which turns a failed Status into the
                // catch's generic handling.
                String errorMessage = resultJSONObject.getString(MESSAGE);
                // An exact, case-sensitive match on the server text; on this path tCallback gets
                // neither onFailure nor onSuccess.
                if (errorMessage.equals(UNAUTHORIZED_ACCESS)) {

                    //Unauthorized access: auto-logout by deleting the authorize model
                    TransportationJsonClient.destroyAuthorizeModel();
                    // The extra callback is optional, so the two-argument constructor skips it.
                    if (mUnauthorizedAccessCallback != null) {
                        mUnauthorizedAccessCallback.onAccessDenied(mRequestURL);
                    }

                } else {

                    // Passed up for informing user but no automatic basic-logic action should be taken
                    tCallback.onFailure(errorMessage);
                }

            }
        }
        catch (JSONException je) {
            // For the UDF values endpoint, a malformed or blank envelope is reported as a string
            // success rather than a failure.
            if(mRequestURL.contains("v2/reservations/udfs/values")){
                tCallback.onSuccess("udf values returned blank");
            }else{
                tCallback.onFailure("Unexpected server response");
            }
        }
    }

    @Override
    public void onFailure(String message) {
        mTransportationCallback.onFailure(message);
    }

    @Override
    public void onFinish() {
        mTransportationCallback.onFinish();
    }

    @Override
    public void onInterrupt() {
        mTransportationCallback.onInterrupt();
    }

    /**
     * Every method is an empty default, so a subclass overrides only the events it needs. The
     * three onSuccess overloads are chosen by the handler according to the payload type.
     */
    public static abstract class TransportationCallback {
        public void onStart() {

        }

        public void onSuccess(String string) {

        }

        public void onSuccess(JSONObject jsonObject) {

        }

        public void onSuccess(JSONArray jsonArray) {

        }

        public void onFailure(String message) {

        }

        public void onFinish() {

        }

        public void onInterrupt() {

        }
    }
 }
