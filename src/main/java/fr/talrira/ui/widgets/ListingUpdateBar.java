/*
 * Paints a main-colored circle sized by the background drawable's level, or a looping ripple while
 * a start timestamp is set. The loop can begin in two ways: start() sets the timestamp directly,
 * or a draw at full level sets it and posts a StartEvent on Events.MAIN. Each loop frame posts the
 * next one through postOnAnimation. stop() clears the timestamp and isRunning reports it. The
 * three constructors build identical drawables.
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
import android.view.View;

import fr.talrira.core.App;
import fr.talrira.core.Events;

public class ListingUpdateBar extends View {

	private final int mColor;
	private long mStartTime;
	private Drawable mDrawable;

	public ListingUpdateBar(final Context context) {
		super(context);
		getResources();
		// In a layout editor preview, isInEditMode is true, and a fixed red is used so App is
		// never called there.
		mColor = isInEditMode() ? 0xffff0000 : App.Colors.MAIN.getColor(App.get().getSource());
		mStartTime = 0;
		// Set as the view background below, so its invalidateSelf calls redraw this view.
		mDrawable = new Drawable() {

			private final Paint mClearPaint = new Paint();
			private final Paint mPaint;
			private final Runnable mAnimationCallback = new Runnable() {

				@Override
				public void run() {
					invalidateSelf();
				}
			};

			{
				// Opaque white; the ripple paints it over the colored fill.
				mClearPaint.setColor(0xffffffff);
				mPaint = new Paint();
				mPaint.setColor(mColor);
			}

			@Override
			protected boolean onLevelChange(final int level) {
				// Redraws on each level change so the circle follows setLevel calls.
				invalidateSelf();
				return super.onLevelChange(level);
			}

			@Override
			public void draw(final Canvas canvas) {
				final int level = getLevel();
				// Drawable has no getLeft, so these are the enclosing view's edges, and width and
				// height are the view's size.
				final int left = getLeft();
				final int right = getRight();
				final int top = getTop();
				final int bottom = getBottom();
				final int width = right - left;
				final int height = bottom - top;
				if (mStartTime > 0) {
					// Loading animation
					final int halfWidth = width / 2;
					final int halfHeight = height / 2;
					// Milliseconds into the current one-second cycle, 0 to 999.
					final float t = (System.currentTimeMillis() - mStartTime) % 1000;
					canvas.drawRect(0, 0, width, height, mPaint);
					// White disc radius grows linearly to width/2; at width 300 and t=666 it is
					// about 100.
					canvas.drawCircle(halfWidth, halfHeight, width * t / 2000, mClearPaint);
					if (t > 333) {
						// Colored disc appears after 333 ms and grows at width/1500 per ms; at
						// width 300 and t=666 it is about 67, so a white ring shows between the
						// two.
						canvas.drawCircle(halfWidth, halfHeight, width * (t - 333) / 1500, mPaint);
					}
					// Schedules the next frame; the loop continues only while each draw reaches
					// this branch.
					ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
				} else {
					// Radius goes from 0 at level 0 to width/2 at level 10000; level 2500 at width
					// 300 gives 37 after integer truncation.
					if (level < 10000) {
						// Expand/retract a filled circle
						canvas.drawCircle(width / 2, height / 2, (width * level) / 20000, mPaint);
					} else if (level > 0) {
						// Loading starts on first draw while full
						mStartTime = System.currentTimeMillis();
						// Solid fill as the loop's first frame, matching a full circle.
						canvas.drawRect(0, 0, width, height, mPaint);
						ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
						// Notify listeners that loading started
						Events.MAIN.post(new StartEvent(ListingUpdateBar.this));
					}
				}
			}

			@Override
			public void setAlpha(final int alpha) {
				// Non implemented
			}

			@Override
			public void setColorFilter(final ColorFilter filter) {
				// Non implemented
			}

			@Override
			public int getOpacity() {
				// TRANSLUCENT so views behind this one are still drawn.
				return PixelFormat.TRANSLUCENT;
			}
		};
		setBackgroundDrawable(mDrawable);
	}

	/**
	 * Same drawable as the first constructor; this form is used when inflating from XML.
	 */
	public ListingUpdateBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		getResources();
		mColor = isInEditMode() ? 0xffff0000 : App.Colors.MAIN.getColor(App.get().getSource());
		mStartTime = 0;
		mDrawable = new Drawable() {

			private final Paint mClearPaint = new Paint();
			private final Paint mPaint;
			private final Runnable mAnimationCallback = new Runnable() {

				@Override
				public void run() {
					invalidateSelf();
				}
			};

			{
				mClearPaint.setColor(0xffffffff);
				mPaint = new Paint();
				mPaint.setColor(mColor);
			}

			@Override
			protected boolean onLevelChange(final int level) {
				invalidateSelf();
				return super.onLevelChange(level);
			}

			@Override
			public void draw(final Canvas canvas) {
				final int level = getLevel();
				final int left = getLeft();
				final int right = getRight();
				final int top = getTop();
				final int bottom = getBottom();
				final int width = right - left;
				final int height = bottom - top;
				if (mStartTime > 0) {
					// Loading animation
					final int halfWidth = width / 2;
					final int halfHeight = height / 2;
					final float t = (System.currentTimeMillis() - mStartTime) % 1000;
					canvas.drawRect(0, 0, width, height, mPaint);
					canvas.drawCircle(halfWidth, halfHeight, width * t / 2000, mClearPaint);
					if (t > 333) {
						canvas.drawCircle(halfWidth, halfHeight, width * (t - 333) / 1500, mPaint);
					}
					ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
				} else {
					if (level < 10000) {
						// Expand/retract a filled circle
						canvas.drawCircle(width / 2, height / 2, (width * level) / 20000, mPaint);
					} else if (level > 0) {
						// Loading starts on first draw while full
						mStartTime = System.currentTimeMillis();
						canvas.drawRect(0, 0, width, height, mPaint);
						ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
						// Notify listeners that loading started
						Events.MAIN.post(new StartEvent(ListingUpdateBar.this));
					}
				}
			}

			@Override
			public void setAlpha(final int alpha) {
				// Non implemented
			}

			@Override
			public void setColorFilter(final ColorFilter filter) {
				// Non implemented
			}

			@Override
			public int getOpacity() {
				return PixelFormat.TRANSLUCENT;
			}
		};
		setBackgroundDrawable(mDrawable);
	}

	/**
	 * Same drawable again, for inflation with a default style.
	 */
	public ListingUpdateBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		getResources();
		mColor = isInEditMode() ? 0xffff0000 : App.Colors.MAIN.getColor(App.get().getSource());
		mStartTime = 0;
		mDrawable = new Drawable() {

			private final Paint mClearPaint = new Paint();
			private final Paint mPaint;
			private final Runnable mAnimationCallback = new Runnable() {

				@Override
				public void run() {
					invalidateSelf();
				}
			};

			{
				mClearPaint.setColor(0xffffffff);
				mPaint = new Paint();
				mPaint.setColor(mColor);
			}

			@Override
			protected boolean onLevelChange(final int level) {
				invalidateSelf();
				return super.onLevelChange(level);
			}

			@Override
			public void draw(final Canvas canvas) {
				final int level = getLevel();
				final int left = getLeft();
				final int right = getRight();
				final int top = getTop();
				final int bottom = getBottom();
				final int width = right - left;
				final int height = bottom - top;
				if (mStartTime > 0) {
					// Loading animation
					final int halfWidth = width / 2;
					final int halfHeight = height / 2;
					final float t = (System.currentTimeMillis() - mStartTime) % 1000;
					canvas.drawRect(0, 0, width, height, mPaint);
					canvas.drawCircle(halfWidth, halfHeight, width * t / 2000, mClearPaint);
					if (t > 333) {
						canvas.drawCircle(halfWidth, halfHeight, width * (t - 333) / 1500, mPaint);
					}
					ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
				} else {
					if (level < 10000) {
						// Expand/retract a filled circle
						canvas.drawCircle(width / 2, height / 2, (width * level) / 20000, mPaint);
					} else if (level > 0) {
						// Loading starts on first draw while full
						mStartTime = System.currentTimeMillis();
						canvas.drawRect(0, 0, width, height, mPaint);
						ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
						// Notify listeners that loading started
						Events.MAIN.post(new StartEvent(ListingUpdateBar.this));
					}
				}
			}

			@Override
			public void setAlpha(final int alpha) {
				// Non implemented
			}

			@Override
			public void setColorFilter(final ColorFilter filter) {
				// Non implemented
			}

			@Override
			public int getOpacity() {
				return PixelFormat.TRANSLUCENT;
			}
		};
		setBackgroundDrawable(mDrawable);
	}

	/**
	 * Starts load animation
	 */
	public void start() {
		// Enters the loop branch without waiting for a full level. No StartEvent is posted on this
		// path, since draw posts one only when it sets the timestamp itself, and invalidateSelf
		// requests the first frame.
		mStartTime = System.currentTimeMillis();
		mDrawable.invalidateSelf();
	}

	/**
	 * Stops the load animation if still running
	 */
	public void stop() {
		// The frame callback already posted still runs once. Its draw takes the level branch and
		// restarts the loop, with a new StartEvent, if the level is at 10000.
		mStartTime = 0;
	}

	/**
	 * Is the load animation running?
	 * 
	 * @return {@code true} if the load animation is running
	 */
	public boolean isRunning() {
		// True from start() or a full-level draw until stop().
		return mStartTime > 0;
	}

	/**
	 * Sent when the load animation starts
	 */
	public static final class StartEvent implements Events.Event {

		/** The view sending the event */
		public final ListingUpdateBar updateBar;

		/**
		 * Instantiates a new event
		 * 
		 * @param view
		 *            The view sending the event
		 */
		private StartEvent(final ListingUpdateBar view) {
			// Private, so events come only from this class's draw code.
			updateBar = view;
		}
	}
}
