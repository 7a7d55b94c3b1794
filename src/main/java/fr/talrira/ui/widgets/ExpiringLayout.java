/*
 * A FrameLayout that fades itself out 8000 ms after it is constructed, unless it is already gone
 * or fading out.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import fr.talrira.ui.animations.AnimationHelper;

public class ExpiringLayout extends FrameLayout {
    /**
     * Delay in milliseconds, counted from construction, not from attachment or display.
     */
    private final long mTimeout = 8000;
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the fade when one is already running or the view is gone, so it does not
            // restart.
            if (!AnimationHelper.isGoneOrFadingOut(ExpiringLayout.this)) {
                AnimationHelper.fadeOut(ExpiringLayout.this);
            }
        }
    };

    public ExpiringLayout(Context context) {
        super(context);
        postDelayed(mRunnable, mTimeout);
    }

    public ExpiringLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        postDelayed(mRunnable, mTimeout);
    }

    public ExpiringLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        postDelayed(mRunnable, mTimeout);
    }
}
