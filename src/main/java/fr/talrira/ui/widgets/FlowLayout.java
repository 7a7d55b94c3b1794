/*
 * Arranges children left to right and wraps them onto a new row when a row would exceed the
 * available width. onMeasure and layoutChildren run the same row-breaking arithmetic: size plus
 * margins, with row height taken only from children that fit. Rows placed during layout therefore
 * match the size reported during measuring. layoutChildren reads getWidth() and each child's
 * measured size, so a measure pass must come first.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout that arranges its children in a horizontal "flow", wrapping the
 * contents when it reaches the end of the parent's size.
 */
public class FlowLayout extends ViewGroup {
	
	public FlowLayout(Context context) {
		super(context);
	}
	
	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthLimit = MeasureSpec.getSize(widthMeasureSpec);
		
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightLimit = MeasureSpec.getSize(heightMeasureSpec);
		
		// An unspecified height gives children an AT_MOST cap of 99999; otherwise their cap is the
		// height inside the vertical padding.
		final int maxHeight = (heightSpecMode == MeasureSpec.UNSPECIFIED) ?
				99999 : heightLimit - getPaddingTop() - getPaddingBottom();
				
		// With no width limit nothing wraps: all children form one row whose width is the sum of
		// their widths plus margins and whose height is the tallest child.
		if (widthSpecMode == MeasureSpec.UNSPECIFIED) {
			int width = 0;
			int height = 0;
			
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				if (child == null) continue;
				
				final LayoutParams lp = child.getLayoutParams();
				// This branch adds lp.width and lp.height directly, so MATCH_PARENT or
				// WRAP_CONTENT (negative constants) throws IllegalStateException.
				if (lp == null || lp.width < 0 || lp.height < 0)
					throw new IllegalStateException();
					
				int childHorizontalMargins = 0;
				int childVerticalMargins = 0;
				if (lp instanceof MarginLayoutParams) {
					final MarginLayoutParams mlp = (MarginLayoutParams)lp;
					childHorizontalMargins += mlp.leftMargin + mlp.rightMargin;
					childVerticalMargins += mlp.topMargin + mlp.bottomMargin;
				}
				
				child.measure(
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(maxHeight - childVerticalMargins, MeasureSpec.AT_MOST));
						
				// The row width comes from the declared layout width, not from the size measured
				// just above.
				width += lp.width + childHorizontalMargins;
				final int childHeight = lp.height + childVerticalMargins;
				if (childHeight > height) height = childHeight;
			}
			
			if (heightSpecMode == MeasureSpec.EXACTLY) {
				height = heightLimit;
			} else {
				height += getPaddingTop() + getPaddingBottom();
			}
			
			width += getPaddingLeft() + getPaddingRight();
			
