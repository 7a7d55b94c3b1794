/*
 * Compass widget that draws a dashed ring, a faint quarter-circle wedge pointing up, a red tick
 * and a dot for each bearing. The dots are rotated so the current heading points straight up.
 * setOrientations stores the heading and bearings and schedules a redraw only when the heading
 * changes by a tenth of a degree. onDraw builds the ring and wedge paths lazily and caches them
 * until onSizeChanged clears them. onMeasure sizes the height as a sixteenth of the content width.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that displays an orientation compass / radar
 */
public class RadarView extends View {

    /**
     * The ring stroke is light gray at about half alpha. Its width and dash are set on first draw
     * because they depend on display density.
     */
    private final Paint mPaint;
    /**
     * The cursor paint fills the red tick, and the front paint fills the faint wedge.
     */
    private final Paint mCursorPaint;
    private final Paint mFrontPaint;
    private final Paint mDotPaint;

    /**
     * Heading in degrees, subtracted from each bearing so the heading faces up.
     */
    private float mOrientation = 0f;
    /**
     * Absolute bearings in degrees, one dot each. The array must not be null because onDraw
     * iterates it.
     */
    private float[] mOrientations = new float[0];

    /**
     * Cached paths. Null means onDraw rebuilds them for the current size.
     */
    private Path mPath;
    private Path mFront;

