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

/**
 * An horizontal progress bar-like slider.
 */
public class SliderBar extends ImageView {

    /**
     * A callback that notifies clients when the user has released the slider after a touch
     * gesture.
     */
    public interface OnSliderChangeListener {

        /**
         * Notification that the progress level has been set by the user.
         *
         * @param sliderBar The SliderBar whose value has changed
         * @param value     The current progress level. This will be in the range min..max where min
         *                  and max were set by {@link #setValues(int,int,int) setValues}.
         *                  (The default values for min is 0 and max is 100.)
         */
        void onSliderValueChanged(SliderBar sliderBar, int value);

    }

    /**
     * mValue starts at mMax, so a new bar draws full until setValues is called.
     */
    private int mMin = 0;
    private int mMax = 100;
    private int mValue = mMax;

    private int mBarColor1 = Color.parseColor("#ff808080");
    private int mBarColor2 = Color.parseColor("#ff33b5e5");
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private float mDownMotionX = Float.NaN;
    private boolean mIsDragging = false;
    private boolean mThumb = true;

    private final Drawable mThumbNormal;
    private final Drawable mThumbPressed;
    private final float mThumbSize;
    private OnSliderChangeListener mListener = null;

    private int mScaledTouchSlop;

    public SliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        Resources res = getResources();
        mThumbNormal = res.getDrawable(R.drawable.seek_thumb_normal);
        mThumbPressed = res.getDrawable(R.drawable.seek_thumb_pressed);

        // The normal thumb's height is also used for the pressed thumb, the track thickness, the
        // end insets and the default size.
        mThumbSize = mThumbNormal.getIntrinsicHeight();
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets the initial range for the slider bar.
     *
     * @param min      The minimum range value.
     * @param max      The maximum range value.
     * @param value The initial progress level. This must be in the range min..max, or -1.
     */
    public void setValues(int min, int max, int value) {
        // max must be greater than min. The range is used as a divisor in hit-testing and drawing,
        // so it can never be zero.
        if (max <= min) throw new IllegalArgumentException();
        mMin = min;
        mMax = max;

        // -1 means "no value". It skips the range check and is drawn and hit-tested as max. It
        // stays a sentinel even when -1 lies inside min..max.
        if (value != -1) {
            if (value < min) throw new IllegalArgumentException();
            if (value > max) throw new IllegalArgumentException();
        }
        mValue = value;

        requestLayout();
        invalidate();
    }

    /**
     *
     * @return the minimum range value
     */
    public int getMin() {
        return mMin;
    }

    /**
     *
     * @return the maximum range value
     */
    public int getMax() {
        return mMax;
    }

    /**
     *
     * @return the current progress level. This will be in the range min..max, or -1.
     */
    public int getValue() {
        return mValue;
    }

    /**
     * Sets a listener to receive notifications of changes to the SliderBar's value.
     *
     * @param l The listener to set. <code>null</code> to remove the current one.
     */
    public void setOnSliderChangeListener(OnSliderChangeListener l) {
        mListener = l;
    }

    /**
     * Converts a pixel coordinate to a position on the slider bar, 0 at its start and 1 at its
     * end. Only the width axis is considered. Note that the returned value does not take into
     * account the current min and max range values.
     *
     * @param x The coordinate to convert.
     * @return The position on the bar corresponding to the coordinate given.
     */
    private float positionToCoord(float x) {
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        // The result is not clamped. With 10px padding on each side, a 20px thumb and width 220,
        // x=20 gives 0, x=200 gives 1, and x=0 gives about -0.11.
        return (x - (pl + mThumbSize / 2.f)) / (getWidth() - mThumbSize - (pl + pr));
    }

    /**
     * Converts a value between 0 and 1 (both inclusive) on the slider bar to a pixel coordinate on
     * the width axis. Note that the parameter does not take into account the current min and max
     * range values.
     *
     * @param position The position to convert.
     * @return The pixel coordinate corresponding to the position (along the width axis) given.
     */
    private float coordToPosition(float position) {
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        return pl + mThumbSize / 2.f + position * (getWidth() - mThumbSize - (pl + pr));
    }

