/*
 * Gives a DrawerLayout two hooks, onAttached and onDetached, for subclasses to override, and one
 * flag makes them fire alternately. Attaching to the window fires onAttached, and detaching fires
 * onDetached. Saving instance state also fires onDetached and registers a focus listener with the
 * hosting activity. The next time the window gains focus, onAttached fires again and the listener
 * removes itself. The activity is read from the view's context, either directly or one
 * ContextWrapper level down.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

import fr.talrira.ui.activities.AbstractActivity;

/**
 * The support DrawerLayout with the attach/detach hooks of AttachDetachFrameLayout: onAttached
 * once per visible period, a state save counting as a detach until the window regains focus.
 */
public class SupportDrawerLayout extends DrawerLayout {

    /**
     * True between an onAttached and the following onDetached, so neither hook fires twice in a
     * row.
     */
    private boolean mAttached = false;

    public SupportDrawerLayout(Context context) {
        super(context);
    }

    public SupportDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupportDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onAttached() {
    }

    protected void onDetached() {
    }

    private AbstractActivity getActivity() {
        Context context = getContext();
        if (context instanceof AbstractActivity) {
            return (AbstractActivity) context;
        }
        return (AbstractActivity) ((ContextWrapper) context).getBaseContext();
    }

    private final AbstractActivity.WindowFocusListener mListener = new AbstractActivity.WindowFocusListener() {
        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            if (hasWindowFocus) {
                getActivity().removeWindowFocusListener(this);
                if (!mAttached) {
                    mAttached = true;
                    onAttached();
                }
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached && !isInEditMode()) {
            // Drops any focus listener left by a state save, because this attach already restores
            // the attached state.
            getActivity().removeWindowFocusListener(mListener);
            mAttached = true;
            onAttached();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            getActivity().removeWindowFocusListener(mListener);
            if (mAttached) {
                mAttached = false;
                onDetached();
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable savedState = super.onSaveInstanceState();
        // Skipped in edit mode, as attach and detach are, so getActivity is never called there.
        if (mAttached && !isInEditMode()) {
            mAttached = false;
            onDetached();
            getActivity().addWindowFocusListener(mListener);
        }
        return savedState;
    }

}
