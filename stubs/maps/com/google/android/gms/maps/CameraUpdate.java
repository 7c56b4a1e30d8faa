// Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdate), used because the real
// library can't be had here. Made by CameraUpdateFactory; applied by GoogleMap.animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        /** The new camera position, from the current one and the map's size in pixels. */
        CameraPosition apply(CameraPosition current, int width, int height);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
