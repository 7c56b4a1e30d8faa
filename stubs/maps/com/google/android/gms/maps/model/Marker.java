// Stand-in for Google Maps (com.google.android.gms.maps.model.Marker), used because the real
// library can't be had here. It keeps its state (nothing is drawn); equality is identity, as the
// app compares markers with equals. getAlpha, isVisible and getSnippet are for tests.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private float alpha = 1.0f;
    private boolean visible = true;
    private final String snippet;
    private final int icon_height;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        snippet = options.snippet;
        icon_height = options.icon == null ? 0 : options.icon.bitmap.getHeight();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Asks the map's info window adapter for a view and shows it in the map's view, above the icon. */
    public void showInfoWindow() {
        map.showInfoWindow(this, icon_height);
    }

    public void remove() {
        map.removeMarker(this);
    }
}
