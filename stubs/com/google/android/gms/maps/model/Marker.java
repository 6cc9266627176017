/*
 * Stand-in for play-services-maps' Marker: a() removes it from its map, b() returns its position.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final LatLng position;
    private final List<Marker> owner;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.position = options.position;
        this.owner = owner;
    }

    public void a() {
        owner.remove(this);
    }

    public LatLng b() {
        return position;
    }
}
