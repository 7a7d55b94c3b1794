/*
 * Displays a drawable in an ImageView that the user can pan, pinch-zoom, fling, double-tap-zoom,
 * rotate and scroll with a mouse wheel. The image placement is a base matrix that fits the
 * drawable by the chosen scale type, followed by a user matrix that accumulates gestures.
 * getDrawMatrix clamps the user matrix and combines the two before each setImageMatrix call. A
 * GestureDetector created on attach turns touch events into drags, scales, flings and double taps,
 * and also serves as the layout listener that rebuilds the base matrix when bounds change. Flinger
 * and Scaler are runnables that animate the user matrix frame by frame.
 */
package com.uncopt.android.widget.zoomable.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.OverScroller;

public class ZoomImageView extends ImageView{

    /**
     * Default zoom bounds, used until setupBaseMatrix derives per-scale-type limits from them.
     */
    private static final float RMIN = 0.5f;
    private static final float RMAX = 3.0f;

    /**
     * Bounds for the user-matrix zoom returned by getScale: onScale stops enlarging at mMaxScale,
     * and a touch release animates back up to mMinScale.
     */
    private float mMinScale;
    private float mMaxScale;
    /**
     * Scale type requested by the caller; whenever a drawable is present the superclass is given
     * MATRIX instead, so this value drives setupBaseMatrix and the alignment in checkBounds.
     */
    private ScaleType mScaleType;
    /**
     * Last seen view edges, compared in onGlobalLayout so the base matrix is rebuilt only when the
     * view moves or resizes.
     */
    private int mLeft = 0;
    private int mRight = 0;
    private int mTop = 0;
    private int mBottom = 0;
    private GestureDetector mGestureDetector = null;
    /**
     * Scratch rectangle filled by mapRect with the drawable's bounds after a matrix; rotate,
     * checkBounds, fling and double tap share it, so each reads it right after calling mapRect.
     */
    protected final RectF mDisplayRect = new RectF();

    /**
     * Fit transform derived from the scale type and the content size.
     */
    protected final Matrix mBaseMatrix = new Matrix();
    /**
     * Base matrix followed by the user matrix; rebuilt by getDrawMatrix and handed to
     * setImageMatrix.
     */
    protected final Matrix mDrawMatrix = new Matrix();
    /**
     * User transform accumulating pans, zooms and rotations; it is applied after the base matrix,
     * so its pivots and translations are in on-screen content coordinates.
     */
    protected final Matrix mMatrix = new Matrix();
    /**
     * Scratch buffers overwritten by each getValues call; getScales returns mScales itself, so its
     * result holds only until the next getScales call.
     */
    protected final float[] mValues = new float[9];
    protected final float[] mScales = new float[2];
    /**
     * Accumulated rotation in degrees; getScale and onDoubleTap use it to tell whether the
     * drawable's width and height appear swapped.
     */
    protected float mRotation = 0.0f;

    /**
     * Field initializers run after the superclass constructor, so getContext() is already set
     * here; one wheel scroll unit moves the image by one paging touch slop in pixels.
     */
    private final float MOUSE_SCROLL_DISTANCE = 
            ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();

    /**
     * Mask and shift for extracting the pointer index from an action word, used by getPointerIndex
     * for ACTION_POINTER_UP.
     */
    private static int ACTION_POINTER_INDEX_MASK;
    private static int ACTION_POINTER_INDEX_SHIFT;
    static {
        // Above API 10 the MotionEvent constants are read; older levels fall back to fixed values.
        if (Build.VERSION.SDK_INT > 10) {
            ACTION_POINTER_INDEX_MASK  = MotionEvent.ACTION_POINTER_INDEX_MASK;
            ACTION_POINTER_INDEX_SHIFT = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        } else {
            ACTION_POINTER_INDEX_MASK  = 0xFF00;
            ACTION_POINTER_INDEX_SHIFT = 8;
        }
    } 

    /**
     * Each constructor seeds the limits with the defaults before init(), because setupBaseMatrix
     * replaces them only once the view has both a size and a drawable.
     */
    public ZoomImageView(Context context) {
        super(context);
        mMinScale = RMIN;
        mMaxScale = RMAX;
        init();
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinScale = RMIN;
        mMaxScale = RMAX;
        init();
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMinScale = RMIN;
        mMaxScale = RMAX;
        init();
    }

    protected float getMinScale() {
        return mMinScale;
    }

    protected float getMaxScale() {
        return mMaxScale;
    }

