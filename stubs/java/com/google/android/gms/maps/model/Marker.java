// Stand-in for Google Maps' Marker: a marker added to the stand-in GoogleMap, kept until removed.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;
    private boolean removed;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
