package com.mivetix.iride.model;

/**
 * Pairs a value with its id. The constructor takes the value first and then the id.
 */
public class UDFOutput {

    String mUDFID;
    String mUSFValue;



    public UDFOutput( String mUSFValue, String mUDFID) {
        this.mUSFValue = mUSFValue;
        this.mUDFID = mUDFID;
    }

    public String getmUDFID() {
        return mUDFID;
    }

    public void setmUDFID(String mUDFID) {
        this.mUDFID = mUDFID;
    }

    public String getmUSFValue() {
        return mUSFValue;
    }

    public void setmUSFValue(String mUSFValue) {
        this.mUSFValue = mUSFValue;
    }
}
