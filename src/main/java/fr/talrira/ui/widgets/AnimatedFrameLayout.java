/*
 * Frame layout whose height can be changed for a while and later restored, with a way to turn the
 * original height into pixels. setLayoutParams records the base height. setLayoutHeight edits the
 * params in place, so the base is kept, and resetLayoutHeightChanges puts it back. getLayoutHeight
 * resolves the base height to pixels.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AnimatedFrameLayout extends FrameLayout {

	/**
	 * Height last passed through setLayoutParams, which may be MATCH_PARENT or WRAP_CONTENT; it is
	 * 0 until that call.
	 */
	private int mParamsHeight = 0;
	/**
	 * True only between a measure pass and the next layout request, so getMeasuredHeight reflects
	 * the current content.
	 */
	private boolean mMeasured = false;
	
	public AnimatedFrameLayout(Context context) {
		super(context);
	}

	public AnimatedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AnimatedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void forceLayout() {
		mMeasured = false;
		
		super.forceLayout();
	}
	
	@Override
	public void requestLayout() {
		mMeasured = false;
		
		super.requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		mMeasured = true;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		
		mParamsHeight = params.height;
	}
	
	/**
	 * Restores the recorded base height, and requests layout only when the current height differs.
	 */
	public void resetLayoutHeightChanges() {
		final int paramsHeight = mParamsHeight;

		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if(layoutParams == null) throw new IllegalStateException();

		if(layoutParams.height != paramsHeight) {
			layoutParams.height = paramsHeight;
			requestLayout();
		}
	}
	
	public void setLayoutHeight(int height) {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if(layoutParams == null) throw new IllegalStateException();

		layoutParams.height = height;
		requestLayout();
	}
	
	/**
	 * MATCH_PARENT resolves to the parent's height, WRAP_CONTENT to the measured height (measuring
	 * first if stale), and a fixed value is returned as is. Throws IllegalStateException when the
	 * params, the parent or the parent's size is missing.
	 */
	public int getLayoutHeight() {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if(layoutParams == null) throw new IllegalStateException();
		
		int paramsHeight = mParamsHeight;
		if(paramsHeight == LayoutParams.MATCH_PARENT) {
			ViewGroup parent = (ViewGroup) getParent();
			if(parent == null) throw new IllegalStateException();
			
			paramsHeight = parent.getHeight();
			if(paramsHeight == 0) throw new IllegalStateException();
		} else if(paramsHeight == LayoutParams.WRAP_CONTENT) {
			if(!mMeasured) {
				ViewGroup parent = (ViewGroup) getParent();
				if(parent == null) throw new IllegalStateException();
				
				// The width spec follows the parent: MATCH_PARENT gives the parent width EXACTLY,
				// and WRAP_CONTENT gives it AT_MOST. For example, a 400 px parent with
				// WRAP_CONTENT yields AT_MOST 400. The height spec is UNSPECIFIED, so the content
				// takes its natural height.
				int width = layoutParams.width, widthSpecMode;
				if(width == LayoutParams.MATCH_PARENT) {
					width = parent.getWidth();
					if(width == 0) throw new IllegalStateException();
					widthSpecMode = MeasureSpec.EXACTLY;
				} else if(width == LayoutParams.WRAP_CONTENT) {
					width = parent.getWidth();
					if(width == 0) throw new IllegalStateException();
					widthSpecMode = MeasureSpec.AT_MOST;
				} else {
					widthSpecMode = MeasureSpec.EXACTLY;
				}
				
				measure(MeasureSpec.makeMeasureSpec(width, widthSpecMode), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				
				paramsHeight = getMeasuredHeight();
			} else {
				paramsHeight = getMeasuredHeight();
			}
		}
		
		return paramsHeight;
	}
	
}
