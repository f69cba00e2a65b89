// Stand-in for Google Play services (common), written for this project: no Google service.
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with (see LocationServices.API). */
public final class Api {

    public Api() {
    }
}
