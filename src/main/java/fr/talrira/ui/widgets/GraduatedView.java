package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.ui.AssetsTypeface;
import fr.talrira.ui.R;

/**
 * This view draws an half compass with which it is very easy
 * to have the orientation of the device
 */
public class GraduatedView extends View {
	/**
	 * Degrees shown across the width. ANGLE_SPAN / 2 is integer division, giving 30 on either side
	 * of the orientation.
	 */
	private static final int ANGLE_SPAN = 60;
	
	// Paint used by the drawing functions
	private final Paint mPaint;
	private final Paint mBgPaint;
	private final Paint mCursorPaint;
	
	// The letters to draw
	private final String mN;
	private final String mS;
	private final String mW;
	private final String mE;
	private final String mNW;
	private final String mNE;
	private final String mSW;
	private final String mSE;
	
	// The cached paths
	private Path mRect;
	private Path mPath;
	private PathMeasure mMeasure;
	
	// The angle of orientation
	private float mOrientation;
	
	/**
	 * Default constructor
	 *
	 * @param context see {@link View#View(Context)}
	 */
	public GraduatedView(final Context context) {
		// All three constructors must assign the same final fields, so a change to one has to be
		// copied into the others.
		super(context);
		
		// Get all the strings
		final Resources res = getResources();
		mN = res.getString(R.string.n);
		mS = res.getString(R.string.s);
		mW = res.getString(R.string.w);
		mE = res.getString(R.string.e);
		mNW = res.getString(R.string.nw);
		mNE = res.getString(R.string.ne);
		mSW = res.getString(R.string.sw);
		mSE = res.getString(R.string.se);
		
		// Init the paints
		mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTypeface(AssetsTypeface.RobotoRegularCondensed.INSTANCE.getTypeface());
		mPaint.setColor(Color.WHITE);
		
		mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setColor(Color.BLACK);
		
		mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCursorPaint.setColor(Color.RED);
		
		// Init the cached paths and the orientation
		mRect = null;
		mPath = null;
		mMeasure = null;
		mOrientation = 0;
	}
	
	/**
	 * Constructor for inflating from XML.
	 *
	 * @param context see {@link View#View(Context, AttributeSet)}
	 * @param attrs   see {@link View#View(Context, AttributeSet)}
	 */
	public GraduatedView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		// Get all the strings
		final Resources res = getResources();
		mN = res.getString(R.string.n);
		mS = res.getString(R.string.s);
		mW = res.getString(R.string.w);
		mE = res.getString(R.string.e);
		mNW = res.getString(R.string.nw);
		mNE = res.getString(R.string.ne);
		mSW = res.getString(R.string.sw);
		mSE = res.getString(R.string.se);
		
		// Init the paints
		mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTypeface(AssetsTypeface.RobotoRegularCondensed.INSTANCE.getTypeface());
		mPaint.setColor(Color.WHITE);
		
		mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setColor(Color.BLACK);
		
		mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCursorPaint.setColor(Color.RED);
		
