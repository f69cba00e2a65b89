// Stand-in for Google Play services (location), written for this project: hands on to android.location.LocationManager, no Google service.
package com.google.android.gms.location;

import android.content.Intent;

/** The location settings' states; the app only asks for them, it reads none. */
public final class LocationSettingsStates {

    LocationSettingsStates() {
    }

    /** The states a settings screen returned, or null without a result intent. */
    public static LocationSettingsStates fromIntent(Intent intent) {
        return intent == null ? null : new LocationSettingsStates();
    }
}
