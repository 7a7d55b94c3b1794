// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the stand-in map: it keeps what it was given; remove() takes it off its map. */
public final class Marker {

    private final List<Marker> mMap;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private boolean mVisible;
    private float mAlpha = 1.0f;
    private Object mTag;
    private boolean mInfoWindowShown;

    /** Made by the stand-in GoogleMap.addMarker; map is the list of that map's markers. */
    public Marker(MarkerOptions options, List<Marker> map) {
        mMap = map;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mIcon = options.getIcon() == null ? BitmapDescriptorFactory.defaultMarker() : options.getIcon();
        mAnchorU = options.getAnchorU();
        mAnchorV = options.getAnchorV();
        mVisible = options.isVisible();
    }

    public void remove() {
        mInfoWindowShown = false;
        mMap.remove(this);
    }

    public LatLng getPosition() { return mPosition; }
    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        mPosition = position;
    }

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    public String getSnippet() { return mSnippet; }
    public void setSnippet(String snippet) { mSnippet = snippet; }

    public void setIcon(BitmapDescriptor icon) { mIcon = icon == null ? BitmapDescriptorFactory.defaultMarker() : icon; }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public boolean isVisible() { return mVisible; }
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) mInfoWindowShown = false;
    }

    public float getAlpha() { return mAlpha; }
    public void setAlpha(float alpha) { mAlpha = alpha; }

    public Object getTag() { return mTag; }
    public void setTag(Object tag) { mTag = tag; }

    /** One info window at a time on a map; a hidden or removed marker shows none. */
    public void showInfoWindow() {
        if (!mVisible || !mMap.contains(this)) return;
        for (Marker other : mMap) other.mInfoWindowShown = false;
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() { mInfoWindowShown = false; }
    public boolean isInfoWindowShown() { return mInfoWindowShown; }

    // Stand-in only (the real marker does not read them back): the icon and anchor last set.
    public BitmapDescriptor getIcon() { return mIcon; }
    public float getAnchorU() { return mAnchorU; }
    public float getAnchorV() { return mAnchorV; }
}
