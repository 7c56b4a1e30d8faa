// Stand-in for Google Maps (com.google.android.gms.maps.model.MarkerOptions), used because the
// real library can't be had here. Nothing is drawn: the icon is kept only for its height, which
// the info window sits above; the anchor is not kept (always bottom centre).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
