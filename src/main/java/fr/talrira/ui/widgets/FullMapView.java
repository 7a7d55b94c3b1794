/*
 * Abstract generic map view whose constructors all forward to AbstractFullMapView. Where the
 * caller gives no map layout id, they pass R.layout.mapview_v2 to the superclass.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.ui.R;

public abstract class FullMapView<T> extends AbstractFullMapView<T> {
	public FullMapView(final Context context, final int layoutId, final int mapLayoutId) {
		super(context, layoutId, mapLayoutId);
	}
	public FullMapView(final Context context, final int layoutId) {
		super(context, layoutId, R.layout.mapview_v2);
	}
	
	public FullMapView(final Context context, final AttributeSet attrs) {
		super(context, attrs, R.layout.mapview_v2);
	}
	
	public FullMapView(final Context context) {
		super(context, R.layout.mapview_v2);
	}
}
