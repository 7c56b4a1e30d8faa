// Stand-in for Google Maps (com.google.android.gms.maps.model.PolylineOptions), used because the
// real library can't be had here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
