package com.mivetix.iride.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one Otto bus of the app. Callers wrap it in a MainThreadEventBus, which moves posts to
 * the main thread, so the bus itself accepts calls from any thread.
 */
public class GlobalEventBus {

    private static Bus mBus;

    public static synchronized Bus getInstance() {
        if (mBus == null) {
            // Otto's default enforcer would reject calls made off the main thread.
            mBus = new Bus(ThreadEnforcer.ANY);
        }
        return mBus;
    }
}
