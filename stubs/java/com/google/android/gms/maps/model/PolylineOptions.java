// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> mPoints = new ArrayList<LatLng>();
    private int mColor = 0xff000000;
    private float mWidth = 10.0f;

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions add(LatLng... points) {
        mPoints.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public List<LatLng> getPoints() { return mPoints; }
    public int getColor() { return mColor; }
    public float getWidth() { return mWidth; }
}