    /**
     * Null is ignored, and MATRIX is stored as FIT_CENTER, so setupBaseMatrix and checkBounds
     * always work with a fitting mode.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (null == scaleType)
            return ;

        mScaleType = (ScaleType.MATRIX == scaleType) ? ScaleType.FIT_CENTER : scaleType;

        if (null != zoomableDrawable()) {

            super.setScaleType(ScaleType.MATRIX);

            final int width = getWidth();
            final int height= getHeight();
            // Before the first layout, width and height are 0, so building the base matrix is left
            // to onGlobalLayout.
            if (width > 0 && height > 0) {
                setupBaseMatrix(width, height);
                setImageMatrix(getDrawMatrix());
                onBoundsChanged(false);
            }
        } else {
            // Without a drawable, the superclass uses the requested type directly;
            // setImageDrawable calls back here to switch to MATRIX once a drawable arrives.
            super.setScaleType(scaleType);
        }
    }

    /**
     * Keeps a scale type already stored by an earlier setScaleType call, such as one made from the
     * superclass constructor, and otherwise defaults to FIT_CENTER.
     */
    private void init() {
        setSaveEnabled(true);
        if (null == mScaleType)
            setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Turns the image a quarter turn clockwise about the centre of its current on-screen bounds by
     * post-rotating the user matrix. mRotation follows 0 → 90 → 180 → -90 → 0; the 180 step posts
     * -270, which is the same turn, so the stored angle stays within -90..180, and any other
     * stored value just gains 90. getDrawMatrix then re-clamps the translation before display.
     */
    public void rotate() {
        float rotation = mRotation;
        // mapRect fills mDisplayRect with the current bounds, whose centre becomes the pivot.
        mapRect(getDrawMatrix());
        final RectF r = mDisplayRect;
        if (rotation == 180.0f) {
            mRotation = -90.0f;
            mMatrix.postRotate(-270.0f, r.centerX(), r.centerY());
        } else if (rotation == 90.0f) {
            mRotation = 180.0f;
            mMatrix.postRotate(90.0f, r.centerX(), r.centerY());
        } else if (rotation == 0.0f) {
            mRotation = 90.0f;
            mMatrix.postRotate(90.0f, r.centerX(), r.centerY());
        } else if (rotation == -90.0f) {
            mRotation = 0.0f;
            mMatrix.postRotate(90.0f, r.centerX(), r.centerY());
        } else {
            mRotation += 90.0f;
            mMatrix.postRotate(90.0f, r.centerX(), r.centerY());
        }
        setImageMatrix(getDrawMatrix());
        onBoundsChanged(false);
    }

    /**
     * Re-applies the stored scale type after the drawable changes. This rebuilds the base matrix
     * for the new intrinsic size and switches the superclass to MATRIX, or back to the stored type
     * when the drawable is null.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        if (null != zoomableDrawable()) {
            setScaleType(mScaleType);
        } else {
            setScaleType(mScaleType);
        }
    }

    /**
     * Reads the diagonal scale entries of any matrix into the shared mScales array; under a
     * quarter-turn these entries are not the zoom, so callers pick the axis themselves.
     */
    private float[] getScales(Matrix matrix) {
        matrix.getValues(mValues);
        mScales[0] = mValues[Matrix.MSCALE_X];
        mScales[1] = mValues[Matrix.MSCALE_Y];
        return mScales;
    }

    /**
     * Zoom factor of the user matrix alone, excluding the base fit. The absolute value is taken
     * because a half turn makes the entry negative: after two rotations at zoom 2 the entry is -2
     * and the result is 2.
     */
    private float getScale() {
        mMatrix.getValues(mValues);
        // when rotated by 90 degrees the scale sits in the skew entry
        final float s = mRotation % 180.0f != 0.0f ? mValues[Matrix.MSKEW_X] : mValues[Matrix.MSCALE_X];
        return Math.abs(s);
    }

    /**
     * Mouse-wheel events become a drag, so a vertical axis value of 1 moves the image down by
     * MOUSE_SCROLL_DISTANCE pixels. Before attach there is no detector, and the event goes to the
     * superclass.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (mGestureDetector != null && event.getAction() == MotionEvent.ACTION_SCROLL) {
            final float hscroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
            final float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            mGestureDetector.onDrag(hscroll * MOUSE_SCROLL_DISTANCE, vscroll * MOUSE_SCROLL_DISTANCE);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Saving is enabled in init, but these overrides only delegate, so the matrices and the
     * rotation are not part of the saved state.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Creates a fresh detector on each attach and routes touches to it only while a drawable is
     * present; returning false otherwise lets the view's own touch handling run. Registering the
     * detector for layout callbacks lets the base matrix follow the view's bounds.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Context context = getContext();
        mGestureDetector = new GestureDetector(context);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return null != zoomableDrawable() && null != mGestureDetector && mGestureDetector.onTouchEvent(event);
            }
        });
        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnGlobalLayoutListener(mGestureDetector);
    }

    /**
     * Removes the layout listener while the observer is still alive, then stops both animations
     * and releases the velocity tracker; it relies on onAttachedToWindow having created
     * mGestureDetector.
     */
    @Override
    protected void onDetachedFromWindow() {
        final ViewTreeObserver observer = getViewTreeObserver();
        if (null != observer && observer.isAlive()) {
            observer.removeGlobalOnLayoutListener(mGestureDetector);
        }
        mGestureDetector.recycle();
        super.onDetachedFromWindow();
    }

    /**
     * Hook for subclasses to supply the drawable whose intrinsic size is zoomed; all sizing and
     * gesture code goes through it rather than through getDrawable directly.
     */
    protected Drawable zoomableDrawable() {
        return getDrawable();
    }

    /**
     * Rebuilds the fit matrix for a w-by-h view and recomputes the zoom limits in user-matrix
     * units, so that getScale can be compared with them directly. Each limit starts from RMIN or
     * RMAX, is adjusted by the fit factor and, for the maximum, by getSampleSize, then divided by
     * the base scale already applied. With no drawable, the base matrix stays identity and the
     * limits keep their previous values.
     */
    private void setupBaseMatrix(final float w, final float h) {

        mBaseMatrix.reset();

        final Drawable drawable = zoomableDrawable();
        if (null == drawable) {
            return;
        }

        final float availableW = w - getPaddingLeft() - getPaddingRight();
        final float availableH = h - getPaddingTop() - getPaddingBottom();
        final float drawableW = drawable.getIntrinsicWidth();
        final float drawableH = drawable.getIntrinsicHeight();
        // Per-axis factors that make the drawable exactly fill the content area; scaleXY is the
        // fit-inside factor and scaleYX the cover factor. For a 1000×500 area and a 2000×2000
        // drawable, the axis factors are 0.5 and 0.25, so scaleXY = 0.25 and scaleYX = 0.5.
        final float scaleX    = availableW / drawableW;
        final float scaleY    = availableH / drawableH;
        final float scaleXY   = Math.min(scaleX, scaleY);
        final float scaleYX   = Math.max(scaleX, scaleY);
        final int   ss        = getSampleSize();

        switch (mScaleType) {
        // The image stays unscaled and centred. With the numbers above, the offset is (-500,
        // -750), the minimum is 0.5 × 0.25 = 0.125, and the maximum is 3 because scaleYX is not
        // above 1.
        case CENTER:
            mBaseMatrix.postTranslate((availableW - drawableW) / 2,
                                      (availableH - drawableH) / 2);
            mMinScale = scaleXY < 1.0f ? RMIN * scaleXY : RMIN;
            mMaxScale = scaleYX > 1.0f ? RMAX * scaleYX * ss : RMAX * ss;
        break;

        // The image is scaled to cover the area and centred, and the limits are divided by the
        // cover factor. With the numbers above, base 0.5 gives a minimum of 0.5 × 0.25 / 0.5 =
        // 0.25 and a maximum of 3 / 0.5 = 6.
        case CENTER_CROP:
            mBaseMatrix.postScale(scaleYX, scaleYX);
            mBaseMatrix.postTranslate((availableW - (drawableW * scaleYX)) / 2, 
                                      (availableH - (drawableH * scaleYX)) / 2);
            mMinScale = scaleXY < 1.0f ? RMIN * scaleXY / scaleYX: RMIN / scaleYX;
            mMaxScale = scaleYX > 1.0f ? RMAX * ss : RMAX * ss / scaleYX;
        break;

        // The image is scaled by the fit-inside factor even when that enlarges it, then centred.
        // With the numbers above, the minimum is 0.5 and the maximum is 3 / 0.25 = 12.
        case CENTER_INSIDE:
            mBaseMatrix.postScale(scaleXY, scaleXY);
            mBaseMatrix.postTranslate((availableW - (drawableW * scaleXY)) / 2,
                                      (availableH - (drawableH * scaleXY)) / 2);
            mMinScale = scaleXY < 1.0f ? RMIN : RMIN / scaleXY;
            mMaxScale = scaleYX > 1.0f ? RMAX * scaleYX * ss / scaleXY: RMAX * ss / scaleXY;
        break;

        // Each axis is stretched independently; the minimum uses the smaller base axis scale and
        // the maximum uses the larger one.
        case FIT_XY:
        {
            mBaseMatrix.setRectToRect(new RectF(0, 0, drawableW, drawableH),
            						  new RectF(0, 0, availableW, availableH), 
                                      Matrix.ScaleToFit.FILL);
            mBaseMatrix.getValues(mValues);
            final float scaleFXY = mValues[Matrix.MSCALE_X];
            final float scaleFYX = mValues[Matrix.MSCALE_Y];
            final float scaleFXYA= Math.min(scaleFXY, scaleFYX);
            final float scaleFYXA= Math.max(scaleFXY, scaleFYX);
            mMinScale = scaleXY < 1.0f ? RMIN * scaleXY / scaleFXYA : RMIN / scaleFXYA;
            mMaxScale = scaleYX > 1.0f ? RMAX * scaleYX * ss / scaleFYXA : RMAX * ss / scaleFYXA;
        }
        break;

        // Uniform fit, aligned to the start, end or centre by setRectToRect. With the numbers
        // above, base scale 0.25 gives a minimum of 0.5 × 0.25 / 0.25 = 0.5 and a maximum of 3 /
        // 0.25 = 12.
        case FIT_START:
        case FIT_END:
        case FIT_CENTER:
        {
            Matrix.ScaleToFit scaleToFit;

            switch (mScaleType) {
                case FIT_START:
                    scaleToFit = Matrix.ScaleToFit.START;
                    break;
                case FIT_END:
                    scaleToFit = Matrix.ScaleToFit.END;
                    break;
                default :
                    scaleToFit = Matrix.ScaleToFit.CENTER;
                    break;
            }

            mBaseMatrix.setRectToRect(new RectF(0, 0, drawableW, drawableH),
            					  	  new RectF(0, 0, availableW, availableH),
                                      scaleToFit);
            mBaseMatrix.getValues(mValues);
            final float scaleFXY = mValues[Matrix.MSCALE_X];
            final float scaleFYX = mValues[Matrix.MSCALE_Y];
            final float scaleFXYA= Math.min(scaleFXY, scaleFYX);
            final float scaleFYXA= Math.max(scaleFXY, scaleFYX);
            mMinScale = scaleXY < 1.0f ? RMIN * scaleXY / scaleFXYA : RMIN / scaleFXYA;
            mMaxScale = scaleYX > 1.0f ? RMAX * scaleYX * ss / scaleFYXA : RMAX * ss / scaleFYXA;
        }
        break;
        }
    }

    /**
     * Maps the drawable's intrinsic bounds through the given matrix into mDisplayRect; without a
     * drawable, the result is an empty rectangle at the point the matrix maps the origin to.
     */
    private void mapRect(Matrix matrix) {
        Drawable drawable = zoomableDrawable();
        if (null == drawable) {
            mDisplayRect.set(0, 0, 0, 0);
        } else {
            mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        matrix.mapRect(mDisplayRect);
    }

    /**
     * Adjusts the user matrix so the image sits properly in the content area. On an axis where the
     * image fits, it is placed at the start, end or centre according to the scale type. On an axis
     * where it is larger, a gap at the leading edge is closed first, and otherwise a gap at the
     * trailing edge.
     */
    private void checkBounds() {

        // The rectangle must reflect the matrix as it stands before the correction, so the
        // composition is rebuilt here from the current state.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mMatrix);
        mapRect(mDrawMatrix);

        final RectF rect = mDisplayRect;
        float tx= 0.0f;
        float ty= 0.0f;
        final float drawableH = rect.height();
        final float drawableW = rect.width();
        final float availableH = getHeight() - getPaddingTop() - getPaddingBottom();

        // For example, content height 500 and image height 300 at top 50 with FIT_CENTER gives ty
        // = (500 − 300) / 2 − 50 = 50, which moves the top to 100.
        if (availableH >= drawableH) {
            switch (mScaleType) {
                case FIT_START:
                    ty = -rect.top;
                    break;
                case FIT_END:
                    ty = availableH - drawableH - rect.top;
                    break;
                default:
                    ty = (availableH - drawableH) / 2 - rect.top;
                    break;
            }
        } else if (rect.top > 0) {
            ty = -rect.top;
        } else if (rect.bottom < availableH) {
            // Only reached when the top is at or above 0; a bottom at 450 in a 500 area gives ty =
            // 50.
            ty = availableH - rect.bottom;
        }

        final float availableW = getWidth() - getPaddingLeft() - getPaddingRight();

        if (availableW >= drawableW) {
            switch (mScaleType) {
                case FIT_START:
                    tx = -rect.left;
                    break;
                case FIT_END:
                    tx = availableW - drawableW - rect.left;
                    break;
                default:
                    tx = (availableW - drawableW) / 2 - rect.left;
                    break;
            }
        } else if (rect.left > 0) {
            tx = -rect.left;
        } else if (rect.right < availableW) {
            tx = availableW - rect.right;
        }

        // The translation is posted to mMatrix, so the correction carries into later gestures and
        // animations.
        if (tx != 0.0f || ty != 0.0f)
            mMatrix.postTranslate(tx, ty);
    }

    /**
     * Clamps first and then recomposes, because checkBounds may have moved mMatrix after its own
     * composition. Returns the shared mDrawMatrix, which the next call overwrites.
     */
    public Matrix getDrawMatrix() {
        checkBounds();
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mMatrix);
        return mDrawMatrix;
    }

    /**
     * Hook for subclasses after each matrix change: called with true for drags, pinches, flings
     * and scale-animation frames, and with false for layout, scale-type and rotation changes.
     */
    protected void onBoundsChanged(boolean changed) {}

    /**
     * Extracts which pointer an action refers to, for example the finger that went up in
     * ACTION_POINTER_UP.
     */
    private static int getPointerIndex(int action) {
        return (action & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
    }

    /**
     * Hook multiplied into the maximum zoom in setupBaseMatrix; a value of 2 doubles how far the
     * user can zoom in.
     */
    protected int getSampleSize() {
        return 1;
    }

    /**
     * Animates a fling with an OverScroller whose position is the image's scroll offset, the
     * negated left and top of its bounds. Each frame moves the user matrix by the change in that
     * offset.
     */
    private class Flinger implements Runnable {
        private final OverScroller mScroller;
        private int mCurrentX;
        private int mCurrentY;
        private boolean mFirstScroll;
        private final boolean mPostOnAnimation;

        public Flinger(final Context context) {
            mScroller = new OverScroller(context);
            // mFirstScroll arms the extra first computation below API 11. Above API 15, frames are
            // scheduled with postOnAnimation; otherwise they run every 20 ms.
            mFirstScroll = Build.VERSION.SDK_INT < 11;
            mPostOnAnimation = Build.VERSION.SDK_INT > 15;
        }

        public boolean computeScrollOffset() {
            if (mFirstScroll) {
                mFirstScroll = false;
                mScroller.computeScrollOffset(); // extra first step below API 11
            }
            return mScroller.computeScrollOffset();
        }

        public void stopFling() {
            mScroller.forceFinished(true);
        }

        /**
         * Starts a fling from the current bounds; any running fling is stopped first. On an axis
         * where the image is larger than the view, the range runs from 0 to the overflow, so a
         * width of 1500 in a 1000 view allows 0..500. Otherwise min and max both equal the start,
         * so that axis cannot move, and nothing is posted when neither axis can.
         */
        public void fling(final float viewWidth,
                          final float viewHeight,
                          final float velocityX,
                          final float velocityY) {
            mScroller.forceFinished(true);
            mFirstScroll = Build.VERSION.SDK_INT < 11;
            mapRect(getDrawMatrix());
            final RectF rect = mDisplayRect;
            final float width = rect.width(), height = rect.height();
            final float startX = -rect.left, startY = -rect.top;
            float minX = 0.0f, maxX = 0.0f, minY = 0.0f, maxY = 0.0f;
            boolean canFlingX = false, canFlingY = false;

            if (width > viewWidth) {
                canFlingX = true;
                minX = 0;
                maxX = width - viewWidth;
            } else {
                minX = maxX = startX;
            }

            if (height > viewHeight) {
                canFlingY = true;
                minY = 0;
                maxY = height - viewHeight;
            } else {
                minY = maxY = startY;
            }

            // Casting truncates toward zero; run() measures later positions against these
            // integers.
            mCurrentX = (int)startX;
            mCurrentY = (int)startY;

            if (canFlingX || canFlingY) {
                mScroller.fling(mCurrentX, mCurrentY,
                                (int)velocityX, (int)velocityY,
                                (int)minX, (int)maxX,
                                (int)minY, (int)maxY,
                                0, 0);
                post();
            }
        }

        /**
         * Moves the image by the old scroll position minus the new one, since a larger offset
         * means the image lies further left or up. It reposts itself until the scroller reports no
         * further step, and after stopFling the next frame returns at once.
         */
        @Override
        public void run() {
            if (mScroller.isFinished())
                return;

            if (computeScrollOffset()) {
                final int newX = mScroller.getCurrX();
                final int newY = mScroller.getCurrY();

                mMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
                setImageMatrix(getDrawMatrix());
                onBoundsChanged(true);

                mCurrentX = newX;
                mCurrentY = newY;
                post();
            }
        }

        private void post() {
            if (mPostOnAnimation)
                postOnAnimation(this);
            else
                postDelayed(this, 20);
        }
    }

    /**
     * Animates the user zoom linearly from the current scale to a target over 300 ms about a fixed
     * pivot; a start time of 0 marks it idle.
     */
    private class Scaler implements Runnable {
        private final int mDuration;
        private long mStartTime;
        private float mStartScaleX;
        private float mStartScaleY;
        private float mEndScaleX;
        private float mEndScaleY;
        private float mScaleX;
        private float mScaleY;
        private float mPivotX;
        private float mPivotY;
        private final boolean mPostOnAnimation;

        public Scaler() {
            mDuration = 300;
            mStartTime = 0;
            mPostOnAnimation = Build.VERSION.SDK_INT > 15;
        }

        /**
         * Zeroing the start time makes computeScale return false, so an already posted frame ends
         * without reposting.
         */
        public void stopScale() {
            mStartTime = 0;
        }

        /**
         * Cancels any running animation and starts both axes from getScale. If the target equals
         * the current scale, nothing is posted.
         */
        public void scale(final float endScaleX,
                          final float endScaleY,
                          final float pivotX,
                          final float pivotY) {
            stopScale();
            mStartScaleX = mStartScaleY = getScale();
            mEndScaleX = endScaleX;
            mEndScaleY = endScaleY;

            if (endScaleX != mStartScaleX || 
                endScaleY != mStartScaleY) {
                mStartTime = System.currentTimeMillis();
                mPivotX = pivotX;
                mPivotY = pivotY;
                post();
            }
        }

        /**
         * Each frame scales by the ratio of the interpolated target to the current scale, so the
         * matrix lands on the target instead of compounding. For example, a target of 1.5 with a
         * current scale of 1.2 posts a factor of 1.25.
         */
        @Override
        public void run() {
            if (computeScale()) {
                final float oldScale = getScale();
                // The X ratio divides by getScale(); the Y ratio divides by the matching Y entry.
                mMatrix.getValues(mValues);
                final float oldScaleY = Math.abs(mRotation % 180.0f != 0.0f ? mValues[Matrix.MSKEW_Y] : mValues[Matrix.MSCALE_Y]);
                float rx = mScaleX / oldScale;
                float ry = mScaleY / oldScaleY;

                mMatrix.postScale(rx, ry, mPivotX, mPivotY);
                setImageMatrix(getDrawMatrix());
                onBoundsChanged(true);
                post();
            }
        }

        /**
         * Linear interpolation: going from 1 to 2, the value at 150 ms is 1 + 150 × 1 / 300 = 1.5.
         * At or after 300 ms it returns the end values once and marks itself idle, so the last
         * frame lands exactly on the target.
         */
        private boolean computeScale() {
            if (mStartTime == 0)
                return false;
            
            final float time = System.currentTimeMillis() - mStartTime;
            if (time >= mDuration) {
                mStartTime = 0;
                mScaleX = mEndScaleX;
                mScaleY = mEndScaleY;
            } else {
                mScaleX = mStartScaleX + time * (mEndScaleX - mStartScaleX) / mDuration;
                mScaleY = mStartScaleY + time * (mEndScaleY - mStartScaleY) / mDuration;
            }
            return true;
        }

        private void post() {
            if (mPostOnAnimation)
                postOnAnimation(this);
            else
                postDelayed(this, 20);
        }
    }

    /**
     * Turns raw touches into drags, flings, pinches and double taps on the user matrix, and owns
     * the Flinger, the Scaler and the velocity tracker. It tracks one active pointer for dragging,
     * while ScaleGestureDetector sees every event for pinches.
     */
    private class GestureDetector implements ViewTreeObserver.OnGlobalLayoutListener {
        private final float mTouchSlopSquare;
        private final float mMinimumVelocitySquare;
        private final ScaleGestureDetector mScaleDetector;

        private VelocityTracker mVelocityTracker = VelocityTracker.obtain();
        private boolean mIsDragging  = false;
        private float mLastTouchX;
        private float mLastTouchY;
        private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
        private int mActivePointerIndex = 0;

        private long mDoubleTapTimeout = 0;
        private long mLastUpTime       = 0;
        private int  mTapCounter       = 0;

        private Flinger mFlinger;
        private Scaler  mScaler;

        public GestureDetector(Context context) {
            final ViewConfiguration vc = ViewConfiguration.get(context);

            // The touch slop and the minimum fling velocity are kept squared, so comparisons need
            // no square roots.
            float touchSlop = vc.getScaledTouchSlop();
            mTouchSlopSquare = touchSlop * touchSlop;

            mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
            float minimumVelocity = vc.getScaledMinimumFlingVelocity();
            mMinimumVelocitySquare = minimumVelocity * minimumVelocity;

            mFlinger = new Flinger(context);
            mScaler  = new Scaler();

            // Each pinch step goes to onScale with the detector's incremental factor and focus
            // point.
            mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        return GestureDetector.this.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    }
                });
        }

