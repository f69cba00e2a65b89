/*
 * Declares private static fields for the services in a region and for ride-now and ride-later
 * availability.
 */
package com.mivetix.iride.model;

import java.util.LinkedList;

public class ReservationOptions {
    private static LinkedList<ServiceType> servicesInRegion;
    private static boolean serviceInRegion;
    private static boolean rideNowAvailable;
    private static boolean rideLaterAvailable;
}
