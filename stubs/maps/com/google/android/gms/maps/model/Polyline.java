// Stand-in for Google Maps (com.google.android.gms.maps.model.Polyline), used because the real
// library can't be had here. Nothing is drawn. As with the real one, getPoints returns a copy.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map_polylines;
    private final List<LatLng> points;

    public Polyline(List<Polyline> map_polylines, PolylineOptions options) {
        this.map_polylines = map_polylines;
        points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    /** Nothing is drawn, so the width changes nothing. */
    public void setWidth(float width) {
    }

    public void remove() {
        map_polylines.remove(this);
    }
}
