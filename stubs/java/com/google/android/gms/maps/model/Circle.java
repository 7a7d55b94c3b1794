// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mMap;
    private final LatLng mCenter;
    private final double mRadius;

    /** Made by the stand-in GoogleMap.addCircle; map is the list of that map's circles. */
    public Circle(CircleOptions options, List<Circle> map) {
        mMap = map;
        mCenter = options.getCenter();
        mRadius = options.getRadius();
    }

    public void remove() { mMap.remove(this); }

    public LatLng getCenter() { return mCenter; }
    public double getRadius() { return mRadius; }
}
