/*
 * Stand-in for play-services-maps' MarkerOptions: holds the position a marker is added at.
 */
package com.google.android.gms.maps.model;

/**
 * Holds only the position, none of the library's other marker settings.
 */
public class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }
}
