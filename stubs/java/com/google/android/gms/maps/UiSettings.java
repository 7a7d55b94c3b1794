// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps;

/** Keeps the flags; the stand-in map has no gestures or controls to switch. */
public final class UiSettings {

    private boolean mScrollGestures = true;
    private boolean mRotateGestures = true;
    private boolean mTiltGestures = true;
    private boolean mZoomGestures = true;
    private boolean mCompass = true;
    private boolean mZoomControls = false;
    private boolean mMyLocationButton = true;
    private boolean mMapToolbar = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) { mScrollGestures = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { mRotateGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { mTiltGestures = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { mZoomGestures = enabled; }
    public void setCompassEnabled(boolean enabled) { mCompass = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { mZoomControls = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { mMyLocationButton = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mMapToolbar = enabled; }

    public boolean isScrollGesturesEnabled() { return mScrollGestures; }
    public boolean isRotateGesturesEnabled() { return mRotateGestures; }
    public boolean isTiltGesturesEnabled() { return mTiltGestures; }
    public boolean isZoomGesturesEnabled() { return mZoomGestures; }
    public boolean isCompassEnabled() { return mCompass; }
    public boolean isZoomControlsEnabled() { return mZoomControls; }
    public boolean isMyLocationButtonEnabled() { return mMyLocationButton; }
    public boolean isMapToolbarEnabled() { return mMapToolbar; }
}
