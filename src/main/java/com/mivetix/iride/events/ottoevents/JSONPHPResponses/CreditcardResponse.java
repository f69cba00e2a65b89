/*
 * Turns each element of a JSON array into a CreditCardModel, in array order, and keeps the
 * resulting list alongside the raw array.
 */
package com.mivetix.iride.events.ottoevents.JSONPHPResponses;

import com.mivetix.iride.model.CreditCardModel;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class CreditcardResponse {

    JSONArray response;
    LinkedList<CreditCardModel> creditCardModels;

    public CreditcardResponse(JSONArray response) {
        try {
            this.response = response;

            creditCardModels = new LinkedList<>();

            // If an element is not an object, getJSONObject throws and the loop stops; the list
            // keeps the cards built before that element.
            for (int i = 0; i < response.length(); i++) {
                CreditCardModel creditCardModel = new CreditCardModel(response.getJSONObject(i));
                creditCardModels.add(creditCardModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public LinkedList<CreditCardModel> getCreditCardModels() {
        return creditCardModels;
    }
}
