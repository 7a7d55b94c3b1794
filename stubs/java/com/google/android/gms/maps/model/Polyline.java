// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> mMap;
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;

    /** Made by the stand-in GoogleMap.addPolyline; map is the list of that map's polylines. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        mMap = map;
        mPoints = new ArrayList<LatLng>(options.getPoints());
        mColor = options.getColor();
        mWidth = options.getWidth();
    }

    public void remove() { mMap.remove(this); }

    public List<LatLng> getPoints() { return new ArrayList<LatLng>(mPoints); }
    public int getColor() { return mColor; }
    public float getWidth() { return mWidth; }
}