			setMeasuredDimension(width, height);
			
		} else {
			final int maxWidth = widthLimit - getPaddingLeft() - getPaddingRight();
			
			final int count = getChildCount();
			
			int currentLineHeight = 0;
			int currentLineWidth = 0;
			int totalHeight = 0;
			int maxLineWidth = 0;
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				if (child == null) continue;
				
				final ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp == null)
					throw new IllegalStateException();
					
				int childHorizontalMargins = 0;
				int childVerticalMargins = 0;
				if (lp instanceof MarginLayoutParams) {
					final MarginLayoutParams mlp = (MarginLayoutParams)lp;
					childHorizontalMargins += mlp.leftMargin + mlp.rightMargin;
					childVerticalMargins += mlp.topMargin + mlp.bottomMargin;
				}
				
				child.measure(
						MeasureSpec.makeMeasureSpec(maxWidth - childHorizontalMargins, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(maxHeight - childVerticalMargins, MeasureSpec.AT_MOST));
						
				// Retrieve child dimensions (including margins) and adjust the
				// maximum height & total width accordingly
				final int childWidth = childHorizontalMargins
						+ ((lp.width < 0) ? child.getMeasuredWidth() : lp.width);
				final int childHeight = childVerticalMargins
						+ ((lp.height < 0) ? child.getMeasuredHeight() : lp.height);
				// A child raises the row height only if it fits on the current row; an overflowing
				// child seeds the next row's height instead. Example, maxWidth 100 with children
				// 60x20, 50x30, 30x10: row one is 60 wide and 20 tall; 50 overflows (110) and
				// opens a row 30 tall; 30 joins it (80); totals are height 50 and maxLineWidth 80.
				if (childHeight > currentLineHeight && currentLineWidth + childWidth <= maxWidth) {
					currentLineHeight = childHeight;
				}
				
				final int newWidth = currentLineWidth + childWidth;
				
				// A child wider than maxWidth on an empty row still lands here, closing an empty
				// row of height 0 before taking a row of its own.
				if (newWidth > maxWidth) {
					// Start a new line
					totalHeight += currentLineHeight;
					maxLineWidth = (currentLineWidth > maxLineWidth) ? currentLineWidth : maxLineWidth;
					currentLineHeight = childHeight;
					currentLineWidth = childWidth;
				} else {
					// Append current line
					currentLineWidth = newWidth;
				}
			}
			
			// Final pass to update measured dimensions
			totalHeight += currentLineHeight;
			// The last row is never closed inside the loop, so its height and width are added
			// here.
			maxLineWidth = (currentLineWidth > maxLineWidth) ? currentLineWidth : maxLineWidth;
			// An EXACTLY dimension reports the parent's size as given; otherwise the widest row,
			// or the summed row heights, plus padding is reported.
			if (widthSpecMode == MeasureSpec.EXACTLY) {
				if (heightSpecMode == MeasureSpec.EXACTLY) {
					setMeasuredDimension(widthLimit, heightLimit);
				} else {
					setMeasuredDimension(widthLimit, totalHeight + getPaddingTop() + getPaddingBottom());
				}
			} else {
				if (heightSpecMode == MeasureSpec.EXACTLY) {
					setMeasuredDimension(maxLineWidth + getPaddingLeft( ) + getPaddingRight(), heightLimit);
				} else {
					setMeasuredDimension(maxLineWidth + getPaddingLeft() + getPaddingRight(),
								totalHeight + getPaddingTop() + getPaddingBottom());
				}
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The bounds passed in are unused; placement works from getWidth() and the children's
		// measured sizes.
		layoutChildren();
	}
	
	/**
	 * Laying out children in horizontal flows
	 */
	private void layoutChildren() {
		
		final int paddingLeft = getPaddingLeft();
		int topOffset = getPaddingTop();
		
		final int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		
		final int count = getChildCount();
		int currentLineWidth = 0;
		int currentLineHeight = 0;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child == null) continue;
			
			final ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Unlike the unbounded-width measure branch, negative layout sizes are accepted here
			// and resolved to measured sizes below.
			if (lp == null)
				throw new IllegalStateException();
				
			int leftMargin = 0;
			int topMargin = 0;
			int bottomMargin = 0;
			int rightMargin = 0;
			
			int childHorizontalMargins = 0;
			int childVerticalMargins = 0;
			if (lp instanceof MarginLayoutParams) {
				final MarginLayoutParams mlp = (MarginLayoutParams)lp;
				topMargin = mlp.topMargin;
				bottomMargin = mlp.bottomMargin;
				childVerticalMargins += topMargin + bottomMargin;
				
				leftMargin = mlp.leftMargin;
				rightMargin = mlp.rightMargin;
				childHorizontalMargins += leftMargin + rightMargin;
			}
			
			// Retrieve child dimensions (including margins) and adjust the
			// maximum height accordingly
			final int childWidth = childHorizontalMargins
					+ ((lp.width < 0) ? child.getMeasuredWidth() : lp.width);
			final int childHeight = childVerticalMargins
					+ ((lp.height < 0) ? child.getMeasuredHeight() : lp.height);
			if (childHeight > currentLineHeight && currentLineWidth + childWidth <= maxWidth) {
				currentLineHeight = childHeight;
			}
			
			final int newLineWidth = currentLineWidth + childWidth;
			
			// Wrapping moves topOffset down by the finished row's height and starts the child at
			// the left padding edge.
			if (newLineWidth > maxWidth) {
				// Start a new line
				
				topOffset += currentLineHeight;
				
				final int left = leftMargin + paddingLeft;
				final int top = topMargin + topOffset;
				// childWidth includes both margins, so subtracting rightMargin leaves exactly the
				// child's own width between left and right.
				final int right = paddingLeft + childWidth - rightMargin;
				final int bottom = topOffset + childHeight - bottomMargin;
				
				child.layout(left, top, right, bottom);
				
				currentLineHeight = childHeight;
				currentLineWidth = childWidth;
			} else {
				// Append current line
				
				final int left = paddingLeft + currentLineWidth + leftMargin;
				final int top = topOffset + topMargin;
				final int right = paddingLeft + currentLineWidth + childWidth - rightMargin;
				// Bottom uses the child's own height, not the row height, so shorter children sit
				// at the top of their row.
				final int bottom = topOffset + childHeight - bottomMargin;
				
				child.layout(left, top, right, bottom);
				
				currentLineWidth = newLineWidth;
			}
		}
	}
	
}
