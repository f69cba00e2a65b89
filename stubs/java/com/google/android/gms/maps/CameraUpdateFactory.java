// Stand-in for Google Play services (maps), written for this project: no renderer, no Google service.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(target, map.getCameraPosition().zoom);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(map.getCameraPosition().target, zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return newCameraPosition(new CameraPosition(target, zoom));
    }

    /** Scrolls by x, y screen pixels: the point now at the centre + (x, y) becomes the target. */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                int width = map.viewWidth(), height = map.viewHeight();
                Point center = new Point(Math.round(width / 2f + xPixel), Math.round(height / 2f + yPixel));
                return new CameraPosition(map.getProjection().fromScreenLocation(center), map.getCameraPosition().zoom);
            }
        };
    }

    /** Centre of the bounds, at the zoom that fits them into the map's view less padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                // Before layout the view is 0 by 0, so fit keeps the zoom; the real map throws
                // IllegalStateException then.
                return fit(map, bounds, map.viewWidth(), map.viewHeight(), padding);
            }
        };
    }

    /** Centre of the bounds, at the zoom that fits them into width x height less padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(map, bounds, width, height, padding);
            }
        };
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        LatLng center = bounds.getCenter();
        int fitWidth = width - 2 * padding, fitHeight = height - 2 * padding;
        if (fitWidth <= 0 || fitHeight <= 0) {
            return new CameraPosition(center, map.getCameraPosition().zoom);
        }
        // The bounds' size in pixels at zoom 0 (a world of 256 pixels).
        double spanX = 256 * Math.max(Projection.mercatorX(bounds.northeast.longitude) - Projection.mercatorX(bounds.southwest.longitude), 1e-12);
        double spanY = 256 * Math.max(Projection.mercatorY(bounds.southwest.latitude) - Projection.mercatorY(bounds.northeast.latitude), 1e-12);
        double zoom = Math.min(log2(fitWidth / spanX), log2(fitHeight / spanY));
        return new CameraPosition(center, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
