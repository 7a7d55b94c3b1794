/*
 * Draws a single filled white shape at an anchor point set by setAnchor, scaled from the view
 * height and faded by an alpha factor. Nothing is drawn until an anchor is set. The shape is built
 * once in each constructor in a 1000-unit design space, then copied, scaled and translated on
 * every draw.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class MarkerView extends View {

	private final Matrix mMatrix = new Matrix();
	/**
	 * NaN means no anchor has been set yet, and onDraw then skips drawing.
	 */
	private float mX = Float.NaN, mY = Float.NaN;
	private float mAlpha = 1;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath;

	public MarkerView(Context context) {
		super(context);

		mPaint.setColor(0xFFFFFFFF);
		mPaint.setStyle(Paint.Style.FILL);

		mPath = new Path();

		// Even-odd filling turns the circle added below into a hole in the outline.
		mPath.setFillType(Path.FillType.EVEN_ODD);

		// The outline runs from (0,-1000) around to a tip near the origin, so translating by the
		// anchor puts the tip on the anchor point.
		mPath.moveTo(0, -1000);
		mPath.rCubicTo(201, 0, 364, 163, 364, 364);
		mPath.rCubicTo(0, 201, -151, 421, -364, 634);
		mPath.rCubicTo(-230, -230, -364, -433, -364, -634);
		mPath.cubicTo(-364, -835, -201, -1000, 0, -1000);
		mPath.close();

		mPath.addCircle(0, -620, 130, Path.Direction.CCW);
	}

	public MarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint.setColor(0xFFFFFFFF);
		mPaint.setStyle(Paint.Style.FILL);

		mPath = new Path();

		mPath.setFillType(Path.FillType.EVEN_ODD);

		mPath.moveTo(0, -1000);
		mPath.rCubicTo(201, 0, 364, 163, 364, 364);
		mPath.rCubicTo(0, 201, -151, 421, -364, 634);
		mPath.rCubicTo(-230, -230, -364, -433, -364, -634);
		mPath.cubicTo(-364, -835, -201, -1000, 0, -1000);
		mPath.close();

		mPath.addCircle(0, -620, 130, Path.Direction.CCW);
	}

	public MarkerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mPaint.setColor(0xFFFFFFFF);
		mPaint.setStyle(Paint.Style.FILL);

		mPath = new Path();

		mPath.setFillType(Path.FillType.EVEN_ODD);

		mPath.moveTo(0, -1000);
		mPath.rCubicTo(201, 0, 364, 163, 364, 364);
		mPath.rCubicTo(0, 201, -151, 421, -364, 634);
		mPath.rCubicTo(-230, -230, -364, -433, -364, -634);
		mPath.cubicTo(-364, -835, -201, -1000, 0, -1000);
		mPath.close();

		mPath.addCircle(0, -620, 130, Path.Direction.CCW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!Float.isNaN(mX) && !Float.isNaN(mY)) {
			// The scale maps the 1000-unit shape to h*(1+alpha) pixels. Example: a height of 600
			// gives h = 100, so alpha 1 draws the shape 200 px tall and alpha 0 draws it 100 px
			// tall. The paint alpha likewise goes from 127 to 254.
			final int h = getHeight() / 6;
			// Working on a copy keeps mPath in design units for the next draw.
			final Path p = new Path();
			p.addPath(mPath);
			mMatrix.setScale(h * (1 + mAlpha) / 1000, h * (1 + mAlpha) / 1000);
			mMatrix.postTranslate(mX, mY);
			p.transform(mMatrix);
			mPaint.setAlpha(127 + (int) (127 * mAlpha));
			canvas.drawPath(p, mPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Retrieve the width and height
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Outside the layout editor only exact sizes in both directions are accepted; any other
		// mode throws.
		if (widthMode == MeasureSpec.EXACTLY
				&& heightMode == MeasureSpec.EXACTLY || isInEditMode())
			setMeasuredDimension(widthSize, heightSize);
		else
			throw new IllegalStateException();
	}

	public void setAnchor(float x, float y, float a) {
		// Redraws only when something changed. Before API 16 postInvalidateOnAnimation is
		// unavailable, so a 20 ms delayed invalidate is used instead.
		if (mX != x || mY != y || mAlpha != a) {
			mX = x;
			mY = y;
			mAlpha = a;
			if (Build.VERSION.SDK_INT < 16)
				super.postInvalidateDelayed(20);
			else
				super.postInvalidateOnAnimation();
		}
	}
}
