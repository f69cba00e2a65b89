/*
 * Parses the account configuration object from the server into typed fields, then passes the
 * account ID, company ID, company email, company phone and terms URL to ConsumerIDs. All the work
 * happens in the constructor, which stores the raw object and runs handleResponse once. The
 * getters only return what that single pass left behind. String fields read with optString become
 * empty when their key is absent. Array fields become null when the value is missing or is not an
 * array.
 */
package com.mivetix.iride.events.ottoevents.JSONPHPResponses;

import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.ConsumerIDs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigResponse {


    JSONObject response;

    /*
    * "VehicleTypes" => [
    {
        "ImagePath" => "Sedan",
        "Name" => "Car"
    }
],
"PaymentTypes" => null,
"DefaultServiceType" => "2",
"DefaultPaymentType" => "0",
"DefaultVehicleClass" => "1",
"Phone", "LastName", "FirstName", "Email", "UserID",
"CompanyEmail", "CompanyTelephone", "CompanyFax", "CompanyTermsURL" => strings,
"CashAccount" => 0,
"VoiceNotification" => 1,
"SMSNotification" => 1,
"PushNotification" => 1,
"EmailNotification" => 0,
"MinimumMinutes" => "60",
"Proxy" => 0,
"AccountID", "CompanyID", "ConsumerIP" => strings,
"CCID" => 1,
"AccountUDFs" => [],
"CompanyUDFs" => [],
"StatusColors" => [
    {
        "ColorName" => "red-lighter",
        "Rules" => [
        {
        }
    ],
    "ID" => "636",
    "Name" => "Soon"
},
{
    "ColorName" => "red-light",
    "Rules" => [
    {
        "operator" => "equals",
        "value" => "zoo",
        "type" => "statusid"
    }
],
     "ID" => "637",
     "Name" => "On the way"
},
{
    "ColorName" => "orange-light",
    "Rules" => [
    {
    }
],
"ID" => "638",
"Name" => "Passenger arrived"
},
{
    "ColorName" => "brown-light",
    "Rules" => [
    {
    }
],
"ID" => "639",
"Name" => "On board with passenger"
},
{
    "ColorName" => "green-light",
    "Rules" => [
    {
    }
],
"ID" => "640",
"Name" => "Completed"
},
{
    "ColorName" => "orange-light",
    "Rules" => [
    {
    }
],
     "ID" => "643",
     "Name" => "Cancelled"
},
{
    "ColorName" => "red-light",
    "Rules" => [
    {
    }
],
     "ID" => "666",
     "Name" => "With Dispatch"
},
{
    "ColorName" => "green-light",
    "Rules" => [
    {
    }
],
     "ID" => "20003",
     "Name" => "Pendiente"
},
{
    "ColorName" => "gray-light",
    "Rules" => [
    {
    }
],
     "ID" => "20003900",
     "Name" => "teest"
},
{
    "ColorName" => "blue-light",
    "Rules" => [
    {
    }
],
     "ID" => "20003901",
     "Name" => "teest"
}
],
"WhoIsPaying" => null,
"BlackoutDates" => []
}
*/

    JSONArray vehicleTypesJSONArray;
    /**
     * Null when PaymentTypes is absent or JSON null, as in the sample above, so callers must check
     * before iterating.
     */
    JSONArray paymentTypesJSONArray;
    /**
     * Parsed from a numeric string, so the sample's "2" becomes 2; the three default fields hold
     * these codes as ints.
     */
    int defaultServiceType;
    int defaultPaymentType;
    int defaultVehicleClass;
    String mPhone;
    String mLastName;
    String mFirstName;
    String mEmail;
    String mUserID;
    String mCompanyEmail;
    String mCompanyPhone;
    String mCompanyFax;
    String mCompanyTermsURL;
    /**
     * The sample sends these flags as 0 or 1; optString turns the number into text and parseInt
     * turns it back into an int.
     */
    int cashAccount;
    int voiceNotification;
    int smsNotification;
    int pushNotifications;
    int emailNotifications;
    /**
     * Read with optInt, which accepts the sample's "60" string as 60 and falls back to 0 when the
     * key is missing or not numeric.
     */
    int minimumMinutes;
    String mAccountID;
    String mCompanyID;
    /**
     * Kept as text even though the sample sends the number 1, which optString renders as "1".
     */
    String mCCID;
    JSONArray accountUDFsJSONArray;
    JSONArray companyUDFsJSONArray;
    JSONArray statusColorsJSONArray;
    /**
     * Null for the sample's WhoIsPaying => null, because optJSONArray returns null for anything
     * that is not an array.
     */
    JSONArray whoIsPayingJSONArray;
    JSONArray blackoutDatesJSONArray;


    /**
     * Parsing runs here, so by the time the constructor returns, ConsumerIDs has already been
     * updated, unless parsing stopped early.
     */
    public ConfigResponse(JSONObject response) {
        this.response = response;
        handleResponse(response);
    }

    /**
     * Reads every key in one pass inside a single try. The only call here that can throw
     * JSONException is getString for UserID. When UserID is missing, the fields after it keep
     * their Java defaults, and because the catch only prints the trace, ConsumerIDs is never
     * updated.
     */
    private void handleResponse(JSONObject response) {
        JSONObject jsonObject = response;
        // The response must be non-null, because this log call dereferences it before the try.
        Console.wtf("ConfigResponse", "handleResponse "+jsonObject.toString());

        try {

            vehicleTypesJSONArray = jsonObject.optJSONArray("VehicleTypes");
            paymentTypesJSONArray = jsonObject.optJSONArray("PaymentTypes");
            // These integer keys must hold digits. optString returns an empty string for a missing
            // key, and parseInt of an empty string throws NumberFormatException. The JSONException
            // catch does not handle that exception, so it propagates out of the constructor.
            defaultServiceType = Integer.parseInt(jsonObject.optString("DefaultServiceType"));
            defaultPaymentType = Integer.parseInt(jsonObject.optString("DefaultPaymentType"));
            defaultVehicleClass = Integer.parseInt(jsonObject.optString("DefaultVehicleClass"));
            mPhone = jsonObject.optString("Phone");
            // Falls back to CellPhone when Phone is empty or absent, ending with an empty string
            // if both are missing, since optString gives "" rather than null.
            if (mPhone==null || mPhone.isEmpty()) {
                mPhone = jsonObject.optString("CellPhone", "");
            }
            mLastName = jsonObject.optString("LastName");
            mFirstName = jsonObject.optString("FirstName");
            mEmail = jsonObject.optString("Email");
            // Unlike its neighbours, this uses getString, so a missing UserID throws and ends the
            // pass at this point.
            mUserID = jsonObject.getString("UserID");
            mCompanyEmail = jsonObject.optString("CompanyEmail");
            mCompanyPhone = jsonObject.optString("CompanyTelephone");
            mCompanyFax = jsonObject.optString("CompanyFax");
            mCompanyTermsURL = jsonObject.optString("CompanyTermsURL");
            // A numeric JSON value such as CashAccount => 0 passes through optString as "0" and
            // then through parseInt as 0.
            cashAccount = Integer.parseInt(jsonObject.optString("CashAccount"));
            voiceNotification = Integer.parseInt(jsonObject.optString("VoiceNotification"));
            smsNotification = Integer.parseInt(jsonObject.optString("SMSNotification"));
            pushNotifications = Integer.parseInt(jsonObject.optString("PushNotification"));
            emailNotifications = Integer.parseInt(jsonObject.optString("EmailNotification"));
            minimumMinutes = jsonObject.optInt("MinimumMinutes", 0);
            mAccountID = jsonObject.optString("AccountID");
            mCompanyID = jsonObject.optString("CompanyID");
            mCCID = jsonObject.optString("CCID");
            accountUDFsJSONArray = jsonObject.optJSONArray("AccountUDFs");
            companyUDFsJSONArray = jsonObject.optJSONArray("CompanyUDFs");
            statusColorsJSONArray = jsonObject.optJSONArray("StatusColors");
            whoIsPayingJSONArray = jsonObject.optJSONArray("WhoIsPaying");
            blackoutDatesJSONArray = jsonObject.optJSONArray("BlackoutDates");

            // These calls run only after every field above has parsed, so any failed parse leaves
            // ConsumerIDs untouched.
            ConsumerIDs.updateAccountID(getmAccountID());
            ConsumerIDs.updateCompanyID(getmCompanyID());
            ConsumerIDs.updateCompanyEmail(getmCompanyEmail());
            ConsumerIDs.updateCompanyPhone(getmCompanyPhone());
            ConsumerIDs.updateCompanyTermsURL(getmCompanyTermsURL());

            Console.wtf("ConfigResponse", toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public JSONObject getResponse() {
        return response;
    }

    public JSONArray getVehicleTypesJSONArray() {
        return vehicleTypesJSONArray;
    }

    public JSONArray getPaymentTypesJSONArray() {
        return paymentTypesJSONArray;
    }

    public int getDefaultServiceType() {
        return defaultServiceType;
    }

    public int getDefaultPaymentType() {
        return defaultPaymentType;
    }

    public int getDefaultVehicleClass() {
        return defaultVehicleClass;
    }

    public int getCashAccount() {
        return cashAccount;
    }

    public int getVoiceNotification() {
        return voiceNotification;
    }

    public int getSmsNotification() {
        return smsNotification;
    }

    public int getPushNotifications() {
        return pushNotifications;
    }

    public int getEmailNotifications() {
        return emailNotifications;
    }

    public int getMinimumMinutes() {
        return minimumMinutes;
    }

    public String getmCompanyID() {
        return mCompanyID;
    }

    public String getmAccountID() {
        return mAccountID;
    }

    public String getmCCID() {
        return mCCID;
    }

    public String getmPhone() {
        return mPhone;
    }

    public String getmLastName() {
        return mLastName;
    }

    public String getmFirstName() {
        return mFirstName;
    }

    public String getmEmail() {
        return mEmail;
    }

    public String getmUserID() {
        return mUserID;
    }

    public String getmCompanyPhone() {
        return mCompanyPhone;
    }

    public String getmCompanyTermsURL() {
        return mCompanyTermsURL;
    }

    public String getmCompanyEmail() {
        return mCompanyEmail;
    }

    public String getmCompanyFax() {
        return mCompanyFax;
    }

    public JSONArray getAccountUDFsJSONArray() {
        return accountUDFsJSONArray;
    }

    public JSONArray getCompanyUDFsJSONArray() {
        return companyUDFsJSONArray;
    }

    public JSONArray getStatusColorsJSONArray() {
        return statusColorsJSONArray;
    }

    public JSONArray getWhoIsPayingJSONArray() {
        return whoIsPayingJSONArray;
    }

    public JSONArray getBlackoutDatesJSONArray() {
        return blackoutDatesJSONArray;
    }

    /**
     * Logs only the identity fields plus defaultServiceType, defaultPaymentType and
     * minimumMinutes. The arrays, fax, terms URL, CCID, vehicle class, cash account and
     * notification flags are left out.
     */
    @Override
    public String toString() {
        return "ConfigResponse{" +
                "mPhone='" + mPhone + '\'' +
                ", mCompanyID='" + mCompanyID + '\'' +
                ", mAccountID='" + mAccountID + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mFirstName='" + mFirstName + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mUserID='" + mUserID + '\'' +
                ", mCompanyPhone='" + mCompanyPhone + '\'' +
                ", mCompanyEmail='" + mCompanyEmail + '\'' +
                ", defaultServiceType=" + defaultServiceType +
                ", defaultPaymentType=" + defaultPaymentType +
                ", minimumMinutes=" + minimumMinutes +
                '}';
    }
}
