/*
 * Draws a black load indicator as its own background drawable, driven either by the drawable level
 * or by a repeating ripple animation. While the level is below 10000 a circle grows with it;
 * reaching 10000 fills the view and starts the animation, as does start(). The animation re-posts
 * itself on each frame until stop() clears the start time. Starting and stopping follow window
 * attachment and state saving; after a save the view stays stopped until the activity's window
 * regains focus, through a focus listener registered with the hosting AbstractActivity.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.ui.activities.AbstractActivity;

public class IntermediateLoadBar extends View{

	private final int mColor = Color.BLACK;
	/**
	 * Time the animation began in milliseconds; 0 means it is not running and the level decides
	 * what is drawn.
	 */
	private long mStartTime = 0;

	private Drawable mDrawable = new Drawable(){

		private final Paint mClearPaint;
		{
			// Runs while the view's fields are being set up, after the View constructor, so a
			// plain color background given in attributes becomes the color used to clear; any
			// other background clears with opaque white.
			final Drawable background = IntermediateLoadBar.this.getBackground();
			mClearPaint = new Paint();
			if( background instanceof ColorDrawable )
				mClearPaint.setColor(((ColorDrawable)background).getColor());
			else
				mClearPaint.setColor(0xFFFFFFFF);
		}

		private final Paint mPaint;
		{
			mPaint = new Paint();
			mPaint.setColor(mColor); 
		}
		private final Runnable mAnimationCallback = new Runnable(){
			@Override
			public void run() {
				invalidateSelf();
			}
		};

		@Override
		protected boolean onLevelChange(int level) {
			invalidateSelf();
			return super.onLevelChange(level);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public void draw(final Canvas canvas){
			final int level = getLevel();
			// The animation loops every 1000 ms on a filled rectangle. A cleared circle grows to
			// half the width, and after 333 ms a second filled circle grows inside it. For
			// example, with a width of 300 and t = 500 the cleared radius is 75 and the inner
			// radius is 300*167/1500, about 33.
			if( mStartTime > 0 ){
				final int left = getLeft();
				final int right = getRight();
				final int top = getTop();
				final int bottom = getBottom();
				final int width =right-left;
				final int height =bottom-top;
				final int middleX = width/2;
				final int middleY = height/2;
				final float t = ((System.currentTimeMillis()-mStartTime)%1000f);
				canvas.drawRect(0, 0, width, height, mPaint);
				canvas.drawCircle(middleX, middleY, width*t/2000, mClearPaint);
				if( t > 333 )
					canvas.drawCircle(middleX, middleY, width*(t-333f)/1500, mPaint);
				ViewCompat.postOnAnimation(IntermediateLoadBar.this,mAnimationCallback);
			}else if( level < 10000 ){
				final int left = getLeft();
				final int right = getRight();
				final int top = getTop();
				final int bottom = getBottom();
				final int width =right-left;
				canvas.drawCircle( width/2,(bottom-top)/2, width*level/20000, mPaint);
			}else if( level > 0 ){
				mStartTime = System.currentTimeMillis();
				final int left = getLeft();
				final int right = getRight();
				final int top = getTop();
				final int bottom = getBottom();
				final int width =right-left;
				final int height =bottom-top;
				canvas.drawRect(0, 0, width, height, mPaint);
				ViewCompat.postOnAnimation(IntermediateLoadBar.this,mAnimationCallback);
			}
		}

	};
	private boolean mAttached = false;
	/**
	 * Restarts the animation once the window regains focus after a state save, and unregisters
	 * itself first so this happens only once.
	 */
	private AbstractActivity.WindowFocusListener mListener = new AbstractActivity.WindowFocusListener(){
		@Override
		public void onWindowFocusChanged(final boolean hasFocus) {
			if( hasFocus ){
				getActivity().removeWindowFocusListener(this);
				if( !mAttached ){
					mAttached = true;
					onAttached();
				}
			}
		}
	};

	public IntermediateLoadBar(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		setBackgroundDrawable(mDrawable);
	}
	public IntermediateLoadBar(Context context, AttributeSet attrs){
		super(context, attrs);
		setBackgroundDrawable(mDrawable);
	}
	public IntermediateLoadBar(Context context){
		super(context);
		setBackgroundDrawable(mDrawable);
	}

	private void start(){
		mStartTime = System.currentTimeMillis();
		mDrawable.invalidateSelf();
	}

	private void stop(){
		mStartTime = 0;
	}

	protected void onAttached(){
		start();
	}

	protected void onDetached(){
		stop();
	}

	protected final boolean isAttached(){
		return mAttached;
	}

	/**
	 * Accepts the context itself or the base context of a wrapper; either one must be an
	 * AbstractActivity or the cast fails. Any other context throws.
	 */
	private AbstractActivity getActivity(){
		final Context context = getContext();
		if( context instanceof AbstractActivity )
			return (AbstractActivity)context;
		else if( context instanceof ContextWrapper )
			return (AbstractActivity)((ContextWrapper)context).getBaseContext();
		else
			throw new RuntimeException();
	}
	
	@Override
	protected Parcelable onSaveInstanceState(){
		final Parcelable parcelable = super.onSaveInstanceState();
		if( isInEditMode() )
			return parcelable;
		// Saving state stops a running animation and waits for a window focus change to start it
		// again.
		if( mAttached ){
			mAttached = false;
			onDetached();
			getActivity().addWindowFocusListener(mListener);
		}
		return parcelable;
	}
	@Override
	protected void onDetachedFromWindow(){
		if( !isInEditMode() )
			getActivity().removeWindowFocusListener(mListener);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// Removes any pending focus listener before starting, so a later focus change cannot start
		// the animation a second time.
		if(!mAttached && !isInEditMode() ){
			getActivity().removeWindowFocusListener(mListener);
			mAttached = true;
			onAttached();
		}
	}

}
