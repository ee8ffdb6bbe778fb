// Stand-in for the Maps for Business Marker: a pin kept in the list of the stand-in GoogleMap.
package com.google.android.m4b.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private final String title, snippet;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private boolean visible = true;
    private boolean infoWindowShown;

    /** Copies the options, so a caller may change and reuse them afterwards; joins owner. */
    public Marker(MarkerOptions o, List<Marker> owner) {
        this.owner = owner;
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon;
        draggable = o.draggable;
        owner.add(this);
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public boolean isDraggable() { return draggable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    /** Only one info window is open at a time, as on the real map. */
    public void showInfoWindow() {
        for (Marker m : owner) {
            m.infoWindowShown = false;
        }
        infoWindowShown = owner.contains(this);
    }

    public void remove() {
        owner.remove(this);
        infoWindowShown = false;
    }
}
