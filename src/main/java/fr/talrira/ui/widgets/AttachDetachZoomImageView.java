/*
 * Keeps a logical attached state that follows window attachment and is also reset when the view
 * saves its instance state. Saving marks the view detached, calls onDetached, and registers a
 * focus listener on the hosting activity, so the next window focus gain calls onAttached again.
 * Attaching to a window also calls onAttached and drops any pending focus listener. mAttached
 * makes sure neither hook runs twice in a row, and edit mode skips every activity access.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.uncopt.android.widget.zoomable.image.ZoomImageView;

import fr.talrira.ui.activities.AbstractActivity;

public class AttachDetachZoomImageView extends ZoomImageView {
    private boolean mAttached = false;
    private AbstractActivity.WindowFocusListener mListener = new AbstractActivity.WindowFocusListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                // The listener removes itself on the first focus gain, so each state save leads to
                // at most one onAttached call.
                getActivity().removeWindowFocusListener(this);
                if (!mAttached) {
                    mAttached = true;
                    onAttached();
                }
            }
        }
    };

    public AttachDetachZoomImageView(Context context) {
        super(context);
    }

    public AttachDetachZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachDetachZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected final boolean isAttached() {
        return mAttached;
    }

    protected void onAttached() {
    }

    protected void onDetached() {
    }

    /**
     * Unwraps at most one ContextWrapper level; a context that is not a wrapper throws, and a
     * wrapper whose base is not an AbstractActivity fails the cast.
     */
    private AbstractActivity getActivity() {
        Context context = getContext();
        if (context instanceof AbstractActivity) {
            return (AbstractActivity) context;
        }
        if (!(context instanceof ContextWrapper)) {
            throw new RuntimeException();
        }
        return (AbstractActivity) ((ContextWrapper) context).getBaseContext();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (isInEditMode()) {
            return superState;
        }
        if (mAttached) {
            mAttached = false;
            onDetached();
            getActivity().addWindowFocusListener(mListener);
        }
        return superState;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            // Drops the listener before the view leaves the window so the activity no longer holds
            // it.
            getActivity().removeWindowFocusListener(mListener);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached && !isInEditMode()) {
            // onAttached runs right here, so a focus listener still pending from an earlier save
            // is no longer needed.
            getActivity().removeWindowFocusListener(mListener);
            mAttached = true;
            onAttached();
        }
    }
}
