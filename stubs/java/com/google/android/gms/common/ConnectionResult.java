// Stand-in for Google Play services (common), written for this project: no Google service.
package com.google.android.gms.common;

/** The outcome of connecting to the services; the stand-in always succeeds. */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
