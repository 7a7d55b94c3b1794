/*
 * Sizes itself to the height of its nearest ScrollView ancestor: on the first pre-draw it writes
 * that height into its layout params and cancels the draw, so the new layout is used. The
 * layout-params height is saved with the instance state. After a restore, onMeasure forces that
 * saved height until the pre-draw step clears mSavedState, keeping the size stable while the
 * scroll view is laid out again.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class MatchScrollViewHeightFrameLayout extends FrameLayout {

    /**
     * Non-null only between a restore and the first pre-draw.
     */
    private SavedState mSavedState = null;

    public MatchScrollViewHeightFrameLayout(Context context) {
        super(context);
        init();
    }

    public MatchScrollViewHeightFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MatchScrollViewHeightFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes this run once per view. Returning false
                // cancels the current frame, so drawing waits for a layout with the new height.
                getViewTreeObserver().removeOnPreDrawListener(this);
                mSavedState = null;
                final ScrollView scrollParent = getScrollViewParent();
                final ViewGroup.LayoutParams params = getLayoutParams();
                params.height = scrollParent.getHeight();
                setLayoutParams(params);
                return false;
            }
        });
    }

    private ScrollView getScrollViewParent() {
        View current = (View) getParent();
        // Walks the parent chain until a ScrollView is found; reaching a null parent throws.
        while (!( current instanceof ScrollView )) {
            if (current == null) {
                throw new RuntimeException("Could not find parent ScrollView");
            }
            current = (View) current.getParent();
        }
        return (ScrollView) current;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable state = super.onSaveInstanceState();
        final ViewGroup.LayoutParams params = getLayoutParams();
        // Without layout params MATCH_PARENT is saved, which onMeasure ignores because it is
        // negative.
        final int paramsHeight = params == null ? ViewGroup.LayoutParams.MATCH_PARENT : params.height;
        return new SavedState(state, paramsHeight);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!( state instanceof SavedState )) {
            super.onRestoreInstanceState(state);
        } else {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            mSavedState = savedState;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Negative heights such as MATCH_PARENT or WRAP_CONTENT are skipped. Example: a saved 1200
        // makes the measured height 1200, whatever the parent allowed.
        if (mSavedState != null && mSavedState.paramsHeight >= 0) {
            setMeasuredDimension(getMeasuredWidth(), mSavedState.paramsHeight);
        }
    }

    public static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
        private final int paramsHeight;

        public SavedState(Parcelable superState, int paramsHeight) {
            super(superState);
            this.paramsHeight = paramsHeight;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The parent state is written first and the height after it; the parcel constructor
            // reads them back in that same order.
            super.writeToParcel(out, flags);
            out.writeInt(paramsHeight);
        }

        private SavedState(Parcel in) {
            super(in);
            paramsHeight = in.readInt();
        }
    }

}
