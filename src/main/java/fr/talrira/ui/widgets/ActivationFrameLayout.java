/*
 * Records whether any touch has passed through this layout's intercept step. It never intercepts
 * anything itself, and the flag is never reset once set.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ActivationFrameLayout extends FrameLayout {

	private boolean mActivated = false;

	public ActivationFrameLayout(Context context) {
		super(context);
	}

	public ActivationFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ActivationFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Marks the layout as activated, then leaves the decision to FrameLayout's default intercept
	 * behaviour.
	 */
	public boolean onInterceptTouchEvent(MotionEvent event) {
		mActivated = true;
		return super.onInterceptTouchEvent(event);
	}

	public boolean wasActivated() {
		return mActivated;
	}
}