    public RadarView(final Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.LTGRAY);
        mPaint.setAlpha(127);
        mPaint.setStyle(Paint.Style.STROKE);
        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorPaint.setColor(Color.RED);
        mCursorPaint.setStyle(Paint.Style.FILL);
        mFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFrontPaint.setColor(Color.LTGRAY);
        mFrontPaint.setAlpha(50);
        mFrontPaint.setStyle(Paint.Style.FILL);
        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(Color.LTGRAY);
        mDotPaint.setStyle(Paint.Style.FILL);
    }

    public RadarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.LTGRAY);
        mPaint.setAlpha(127);
        mPaint.setStyle(Paint.Style.STROKE);
        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorPaint.setColor(Color.RED);
        mCursorPaint.setStyle(Paint.Style.FILL);
        mFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFrontPaint.setColor(Color.LTGRAY);
        mFrontPaint.setAlpha(50);
        mFrontPaint.setStyle(Paint.Style.FILL);
        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(Color.LTGRAY);
        mDotPaint.setStyle(Paint.Style.FILL);
    }

    public RadarView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.LTGRAY);
        mPaint.setAlpha(127);
        mPaint.setStyle(Paint.Style.STROKE);
        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorPaint.setColor(Color.RED);
        mCursorPaint.setStyle(Paint.Style.FILL);
        mFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFrontPaint.setColor(Color.LTGRAY);
        mFrontPaint.setAlpha(50);
        mFrontPaint.setStyle(Paint.Style.FILL);
        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(Color.LTGRAY);
        mDotPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The bearings are always stored, but a redraw is posted only when the heading's tenth-degree
     * bucket changes. The bucket comes from truncating toward zero. Example: 12.34 and 12.38 both
     * give 123, so no redraw; 12.41 gives 124 and redraws. A change in bearings alone does not
     * trigger a redraw.
     */
    public void setOrientations(final float orientation, final float[] orientations) {
        mOrientations = orientations;
        if ((int) (mOrientation * 10f) != (int) (orientation * 10f)) {
            // only update view if the change is at least a tenth of a degree
            mOrientation = orientation;
            // Before API 16 there is no postInvalidateOnAnimation, so the redraw is posted with a
            // delay of 1000/50 = 20 ms instead.
            if (Build.VERSION.SDK_INT < 16) {
                postInvalidateDelayed(1000L / 50L);
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Clearing the cached paths here makes the next onDraw rebuild the circle and wedge for the
     * new size.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // The circle and the wedge depend on the size, so onDraw rebuilds them.
        mPath = null;
        mFront = null;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Width takes the full spec size when bounded, and only the padding when unspecified. Height
     * is the content width divided by 16 plus vertical padding, capped by AT_MOST. Example: wSize
     * 480 with no padding gives 30 px, and AT_MOST 100 still gives 30.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);
        final int padLeft = getPaddingLeft();
        final int padRight = getPaddingRight();
        final int padTop = getPaddingTop();
        final int padBottom = getPaddingBottom();
        int width, height;
        if (wMode == MeasureSpec.EXACTLY || wMode == MeasureSpec.AT_MOST) {
            width = wSize;
        } else {
            width = padLeft + padRight;
        }
        if (hMode == MeasureSpec.EXACTLY) {
            height = hSize;
        } else if (hMode == MeasureSpec.AT_MOST) {
            height = Math.min(hSize, (wSize - padLeft - padRight) / 16 + padTop + padBottom);
        } else {
            height = (wSize - padLeft - padRight) / 16 + padTop + padBottom;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final Path path = mPath;
        final Path front = mFront;
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int width = getWidth() - paddingLeft - paddingRight;
        final int height = getHeight() - paddingTop - paddingBottom;
        // Integer math. Example: a 480x30 content area gives radius 3*30/8 = 11, centerX 240 and
        // centerY 30-11 = 19. The center sits one radius above the bottom, so the ring touches the
        // bottom of the content area.
        final int radius = 3 * Math.min(width, height) / 8;
        final int centerX = paddingLeft + width / 2;
        final int centerY = paddingTop + height - radius;
        if (path == null) {
            final Path newPath = new Path();
            newPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
            // The ring's stroke width and dash are density scaled: 6 dp wide, 2.5 dp on and 4 dp
            // off.
            float density = getResources().getDisplayMetrics().density;
            mPaint.setStrokeWidth(6f * density);
            mPaint.setPathEffect(new DashPathEffect(new float[]{2.5f * density, 4f * density}, 0f));
            mPath = newPath;
            canvas.drawPath(newPath, mPaint);
        } else {
            canvas.drawPath(path, mPaint);
        }
        if (front == null) {
            // The wedge starts at the center. With scale = 2.5 × radius, 0.5 × scale is 1.25 ×
            // radius, and 0.353 is about 0.5·cos 45°. The line and the two cubic curves therefore
            // approximate a quarter-circle sector of radius 1.25 × radius, running from 45° left
            // of vertical to 45° right.
            final Path newFront = new Path();
            final float scale = radius * 2.5f;
            newFront.moveTo(centerX, centerY);
            newFront.lineTo(centerX + scale * -0.353f, centerY + scale * -0.353f);
            newFront.cubicTo(centerX + scale * -0.263f, centerY + scale * -0.444f,
                    centerX + scale * -0.138f, centerY + scale * -0.500f,
                    centerX + scale * 0.000f, centerY + scale * -0.500f);
            newFront.cubicTo(centerX + scale * 0.138f, centerY + scale * -0.500f,
                    centerX + scale * 0.263f, centerY + scale * -0.444f,
                    centerX + scale * 0.353f, centerY + scale * -0.354f);
            newFront.moveTo(centerX, centerY);
            mFront = newFront;
            canvas.drawPath(newFront, mFrontPaint);
        } else {
            canvas.drawPath(front, mFrontPaint);
        }
        // A 4 px wide red tick straight up, spanning from 0.9 to 1.25 radii above the center.
        canvas.drawRect(centerX - 2, centerY - 1.25f * radius,
                centerX + 2, centerY - .9f * radius, mCursorPaint);

        final float orientation = mOrientation;
        final float[] orientations = mOrientations;
        float angle;
        for (float theta : orientations) {
            // Subtracting 90° makes angle -90 point up in canvas coordinates, where y grows
            // downward. Example: heading 30 and bearing 120 give angle 0, so that dot sits to the
            // right, 1.1 radii from the center.
            angle = theta - 90f - orientation;
            double rad = (float) (Math.PI / 180f * angle);
            // Dot size is radius / 8 in integer division, so a radius of 11 gives 1 px dots.
            canvas.drawCircle(centerX + (float) Math.cos(rad) * 1.1f * radius,
                    centerY + (float) Math.sin(rad) * 1.1f * radius,
                    radius / 8, mDotPaint);
        }
    }
}