    /**
     * Returns true if the supplied x coordinate, on the width axis, is within the range of the
     * slider thumb.
     */
    private boolean isThumbInRange(float x) {
        // A missing value (-1) is hit-tested at max, the same place onDraw puts the thumb.
        int v = (mValue != -1 ? mValue : mMax);
        float range = mMax - mMin;
        float position = (v - mMin) / range;
        float corresponding = coordToPosition(position);
        // The hit zone is one thumb wide, centred on the thumb's drawn position.
        return Math.abs(x - corresponding) < mThumbSize / 2.f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // Masking off the pointer index makes the result comparable to the constants. Pointer down
        // and up still match no case and are consumed unhandled.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownMotionX = event.getX();
                // Only a press on the thumb starts dragging at once. A press elsewhere goes to the
                // ImageView handling.
                mThumb = isThumbInRange(mDownMotionX);
                if (!mThumb) {
                    // If super returns false, the rest of this gesture never reaches this view, so
                    // no tap is reported.
                    return super.onTouchEvent(event);
                }

                setPressed(true);
                invalidate();

                mIsDragging = true;
                // The value jumps to the finger position immediately.
                trackTouchEvent(event);

                ViewParent parent = getParent();
                if (parent != null) {
                    // Don't allow the parents to intercept touch events.
                    parent.requestDisallowInterceptTouchEvent(true);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (!mThumb) {
                    break;
                }
                if (mIsDragging) {
                    trackTouchEvent(event);
                } else {
                    final float x = event.getX();
                    // The touch slop keeps small jitter before a tap from moving the value.
                    if (Math.abs(x - mDownMotionX) > mScaledTouchSlop) {
                        setPressed(true);
                        invalidate();
                        mIsDragging = true;
                        trackTouchEvent(event);
                        ViewParent widthParent = getParent();
                        if (widthParent != null) {
                            widthParent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    trackTouchEvent(event);
                    mIsDragging = false;
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold should be treated as a tap event.
                    mIsDragging = true;
                    // trackTouchEvent does not read mIsDragging, so the value is set to the tap
                    // position either way.
                    trackTouchEvent(event);
                    mIsDragging = false;
                }
                // onDraw goes back to the normal thumb drawable.
                mThumb = false;
                invalidate();

                // Only ACTION_UP notifies, and it does so even when the value did not change.
                // Moves and cancel never call the listener.
                if (mListener != null) mListener.onSliderValueChanged(this, getValue());
                break;

            // Cancel keeps whatever value was reached and does not notify the listener.
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    mIsDragging = false;
                    setPressed(false);
                }
                invalidate();
                break;
        }
        // Every event not passed to super in ACTION_DOWN is consumed here.
        return true;
    }

    private void trackTouchEvent(MotionEvent event) {
        final float x = event.getX();

        // For range 0..100, a position of 0.456 gives 45.6, rounded to 46. Positions outside 0..1
        // clamp to min or max, so a touch never leaves the value at -1.
        mValue = Math.min(mMax, Math.max(mMin, Math.round(mMin + (mMax - mMin) * positionToCoord(x))));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSize, int heightSize) {
        int widthMode = MeasureSpec.getMode(widthSize);
        widthSize = MeasureSpec.getSize(widthSize);
        int heightMode = MeasureSpec.getMode(heightSize);
        heightSize = MeasureSpec.getSize(heightSize);

        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // With no width limit, the bar is 11 thumbs wide plus padding. A 24px thumb with 8px
            // padding on each side gives 280.
            widthSize = (int) Math.ceil(mThumbSize * 11) + getPaddingLeft() + getPaddingRight();
        }
        // AT_MOST takes the smaller of the limit and the thumb height plus vertical padding.
        // UNSPECIFIED takes that height directly. A width given as AT_MOST is used in full.
        if (heightMode != MeasureSpec.EXACTLY) {
            int desiredHeight = (int) Math.ceil(mThumbSize) + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(heightSize, desiredHeight);
            } else {
                heightSize = desiredHeight;
            }
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();

        float left = pl + mThumbSize / 2.f;
        float right = getWidth() - pr - mThumbSize / 2.f;
        float height = getHeight() - pt - pb;
        float line = mThumbSize / 4.f;
        // The track is a quarter of the thumb height, centred vertically, and inset by half a
        // thumb at each end. A 24px thumb gives a 6px track with 6px corners.
        mRect.set(left, pt + (height - line) / 2.f, right, pt + (height + line) / 2.f);
        mPaint.setColor(mBarColor1);
        canvas.drawRoundRect(mRect, line, line, mPaint);

        int v = (mValue != -1 ? mValue : mMax);
        // scale to mMin..mMax
        float range = mMax - mMin;
        // range with mMin==0
        float value = v - mMin;
        // value in 0..1
        float position = value / range;
        // convert to width coordinates
        float effectiveRight = coordToPosition(position);

        // The second colour covers from the thumb position to the right end of the track, on top
        // of the first colour.
        mRect.left = effectiveRight;
        mPaint.setColor(mBarColor2);
        canvas.drawRect(mRect, mPaint);

        Drawable thumb = mThumb ? mThumbPressed : mThumbNormal;
        int top = Math.round((height - mThumbSize) / 2.f) + pt;
        int bottom = Math.round((height + mThumbSize) / 2.f) + pt;
        // The thumb is centred on mRect.left, the x just computed for the current value.
        thumb.setBounds(Math.round(mRect.left - mThumbSize / 2.f),
                top, Math.round(mRect.left + mThumbSize / 2.f), bottom);
        thumb.draw(canvas);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only min, max and value survive recreation. The listener and the colours are not saved.
        final SavedState ss = new SavedState(superState, mMin, mMax, mValue);
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        int min = ss.min;
        int max = ss.max;
        int value = ss.value;

        // setValues checks the values again, so a parcel with max <= min or an out-of-range value
        // throws here.
        setValues(min, max, value);
    }

    public static class SavedState extends BaseSavedState {
        private final int min, max, value;

        public SavedState(Parcelable superState, int min, int max, int value) {
            super(superState);
            this.min = min;
            this.max = max;
            this.value = value;
        }

        private SavedState(Parcel in) {
            super(in);
            // The read order must match writeToParcel: min, max, then value.
            min = in.readInt();
            max = in.readInt();
            value = in.readInt();
        }

        @Override public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(min);
            parcel.writeInt(max);
            parcel.writeInt(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
