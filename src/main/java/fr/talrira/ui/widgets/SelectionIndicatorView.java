/*
 * Draws a filled triangle pointing right, in the color set through setIndicatorColor. The path is
 * rebuilt on each layout so it follows the view's size, and onDraw only replays it.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class SelectionIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path path = new Path();

    public SelectionIndicatorView(Context context) {
        super(context);
    }

    public SelectionIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectionIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        path.reset();
        path.moveTo(0, 0);
        // Uses integer division: a 30x60 view gives corners (0,0), (10,30) and (0,60), so the tip
        // reaches one third of the width.
        path.lineTo((right - left) / 3, (bottom - top) / 2);
        path.lineTo(0, bottom - top);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    public void setIndicatorColor(int color) {
        paint.setColor(color);
        invalidate();
    }

}
