// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
