// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<Polygon> mMap;
    private final List<LatLng> mPoints;

    /** Made by the stand-in GoogleMap.addPolygon; map is the list of that map's polygons. */
    public Polygon(PolygonOptions options, List<Polygon> map) {
        mMap = map;
        mPoints = new ArrayList<LatLng>(options.getPoints());
    }

    public void remove() { mMap.remove(this); }

    public List<LatLng> getPoints() { return new ArrayList<LatLng>(mPoints); }
}
