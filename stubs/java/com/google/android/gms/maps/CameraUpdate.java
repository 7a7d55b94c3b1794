// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A new target and/or an absolute or relative zoom, applied by GoogleMap.moveCamera. */
public final class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;
    private final float mZoomBy;

    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        mTarget = target;
        mZoom = zoom;
        mZoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition camera) {
        return new CameraPosition(
                mTarget == null ? camera.target : mTarget,
                Float.isNaN(mZoom) ? camera.zoom + mZoomBy : mZoom,
                camera.tilt,
                camera.bearing);
    }
}
