// Stand-in for Google Play services (location), written for this project: hands on to android.location.LocationManager, no Google service.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
