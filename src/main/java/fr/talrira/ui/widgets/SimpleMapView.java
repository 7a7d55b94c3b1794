/*
 * A non-interactive map preview built on MapViewV2 with its own layout. Every gesture and on-map
 * control is turned off, whatever the theme. When the view is clickable it takes all touches, so
 * taps go to its own click handling rather than to the map.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.UiSettings;

import fr.talrira.ui.R;

public class SimpleMapView<T> extends MapViewV2<T> {

    protected SimpleMapView(Context context, int defStyle) {
        super(context, defStyle, R.layout.mapview_v2_simple);
    }

    public SimpleMapView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.mapview_v2_simple);
    }

    public SimpleMapView(Context context) {
        super(context, R.layout.mapview_v2_simple);
    }

    @Override
    protected String getMarkerKey(T t) {
        // Markers are keyed by toString, so two items with the same string share one key.
        return t.toString();
    }

    @Override
    protected void adjustSettings(UiSettings uiSettings, boolean isLightTheme) {
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomGesturesEnabled(false);

        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // a clickable map keeps all touches for itself
        return isClickable() || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean getForceUseRealMarkers() {
        return true;
    }

}