        /**
         * Runs on every layout pass but rebuilds only when an edge differs from the cached value.
         * Because the cache starts at 0, the first layout with nonzero bounds also resets the base
         * matrix and limits, as do later moves and resizes.
         */
        @Override
        public void onGlobalLayout() {
            final int left = getLeft();
            final int right= getRight();
            final int top  = getTop();
            final int bottom = getBottom();

            if (mLeft != left || 
                mRight != right || 
                mTop != top || 
                mBottom != bottom) {

                mLeft = left;
                mRight = right;
                mTop = top;
                mBottom = bottom;

                setupBaseMatrix(right - left, bottom - top);
                setImageMatrix(getDrawMatrix());
                onBoundsChanged(false);
            }
        }

        /**
         * Stops both animations and releases the velocity tracker; the detector must not handle
         * events after this call.
         */
        public void recycle() {
            mScaler.stopScale();
            mFlinger.stopFling();
            mVelocityTracker.recycle();
        }

        /**
         * Toggles between fitting the whole image and filling the view. scaleX and scaleY are the
         * user zooms at which the image's width or height matches the content area, using swapped
         * sizes under a quarter turn. For example, content 1000×500, drawable 2000×2000 and base
         * 0.25 give scaleX = 2 and scaleY = 1, so near is 1 and far is 2. More than 1% below near,
         * it zooms to near; otherwise it zooms to far unless already within 1% of far, in which
         * case it returns to near.
         */
        public void onDoubleTap() {
            final Drawable drawable = zoomableDrawable();
            if (null == drawable)
                return ;

            final float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            final float viewHeight= getHeight() - getPaddingTop() - getPaddingBottom();
            // The expression maps -90 and 90 to 90, and 0 and 180 to 0; any other angle, one not a
            // multiple of 90, makes the double tap do nothing.
            final float rotation  = (mRotation + 180.0f) % 180.0f;
            if (rotation % 90.0f != 0.0f) 
                return ;

            final boolean isRotate = rotation == 90.0f;
            final float drawableWidth = isRotate ? drawable.getIntrinsicHeight() : drawable.getIntrinsicWidth();
            final float drawableHeight = isRotate ? drawable.getIntrinsicWidth() : drawable.getIntrinsicHeight();

            final float[] baseScales = getScales(mBaseMatrix);
            final float baseScaleX = isRotate ? baseScales[1] : baseScales[0];
            final float baseScaleY = isRotate ? baseScales[0] : baseScales[1];
            final float scaleX = viewWidth / drawableWidth / baseScaleX;
            final float scaleY = viewHeight/ drawableHeight/ baseScaleY;
            final float nearScale = Math.min(scaleX, scaleY);
            final float farScale  = Math.max(scaleX, scaleY);

            mapRect(getDrawMatrix());
            final RectF rect = mDisplayRect;
            final float focusX = rect.centerX();
            final float focusY = rect.centerY();

            // FIT_XY stretches each axis to the view separately, so both targets are used as they
            // are.
            if (mScaleType == ScaleType.FIT_XY) {
                mScaler.scale(scaleX, scaleY, focusX, focusY);
            } else {
                final float scale = getScale();
                if ((scale - nearScale) / nearScale < -0.01) {
                    mScaler.scale(nearScale, nearScale, focusX, focusY);
                } else if (Math.abs(scale - farScale) / farScale > 0.01) {
                    mScaler.scale(farScale, farScale, focusX, focusY);
                } else {
                    mScaler.scale(nearScale, nearScale, focusX, focusY);
                }
            }
        }

