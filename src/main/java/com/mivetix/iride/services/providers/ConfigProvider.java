/*
 * Loads the app's configuration from the server, stores the IDs, blackout dates and default
 * filters it carries, then fetches the list of UDF models before reporting back. obtainConfig
 * chains two requests: the config request's success handler runs updateIDs and only then starts
 * the UDF request, and the caller's Callback is told of success from that second request's
 * onFinish. Results are shared through static holders such as ConsumerIDs, VehicleFilter and
 * UDFStorage rather than returned. configResponseReceived is a bus subscriber that refreshes only
 * the blackout dates from a ConfigResponse event.
 */
package com.mivetix.iride.services.providers;

import android.content.Context;

import com.squareup.otto.Subscribe;
import com.mivetix.iride.events.GlobalEventBus;
import com.mivetix.iride.events.MainThreadEventBus;
import com.mivetix.iride.events.ottoevents.JSONPHPResponses.ConfigResponse;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.UDFStorage;
import com.mivetix.iride.model.BlackoutDateModel;
import com.mivetix.iride.model.UDFv2Model;
import com.mivetix.iride.runtime.PaymentType;
import com.mivetix.iride.runtime.VehicleFilter;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigProvider {

    private static final String TAG = "Config Provider";

    /**
     * Keys in the config JSON; AccountID is only checked for presence by updateIDs, and its value
     * is never stored here.
     */
    private static final String COMPANY_ID = "CompanyID";
    private static final String COMPANY_PHONE = "CompanyTelephone";
    private static final String COMPANY_EMAIL = "CompanyEmail";
    private static final String ACCOUNT_ID = "AccountID";

    public interface Callback {

        void onSuccess(JSONObject config);

        void onFailure(String error);

    }

    /**
     * The account ID is read from ConsumerIDs before the request, so it must already be saved
     * there; the returned RequestAction belongs to the config request only, not the later UDF
     * request.
     */
    public static RequestAction obtainConfig(final Context context, String username, final Callback callback) {
        String accountID = ConsumerIDs.getAccountID(context);
        return TransportationJsonClientUsage.getConfig(context, accountID, new TransportationJsonResponseHandler.TransportationCallback() {

            @Override
            public void onSuccess(JSONObject response) {

                // A false result only shows a toast; loading still goes on with the rest of the
                // config.
                if (!PaymentType.readFromConfig(response)) {
                    FormHelper.showShortToast(context, "Can't read payment types");
                }
                new MainThreadEventBus(GlobalEventBus.getInstance()).register(this);
                try {
                    updateIDs(response);
                }

                catch (Exception e) {
                    // When callback is null there is no return here, so a failed updateIDs is
                    // swallowed and the UDF request below still starts.
                    if (null != callback) {
                        callback.onFailure(e.getMessage());
                        return;
                    }
                }

                // The caller hears of success only once this nested request finishes, so
                // UDFStorage is already set (or left as it was) when onSuccess runs.
                TransportationJsonClientUsage.findAvailableUDFs(context, new TransportationJsonResponseHandler.TransportationCallback() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        Console.wtf(TAG, "findAvailableUDFs onStart");
                    }

                    @Override
                    public void onSuccess(String string) {
                        super.onSuccess(string);
                        Console.wtf(TAG, "findAvailableUDFs onSuccess " + string);

                        try {
                            // The body is expected to be a JSON array of objects, one per
                            // UDFv2Model; any other shape ends in the catch below.
                            JSONArray array = new JSONArray(string);
                            int num = array.length();

                            UDFv2Model[] ret = new UDFv2Model[num];

                            Console.wtf(TAG, "findAvailableUDFs onSuccess num = " + num);
                            for (int i = 0; i < num; i++) {
                                ret[i] = new UDFv2Model(array.getJSONObject(i));
                            }

                            UDFStorage.setUdfModels(ret);

                        }
                        catch (JSONException ex) {
                            // A parse error only logs; UDFStorage keeps its previous models and
                            // the outer callback still gets success from onFinish.
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(String error) {
                        super.onFailure(error);

                        Console.wtf(TAG, "findAvailableUDFs onFailure " + error);

                    }

                    // Success is reported here rather than in onSuccess, so a UDF failure or parse
                    // error does not by itself turn the config load into a failure.
                    @Override
                    public void onFinish() {
                        super.onFinish();

                        Console.wtf(TAG, "findAvailableUDFs onFinish");
                        if (null != callback) {
                            callback.onSuccess(response);
                        }
                    }

                });

            }

            @Override
            public void onFailure(String error) {
                FormHelper.showShortToast(context, "Can't load config");
                if (null != callback) {
                    callback.onFailure(error);
                }
            }
        });

    }

    /**
     * Each getString throws if its key is missing, and the updates run in order, so a missing
     * CompanyEmail leaves CompanyID already updated while email, phone and customer ID keep their
     * old values.
     */
    public static void updateIDs(JSONObject config) throws Exception {
        // required field; throws if missing
        config.getString(ACCOUNT_ID);
        ConsumerIDs.updateCompanyID(config.getString(COMPANY_ID));
        ConsumerIDs.updateCompanyEmail(config.getString(COMPANY_EMAIL));
        ConsumerIDs.updateCompanyPhone(config.getString(COMPANY_PHONE));
        ConsumerIDs.updateCustomerID(config.getString("UserID"));

        LinkedList<BlackoutDateModel> list = new LinkedList<BlackoutDateModel>();

        Console.wtf("ConfigProviderBOD", "ConfigProviderBOD");

        try {
            // The array is looked up again on each pass; if BlackoutDates is absent the first
            // lookup throws and the empty list is stored.
            for (int i = 0; i < config.getJSONArray("BlackoutDates").length(); i++) {
                JSONObject dateObject = config.getJSONArray("BlackoutDates").getJSONObject(i);

                Console.wtf("ConfigProvider", dateObject.toString());

                BlackoutDateModel mModel = new BlackoutDateModel(dateObject, i);

                list.add(mModel);

                Console.wtf("ConfigProviderBOD", mModel.toString());
            }

        }
        catch (JSONException e) {
            // Whatever dates parsed before the error stay in the list and are still saved below,
            // e.g. two good entries and a bad third keep the first two.
            e.printStackTrace();
        }
        ConsumerIDs.setmBlackoutdates(list);

        // A missing key gives "0" and so 0; "3" gives 3, but a non-numeric value makes parseInt
        // throw out of updateIDs, after the IDs and dates were already saved.
        VehicleFilter.setmDefaultServiceType(Integer.parseInt(config.optString("DefaultServiceType", "0")));

        VehicleFilter.setmDefaultVehicleClass(Integer.parseInt(config.optString("DefaultVehicleClass", "0")));

    }

    /**
     * Otto subscriber; it runs only on an instance registered with the bus and replaces the stored
     * blackout dates with those in the event.
     */
    @Subscribe
    public void configResponseReceived(ConfigResponse configResponse) {
        try {
            LinkedList<BlackoutDateModel> list = new LinkedList<BlackoutDateModel>();

            for (int i = 0; i < configResponse.getBlackoutDatesJSONArray().length(); i++) {
                JSONObject dateObject = configResponse.getBlackoutDatesJSONArray().getJSONObject(i);

                BlackoutDateModel mModel = new BlackoutDateModel(dateObject, i);

                list.add(mModel);

            }
            // Unlike updateIDs, this store sits inside the try, so any JSONException leaves the
            // previous dates untouched instead of saving a partial list.
            ConsumerIDs.setmBlackoutdates(list);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
