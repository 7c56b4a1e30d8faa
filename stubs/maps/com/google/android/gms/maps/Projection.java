// Stand-in for Google Maps (com.google.android.gms.maps.Projection), used because the real library
// can't be had here. Web-Mercator on the map's size and the camera's target and zoom (a world
// 256dp wide at zoom 0, as with the real map's tiles); tilt and bearing are ignored.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double size = world_size(camera.zoom);
        double x = (world_x(location.longitude) - world_x(camera.target.longitude)) * size + width / 2.0;
        double y = (world_y(location.latitude) - world_y(camera.target.latitude)) * size + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = world_size(camera.zoom);
        double x = world_x(camera.target.longitude) + (point.x - width / 2.0) / size;
        double y = world_y(camera.target.latitude) + (point.y - height / 2.0) / size;
        return new LatLng(latitude_of(y), longitude_of(x));
    }

    /** World width in pixels at a zoom. */
    static double world_size(float zoom) {
        return 256 * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Longitude to x in the world, 0 (180°W) to 1 (180°E). */
    static double world_x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to y in the world, 0 at the top (about 85°N) to 1 at the bottom. */
    static double world_y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude_of(double x) {
        return x * 360 - 180;
    }

    static double latitude_of(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