        /**
         * Pans by the finger delta; checkBounds inside getDrawMatrix may take back part of the
         * move at the edges.
         */
        public void onDrag(float dx, float dy) {
            mMatrix.postTranslate(dx, dy);
            setImageMatrix(getDrawMatrix());
            onBoundsChanged(true);
        }

        public void onFling(float vx, float vy) {
            final float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            final float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            mFlinger.fling(viewWidth, viewHeight, vx, vy);
        }

        /**
         * Applies each pinch step while the zoom is under the maximum or the step shrinks the
         * image. The check is made before the step, so the last step can end above mMaxScale.
         * Zooming below mMinScale is allowed here and undone on release.
         */
        public boolean onScale(float sf, float fx, float fy) {
            if (getScale() < getMaxScale() || sf < 1.0f) {
                mMatrix.postScale(sf, sf, fx, fy);
                setImageMatrix(getDrawMatrix());
                onBoundsChanged(true);
                return true;
            }
            return false;
        }

        /**
         * An index of -1 means no active pointer was found in this event, so the event's first
         * pointer is used.
         */
        private float getActiveX(MotionEvent e) {
            return mActivePointerIndex == -1 ? e.getX() : e.getX(mActivePointerIndex);
        }

        private float getActiveY(MotionEvent e) {
            return mActivePointerIndex == -1 ? e.getY() : e.getY(mActivePointerIndex);
        }

