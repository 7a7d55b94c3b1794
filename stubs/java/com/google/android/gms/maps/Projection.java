// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator snapshot of the camera (north up, no tilt): the world is 256 dp wide at zoom 0 and
 * doubles with each zoom level; the camera target sits at the centre of the map view.
 */
public final class Projection {

    private final double mCenterX;
    private final double mCenterY;
    private final double mWorld;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCenterX = x(camera.target.longitude);
        mCenterY = y(camera.target.latitude);
        mWorld = 256.0 * density * Math.pow(2.0, camera.zoom);
        mWidth = width;
        mHeight = height;
    }

    /** Fractions of the world, 0..1 from the antimeridian eastwards and from the north down. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        final double sin = Math.sin(Math.toRadians(latitude));
        final double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0.0, Math.min(1.0, y));
    }

    /** The copy of the point nearest to the camera target, in pixels of the map view. */
    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - mCenterX;
        dx -= Math.floor(dx + 0.5);
        final double dy = y(location.latitude) - mCenterY;
        return new Point(
                (int) Math.round(mWidth / 2.0 + dx * mWorld),
                (int) Math.round(mHeight / 2.0 + dy * mWorld));
    }

    public LatLng fromScreenLocation(Point point) {
        final double x = mCenterX + (point.x - mWidth / 2.0) / mWorld;
        final double y = Math.max(0.0, Math.min(1.0, mCenterY + (point.y - mHeight / 2.0) / mWorld));
        final double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360.0 - 180.0);
    }

    /** The corners of the map view; the bounds span every longitude once the view is wider than the world. */
    public VisibleRegion getVisibleRegion() {
        final LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
        final LatLng nearRight = fromScreenLocation(new Point(mWidth, mHeight));
        final LatLng farLeft = fromScreenLocation(new Point(0, 0));
        final LatLng farRight = fromScreenLocation(new Point(mWidth, 0));
        final LatLngBounds bounds = mWidth >= mWorld
                ? new LatLngBounds(new LatLng(nearLeft.latitude, -180.0), new LatLng(farRight.latitude, Math.nextDown(180.0)))
                : new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
