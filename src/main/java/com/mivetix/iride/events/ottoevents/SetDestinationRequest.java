/*
 * Wraps one android.location.Address as the destination; the constructor and setter store it as
 * given, null included, and the getter returns that same reference.
 */
package com.mivetix.iride.events.ottoevents;

import android.location.Address;

public class SetDestinationRequest {
    Address mDestinationAddress;

    public SetDestinationRequest(Address address) {
        mDestinationAddress = address;
    }

    public Address getmDestinationAddress() {
        return mDestinationAddress;
    }

    public void setmDestinationAddress(Address mDestinationAddress) {
        this.mDestinationAddress = mDestinationAddress;
    }
}
