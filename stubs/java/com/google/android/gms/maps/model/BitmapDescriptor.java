// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Keeps the bitmap or the drawable resource id it was made from (neither for the default marker). */
public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    // Stand-in only (the real descriptor is opaque): what it was made from.
    public Bitmap getBitmap() { return mBitmap; }
    public int getResourceId() { return mResourceId; }
    public boolean isDefaultMarker() { return mBitmap == null && mResourceId == 0; }
}
