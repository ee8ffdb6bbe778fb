// Stand-in for the Maps for Business UiSettings: keeps the switches the app sets.
package com.google.android.m4b.maps;

/**
 * Setters here only store flags; on the real map they switch gestures and controls on or off.
 */
public final class UiSettings {
    private boolean rotateGestures = true, tiltGestures = true, myLocationButton = true, zoomControls = true;

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public boolean isTiltGesturesEnabled() { return tiltGestures; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
}
