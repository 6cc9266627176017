/*
 * Stand-in for play-services-maps' GoogleMap (see the README). It draws no map: it
 * keeps the markers, camera, map type, flags and click listener that the app sets, so that they
 * can be read, and click(LatLng) delivers a tap on the map as the real view would.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget;
    private float zoom;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapClickListener clickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        // Only records the values, without the zoom clamping and redraw that the library's map
        // applies.
        zoom = update.zoom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Stores the flag without a permission check; the library throws SecurityException when
        // location permission is missing.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void click(LatLng latLng) {
        if (clickListener != null) {
            clickListener.onMapClick(latLng);
        }
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getZoom() {
        return zoom;
    }

    public int getMapType() {
        return mapType;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public OnMapClickListener getOnMapClickListener() {
        return clickListener;
    }
}
