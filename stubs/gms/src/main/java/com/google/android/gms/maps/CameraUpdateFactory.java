// Stand-in for Play services' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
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

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return newCameraPosition(new CameraPosition(target, zoom));
    }

    /** Centres the bounds and zooms in as far as they still fit inside the map less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                int w = map.width(), h = map.height();
                if (w == 0 || h == 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
                }
                double x0 = GoogleMap.x(bounds.southwest), x1 = GoogleMap.x(bounds.northeast);
                double y0 = GoogleMap.y(bounds.northeast), y1 = GoogleMap.y(bounds.southwest);
                double world = map.pixelsPerWorld(0);
                double fit = Math.min(Math.max(1, w - 2 * padding) / ((x1 - x0) * world),
                        Math.max(1, h - 2 * padding) / ((y1 - y0) * world));
                // The zoom is clamped to 0..21 here, whereas the library keeps to the map's own
                // zoom limits.
                float zoom = (float) Math.max(0, Math.min(GoogleMap.MAX_ZOOM, Math.log(fit) / Math.log(2)));
                return new CameraPosition(GoogleMap.latLng((x0 + x1) / 2, (y0 + y1) / 2), zoom);
            }
        };
    }
}
