/*
 * Stand-in for play-services-maps' LatLng, which no registry here serves: a point in degrees,
 * latitude in a and longitude in b, the names this app's code calls.
 */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        a = latitude;
        b = longitude;
    }
}
