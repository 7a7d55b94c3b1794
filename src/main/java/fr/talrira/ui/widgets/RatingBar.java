/*
 * Paints a bar across a share of the view's width, set by setValue together with its colour.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class RatingBar extends View {

    private final Rect mRect = new Rect();
    private final Paint mPaint = new Paint();
    private float mValue = 0.5f;

    public RatingBar(Context context) {
        super(context);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int bgColor, float value) {
        mPaint.setColor(bgColor);
        mValue = value;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.getClipBounds(mRect);

        // The right edge becomes the clip's right times the value, so a clip from 0 to 200 with
        // value 0.5 fills 0 to 100.
        mRect.set(mRect.left, mRect.top, (int) (mRect.right * mValue), mRect.bottom);
        canvas.drawRect(mRect, mPaint);
    }
}
