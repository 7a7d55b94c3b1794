/*
 * Draws a horizontal two-thumb slider that selects an integer range from low to high inside min to
 * max, and lets the user drag either thumb. Touch events go from onTouchEvent to getThumbInRange,
 * which picks the thumb under the finger, and then to trackTouchEvent, which turns the x
 * coordinate into a clamped value. onDraw reads the same fields to paint the track, the selected
 * span and both thumbs. positionToCoord and coordToPosition share one mapping: the track runs from
 * half a thumb inside the left padding to half a thumb inside the right padding. The listener
 * hears the values only when the finger lifts, and SavedState carries all four values across view
 * recreation.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import fr.talrira.ui.R;

public class RangeSliderBar extends ImageView {

    /**
     * The defaults select the whole 0 to 100 range; setValues replaces all four values together.
     */
    private int mMin = 0, mMax = 100, mLow = mMin, mHigh = mMax;

    private final Drawable mThumbNormal, mThumbPressed;
    /**
     * Taken from the normal thumb drawable's intrinsic height and used as the thumb's width and
     * height. Half of it sets the track inset and the touch radius, and all of it sets the
     * measured height.
     */
    private final float mThumbSize;

    private int mBarColor1 = Color.parseColor("#ff808080"), mBarColor2 = Color.parseColor("#ff33b5e5");
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    /**
     * The x of the last ACTION_DOWN, which is the origin for the touch-slop test; it is NaN until
     * the first touch.
     */
    private float mDownMotionX = Float.NaN;
    private boolean mIsDragging = false;
    /**
     * The thumb picked on ACTION_DOWN, or null when the touch missed both thumbs; onDraw uses it
     * to draw that thumb with the pressed drawable.
     */
    private Thumb mThumb = null;

    private OnRangeSliderChangeListener mListener = null;

    private enum Thumb {
        LOW,
        HIGH
    }

    private int mScaledTouchSlop;

    public RangeSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);

        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        final Resources res = getResources();

        mThumbNormal = res.getDrawable(R.drawable.seek_thumb_normal);
        mThumbPressed = res.getDrawable(R.drawable.seek_thumb_pressed);
        mThumbSize = mThumbNormal.getIntrinsicHeight();

        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Throws IllegalArgumentException when max <= min, low < min or high > max, then asks for a
     * new layout and a redraw. The checks are interleaved with the assignments, so if the low
     * check fails, min and max have already been stored.
     */
    public void setValues(int min, int max, int low, int high) {

        // check setting correct values
        if(max <= min)
            throw new IllegalArgumentException();

        mMin = min;
        mMax = max;

        if(low < min)
            throw new IllegalArgumentException();

        mLow = low;

        if(high > max)
            throw new IllegalArgumentException();

        mHigh = high;

        requestLayout();
        invalidate();
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    public int getLow() {
        return mLow;
    }

    public int getHigh() {
        return mHigh;
    }

    public void setOnRangeSliderChangeListener(OnRangeSliderChangeListener listener) {
        mListener = listener;
    }

    /**
     * Maps a pixel x to its fraction along the track, where 0 is the left thumb centre and 1 is
     * the right one. Touches past either end give values below 0 or above 1, which trackTouchEvent
     * clamps. Example: with no padding, thumb 20 and width 220, start is 10 and end is 210, so x
     * 110 maps to 0.5.
     */
    private float positionToCoord(float x) {

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();

        final float start = paddingLeft + mThumbSize / 2;
        final float end = getWidth() - paddingRight - mThumbSize / 2;

        x -= start;
        x /= end - start;

        return x;
    }

    /**
     * The inverse of positionToCoord: it scales a track fraction back to a pixel x, so with the
     * numbers above, 0.25 maps to 60.
     */
    private float coordToPosition(float y) {

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();

        final float start = paddingLeft + mThumbSize / 2;
        final float end = getWidth() - paddingRight - mThumbSize / 2;

        y *= end - start;
        y += start;

        return y;
    }

    /**
     * Returns the thumb whose centre lies within half a thumb size of x, or null. When both thumbs
     * are in reach, the one with more room to move inwards wins, so overlapping thumbs can always
     * be pulled apart. Example: fractions 0.90 and 0.95 give 0.90 > 0.05, so LOW is returned;
     * fractions 0.02 and 0.05 give HIGH.
     */
    private Thumb getThumbInRange(float x) {

        final float range = mMax - mMin;

        final float coord1 = (mLow - mMin) / range;
        final float pos1 = coordToPosition(coord1);

        final float coord2 = (mHigh - mMin) / range;
        final float pos2 = coordToPosition(coord2);

        final float radius = mThumbSize / 2;

        if(Math.abs(x - pos1) < radius) {
            if(Math.abs(x - pos2) < radius) {
                return coord1 > 1 - coord2 ? Thumb.LOW : Thumb.HIGH;
            }
            else {
                return Thumb.LOW;
            }
        }
        else if(Math.abs(x - pos2) < radius) {
            return Thumb.HIGH;
        }
        else {
            return null;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A touch on a thumb starts dragging at once and moves that thumb to the finger; a
                // miss is handed to ImageView for ordinary view handling.
                mDownMotionX = ev.getX();
                mThumb = getThumbInRange(mDownMotionX);

                if(mThumb != null) {

                    setPressed(true);
                    invalidate();
                    mIsDragging = true;
                    trackTouchEvent(ev);

                    final ViewParent parent = getParent();
                    if (parent != null) {
                        // Stops a scrolling parent from taking over the gesture while a thumb is
                        // being moved.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                else {
                    return super.onTouchEvent(ev);

                }

                break;

            case MotionEvent.ACTION_MOVE:

                // The slop test matters only when a thumb is set but dragging has not started;
                // until then, movement within the system touch slop is ignored.
                if (mThumb != null) {

                    if (mIsDragging) {
                        trackTouchEvent(ev);
                    } else {
                        if (Math.abs(ev.getX() - mDownMotionX) > mScaledTouchSlop) {
                            setPressed(true);
                            invalidate();
                            mIsDragging = true;
                            trackTouchEvent(ev);

                            final ViewParent parent = getParent();
                            if (parent != null) {
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // A final track on release makes the value match the point where the finger
                // lifted; clearing mThumb afterwards makes both thumbs draw unpressed.
                if (mIsDragging) {
                    trackTouchEvent(ev);
                    mIsDragging = false;
                    setPressed(false);
                } else {
                    mIsDragging = true;
                    trackTouchEvent(ev);
                    mIsDragging = false;
                }

                mThumb = null;

                invalidate();

                // The listener is called once, at the end of each gesture, with the current low
                // and high, whether or not they changed.
                if(mListener != null)
                    mListener.onRangeSliderValuesChanged(this, getLow(), getHigh());

                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the drag without calling the listener, so the values stay as they
                // were last tracked.
                if (mIsDragging) {
                    mIsDragging = false;
                    setPressed(false);
                }

                invalidate();
                break;
        }

        return true;
    }

    /**
     * Converts the touch x to a value, rounded and clamped to [min, max] without crossing the
     * other thumb. Example: 0..100 and fraction 0.374 gives 37.
     */
    private void trackTouchEvent(final MotionEvent ev) {

        final float x = ev.getX();

        final int range = mMax - mMin;

        switch (mThumb) {
            case LOW:
                // Example: with range 0 to 100, a touch left of the track gives fraction -0.1,
                // which rounds to -10 and clamps to 0. LOW is capped at mHigh and HIGH is floored
                // at mLow, so the thumbs can meet but never swap.
                mLow = Math.min(mHigh, Math.max(mMin, Math.round(mMin + range * positionToCoord(x))));
                break;

            case HIGH:
                mHigh = Math.min(mMax, Math.max(mLow, Math.round(mMin + range * positionToCoord(x))));
                break;
        }

        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        int widthSize;
        int heightSize;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // With no width constraint the bar asks for eleven thumb widths plus padding; AT_MOST and
        // EXACTLY widths are used as given.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            widthSize = (int) Math.ceil(mThumbSize * 11) + getPaddingLeft() + getPaddingRight();
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            // The desired height is one thumb plus vertical padding, capped by any AT_MOST limit.
            final int desired = (int) Math.ceil(mThumbSize) + getPaddingTop() + getPaddingBottom();
            heightSize = heightMode == MeasureSpec.AT_MOST ? Math.min(
                    heightSize, desired) : desired;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final float left = paddingLeft + mThumbSize / 2;
        final float right = getWidth() - paddingRight - mThumbSize / 2;

        final float height = getHeight() - paddingTop - paddingBottom;
        // The track is a quarter of the thumb size tall and is centred vertically in the padded
        // area.
        final float barHeight = mThumbSize / 4;

        mRect.set(left, paddingTop + (height - barHeight) / 2, right, paddingTop + (height + barHeight) / 2);

        mPaint.setColor(mBarColor1);
        // The whole track is drawn first with rounded ends in mBarColor1, and the selected span is
        // drawn over it.
        canvas.drawRoundRect(mRect, barHeight, barHeight, mPaint);

        final int range = mMax - mMin;

        final float pos1 = (mLow - mMin) / (float) range;
        // mRect keeps the track's top and bottom; only its left and right move to the low and high
        // thumb centres, and those edges then place the thumbs.
        mRect.left = coordToPosition(pos1);

        final float pos2 = (mHigh - mMin) / (float) range;
        mRect.right = coordToPosition(pos2);

        mPaint.setColor(mBarColor2);
        canvas.drawRect(mRect, mPaint);

        // Each thumb is centred on its end of the span and centred vertically in the padded area.
        final Drawable thumb = mThumb == Thumb.LOW ? mThumbPressed : mThumbNormal;

        thumb.setBounds(
                Math.round(mRect.left - mThumbSize / 2),
                paddingTop + Math.round((height - mThumbSize) / 2),
                Math.round(mRect.left + mThumbSize / 2),
                paddingTop + Math.round((height + mThumbSize) / 2)
        );

        thumb.draw(canvas);

        final Drawable thumb2 = mThumb == Thumb.HIGH ? mThumbPressed : mThumbNormal;

        thumb2.setBounds(
                Math.round(mRect.right - mThumbSize / 2),
                paddingTop + Math.round((height - mThumbSize) / 2),
                Math.round(mRect.right + mThumbSize / 2),
                paddingTop + Math.round((height + mThumbSize) / 2)
        );

        thumb2.draw(canvas);
    }

    /**
     * Custom listener to know when values have changed.
     */
    public interface OnRangeSliderChangeListener {
        public void onRangeSliderValuesChanged(RangeSliderBar bar, int low, int high);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Stores min, max, low and high alongside the parent view's state.
        return new SavedState(superState, mMin, mMax, mLow, mHigh);
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restoring goes through setValues, so the stored values are checked again and a relayout
        // follows.
        setValues(ss.min, ss.max, ss.low, ss.high);
    }

    public static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        private final int min, max, low, high;

        public SavedState(final Parcelable superState, int min, int max, int low, int high) {
            super(superState);
            this.min = min;
            this.max = max;
            this.low = low;
            this.high = high;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            // The write order must match the reading constructor below: min, max, low, high.
            out.writeInt(min);
            out.writeInt(max);
            out.writeInt(low);
            out.writeInt(high);
        }

        private SavedState(final Parcel in) {
            super(in);
            min = in.readInt();
            max = in.readInt();
            low = in.readInt();
            high = in.readInt();
        }
    }

}
