// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps.model;

import java.util.List;

/** Keeps its provider; the stand-in map never asks it for tiles (nothing is drawn). */
public final class TileOverlay {

    private final List<TileOverlay> mMap;
    private final TileProvider mTileProvider;
    private final float mZIndex;

    /** Made by the stand-in GoogleMap.addTileOverlay; map is the list of that map's overlays. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        mMap = map;
        mTileProvider = options.getTileProvider();
        mZIndex = options.getZIndex();
    }

    public void remove() { mMap.remove(this); }

    public float getZIndex() { return mZIndex; }

    // Stand-in only: the provider given in the options.
    public TileProvider getTileProvider() { return mTileProvider; }
}
