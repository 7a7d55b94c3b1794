/*
 * Draws a donut chart centred in the padded content area. A white full circle lies under five
 * coloured arcs drawn clockwise from the top, and their sweeps add up to 360 degrees. onMeasure
 * takes whatever size the parent offers, and onDraw derives the stroke width and radius from the
 * smaller content side. The arc sweeps are fixed in onDraw, so the chart has no data input.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FairguestDonutView extends View {
    /**
     * Reused on every draw so onDraw allocates no rectangle.
     */
    private final RectF mRect = new RectF();
    /**
     * mPaint0 is created here but styled in the constructors; all three constructors repeat the
     * same paint setup, so any change must be made in each.
     */
    private final Paint mPaint0 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaint1;
    private final Paint mPaint2;
    private final Paint mPaint3;
    private final Paint mPaint4;
    private final Paint mPaint5;

    public FairguestDonutView(Context context) {
        super(context);
        mPaint0.setColor(Color.WHITE);
        mPaint0.setStyle(Paint.Style.STROKE);

        mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint1.setColor(Color.rgb(25, 147, 34));
        mPaint1.setStyle(Paint.Style.STROKE);

        mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint2.setColor(Color.rgb(117, 192, 50));
        mPaint2.setStyle(Paint.Style.STROKE);

        mPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint3.setColor(Color.rgb(243, 177, 18));
        mPaint3.setStyle(Paint.Style.STROKE);

        mPaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint4.setColor(Color.rgb(216, 121, 37));
        mPaint4.setStyle(Paint.Style.STROKE);

        mPaint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint5.setColor(Color.rgb(227, 26, 54));
        mPaint5.setStyle(Paint.Style.STROKE);
    }

    public FairguestDonutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint0.setColor(Color.WHITE);
        mPaint0.setStyle(Paint.Style.STROKE);

        mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint1.setColor(Color.rgb(25, 147, 34));
        mPaint1.setStyle(Paint.Style.STROKE);

        mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint2.setColor(Color.rgb(117, 192, 50));
        mPaint2.setStyle(Paint.Style.STROKE);

        mPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint3.setColor(Color.rgb(243, 177, 18));
        mPaint3.setStyle(Paint.Style.STROKE);

        mPaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint4.setColor(Color.rgb(216, 121, 37));
        mPaint4.setStyle(Paint.Style.STROKE);

        mPaint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint5.setColor(Color.rgb(227, 26, 54));
        mPaint5.setStyle(Paint.Style.STROKE);
    }

    public FairguestDonutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint0.setColor(Color.WHITE);
        mPaint0.setStyle(Paint.Style.STROKE);

        mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint1.setColor(Color.rgb(25, 147, 34));
        mPaint1.setStyle(Paint.Style.STROKE);

        mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint2.setColor(Color.rgb(117, 192, 50));
        mPaint2.setStyle(Paint.Style.STROKE);

        mPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint3.setColor(Color.rgb(243, 177, 18));
        mPaint3.setStyle(Paint.Style.STROKE);

        mPaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint4.setColor(Color.rgb(216, 121, 37));
        mPaint4.setStyle(Paint.Style.STROKE);

        mPaint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint5.setColor(Color.rgb(227, 26, 54));
        mPaint5.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        // Padding alone is the size only when a side is UNSPECIFIED; AT_MOST is treated like
        // EXACTLY and takes the whole bound.
        int wantedWidth = paddingLeft + paddingRight;
        int wantedHeight = paddingTop + paddingBottom;
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            wantedWidth = widthSize;
        }
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
            wantedHeight = heightSize;
        }
        setMeasuredDimension(wantedWidth, wantedHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int w = getWidth() - paddingLeft - paddingRight;
        final int h = getHeight() - paddingTop - paddingBottom;
        // Fits the donut in a square on the smaller content side.
        final int xy = Math.min(w, h);
        // Integer division: a side of 100 gives a stroke of 16.
        mPaint0.setStrokeWidth(xy / 6);
        mPaint1.setStrokeWidth(xy / 6);
        mPaint2.setStrokeWidth(xy / 6);
        mPaint3.setStrokeWidth(xy / 6);
        mPaint4.setStrokeWidth(xy / 6);
        mPaint5.setStrokeWidth(xy / 6);
        // w / 2 is integer division before widening, so odd widths shift the centre half a pixel
        // left.
        final float x = paddingLeft + w / 2;
        final float y = paddingTop + h / 2;
        // With side 100, r = 33; the stroke is centred on r, so the outer edge is 33 + 8 = 41,
        // inside the 50 half-side.
        final float r = xy / 3;
        // The arcs cover the full 360 degrees, so this white ring lies under them.
        canvas.drawCircle(x, y, r, mPaint0);
        // Sweep angles in degrees, drawn in reverse array order; 220 + 60 + 40 + 25 + 15 = 360.
        final int[] ratios = {220, 60, 40, 25, 15};
        mRect.set(x - r, y - r, x + r, y + r);
        // Angle 0 is at three o'clock and angles grow clockwise, so -90 starts at the top; the
        // arcs start at -90, -75, -50, -10 and 50, and the last one ends at 270.
        canvas.drawArc(mRect, -90, ratios[4], false, mPaint5);
        canvas.drawArc(mRect, ratios[4] - 90, ratios[3], false, mPaint4);
        canvas.drawArc(mRect, ratios[4] - 90 + ratios[3], ratios[2], false, mPaint3);
        canvas.drawArc(mRect, ratios[4] - 90 + ratios[3] + ratios[2], ratios[1], false, mPaint2);
        canvas.drawArc(mRect, ratios[4] - 90 + ratios[3] + ratios[2] + ratios[1], ratios[0], false, mPaint1);
    }
}