		// Init the cached paths and the orientation
		mRect = null;
		mPath = null;
		mMeasure = null;
		mOrientation = 0;
	}
	
	/**
	 * Constructor for inflating from XML.
	 *
	 * @param context      see {@link View#View(Context, AttributeSet, int)}
	 * @param attrs        see {@link View#View(Context, AttributeSet, int)}
	 * @param defStyleAttr see {@link View#View(Context, AttributeSet, int)}
	 */
	public GraduatedView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		// Get all the strings
		final Resources res = getResources();
		mN = res.getString(R.string.n);
		mS = res.getString(R.string.s);
		mW = res.getString(R.string.w);
		mE = res.getString(R.string.e);
		mNW = res.getString(R.string.nw);
		mNE = res.getString(R.string.ne);
		mSW = res.getString(R.string.sw);
		mSE = res.getString(R.string.se);
		
		// Init the paints
		mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTypeface(AssetsTypeface.RobotoRegularCondensed.INSTANCE.getTypeface());
		mPaint.setColor(Color.WHITE);
		
		mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setColor(Color.BLACK);
		
		mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCursorPaint.setColor(Color.RED);
		
		// Init the cached paths and the orientation
		mRect = null;
		mPath = null;
		mMeasure = null;
		mOrientation = 0;
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		
		final int width;
		// With unspecified width only the padding is reported.
		if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
			width = widthSize;
		} else {
			width = paddingLeft + paddingRight;
		}
		
		final int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			// The height is fixed
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// Height defaults to a sixteenth of the content width. Example: width 320 with no
			// padding gives 20.
			final int proposedSize = (widthSize - paddingLeft - paddingRight) / 16
					+ paddingTop + paddingBottom;
			height = Math.min(heightSize, proposedSize);
		} else {
			height = (widthSize - paddingLeft - paddingRight) / 16
					+ paddingTop + paddingBottom;
		}
		
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Set the orientation of the compass
	 *
	 * @param orientation in degree
	 */
	public void setOrientation(final float orientation) {
		// Redraws only when the value changes in its tenths digit after truncation: 12.34 and
		// 12.38 both give 123, so the second call is skipped.
		if ((int)(mOrientation * 10) != (int)(orientation * 10)) {
			mOrientation = orientation;
			// postInvalidateOnAnimation exists from Jelly Bean on; older versions fall back to an
			// invalidate delayed by 20 ms.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				postInvalidateDelayed(20);
			else
				postInvalidateOnAnimation();
		}
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// The arc and its measure depend on the size, so onDraw rebuilds them; getXY returns null
		// until then.
		mPath = null;
		mRect = null;
		mMeasure = null;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Get the x-y coordinates corresponding to an angle
	 * @param angle the angle
	 * @return The x y floats coordinates (indices 0 and 1), the opacity of
	 *         the value (index 2) or null if the angle is not in the
	 *         display range
	 */
	public float[] getXY(final float angle) {
		// Compute the min and max angle
		final float min = mOrientation - ANGLE_SPAN / 2;
		final float max = mOrientation + ANGLE_SPAN / 2;
		// Shift the angle by one turn so the window can cross 0/360. Example: orientation 10 gives
		// a window of -20 to 40, and 350 becomes -10.
		final float trueAngle;
		if (angle < min)
			trueAngle = angle + 360;
		else if (angle > max)
			trueAngle = angle - 360;
		else trueAngle = angle;
		
		if (trueAngle < min || trueAngle > max)
			return null;
			
		if (mMeasure == null) {
			return null;
		}
		
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		
		final int width = getWidth() - paddingLeft - paddingRight;
		
		// Horizontal offset of the angle inside the content, in pixels; distance maps it
		// proportionally onto the arc length.
		final float coeff = (trueAngle - min) * (width / (float)ANGLE_SPAN);
		final float distance = coeff * mMeasure.getLength() / width;
		final float[] pos = new float[3];
		mMeasure.getPosTan(distance, pos, null);
		// x becomes the linear offset; only y is taken from the arc.
		pos[0] = coeff;
		// Opacity is 1 at the centre and falls to 0 at either edge. With width 300, coeff 150
		// gives 1 and coeff 0 gives 0.
		pos[2] = 1 - 2 * Math.abs(width / 2 - coeff) / width;
		return pos;
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		final float orientation = mOrientation;
		
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		
		final int width = getWidth() - paddingLeft - paddingRight;
		final int height = getHeight() - paddingTop - paddingBottom;
		
		final int bottomY = getHeight() - paddingBottom;
		// Heights above the bottom: with a content height of 30, high is 10 px up, low 15 px and
		// top 20 px.
		final int high = bottomY - height / 3;
		final int low = bottomY - height / 2;
		final int top = bottomY - height * 2 / 3;
		
		// Get the path
		final Path path = mPath;
		final Path rect = mRect;
		if (path == null) {
			// Create the path
			mPaint.setTextSize(height * 3 / 5);
			
			final Path newPath = new Path();
			// Two cubic segments rise by 0.3 of the height to the middle and fall back, so the arc
			// spans the full width, offset one pixel below top.
			newPath.moveTo(0, 0);
			newPath.rCubicTo(width * 0.107f, -height * 0.18f, width * 0.291f, -height * 0.3f,
					width * 0.5f, -height * 0.3f);
			newPath.rCubicTo(width * 0.208f, 0, width * 0.392f, height * 0.118f,
					width * 0.5f, height * 0.3f);
			newPath.offset(paddingLeft, top + 1);
			mPath = newPath;
			// getXY needs this measure and returns null while it is missing.
			mMeasure = new PathMeasure(mPath, false);
			canvas.drawPath(newPath, mBgPaint);
		} else {
			canvas.drawPath(path, mBgPaint);
		}
		
		if (rect == null) {
			final Path newRect = new Path();
			newRect.moveTo(paddingLeft, bottomY);
			newRect.lineTo(paddingLeft, top);
			newRect.lineTo(paddingLeft + width, top);
			newRect.lineTo(paddingLeft + width, bottomY);
			newRect.close();
			mRect = newRect;
			canvas.drawPath(newRect, mBgPaint);
		} else {
			canvas.drawPath(rect, mBgPaint);
		}
		
		// Get the start and end of each axis graduation bars
		final float coeff = width / (float)ANGLE_SPAN;
		final float min = orientation - ANGLE_SPAN / 2;
		final float max = orientation + ANGLE_SPAN / 2;
		// Ticks every 2.5 degrees from the first multiple at or above min. 2.5 is exact in binary
		// floating point, so i stays an exact multiple and the % tests below hold.
		for (float i = (float)Math.ceil(min / 2.5f) * 2.5f; i < max; i += 2.5f) {
			final float coeff2 = (i - min) * coeff;
			// Alpha fades from 255 at the centre to about 0 at the edges, matching the opacity
			// from getXY.
			mPaint.setAlpha(255 - (int)(511 * Math.abs(width / 2 - coeff2) / width));
			if (i % 45 == 0) {
				// draw the character for major orientation
				String s = null;
				// Adding 360 maps negative angles onto the cases, so -45 selects NW.
				switch ((int)(i + 360) % 360) {
					case 0:
						s = mN;
						break;
					case 45:
						s = mNE;
						break;
					case 90:
						s = mE;
						break;
					case 135:
						s = mSE;
						break;
					case 180:
						s = mS;
						break;
					case 225:
						s = mSW;
						break;
					case 270:
						s = mW;
						break;
					case 315:
						s = mNW;
						break;
				}
				if (s != null)
					canvas.drawText(s,
							coeff2 + paddingLeft - mPaint.measureText(s) / 2,
							bottomY, mPaint);
			} else {
				// draw line graduation
				final float stop;
				// Multiples of 5 reach the low level, which is higher up, so they draw longer than
				// the other ticks, which stop at high.
				if (i % 5 == 0)
					stop = low;
				else
					stop = high;
				canvas.drawLine(
						coeff2 + paddingLeft,
						bottomY,
						coeff2 + paddingLeft,
						stop,
						mPaint);
			}
		}
		
		// The cursor is a 4 px wide bar at the current orientation.
		final float[] coord = getXY(orientation);
		if (coord != null)
			canvas.drawRect(coord[0] + paddingLeft - 2, top, coord[0] + paddingLeft + 2, coord[1], mCursorPaint);
	}
}
