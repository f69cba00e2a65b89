/*
 * Holds a service type's id, name and vehicle types in public fields; toString returns the name,
 * which is null until mType is set.
 */
package com.mivetix.iride.model;

public class ServiceType {

    public VehicleType[] mVehicleTypes;
    public int mID;
    public String mType;

    public int getID() {
        return mID;
    }

    public VehicleType[] getVehicleTypes() { return mVehicleTypes; }

    @Override
    public String toString() {
        return mType;
    }
}
