/*
 * Declares two no-argument callbacks, searching and updateETA, for implementers to handle.
 */
package com.mivetix.iride.interfaces;

public interface NearbyCar {
    public void searching();
    public void updateETA();
}
