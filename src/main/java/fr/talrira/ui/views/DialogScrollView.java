/*
 * Scroll view for dialogs whose height never exceeds three quarters of an at-most limit from its
 * parent.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DialogScrollView extends ScrollView {
	public DialogScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keep the height within three quarters of the space offered
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			// Multiplying first keeps integer precision: a limit of 801 gives 600, and taller
			// content is cut to that.
			int height = MeasureSpec.getSize(heightMeasureSpec)*3/4;	
			if(this.getMeasuredHeight() > height)
				setMeasuredDimension(getMeasuredWidth(), height);
		}
	}
}
