/*
 * Holds one app-wide ride-now or ride-later choice in a public static field, null until set.
 */
package com.mivetix.iride.model;

public class CreateReservationType {
    public enum ResIntention {
        RIDE_NOW,
        RIDE_LATER
    }

    public static ResIntention intention;

    public static ResIntention getIntention() {
        return intention;
    }

    public static void setIntention(ResIntention res) {
        intention = res;
    }

}
