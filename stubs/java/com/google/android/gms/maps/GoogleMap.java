// Stand-in for the Google Maps renderer (com.google.android.gms.maps): the served Play-services
// builds are AndroidX-based and need Google's device services, so this plain map keeps what the
// code gives it and answers projection questions with Web-Mercator arithmetic. Called members only.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that keeps what it is given (shapes, camera, listeners, settings) and draws nothing.
 * Camera changes are reported once, posted on the main looper, like the real map does after a move.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final double MAX_LATITUDE = 85.05112878;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private final List<Polygon> mPolygons = new ArrayList<Polygon>();
    private final List<Circle> mCircles = new ArrayList<Circle>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
    private final UiSettings mUiSettings = new UiSettings();
    private View mView;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean mCameraChangePending = false;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mTraffic = false;
    private boolean mIndoor = true;
    private boolean mMyLocationEnabled = false;
    private LocationSource mLocationSource = null;
    private boolean mLocationSourceActive = false;
    private Location mMyLocation = null;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    private final LocationSource.OnLocationChangedListener mLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            mMyLocation = location;
        }
    };

    private final Runnable mCameraChanged = new Runnable() {
        @Override
        public void run() {
            mCameraChangePending = false;
            final OnCameraChangeListener listener = mOnCameraChangeListener;
            if (listener != null) listener.onCameraChange(mCamera);
        }
    };

    GoogleMap() {
    }

    /** The view whose size the projection uses (the map fragment's view). */
    void setView(View view) {
        mView = view;
    }

    // Shapes

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        final Polygon polygon = new Polygon(options, mPolygons);
        mPolygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        final Circle circle = new Circle(options, mCircles);
        mCircles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay overlay = new TileOverlay(options, mTileOverlays);
        mTileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        for (Marker marker : mMarkers) marker.hideInfoWindow();
        mMarkers.clear();
        mPolylines.clear();
        mPolygons.clear();
        mCircles.clear();
        mTileOverlays.clear();
    }

    // Stand-in only: what the map holds now.
    public List<Marker> getMarkers() { return new ArrayList<Marker>(mMarkers); }
    public List<Polyline> getPolylines() { return new ArrayList<Polyline>(mPolylines); }
    public List<Polygon> getPolygons() { return new ArrayList<Polygon>(mPolygons); }
    public List<Circle> getCircles() { return new ArrayList<Circle>(mCircles); }
    public List<TileOverlay> getTileOverlays() { return new ArrayList<TileOverlay>(mTileOverlays); }

    // Camera

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** Zoom kept within 2..21, target latitude within the Mercator square. */
    public void moveCamera(CameraUpdate update) {
        final CameraPosition camera = update.apply(mCamera);
        final double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, camera.target.latitude));
        mCamera = new CameraPosition(
                new LatLng(latitude, camera.target.longitude),
                Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom)),
                camera.tilt,
                camera.bearing);
        if (!mCameraChangePending) {
            mCameraChangePending = true;
            mHandler.post(mCameraChanged);
        }
    }

    /** No animation: the camera is where the animation would end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        final View view = mView;
        return view == null
                ? new Projection(mCamera, 0, 0, 1.0f)
                : new Projection(mCamera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    // Layers and settings

    public int getMapType() { return mMapType; }
    public void setMapType(int type) { mMapType = type; }

    public boolean isTrafficEnabled() { return mTraffic; }
    public void setTrafficEnabled(boolean enabled) { mTraffic = enabled; }

    public boolean isIndoorEnabled() { return mIndoor; }
    public boolean setIndoorEnabled(boolean enabled) {
        mIndoor = enabled;
        return true;
    }

    public UiSettings getUiSettings() { return mUiSettings; }

    /** The location source is active while the my-location layer is on. */
    public boolean isMyLocationEnabled() { return mMyLocationEnabled; }
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateLocationSource();
    }

    public void setLocationSource(LocationSource source) {
        if (source != mLocationSource && mLocationSourceActive) {
            mLocationSourceActive = false;
            mLocationSource.deactivate();
        }
        mLocationSource = source;
        updateLocationSource();
    }

    private void updateLocationSource() {
        final boolean active = mMyLocationEnabled && mLocationSource != null;
        if (active == mLocationSourceActive) return;
        mLocationSourceActive = active;
        if (active) {
            mLocationSource.activate(mLocationListener);
        } else {
            mMyLocation = null;
            mLocationSource.deactivate();
        }
    }

    /** The last location the source reported while the layer is on, else null. */
    public Location getMyLocation() {
        return mMyLocationEnabled ? mMyLocation : null;
    }

    // Listeners

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { mOnCameraChangeListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mOnMapClickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { mOnMapLongClickListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { mOnMarkerClickListener = listener; }
    /**
     * Kept but never called in this stub, since nothing here drags a marker; Google Maps calls it
     * when the user drags a draggable marker.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { mOnMarkerDragListener = listener; }
    /**
     * Kept but never asked for a view here; Google Maps calls getInfoWindow, then getInfoContents
     * if that gave null, when it shows a marker's window.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { mInfoWindowAdapter = adapter; }

    // Stand-in only: what a tap would do, for tests and runs.

    /** Listener first; unless it consumes the tap, the info window opens and the camera centres on the marker. */
    public boolean performMarkerClick(Marker marker) {
        final OnMarkerClickListener listener = mOnMarkerClickListener;
        if (listener != null && listener.onMarkerClick(marker)) return true;
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    /** Closes the open info window, then tells the listener. */
    public void performMapClick(LatLng point) {
        for (Marker marker : mMarkers) marker.hideInfoWindow();
        final OnMapClickListener listener = mOnMapClickListener;
        if (listener != null) listener.onMapClick(point);
    }

    public void performMapLongClick(LatLng point) {
        final OnMapLongClickListener listener = mOnMapLongClickListener;
        if (listener != null) listener.onMapLongClick(point);
    }

    public OnMarkerDragListener getOnMarkerDragListener() { return mOnMarkerDragListener; }
    public InfoWindowAdapter getInfoWindowAdapter() { return mInfoWindowAdapter; }
}