        /**
         * Every event goes to the pinch detector first, and the method always returns true, so the
         * whole stream is consumed.
         */
        public boolean onTouchEvent(final MotionEvent ev) {

            mScaleDetector.onTouchEvent(ev);
            boolean handle = true;

            final int action = ev.getAction();

            switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
            {
                // A down that arrives later than the double-tap timeout after the last quick up
                // starts a new tap count.
                if (ev.getEventTime() - mLastUpTime > mDoubleTapTimeout) {
                    mLastUpTime = 0;
                    mTapCounter = 0;
                }

                mActivePointerId = ev.getPointerId(0);
                mActivePointerIndex = mActivePointerId != -1 ? ev.findPointerIndex(mActivePointerId) : -1;

                mVelocityTracker.clear();
                mVelocityTracker.addMovement(ev);

                mLastTouchX = getActiveX(ev);
                mLastTouchY = getActiveY(ev);
                mIsDragging = false;
            }
            break;

            case MotionEvent.ACTION_MOVE:
            {
                mActivePointerIndex = mActivePointerId != -1 ? ev.findPointerIndex(mActivePointerId) : -1;
                final float x = getActiveX(ev);
                final float y = getActiveY(ev);
                final float dx= x - mLastTouchX;
                final float dy= y - mLastTouchY;

                // Dragging starts once either axis moves beyond the touch slop; before that, small
                // movements neither pan nor clear the tap count.
                if (!mIsDragging)
                    mIsDragging = dx * dx > mTouchSlopSquare || dy * dy > mTouchSlopSquare;

                if (mIsDragging) {
                    mTapCounter = 0;
                    mVelocityTracker.addMovement(ev);
                    onDrag(dx, dy);
                    mLastTouchX = x;
                    mLastTouchY = y;
                }
            }
            break;

            case MotionEvent.ACTION_CANCEL:
            {
                // Releases the active pointer and, if a pinch left the zoom under the minimum,
                // animates back to it about the image's centre.
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                mActivePointerIndex = -1;
                mVelocityTracker.clear();

                final float minScale = getMinScale();
                final float scale = getScale();

                if (scale < minScale) {
                    mapRect(getDrawMatrix());
                    final RectF r = mDisplayRect;
                    mScaler.scale(minScale, minScale, r.centerX(), r.centerY());
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            {
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                mActivePointerIndex = -1;

                // A drag ends in a fling when either velocity, in pixels per second, exceeds the
                // minimum. The velocities are negated because the Flinger's position moves
                // opposite to the image.
                if (mIsDragging) {
                    mLastTouchX = getActiveX(ev);
                    mLastTouchY = getActiveY(ev);

                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    final float vx = mVelocityTracker.getXVelocity(); 
                    final float vy = mVelocityTracker.getYVelocity();

                    if (vx * vx > mMinimumVelocitySquare || vy * vy > mMinimumVelocitySquare) {
                        onFling(-vx, -vy);
                    }
                } else {

                    // To prevent too many continuous tap throw 
                    // multi "double tap" event, mTapCounter must 
                    // be reset if touch duration bigger than 
                    // "double tap timeout".
                    if (ev.getEventTime() - ev.getDownTime() < mDoubleTapTimeout) {
                        ++mTapCounter;
                        mLastUpTime = ev.getEventTime();
                    } else {
                        mTapCounter = 0;
                    }

                    // Only the second quick tap triggers. A third tap inside the window makes the
                    // count 3, so no further double tap fires until a pause, a slow tap or a drag
                    // resets it.
                    if (mTapCounter == 2)
                        onDoubleTap();
                }

                mVelocityTracker.clear();

                // Same snap back to the minimum zoom as on cancel.
                final float minScale = getMinScale();
                final float scale = getScale();

                if (scale < minScale) {
                    mapRect(getDrawMatrix());
                    final RectF r = mDisplayRect;
                    mScaler.scale(minScale, minScale, r.centerX(), r.centerY());
                }
            }
            break;

            case MotionEvent.ACTION_POINTER_UP:
            {
                // When the active finger lifts, the other of the first two pointers takes over,
                // and the last position is reset to it so the next move does not jump by the
                // distance between the fingers.
                final int pointerIndex = getPointerIndex(ev.getAction());
                final int pointerId    = ev.getPointerId(pointerIndex);

                if (pointerId == mActivePointerId) {
                    final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                    mActivePointerIndex = newPointerIndex;
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                    mLastTouchX = getActiveX(ev);
                    mLastTouchY = getActiveY(ev);
                }
            }
            break;
            }

            return handle;
        }
    }
}
/* vim: set sw=4 ts=4: */
