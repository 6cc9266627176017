/*
 * Stand-in for play-services-maps' Marker: its position, and removal from its map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * remove only drops the marker from the list it was built with, not from a map.
 */
public class Marker {
    private final LatLng position;
    private final List<Marker> owner;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.position = options.position;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }
}
