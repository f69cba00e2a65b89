package com.mivetix.iride.helper;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Static helpers for the platform location service.
 */
public class LocationHelper {

    /** A fix older than this counts as stale next to a newer one. */
    private static final long SIGNIFICANT_TIME_MS = 2 * 60 * 1000;

    /** A fix this much less accurate (in metres) than the current one is not better. */
    private static final float SIGNIFICANT_ACCURACY_M = 200;

    /**
     * The GPS provider when it is on, else the network provider when it is on, else null.
     */
    public static String getLocationProviderByPriority(Context context) {
        // Only GPS and network are tried; null means neither is on.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }

    /**
     * The last fix of the preferred enabled provider, or null when there is none.
     */
    public static LatLng getLastKnownPosition(Context context) {
        String provider = getLocationProviderByPriority(context);
        if (provider == null) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The last fix may be of any age; no age check is made here.
        Location location = manager.getLastKnownLocation(provider);
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Whether location should replace currentBest: any fix beats none, a much newer one wins, a
     * much older one loses; otherwise a more accurate one wins, a newer one as accurate wins, and a
     * newer one not much less accurate wins when both come from the same provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBest) {
        if (currentBest == null) {
            return true;
        }
        // SIGNIFICANT_TIME_MS is 120000 ms. A fix 3 min newer gives 180000 and wins whatever its
        // accuracy; one 3 min older always loses.
        long timeDelta = location.getTime() - currentBest.getTime();
        if (timeDelta > SIGNIFICANT_TIME_MS) {
            return true;
        }
        if (timeDelta < -SIGNIFICANT_TIME_MS) {
            return false;
        }
        boolean isNewer = timeDelta > 0;
        // Accuracy is a radius in metres, so a lower value is better and a negative delta means
        // more accurate.
        float accuracyDelta = location.getAccuracy() - currentBest.getAccuracy();
        if (accuracyDelta < 0) {
            return true;
        }
        if (isNewer && accuracyDelta == 0) {
            return true;
        }
        // A fix 30 s newer and 150 m worse wins from the same provider, loses from another, and
        // one 250 m worse always loses.
        return isNewer && accuracyDelta <= SIGNIFICANT_ACCURACY_M
                && TextUtils.equals(location.getProvider(), currentBest.getProvider());
    }

    /**
     * A real position: not null, within range, and not 0,0 (where an unplaced map camera sits).
     */
    public static boolean isLocationValid(LatLng latLng) {
        // Only exactly 0,0 is rejected; 0.0001,0 passes.
        return latLng != null
                && !(latLng.latitude == 0 && latLng.longitude == 0)
                && Math.abs(latLng.latitude) <= 90 && Math.abs(latLng.longitude) <= 180;
    }

    public static void showGpsSettingsScreen(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed because the context may be the application context, and starting an activity from
        // outside an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
