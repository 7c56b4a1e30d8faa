// Stand-in for Google Maps (com.google.android.gms.maps.model.BitmapDescriptor), used because the
// real library can't be had here. It holds the marker image (never drawn).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
