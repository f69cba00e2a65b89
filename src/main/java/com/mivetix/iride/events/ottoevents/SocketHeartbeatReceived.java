/*
 * Records when it was built: the constructor sets a Time to the current moment and keeps it for
 * the getter.
 */
package com.mivetix.iride.events.ottoevents;

import android.text.format.Time;

public class SocketHeartbeatReceived {
    Time received;

    public SocketHeartbeatReceived() {
        Time t = new Time();
        t.setToNow();
        received = t;
    }

    public Time getReceived() {
        return received;
    }
}
