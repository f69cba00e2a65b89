/*
 * Parses one user-defined field description from a JSON object into a holder that callers read
 * through getters only. The constructor is private, so fromJSON is the only way to build one.
 * Three keys are required, the rest fall back to defaults, and any parse failure yields null
 * instead of an exception.
 */
package com.mivetix.iride.model;

import org.json.JSONObject;

public class AccountUDFModel{
    static private final String ID = "ID";
    static private final String NAME = "Name";
    static private final String VALUETYPE = "ValueType";
    static private final String LENGTH = "Length";
    static private final String VALIDATION = "Validation";
    static private final String REGEX = "Regex";
    static private final String FUNCTIONCALL = "FunctionCall";
    static private final String PRICE="Price";
    static private final String DESCRIPTION="Description";
    static private final String TYPE="Type";
    static private final String REQUIRED="Required";
    private String mName;
    private int mID;
    private String mValueType;
    private int mLength;
    private boolean mValidation;
    private String mRegex;

    private String mFunctionCall;

    private double mPrice;
    private int mType;
    private String mDescription;
    private boolean mRequired;

    private AccountUDFModel(){}
    
    public String getName(){
        return mName;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public int getLength(){
        return mLength;
    }

    public int getID() {
        return mID;
    }

    public String getmValueType() {
        return mValueType;
    }

    public boolean ismValidation() {
        return mValidation;
    }

    public String getmRegex() {
        return mRegex;
    }

    public String getmFunctionCall() {
        return mFunctionCall;
    }

    public double getmPrice() {
        return mPrice;
    }

    public String getmDescription() {
        return mDescription;
    }

    public int getmType() {
        return mType;
    }

    /**
     * Returns null when ID is missing or not an int, or when Name or ValueType is missing, because
     * getInt and getString throw and the catch swallows it, so callers must null-check. Optional
     * keys default to Type -1, Description, Regex and FunctionCall null, Price 0 and Length 0.
     */
    public static AccountUDFModel fromJSON(JSONObject json){
        try {
            AccountUDFModel model = new AccountUDFModel();
            model.mID = json.getInt(ID);
            model.mName = json.getString(NAME);
            model.mValueType = json.getString(VALUETYPE);

            model.mType = json.optInt(TYPE,-1);
            model.mDescription=json.optString(DESCRIPTION,null);
            model.mPrice=json.optDouble(PRICE,0);

            model.mLength = json.optInt(LENGTH,0);
            // Validation is true for an absent key or any value except 1: 0 gives true and 1 gives
            // false. Required below is instead true for any nonzero value.
            model.mValidation = json.optInt(VALIDATION,0) != 1;
            model.mRegex = json.optString(REGEX,null);
            model.mFunctionCall = json.optString(FUNCTIONCALL,null);
            model.mRequired = json.optInt(REQUIRED,0) != 0;

            return model;
        }catch (Exception e){
            return null;
        }
    }

    @Override
    public String toString() {
        return "AccountUDFModel{" +
                "mName='" + mName + '\'' +
                ", mID=" + mID +
                ", mValueType='" + mValueType + '\'' +
                ", mLength=" + mLength +
                '}';
    }

   
}
