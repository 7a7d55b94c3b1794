/*
 * Draws a main-colored circle whose size follows the background drawable's level. When the level
 * reaches full, it switches to a looping ripple animation and posts a StartEvent on Events.MAIN.
 * All state is one timestamp: zero selects the level-driven circle, and a positive value selects
 * the loop, which keeps itself going by posting a frame callback from each draw. Callers drive it
 * by setting the background's level and end the loop with stop(). The three constructors build
 * identical drawables.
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

public class ListingLoadBar extends View {

	/**
	 * Main color for the current source, read once at construction and copied into the drawable's
	 * paint.
	 */
	private final int mColor;
	/**
	 * Time the loop began in milliseconds, or 0 when idle; only draw sets it and only stop clears
	 * it.
	 */
	private long mStartTime;
	private Drawable mDrawable;

	public ListingLoadBar(final Context context) {
		super(context);
		mColor = App.Colors.MAIN.getColor(App.get().getSource());
		mStartTime = 0;
		mDrawable = new Drawable() {

			// Despite its name it paints opaque white, which the ripple draws over the colored
			// fill.
			private final Paint mClearPaint = new Paint();
			private final Paint mPaint;
			private final Runnable mAnimationCallback = new Runnable() {

				@Override
				public void run() {
					// Asks for a redraw; together with the postOnAnimation call in draw, this
					// repeats every frame while the loop runs.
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
				// Redraws on each level change so the circle tracks setLevel calls.
				invalidateSelf();
				return super.onLevelChange(level);
			}

			@Override
			public void draw(final Canvas canvas) {
				final int level = getLevel();
				// Drawable has no getLeft, so these resolve to the enclosing view's edges, and
				// width and height are the view's size in its parent.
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
					// Phase within a one-second cycle, from 0 to 999 ms.
					final float t = (System.currentTimeMillis() - mStartTime) % 1000;
					canvas.drawRect(0, 0, width, height, mPaint);
					// The white disc grows from nothing to width/2 over each cycle; at width 400
					// and t=500 its radius is 100.
					canvas.drawCircle(halfWidth, halfHeight, width * t / 2000, mClearPaint);
					if (t > 333) {
						// A second colored disc starts a third of a second in and grows faster; at
						// width 400 and t=999 its radius is about 178 against the white disc's
						// 200, leaving a thin white ring.
						canvas.drawCircle(halfWidth, halfHeight, width * (t - 333) / 1500, mPaint);
					}
					// Schedules the next frame on the view; no other timer exists, so the loop
					// lasts only while draws keep taking this branch.
					ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
				} else {
					// Levels run from 0 to 10000, so the radius (width*level)/20000 goes from 0 to
					// width/2; level 5000 at width 400 gives 100, and integer division truncates.
					if (level < 10000) {
						// Expand/retract a filled circle
						canvas.drawCircle(width / 2, height / 2, (width * level) / 20000, mPaint);
					} else if (level > 0) {
						// Loading starts on first draw while full
						mStartTime = System.currentTimeMillis();
						// The loop's first frame is a solid fill, matching the full circle it
						// replaces.
						canvas.drawRect(0, 0, right - left, bottom - top, mPaint);
						ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
						// Notify listeners that loading started
						Events.MAIN.post(new StartEvent(ListingLoadBar.this));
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
				// TRANSLUCENT tells the framework that whatever lies behind this view must still
				// be drawn.
				return PixelFormat.TRANSLUCENT;
			}
		};
		setBackgroundDrawable(mDrawable);
	}

	/**
	 * Builds the same drawable as the one-argument constructor; this form is the one used when
	 * inflating from XML.
	 */
	public ListingLoadBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mColor = App.Colors.MAIN.getColor(App.get().getSource());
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
					ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
				} else {
					if (level < 10000) {
						// Expand/retract a filled circle
						canvas.drawCircle(width / 2, height / 2, (width * level) / 20000, mPaint);
					} else if (level > 0) {
						// Loading starts on first draw while full
						mStartTime = System.currentTimeMillis();
						canvas.drawRect(0, 0, right - left, bottom - top, mPaint);
						ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
						// Notify listeners that loading started
						Events.MAIN.post(new StartEvent(ListingLoadBar.this));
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
	public ListingLoadBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		mColor = App.Colors.MAIN.getColor(App.get().getSource());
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
					ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
				} else {
					if (level < 10000) {
						// Expand/retract a filled circle
						canvas.drawCircle(width / 2, height / 2, (width * level) / 20000, mPaint);
					} else if (level > 0) {
						// Loading starts on first draw while full
						mStartTime = System.currentTimeMillis();
						canvas.drawRect(0, 0, right - left, bottom - top, mPaint);
						ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
						// Notify listeners that loading started
						Events.MAIN.post(new StartEvent(ListingLoadBar.this));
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
	 * Stops the load animation if still running
	 */
	public void stop() {
		// Clears only the timestamp, so the frame callback already posted still fires once. That
		// draw takes the level branch, which restarts the loop and posts a new StartEvent if the
		// level is still 10000.
		mStartTime = 0;
	}

	/**
	 * Sent when the load animation starts
	 */
	public static final class StartEvent implements Events.Event {

		/** The view sending the event */
		public final ListingLoadBar loadBar;

		/**
		 * Instantiates a new event
		 * 
		 * @param view
		 *            The view sending the event
		 */
		private StartEvent(final ListingLoadBar view) {
			// The constructor is private, so only this class's draw code creates these events.
			loadBar = view;
		}
	}
}
