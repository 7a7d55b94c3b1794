/*
 * Drawer layout with left and right drawers that opens them as delayed hints and intercepts
 * touches starting near either edge. A counter, loaded from default shared preferences on attach
 * and saved on detach, decides which hintRight calls schedule the right drawer: counts 2, 5, 15
 * and 25, then every multiple of 50. touchRight moves the counter past the next hint point.
 * Pending hint callbacks are removed on detach but kept in their fields, so the next attach posts
 * them again.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import fr.talrira.ui.R;

public class MainDrawerLayout extends SupportDrawerLayout {

	/**
	 * Counter values that trigger a right hint; the last one, 25, also marks where the every-50
	 * rule takes over.
	 */
	private static final int[] STEPS = { 2, 5, 15, 25 };

	private final float mEdgeSlop;
	private int mCounter;
	private Runnable mLeftCallback = null;
	private Runnable mRightCallback = null;

	public MainDrawerLayout(final Context context) {
		super(context);
		mCounter = 0;
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		// Edge width in pixels, scaled for the display, used by onInterceptTouchEvent.
		mEdgeSlop = configuration.getScaledEdgeSlop();
		init();
	}

	public MainDrawerLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mCounter = 0;
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mEdgeSlop = configuration.getScaledEdgeSlop();
		init();
	}

	public MainDrawerLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		mCounter = 0;
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mEdgeSlop = configuration.getScaledEdgeSlop();
		init();
	}

	private void init() {
		setDrawerShadow(R.drawable.left_drawer_shadow, Gravity.LEFT);
		setDrawerShadow(R.drawable.right_drawer_shadow, Gravity.RIGHT);
		setScrimColor(Color.argb(127, 127, 127, 127));
	}

	private Runnable createLeftCallback() {
		final Runnable leftCallback = new Runnable() {

			@Override
			public void run() {
				final SupportDrawerLayout drawer = MainDrawerLayout.this;
				drawer.openDrawer(Gravity.LEFT);
				// Clearing the field marks the hint as spent, so onAttached will not post it
				// again.
				mLeftCallback = null;
			}
		};
		return leftCallback;
	}

	private Runnable createRightCallback() {
		final Runnable rightCallback = new Runnable() {

			@Override
			public void run() {
				final SupportDrawerLayout drawer = MainDrawerLayout.this;
				// Only open the right drawer when it is unlocked
				if (drawer.getDrawerLockMode(Gravity.RIGHT) == 0) {
					drawer.openDrawer(Gravity.RIGHT);
				}
				mRightCallback = null;
			}
		};
		return rightCallback;
	}

	public void hintLeft() {
		mLeftCallback = createLeftCallback();
		// Opens the left drawer after 15 seconds unless openDrawer(View) cancels it first.
		postDelayed(mLeftCallback, 15000);
	}

	public void touchRight() {
		final int max = STEPS[STEPS.length - 1];
		if (mCounter > max) {
			// Past 25, the counter jumps to 25 plus the next multiple of 50 above the excess: 30
			// becomes 75 and 80 becomes 125. hintRight then counts up to the next multiple of 50,
			// 100 or 150.
			mCounter = max + (((mCounter - max) / 50) + 1) * 50;
		} else {
			// Each step at or above the counter bumps it to step+1 in turn, so any value from 0 to
			// 25 ends at 26 and the next hint waits until 50.
			for (final int step : STEPS) {
				if (mCounter <= step) {
					mCounter = step + 1;
				}
			}
		}
	}

	public void hintRight() {
		++mCounter;
		final int max = STEPS[STEPS.length - 1];
		if (mCounter > max) {
			// Beyond 25, hints fire at 50, 100, 150 and so on.
			if (mCounter % 50 == 0) {
				doHintRight();
			}
		} else {
			for (final int step : STEPS) {
				if (mCounter == step) {
					doHintRight();
				}
			}
		}
	}

	private void doHintRight() {
		mRightCallback = createRightCallback();
		// Opens the right drawer 3 seconds after the triggering call.
		postDelayed(mRightCallback, 3000);
	}

	@Override
	public void openDrawer(final View drawerView) {
		// A manual open cancels the pending left hint so it does not fire later.
		if (mLeftCallback != null) {
			removeCallbacks(mLeftCallback);
			mLeftCallback = null;
		}
		super.openDrawer(drawerView);
	}

	@Override
	protected void onAttached() {
		final Context context = getContext();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Restores the count so hint spacing carries across detach and attach.
		mCounter = preferences.getInt("DRAWER_HINT_COUNTER", 0);
		final View parent = (View) getParent();
		parent.findViewById(R.id.action_bar_indicator);
		getResources();
		final View leftDrawer = findViewById(R.id.menu_fragment);
		final View rightDrawer = findViewById(R.id.options_fragment);
		final View mainContent = findViewById(R.id.main_fragment);
		setDrawerListener(new SupportDrawerLayout.SimpleDrawerListener() {
			
			@Override
			public void onDrawerSlide(final View drawerView, final float slideOffset) {
				if (slideOffset != 0) {
					mainContent.setEnabled(slideOffset != 0);
				}
			}

			@Override
			public void onDrawerClosed(final View drawerView) {
				// The drawer on the other side
				final View other = (drawerView == leftDrawer) ? rightDrawer : leftDrawer;
				if (!isDrawerOpen(other)) {
					mainContent.setEnabled(true);
				}
			}

			@Override
			public void onDrawerStateChanged(final int newState) {
				switch (newState) {
					// In state 0, the main content is enabled only when neither drawer is open.
					case 0:
						mainContent.setEnabled(!isDrawerOpen(leftDrawer) && !isDrawerOpen(rightDrawer));
						break;
				}
			}
		});
		// If both hints are pending, only the left one is posted again, with 5 seconds instead of
		// the 15 used by hintLeft.
		if (mLeftCallback != null) {
			postDelayed(mLeftCallback, 5000);
		} else if (mRightCallback != null) {
			postDelayed(mRightCallback, 3000);
		}
	}

	@Override
	protected void onDetached() {
		if (mLeftCallback != null) {
			removeCallbacks(mLeftCallback);
		}
		if (mRightCallback != null) {
			removeCallbacks(mRightCallback);
		}
		setDrawerListener(null);
		final Context context = getContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// apply writes the counter in the background without blocking detach.
		preferences.edit()
				.putInt("DRAWER_HINT_COUNTER", mCounter)
				.apply();
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				final float x = event.getX();
				final int w = getWidth();
				// Intercept touches starting near either edge
				if ((x < mEdgeSlop) || ((w - x) < mEdgeSlop)) {
					return true;
				}
		}
		return super.onInterceptTouchEvent(event);
	}
}
