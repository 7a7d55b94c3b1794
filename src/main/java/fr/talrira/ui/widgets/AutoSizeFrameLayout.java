/*
 * Sizes a FrameLayout so its height is 0.8 of its width, derives the unconstrained or looser side
 * from the other, and then measures the children with both sides EXACTLY.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AutoSizeFrameLayout extends FrameLayout {
    private static final float RATIO = 0.8f;

    public AutoSizeFrameLayout(Context context) {
        super(context);
    }

    public AutoSizeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSizeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int width, height;
        // With both sides unspecified there is no size to derive the other side from.
        if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            throw new IllegalStateException();
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            // Example: height 400 gives width 400 / 0.8 = 500.
            width = (int) (heightSize / RATIO);
            height = heightSize;
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            width = widthSize;
            height = (int) (widthSize * RATIO);
        } else if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
            // When the height is only AT_MOST, the ratio gives way to the bound: width 500 with a
            // 300 limit gives min(400, 300) = 300.
            height = heightMode == MeasureSpec.EXACTLY ? heightSize : Math.min((int) (widthSize * RATIO), heightSize);
        } else if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
            width = Math.min((int) (heightSize / RATIO), widthSize);
        } else {
            // With both sides AT_MOST the result is the largest 0.8 ratio rectangle within both bounds.
            width = Math.min(widthSize, (int) (heightSize / RATIO));
            // Example: bounds 500 by 300 give width min(500, 375) = 375 and height 300.
            height = (int) (width * RATIO);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
