/*
 * Plain holder for a vehicle type whose fields are public and set directly; toString yields only
 * the type text, so printing the object shows just that.
 */
package com.mivetix.iride.model;

public class VehicleType {
    public int mID;
    public String mDescription;
    public String mType;
    public int mMaxPassenger;
    public boolean mAllowRideLater;
    public int mVehicleClass;

    public int getID() {
        return mID;
    }

    public String getmType() {
        return mType;
    }

    public int getmVehicleClass() {
        return mVehicleClass;
    }

    @Override
    public String toString() {
        return mType;
    }
}
