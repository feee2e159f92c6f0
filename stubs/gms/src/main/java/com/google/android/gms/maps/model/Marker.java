// Stand-in for Play services' Marker: one marker kept by a GoogleMap.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final View view;
    private final String title;
    private final BitmapDescriptor icon;
    private LatLng position;

    /** Made by GoogleMap.addMarker: owner is the map's marker list, view the map's view. */
    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position");
        this.owner = owner;
        this.view = view;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }
}
