// Stand-in for Google Maps (com.google.android.gms.maps.UiSettings), used because the real library
// can't be had here. The stand-in draws no controls, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
