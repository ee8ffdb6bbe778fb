// Stand-in for the Maps for Business BitmapDescriptor: names the drawable a marker shows.
package com.google.android.m4b.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
