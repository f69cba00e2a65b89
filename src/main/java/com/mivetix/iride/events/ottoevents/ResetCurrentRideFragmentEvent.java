/*
 * Declares an empty class with no fields or methods, so instances carry no data.
 */
package com.mivetix.iride.events.ottoevents;

public class ResetCurrentRideFragmentEvent {
}
