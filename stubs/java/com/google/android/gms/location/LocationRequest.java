// Stand-in for Google Play services (location), written for this project: hands on to android.location.LocationManager, no Google service.
package com.google.android.gms.location;

/** How often and how precisely location updates are wanted. */
public final class LocationRequest {

    /**
     * The real constants are 100 and 104.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 0;
    public static final int PRIORITY_LOW_POWER = 2;

    long interval;
    long fastestInterval;
    float smallestDisplacement;
    int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
