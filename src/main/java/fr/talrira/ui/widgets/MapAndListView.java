/*
 * Lays out one or two children: with one child it fills the frame, and with two the first (cast to
 * a list) fills the frame while the second (the map) is laid out from the top edge, either at the
 * list's header height or at full height. setMapExpanded switches between these two states, hides
 * or restores three map buttons and the bottom bar, and can start a 300 ms height animation.
 * onLayout advances that animation by re-posting requestLayout every 50 ms. mExpanded and
 * mAnimationStart are the state shared between the two methods.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.ui.R;

public class MapAndListView extends AttachDetachFrameLayout {

	private boolean mExpanded = false;

	private long mAnimationStart = 0;

	/**
	 * Re-runs onLayout so the next animation step is computed.
	 */
	private final Runnable mAnimationRunnable = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public MapAndListView(Context context) {
		super(context);
		// Lets the framework consult getChildDrawingOrder when drawing the children.
		setChildrenDrawingOrderEnabled(true);
	}

	public MapAndListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
	}

	public MapAndListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Converts to coordinates relative to this view, because children are positioned in local
		// space.
		right -= left;
		bottom -= top;
		left = 0;
		top = 0;
		final int cc = getChildCount();
		if (cc == 1)
			getChildAt(0).layout(left, top, right, bottom);
		else if (cc == 2) {
			final AttachDetachListAdapterView list = (AttachDetachListAdapterView) getChildAt(0);
			final View map = getChildAt(1);
			// A third of the height becomes the list header height, and it is pushed to the list
			// only when the size changed. getHeaderSize's result is then clamped to 0..h. Example:
			// a 900 px tall view gives h = 300.
			final int h = (bottom - top) / 3;
			if (changed)
				list.setHeaderHeight(h);
			list.layout(left, top, right, bottom);
			final int headerH = Math.min(h, Math.max(0, list.getHeaderSize(h)));

			// A non-zero start time means an animation is running. f goes from 0 to 1 over 300 ms
			// and moves the map bottom between headerH and full height. Example with height 900,
			// headerH 300 and 60 ms elapsed: f = 0.2, so expanding gives bot 420 and collapsing
			// gives 780.
			if (mAnimationStart > 0) {
				// Animate the map between header height and full height over 300 ms
				final float f = Math.max(
						0.f,
						Math.min(1.f,
								(System.currentTimeMillis() - mAnimationStart) / 300.f));
				final int bot;
				if (mExpanded)
					bot = Math.round(top + headerH + (bottom - top - headerH)
							* f);
				else
					bot = Math.round(top + headerH + (bottom - top - headerH)
							* (1.f - f));
				map.layout(left, top, right, bot);
				// Measuring after layout makes the map's content match the intermediate size.
				map.measure(MeasureSpec.makeMeasureSpec(right - left,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bot
						- top, MeasureSpec.EXACTLY));
				// Reaching f == 1 ends the animation; otherwise the next step is scheduled 50 ms
				// later.
				if (f == 1)
					mAnimationStart = 0;
				else
					postDelayed(mAnimationRunnable, 50);
				if (f == 1)
					((MapViewV2) map).fitOnResize(false, true);
			} else if (mExpanded)
				map.layout(left, top, right, bottom);
			else {
				final int bot = top + headerH;
				// Measuring, forcing a layout pass and then laying out makes the map's own
				// children resize to the collapsed strip height.
				map.measure(MeasureSpec.makeMeasureSpec(right - left,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bot
						- top, MeasureSpec.EXACTLY));
				map.forceLayout();
				map.layout(left, top, right, bot);
			}
		}
	}

	/**
	 * Record which buttons were visible before collapsing, so the click that re-expands the map
	 * can show them again.
	 */
	private boolean showButtonLayers = false;
	private boolean showButtonFullScreen = false;
	private boolean showButtonSelection = false;

	public void setMapExpanded(final boolean expanded, final boolean animate) {
		mExpanded = expanded;

		final View bottomBar = findViewById(R.id.map_bottom_bar);
		if (bottomBar != null)
			bottomBar.setVisibility(expanded ? View.VISIBLE : View.GONE);

		if (getChildCount() > 1) {

			final MapViewV2 map;

			// Collapsing records each button's visibility before hiding it.
			if (!expanded) {
				final View layersButton = findViewById(R.id.layers);
				final View fullScreenButton = findViewById(R.id.fullscreen);
				final View selectionButton = findViewById(R.id.selection);

				showButtonLayers = layersButton != null
						&& layersButton.getVisibility() == View.VISIBLE;
				showButtonFullScreen = fullScreenButton != null
						&& fullScreenButton.getVisibility() == View.VISIBLE;
				showButtonSelection = selectionButton != null
						&& selectionButton.getVisibility() == View.VISIBLE;

				if (layersButton != null)
					layersButton.setVisibility(View.GONE);
				if (fullScreenButton != null)
					fullScreenButton.setVisibility(View.GONE);
				if (selectionButton != null)
					selectionButton.setVisibility(View.GONE);
				
			}

			map = (MapViewV2) getChildAt(1);

			// The map's modes follow the expanded state; a collapsed map is disabled.
			map.setZoomOnResize(!expanded);
			map.setForceNotUseRealMarkers(!expanded);
			map.setEnabled(expanded);
			map.deselectAll();

			// The listener captures this call's expanded value and replaces any earlier listener.
			// Clicking an expanded map clears its selection. Clicking a collapsed map expands it
			// with animation and restores the recorded buttons.
			map.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (expanded)
						map.deselectAll();
					else {
						setMapExpanded(true, true);
						
						final View layersButton = findViewById(R.id.layers);
						final View fullScreenButton = findViewById(R.id.fullscreen);
						final View selectionButton = findViewById(R.id.selection);
						
						if (showButtonLayers)
						 layersButton.setVisibility(View.VISIBLE);
						 
						if (showButtonFullScreen)
						 fullScreenButton.setVisibility(View.VISIBLE);
						 
						if (showButtonSelection)
						 selectionButton.setVisibility(View.VISIBLE);
					}
				}
			});

			// Setting mAnimationStart before requestLayout makes onLayout take the animated
			// branch.
			if (animate)
				mAnimationStart = System.currentTimeMillis();
			requestLayout();
			map.fit(false, false);
		}
	}

	public boolean isMapExpanded() {
		return mExpanded;
	}
}
