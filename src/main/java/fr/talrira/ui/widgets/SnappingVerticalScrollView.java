/*
 * Makes a vertical scroll view settle on content edges. Each scroll change restarts a short timer.
 * Once the finger is up and scrolling has been quiet that long, it smooth-scrolls so the top of
 * the viewport meets the nearest edge among its content's children and their children. Touch
 * handling only tracks whether a finger is down; the snap itself runs from a runnable posted to
 * the view.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SnappingVerticalScrollView extends NotifyingScrollView {

    /**
     * Quiet time in milliseconds before snapping, as taken by postDelayed.
     */
    private static final long SETTLING_DELAY = 100l;

    /**
     * True while a touch is in progress; it stops onScrollChanged from posting a snap under the
     * finger.
     */
    private boolean mDown = false;
    private Runnable mSettlingCallback = new Runnable() {
        @Override
        public void run() {
            snapToNearestChild();
        }
    };

    public SnappingVerticalScrollView(Context context) {
        super(context);
    }

    public SnappingVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappingVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // postpone smooth scroll to next child until scrolling has settled down
        removeCallbacks(mSettlingCallback);
        if (!mDown) {
            postDelayed(mSettlingCallback, SETTLING_DELAY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDown = false;
                // Calling onScrollChanged with unchanged positions reuses its timer logic. On
                // release it posts a snap even if no further scroll follows, and on touch down it
                // cancels any pending snap.
                onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY()); // yes, this is correct
                break;
            case MotionEvent.ACTION_DOWN:
                mDown = true;
                onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY()); // yes, this is correct
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void snapToNearestChild() {
        int scrollY = getScrollY();

        // only with a single child
        if (getChildCount() == 1) {
            // Expects the single child to be a ViewGroup; its children's top and bottom are
            // measured in that group, at the same origin as scrollY.
            ViewGroup group = (ViewGroup) getChildAt(0);
            int childCount = group.getChildCount();
            int minY = 0;
            // Holds the best squared distance so far, which avoids taking absolute values.
            // Example: with scrollY 130 and bottoms at 100 and 250, the squares are 900 and 14400,
            // so 100 wins. With no children, minY stays 0 and the view snaps to the top.
            int found = Integer.MAX_VALUE;
            for (int i = 0; i < childCount; i++) {
                View childView = group.getChildAt(i);
                if (childView != null) {
                    // the top of the first
                    if (i == 0) {
                        int y = childView.getTop();
                        int diff = y - scrollY;
                        int foundDiff = diff * diff;
                        if (foundDiff < found) {
                            minY = y;
                            found = foundDiff;
                        }
                    }

                    // the bottom of each
                    int y = childView.getBottom();
                    int diff = y - scrollY;
                    int foundDiff = diff * diff;
                    if (foundDiff < found) {
                        minY = y;
                        found = foundDiff;
                    }
                }

                // only on ViewGroup children
                if (childView instanceof ViewGroup) {
                    ViewGroup childGroup = (ViewGroup) childView;
                    int grandChildCount = childGroup.getChildCount();
                    for (int j = 0; j < grandChildCount; j++) {
                        View grandChildView = childGroup.getChildAt(j);
                        if (grandChildView != null) {
                            // the top of the first
                            if (j == 0) {
                                // Grandchild positions are relative to their parent, so the
                                // parent's top is added to reach content coordinates.
                                int y = childView.getTop() + grandChildView.getTop();
                                int diff = y - scrollY;
                                int foundDiff = diff * diff;
                                if (foundDiff < found) {
                                    minY = y;
                                    found = foundDiff;
                                }
                            }

                            // the bottom of each
                            int y = childView.getTop() + grandChildView.getBottom();
                            int diff = y - scrollY;
                            int foundDiff = diff * diff;
                            if (foundDiff < found) {
                                minY = y;
                                found = foundDiff;
                            }
                        }
                    }
                }
            }

            // Skipping an already aligned position ends the cycle. The smooth scroll itself fires
            // onScrollChanged, which posts the snap again until the nearest edge equals scrollY.
            if (minY != scrollY) {
                smoothScrollTo(getScrollX(), minY);
            }
        }
    }

}
