/*
 * Pairs a UDF id with its value as two mutable strings.
 */
package com.mivetix.iride.model;

public class UDFOutput {

    String mUDFID;
    String mUDFValue;



    /**
     * The value comes first and the id second, the reverse of the field order, so callers must
     * pass them in that order.
     */
    public UDFOutput( String mUDFValue, String mUDFID) {
        this.mUDFValue = mUDFValue;
        this.mUDFID = mUDFID;
    }

    public String getmUDFID() {
        return mUDFID;
    }

    public void setmUDFID(String mUDFID) {
        this.mUDFID = mUDFID;
    }

    public String getmUDFValue() {
        return mUDFValue;
    }

    public void setmUDFValue(String mUDFValue) {
        this.mUDFValue = mUDFValue;
    }
}
