// Stand-in for Google Maps' BitmapDescriptor: the image a marker is drawn with; the stand-in map draws none.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
