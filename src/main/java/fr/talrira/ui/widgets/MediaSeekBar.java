/*
 * Shows playback progress as a bar drawn by a custom Drawable set as this ImageView's image. The
 * drawable paints a light grey background plus a coloured rectangle whose width is the elapsed
 * share of the duration, and it updates a TextView with the time as m:ss. start, resume and stop
 * set the start time that the drawable reads. While running, each draw posts another invalidate
 * for the next animation frame; once more than a second past the duration, it resets the start
 * time and runs the onStop callback. Each constructor builds the same drawable.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

public class MediaSeekBar extends ImageView {

	/**
	 * Built in every constructor, and used by setDuration, start and stop to trigger redraws.
	 */
	final Drawable mDrawable;

	/**
	 * Duration in seconds; it stays 0 until setDuration is called, which keeps the bar idle.
	 */
	private int mDuration = 0;
	/**
	 * Start time in milliseconds, or -1 when stopped.
	 */
	private long mStartTime = -1;
	private TextView mTextView = null;
	private Runnable mOnStop = null;
	private int mColor = 0xFFFF0000;

	private final Paint mPaint = new Paint();

	public MediaSeekBar(Context context) {
		super(context);
		mPaint.setColor(mColor);
		// The anonymous drawable reads the outer view's fields on each draw, so the setters take
		// effect on the next frame.
		mDrawable = new Drawable() {

			final Paint mClearPaint = new Paint();

			{
				mClearPaint.setColor(0xFFCCCCCC);
			}

			@Override
			protected boolean onLevelChange(int level) {
				invalidateSelf();
				return super.onLevelChange(level);
			}

			private final Runnable mAnimationCallback = new Runnable() {
				@Override
				public void run() {
					invalidateSelf();
				}
			};

			@Override
			public void draw(Canvas canvas) {
				// These calls resolve to the enclosing view's position, so w and h are the view's
				// width and height.
				final int left = getLeft();
				final int right = getRight();
				final int top = getTop();
				final int bottom = getBottom();
				final float w = right - left;
				final float h = bottom - top;

				canvas.drawRect(0, 0, w, h, mClearPaint);

				final long startTime = mStartTime;
				final int duration = mDuration;
				if (startTime > -1 && duration > 0) {
					// Elapsed time in seconds, with fractions. Example: a duration of 90 with 45.5
					// s elapsed fills half the width and shows 0:45.
					final float elapsed = (int) (System.currentTimeMillis() - startTime) / 1000.f;
					// One second of slack past the duration lets the full bar show before
					// stopping. After that the bar is left grey and onStop runs.
					if (elapsed > (duration + 1)) {
						mStartTime = -1;
						if (mOnStop != null)
							mOnStop.run();
					} else if (elapsed > duration + 1) {
						canvas.drawRect(0, 0, w, h, mPaint);
						final int m = duration / 60;
						final int s = duration % 60;
						mTextView.setText("" + m + ":"
								+ (s < 10 ? ("0" + s) : s));
					} else {
						canvas.drawRect(0, 0, Math.round(w * elapsed / duration), h, mPaint);
						final int elapsedI = (int) elapsed;
						final int m = elapsedI / 60;
						final int s = elapsedI % 60;
						mTextView.setText("" + m + ":"
								+ (s < 10 ? ("0" + s) : s));
					}
					// Re-posting on every running draw keeps the animation going. It stops after
					// the draw that follows mStartTime becoming -1, because that draw skips this
					// branch.
					ViewCompat.postOnAnimation(MediaSeekBar.this, mAnimationCallback);
				} else if (mTextView != null) {
					// When idle, the text shows the total duration. Example: 125 s gives 2:05,
					// with the seconds padded to two digits.
					final int m = duration / 60;
					final int s = duration % 60;
					mTextView.setText("" + m + ":"
							+ (s < 10 ? ("0" + s) : s));
				}
			}

			@Override
			public void setAlpha(int alpha) {

			}

			@Override
			public void setColorFilter(ColorFilter cf) {

			}

			@Override
			public int getOpacity() {
				return PixelFormat.TRANSLUCENT;
			}

		};
		super.setImageDrawable(mDrawable);
	}

	public MediaSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(mColor);
		// Same drawable as in the one-argument constructor.
		mDrawable = new Drawable() {

			final Paint mClearPaint = new Paint();

			{
				mClearPaint.setColor(0xFFCCCCCC);
			}

			@Override
			protected boolean onLevelChange(int level) {
				invalidateSelf();
				return super.onLevelChange(level);
			}

			private final Runnable mAnimationCallback = new Runnable() {
				@Override
				public void run() {
					invalidateSelf();
				}
			};

			@Override
			public void draw(Canvas canvas) {
				final int left = getLeft();
				final int right = getRight();
				final int top = getTop();
				final int bottom = getBottom();
				final float w = right - left;
				final float h = bottom - top;

				canvas.drawRect(0, 0, w, h, mClearPaint);

				final long startTime = mStartTime;
				final int duration = mDuration;
				if (startTime > -1 && duration > 0) {
					final float elapsed = (int) (System.currentTimeMillis() - startTime) / 1000.f;
					if (elapsed > (duration + 1)) {
						mStartTime = -1;
						if (mOnStop != null)
							mOnStop.run();
					} else if (elapsed > duration + 1) {
						canvas.drawRect(0, 0, w, h, mPaint);
						final int m = duration / 60;
						final int s = duration % 60;
						mTextView.setText("" + m + ":"
								+ (s < 10 ? ("0" + s) : s));
					} else {
						canvas.drawRect(0, 0, Math.round(w * elapsed / duration), h, mPaint);
						final int elapsedI = (int) elapsed;
						final int m = elapsedI / 60;
						final int s = elapsedI % 60;
						mTextView.setText("" + m + ":"
								+ (s < 10 ? ("0" + s) : s));
					}
					ViewCompat.postOnAnimation(MediaSeekBar.this, mAnimationCallback);
				} else if (mTextView != null) {
					final int m = duration / 60;
					final int s = duration % 60;
					mTextView.setText("" + m + ":"
							+ (s < 10 ? ("0" + s) : s));
				}
			}

			@Override
			public void setAlpha(int alpha) {

			}

			@Override
			public void setColorFilter(ColorFilter cf) {

			}

			@Override
			public int getOpacity() {
				return PixelFormat.TRANSLUCENT;
			}

		};
		super.setImageDrawable(mDrawable);
	}

	public MediaSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setColor(mColor);
		// Same drawable as in the one-argument constructor.
		mDrawable = new Drawable() {

			final Paint mClearPaint = new Paint();

			{
				mClearPaint.setColor(0xFFCCCCCC);
			}

			@Override
			protected boolean onLevelChange(int level) {
				invalidateSelf();
				return super.onLevelChange(level);
			}

			private final Runnable mAnimationCallback = new Runnable() {
				@Override
				public void run() {
					invalidateSelf();
				}
			};

			@Override
			public void draw(Canvas canvas) {
				final int left = getLeft();
				final int right = getRight();
				final int top = getTop();
				final int bottom = getBottom();
				final float w = right - left;
				final float h = bottom - top;

				canvas.drawRect(0, 0, w, h, mClearPaint);

				final long startTime = mStartTime;
				final int duration = mDuration;
				if (startTime > -1 && duration > 0) {
					final float elapsed = (int) (System.currentTimeMillis() - startTime) / 1000.f;
					if (elapsed > (duration + 1)) {
						mStartTime = -1;
						if (mOnStop != null)
							mOnStop.run();
					} else if (elapsed > duration + 1) {
						canvas.drawRect(0, 0, w, h, mPaint);
						final int m = duration / 60;
						final int s = duration % 60;
						mTextView.setText("" + m + ":"
								+ (s < 10 ? ("0" + s) : s));
					} else {
						canvas.drawRect(0, 0, Math.round(w * elapsed / duration), h, mPaint);
						final int elapsedI = (int) elapsed;
						final int m = elapsedI / 60;
						final int s = elapsedI % 60;
						mTextView.setText("" + m + ":"
								+ (s < 10 ? ("0" + s) : s));
					}
					ViewCompat.postOnAnimation(MediaSeekBar.this, mAnimationCallback);
				} else if (mTextView != null) {
					final int m = duration / 60;
					final int s = duration % 60;
					mTextView.setText("" + m + ":"
							+ (s < 10 ? ("0" + s) : s));
				}
			}

			@Override
			public void setAlpha(int alpha) {

			}

			@Override
			public void setColorFilter(ColorFilter cf) {

			}

			@Override
			public int getOpacity() {
				return PixelFormat.TRANSLUCENT;
			}

		};
		super.setImageDrawable(mDrawable);
	}

	/**
	 * Rejects durations below one second, stores the text view and callback the drawable uses, and
	 * requests a redraw.
	 */
	public void setDuration(int duration, TextView tv, Runnable onStop) {
		if (duration < 1)
			throw new IllegalArgumentException();
		mDuration = duration;
		mTextView = tv;
		mOnStop = onStop;
		mDrawable.invalidateSelf();
	}

	public void setColor(int color) {
		// No redraw is requested here; the new colour shows on the next draw.
		mPaint.setColor(color);
	}

	/**
	 * Making the drawable visible and invalidating it starts the per-frame redraw loop.
	 */
	public void start() {
		mStartTime = System.currentTimeMillis();
		mDrawable.setVisible(true, true);
		mDrawable.invalidateSelf();
	}

	/**
	 * start sets the time to now, and it is then replaced by the given time so progress continues
	 * from an earlier point. Example: time = now - 30000 begins the bar 30 seconds in.
	 */
	public void resume(long time, int duration, TextView tv, Runnable onStop) {
		setDuration(duration, tv, onStop);
		start();
		mStartTime = time;
	}

	/**
	 * Hides the drawable and sets the start time to -1, so any further draw takes the idle branch.
	 */
	public void stop() {
		mStartTime = -1;
		mDrawable.setVisible(false, false);
		mDrawable.invalidateSelf();
	}
}
