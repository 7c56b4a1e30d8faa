// Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdateFactory), used because the
// real library can't be had here. Bounds are fitted with the Web-Mercator math of Projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        });
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    /**
     * Centres on the bounds with the largest zoom (2 to 21) at which they fit in the map less
     * padding on each side; a map not yet laid out keeps its zoom.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                double west = Projection.world_x(bounds.southwest.longitude);
                double east = Projection.world_x(bounds.northeast.longitude);
                double north = Projection.world_y(bounds.northeast.latitude);
                double south = Projection.world_y(bounds.southwest.latitude);
                LatLng centre = new LatLng(Projection.latitude_of((north + south) / 2),
                        Projection.longitude_of((west + east) / 2));
                float zoom = current.zoom;
                if (width > 2 * padding && height > 2 * padding) {
                    double fit_x = (width - 2 * padding) / (Projection.world_size(0) * Math.max(east - west, 1e-12));
                    double fit_y = (height - 2 * padding) / (Projection.world_size(0) * Math.max(south - north, 1e-12));
                    double fit_zoom = Math.log(Math.min(fit_x, fit_y)) / Math.log(2);
                    zoom = (float) Math.max(2, Math.min(21, fit_zoom));
                }
                return new CameraPosition(centre, zoom, 0, 0);
            }
        });
    }
}
