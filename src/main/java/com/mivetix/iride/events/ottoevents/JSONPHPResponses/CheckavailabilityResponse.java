package com.mivetix.iride.events.ottoevents.JSONPHPResponses;

import com.mivetix.iride.helper.Console;

import org.json.JSONObject;

public class CheckavailabilityResponse{

    /*
    *    "CalculateTheEta" => 0,
                  "CanIncludeWheelchairVehicles" => 1,
                  "CustomLogoImagePath" => "",
                  "Description" => "<p>Sedans transport up to 3 passengers</p>",
                  "DispatchEmail" => "",
                  "DispatchPhone" => "",
                  "EstimatedWaitTime" => 0,
                  "Name" => "Car",
                  "NumberOfVehicles" => 0,
                  "OpenForBusiness" => 1,
                  "ServiceName" => "Standard",
                  "ServiceTypeID" => 2,
                  "TaxiRatesAndFees" => {
                    "$index" => 0,
                    "ErrorMessage" => "",
                    "WarningMessage" => "",
                    "Duration" => 0,
                    "Fare" => 0,
                    "Total" => 0,
                    "TotalBeforeDiscount" => 0,
                    "Distance" => {
                      "Text" => "",
                      "Value" => 0
                    },
                    "TotalDuration" => {
                      "Text" => "",
                      "Value" => 0
                    },
                    "TotalFare" => {
                      "Text" => "",
                      "Value" => 0
                    }
                  }

    * */
    JSONObject response;

    /**
     * Only logs the body; nothing is parsed or stored beyond the raw object, and a null response
     * is kept as null.
     */
    public CheckavailabilityResponse(JSONObject response) {
        this.response = response;
        if (response != null) {
            // Guarded because toString on a null response would throw here.
            Console.wtf("CheckavailabilityResponse","response from check avail = "+ response.toString());
        }
    }
}
